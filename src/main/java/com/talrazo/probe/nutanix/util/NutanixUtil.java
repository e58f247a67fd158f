/*
 * Supplies REST endpoint paths, unit converters that round to two decimals, JSON lookups and time
 * strings. Each converter divides by a unit constant, formats the result with at most two fraction
 * digits, then parses that text back through the shared localeNF. getJsonFromApiResponse builds an
 * authenticated connection through NutanixConnectionBean and returns the body only on status 200.
 * The two nested-key walkers then pull values out of that JSON.
 */
package com.talrazo.probe.nutanix.util;

import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public class NutanixUtil {

    /**
     * Each path is appended directly after host:port in getApiResponseAsJsonObject, so each one
     * begins with "/".
     */
    public static final String API_GET_CLUSTER = "/api/nutanix/v2.0/cluster";
    public static final String API_GET_HOSTS = "/api/nutanix/v2.0/hosts";
    public static final String API_GET_VMS = "/api/nutanix/v1/vms";
    public static final String API_GET_SNAPSHOTS = "/api/nutanix/v2.0/snapshots";
    public static final String API_GET_DISKS = "/api/nutanix/v2.0/disks";
    public static final String API_GET_STORAGE_CONTAINERS = "/api/nutanix/v2.0/storage_containers";
    public static final String API_GET_VIRTUAL_DISKS = "/api/nutanix/v2.0/virtual_disks";
	public static final String API_V4_GET_CLUSTER_CONFIG="/api/clustermgmt/v4.0/config/clusters";
	public static final String API_V4_GET_CLUSTER_STATS="/api/clustermgmt/v4.0/stats/clusters";
	public static final String API_V4_GET_VM_CONFIG="/api/vmm/v4.0/ahv/config/vms";
	public static final String API_V4_GET_VM_STATS="/api/vmm/v4.0/ahv/stats/vms";
	public static final String API_V4_GET_STORAGE_CONTAINER_CONFIG="/api/clustermgmt/v4.0/config/storage-containers";
	public static final String API_V4_GET_STORAGE_CONTAINER_STATS="/api/clustermgmt/v4.0/stats/storage-containers";

	public static final String NUTANIX_PRISM_CENTRAL = "NUTANIX_PRISM_CENTRAL";
	public static final String NUTANIX_CLUSTER = "NUTANIX_CLUSTER";

    /**
     * Parts-per-million divided by 10,000 gives percent, because 1,000,000 ppm is 100%.
     */
    private static final long TO_PERCENTAGE = 10_000L;
    /**
     * These are binary divisors: 1024, 1024² and 1024³.
     */
    private static final long TO_KI_VALUE = 1_024L;
    private static final long TO_MI_VALUE = 1_048_576L;
    private static final long TO_GI_VALUE = 1_073_741_824L;
    private static final long TO_MILLI = 1_000L;
    private static final long TO_GHZ_VALUE = 1_000_000_000L;
    /**
     * Shared by every converter; NumberFormat is not thread-safe, hence the synchronized methods.
     * Like new DecimalFormat(), it uses the default locale, so the decimal separator written is
     * the one read back.
     */
    private static NumberFormat localeNF = NumberFormat.getInstance();

    public static final String NUTANIX_MONITORTYPES="NUTANIX_PRISM_CENTRAL|NUTANIX_CLUSTER|NUTANIX_HOST|NUTANIX_VM|NUTANIX_STORAGECONTAINER|NUTANIX_STORAGEPOOL|NUTANIX_DISK";

	/**
	 * Example: 253,456 ppm / 10,000 = 25.3456, formatted with the default half-even rounding as
	 * "25.35" and parsed back to 25.35.
	 */
	public static synchronized double ppmToPercentage(int ppmValue) throws ParseException {
		NumberFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		String formattedValue = nf.format((double) ppmValue / TO_PERCENTAGE);
		return localeNF.parse(formattedValue).doubleValue();
	}

	/**
	 * type 1 divides by 1024, type 2 by 1024² and type 3 by 1024³; any other type leaves 0.0.
	 * Example: type 3 with 1,610,612,736 bytes gives 1.5.
	 */
	public static synchronized double convertBytes(int type, long size) {
		NumberFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		Double byteValue = 0.0;
		try {
			if (type == 1) {
				// Ki
				String formattedValue = nf.format(((double) size) / TO_KI_VALUE);
				byteValue = localeNF.parse(formattedValue).doubleValue();
			} else if (type == 2) {
				// Mi
				String formattedValue = nf.format(((double) size) / TO_MI_VALUE);
				byteValue = localeNF.parse(formattedValue).doubleValue();
			} else if (type == 3) {
				// Gi
				String formattedValue = nf.format(((double) size) / TO_GI_VALUE);
				byteValue = localeNF.parse(formattedValue).doubleValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return byteValue;
	}

	/**
	 * Example: 1,234,567 / 1,000 = 1234.567, which rounds to 1234.57.
	 */
	public static synchronized double microToMilli(long microSec) throws ParseException {
		NumberFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		String formattedValue = nf.format(((double) microSec) / TO_MILLI);
		return localeNF.parse(formattedValue).doubleValue();
	}

	/**
	 * usedPercentage is on a 0–100 scale; e.g. 40 with capacity 512 gives 204.8.
	 */
	public static synchronized double calculateUsedValues(double usedPercentage, double capacity) throws ParseException {
		NumberFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		String formattedValue = nf.format(capacity * (usedPercentage / 100));
		return localeNF.parse(formattedValue).doubleValue();
	}

	/**
	 * Example: 2,600,000,000 gives 2.6, while 1,234,567 rounds down to 0.
	 */
	public static synchronized double hzToGHz(long hzValue) throws ParseException {
		NumberFormat nf = new DecimalFormat();
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		String formattedValue = nf.format(((double) hzValue) / TO_GHZ_VALUE);
		return localeNF.parse(formattedValue).doubleValue();
	}

    public static Response<JSONObject> getApiResponseAsJsonObject(String hostName,String port,String userName,String password,String api){
        // A new connection and Authorization header are built on every call; nothing is reused.
        NutanixConnectionBean connection=new NutanixConnectionBean(userName,password);
        String uri=MessageFormat.format("https://{0}:{1}{2}",hostName,port,api);
        return connection.getUrlConnection().get(uri).asJsonObject();
    }

    public static JSONObject getJsonFromApiResponse(String hostName,String port,String userName,String password,String api){
        Response<JSONObject> response=getApiResponseAsJsonObject(hostName, port, userName, password, api);
        // Any other status, including other 2xx codes, yields null.
        if(response.getStatusCode()!=200){
            return null;
        }
        return response.getBody();
    }

    /**
     * Walks keys from jObj and returns null once a level is not a JSONObject or lacks the key.
     * Example: {"a":{"b":5}} with "a","b" gives 5, with "a","c" gives null, and with no keys gives
     * jObj itself.
     */
    public static Object valueFromNestedKey(JSONObject jObj, String... keys) {
        Object current = jObj;
        for (int i = 0; i < keys.length; i++) {
            if (!(current instanceof JSONObject)) {
                return null;
            }
            JSONObject currentjson = (JSONObject) current;
            if (!currentjson.has(keys[i])) {
                return null;
            }
            if (i == keys.length - 1) {
                return currentjson.get(keys[i]);
            }
            current = currentjson.get(keys[i]);
        }
        return current;
    }

    /**
     * Works like valueFromNestedKey, but an array met before a key is replaced by its first
     * element. Example: {"data":[{"value":7}]} with "data","value" gives 7; an empty array gives
     * null.
     */
    public static Object getPerformanceValueFromJSON(JSONObject obj, String... keys) {
        Object current = obj;
        for (int i = 0; i < keys.length; i++) {
            if (current instanceof JSONArray) {
                JSONArray arr = (JSONArray) current;
                if (arr.length() == 0) {
                    return null;
                }
                // getJSONObject throws JSONException if that first element is not an object.
                current = arr.getJSONObject(0);
            }
            if (!(current instanceof JSONObject)) {
                return null;
            }
            JSONObject currentjson = (JSONObject) current;
            if (!currentjson.has(keys[i])) {
                return null;
            }
            // A final value that is an array is returned as is.
            if (i == keys.length - 1) {
                return currentjson.get(keys[i]);
            }
            current = currentjson.get(keys[i]);
        }
        return current;
    }

	public static String getCurrentTimeInString(){
		ZonedDateTime now=ZonedDateTime.now();
		return now.minusMinutes(2).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
	}

	/**
	 * This is one minute before getCurrentTimeInString's value, but each method calls now()
	 * separately, so the gap drifts by the time between the two calls.
	 */
	public static String getOneMintueAgoTimeInString(){
		ZonedDateTime now=ZonedDateTime.now();
		return now.minusMinutes(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX"));
	}
}
