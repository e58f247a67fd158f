#!/bin/sh
# Packs the mid-server nginx bundle (stubs/midserver/nginx) into the central stand-in's download reply:
#   stubs/midserver/make-bundle.sh <central stand-in folder>
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$1/GET/poller"
mkdir -p "$out"
tmp=$(mktemp -d)
(cd "$here" && jar --create --no-manifest --file "$tmp/bundle.zip" nginx)
sum=$(sha256sum "$tmp/bundle.zip" | cut -d' ' -f1)
{ printf 'HTTP 200\nchecksum: %s\nContent-Type: application/zip\n\n' "$sum"; cat "$tmp/bundle.zip"; } > "$out/download?type=DEPLOY_MID_SERVER.reply"
rm -rf "$tmp"
