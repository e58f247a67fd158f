#!/bin/sh
# Stand-in: starts the fake OPM's PostgreSQL on the port of conf/database_params.conf.
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
pg_start && echo "PostgreSQL started on port $PG_PORT" || echo "Unable to start POSTGRESQL daemon"
