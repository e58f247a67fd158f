#!/bin/sh
# Stand-in for OPM's restore: loads the dump of a BackupDB.sh zip into OpManagerDB.
OPM_HOME_DIR=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)
. "$OPM_HOME_DIR/bin/opm-env.sh"
[ -f "$1" ] || { echo "Backup file not found : $1"; exit 1; }
D=$(mktemp -d); (cd "$D" && jar xf "$1")
PGPASSWORD="$PG_PWD" psql -q -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d postgres -c 'drop database if exists "OpManagerDB"' -c 'create database "OpManagerDB"' &&
PGPASSWORD="$PG_PWD" psql -q -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" -d OpManagerDB -f "$D/OpManagerDB.sql" >/dev/null && echo "Restore completed"
rm -rf "$D"
