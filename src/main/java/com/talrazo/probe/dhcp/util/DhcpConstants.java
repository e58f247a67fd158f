/*
 * Gathers fixed values for the DHCP module: thread count, server URL names, config and report
 * paths, message type names, and two enums with integer codes. The paths are built once at class
 * load from the eum.home system property and the network reports folder. The enums offer reverse
 * lookup from a stored integer code back to a constant.
 */
package com.talrazo.probe.dhcp.util;

import com.manageengine.eum.util.Util;
import com.talrazo.probe.network.datacollection.NetworkConstants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DhcpConstants {

    /**
     * Pool size passed to the ScheduleManager that DhcpController.initialiseModule creates.
     */
    public static final int DHCP_THREAD_COUNT = 5;

    //URL
    public static final String DHCP_SERVER_URL_GET_CONFIG = "getDHCPConfig";
    public static final String SERVER_URL_UPLOAD_DC_DATA = "postDHCPData";

    //PATHS
    public static final String CONF_FOLDER_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "dhcp";
    /**
     * Both backup files sit in CONF_FOLDER_PATH, which is eum.home/conf/dhcp. If eum.home is
     * unset, System.getProperty returns null, and the concatenated path begins with the text null.
     */
    public static final String DHCP_SERVER_BACKUP_CONFIG_FILE_PATH = CONF_FOLDER_PATH + File.separator + "DhcpServerConfigBackup.json";
    public static final String DHCP_OPM_BACKUP_CONFIG_FILE_PATH = CONF_FOLDER_PATH + File.separator + "DhcpOpmConfigBackup.json";


    //FOLDERS
    public static final String DHCP_DC_FILE_FOLDER = String.format("%s%sDHCP", NetworkConstants.REPORTS_FOLDER, File.separator);

    //TYPES
    public static final String MSG_TYPE_MANAGE_DHCP_SERVER = "MANAGE_DHCP_SERVER";
    public static final String MSG_TYPE_UPDATE_CONFIG = "UPDATEDHCPCONFIG";
    public static final String MSG_TYPE_SCAN_SERVER = "SCAN_DHCP_SERVER";
    public static final String MSG_TYPE_MANAGE_AD_CREDENTIAL = "MANAGE_AD_CREDENTIAL";

    /**
     * Each server type carries a numeric id, a display name and a device type string; the display
     * names equal the DHCP_* string constants at the end of this class.
     */
    public static enum DHCP_SERVER_TYPE
    {
        MICROSOFT_AD(1, "Microsoft AD", "Microsoft"),
        PALOALTO(2, "PaloAlto Firewall", "paloalto"),
        LINUX(3, "Linux Server", "linux"),
        CISCO(4, "Cisco Router", "cisco"),
        FORTINET(5, "Fortinet Firewall", "fortinet");

        private final int typeId;
        private final String typeName;
        private final String deviceType;

        private DHCP_SERVER_TYPE(int id, String typeName, String deviceType)
        {
            this.typeId = id;
            this.typeName = typeName;
            this.deviceType = deviceType;
        }

        public int getTypeId()
        {
            return this.typeId;
        }

        public String getTypeName()
        {
            return this.typeName;
        }

        public String getDeviceType()
        {
            return this.deviceType;
        }

        /**
         * Returns the display name, so logging or concatenating a constant shows Linux Server
         * rather than LINUX; use name() to get the constant name.
         */
        @Override
        public String toString()
        {
            return this.getTypeName();
        }

        /**
         * Filled by the static block below, which runs after all constants are constructed, so
         * values() is complete there.
         */
        private static final Map<Integer, DHCP_SERVER_TYPE> LOOKUP = new HashMap<>();
        static
        {
            for (DHCP_SERVER_TYPE s : values())
            {
                LOOKUP.put(s.typeId, s);
            }
        }

        /**
         * Returns null for an id without a constant, such as 0 or 6.
         */
        public static DHCP_SERVER_TYPE fromTypeId(int typeId)
        {
            return LOOKUP.get(typeId);
        }
    }

    /**
     * Scan states use codes 1 to 5. DhcpApiClient.getScanStatus returns -1 when it finds no state,
     * and fromStatus(-1) gives null.
     */
    public static enum DHCP_SCAN_STATUS
    {
        IN_PROGRESS(1),
        FINISHED(2),
        FAILED(3),
        IN_QUEUE(4),
        ASSOCIATING_CREDENTIAL(5);

        private final int status;

        private DHCP_SCAN_STATUS(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return this.status;
        }

        private static final Map<Integer, DHCP_SCAN_STATUS> LOOKUP = new HashMap<>();
        static
        {
            for (DHCP_SCAN_STATUS s : values())
            {
                LOOKUP.put(s.status, s);
            }
        }

        public static DHCP_SCAN_STATUS fromStatus(int status)
        {
            return LOOKUP.get(status);
        }
    }

    public static final String DHCP_MICROSOFT_AD = "Microsoft AD";
    public static final String DHCP_PALOALTO = "PaloAlto Firewall";
    public static final String DHCP_LINUX = "Linux Server";
    public static final String DHCP_CISCO = "Cisco Router";
    public static final String DHCP_FORTINET = "Fortinet Firewall";

    /**
     * Evaluated once, when the class loads.
     */
    public static final boolean IS_WINDOWS_SERVER = Util.isWindows();
}
