-- OPM stand-in: tables and rows the network plug-ins (fwa, ncm, netflow, ipam, dhcp, wlc/ap, ipsla) query.
-- Run after the OpManagerDB schema: psql -d OpManagerDB -f stubs/opm/plugins-data.sql
-- Only plug-in tables are created here; rows for shared tables (managedobject, ...) use the columns of the main schema.

-- FWA: two firewalls (10001 fw-hq, 10002 fw-branch), one credential profile each
CREATE TABLE IF NOT EXISTS Resources (resourceid bigint PRIMARY KEY, resourcename varchar(250), type varchar(100));
CREATE TABLE IF NOT EXISTS DeviceDetails (ddid bigint PRIMARY KEY, rid bigint, device_name varchar(250), monitor_id varchar(100));
CREATE TABLE IF NOT EXISTS DeviceInfoProfiles (dipid bigint PRIMARY KEY, profilename varchar(250), devicetypeinfo varchar(100));
CREATE TABLE IF NOT EXISTS DIPToResourcesMapping (rid bigint, dipid bigint);
CREATE TABLE IF NOT EXISTS ManualFirewallDevice (id bigint PRIMARY KEY, resourcename varchar(250), ipaddress varchar(100));
CREATE TABLE IF NOT EXISTS Filters (filterid bigint PRIMARY KEY, filtername varchar(250));
CREATE TABLE IF NOT EXISTS RulePreImpactReportDetails (id bigint PRIMARY KEY, rid bigint, report_name varchar(250), status varchar(50));
CREATE TABLE IF NOT EXISTS InterfaceDetails (rid bigint, interface_name varchar(250), ipaddress varchar(100), zone varchar(100));
CREATE TABLE IF NOT EXISTS FWAHealthCheckDetails (check_id bigint PRIMARY KEY, id bigint, report_name varchar(100));
CREATE TABLE IF NOT EXISTS RuleMgmtCountDetails (check_id bigint, section_name varchar(100), count int);
CREATE TABLE IF NOT EXISTS policyOptimizationDetails (rid bigint, rule_name varchar(250), anomaly varchar(100), count int);
INSERT INTO Resources VALUES (10001, 'fw-hq', 'Fortinet'), (10002, 'fw-branch', 'PaloAlto');
INSERT INTO DeviceDetails VALUES (501, 10001, 'fw-hq', '9001'), (502, 10002, 'fw-branch', '9002');
INSERT INTO DeviceInfoProfiles VALUES (301, 'fortinet-ssh', 'Fortinet'), (302, 'paloalto-api', 'PaloAlto');
INSERT INTO DIPToResourcesMapping VALUES (10001, 301), (10002, 302);
INSERT INTO ManualFirewallDevice VALUES (1, 'fw-hq', '127.0.0.1'), (2, 'fw-branch', '127.0.0.2');
INSERT INTO Filters VALUES (1, 'fw-hq'), (2, 'fw-branch');
INSERT INTO RulePreImpactReportDetails VALUES (1, 10001, 'allow-dns-change', 'Completed'), (2, 10002, 'block-telnet', 'Completed');
INSERT INTO InterfaceDetails VALUES (10001, 'port1', '10.0.0.1', 'lan'), (10001, 'wan1', '198.51.100.1', 'wan'),
  (10002, 'ethernet1/1', '10.1.0.1', 'trust'), (10002, 'ethernet1/2', '198.51.100.2', 'untrust');
INSERT INTO FWAHealthCheckDetails VALUES (1, 10001, 'OverviewReport'), (2, 10002, 'OverviewReport'), (3, 10001, 'RiskReport');
INSERT INTO RuleMgmtCountDetails VALUES (1, 'Allowed', 30), (1, 'Denied', 12), (2, 'Allowed', 11), (2, 'Denied', 6), (3, 'High', 2);
INSERT INTO policyOptimizationDetails VALUES (10001, 'rule-7', 'Shadow', 1), (10002, 'rule-3', 'Redundancy', 1);

