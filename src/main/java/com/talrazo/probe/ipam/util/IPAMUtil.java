/*
 * Converts IPv4 addresses between dotted strings, four-int octet arrays and longs whose low 32
 * bits hold the address, and uses these conversions to derive subnet, mask, broadcast and
 * usable-range values. Every method catches its own exceptions, logs them, and returns a default
 * such as "", 0, null or a partly filled array instead of throwing. getSubnetConfig rebuilds an
 * IPAMSubnetConfig from the IPAM service's summary of added subnets, and
 * scheduleRouterSwitchSyncTask schedules IPAMRouterSwitchScanTask once through the controller's
 * scheduler.
 */
package com.talrazo.probe.ipam.util;

import com.talrazo.probe.ipam.config.IPAMSubnetConfig;
import com.talrazo.probe.ipam.startup.IPAMController;

import java.net.InetAddress;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class IPAMUtil {

    static String logText = "[IPAMUtil] : ";

    public static String getSubnetAddress(final String ipAddr, final String mask) {
        String subnetAddr = "";

        try {
            InetAddress ipInetAddr = InetAddress.getByName(ipAddr);
            byte[] ipAddrInByteArr = ipInetAddr.getAddress();

            InetAddress maskInetAddr = InetAddress.getByName(mask);
            byte[] maskAddrInByteArr = maskInetAddr.getAddress();

            byte[] subnetAddrInByteArr = new byte[4];

            // Only four bytes are combined, so both inputs must resolve to IPv4 addresses.
            for (int i = 0; i < 4; i++) {
                subnetAddrInByteArr[i] = (byte)(ipAddrInByteArr[i] & maskAddrInByteArr[i]);
            }

            InetAddress subnetInetAddr = InetAddress.getByAddress(subnetAddrInByteArr);
            subnetAddr = subnetInetAddr.getHostAddress();
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSubnetAddress : ", e);
        }

        return subnetAddr;
    }

    public static int[] getIpArray(final String ipAddr) {
        int[] ipArray = new int[4];

        try {
            StringTokenizer strToken = new StringTokenizer(ipAddr, ".");

            if (strToken.countTokens() != 4) {
                IPAMLogger.log(logText + "Invalid IP Address(" + ipAddr + ") provided to convert it to array.");
                return null;
            }

            for (int i = 0; i < 4; i++) {
                ipArray[i] = Integer.parseInt(strToken.nextToken());
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception occured in getIpArray.", e);
        }

        return ipArray;
    }

    /**
     * Adds up the MASK_CIDR_MAPPING value for each octet's decimal text, and octets not in the
     * mapping count as 0. An invalid mask makes getIpArray return null, and the resulting
     * exception leaves the result at 0.
     */
    public static int getCidrFromMask(final String mask) {
        int cidr = 0;

        try {
            int[] maskAddrArray = getIpArray(mask);

            for (int i = 0; i < 4; i++) {
                int octet = maskAddrArray[i];
                cidr += IPAMConstants.MASK_CIDR_MAPPING.getOrDefault(String.valueOf(octet), 0);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getCidrFromMask.", e);
        }
        
        return cidr;
    }

    public static String getMaskFromCidr(final int cidr) {
        String mask = "";

        try {
            // 0xffffffff is the int -1, so the shift happens in 32-bit arithmetic and is then
            // sign-extended to long. convertLongToIp keeps only the low 32 bits. Example: cidr 24
            // gives -1 << 8, which is 0xFFFFFF00, or 255.255.255.0.
            long maskInLong = (0xffffffff << (32 - cidr));
            mask = convertLongToIp(maskInLong);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getMaskFromCidr.", e);
        }

        return mask;
    }

    public static long getIpInLong(final int[] ipArray) {
        long ipInLong = 0;

        try {
            for (int i = 0; i < 4; i++) {
                ipInLong |= (long)ipArray[i] << (8 * (3 - i));
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIpInLong(int[]).", e);
        }

        return ipInLong;
    }

    public static long getIpInLong(final String ipAddr) {
        long ipInLong = 0;

        try {
            // An address that is not valid yields a null array, the exception is caught inside the
            // overload, and the result is 0.
            ipInLong = getIpInLong(getIpArray(ipAddr));
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIpInLong(String).", e);
        }

        return ipInLong;
    }

    public static String convertLongToIp(final long ipInLong) {
        int[] ipArr = new int[4];

        try {
            for (int i = 0; i < 4; i++) {
                // Bits above the low 32 are ignored, so sign-extended or inverted values from the
                // mask and broadcast helpers still convert correctly.
                ipArr[i] = (int)((ipInLong >> (8 * (3 - i))) & 0xFF);
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in convertLongToIp.", e);
        }

        return ipArr[0] + "." + ipArr[1] + "." + ipArr[2] + "." + ipArr[3];
    }

    public static String getBroadCastAddress(final String netAddr, final String netMask) {
        String bcAddr = "";

        try {
            long netAddrInLong = getIpInLong(netAddr);
            long netMaskInLong = getIpInLong(netMask);
            long bcAddrInLong = netAddrInLong | (~netMaskInLong);

            bcAddr = convertLongToIp(bcAddrInLong);
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getBroadCastAddress.", e);
        }

        return bcAddr;
    }

    public static long[] getIpRanges(final String subnetAddr, final String subnetMask) {
        long[] ipRange = new long[2];

        try {
            long subnetAddrInLong = getIpInLong(subnetAddr);
            String bcAddr = getBroadCastAddress(subnetAddr, subnetMask);
            long bcAddrInLong = getIpInLong(bcAddr);
            long startIpInLong = subnetAddrInLong + 1;
            long endIpInLong = bcAddrInLong - 1;

            // startIpInLong is always subnet + 1, so only the comparison with the broadcast
            // address decides. For a /32, network equals broadcast and the range is [bc, bc]. For
            // a /31, start equals broadcast and both addresses are returned.
            if (startIpInLong > subnetAddrInLong && startIpInLong > bcAddrInLong) {
                startIpInLong = bcAddrInLong;
                endIpInLong = bcAddrInLong;
            } else if (startIpInLong > subnetAddrInLong && startIpInLong == bcAddrInLong) {
                startIpInLong = subnetAddrInLong;
                endIpInLong = bcAddrInLong;
            }

            ipRange[0] = startIpInLong;
            ipRange[1] = endIpInLong;
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getIpRanges.", e);
        }

        return ipRange;
    }

    /**
     * Returns null when the subnet is not in the service's added-subnet summary or on any error.
     * Otherwise it builds a config marked managed, taking the cidr from the text after "/" in the
     * key, and copies the remote subnet and snapshot ids onto it.
     */
    public static IPAMSubnetConfig getSubnetConfig(final String subnetWithCidr) {
        IPAMSubnetConfig subnetConfig = null;

        try {
            // A new client is created on every call, and the summary is fetched each time.
            IPAMAPIClient client = new IPAMAPIClient();
            Map<String, JSONObject> addedSubnetDetails = client.getAddedSubnetSummary();
            JSONObject subnetDetail = addedSubnetDetails.get(subnetWithCidr);

            if (subnetDetail != null) {
                String subnetName = subnetDetail.getString("subnet-name");
                String subnetAddr = subnetDetail.getString("subnet-address");
                int cidr = Integer.parseInt(subnetWithCidr.substring(subnetWithCidr.indexOf("/") + 1));
                long addrInLong = IPAMUtil.getIpInLong(subnetAddr);
                String subnet_id = subnetDetail.getString("subnetid");
                String snapshotId = subnetDetail.getString("snapshot-id");

                JSONObject json = new JSONObject();
                json.put("subnet_address_cidr", subnetWithCidr);
                json.put("subnet_address", subnetAddr);
                json.put("subnet_name", subnetName);
                json.put("cidr", cidr);
                json.put("ipaddress_in_long", addrInLong);
                json.put("managed", true);
                
                subnetConfig = new IPAMSubnetConfig(json);
                subnetConfig.setSubnetId(subnet_id);
                subnetConfig.setSnapshotId(snapshotId);
            } else {
                IPAMLogger.log("[IPAMUtil] : Subnet - " + subnetWithCidr + " not added.");
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in getSubnetConfig for - " + subnetWithCidr, e);
        }

        return subnetConfig;
    }

    public static void scheduleRouterSwitchSyncTask() {
        try {
            // Schedules the task only when it is not already scheduled, with an initial delay of
            // 10 * 60 * 1000 = 600000 ms.
            if (!IPAMRouterSwitchScanTask.isTaskScheduled()) {
                IPAMLogger.log(logText + "IPAMRouterSwitchScanTask scheduled with initial delay 10 min.");
                IPAMController.getScheduler().scheduleTask(new IPAMRouterSwitchScanTask(), 10 * 60 * 1000, 0);
            } else {
                IPAMLogger.log(logText + "IPAMRouterSwitchScanTask already scheduled.");
            }
        } catch (Exception e) {
            IPAMLogger.log(logText + "Exception in scheduleRouterSwitchSyncTask.", e);
        }
    }
    
}
