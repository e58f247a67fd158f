#!/bin/sh
# Stand-in for OPM's database re-initialisation: drops the fake OPM's cluster and creates
# OpManagerDB again from the schema.
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
pg_stop; rm -rf "$PG_DATA"
"$OPM_STUB_DIR/db-setup.sh" "$OPM_HOME_DIR" && pg_stop && echo "Reinitialized DB successfully"