-- NCM: two devices (20001 core-sw, 20002 edge-rtr) with a backed-up running config each
CREATE TABLE IF NOT EXISTS NCMCONFIGFILE (file_id bigint PRIMARY KEY, file_type varchar(50));
CREATE TABLE IF NOT EXISTS NCMRESOURCECONFIGFILE (resourceid bigint, file_id bigint);
CREATE TABLE IF NOT EXISTS NCMVERSION (version_id bigint PRIMARY KEY, timestamp timestamp);
CREATE TABLE IF NOT EXISTS NCMCONFIGFILEVERSION (file_id bigint, version_id bigint);
CREATE TABLE IF NOT EXISTS NCMOPERATIONAUDIT (resourceid bigint, operationname varchar(100), operationstatus varchar(100), invokedby varchar(100), message varchar(500), executedon timestamp);
CREATE TABLE IF NOT EXISTS NCMVENDOR (vendorid bigint PRIMARY KEY, vendorname varchar(100), displayname varchar(100));
CREATE TABLE IF NOT EXISTS NCMDEVICETEMPLATE (devicetemplateid bigint PRIMARY KEY, templatename varchar(100), displayname varchar(100), vendorid bigint);
CREATE TABLE IF NOT EXISTS ncmprotocolcombination (id bigint PRIMARY KEY, devicetemplateid bigint, displayname varchar(100));
CREATE TABLE IF NOT EXISTS ncmmanagedstateholder (resourceid bigint, managed boolean);
INSERT INTO NCMCONFIGFILE VALUES (1, 'running'), (2, 'running');
INSERT INTO NCMRESOURCECONFIGFILE VALUES (20001, 1), (20002, 2);
INSERT INTO NCMVERSION VALUES (11, '2026-12-14 09:00:00'), (12, '2026-12-14 09:05:00');
INSERT INTO NCMCONFIGFILEVERSION VALUES (1, 11), (2, 12);
INSERT INTO NCMOPERATIONAUDIT VALUES (20001, 'Backup', 'Success', 'admin', 'Backup completed', '2026-12-14 09:00:00'),
  (20002, 'Backup', 'Failure', 'admin', 'Authentication failed', '2026-12-14 09:05:00');
INSERT INTO NCMVENDOR VALUES (1, 'Cisco', 'Cisco'), (2, 'Juniper', 'Juniper');
INSERT INTO NCMDEVICETEMPLATE VALUES (1, 'Cisco IOS', 'Cisco IOS', 1), (2, 'Juniper', 'Juniper', 2);
INSERT INTO ncmprotocolcombination VALUES (1, 1, 'SSH-TFTP'), (2, 1, 'TELNET'), (3, 2, 'SSH');
INSERT INTO ncmmanagedstateholder VALUES (20001, true), (20002, true);

-- Netflow: two flow exporters with two interfaces each
CREATE TABLE IF NOT EXISTS netflow_router (router_id bigint PRIMARY KEY, router_ip varchar(100), router_name varchar(250), flow_type varchar(50), dataspace varchar(50));
CREATE TABLE IF NOT EXISTS netflow_interface (interface_id bigint PRIMARY KEY, router_id bigint, link_name varchar(250), interface_index int, interface_type varchar(50), state int, speed bigint, out_speed bigint, sampling_rate int);
CREATE TABLE IF NOT EXISTS protocolmap (prot_id varchar(10), protocolname varchar(50));
INSERT INTO netflow_router VALUES (1, '127.0.0.1', 'nf-core', 'NetFlow v9', '0'), (2, '127.0.0.2', 'nf-edge', 'sFlow', '0');
INSERT INTO netflow_interface VALUES (1, 1, 'Gi0/1', 1, 'ethernet', 1, 1000000000, 1000000000, 1), (2, 1, 'Gi0/2', 2, 'ethernet', 1, 1000000000, 1000000000, 1),
  (3, 2, 'ge-0/0/0', 501, 'ethernet', 1, 100000000, 100000000, 1), (4, 2, 'ge-0/0/1', 502, 'ethernet', 2, 100000000, 100000000, 1);
