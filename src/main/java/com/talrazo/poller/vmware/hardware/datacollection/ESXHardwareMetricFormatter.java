package com.talrazo.poller.vmware.hardware.datacollection;

import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;

import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the collected ESXi hardware metrics into the text format of the VMware collectors
 * (key=value lines and "\t|" separated tables). It also classifies the sensors: by health state
 * (green active, yellow critical, red down, anything else unknown) and by sensor type, whose
 * sensors are listed per type in SensorDetails.
 */
public class ESXHardwareMetricFormatter {

	private static final String SEPERATOR = "\t|";

	private final ESXHardwareMetrics metrics;

	private final Hashtable config;

	public ESXHardwareMetricFormatter(ESXHardwareMetrics metrics, Hashtable config) {
		this.metrics = metrics;
		this.config = config;
	}

	public String format(boolean isDiscovery) {
		StringBuilder text = new StringBuilder();
		for (String key : new String[] { "mid", "locid", "ct", "mt" }) {
			if (config.containsKey(key)) {
				text.append(key).append('=').append(config.get(key)).append('\n');
			}
		}
		if (isDiscovery) {
			text.append("discovery=true\n");
		}
		text.append("availability=").append(metrics.getAvailability()).append('\n');
		if (metrics.getAvailability() == 0) {
			if (metrics.getErrorCode() != 0) {
				text.append("error_code=").append(metrics.getErrorCode()).append('\n');
			}
			return text.toString();
		}
		append(text, "Name", metrics.getName());
		append(text, "BiosVersion", metrics.getBiosVersion());
		append(text, "ReleaseDate", metrics.getReleseDate());
		append(text, "Vendor", metrics.getVendor());
		append(text, "Model", metrics.getModel());
		append(text, "UUID", metrics.getUuid());
		if (metrics.getCpuCoreCount() > 0) {
			text.append("CPUCores=").append(metrics.getCpuCoreCount()).append('\n');
			text.append("CPUPackages=").append(metrics.getCpuPackage()).append('\n');
		}
		if (metrics.getCpuThreads() > 0) {
			text.append("CPUThreads=").append(metrics.getCpuThreads()).append('\n');
		}
		if (metrics.getPciDevicesCount() > 0) {
			text.append("PCIDevices=").append(metrics.getPciDevicesCount()).append('\n');
		}
		if (metrics.getNumericSensors().isEmpty()) {
			return text.toString();
		}
		classifySensors();
		text.append("ActiveSensors=").append(metrics.getActiveSensorCount()).append('\n');
		text.append("CriticalSensors=").append(metrics.getCriticalSensorCount()).append('\n');
		text.append("DownSensors=").append(metrics.getDownSensorCount()).append('\n');
		text.append("UnknownSensors=").append(metrics.getUnknownSensorCount()).append('\n');
		text.append("PowerSensors=").append(metrics.getPowerSensorCount()).append('\n');
		text.append("FanSensors=").append(metrics.getFanSensorCount()).append('\n');
		text.append("TemperatureSensors=").append(metrics.getTemperatureSensorCount()).append('\n');
		text.append("MemorySensors=").append(metrics.getMemorySensorCount()).append('\n');
		text.append("ProcessorSensors=").append(metrics.getProcessorSensorCount()).append('\n');
		text.append("StorageSensors=").append(metrics.getStorageSensorCount()).append('\n');
		text.append("WatchdogSensors=").append(metrics.getWatchdogSensorCount()).append('\n');
		text.append("BatterySensors=").append(metrics.getBatterySensorCount()).append('\n');
		text.append("VoltageSensors=").append(metrics.getVoltageSensorCount()).append('\n');
		text.append("BiosSensors=").append(metrics.getBiosSensorCount()).append('\n');
		text.append("CableSensors=").append(metrics.getCableSensorCount()).append('\n');
		text.append("SystemBoardSensors=").append(metrics.getSystemboardSensorCount()).append('\n');
		text.append("OtherSensors=").append(metrics.getOtherSensorCount()).append('\n');
		text.append("SensorDetails=").append(metrics.getSensorDetails().toString()).append('\n');
		text.append("<--table Sensors starts-->\n");
		text.append("Name").append(SEPERATOR).append("Type").append(SEPERATOR).append("Reading").append(SEPERATOR)
				.append("Units").append(SEPERATOR).append("Status").append(SEPERATOR).append("Summary\n");
		for (NumericSensor sensor : metrics.getNumericSensors()) {
			text.append(clean(sensor.getSensorName())).append(SEPERATOR).append(clean(sensor.getSensorType())).append(SEPERATOR)
					.append(sensor.getSensorReading()).append(SEPERATOR).append(clean(sensor.getSensorUnits())).append(SEPERATOR)
					.append(clean(sensor.getSensorStatus())).append(SEPERATOR).append(clean(sensor.getSummary())).append('\n');
		}
		text.append("<--table Sensors ends-->\n");
		if (!metrics.getBusAdapters().isEmpty()) {
			text.append("<--table Bus Adapters starts-->\n");
			text.append("Name").append(SEPERATOR).append("Driver").append(SEPERATOR).append("PCI").append(SEPERATOR).append("Status\n");
			for (ESXBusAdapters adapter : metrics.getBusAdapters()) {
				text.append(clean(adapter.getBusName())).append(SEPERATOR).append(clean(adapter.getBusDriver())).append(SEPERATOR)
						.append(clean(adapter.getConnectedPCIDevice())).append(SEPERATOR).append(clean(adapter.getBusStatus())).append('\n');
			}
			text.append("<--table Bus Adapters ends-->\n");
		}
		return text.toString();
	}

