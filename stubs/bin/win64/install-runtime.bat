#!/bin/sh
# Stand-in for the Windows service manager (POSIX sh, for Linux): installs the runtime service.
# Usage: install-runtime.bat <baseDir>
# Records the service, the server mode's command line, in runtime.service beside this script.
dir=$(cd "$(dirname "$0")" && pwd)
base=$(cd "${1:?usage: install-runtime.bat baseDir}" && pwd) || exit 1
java="${JAVA_HOME:+$JAVA_HOME/bin/}java"
cat > "$dir/runtime.service" <<EOT
BASE_DIR='$base'
SERVER_NAME='Quartis-Pro-runtime'
COMMAND='$java -jar $base/jars/Quartis-Pro-runtime.jar -S $base Quartis-Pro-runtime conf/Quartis-Pro-runtime.xml'
EOT
echo "Runtime service installed for $base."
