#!/bin/sh
# Stand-in for the Windows service manager (POSIX sh, for Linux): stops the runtime service by
# ending the server process named in pids/<serverName>.pid; its shutdown runs Server.stop().
dir=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/runtime.service" ] || { echo "Runtime service is not installed." >&2; exit 1; }
. "$dir/runtime.service"
pidFile="$BASE_DIR/pids/$SERVER_NAME.pid"
[ -f "$pidFile" ] || { echo "Runtime service is not running."; exit 0; }
pid=$(cat "$pidFile")
kill "$pid" 2>/dev/null
i=0
while kill -0 "$pid" 2>/dev/null && [ $i -lt 30 ]; do sleep 1; i=$((i + 1)); done
echo "Runtime service stopped."
