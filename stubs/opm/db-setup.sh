#!/bin/sh
# Stand-in for OPM's database set-up: creates the PostgreSQL cluster of a fake OPM home
# (<home>/pgsql/data) and in it the database OpManagerDB from OpManagerDB.sql (two devices) and
# plugins-data.sql (the network plug-ins' rows),
# listening on 127.0.0.1 at the port of <home>/conf/database_params.conf, with that file's
# username/password. Usage: db-setup.sh [opm-home] (default stubs/opm/NetworkPlus); leaves the
# database running (<home>/bin/stopPgSQL.sh stops it). Needs Debian's postgresql package.
STUB=$(cd "$(dirname "$0")" && pwd)
OPM_HOME_DIR=$(cd "${1:-$STUB/NetworkPlus}" && pwd)
. "$OPM_HOME_DIR/bin/opm-env.sh"
[ -n "$PG_BIN" ] || { echo "PostgreSQL not installed (apt-get install -y postgresql)"; exit 1; }
mkdir -p "$OPM_HOME_DIR/logs"
if [ ! -f "$PG_DATA/PG_VERSION" ]; then
	mkdir -p "$PG_DATA"; [ "$(id -u)" = 0 ] && chown -R postgres "$OPM_HOME_DIR/pgsql"
	PWFILE=$(mktemp); echo "$PG_PWD" > "$PWFILE"; chmod 644 "$PWFILE"
	$PG_RUN "$PG_BIN/initdb" -D "$PG_DATA" -U "$PG_USER" --pwfile="$PWFILE" -A md5 >/dev/null || exit 1
	rm -f "$PWFILE"
fi
pg_start || exit 1
export PGPASSWORD="$PG_PWD"
if ! psql -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d postgres -tAc "select 1 from pg_database where datname='OpManagerDB'" | grep -q 1; then
	psql -q -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d postgres -c 'create database "OpManagerDB"' || exit 1
	psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d OpManagerDB -f "$STUB/OpManagerDB.sql" >/dev/null || exit 1
	# rows of the network plug-ins (stubs/opm/plugins-data.sql), when present
	[ -f "$STUB/plugins-data.sql" ] && { psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d OpManagerDB -f "$STUB/plugins-data.sql" >/dev/null || exit 1; }
fi
echo "OpManagerDB ready on 127.0.0.1:$PG_PORT"
