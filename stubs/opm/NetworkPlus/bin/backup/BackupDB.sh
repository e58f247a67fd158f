#!/bin/sh
# Stand-in for OPM's backup: dumps OpManagerDB into backup/OPM_Backup_<time>.zip.
OPM_HOME_DIR=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)
. "$OPM_HOME_DIR/bin/opm-env.sh"
mkdir -p "$OPM_HOME_DIR/backup"; T=$(date +%Y_%m_%d_%H_%M); D=$(mktemp -d)
PGPASSWORD="$PG_PWD" "$PG_BIN/pg_dump" -h 127.0.0.1 -p "$PG_PORT" -U "$PG_USER" OpManagerDB > "$D/OpManagerDB.sql" || { echo "Backup failed"; exit 1; }
(cd "$D" && jar cfM "$OPM_HOME_DIR/backup/OPM_Backup_$T.zip" OpManagerDB.sql) && rm -rf "$D"
echo "Backup completed : $OPM_HOME_DIR/backup/OPM_Backup_$T.zip"
