#!/bin/sh
# Starts (or with "stop", stops) the stand-in SNMP devices: Debian snmpd on 127.0.0.1:16161 (device1) and
# 127.0.0.2:16162 (device2), configured from device1.conf/device2.conf. With "traps <opm-home>" it also starts
# snmptrapd on 127.0.0.1:16262 as the stand-in trap receiver of the OPM home given (trap-to-opm.sh files each
# trap in that OPM's database). Needs: apt-get install -y snmpd snmptrapd snmp
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=${SNMPD_RUN_DIR:-/tmp/poller-snmpd}
for p in device1 device2 snmptrapd; do
	if [ -f "$RUN/$p.pid" ]; then kill "$(cat "$RUN/$p.pid")" 2>/dev/null; rm -f "$RUN/$p.pid"; fi
done
[ "$1" = "stop" ] && exit 0
for n in 1 2; do
	mkdir -p "$RUN/persist$n"
	# the v3 user is created from the conf at each start, so no state is kept between starts
	rm -f "$RUN/persist$n/snmpd.conf"
	SNMP_PERSISTENT_DIR="$RUN/persist$n" snmpd -C -c "$DIR/device$n.conf" -p "$RUN/device$n.pid" -Lf "$RUN/device$n.log" -I -smux
done
if [ "$1" = "traps" ]; then
	OPM_HOME=$(cd "$2" && pwd) || exit 1
	printf 'authCommunity log,execute public\ntraphandle default %s/trap-to-opm.sh %s\n' "$DIR" "$OPM_HOME" > "$RUN/snmptrapd.conf"
	snmptrapd -C -c "$RUN/snmptrapd.conf" -On -p "$RUN/snmptrapd.pid" -Lf "$RUN/snmptrapd.log" udp:127.0.0.1:16262
fi
sleep 1
for n in 1 2; do snmpget -v2c -c public -t 2 127.0.0.$n:1616$n .1.3.6.1.2.1.1.5.0 || exit 1; done
