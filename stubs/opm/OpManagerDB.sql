-- Stand-in for the database of the OPM network-management program (OpManagerDB): only the tables
-- and columns the network module queries, with rows for two devices (device1.local at 127.0.0.1,
-- device2.local at 127.0.0.2: the snmpd stand-ins on ports 16161/16162) and their interfaces. Loaded by db-setup.sh.
-- The day tables STATSDATA<m>_<d>_<yyyy>/STRINGDATA... and the ifhcraw archive table are views over
-- sample rows whose times follow the clock (standin_refresh(), run at every start of the fake OPM).

CREATE TABLE ManagedObject (MOID BIGINT PRIMARY KEY, NAME VARCHAR(250) UNIQUE, DISPLAYNAME VARCHAR(250),
	TYPE VARCHAR(100), MANAGED VARCHAR(10), STATUS INT, STATE INT, UCLASS VARCHAR(250), POLLINTERVAL INT);
CREATE TABLE OpManagerObject (NAME VARCHAR(250) PRIMARY KEY, CATEGORY VARCHAR(100), VENDORID INT,
	POLLUSINGIPADDRESS VARCHAR(10), PORTNUMBER INT);
CREATE TABLE TopoObject (NAME VARCHAR(250) PRIMARY KEY, IPADDRESS VARCHAR(100), NETMASK VARCHAR(100),
	ISINTERFACE VARCHAR(10), ISDHCP VARCHAR(10), ISNETWORK VARCHAR(10), SNMPPORT INT);
CREATE TABLE TOPOUSERPROPS (NAME VARCHAR(250), PROPNAME VARCHAR(100), PROPVAL VARCHAR(250));
CREATE TABLE VENDORDETAILS (VENDORID INT PRIMARY KEY, NAME VARCHAR(100));
CREATE TABLE devicepackage (DEVICETYPEID INT PRIMARY KEY, DEVICETYPE VARCHAR(100));
CREATE TABLE devicepackagetovendor (DEVICETYPEID INT, VENDORID INT);
CREATE TABLE devicepackagetograph (DEVICETYPEID INT, GRAPHID BIGINT, DTINTERVAL INT);
CREATE TABLE devicetypetosysoid (DEVICETYPEID INT, SYSOID VARCHAR(250));
CREATE TABLE Node (NAME VARCHAR(250) PRIMARY KEY, ISROUTER VARCHAR(10), DNSNAME VARCHAR(250));
CREATE TABLE SnmpNode (NAME VARCHAR(250) PRIMARY KEY, SYSNAME VARCHAR(250), SYSDESCR VARCHAR(500), SYSOID VARCHAR(250));
CREATE TABLE SnmpInterface (NAME VARCHAR(250) PRIMARY KEY, IFNAME VARCHAR(100), IFINDEX INT, PHYSMEDIA VARCHAR(20),
	PHYSADDR VARCHAR(50), IFDESCR VARCHAR(250), IFALIAS VARCHAR(250), HCTRAFFIC VARCHAR(10),
	IFADMINSTATUS VARCHAR(10), IFOPERSTATUS VARCHAR(10), IFSPEEDIN BIGINT, IFSPEEDOUT BIGINT);
CREATE TABLE PolledData (ID BIGINT PRIMARY KEY, NAME VARCHAR(250), AGENT VARCHAR(250), PARENTOBJ VARCHAR(250),
	POLICYNAME VARCHAR(250), PROTOCOL VARCHAR(20), ACTIVE VARCHAR(10), ISMULTIPLEPOLLEDDATA VARCHAR(10),
	TIMEVAL BIGINT, OID VARCHAR(250), SAVEABSOLUTES VARCHAR(10), STATSDATATABLENAME VARCHAR(100) DEFAULT 'STATSDATA',
	PERIOD INT DEFAULT 300);
CREATE TABLE InetService (NAME VARCHAR(250), TARGETNAME VARCHAR(250), PORTNO INT);
CREATE TABLE MetaTable (LOOKUPTABLENAME VARCHAR(100), ARCHIVETABLENAME VARCHAR(100), STARTTIME BIGINT, ENDTIME BIGINT);
CREATE TABLE service (service_id INT PRIMARY KEY, module_id INT, service_name VARCHAR(100), classname VARCHAR(250));
CREATE TABLE WLCSETTINGS (PROPNAME VARCHAR(100) PRIMARY KEY, PROPVAL VARCHAR(100));
CREATE TABLE externalkeys (product_module VARCHAR(100), modulename VARCHAR(100), keyvalue VARCHAR(250));
CREATE TABLE credentialmanager (CREDENTIALID BIGINT PRIMARY KEY, CREDENTIALNAME VARCHAR(250), CREDENTIALTYPE VARCHAR(50));
CREATE TABLE snmpcredentialdetails (CREDENTIALID BIGINT PRIMARY KEY, READCOMMUNITY VARCHAR(250), PORT INT,
	TIMEOUT INT, RETRIES INT);
