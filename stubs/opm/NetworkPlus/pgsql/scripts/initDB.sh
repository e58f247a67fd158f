#!/bin/sh
# Stand-in for OPM's database initialisation: initDB.sh <opm-home> creates OpManagerDB when the
# cluster does not exist yet, then leaves the database stopped (the start script starts it).
OPM_HOME_DIR=$(cd "${1:-$(dirname "$(readlink -f "$0")")/../..}" && pwd)
. "$OPM_HOME_DIR/bin/opm-env.sh"
if [ ! -f "$PG_DATA/PG_VERSION" ]; then "$OPM_STUB_DIR/db-setup.sh" "$OPM_HOME_DIR" && pg_stop; fi
echo "DB initialized"
