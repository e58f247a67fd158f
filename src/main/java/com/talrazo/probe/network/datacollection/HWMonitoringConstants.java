/*
 * Numeric codes for the four hardware sensor kinds and the OPM category id each one maps to.
 */
package com.talrazo.probe.network.datacollection;

import java.util.Map;

public class HWMonitoringConstants {

    public static final int HW_SENSOR_TEMPERATURE = 1;
    public static final int HW_SENSOR_FAN = 2;
    public static final int HW_SENSOR_POWER = 3;
    public static final int HW_SENSOR_VOLTAGE = 4;

    /**
     * Immutable map; a code outside 1 to 4 maps to null.
     */
    public static final Map<Integer,String> OPM_SENSOR_CATEGORY_ID = Map.of(
            HW_SENSOR_TEMPERATURE, "4",
            HW_SENSOR_FAN, "1",
            HW_SENSOR_POWER, "3",
            HW_SENSOR_VOLTAGE, "6");

}