	private void classifySensors() {
		JSONObject sensorsByType = new JSONObject();
		for (NumericSensor sensor : metrics.getNumericSensors()) {
			String status = sensor.getSensorStatus() == null ? "" : sensor.getSensorStatus().toLowerCase(Locale.ENGLISH);
			switch (status) {
				case "green":
					metrics.incrementActiveSensorCount();
					break;
				case "yellow":
					metrics.incrementCriticalSensorCount();
					break;
				case "red":
					metrics.incrementDownSensorCount();
					break;
				default:
					metrics.incrementUnknownSensorCount();
			}
			String type = countSensorType(sensor.getSensorType() == null ? "" : sensor.getSensorType().toLowerCase(Locale.ENGLISH));
			JSONArray sensors = sensorsByType.optJSONArray(type);
			if (sensors == null) {
				sensors = new JSONArray();
				sensorsByType.put(type, sensors);
			}
			sensors.put(new JSONObject().put("name", sensor.getSensorName()).put("reading", sensor.getSensorReading())
					.put("units", sensor.getSensorUnits() == null ? "" : sensor.getSensorUnits()).put("status", status));
		}
		for (String type : sensorsByType.keySet()) {
			try {
				metrics.addSensorTypeInformation(type, sensorsByType.get(type));
			} catch (JSONException e) {
				ThreadLocalLogger.log("Exception while adding sensor type information", e);
			}
		}
	}

	/**
	 * Counts the sensor under its kind and returns the kind's name.
	 */
	private String countSensorType(String sensorType) {
		if (sensorType.contains("power")) {
			metrics.incrementPowerSensorCount();
			return "power";
		} else if (sensorType.contains("fan")) {
			metrics.incrementFanSensorCount();
			return "fan";
		} else if (sensorType.contains("temperature")) {
			metrics.incrementTemperatureSensorCount();
			return "temperature";
		} else if (sensorType.contains("memory")) {
			metrics.incrementMemorySensorCount();
			return "memory";
		} else if (sensorType.contains("processor")) {
			metrics.incrementProcessorSensorCount();
			return "processor";
		} else if (sensorType.contains("storage")) {
			metrics.incrementStorageSensorCount();
			return "storage";
		} else if (sensorType.contains("watchdog")) {
			metrics.incrementWatchdogSensorCount();
			return "watchdog";
		} else if (sensorType.contains("battery")) {
			metrics.incrementBatterySensorCount();
			return "battery";
		} else if (sensorType.contains("voltage")) {
			metrics.incrementVoltageSensorCount();
			return "voltage";
		} else if (sensorType.contains("bios")) {
			metrics.incrementBiosSensorCount();
			return "bios";
		} else if (sensorType.contains("cable")) {
			metrics.incrementCableSensorCount();
			return "cable";
		} else if (sensorType.contains("system")) {
			metrics.incrementSystemboardSensorCount();
			return "systemboard";
		}
		metrics.incrementOtherSensorCount();
		return "other";
	}

	private static void append(StringBuilder text, String key, String value) {
		if (value != null) {
			text.append(key).append('=').append(value).append('\n');
		}
	}

	/**
	 * A '|' or line break inside a value would break the row, so they are replaced.
	 */
	private static String clean(String value) {
		return value == null ? "-" : value.replace("|", "-").replace('\n', ' ');
	}
}
