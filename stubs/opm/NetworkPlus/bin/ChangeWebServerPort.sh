#!/bin/sh
# Stand-in for OPM's port change script: ChangeWebServerPort.sh <HTTP|HTTPS> <port> writes the
# web server port to conf/OpManager/Ports.properties (the fake OPM serves plain HTTP).
. "$(dirname "$(readlink -f "$0")")/opm-env.sh"
[ -n "$2" ] || { echo "Usage: ChangeWebServerPort.sh <protocol> <port>"; exit 1; }
sed -i "s/^WEBSERVER_PORT=.*/WEBSERVER_PORT=$2/" "$OPM_HOME_DIR/conf/OpManager/Ports.properties"
echo "Web server port changed to $2"
