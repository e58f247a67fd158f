/*
 * Holds everything gathered for one ESX host in a single mutable object: the host name,
 * availability and error code, BIOS, CPU and system identity values, a list of numeric sensors, a
 * list of bus adapters, a JSON object keyed by sensor type, and per-category sensor counters. The
 * collector fills it through setters, add methods and increment methods. The whole object is then
 * handed to the formatter that turns it into text. Nothing is ever reset, so one instance
 * describes one collection run; reusing it appends to the lists and keeps raising the counters.
 */
package com.talrazo.poller.vmware.hardware.datacollection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ESXHardwareMetrics {

    private String name;

    /**
     * Only meaningful when availability is 0. The collector copies the pooled connection's error
     * code here, or stores 10005 when an unexpected exception ends connection setup.
     */
    private int errorCode;
    /**
     * Starts at the int default of 0. The collector sets 1 as soon as it begins reading fetched
     * properties, and sets 0 explicitly on connection failure.
     */
    private int availability;
    /**************************************************************************************/
    /* *************************** ESX HARDWARE DETAILS ************************************/
    /**************************************************************************************/
    private int pciDevicesCount;
    private int cpuCoreCount;
    private int cpuPackage;
    private int cpuThreads;
    private String uuid;
    private String biosVersion;
    /**
     * Kept as an already formatted string, not a date. The collector writes it in "dd-MMM-yyyy"
     * form, so no parsing or reformatting happens here.
     */
    private String releseDate;
    private String vendor;
    private String model;

    public JSONObject getSensorDetails() {
        return sensorDetails;
    }

    /**
     * Each call stores one value under the sensor-type key, and a second call with the same key
     * replaces the earlier value. The map is created with the object and has no setter, so this
     * never runs against a missing map.
     */
    public void addSensorTypeInformation( String sensorType, Object sensorDetails) throws JSONException {
        this.sensorDetails.put(sensorType, sensorDetails);
    }

    /**************************************************************************************/
    /* *************************** SENSOR TYPE COUNT DETAILS ***********************************/
    /**************************************************************************************/
    private int activeSensorCount=0;
    private int downSensorCount=0;
    private int criticalSensorCount=0;
    private int unknownSensorCount=0;
    private int powerSensorCount=0;
    private int fanSensorCount=0;
    private int temperatureSensorCount=0;
    private int memorySensorCount=0;
    private int processorSensorCount=0;
    private int storageSensorCount=0;
    private int watchdogSensorCount=0;
    private int batterySensorCount=0;
    private int voltageSensorCount=0;
    private int otherSensorCount=0;
    private int biosSensorCount=0;
    private int cableSensorCount=0;
    private int systemboardSensorCount=0;
    
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    /**
     * Both lists start empty, so their getters return an empty list rather than null until a
     * setter passes something else.
     */
    private List<NumericSensor> numericSensors=new ArrayList<NumericSensor>();
    private List<ESXBusAdapters> busAdapters= new ArrayList<ESXBusAdapters>();
    private JSONObject sensorDetails=new JSONObject();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy, so changes made by a caller are seen by this object and
     * by the formatter.
     */
    public List<NumericSensor> getNumericSensors() {
        return numericSensors;
    }

    /**
     * Appends in call order and keeps duplicates. The collector calls this once for each sensor it
     * converts successfully.
     */
    public void addtoNumericSensors(NumericSensor numericSensor) {
        this.numericSensors.add(numericSensor);
    }

    public List<ESXBusAdapters> getBusAdapters() {
        return busAdapters;
    }

    /**
     * Appends to whichever list is currently held, including one installed by setBusAdapters.
     */
    public void addtoBusAdapters(ESXBusAdapters busAdapter) {
        this.busAdapters.add(busAdapter);

    }

    public int getPciDevicesCount() {
        return pciDevicesCount;
    }

    public void setPciDevicesCount(int pciDevicesCount) {
        this.pciDevicesCount = pciDevicesCount;
    }

    public int getCpuCoreCount() {
        return cpuCoreCount;
    }

    public void setCpuCoreCount(int cpuCoreCount) {
        this.cpuCoreCount = cpuCoreCount;
    }

    public int getCpuPackage() {
        return cpuPackage;
    }

    public void setCpuPackage(int cpuPackage) {
        this.cpuPackage = cpuPackage;
    }

    public int getCpuThreads() {
        return cpuThreads;
    }

    public void setCpuThreads(int cpuThreads) {
        this.cpuThreads = cpuThreads;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getBiosVersion() {
        return biosVersion;
    }

    public void setBiosVersion(String biosVersion) {
        this.biosVersion = biosVersion;
    }

    public String getReleseDate() {
        return releseDate;
    }

    public void setReleseDate(String releseDate) {
        this.releseDate = releseDate;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Replaces the list reference without copying it. Later addtoNumericSensors calls then modify
     * the list the caller passed in.
     */
    public void setNumericSensors(List<NumericSensor> numericSensors) {
        this.numericSensors = numericSensors;
    }

    /**
     * Same reference replacement as setNumericSensors. A null argument would make the next
     * addtoBusAdapters call throw.
     */
    public void setBusAdapters(List<ESXBusAdapters> busAdapters) {
        this.busAdapters = busAdapters;
    }

	public int getActiveSensorCount() {
		return activeSensorCount;
	}

	/**
	 * Called once per matching sensor. Reading the count never changes it, so getters can be
	 * called any number of times.
	 */
	public void incrementActiveSensorCount() {
		this.activeSensorCount++;
	}

	public int getDownSensorCount() {
		return downSensorCount;
	}

	public void incrementDownSensorCount() {
		this.downSensorCount++;
	}

	public int getCriticalSensorCount() {
		return criticalSensorCount;
	}

	public void incrementCriticalSensorCount() {
		this.criticalSensorCount++;
	}

	public int getUnknownSensorCount() {
		return unknownSensorCount;
	}

	public void incrementUnknownSensorCount() {
		this.unknownSensorCount++;
	}

	public int getPowerSensorCount() {
		return powerSensorCount;
	}

	public void incrementPowerSensorCount() {
		this.powerSensorCount++;
	}

	public int getFanSensorCount() {
		return fanSensorCount;
	}

	public void incrementFanSensorCount() {
		this.fanSensorCount++;
	}

	public int getTemperatureSensorCount() {
		return temperatureSensorCount;
	}

	public void incrementTemperatureSensorCount() {
		this.temperatureSensorCount++;
	}

	public int getMemorySensorCount() {
		return memorySensorCount;
	}

	public void incrementMemorySensorCount() {
		this.memorySensorCount++;
	}

	public int getProcessorSensorCount() {
		return processorSensorCount;
	}

	public void incrementProcessorSensorCount() {
		this.processorSensorCount++;
	}

	public int getStorageSensorCount() {
		return storageSensorCount;
	}

	public void incrementStorageSensorCount() {
		this.storageSensorCount++;
	}

	public int getWatchdogSensorCount() {
		return watchdogSensorCount;
	}

	public void incrementWatchdogSensorCount() {
		this.watchdogSensorCount++;
	}

	public int getBatterySensorCount() {
		return batterySensorCount;
	}

	public void incrementBatterySensorCount() {
		this.batterySensorCount++;
	}

	public int getVoltageSensorCount() {
		return voltageSensorCount;
	}

	public void incrementVoltageSensorCount() {
		this.voltageSensorCount++;
	}

	public int getOtherSensorCount() {
		return otherSensorCount;
	}

	public void incrementOtherSensorCount() {
		this.otherSensorCount++;
	}

	public int getBiosSensorCount() {
		return biosSensorCount;
	}

	public void incrementBiosSensorCount() {
		this.biosSensorCount++;
	}

	public int getCableSensorCount() {
		return cableSensorCount;
	}

	public void incrementCableSensorCount() {
		this.cableSensorCount++;
	}

	public int getSystemboardSensorCount() {
		return systemboardSensorCount;
	}

	public void incrementSystemboardSensorCount() {
		this.systemboardSensorCount++;
	}
}
