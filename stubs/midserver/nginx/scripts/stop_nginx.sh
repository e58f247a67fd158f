#!/bin/sh
# Stops nginx; $1 is the nginx home.
cd "$1" && exec ./nginx -p "$(pwd)/" -e logs/error.log -c conf/nginx.conf -s quit
