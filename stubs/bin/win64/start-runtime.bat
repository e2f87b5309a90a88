#!/bin/sh
# Stand-in for the Windows service manager (POSIX sh, for Linux): starts the runtime service,
# the command that install-runtime.bat recorded, in the background.
dir=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/runtime.service" ] || { echo "Runtime service is not installed." >&2; exit 1; }
. "$dir/runtime.service"
cd "$BASE_DIR" || exit 1
nohup $COMMAND </dev/null >/dev/null 2>&1 &
echo "Runtime service started."
