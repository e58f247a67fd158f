#!/bin/sh
# Stand-in for OPM's start script: starts the fake OPM, i.e. its PostgreSQL (OpManagerDB, created
# on the first start) and the HTTP stand-in serving the OPM REST replies of stubs/opm/rest on
# WEBSERVER_PORT (conf/OpManager/Ports.properties). Progress goes to logs/wrapper.log.
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
cd "$OPM_HOME_DIR" || exit 1
mkdir -p logs
if web_running; then echo "Already Server seems to be running"; exit 1; fi
START=$(date +%s%3N)
echo "wrapper  | --> Wrapper Started as Console" >> logs/wrapper.log
if [ ! -f "$PG_DATA/PG_VERSION" ]; then
	echo "Creating Tables and schemas" >> logs/wrapper.log
	"$OPM_STUB_DIR/db-setup.sh" "$OPM_HOME_DIR" >> logs/wrapper.log 2>&1 || { echo "Unable to start POSTGRESQL daemon"; exit 1; }
fi
pg_start || { echo "Unable to start POSTGRESQL daemon"; echo "Error Message :: Unable to start POSTGRESQL daemon" >> StartupLogs.txt; exit 1; }
PGPASSWORD="$PG_PWD" psql -q -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d OpManagerDB -c 'select standin_refresh()' >/dev/null
nohup java -cp "$OPM_STANDIN_CP" standin.HttpStandIn "$OPM_REST_DIR" "$WEB_PORT" > logs/standin.log 2>&1 &
echo $! > logs/standin.pid
i=0
while [ $i -lt 60 ] && ! grep -q "$WEB_PORT" logs/standin.log 2>/dev/null; do sleep 0.5; i=$((i+1)); done
if ! web_running || ! grep -q "$WEB_PORT" logs/standin.log; then
	echo "Error Message :: web server did not start on port $WEB_PORT" >> StartupLogs.txt
	cat logs/standin.log; exit 1
fi
echo "Server started in :: $(( $(date +%s%3N) - START )) ms" >> logs/wrapper.log
echo "ServerStartupNotify [ STARTED ]"
echo "Connect to: [ http://localhost:$WEB_PORT ]" | tee -a logs/wrapper.log
