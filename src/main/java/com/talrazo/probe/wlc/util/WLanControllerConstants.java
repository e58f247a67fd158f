/*
 * Holds the shared constants for wireless controller and access point collection: server endpoint
 * names, report and backup file paths, message type tags, per-vendor SNMP OID lookups, and enums
 * for controller OIDs, unit scaling and interface status text. Every field is a static final value
 * built once when the class is first loaded, and all maps are read-only. The OID enum carries, per
 * metric, whether the value is numeric, whether it is a table walk or a single scalar, and its
 * poll interval in seconds.
 */
package com.talrazo.probe.wlc.util;

import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WLanControllerConstants {
	
	//CONF CONSTANTS
	public static final String WLC_CONFIG = "wlc_config";
	
	//SERVER URLS
	public static final String WLC_SERVER_URL_GET_CONFIG = "getWLCConfig";
	public static final String WLC_SERVER_URL_POST_DATA = "postWLCData";
	public static final String WLC_SERVER_URL_MONITOR_AP = "monitorAccessPoint";
	public static final String AP_SERVER_URL_POST_DATA = "postAPData";
	public static final String WLC_SERVER_URL_POST_FAILED_DATA = "postFailedWLCData";
	public static final String AP_SERVER_URL_POST_FAILED_DATA = "postFailedAPData";
	
	//DC FOLDERS
	public static final String WLC_DC_FILE_FOLDER = NetworkConstants.REPORTS_FOLDER + File.separator + "WLC";
	public static final String AP_DC_FILE_FOLDER = NetworkConstants.REPORTS_FOLDER + File.separator + "AP";
	
	//CONF FOLDERS
	public static final String CONF_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "wlc";
	public static final String WLC_SERVER_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "WLCServerConfigBackup.json";
	public static final String WLC_OPM_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "WLCOpmConfigBackup.json";
	public static final String AP_SERVER_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "APServerConfigBackup.json";
	public static final String AP_OPM_CONFIG_BACKUP_FILE_PATH = CONF_FOLDER_PATH + File.separator + "APOpmConfigBackup.json";
	
	//MESSAGE TYPES
	public static final String MSG_TYPE_ADD_WLC = "ADDWLC";
	public static final String MSG_TYPE_UPDATE_WLC = "UPDATEWLCCONFIG";
	public static final String MSG_TYPE_TEST_WLC_DEVICE = "TESTWLCDEVICE";
	public static final String MSG_TYPE_POLL_NOW_WLC = "WLCPOLLNOW";
	public static final String MSG_TYPE_POLL_NOW_AP = "APPOLLNOW";
	public static final String MSG_TYPE_ADD_WLC_AP = "ADDWLCAP";
	public static final String MSG_TYPE_BULK_UPDATE_AP = "BULKUPDATEAP";
	
	//RSSI AND AP STATUS OIDS
    public static final String HUAWEI_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.2011.6.139.18.1.2.1.42";
    public static final String CISCO_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.14179.2.1.6.1.1";
    public static final String RUCKUS_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.25053.1.2.2.1.1.2.2.1.9";
    public static final String H3C_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.25506.2.75.2.1.1.5";
    public static final String RUIJIE_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.4881.1.1.302.2.1.1.5";
    public static final String AUTELAN_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.31656.2.3.2.1.6";
    public static final String HONGXIN_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.33235.2.11.1.3";
    public static final String ARUBA_RSSI_SIGNAL_STRENGTH = ".1.3.6.1.4.1.14823.2.2.1.5.2.1.5.1.5";
    public static final String RSSI_GRAPH_SUFFIX = "_MobileStationRSSI";
    
    public static final String CISCO_AP_OPER_STATUS = ".1.3.6.1.4.1.14179.2.2.1.1.6";
    public static final String AP_OPER_STATUS_GRAPH_SUFFIX = "_APOperStatus";
    
    //WLC TEMPLATE CONSTANTS
    public static final String WLC_CISCO_CUSTOM_TEMPLATE_NAME = "Site24x7_Cisco_Controller";
    public static final String WLC_CISCO_SYS_OID = ".1.3.6.1.4.1.9.1.";
    
    /**
     * Lookups are by exact, case-sensitive vendor key, and get returns null for a vendor not
     * listed; Map.of also rejects null keys and values and throws at class load if a key is
     * repeated.
     */
    public static final Map<String, String> VENDOR_RSSI_SIGNAL_STRENGTH_MAP = Map.of(
        "Cisco", CISCO_RSSI_SIGNAL_STRENGTH,
        "Huawei", HUAWEI_RSSI_SIGNAL_STRENGTH,
        "Ruckus", RUCKUS_RSSI_SIGNAL_STRENGTH,
        "H3C", H3C_RSSI_SIGNAL_STRENGTH,
        "Autelan", AUTELAN_RSSI_SIGNAL_STRENGTH,
        "Ruijie", RUIJIE_RSSI_SIGNAL_STRENGTH,
        "Hongxin", HONGXIN_RSSI_SIGNAL_STRENGTH,
        "Aruba", ARUBA_RSSI_SIGNAL_STRENGTH
    );
    
    /**
     * Only one vendor has an operational-status OID here, so callers get null for every other
     * vendor key.
     */
    public static final Map<String, String> VENDOR_AP_OPER_STATUS_MAP = Map.of(
	    "Cisco", CISCO_AP_OPER_STATUS
    );
    
	/**
	 * Keyed by an integer protocol code, so get(1) gives "SNMP", get(2) gives "API", and any other
	 * code gives null.
	 */
	public static final Map<Integer, String> PROTOCOL_MAP = Map.of(
			1, "SNMP",
			2, "API"
	);
	
    /**
     * The anonymous HashMap subclass is filled in its initializer and then wrapped, so any put or
     * remove on this map throws UnsupportedOperationException; the keys are the labels such as
     * "CPU Utilization" and the values the snake_case names such as "cpu_util".
     */
    public static final Map<String, String> METRICS_NAME_DISPLAY_NAME_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put("CPU Utilization", "cpu_util");
        put("Memory Utilization", "mem_util");
        put("Device", "response_time");
        put("Packet_Loss", "packet_loss");
        put("MobileStationRSSI", "client_signal_strength");
    }});
    /**
     * Set.of makes the set immutable and contains() matches exact model strings only.
     */
    public static final Set<String> WLC_UNIQUE_MODEL_1285 = Set.of("Aruba IAP Master Controller", "Extreme Campus Controller","Ruckus SZ Controller","Ruckus ZD Controller");
    
	/**
	 * Each constant pairs an OID with a numeric flag, a tabular flag and a poll interval in
	 * seconds; the seven scalar entries are exactly those with tabular set to false.
	 */
	public static enum CISCO_WLC_OIDS {
		WLC_NAME(".1.3.6.1.2.1.1.5.0",false,false,300),
		HW_VERSION(".1.3.6.1.4.1.14179.1.1.1.14.0",false,false,300),
		SW_VERSION(".1.3.6.1.4.1.14179.1.1.1.1.0",false,false,300),
		SERIAL_NUMBER(".1.3.6.1.4.1.14179.1.1.1.4.0",false,false,300),
		MAC_ADDRESS(".1.3.6.1.4.1.14179.1.1.1.9.0",false,false,300),
		MODEL(".1.3.6.1.4.1.14179.1.1.1.3.0",false,false,300),
		MAX_AP_LIMIT(".1.3.6.1.4.1.14179.1.1.1.18.0",true,false,300),
		AP_NAME(".1.3.6.1.4.1.14179.2.2.1.1.3",false,true,300),
		AP_IPADDRESS(".1.3.6.1.4.1.14179.2.2.1.1.19",false,true,300),
		CHANNEL(".1.3.6.1.4.1.14179.2.2.2.1.4",true,true,300),
		AP_MODEL(".1.3.6.1.4.1.14179.2.2.1.1.16",false,true,300),
		AP_SERIAL_NUMBER(".1.3.6.1.4.1.14179.2.2.1.1.17",false,true,300),
		AP_SOFTWARE_VERSION(".1.3.6.1.4.1.14179.2.2.1.1.8",false,true,300),
		AP_ADMIN_STATUS(".1.3.6.1.4.1.9.9.513.1.1.1.1.38",true,true,120),
		AP_OPERATIONAL_STATUS(".1.3.6.1.4.1.14179.2.2.1.1.6",true,true,120),
		WLAN_CONFIG(".1.3.6.1.4.1.9.9.512.1.1.1.1.4",false,true,300),
		AP_RADIO_WLAN_ID_CLIENT_COUNT(".1.3.6.1.4.1.9.9.513.1.9.1.1.6",true,true,300),
		CLIENT_AP_MAP(".1.3.6.1.4.1.14179.2.1.4.1.4",false,true,300),
		CLIENT_NAME(".1.3.6.1.4.1.14179.2.1.4.1.3",false,true,300),
		CLIENT_IPADDRESS(".1.3.6.1.4.1.14179.2.1.4.1.2",false,true,300),
		CLIENT_SSID(".1.3.6.1.4.1.14179.2.1.4.1.7",false,true,300),		
		CLIENT_SNR(".1.3.6.1.4.1.14179.2.1.6.1.26",true,true,300),
		CLIENT_CONNECTED_TIME(".1.3.6.1.4.1.14179.2.1.21.1.1",true,true,300),
		CLIENT_RX_BYTES(".1.3.6.1.4.1.14179.2.1.6.1.2",true,true,300),
		CLIENT_TX_BYTES(".1.3.6.1.4.1.14179.2.1.6.1.3",true,true,300),
		CLIENT_SIGNAL_STRENGTH(".1.3.6.1.4.1.14179.2.1.6.1.1",true,true,300);
		
		final String oid;
		final boolean numeric;
		final boolean tabular;
		final int pollInterval;	
		
		/**
		 * Falls back to a 300-second poll interval when none is given.
		 */
		private CISCO_WLC_OIDS(String oid, boolean numeric, boolean tabular) {
			this(oid, numeric, tabular, 300);
		}
		
		private CISCO_WLC_OIDS(String oid, boolean numeric, boolean tabular, int pollInterval) {
			this.oid = oid;
			this.numeric = numeric;
			this.tabular = tabular;
			this.pollInterval = pollInterval;
		}
		
		/**
		 * WLC_NAME keeps its plain enum name; every other constant gets a fixed vendor prefix in
		 * front of its name, so MODEL becomes the prefix followed by "MODEL".
		 */
		public String getMonitorName() {
			if (name().equals(WLC_NAME.name())) {
				return name();
			}
			return "Cisco_" + name();
		}
		
		public String getOid() {
			return oid;
		}
		public boolean isNumeric() {
			return numeric;
		}
		public boolean isTabular() {
			return tabular;
		}
		public int getPollInterval() {
			return pollInterval;
		}
		
		/**
		 * Integer division truncates, so 300 gives 5 and 120 gives 2, while a value such as 90
		 * would give 1.
		 */
		public int getPollIntervalMins() {
			return pollInterval/60;
		}
		
		/**
		 * Builds a new fixed-size list on each call; it cannot grow or shrink, and it lists the
		 * same seven constants whose tabular flag is false.
		 */
		public static List<CISCO_WLC_OIDS> getScalarOids() {
			return Arrays.asList(WLC_NAME,HW_VERSION,SW_VERSION,SERIAL_NUMBER,MAC_ADDRESS,MODEL,MAX_AP_LIMIT);
		}
	}
	
	/**
	 * Each factor scales a value into bytes or into milliseconds: the data units are powers of
	 * 1000 with BIT as one eighth of a byte, and the time units are milliseconds per unit, with
	 * month fixed at 30 days and year at 365.
	 */
	public enum UNIT_CONVERSION {
		BIT(0.125), BYTE(1.0), K(1000.0), M(1000.0 * 1000.0), G(1000.0 * 1000 * 1000.0), Bps(1.0), KBps(1000.0), MBps(1000.0 * 1000.0), GBps(1000.0 * 1000 * 1000.0),
		year(365.0 * 24 * 60 * 60 * 1000), month(30.0 * 24 * 60 * 60 * 1000), day(24.0 * 60 * 60 * 1000), hour(60.0 * 60 * 1000), minute(60.0 * 1000), second(1000.0);

		private final double factor;

		private UNIT_CONVERSION(double factor) {
			this.factor = factor;
		}

		/**
		 * Only the data units pass; any time unit throws. For example, K.getByteValue(2.5) returns
		 * 2500.0 and BIT.getByteValue(8) returns 1.0.
		 */
		public double getByteValue(double value) throws Exception {
			if (Arrays.asList(UNIT_CONVERSION.year, UNIT_CONVERSION.month, UNIT_CONVERSION.day, UNIT_CONVERSION.hour, UNIT_CONVERSION.minute,
					UNIT_CONVERSION.second).contains(this)) {
				throw new Exception("Invalid conversion : " + this.name() + " cannot be converted to ByteValue.");
			}
			return value * factor;
		}

		/**
		 * The reverse of getByteValue: only time units pass and data units throw. The factor is
		 * cast to long, which is exact here because every time factor is a whole number, so
		 * hour.getMilliSec(2) returns 7,200,000.
		 */
		public long getMilliSec(int value) throws Exception {
			if (Arrays.asList(UNIT_CONVERSION.year, UNIT_CONVERSION.month, UNIT_CONVERSION.day, UNIT_CONVERSION.hour, UNIT_CONVERSION.minute,
					UNIT_CONVERSION.second).contains(this)) {
				return (long) value * (long) factor;
			}
			throw new Exception("Invalid conversion : " + this.name() + " cannot be converted to MilliSeconds.");
		}
	}
	
	/**
	 * The enum names are code identifiers while getStatus returns the display text, which differs
	 * for NotPresent ("Not Present") and LowerLayerDown ("Lower Layer Down"); valueOf matches only
	 * the enum names, so it rejects display text that contains a space.
	 */
	public enum ADMIN_OPER_STATUS {
		
		Up("Up"), Down("Down"), Testing("Testing"), Unknown("Unknown"), Dormant("Dormant"), 
		NotPresent("Not Present"), LowerLayerDown("Lower Layer Down");
		
		final String status;

		private ADMIN_OPER_STATUS(String status) {
			this.status = status;
		}
		
		public String getStatus() {
			return status;
		}
	}	

}
