#!/bin/sh
# Starts (or with "stop", stops) the two stand-in SNMP devices: Debian snmpd on 127.0.0.1:16161 and 127.0.0.1:16162.
# Needs: apt-get install -y snmpd snmp
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=${SNMPD_RUN_DIR:-/tmp/netrest-snmpd}
for n in 1 2; do
	if [ -f "$RUN/device$n.pid" ]; then kill "$(cat "$RUN/device$n.pid")" 2>/dev/null; rm -f "$RUN/device$n.pid"; fi
done
[ "$1" = "stop" ] && exit 0
for n in 1 2; do
	mkdir -p "$RUN/persist$n"
	# the v3 user is created from the conf at each start, so no state is kept between starts
	rm -f "$RUN/persist$n/snmpd.conf"
	SNMP_PERSISTENT_DIR="$RUN/persist$n" snmpd -C -c "$DIR/device$n.conf" -p "$RUN/device$n.pid" -Lf "$RUN/device$n.log" -I -smux
done
sleep 1
for n in 1 2; do snmpget -v2c -c public -t 2 127.0.0.1:1616$n .1.3.6.1.2.1.1.5.0 || exit 1; done