CREATE TABLE snmpv3credentialdetails (CREDENTIALID BIGINT PRIMARY KEY, USERNAME VARCHAR(250), CONTEXTNAME VARCHAR(250),
	AUTHPROTOCOL VARCHAR(20), PRIVPROTOCOL VARCHAR(20), PORT INT, TIMEOUT INT, RETRIES INT);
CREATE TABLE SNMPCredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE WMICredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE CLICredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE SANCLICredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE SANSMICredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE SANNetAppAPICredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE SANStorageAPICredentialMap (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE RESTAPICREDENTIALMAP (MOID BIGINT, CREDENTIALID BIGINT);
CREATE TABLE graphdetails (GRAPHID BIGINT PRIMARY KEY, GRAPHNAME VARCHAR(250), DISPLAYNAME VARCHAR(250), GRAPHTYPEID INT,
	NUMERICTYPE INT, PROTOCOLID INT, YAXISTEXT VARCHAR(50));
CREATE TABLE protocoldetails (PROTOCOLID INT PRIMARY KEY, PROTOCOLNAME VARCHAR(50));
CREATE TABLE graphtopollmap (GRAPHID BIGINT, POLLID BIGINT);
CREATE TABLE adgraphs (GRAPHID BIGINT);
CREATE TABLE xchgmonitors (GRAPHID BIGINT);
CREATE TABLE mssqlgraphs (GRAPHID BIGINT);
CREATE TABLE upsobject (NAME VARCHAR(250));
CREATE TABLE hardwareinformation (NAME VARCHAR(250));
CREATE TABLE polldatatemplate (GRAPHID BIGINT, SAVEABSOLUTES BOOLEAN, TIMEINTERVAL INT DEFAULT 300);
-- REST API keys of OPM's users (read by RestAPIClient.getApiKey)
CREATE TABLE APIKEYDETAILS (USERNAME VARCHAR(100) PRIMARY KEY, APIKEY VARCHAR(100));

-- sample rows behind the day tables: AGE_MS = how long before "now" the value was polled
CREATE TABLE standin_statsdata (POLLID BIGINT, INSTANCE VARCHAR(100), VAL NUMERIC, AGE_MS BIGINT);
CREATE TABLE standin_stringdata (POLLID BIGINT, INSTANCE VARCHAR(100), VALUE VARCHAR(250), AGE_MS BIGINT);
CREATE TABLE standin_ifhcraw (ID BIGINT, AGE_MS BIGINT, DELTATIME BIGINT, INOCTETS NUMERIC, OUTOCTETS NUMERIC,
	INUCAST NUMERIC, OUTUCAST NUMERIC, INDISCARDS NUMERIC, OUTDISCARDS NUMERIC, INERRORS NUMERIC, OUTERRORS NUMERIC,
	INUNKNOWNPROTOS NUMERIC, HCINMCAST NUMERIC, HCOUTMCAST NUMERIC, HCINBCAST NUMERIC, HCOUTBCAST NUMERIC);

CREATE FUNCTION standin_refresh() RETURNS void AS $$
DECLARE d DATE;
BEGIN
	FOREACH d IN ARRAY ARRAY[current_date, current_date - 1] LOOP
		EXECUTE format('CREATE OR REPLACE VIEW %I AS SELECT POLLID, INSTANCE, VAL, '
			|| '(EXTRACT(EPOCH FROM now()) * 1000)::BIGINT - AGE_MS AS TTIME FROM standin_statsdata',
			lower('statsdata' || to_char(d, 'FMMM') || '_' || to_char(d, 'FMDD') || '_' || to_char(d, 'YYYY')));
		EXECUTE format('CREATE OR REPLACE VIEW %I AS SELECT POLLID, INSTANCE, VALUE, '
			|| '(EXTRACT(EPOCH FROM now()) * 1000)::BIGINT - AGE_MS AS TTIME FROM standin_stringdata',
			lower('stringdata' || to_char(d, 'FMMM') || '_' || to_char(d, 'FMDD') || '_' || to_char(d, 'YYYY')));
	END LOOP;
	CREATE OR REPLACE VIEW ifhcraw_1 AS SELECT ID, now() - AGE_MS * INTERVAL '1 millisecond' AS COLLECTIONTIME, DELTATIME,
		INOCTETS, OUTOCTETS, INUCAST, OUTUCAST, INDISCARDS, OUTDISCARDS, INERRORS, OUTERRORS, INUNKNOWNPROTOS,
		HCINMCAST, HCOUTMCAST, HCINBCAST, HCOUTBCAST FROM standin_ifhcraw;
END $$ LANGUAGE plpgsql;

INSERT INTO VENDORDETAILS VALUES (1, 'net-snmp');
INSERT INTO devicepackage VALUES (1, 'Linux'), (2, 'Linux-Lab');
INSERT INTO devicepackagetovendor VALUES (1, 1), (2, 1);
INSERT INTO devicepackagetograph VALUES (2, 1, 300), (2, 2, 300);
INSERT INTO devicetypetosysoid VALUES (1, '.1.3.6.1.4.1.8072.3.2.10');
INSERT INTO ManagedObject VALUES
	(1001, 'device1.local', 'device1.local', 'Linux', 'true', 5, 1),
	(1002, 'device2.local', 'device2.local', 'Linux', 'true', 5, 1),
	(2001, 'IF-device1.local-1', 'lo-device1.local', 'Interface', 'true', 5, 1),
	(2002, 'IF-device1.local-2', 'eth0-device1.local', 'Interface', 'true', 5, 1),
	(2003, 'IF-device2.local-1', 'lo-device2.local', 'Interface', 'true', 5, 1),
	(2004, 'IF-device2.local-2', 'eth0-device2.local', 'Interface', 'true', 2, 2);
-- status polling of the two devices, every 300 s
UPDATE ManagedObject SET UCLASS = 'com.adventnet.me.opmanager.statuspoll.OpManagerStatusPoller', POLLINTERVAL = 300 WHERE MOID IN (1001, 1002);
INSERT INTO OpManagerObject VALUES
	('device1.local', 'Router', 1, 'true', 0),
	('device2.local', 'Switch', 1, 'true', 0);
INSERT INTO TopoObject VALUES
	('device1.local', '127.0.0.1', '255.0.0.0', 'false', 'false', 'false', 16161),
	('device2.local', '127.0.0.2', '255.0.0.0', 'false', 'false', 'false', 16162),
	('IF-device1.local-1', '127.0.0.1', '255.0.0.0', 'true', 'false', 'false', 16161),
	('IF-device1.local-2', '', '', 'true', 'false', 'false', 16161),
	('IF-device2.local-1', '127.0.0.2', '255.0.0.0', 'true', 'false', 'false', 16162),
	('IF-device2.local-2', '', '', 'true', 'false', 'false', 16162);
INSERT INTO TOPOUSERPROPS VALUES ('device1.local', 'DeviceReachable', 'yes'), ('device2.local', 'DeviceReachable', 'yes');
INSERT INTO Node VALUES ('device1.local', 'false', 'device1.local'), ('device2.local', 'false', 'device2.local');
INSERT INTO SnmpNode VALUES
	('device1.local', 'device1.local', 'Linux device1 (snmpd stand-in)', '.1.3.6.1.4.1.8072.3.2.10.1'),
	('device2.local', 'device2.local', 'Linux device2 (snmpd stand-in)', '.1.3.6.1.4.1.8072.3.2.10.2');
INSERT INTO SnmpInterface VALUES
	('IF-device1.local-1', 'lo', 1, '24', '', 'lo', 'loopback', 'true', '1', '1', 10000000, 10000000),
	('IF-device1.local-2', 'eth0', 2, '6', '02:42:ac:11:00:02', 'eth0', 'uplink', 'true', '1', '1', 1000000000, 1000000000),
	('IF-device2.local-1', 'lo', 1, '24', '', 'lo', 'loopback', 'true', '1', '1', 10000000, 10000000),
	('IF-device2.local-2', 'eth0', 2, '6', '02:42:ac:11:00:03', 'eth0', 'uplink', 'true', '1', '2', 1000000000, 1000000000);
INSERT INTO PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, PROTOCOL, ACTIVE, ISMULTIPLEPOLLEDDATA, TIMEVAL, OID, SAVEABSOLUTES) VALUES
	(3001, 'CPUUtilization', 'device1.local', 'device1.local', 'CPUUtilization', 'SNMP', 'true', 'false', 300, '.1.3.6.1.2.1.25.3.3.1.2', 'false'),
	(3002, 'MemoryUtilization', 'device1.local', 'device1.local', 'MemoryUtilization', 'SNMP', 'true', 'false', 300, '.1.3.6.1.2.1.25.2.3.1.6', 'false'),
	(3003, 'CPUUtilization', 'device2.local', 'device2.local', 'CPUUtilization', 'SNMP', 'true', 'false', 300, '.1.3.6.1.2.1.25.3.3.1.2', 'false'),
	(3004, 'MemoryUtilization', 'device2.local', 'device2.local', 'MemoryUtilization', 'SNMP', 'true', 'false', 300, '.1.3.6.1.2.1.25.2.3.1.6', 'false'),
	(3005, 'stat', 'device1.local', 'device1.local', 'stat', 'ICMP', 'true', 'false', 300, '', 'false'),
	(3006, 'stat', 'device2.local', 'device2.local', 'stat', 'ICMP', 'true', 'false', 300, '', 'false'),
	(3011, 'IntfStats', 'device1.local', 'IF-device1.local-1', 'IntfStats', 'SNMP', 'true', 'false', 300, '', 'false'),
	(3012, 'IntfStats', 'device1.local', 'IF-device1.local-2', 'IntfStats', 'SNMP', 'true', 'false', 300, '', 'false'),
	(3013, 'IntfStats', 'device2.local', 'IF-device2.local-1', 'IntfStats', 'SNMP', 'true', 'false', 300, '', 'false'),
	(3014, 'IntfStats', 'device2.local', 'IF-device2.local-2', 'IntfStats', 'SNMP', 'true', 'false', 300, '', 'false');
