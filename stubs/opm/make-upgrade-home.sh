#!/bin/sh
# Makes the second fake OPM home of a migration/upgrade run: make-upgrade-home.sh <dest> [version]
# copies the fake OPM home (without its database and logs) to <dest> (e.g. <eum.home>/NetworkPlus_1)
# with a newer version (default 12.8700); its database is created at its first start.
STUB=$(cd "$(dirname "$0")" && pwd)
DEST=${1:?usage: make-upgrade-home.sh <dest> [version]}
mkdir -p "$DEST" && cp -R "$STUB/NetworkPlus/." "$DEST/" && rm -rf "$DEST/pgsql/data" "$DEST/logs" && mkdir -p "$DEST/logs"
sed -i "s|<version>.*</version>|<version>${2:-12.8700}</version>|" "$DEST/conf/update_conf.xml"
sed -i "s|<ppm_version>.*</ppm_version>|<ppm_version>${2:-12.8700}</ppm_version>|" "$DEST/conf/Site24x7/s247changelog.xml"
echo "fake OPM ${2:-12.8700} home at $DEST"
