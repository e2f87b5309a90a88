#!/bin/sh
# Stand-in for the Windows service manager (POSIX sh, for Linux): removes the runtime service
# record that install-runtime.bat wrote.
dir=$(cd "$(dirname "$0")" && pwd)
rm -f "$dir/runtime.service"
echo "Runtime service removed."
