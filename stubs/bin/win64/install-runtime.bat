#!/bin/sh
# Stand-in for the Windows service manager (POSIX sh, for Linux): installs the runtime service.
# Usage: install-runtime.bat <baseDir>
# Records the service, what the server mode's command line needs, in runtime.service beside this
# script.
dir=$(cd "$(dirname "$0")" && pwd)
base=$(cd "${1:?usage: install-runtime.bat baseDir}" && pwd) || exit 1
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"
cat > "$dir/runtime.service" <<EOT
BASE_DIR='$base'
SERVER_NAME='Quartis-Pro-runtime'
JAVA='$java'
EOT
echo "Runtime service installed for $base."
