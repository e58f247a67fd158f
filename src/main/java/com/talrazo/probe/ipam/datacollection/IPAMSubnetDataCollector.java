/*
 * Collects one subnet's IPAM data for a snapshot and writes it to a JSON file, which is then
 * zipped for upload. doDataCollection first fetches the subnet summary and finds the configured
 * subnet by its address/CIDR key. It then reads SNMP details for every resource in the subnet's IP
 * range, keyed by resource id, and merges them into each IP resource from the subnet detail. The
 * collection time is fixed in the constructor and used in both the payload and the file name. Any
 * exception is logged and swallowed, so a failed run writes no file.
 */
package com.talrazo.probe.ipam.datacollection;

import com.talrazo.probe.ipam.config.IPAMModuleConfig;
import com.talrazo.probe.ipam.config.IPAMResourcesConfig;
import com.talrazo.probe.ipam.config.IPAMSubnetConfig;
import com.talrazo.probe.ipam.util.IPAMAPIClient;
import com.talrazo.probe.ipam.util.IPAMConstants;
import com.talrazo.probe.ipam.util.IPAMLogger;
import com.talrazo.probe.ipam.util.IPAMUtil;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.file.uploader.config.FileUploaderConfig;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class IPAMSubnetDataCollector {


    private Long uniqueDcId;
    private String snapShotId;
    private String subnetName;
    private final String logTextPrefix = "[IPAM_Subnet_Data_Collector] : ";
    private String logTextSuffix;
    private final IPAMAPIClient client = new IPAMAPIClient("[Ipam_Subnet_DC_Api] : ","IPAMDC");
    private String dcFileFolder;
    private long serverOffsetCTime;

    public IPAMSubnetDataCollector(String snapShotId, String subnetName, Long collectionTime, Long uniqueDcId) {
        this.uniqueDcId = uniqueDcId;
        this.snapShotId = snapShotId;
        this.subnetName = subnetName;
        // Shifts the collection time by the poller offset; only this shifted value is used
        // afterwards. A null collectionTime fails here on unboxing.
        this.serverOffsetCTime = collectionTime + NetworkObjectHolder.getServerPollerOffset();
        this.dcFileFolder = IPAMConstants.IPAM_DC_FILE_FOLDER;
        // Creates the directories above the DC folder so later file writes have a parent path.
        new File(this.dcFileFolder).getParentFile().mkdirs();
        this.logTextSuffix =  ": " + snapShotId + " (" + subnetName + ")";
    }

    public void doDataCollection() {
        try {
            //Metrics Section
            JSONObject dcData = new JSONObject();
            IPAMLogger.dcLog(logTextPrefix + "Initiating DC for subnet" + logTextSuffix);
            // A null summary means no data for this snapshot and goes straight to the else branch.
            JSONObject subnetSummary = client.getSubnetSummary(snapShotId);

            Map<Long,Properties> resourceOidMap = new HashMap<>();

            if(subnetSummary != null) {

                String subnetAddr =  subnetSummary.getString("subnet-address");
                String subnetMask = subnetSummary.getString("subnet-mask");

                int cidr = IPAMUtil.getCidrFromMask(subnetMask);

                String subnetAddrWithCidr = subnetAddr + "/" + cidr;
                IPAMSubnetConfig subnetConfig = IPAMModuleConfig.getSubnetConfig(subnetAddrWithCidr);

                String s247Id = subnetConfig.getS247Id();

                long[] ipRange = IPAMUtil.getIpRanges(subnetAddr,subnetMask);
                JSONArray snmpResources = client.getSNMPResourcesData(ipRange);
                // Builds resourceOidMap from the SNMP rows. "NA" becomes an empty string for
                // sysOid and sysContact. If two rows share a resource id, the later one replaces
                // the earlier.
                for (int i = 0; i < snmpResources.length(); i++) {
                    Properties prop = new Properties();
                    JSONObject  snmpResource = snmpResources.getJSONObject(i);
                    Long resourceId = Long.valueOf(snmpResource.getString("resourceid"));
                    String sysOid = snmpResource.getString("sysoid").equals("NA") ? "" : snmpResource.getString("sysoid");
                    String sysContact = snmpResource.getString("syscontact").equals("NA") ? "" : snmpResource.getString("syscontact");
                    String sysUpTimeStr = snmpResource.getString("sysuptime");
                    // sysUpTime is added only when present; "NA" leaves the key out of the
                    // Properties. A parse failure aborts the whole collection through the outer
                    // catch.
                    if(!sysUpTimeStr.equals("NA")) {
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        Date sysUpTimeDate = df.parse(sysUpTimeStr);
                        Calendar sysUpTimeCal = Calendar.getInstance();
                        sysUpTimeCal.setTime(sysUpTimeDate);
                        // The parsed text is read in the JVM default time zone and stored as epoch
                        // milliseconds.
                        Long sysUpTime = sysUpTimeCal.getTimeInMillis();
                        prop.put("sysUpTime",sysUpTime);
                    }
                    prop.put("sysOid",sysOid);
                    prop.put("sysContact",sysContact);
                    resourceOidMap.put(resourceId,prop);

                }


                // Each getString below throws if its summary key is missing, which ends the run
                // without writing a file.
                dcData.put("subnet_address",subnetAddr);
                dcData.put("subnet_mask",subnetMask);
                dcData.put("s247_id",s247Id);
                dcData.put("subnet_name",subnetSummary.getString("subnet-name"));
                dcData.put("broadcast_address",subnetSummary.getString("broadcast-address"));
                dcData.put("dns_not_available",subnetSummary.getString("dns-not-available-count"));
                dcData.put("used_count",subnetSummary.getString("usedCount"));
                // Stores the offset collection time as a string, the same value that goes into the
                // file name.
                dcData.put("collectionTime",String.valueOf(serverOffsetCTime));
                dcData.put("reverse_lookup_failed_count",subnetSummary.getString("reverse-lookup-failed-count"));
                dcData.put("dns_success",subnetSummary.getString("dns-success"));
                dcData.put("forward_lookup_failed_count",subnetSummary.getString("forward-lookup-failed-count"));
                dcData.put("forward_ip_mismatch_count",subnetSummary.getString("ip-mismatch-count"));
                dcData.put("scan_status",subnetSummary.getString("scan-status"));
                dcData.put("transient_count",subnetSummary.getString("transientCount"));
                dcData.put("available_count",subnetSummary.getString("availableCount"));
                dcData.put("not_scanned_count",subnetSummary.getString("notScannedCount"));



                JSONArray ipResourcesDCData = new JSONArray();

                JSONArray ipResources = client.getSubnetDetail(snapShotId);

                // Pairs each IP resource with its SNMP Properties by resource id. An id with no
                // SNMP row passes null to IPAMResourcesConfig.
                for (int i = 0; i < ipResources.length(); i++) {
                    Long resourceId = Long.valueOf(ipResources.getJSONObject(i).getString("resource-id"));
                    IPAMResourcesConfig resourcesConfig = new IPAMResourcesConfig(ipResources.getJSONObject(i),resourceOidMap.get(resourceId));
                    ipResourcesDCData.put(resourcesConfig.getAsJson());
                }

                dcData.put("ip_resources",ipResourcesDCData);

                // Adds the thread id to the name so collectors on different threads with the same
                // time write separate files, e.g. thread 42 at 1050 gives "subnet-dc-42_1050".
                String fileName = this.dcFileFolder + File.separator + "subnet-dc-" + Thread.currentThread().getId() +
                        "_" + serverOffsetCTime;

                IPAMLogger.dcLog(logTextPrefix + "Writing DC data to file : " + fileName);
                NetUtils.writeCollectedData(fileName, dcData.toString());

                // The file must be fully written before it is handed to the zipper, together with
                // the thread id, time, DC id and "IPAMDC" tag.
                FileUploaderConfig.IPAM.makeZipFile(fileName, String.valueOf(Thread.currentThread().getId()), serverOffsetCTime, uniqueDcId,"IPAMDC",logTextPrefix);
            } else {
                IPAMLogger.dcLog("No Data Found for the Subnet" + logTextSuffix);
            }

        } catch (Exception e) {
            IPAMLogger.dcLog(logTextPrefix + "Exception in doDataCollection" + logTextSuffix,e);
        }

    }
}