INSERT INTO protocolmap VALUES ('6', 'TCP'), ('17', 'UDP');
-- flows received/dropped per minute of the last hour, per exporter (times follow the clock)
CREATE OR REPLACE VIEW DroppedFlow_Details_1 AS SELECT 1 AS router_id, 120 AS flow_count, 2 AS dropped_count,
	date_trunc('minute', now()) - m * INTERVAL '1 minute' AS collection_time FROM generate_series(1, 60) m;
CREATE OR REPLACE VIEW DroppedFlow_Details_2 AS SELECT 2 AS router_id, 80 AS flow_count, 0 AS dropped_count,
	date_trunc('minute', now()) - m * INTERVAL '1 minute' AS collection_time FROM generate_series(1, 60) m;

-- IPAM: two subnets; DHCP: two servers with one scope each
CREATE TABLE IF NOT EXISTS subnetwork (netid bigint PRIMARY KEY, networkaddress varchar(100), netmask varchar(100), hostipstart bigint, hostipend bigint, status int, last_scan_time timestamp);
CREATE TABLE IF NOT EXISTS treetosubnet (gid bigint, netid bigint);
CREATE TABLE IF NOT EXISTS ipresources (resourceid bigint PRIMARY KEY, ipaddress varchar(100), addrinlong bigint, dnsname varchar(250), status varchar(50));
CREATE TABLE IF NOT EXISTS snmpresources (resourceid bigint, sysname varchar(250), sysdescr varchar(500), sysoid varchar(250), syscontact varchar(250), sysuptime varchar(100));
CREATE TABLE IF NOT EXISTS spminputconfig (config_id bigint PRIMARY KEY, status int, last_scan_time timestamp);
CREATE TABLE IF NOT EXISTS dhcpservers (dhcpserverid bigint PRIMARY KEY, serveraddress varchar(100), scanstatus int);
CREATE TABLE IF NOT EXISTS dhcpscopes (dhcpscopeid bigint PRIMARY KEY, dhcpserverid bigint, scopename varchar(250));
CREATE TABLE IF NOT EXISTS dhcpexclusions (dhcpscopeid bigint, startaddress varchar(100), endaddress varchar(100));
INSERT INTO subnetwork VALUES (1, '10.10.1.0', '255.255.255.0', 168427777, 168428030, 2, NULL),
  (2, '10.10.2.0', '255.255.255.0', 168428033, 168428286, 2, NULL);
INSERT INTO treetosubnet VALUES (1, 1), (1, 2);
INSERT INTO ipresources VALUES (1, '10.10.1.10', 168427786, 'dhcp-a.example.lan', 'Used'), (2, '10.10.2.10', 168428042, 'dhcp-b.example.lan', 'Used'),
  (3, '10.10.1.1', 168427777, 'gw-a.example.lan', 'Used'), (4, '10.10.2.20', 168428052, 'lab-pc.example.lan', 'Used');
INSERT INTO snmpresources VALUES (3, 'gw-a', 'Cisco IOS Software', '.1.3.6.1.4.1.9.1.1208', 'noc@example.lan', '2026-12-10 08:00:00.000');
INSERT INTO spminputconfig VALUES (1, 2, NULL), (2, 2, NULL);
-- IPAM router/switch sync: a second router and switch beside device1.local/device2.local, named by address
INSERT INTO ManagedObject (moid, name, displayname, type, managed, status, state) VALUES (30001, '127.0.0.5', '127.0.0.5', 'Linux', 'true', 5, 1), (30002, '127.0.0.6', '127.0.0.6', 'Linux', 'true', 5, 1);
INSERT INTO OpManagerObject (name, category, vendorid, pollusingipaddress, portnumber) VALUES ('127.0.0.5', 'Router', 1, 'true', 0), ('127.0.0.6', 'Switch', 1, 'true', 0);
INSERT INTO snmpcredentialmap (moid, credentialid) VALUES (30001, 1), (30002, 1);
INSERT INTO dhcpservers VALUES (1, '127.0.0.1', 2), (2, '127.0.0.2', 2);
INSERT INTO dhcpscopes VALUES (1, 1, 'scope-a'), (2, 2, 'scope-b');
INSERT INTO dhcpexclusions VALUES (1, '168427777', '168427785'), (1, '168428016', '168428026'), (2, '168428033', '168428041');

