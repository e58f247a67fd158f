# Sourced by the fake OPM home's scripts (stand-in for the OPM network-management program).
# Works out the OPM home, the stand-in data folder, the Java classpath and how to run PostgreSQL.
# OPM_HOME_DIR may be set by the caller; otherwise it is the folder above this script's folder.
[ -n "$OPM_HOME_DIR" ] || OPM_HOME_DIR=$(cd "$(dirname "$(readlink -f "$0")")/.." && pwd)
# an OPM home has a logs folder: the poller writes logs/wrapper.log before it runs the start script
mkdir -p "$OPM_HOME_DIR/logs"
[ -n "$OPM_STUB_DIR" ] || OPM_STUB_DIR=$(cd "$OPM_HOME_DIR/.." && pwd)
[ -n "$OPM_REST_DIR" ] || OPM_REST_DIR="$OPM_STUB_DIR/rest"
[ -n "$OPM_STANDIN_CP" ] || OPM_STANDIN_CP="$OPM_STUB_DIR/../../target/classes"
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -1)
PG_DATA="$OPM_HOME_DIR/pgsql/data"
PG_PORT=$(sed -n 's/^url=.*:\([0-9][0-9]*\)\/.*/\1/p' "$OPM_HOME_DIR/conf/database_params.conf")
PG_USER=$(sed -n 's/^username=//p' "$OPM_HOME_DIR/conf/database_params.conf")
PG_PWD=$(sed -n 's/^password=//p' "$OPM_HOME_DIR/conf/database_params.conf")
WEB_PORT=$(sed -n 's/^WEBSERVER_PORT=//p' "$OPM_HOME_DIR/conf/OpManager/Ports.properties" | tr -d ' \r')
if [ "$(id -u)" = 0 ]; then PG_RUN="runuser -u postgres --"; else PG_RUN=""; fi
pg_running() { [ -f "$PG_DATA/postmaster.pid" ] && $PG_RUN "$PG_BIN/pg_ctl" -D "$PG_DATA" status >/dev/null 2>&1; }
pg_start() {
	pg_running && return 0
	[ "$(id -u)" = 0 ] && chown -R postgres "$OPM_HOME_DIR/pgsql" && touch "$OPM_HOME_DIR/logs/pgsql.log" && chown postgres "$OPM_HOME_DIR/logs/pgsql.log"
	$PG_RUN "$PG_BIN/pg_ctl" -D "$PG_DATA" -l "$OPM_HOME_DIR/logs/pgsql.log" -w -t 60 \
		-o "-p $PG_PORT -c listen_addresses=127.0.0.1 -c unix_socket_directories=/tmp" start >/dev/null
}
pg_stop() { if pg_running; then $PG_RUN "$PG_BIN/pg_ctl" -D "$PG_DATA" -m fast -w stop >/dev/null; fi; return 0; }
web_running() { [ -f "$OPM_HOME_DIR/logs/standin.pid" ] && kill -0 "$(cat "$OPM_HOME_DIR/logs/standin.pid")" 2>/dev/null; }
