#!/bin/sh
# Stand-in for the Windows service manager (POSIX sh, for Linux): starts the runtime service that
# install-runtime.bat recorded, in the background.
dir=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/runtime.service" ] || { echo "Runtime service is not installed." >&2; exit 1; }
. "$dir/runtime.service"
cd "$BASE_DIR" || exit 1
nohup "$JAVA" -jar "$BASE_DIR/jars/Quartis-Pro-runtime.jar" -S "$BASE_DIR" "$SERVER_NAME" conf/Quartis-Pro-runtime.xml </dev/null >/dev/null 2>&1 &
echo "Runtime service started."
