#!/bin/sh
# Stand-in for OPM's trap processing (the trap receiver of the network-management program): snmptrapd
# (started by start.sh traps <opm-home>) pipes each trap here; it is filed as an event of type 'Trap' in
# the current event table of OpManagerDB (MetaTable LOOKUPTABLENAME='Event', ENDTIME=-1), with the text
# "<trap name>--TRAPMONITOR--<oid>##<value>^^<oid>##<value>...", source = the OPM device with the sender's IP,
# severity 1 (critical) for linkDown/authenticationFailure, 5 (clear) for linkUp/coldStart/warmStart, else 3.
OPM_HOME=$1
DB=$OPM_HOME/conf/database_params.conf
PORT=$(sed -n 's/^url=.*:\([0-9][0-9]*\)\/.*/\1/p' "$DB")
USER=$(sed -n 's/^username=//p' "$DB")
export PGPASSWORD=$(sed -n 's/^password=//p' "$DB")
# q [-v name=value ...]: runs the SQL read from standard input, with the trap's values as psql variables
q() { psql -h 127.0.0.1 -p "$PORT" -U "$USER" -d OpManagerDB -tAq "$@"; }
read host
read conn
ip=$(echo "$conn" | sed -n 's/^UDP: \[\([0-9.]*\)\]:.*/\1/p')
name=""; vars=""
while read oid val; do
	val=$(echo "$val" | tr -d '"' | tr "'" ' ')
	case "$oid" in
	.1.3.6.1.6.3.1.1.4.1.0)
		case "$val" in
		.1.3.6.1.6.3.1.1.5.1) name=coldStart ;; .1.3.6.1.6.3.1.1.5.2) name=warmStart ;;
		.1.3.6.1.6.3.1.1.5.3) name=linkDown ;; .1.3.6.1.6.3.1.1.5.4) name=linkUp ;;
		.1.3.6.1.6.3.1.1.5.5) name=authenticationFailure ;; *) name=$val ;;
		esac ;;
	.1.3.6.1.2.1.1.3.0) ;;
	*) vars="$vars${vars:+^^}$oid##$val" ;;
	esac
done
case "$name" in linkDown|authenticationFailure) sev=1 ;; linkUp|coldStart|warmStart) sev=5 ;; *) sev=3 ;; esac
table=$(echo "SELECT ARCHIVETABLENAME FROM MetaTable WHERE LOOKUPTABLENAME='Event' AND ENDTIME=-1 LIMIT 1" | q)
source=$(echo "SELECT t.NAME FROM TopoObject t JOIN OpManagerObject o ON o.NAME=t.NAME WHERE t.IPADDRESS=:'ip' ORDER BY t.NAME LIMIT 1" | q -v ip="$ip")
[ -n "$table" ] && [ -n "$name" ] || exit 0
[ -n "$source" ] || source=$ip
entity=$source:$(echo "$name" | sed 's/^link\(Up\|Down\)$/link/')
echo "INSERT INTO :\"table\" (ID, TEXT, SOURCE, TTIME, ENTITY, SEVERITY, EVENTTYPE) SELECT COALESCE(MAX(ID),0)+1, :'text', :'source', :ttime, :'entity', :'sev', 'Trap' FROM :\"table\"" \
	| q -v table="$(echo "$table" | tr "[:upper:]" "[:lower:]")" -v text="$name--TRAPMONITOR--$vars" -v source="$source" -v ttime="$(date +%s%3N)" -v entity="$entity" -v sev="$sev"
