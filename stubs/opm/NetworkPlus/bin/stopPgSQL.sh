#!/bin/sh
# Stand-in: stops the fake OPM's PostgreSQL.
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
if pg_running; then pg_stop; echo "PostgreSQL stopped"; else echo "pg_ctl: PID file does not exist. Is server running?"; fi