-- WLC: one controller (localhost) with two monitored access points and two new ones; the WLC/AP queries read the MAC address of opmanagerobject
-- and the serial/OS version of hardwareinformation (joined on moid), so those columns are added to the main schema's tables.
ALTER TABLE OpManagerObject ADD COLUMN IF NOT EXISTS macaddress varchar(100);
CREATE TABLE IF NOT EXISTS hardwareinformation (name varchar(250));
ALTER TABLE hardwareinformation ADD COLUMN IF NOT EXISTS moid bigint;
ALTER TABLE hardwareinformation ADD COLUMN IF NOT EXISTS hw_serialnumber varchar(100);
ALTER TABLE hardwareinformation ADD COLUMN IF NOT EXISTS hw_osversion varchar(100);
CREATE TABLE IF NOT EXISTS apdetails (moid bigint, name varchar(250), ipaddress varchar(100), macaddress varchar(100), reportserver varchar(250), connectivitystatus varchar(50), model varchar(100), channel varchar(20), advancemonitoring varchar(10));
CREATE TABLE IF NOT EXISTS WLCAPSSIDDetails (parentobj varchar(250), ssidname varchar(250));
CREATE TABLE IF NOT EXISTS wlcobject (name varchar(250));
INSERT INTO wlcobject VALUES ('localhost');
INSERT INTO ManagedObject (moid, name, displayname, type, managed, status, state) VALUES (40000, 'localhost', 'localhost', 'AIR-CT3504-K9', 'true', 5, 1),
  (40001, 'ap-lobby', 'ap-lobby', 'Access Point', 'true', 5, 1), (40002, 'ap-floor2', 'ap-floor2', 'Access Point', 'true', 5, 1),
  (40003, 'ap-lab', 'ap-lab', 'Access Point', 'true', 5, 1), (40004, 'ap-hall', 'ap-hall', 'Access Point', 'true', 5, 1);
INSERT INTO OpManagerObject (name, category, vendorid, pollusingipaddress, portnumber, macaddress) VALUES ('localhost', 'WirelessLANController', 1, 'true', 0, '00:11:22:33:44:00'),
  ('ap-lobby', 'Wireless', 1, 'true', 0, '00:11:22:33:44:01'), ('ap-floor2', 'Wireless', 1, 'true', 0, '00:11:22:33:44:02');
INSERT INTO TopoObject (name, ipaddress, netmask, isinterface, isdhcp, isnetwork, snmpport) VALUES ('localhost', '127.0.0.1', '255.0.0.0', 'false', 'false', 'false', 16161),
  ('ap-lobby', '127.0.0.11', '255.0.0.0', 'false', 'false', 'false', 161), ('ap-floor2', '127.0.0.12', '255.0.0.0', 'false', 'false', 'false', 161);
INSERT INTO Node (name, isrouter, dnsname) VALUES ('localhost', 'false', 'localhost'), ('ap-lobby', 'false', 'ap-lobby'), ('ap-floor2', 'false', 'ap-floor2');
INSERT INTO snmpcredentialmap (moid, credentialid) VALUES (40000, 1);
INSERT INTO hardwareinformation (name, moid, hw_serialnumber, hw_osversion) VALUES ('localhost', 40000, 'FCW2231M0AB', '8.10.151.0'),
  ('ap-lobby', 40001, 'FGL2231A0AA', '8.10.151.0'), ('ap-floor2', 40002, 'FGL2231A0AB', '8.10.151.0');
