#!/bin/sh
# Reloads the rendered configuration; $1 is the nginx home.
cd "$1" && exec ./nginx -p "$(pwd)/" -e logs/error.log -c conf/nginx.conf -s reload
