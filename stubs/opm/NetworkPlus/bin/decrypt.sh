#!/bin/sh
# Stand-in for OPM's password tool: the fake OPM keeps its database password unencrypted in
# conf/database_params.conf, so the value given is printed back as it is.
echo "Decrypted=$1"