INSERT INTO apdetails VALUES (40001, 'ap-lobby', '127.0.0.11', '00:11:22:33:44:01', 'localhost', 'Associated', 'AIR-AP2802I', '6', 'true'),
  (40002, 'ap-floor2', '127.0.0.12', '00:11:22:33:44:02', 'localhost', 'Associated', 'AIR-AP2802I', '11', 'true'),
  (40003, 'ap-lab', '127.0.0.13', '00:11:22:33:44:03', 'localhost', 'Associated', 'AIR-AP2802I', '1', 'false'),
  (40004, 'ap-hall', '127.0.0.14', '00:11:22:33:44:04', 'localhost', 'Associated', 'AIR-AP2802I', '36', 'false');
INSERT INTO WLCAPSSIDDetails VALUES ('ap-lobby', 'corp'), ('ap-lobby', 'guest'), ('ap-floor2', 'corp');
INSERT INTO PolledData (ID, NAME, AGENT, PARENTOBJ, POLICYNAME, PROTOCOL, ACTIVE, ISMULTIPLEPOLLEDDATA, TIMEVAL, OID, SAVEABSOLUTES) VALUES
  (40101, 'CPUUtilization', 'localhost', 'localhost', 'CPUUtilization', 'SNMP', 'true', 'false', 300, '', 'false'),
  (40102, 'MemoryUtilization', 'localhost', 'localhost', 'MemoryUtilization', 'SNMP', 'true', 'false', 300, '', 'false'),
  (40103, 'stat', 'localhost', 'localhost', 'stat', 'ICMP', 'true', 'false', 300, '', 'false'),
  (40104, 'stat', 'ap-lobby', 'ap-lobby', 'stat', 'ICMP', 'true', 'false', 300, '', 'false'),
  (40105, 'stat', 'ap-floor2', 'ap-floor2', 'stat', 'ICMP', 'true', 'false', 300, '', 'false');
INSERT INTO standin_statsdata VALUES (40101, '', 18, 60000), (40102, '', 46, 60000), (40103, 'Device', 3, 60000), (40103, 'Packet_Loss', 0, 60000),
  (40104, 'Device', 4, 60000), (40105, 'Device', 7, 60000);

-- IPSLA: two WAN RTT monitors and two VoIP monitors
CREATE TABLE IF NOT EXISTS probegroup (probegroup_id bigint PRIMARY KEY, probe_id bigint, operation_id bigint, targetdisplayname varchar(250));
CREATE TABLE IF NOT EXISTS ipslavoipjitterdetails (probegroup_id bigint, destination_port int, source_port int, mos_adv_factor int, type_of_service int);
INSERT INTO probegroup VALUES (1, 701, 11, 'wan-hq-branch'), (2, 702, 12, 'wan-hq-dc'), (3, 703, 13, 'voip-hq-branch'), (4, 704, 14, 'voip-hq-dc');
INSERT INTO ipslavoipjitterdetails VALUES (3, 16384, 16384, 0, 184), (4, 16500, 16500, 0, 184);
-- IPSLA VoIP jitter samples (probe 704 active, 703 suspended); times follow the clock (views over now())
CREATE TABLE IF NOT EXISTS standin_voipjitter (probe_id bigint, age_min int, packet_late_arrival int, packet_mia int, packet_out_of_sequence int,
	system_busy numeric, internal_errors numeric, totalcompletions numeric, totalerrors numeric, totalattempts numeric);
INSERT INTO standin_voipjitter VALUES (704, 1, 2, 1, 0, 0, 0, 98, 2, 100), (703, 1, 0, 0, 0, 0, 0, 100, 0, 100);
CREATE OR REPLACE VIEW voipjittererrors AS SELECT probe_id, date_trunc('minute', now()) - age_min * INTERVAL '1 minute' AS collectiontime,
	packet_late_arrival, packet_mia, packet_out_of_sequence FROM standin_voipjitter;
