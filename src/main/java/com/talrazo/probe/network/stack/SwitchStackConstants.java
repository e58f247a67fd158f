/*
 * Holds fixed lookup tables for Cisco stack switch performance monitors, all filled once by the
 * static initializer when the class is loaded. Every table is keyed or valued by policy names
 * carrying the "S247CiscoStack-" prefix, apart from validStackSensorNames, which holds the short
 * output names that stackPerfmonXmlNames maps those policies to. getXmlName performs that
 * translation, SwitchStackUtil checks devices against stackPdNames, and the remaining sets mark
 * subsets of the same policies. The fields are public and non-final, so every caller shares and
 * can change the same instances.
 */
package com.talrazo.probe.network.stack;

import java.util.HashMap;
import java.util.HashSet;

public class SwitchStackConstants {
	/**
	 * The complete list of 19 stack policies; a device passes
	 * SwitchStackUtil.validateStackPerfMons only when all of them are present.
	 */
	public static HashSet<String> stackPdNames = null;
	/**
	 * Has exactly the same 19 keys as stackPdNames, each mapped to the field name used for output;
	 * for example "S247CiscoStack-cswSwitchMacAddress" maps to "mac".
	 */
	public static HashMap<String, String> stackPerfmonXmlNames = null;
	/**
	 * Equal to the switch-number entry that opens stackPdNames.
	 */
	public static String stackPerfmonIdentifier = "S247CiscoStack-cswSwitchNumCurrent";
	/**
	 * Contains map values, not policy names: the seven temperature, fan and power outputs.
	 */
	public static HashSet<String> validStackSensorNames = null;
	/**
	 * Subset of stackPdNames with 11 entries; the names, serial number, model, MAC, descriptions
	 * and temperature value are left out.
	 */
	public static HashSet<String> stackIntegerFormatPdNames = null;
	/**
	 * The two port-level policies, both also in stackIntegerFormatPdNames.
	 */
	public static HashSet<String> stackPortPerfmonNames = null;

	static {
		// A policy added here also needs an entry in stackPerfmonXmlNames, or getXmlName returns
		// null for it.
		stackPdNames = new  HashSet<String>();
		stackPdNames.add("S247CiscoStack-cswSwitchNumCurrent");
		stackPdNames.add("S247CiscoStack-cswSwitchRole");
		stackPdNames.add("S247CiscoStack-cswSwitchSwPriority");
		stackPdNames.add("S247CiscoStack-cswSwitchHwPriority");
		stackPdNames.add("S247CiscoStack-cswSwitchState");
		stackPdNames.add("S247CiscoStack-cswSwitchMacAddress");
		stackPdNames.add("S247CiscoStack-entPhysicalName");
		stackPdNames.add("S247CiscoStack-entPhysicalSerialNum");
		stackPdNames.add("S247CiscoStack-entPhysicalModelName");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonTemperatureStatusDescr");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonTemperatureStatusValue");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonTemperatureState");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonFanStatusDescr");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonFanState");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonSupplyStatusDescr");
		stackPdNames.add("S247CiscoStack-ciscoEnvMonSupplyState");
		stackPdNames.add("S247CiscoStack-cswRingRedundant");
		stackPdNames.add("S247CiscoStack-cswStackPortNeighbor");
		stackPdNames.add("S247CiscoStack-cswStackPortOperStatus");

		stackPerfmonXmlNames = new HashMap<String,String>();
		stackPerfmonXmlNames.put("S247CiscoStack-cswSwitchNumCurrent","number");
		stackPerfmonXmlNames.put("S247CiscoStack-cswSwitchRole","role");
		stackPerfmonXmlNames.put("S247CiscoStack-cswSwitchSwPriority","swpriority");
		stackPerfmonXmlNames.put("S247CiscoStack-cswSwitchHwPriority","hwpriority");
		stackPerfmonXmlNames.put("S247CiscoStack-cswSwitchState","state");
		stackPerfmonXmlNames.put("S247CiscoStack-cswSwitchMacAddress","mac");
		stackPerfmonXmlNames.put("S247CiscoStack-entPhysicalName","name");
		stackPerfmonXmlNames.put("S247CiscoStack-entPhysicalSerialNum","serialno");
		stackPerfmonXmlNames.put("S247CiscoStack-entPhysicalModelName","modelname");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonTemperatureStatusDescr","temperature_name");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonTemperatureStatusValue","temperature_value");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonTemperatureState","temperature_state");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonFanStatusDescr","fan_name");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonFanState","fan_state");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonSupplyStatusDescr","power_name");
		stackPerfmonXmlNames.put("S247CiscoStack-ciscoEnvMonSupplyState","power_state");
		stackPerfmonXmlNames.put("S247CiscoStack-cswRingRedundant","ring_redunduncy");
		stackPerfmonXmlNames.put("S247CiscoStack-cswStackPortNeighbor","neighbor_switch");
		stackPerfmonXmlNames.put("S247CiscoStack-cswStackPortOperStatus","neighbor_status");

		validStackSensorNames = new HashSet<String>();
		validStackSensorNames.add("temperature_name");
		validStackSensorNames.add("temperature_value");
		validStackSensorNames.add("temperature_state");
		validStackSensorNames.add("fan_name");
		validStackSensorNames.add("fan_state");
		validStackSensorNames.add("power_name");
		validStackSensorNames.add("power_state");

		stackIntegerFormatPdNames = new HashSet<String>();
		stackIntegerFormatPdNames.add("S247CiscoStack-cswSwitchNumCurrent");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswSwitchRole");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswSwitchSwPriority");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswSwitchHwPriority");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswSwitchState");
		stackIntegerFormatPdNames.add("S247CiscoStack-ciscoEnvMonTemperatureState");
		stackIntegerFormatPdNames.add("S247CiscoStack-ciscoEnvMonFanState");
		stackIntegerFormatPdNames.add("S247CiscoStack-ciscoEnvMonSupplyState");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswRingRedundant");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswStackPortNeighbor");
		stackIntegerFormatPdNames.add("S247CiscoStack-cswStackPortOperStatus");

		stackPortPerfmonNames = new HashSet<String>();
		stackPortPerfmonNames.add("S247CiscoStack-cswStackPortNeighbor");
		stackPortPerfmonNames.add("S247CiscoStack-cswStackPortOperStatus");

	};
	/**
	 * Plain HashMap lookup, so an unknown name or null gives null, while
	 * "S247CiscoStack-cswSwitchRole" gives "role".
	 */
	public static String getXmlName(String pdName) {
		return stackPerfmonXmlNames.get(pdName);

	}
}
