#!/bin/bash
# Runs a command with the stub server up: start, run CMD, stop, exit with CMD's code.
# usage: bash stubs/with-server.sh CMD...   (a server that was already running is left running)
d="$(dirname "$0")"
was_running=0
[ -f "$d/work/server.pid" ] && kill -0 "$(cat "$d/work/server.pid")" 2>/dev/null && was_running=1
bash "$d/server.sh" start || exit 1
"$@"
rc=$?
[ $was_running = 1 ] || bash "$d/server.sh" stop
exit $rc
