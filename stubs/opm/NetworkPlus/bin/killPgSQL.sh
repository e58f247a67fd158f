#!/bin/sh
# Stand-in: stops the fake OPM's PostgreSQL immediately.
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
pg_running && $PG_RUN "$PG_BIN/pg_ctl" -D "$PG_DATA" -m immediate stop
echo "PostgreSQL killed"