INSERT INTO standin_statsdata VALUES
	(3001, '', 12, 60000), (3002, '', 41, 60000), (3003, '', 27, 60000), (3004, '', 63, 60000),
	(3005, '', 1, 60000), (3006, '', 2, 60000);
INSERT INTO MetaTable VALUES ('ifhcraw', '1', 0, -1);
INSERT INTO standin_ifhcraw VALUES
	(2001, 60000, 300000, 3000000, 3000000, 20000, 20000, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(2002, 60000, 300000, 9000000, 4500000, 60000, 40000, 10, 5, 2, 1, 0, 100, 80, 50, 40),
	(2003, 60000, 300000, 1500000, 1500000, 10000, 10000, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(2004, 60000, 300000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
INSERT INTO service VALUES (1, 1, 'Syslog', 'com.opm.syslog.SyslogService'), (2, 1, 'NetFlow', 'com.opm.nfa.NetFlowService');
INSERT INTO WLCSETTINGS VALUES ('WLC_DISCOVERY_INTERVAL', '900000'), ('WLC_AP_DISCOVERY_INTERVAL', '3600000');
INSERT INTO externalkeys VALUES ('oputils', 'nmapLin64', 'nmap-key-linux'), ('oputils', 'nmapWin64', 'nmap-key-windows');
INSERT INTO credentialmanager VALUES (1, 'public-v2', 'SNMP v1/v2'), (2, 'netuser-v3', 'SNMP v3');
INSERT INTO snmpcredentialdetails VALUES (1, 'public', 16161, 5, 1);
INSERT INTO snmpv3credentialdetails VALUES (2, 'netuser', '', 'SHA', 'AES', 16162, 5, 1);
INSERT INTO SNMPCredentialMap VALUES (1001, 1), (1002, 2);
INSERT INTO graphdetails VALUES (1, 'CPUUtilization', 'CPU Utilization', 4, 1, 1, 'Percentage'), (2, 'MemoryUtilization', 'Memory Utilization', 4, 1, 1, 'Percentage');
INSERT INTO protocoldetails VALUES (1, 'SNMP'), (2, 'WMI');
INSERT INTO graphtopollmap VALUES (1, 3001), (2, 3002), (1, 3003), (2, 3004);
INSERT INTO polldatatemplate VALUES (1, false), (2, false);
INSERT INTO APIKEYDETAILS VALUES ('admin', 'standin-opm-apikey-0001');

SELECT standin_refresh();
CREATE TABLE Event_1 (ID BIGINT PRIMARY KEY, TEXT VARCHAR(2000), SOURCE VARCHAR(250), TTIME BIGINT, ENTITY VARCHAR(250), SEVERITY VARCHAR(10), EVENTTYPE VARCHAR(50));
INSERT INTO MetaTable VALUES ('Event', 'Event_1', 0, -1);

-- Storage arrays (category RAID) for the storage module's legacy DB mode (storage.app.new.dc.enabled=false):
-- the two ONTAP clusters of the storage config, their capacity, disks, availability and StorageRESTAPI stats
CREATE TABLE raid (DEVICE_ID BIGINT PRIMARY KEY, SYSTEM_CAPACITY NUMERIC, USED_CAPACITY NUMERIC);
CREATE TABLE sandiskdrive (DISK_ID BIGINT PRIMARY KEY, PARENT_ID BIGINT, S247_UID VARCHAR(100), STATS_KEY VARCHAR(100),
	ADDITIONAL_DATA VARCHAR(1000));
CREATE TABLE productinfo (DEVICE_ID BIGINT PRIMARY KEY, MODEL VARCHAR(100));
INSERT INTO ManagedObject VALUES
	(5001, 'ontap-clu1', 'ontap-clu1', 'Netapp ONTAP(Cluster)', 'true', 5, 1),
	(5002, 'ontap-clu2', 'ontap-clu2', 'Netapp ONTAP(Cluster)', 'true', 5, 1);
INSERT INTO OpManagerObject VALUES ('ontap-clu1', 'RAID', NULL, 'true', 0), ('ontap-clu2', 'RAID', NULL, 'true', 0);
INSERT INTO SANStorageAPICredentialMap VALUES (5001, 11), (5002, 12);
INSERT INTO raid VALUES (5001, 10240, 6144.5), (5002, 20480, 4096);
INSERT INTO sandiskdrive VALUES
	(5201, 5001, 'CLU1_DISK0', 'CLU1_DISK0', '{"disk_status":"present","disk_type":"SAS","capacity_gb":"900"}'),
	(5202, 5001, 'CLU1_DISK1', 'CLU1_DISK1', '{"disk_status":"present","disk_type":"SAS","capacity_gb":"900"}'),
	(5203, 5002, 'CLU2_DISK0', 'CLU2_DISK0', '{"disk_status":"broken","disk_type":"SSD","capacity_gb":"3840"}');
INSERT INTO productinfo VALUES (5201, 'SAS-900G-10K'), (5202, 'SAS-900G-10K'), (5203, 'SSD-3.8T');
INSERT INTO PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, PROTOCOL, ACTIVE, ISMULTIPLEPOLLEDDATA, TIMEVAL, OID, SAVEABSOLUTES) VALUES
	(5101, 'stat', 'ontap-clu1', 'ontap-clu1', 'stat', 'ICMP', 'true', 'false', 300, '', 'false'),
	(5102, 'stat', 'ontap-clu2', 'ontap-clu2', 'stat', 'ICMP', 'true', 'false', 300, '', 'false'),
	(5111, 'Total_Raid_Throughput', 'ontap-clu1', 'ontap-clu1', 'Total_Raid_Throughput', 'StorageRESTAPI', 'true', 'false', 300, '', 'false'),
	(5112, 'Total_Raid_Throughput', 'ontap-clu2', 'ontap-clu2', 'Total_Raid_Throughput', 'StorageRESTAPI', 'true', 'false', 300, '', 'false'),
	(5121, 'Disk_Latency', 'ontap-clu1', 'ontap-clu1', 'Disk_Latency', 'StorageRESTAPI', 'true', 'true', 300, '', 'false'),
	(5122, 'Disk_Latency', 'ontap-clu2', 'ontap-clu2', 'Disk_Latency', 'StorageRESTAPI', 'true', 'true', 300, '', 'false');
INSERT INTO standin_statsdata VALUES
	(5101, 'Packet_Loss', 0, 60000), (5101, 'Device', 2, 60000), (5102, 'Packet_Loss', 100, 60000), (5102, 'Device', 0, 60000),
	(5111, '', 120.5, 60000), (5112, '', 88, 60000),
	(5121, 'CLU1_DISK0', 1.8, 60000), (5121, 'CLU1_DISK1', 2.4, 60000), (5122, 'CLU2_DISK0', 3.1, 60000);
