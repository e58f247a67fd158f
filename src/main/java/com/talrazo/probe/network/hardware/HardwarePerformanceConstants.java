/*
 * Holds static lookup tables for hardware sensor readings, plus helpers that read them. A registry
 * keyed by pd name gives each reading its role (name, value, state and so on), a sensor type, a
 * source family and an integer-format flag. Pd names with role "sensorTypeOid" are flagged
 * dynamic, and their raw type values become a sensor type through per-pd-name resolution maps.
 * Other tables hold shared-name families, scale-code exponents and the type values whose
 * ±1,000,000,000 readings are dropped. Two static blocks fill every table once and no method
 * writes to them afterwards.
 */
package com.talrazo.probe.network.hardware;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HardwarePerformanceConstants {

    /**
     * Per-pd-name settings with final fields; only reg builds them, so dynamicType always follows
     * from xmlRole rather than being chosen by the caller.
     */
    public static class HwPerfmonConfig {
        public final String xmlRole;
        public final String sensorType;
        public final String sourceFamily;
        /**
         * True when the raw reading is parsed as an integer; every name and descr row is
         * registered false.
         */
        public final boolean integerFormat;
        /**
         * True only for the role "sensorTypeOid"; a sensorType of "dynamic" alone does not set it,
         * so the dynamic name, value and state rows are false.
         */
        public final boolean dynamicType;

        HwPerfmonConfig(String xmlRole, String sensorType, String sourceFamily,
                boolean integerFormat, boolean dynamicType) {
            this.xmlRole = xmlRole;
            this.sensorType = sensorType;
            this.sourceFamily = sourceFamily;
            this.integerFormat = integerFormat;
            this.dynamicType = dynamicType;
        }
    }

    /**
     * Pd name to config; filled only by reg in the first static block and read by every lookup
     * method below.
     */
    private static final HashMap<String, HwPerfmonConfig> REGISTRY = new HashMap<>();
    /**
     * Type pd name to a map from raw type value to sensor type string; several pd names can share
     * one inner map instance.
     */
    private static final HashMap<String, HashMap<String, String>> DYNAMIC_TYPE_RESOLUTION_MAP = new HashMap<>();

    /**
     * Pd name to the source families that read the same column, for a column registered once but
     * used by more than one family.
     */
    private static final HashMap<String, HashSet<String>> SHARED_NAME_FAMILIES = new HashMap<>();

    /**
     * Registers one pd name; HashMap.put lets a second call with the same pd name silently replace
     * the first, so each pd name must appear only once.
     */
    private static void reg(String pdName, String xmlRole, String sensorType,
            String sourceFamily, boolean integerFormat) {
        REGISTRY.put(pdName, new HwPerfmonConfig(xmlRole, sensorType, sourceFamily,
                integerFormat, "sensorTypeOid".equals(xmlRole)));
    }

    static {
        // Rows are grouped by source family; within a family, name and descr roles are non-integer
        // while value, state and index roles are integer.
        reg("S247HW-ciscoEnvMonTemperatureStatusDescr", "name", "temperature", "CISCO_ENVMON", false);
        reg("S247HW-ciscoEnvMonTemperatureStatusValue", "value", "temperature", "CISCO_ENVMON", true);
        reg("S247HW-ciscoEnvMonTemperatureState", "state", "temperature", "CISCO_ENVMON", true);
        reg("S247HW-ciscoEnvMonFanStatusDescr", "name", "fan", "CISCO_ENVMON", false);
        reg("S247HW-ciscoEnvMonFanState", "state", "fan", "CISCO_ENVMON", true);
        reg("S247HW-ciscoEnvMonSupplyStatusDescr", "name", "power", "CISCO_ENVMON", false);
        reg("S247HW-ciscoEnvMonSupplyState", "state", "power", "CISCO_ENVMON", true);
        reg("S247HW-ciscoEnvMonVoltageStatusDescr", "name", "voltage", "CISCO_ENVMON", false);
        reg("S247HW-ciscoEnvMonVoltageStatusValue", "value", "voltage", "CISCO_ENVMON", true);
        reg("S247HW-ciscoEnvMonVoltageState", "state", "voltage", "CISCO_ENVMON", true);

        reg("S247HW-cfprSmPsuName", "name", "power", "CISCO_FIREPOWER_SM", false);
        reg("S247HW-cfprSmPsuValue", "state", "power", "CISCO_FIREPOWER_SM", true);
        reg("S247HW-cfprSmFanName", "name", "fan", "CISCO_FIREPOWER_SM", false);
        reg("S247HW-cfprSmFanValue", "value", "fan", "CISCO_FIREPOWER_SM", true);
        reg("S247HW-cfprSmFanStatus", "state", "fan", "CISCO_FIREPOWER_SM", true);

        reg("S247HW-cefcFRUPowerAdminStatus", "adminState", "power", "CISCO_FRU_CONTROL", true);
        reg("S247HW-cefcFRUCurrent", "value", "power", "CISCO_FRU_CONTROL", true);
        reg("S247HW-cefcFRUPowerOperStatus", "state", "power", "CISCO_FRU_CONTROL", true);
        reg("S247HW-cefcFanTrayOperStatus", "state", "fan", "CISCO_FRU_CONTROL", true);

        // Each pd name registered below with role "sensorTypeOid" also has an entry under the same
        // key in DYNAMIC_TYPE_RESOLUTION_MAP; a new type column needs one too, or
        // resolveDynamicSensorType returns "unknown" for it.
        reg("S247HW-entPhySensorType", "sensorTypeOid", "dynamic", "CISCO_ENTITY_SENSOR", true);
        // Registered under one family only; getSharedNameFamilies lists all the families that read
        // this same column.
        reg("S247HW-entPhysicalName", "name", "dynamic", "CISCO_ENTITY_SENSOR", false);
        reg("S247HW-entPhysicalDescr", "descr", "dynamic", "CISCO_ENTITY_SENSOR", false);
        reg("S247HW-entPhySensorValue", "value", "dynamic", "CISCO_ENTITY_SENSOR", true);
        reg("S247HW-entPhySensorOperStatus", "state", "dynamic", "CISCO_ENTITY_SENSOR", true);
        reg("S247HW-entPhySensorPrecision", "precision", "dynamic", "CISCO_ENTITY_SENSOR", true);
        reg("S247HW-entPhySensorScale", "scale", "dynamic", "CISCO_ENTITY_SENSOR", true);

        reg("S247HW-entPhySensorTypeStd", "sensorTypeOid", "dynamic", "ENTITY_SENSOR_MIB", true);
        reg("S247HW-entPhySensorValueStd", "value", "dynamic", "ENTITY_SENSOR_MIB", true);
        reg("S247HW-entPhySensorOperStatusStd", "state", "dynamic", "ENTITY_SENSOR_MIB", true);
        reg("S247HW-entPhySensorPrecisionStd", "precision", "dynamic", "ENTITY_SENSOR_MIB", true);
        reg("S247HW-entPhySensorScaleStd", "scale", "dynamic", "ENTITY_SENSOR_MIB", true);

        reg("S247HW-dellTempProbeName", "name", "temperature", "DELL_OMSA", false);
        reg("S247HW-dellTempProbeValue", "value", "temperature", "DELL_OMSA", true);
        reg("S247HW-dellTempProbeStatus", "state", "temperature", "DELL_OMSA", true);
        reg("S247HW-dellFanName", "name", "fan", "DELL_OMSA", false);
        reg("S247HW-dellFanSpeed", "value", "fan", "DELL_OMSA", true);
        reg("S247HW-dellFanStatus", "state", "fan", "DELL_OMSA", true);
        reg("S247HW-dellPowerName", "name", "power", "DELL_OMSA", false);
        reg("S247HW-dellPowerValue", "value", "power", "DELL_OMSA", true);
        reg("S247HW-dellPowerStatus", "state", "power", "DELL_OMSA", true);
        reg("S247HW-dellVoltageName", "name", "voltage", "DELL_OMSA", false);
        reg("S247HW-dellVoltageValue", "value", "voltage", "DELL_OMSA", true);
        reg("S247HW-dellVoltageStatus", "state", "voltage", "DELL_OMSA", true);

        reg("S247HW-dellEmcFanStatus", "state", "fan", "DELL_EMC", true);
        reg("S247HW-dellEmcPowerStatus", "state", "power", "DELL_EMC", true);
        reg("S247HW-dellPcFanValue", "value", "fan", "DELL_PC", true);
        reg("S247HW-dellPcFanStatus", "state", "fan", "DELL_PC", true);
        reg("S247HW-dellPcPowerStatus", "state", "power", "DELL_PC", true);
        reg("S247HW-dellPcTempValue", "value", "temperature", "DELL_PC", true);
        reg("S247HW-dellPcTempStatus", "state", "temperature", "DELL_PC", true);

        reg("S247HW-cpqHeFanName", "name", "fan", "HP_ILO", false);
        reg("S247HW-cpqHeFanIndex", "index", "fan", "HP_ILO", true);
        reg("S247HW-cpqHeFanSpeed", "value", "fan", "HP_ILO", true);
        reg("S247HW-cpqHeFanSpeedFallback", "valueFallback", "fan", "HP_ILO", true);
        reg("S247HW-cpqHeFanStatus", "state", "fan", "HP_ILO", true);
        reg("S247HW-cpqHePowerName", "name", "power", "HP_ILO", false);
        reg("S247HW-cpqHePowerValue", "value", "power", "HP_ILO", true);
        reg("S247HW-cpqHePowerStatus", "state", "power", "HP_ILO", true);
        reg("S247HW-cpqHeTempName", "name", "temperature", "HP_ILO", false);
        reg("S247HW-cpqHeTempIndex", "index", "temperature", "HP_ILO", true);
        reg("S247HW-cpqHeTempValue", "value", "temperature", "HP_ILO", true);
        reg("S247HW-cpqHeTempStatus", "state", "temperature", "HP_ILO", true);

        reg("S247HW-hpicfFanName", "name", "fan", "HP_SWITCH", false);
        reg("S247HW-hpicfFanStatus", "state", "fan", "HP_SWITCH", true);
        reg("S247HW-hpicfPowerName", "name", "power", "HP_SWITCH", false);
        reg("S247HW-hpicfPowerValue", "value", "power", "HP_SWITCH", true);
        reg("S247HW-hpicfPowerStatus", "state", "power", "HP_SWITCH", true);
        reg("S247HW-hpicfPsDescr", "descr", "power", "HP_SWITCH", false);
        reg("S247HW-hpicfTempName", "name", "temperature", "HP_SWITCH", false);
        reg("S247HW-hpicfTempValue", "value", "temperature", "HP_SWITCH", true);
        reg("S247HW-hpicfTempStatus", "state", "temperature", "HP_SWITCH", true);

        reg("S247HW-hpicfSensorDescr", "name", "dynamic", "HP_SWITCH_SENSOR", false);
        // Registered as non-integer because its resolution map is keyed by dotted strings and
        // plain names, not by single numbers.
        reg("S247HW-hpicfSensorObjectId", "sensorTypeOid", "dynamic", "HP_SWITCH_SENSOR", false);
        reg("S247HW-hpicfSensorStatus", "state", "dynamic", "HP_SWITCH_SENSOR", true);

        // Its type map uses the same codes as ENTITY_CLASS_POWER_SUPPLY and ENTITY_CLASS_FAN, so
        // only those two classes resolve to a sensor type.
        reg("S247HW-entPhysicalClass", "sensorTypeOid", "dynamic", "HP_ROUTER", true);
        reg("S247HW-hpEntityExtState", "state", "dynamic", "HP_ROUTER", true);

        reg("S247HW-hwFanSlot", "index", "fan", "HUAWEI", true);
        reg("S247HW-hwFanState", "state", "fan", "HUAWEI", true);
        reg("S247HW-hwPowerStatus", "state", "power", "HUAWEI", true);

        reg("S247HW-jnxFruType", "sensorTypeOid", "dynamic", "JUNIPER", true);
        reg("S247HW-jnxOperatingDescr", "name", "dynamic", "JUNIPER", false);
        reg("S247HW-jnxOperatingState", "state", "dynamic", "JUNIPER", true);
        reg("S247HW-jnxOperatingValue", "value", "dynamic", "JUNIPER", true);
        reg("S247HW-cpFanName", "name", "fan", "CHECKPOINT", false);
        reg("S247HW-cpFanValue", "value", "fan", "CHECKPOINT", true);
        reg("S247HW-cpFanStatus", "state", "fan", "CHECKPOINT", true);
        reg("S247HW-cpTempName", "name", "temperature", "CHECKPOINT", false);
        reg("S247HW-cpTempValue", "value", "temperature", "CHECKPOINT", true);
        reg("S247HW-cpTempStatus", "state", "temperature", "CHECKPOINT", true);
        reg("S247HW-cpVoltageName", "name", "voltage", "CHECKPOINT", false);
        reg("S247HW-cpVoltageValue", "value", "voltage", "CHECKPOINT", true);
        reg("S247HW-cpVoltageStatus", "state", "voltage", "CHECKPOINT", true);

        reg("S247HW-fmHwSensorType", "sensorTypeOid", "dynamic", "FORTINET_FM", true);
        reg("S247HW-fmHwSensorName", "name", "dynamic", "FORTINET_FM", false);
        reg("S247HW-fmHwSensorValue", "value", "dynamic", "FORTINET_FM", true);

        reg("S247HW-f5FanName", "name", "fan", "F5", false);
        reg("S247HW-f5FanStatus", "state", "fan", "F5", true);
        reg("S247HW-f5FanSpeed", "value", "fan", "F5", true);
        reg("S247HW-f5PowerName", "name", "power", "F5", false);
        reg("S247HW-f5PowerStatus", "state", "power", "F5", true);
        reg("S247HW-f5TempName", "name", "temperature", "F5", false);
        reg("S247HW-f5TempValue", "value", "temperature", "F5", true);
        reg("S247HW-f5VoltageName", "name", "voltage", "F5", false);
        reg("S247HW-f5VoltageValue", "value", "voltage", "F5", true);

        reg("S247HW-brocadeMlxFanName", "name", "fan", "BROCADE_MLX", false);
        reg("S247HW-brocadeMlxFanStatus", "state", "fan", "BROCADE_MLX", true);
        reg("S247HW-brocadeMlxPowerName", "name", "power", "BROCADE_MLX", false);
        reg("S247HW-brocadeMlxPowerStatus", "state", "power", "BROCADE_MLX", true);
        reg("S247HW-brocadeMlxTempName", "name", "temperature", "BROCADE_MLX", false);
        reg("S247HW-brocadeMlxTempValue", "value", "temperature", "BROCADE_MLX", true);
        reg("S247HW-swSensorType", "sensorTypeOid", "dynamic", "BROCADE_SW", true);
        reg("S247HW-swSensorInfo", "name", "dynamic", "BROCADE_SW", false);
        reg("S247HW-swSensorValue", "value", "dynamic", "BROCADE_SW", true);
        reg("S247HW-swSensorStatus", "state", "dynamic", "BROCADE_SW", true);

        reg("S247HW-extremeFanSpeed", "value", "fan", "EXTREME", true);
        reg("S247HW-extremeFanStatus", "state", "fan", "EXTREME", true);
        reg("S247HW-extremePowerName", "name", "power", "EXTREME", false);
        reg("S247HW-extremePowerStatus", "state", "power", "EXTREME", true);
        reg("S247HW-extremeTempValue", "value", "temperature", "EXTREME", true);
        reg("S247HW-extremeTempStatus", "state", "temperature", "EXTREME", true);

        reg("S247HW-fujitsuFanName", "name", "fan", "FUJITSU", false);
        reg("S247HW-fujitsuFanSpeed", "value", "fan", "FUJITSU", true);
        reg("S247HW-fujitsuFanStatus", "state", "fan", "FUJITSU", true);
        reg("S247HW-fujitsuPowerName", "name", "power", "FUJITSU", false);
        reg("S247HW-fujitsuPowerStatus", "state", "power", "FUJITSU", true);
        reg("S247HW-fujitsuTempName", "name", "temperature", "FUJITSU", false);
        reg("S247HW-fujitsuTempValue", "value", "temperature", "FUJITSU", true);
        reg("S247HW-fujitsuTempStatus", "state", "temperature", "FUJITSU", true);
        reg("S247HW-fujitsuVoltageName", "name", "voltage", "FUJITSU", false);
        reg("S247HW-fujitsuVoltageValue", "value", "voltage", "FUJITSU", true);
        reg("S247HW-fujitsuVoltageStatus", "state", "voltage", "FUJITSU", true);

        reg("S247HW-smHealthType", "sensorTypeOid", "dynamic", "SUPERMICRO", true);
        reg("S247HW-smHealthName", "name", "dynamic", "SUPERMICRO", false);
        reg("S247HW-smHealthValue", "value", "dynamic", "SUPERMICRO", true);
        reg("S247HW-smHealthStatus", "state", "dynamic", "SUPERMICRO", true);
        reg("S247HW-smHealthHighLimit", "highLimit", "dynamic", "SUPERMICRO", true);
        reg("S247HW-smHealthLowLimit", "lowLimit", "dynamic", "SUPERMICRO", true);
        reg("S247HW-bcmSensorType", "sensorTypeOid", "dynamic", "BROADCOM", true);
        reg("S247HW-bcmSensorName", "name", "dynamic", "BROADCOM", false);
        reg("S247HW-bcmSensorValue", "value", "dynamic", "BROADCOM", true);
        reg("S247HW-bcmSensorStatus", "state", "dynamic", "BROADCOM", true);
        reg("S247HW-bcmSensorScale", "scale", "dynamic", "BROADCOM", true);

        reg("S247HW-netgearFanName", "name", "fan", "NETGEAR", false);
        reg("S247HW-netgearFanStatus", "state", "fan", "NETGEAR", true);
        reg("S247HW-netgearPowerStatus", "state", "power", "NETGEAR", true);
        reg("S247HW-netgearTempValue", "value", "temperature", "NETGEAR", true);
        reg("S247HW-netgearTempStatus", "state", "temperature", "NETGEAR", true);
        reg("S247HW-a3comFanStatus", "state", "fan", "A3COM", true);
        reg("S247HW-a3comPowerStatus", "state", "power", "A3COM", true);
        reg("S247HW-h3cFanName", "name", "fan", "H3C", false);
        reg("S247HW-h3cFanValue", "value", "fan", "H3C", true);
        reg("S247HW-h3cFanStatus", "state", "fan", "H3C", true);
        reg("S247HW-h3cPowerStatus", "state", "power", "H3C", true);

        reg("S247HW-ericssonFanName", "name", "fan", "ERICSSON", false);
        reg("S247HW-ericssonFanStatus", "state", "fan", "ERICSSON", true);
        reg("S247HW-ericssonPowerName", "name", "power", "ERICSSON", false);
        reg("S247HW-ericssonPowerStatus", "state", "power", "ERICSSON", true);
        reg("S247HW-ericssonTempName", "name", "temperature", "ERICSSON", false);
        reg("S247HW-ericssonTempStatus", "state", "temperature", "ERICSSON", true);
        reg("S247HW-ericssonVoltageName", "name", "voltage", "ERICSSON", false);
        reg("S247HW-ericssonVoltageStatus", "state", "voltage", "ERICSSON", true);

        reg("S247HW-ubntFanName", "name", "fan", "UBIQUITI", false);
        reg("S247HW-ubntFanStatus", "state", "fan", "UBIQUITI", true);
        reg("S247HW-ubntPowerStatus", "state", "power", "UBIQUITI", true);
        reg("S247HW-ubntTempValue", "value", "temperature", "UBIQUITI", true);
        reg("S247HW-ubntTempStatus", "state", "temperature", "UBIQUITI", true);

        reg("S247HW-mtxrHlFanSpeed", "value", "fan", "MIKROTIK", true);
        reg("S247HW-mtxrHlPower", "value", "power", "MIKROTIK", true);
        reg("S247HW-mtxrHlPowerStatus", "state", "power", "MIKROTIK", true);
        reg("S247HW-mtxrHlTemperature", "value", "temperature", "MIKROTIK", true);
        reg("S247HW-mtxrHlVoltage", "value", "voltage", "MIKROTIK", true);

        reg("S247HW-force10FanStatus", "state", "fan", "FORCE10", true);
        reg("S247HW-force10PowerName", "name", "power", "FORCE10", false);
        reg("S247HW-force10PowerStatus", "state", "power", "FORCE10", true);
        reg("S247HW-force10CFanStatus", "state", "fan", "FORCE10_C", true);
        reg("S247HW-force10CPowerName", "name", "power", "FORCE10_C", false);
        reg("S247HW-force10CPowerStatus", "state", "power", "FORCE10_C", true);
        reg("S247HW-force10MFanStatus", "state", "fan", "FORCE10_M", true);
        reg("S247HW-force10MPowerName", "name", "power", "FORCE10_M", false);
        reg("S247HW-force10MPowerStatus", "state", "power", "FORCE10_M", true);
        reg("S247HW-force10SFanStatus", "state", "fan", "FORCE10_S", true);
        reg("S247HW-force10SPowerName", "name", "power", "FORCE10_S", false);
        reg("S247HW-force10SPowerStatus", "state", "power", "FORCE10_S", true);
        reg("S247HW-force10ZFanStatus", "state", "fan", "FORCE10_Z", true);
        reg("S247HW-force10ZPowerName", "name", "power", "FORCE10_Z", false);
        reg("S247HW-force10ZPowerStatus", "state", "power", "FORCE10_Z", true);

        reg("S247HW-sangforFanName", "name", "fan", "SANGFOR", false);
        reg("S247HW-sangforFanValue", "value", "fan", "SANGFOR", true);
        reg("S247HW-sangforFanStatus", "state", "fan", "SANGFOR", true);
        reg("S247HW-sangforPowerName", "name", "power", "SANGFOR", false);
        reg("S247HW-sangforPowerStatus", "state", "power", "SANGFOR", true);
        reg("S247HW-sangforTempName", "name", "temperature", "SANGFOR", false);
        reg("S247HW-sangforTempValue", "value", "temperature", "SANGFOR", true);

        reg("S247HW-mitsubishiBatteryStatus", "state", "power", "MITSUBISHI", true);

        // These rows use sensorType "attribute", which getSensorTypeCode maps to 0; their pd names
        // must stay equal to the ENTITY_*_PDNAME constants that isEntityAttributePdName compares
        // against.
        reg("S247HW-entPhysicalEntityClass", "entityClass", "attribute", "ENTITY_ATTRIBUTE", true);
        reg("S247HW-entPhysicalContainedIn", "entityParent", "attribute", "ENTITY_ATTRIBUTE", true);
        reg("S247HW-entSensorMeasuredEntity", "entityMeasured", "attribute", "ENTITY_ATTRIBUTE", true);

        // Each map turns one raw type value into one of the four sensor type strings; a value
        // absent from a map ends up as "unknown".
        HashMap<String, String> entPhySensorTypeMap = new HashMap<>();
        entPhySensorTypeMap.put("3", "voltage");
        entPhySensorTypeMap.put("4", "voltage");
        entPhySensorTypeMap.put("5", "power");
        entPhySensorTypeMap.put("6", "power");
        entPhySensorTypeMap.put("8", "temperature");
        entPhySensorTypeMap.put("10", "fan");
        entPhySensorTypeMap.put("14", "power");
        // One map instance serves both type pd names, so any change to entPhySensorTypeMap applies
        // to both.
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-entPhySensorType", entPhySensorTypeMap);
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-entPhySensorTypeStd", entPhySensorTypeMap);

        HashMap<String, String> jnxFruTypeMap = new HashMap<>();
        jnxFruTypeMap.put("6", "temperature");
        jnxFruTypeMap.put("7", "power");
        jnxFruTypeMap.put("13", "fan");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-jnxFruType", jnxFruTypeMap);

        HashMap<String, String> fmHwSensorTypeMap = new HashMap<>();
        fmHwSensorTypeMap.put("0", "power");
        fmHwSensorTypeMap.put("1", "fan");
        fmHwSensorTypeMap.put("2", "temperature");
        fmHwSensorTypeMap.put("3", "voltage");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-fmHwSensorType", fmHwSensorTypeMap);

        HashMap<String, String> swSensorTypeMap = new HashMap<>();
        swSensorTypeMap.put("1", "temperature");
        swSensorTypeMap.put("2", "fan");
        swSensorTypeMap.put("3", "power");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-swSensorType", swSensorTypeMap);

        HashMap<String, String> smHealthTypeMap = new HashMap<>();
        smHealthTypeMap.put("0", "fan");
        smHealthTypeMap.put("1", "voltage");
        smHealthTypeMap.put("2", "temperature");
        smHealthTypeMap.put("8", "power");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-smHealthType", smHealthTypeMap);

        HashMap<String, String> bcmSensorTypeMap = new HashMap<>();
        bcmSensorTypeMap.put("4", "voltage");
        bcmSensorTypeMap.put("5", "temperature");
        bcmSensorTypeMap.put("6", "fan");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-bcmSensorType", bcmSensorTypeMap);

        HashMap<String, String> entPhysicalClassMap = new HashMap<>();
        entPhysicalClassMap.put("6", "power");
        entPhysicalClassMap.put("7", "fan");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-entPhysicalClass", entPhysicalClassMap);

        // Each type appears in three spellings: with a leading dot, without it, and as a name; the
        // exact lookup covers the dotted forms, and the name keys are found by substring matching
        // in resolveDynamicSensorType.
        HashMap<String, String> hpicfSensorObjectIdMap = new HashMap<>();
        hpicfSensorObjectIdMap.put(".1.3.6.1.4.1.11.2.3.7.8.3.1", "power");
        hpicfSensorObjectIdMap.put("1.3.6.1.4.1.11.2.3.7.8.3.1", "power");
        hpicfSensorObjectIdMap.put("icfPowerSupplySensor", "power");
        hpicfSensorObjectIdMap.put(".1.3.6.1.4.1.11.2.3.7.8.3.2", "fan");
        hpicfSensorObjectIdMap.put("1.3.6.1.4.1.11.2.3.7.8.3.2", "fan");
        hpicfSensorObjectIdMap.put("icfFanSensor", "fan");
        hpicfSensorObjectIdMap.put(".1.3.6.1.4.1.11.2.3.7.8.3.3", "temperature");
        hpicfSensorObjectIdMap.put("1.3.6.1.4.1.11.2.3.7.8.3.3", "temperature");
        hpicfSensorObjectIdMap.put("icfTemperatureSensor", "temperature");
        DYNAMIC_TYPE_RESOLUTION_MAP.put("S247HW-hpicfSensorObjectId", hpicfSensorObjectIdMap);
    }

    /**
     * Scale code to power-of-ten exponent, applied by scaleSensorValue.
     */
    private static final HashMap<String, Integer> SENSOR_SCALE_EXPONENT = new HashMap<>();
    /**
     * Type values for which scaleSensorValue discards a raw reading of exactly ±1,000,000,000.
     */
    private static final HashSet<String> FIXED_POINT_SENSOR_TYPES = new HashSet<>();

    /**
     * These three must match the pd names registered in the entity attribute rows.
     */
    public static final String ENTITY_CLASS_PDNAME = "S247HW-entPhysicalEntityClass";
    public static final String ENTITY_PARENT_PDNAME = "S247HW-entPhysicalContainedIn";
    public static final String ENTITY_MEASURED_PDNAME = "S247HW-entSensorMeasuredEntity";
    /**
     * Entity class codes held as strings and compared with equals against raw class values.
     */
    public static final String ENTITY_CLASS_CHASSIS = "3";
    public static final String ENTITY_CLASS_BACKPLANE = "4";
    public static final String ENTITY_CLASS_CONTAINER = "5";
    public static final String ENTITY_CLASS_POWER_SUPPLY = "6";
    public static final String ENTITY_CLASS_FAN = "7";
    public static final String ENTITY_CLASS_SENSOR = "8";
    public static final String ENTITY_CLASS_MODULE = "9";
    public static final String ENTITY_CLASS_PORT = "10";
    public static final int ENTITY_PARENT_WALK_LIMIT = 16;

    static {
        // Code "9" is the identity (exponent 0); a scale value missing from this table gives a
        // null exponent, so only precision applies. Example: code "8" gives -3, turning raw 2500
        // into 2.5.
        SENSOR_SCALE_EXPONENT.put("1", -24);
        SENSOR_SCALE_EXPONENT.put("2", -21);
        SENSOR_SCALE_EXPONENT.put("3", -18);
        SENSOR_SCALE_EXPONENT.put("4", -15);
        SENSOR_SCALE_EXPONENT.put("5", -12);
        SENSOR_SCALE_EXPONENT.put("6", -9);
        SENSOR_SCALE_EXPONENT.put("7", -6);
        SENSOR_SCALE_EXPONENT.put("8", -3);
        SENSOR_SCALE_EXPONENT.put("9", 0);
        SENSOR_SCALE_EXPONENT.put("10", 3);
        SENSOR_SCALE_EXPONENT.put("11", 6);
        SENSOR_SCALE_EXPONENT.put("12", 9);
        SENSOR_SCALE_EXPONENT.put("13", 12);
        SENSOR_SCALE_EXPONENT.put("14", 18);
        SENSOR_SCALE_EXPONENT.put("15", 15);
        SENSOR_SCALE_EXPONENT.put("16", 21);
        SENSOR_SCALE_EXPONENT.put("17", 24);

        // Compared against the trimmed sensorTypeOid argument of scaleSensorValue, not against
        // resolved type names.
        FIXED_POINT_SENSOR_TYPES.add("3");
        FIXED_POINT_SENSOR_TYPES.add("4");
        FIXED_POINT_SENSOR_TYPES.add("5");
        FIXED_POINT_SENSOR_TYPES.add("6");
        FIXED_POINT_SENSOR_TYPES.add("7");
        FIXED_POINT_SENSOR_TYPES.add("8");
        FIXED_POINT_SENSOR_TYPES.add("11");

        // Both shared-name columns list the same four families; getSharedNameFamilies returns
        // these sets by reference.
        HashSet<String> entPhysicalNameFamilies = new HashSet<>();
        entPhysicalNameFamilies.add("CISCO_ENTITY_SENSOR");
        entPhysicalNameFamilies.add("CISCO_FRU_CONTROL");
        entPhysicalNameFamilies.add("ENTITY_SENSOR_MIB");
        entPhysicalNameFamilies.add("HP_ROUTER");
        SHARED_NAME_FAMILIES.put("S247HW-entPhysicalName", entPhysicalNameFamilies);

        HashSet<String> entPhysicalDescrFamilies = new HashSet<>();
        entPhysicalDescrFamilies.add("CISCO_ENTITY_SENSOR");
        entPhysicalDescrFamilies.add("CISCO_FRU_CONTROL");
        entPhysicalDescrFamilies.add("ENTITY_SENSOR_MIB");
        entPhysicalDescrFamilies.add("HP_ROUTER");
        SHARED_NAME_FAMILIES.put("S247HW-entPhysicalDescr", entPhysicalDescrFamilies);
    }

    /**
     * True only for the three entity attribute pd names; null gives false because equals is called
     * on the constants.
     */
    public static boolean isEntityAttributePdName(String pdName) {
        return ENTITY_CLASS_PDNAME.equals(pdName)
                || ENTITY_PARENT_PDNAME.equals(pdName)
                || ENTITY_MEASURED_PDNAME.equals(pdName);
    }

    /**
     * True for seven class codes; ENTITY_CLASS_SENSOR, unknown codes and null give false.
     */
    public static boolean isResolvableOwnerClass(String entityClass) {
        return ENTITY_CLASS_POWER_SUPPLY.equals(entityClass)
                || ENTITY_CLASS_FAN.equals(entityClass)
                || ENTITY_CLASS_MODULE.equals(entityClass)
                || ENTITY_CLASS_PORT.equals(entityClass)
                || ENTITY_CLASS_CHASSIS.equals(entityClass)
                || ENTITY_CLASS_BACKPLANE.equals(entityClass)
                || ENTITY_CLASS_CONTAINER.equals(entityClass);
    }

    /**
     * Only power supply and fan owners map to a sensor type; every other class returns null,
     * including five that isResolvableOwnerClass accepts.
     */
    public static String getSensorTypeForOwnerClass(String ownerClass) {
        if (ENTITY_CLASS_POWER_SUPPLY.equals(ownerClass)) {
            return "power";
        }
        if (ENTITY_CLASS_FAN.equals(ownerClass)) {
            return "fan";
        }
        return null;
    }

    /**
     * True for exactly one source family string; null gives false.
     */
    public static boolean isLegacyEnvironmentFamily(String sourceFamily) {
        return "CISCO_ENVMON".equals(sourceFamily);
    }

    /**
     * Null is rejected before the registry is consulted.
     */
    public static boolean isHardwarePdName(String pdName) {
        return pdName != null && REGISTRY.containsKey(pdName);
    }

    /**
     * Returns the stored config object, or null for an unregistered pd name.
     */
    public static HwPerfmonConfig getConfig(String pdName) {
        return REGISTRY.get(pdName);
    }

    /**
     * Returns the role string, e.g. "value" for a value column, or null when the pd name is
     * unregistered.
     */
    public static String getXmlName(String pdName) {
        HwPerfmonConfig c = REGISTRY.get(pdName);
        return c != null ? c.xmlRole : null;
    }

    /**
     * Removes a trailing unit from a numeric reading. Example: "42.5 C" is trimmed, the scan stops
     * just after '5' with end 4, and "42.5" parses, so "42.5" is returned. "42" (nothing
     * trailing), "OK" (no digit) and "v1.2x" (prefix not a number) come back unchanged, as do null
     * and empty input.
     */
    public static String stripSensorValueUnit(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        // Find where the numeric part ends, skipping trailing unit characters
        String trimmed = value.trim();
        // end walks left over non-digit characters, so the kept prefix runs up to and including
        // the last digit.
        int end = trimmed.length();
        while (end > 0 && !Character.isDigit(trimmed.charAt(end - 1))) {
            end--;
        }
        // Only strip if there was at least one digit and there was at least one
        // trailing non-digit
        if (end == 0 || end == trimmed.length()) {
            // Returns the untrimmed input, so surrounding spaces are kept whenever nothing is
            // stripped.
            return value;
        }
        String numeric = trimmed.substring(0, end);
        try {
            // The parse is only a check; the substring itself is returned, so text such as
            // "042.50" keeps its form.
            Double.parseDouble(numeric);
            return numeric;
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /**
     * An unregistered pd name counts as non-integer.
     */
    public static boolean isIntegerFormat(String pdName) {
        HwPerfmonConfig c = REGISTRY.get(pdName);
        return c != null && c.integerFormat;
    }

    /**
     * An unregistered pd name gives the literal "unknown" rather than null.
     */
    public static String getSourceFamily(String pdName) {
        HwPerfmonConfig c = REGISTRY.get(pdName);
        return c != null ? c.sourceFamily : "unknown";
    }

    /**
     * Null for a pd name without shared families; otherwise the stored set itself is returned.
     */
    public static Set<String> getSharedNameFamilies(String pdName) {
        return SHARED_NAME_FAMILIES.get(pdName);
    }

    /**
     * Turns a raw type value into a sensor type string, reading sensorData under "sensorTypeOid",
     * the same role string that marks dynamic rows. Resolution has three stages: exact lookup,
     * substring match for non-numeric values, then lookup of the part before the first dot. With
     * the entity sensor type map, "8" hits exactly and gives "temperature", while "8.0" misses, is
     * numeric, is cut to "8" and also gives "temperature". Under the sensor object id map,
     * "icfFanSensor.1" contains the key "icfFanSensor" and gives "fan".
     */
    public static String resolveDynamicSensorType(Map<String, String> sensorData, String dynamicTypePdName) {
        String typeOidValue = sensorData.get("sensorTypeOid");
        // A missing or empty type value returns before any map is consulted.
        if (typeOidValue == null || typeOidValue.isEmpty()) {
            return "unknown";
        }

        // A null or unmapped type pd name falls through to the final "unknown".
        if (dynamicTypePdName != null && DYNAMIC_TYPE_RESOLUTION_MAP.containsKey(dynamicTypePdName)) {
            Map<String, String> typeMap = DYNAMIC_TYPE_RESOLUTION_MAP.get(dynamicTypePdName);
            // Trimmed so that surrounding spaces do not defeat the exact match.
            typeOidValue = typeOidValue.trim();
            String resolved = typeMap.get(typeOidValue);
            if (resolved != null) {
                return resolved;
            }

            // A value with any character other than digits and dots is matched by substring
            // against the map's non-numeric keys only, so a key such as "3" cannot match inside a
            // name. The first hit in HashMap iteration order wins, and that order is unspecified.
            if (!typeOidValue.matches("[.0-9]+")) {
                for (Map.Entry<String, String> e : typeMap.entrySet()) {
                    if (!e.getKey().matches("[.0-9]+")) {
                        if (typeOidValue.contains(e.getKey())) {
                            return e.getValue();
                        }
                    }
                }
                return "unknown";
            }

            // For a purely numeric value, only the part before the first dot is looked up; e.g.
            // "10.1" becomes "10".
            int dotIdx = typeOidValue.indexOf(".");
            if (dotIdx != -1) {
                typeOidValue = typeOidValue.substring(0, dotIdx);
            }

            return typeMap.getOrDefault(typeOidValue, "unknown");
        }

        return "unknown";
    }

    /**
     * Converts an integer reading into its real value using a scale code and a count of fraction
     * digits. Non-integer text such as "12.5" and blank input come back as given. Example: value
     * "2500", scale "8" (exponent -3) and precision "0" give "2.5"; value "2500", scale "9" and
     * precision "2" give 25.00, stripped to "25"; value "1000" with scale "10" gives 1E+6, printed
     * as "1000000".
     */
    public static String scaleSensorValue(String value, String scale, String precision, String sensorTypeOid) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }

        long raw;
        try {
            raw = Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }

        // A raw value of exactly plus or minus 1,000,000,000 for a listed type value returns null
        // instead of a number, so callers get null here as well as for null input.
        if ((raw == 1_000_000_000L || raw == -1_000_000_000L) && sensorTypeOid != null
                && FIXED_POINT_SENSOR_TYPES.contains(sensorTypeOid.trim())) {
            return null;
        }

        // A null or unknown scale code leaves exponent null instead of failing.
        Integer exponent = (scale == null) ? null : SENSOR_SCALE_EXPONENT.get(scale.trim());
        int fractionDigits = 0;
        // A blank or non-integer precision counts as zero; a negative precision moves the point
        // right instead of left.
        if (precision != null && !precision.trim().isEmpty()) {
            try {
                fractionDigits = Integer.parseInt(precision.trim());
            } catch (NumberFormatException e) {
                fractionDigits = 0;
            }
        }

        // With nothing to apply, the original string is returned without trimming or reformatting.
        if ((exponent == null || exponent == 0) && fractionDigits == 0) {
            return value;
        }

        // BigDecimal keeps the shifted value exact, avoiding binary floating-point rounding.
        BigDecimal scaled = BigDecimal.valueOf(raw);
        if (exponent != null && exponent != 0) {
            scaled = scaled.scaleByPowerOfTen(exponent);
        }
        if (fractionDigits != 0) {
            // Applied after the scale exponent; both only shift the decimal point, so their order
            // does not change the result.
            scaled = scaled.movePointLeft(fractionDigits);
        }
        // stripTrailingZeros then toPlainString gives "2.5" rather than "2.500", and "1000000"
        // rather than "1E+6".
        return scaled.stripTrailingZeros().toPlainString();
    }

    /**
     * Maps the four sensor type strings to codes 1 to 4; "dynamic", "attribute", "unknown" and any
     * other string give 0.
     */
    public static int getSensorTypeCode(String sensorType) {
        // sensorType must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (sensorType) {
            case "temperature":
                return 1;
            case "fan":
                return 2;
            case "power":
                return 3;
            case "voltage":
                return 4;
            default:
                return 0;
        }
    }
}