CREATE TABLE IF NOT EXISTS standin_voipjitterdir (probe_id bigint, direction char(2), age_min int, avg_jitter numeric, avg_owlatency numeric, packetloss_perc numeric,
	avg_positive_jitter numeric, avg_negative_jitter numeric, min_owlatency numeric, max_owlatency numeric, packetloss int);
INSERT INTO standin_voipjitterdir VALUES (704, 'sd', 1, 3, 9, 1.5, 2, 4, 7, 12, 3), (704, 'ds', 1, 4, 10, 0.5, 3, 5, 8, 14, 1),
	(703, 'sd', 1, 1, 20, 0, 1, 1, 18, 23, 0), (703, 'ds', 1, 2, 21, 0, 1, 2, 19, 24, 0);
CREATE OR REPLACE VIEW voipjittersd AS SELECT probe_id, date_trunc('minute', now()) - age_min * INTERVAL '1 minute' AS collectiontime, avg_jitter, avg_owlatency,
	packetloss_perc, avg_positive_jitter, avg_negative_jitter, min_owlatency, max_owlatency, packetloss FROM standin_voipjitterdir WHERE direction = 'sd';
CREATE OR REPLACE VIEW voipjitterds AS SELECT probe_id, date_trunc('minute', now()) - age_min * INTERVAL '1 minute' AS collectiontime, avg_jitter, avg_owlatency,
	packetloss_perc, avg_positive_jitter, avg_negative_jitter, min_owlatency, max_owlatency, packetloss FROM standin_voipjitterdir WHERE direction = 'ds';
-- IPSLA WAN RTT samples (probes 701, 702); totalstatistics holds the VoIP and the WAN rows, Errors one row of counts per probe
CREATE TABLE IF NOT EXISTS collector (probegroup_id bigint, collectorname varchar(250));
CREATE TABLE IF NOT EXISTS thresholdvalues (probegroup_id bigint, rising_rtt numeric, falling_rtt numeric);
CREATE TABLE IF NOT EXISTS errors (probe_id bigint, verifyerrors numeric, totalbusies numeric, totalseqerrors numeric, totaldrops numeric, totalpacketslate numeric);
INSERT INTO collector VALUES (1, 'edge-rtr'), (2, 'edge-rtr');
INSERT INTO thresholdvalues VALUES (1, 25, 20), (2, 10, 5);
INSERT INTO errors VALUES (701, 0, 0, 0, 2, 1), (702, 0, 0, 0, 0, 0);
CREATE TABLE IF NOT EXISTS standin_wanrtt (probe_id bigint, age_min int, minlatency numeric, average numeric, maxlatency numeric,
	totalcompletions numeric, totaloverthreshold numeric, totalerrors numeric, totalattempts numeric);
INSERT INTO standin_wanrtt VALUES (701, 1, 9, 12, 18, 45, 3, 5, 50), (702, 1, 3, 4, 6, 60, 0, 0, 60);
CREATE OR REPLACE VIEW roundtriptime AS SELECT probe_id, date_trunc('minute', now()) - age_min * INTERVAL '1 minute' AS collectiontime,
	minlatency, average, maxlatency FROM standin_wanrtt;
CREATE OR REPLACE VIEW totalstatistics AS SELECT probe_id, date_trunc('minute', now()) - age_min * INTERVAL '1 minute' AS collectiontime,
	system_busy, internal_errors, totalcompletions, totalerrors, totalattempts, NULL::numeric AS totaloverthreshold FROM standin_voipjitter
	UNION ALL SELECT probe_id, date_trunc('minute', now()) - age_min * INTERVAL '1 minute', NULL, NULL, totalcompletions, totalerrors, totalattempts,
	totaloverthreshold FROM standin_wanrtt;
