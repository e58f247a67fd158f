#!/bin/sh
# Runs nginx in the foreground with the rendered configuration; $1 is the nginx home.
cd "$1" || exit 1
mkdir -p logs temp cache client && chmod 777 logs
[ -f conf/server.crt ] || openssl req -x509 -newkey rsa:2048 -nodes -subj /CN=localhost -days 3650 \
    -keyout conf/server.key -out conf/server.crt 2>/dev/null
exec ./nginx -p "$(pwd)/" -e logs/error.log -c conf/nginx.conf -g 'daemon off;'
