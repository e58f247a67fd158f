#!/bin/sh
# Stand-in for OPM's stop script: stops the fake OPM's HTTP stand-in and its PostgreSQL.
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
if web_running; then
	kill "$(cat "$OPM_HOME_DIR/logs/standin.pid")"; rm -f "$OPM_HOME_DIR/logs/standin.pid"
	echo "OpManager Server stopped"
else
	echo "java.net.ConnectException: Connection refused"
fi
pg_stop
