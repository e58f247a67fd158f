/*
 * Collects hardware data for one ESX host through the VMware SDK and returns it as a result map.
 * The public entry point parses the configuration and reads any cached managed object reference.
 * createConnection then borrows a pooled connection, fetches the host's properties into
 * esxhardware and returns the connection. When that fetch succeeded, updateHardwareMetrics copies
 * runtime, sensor, BIOS, CPU and system values into esxHardwareMetrics. A formatter renders those
 * values as text, and TextToXMLParser converts the text into the returned properties. All steps
 * share state through instance fields, so one instance is meant for one run.
 */
package com.talrazo.poller.vmware.hardware.datacollection;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.util.DataFormatConvertor;
import com.manageengine.eum.util.TextToXMLParser;
import com.manageengine.eum.util.Util;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.VMwareConnectionHolder;
import com.talrazo.poller.vmware.connection.VMwareConnectionInfo;
import com.talrazo.poller.vmware.connection.utils.ObjectUtils;
import com.talrazo.poller.vmware.util.VMwareSDKDataCollectionConstants;
import com.talrazo.poller.vmware.util.VMwareUtil;
import com.sun.xml.ws.fault.ServerSOAPFaultException;
import com.vmware.vim25.HostConfigInfo;
import com.vmware.vim25.HostHardwareInfo;
import com.vmware.vim25.HostHostBusAdapter;
import com.vmware.vim25.HostNumericSensorInfo;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public class VMwareESXHardwareDataCollector implements DiscoveryInterface {

	/**
	 * Set to true only by discover. It is passed to the formatter so discovery runs are formatted
	 * differently from normal collection.
	 */
	private boolean isDiscovery;

	/**
	 * Holds the fetched host properties. It stays null when no fetch succeeded, and in that case
	 * metric reading is skipped entirely.
	 */
	private ObjectContent esxhardware = null;
	/**
	 * Created once per collector and never replaced, so a second run on the same instance would
	 * append sensors again.
	 */
	ESXHardwareMetrics esxHardwareMetrics= new ESXHardwareMetrics();
	private VMwareConnectionInfo connectionInformation;
	VMWareCredential credential;
	private String module="URL";
	/**
	 * Set when the connection pool asks for collection to be skipped, or when a state or SOAP
	 * fault occurs. It makes the result carry "IDC" = "1".
	 */
	private boolean ignoreDC=false;
	private Hashtable<String,Object> config=new Hashtable<String, Object>();
	/**
	 * A managed object reference for the host, taken from the configuration cache or found by
	 * search. It is written back to the configuration so later runs can reuse it.
	 */
	private ManagedObjectReference managedObject=null;
	private boolean isUptime = false;

	/**
	 * Results come in three shapes: converted XML properties on success,
	 * STATUS/ErrorMessage/Exception on failure, and an IDC flag added in either case. Connection
	 * and metric errors are caught further down and recorded in the metrics object, so this catch
	 * mostly handles configuration, formatting and conversion failures.
	 */
	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap<>();
		try {
			ESXHardwareDCConfiguration hardwareConfiguration= new ESXHardwareDCConfiguration(config);
			isUptime = hardwareConfiguration.isUptime();
			ThreadLocalLogger.log("uptime: " + isUptime);
			// Keeps the caller's own table rather than a copy, so the later config.put("mor", ...)
			// stores the reference where the next run will read it.
			this.config=config;

			managedObject = VMwareUtil.fetchMorFromConfig(config);

			startDatacollection(hardwareConfiguration);
			ESXHardwareMetricFormatter hardwareMetricFormatter=new ESXHardwareMetricFormatter(esxHardwareMetrics, config);
			String hardwareMetricsInStringFormate=hardwareMetricFormatter.format(isDiscovery);

			Properties p=new Properties();
			// Copies every configuration entry into the conversion request, then overrides the
			// three conversion keys below.
			p.putAll(config);

			DataFormatConvertor dfc=new TextToXMLParser();
			p.setProperty("SourceFormat","text");
			p.setProperty("TargetFormat","xml");
			p.setProperty("SourceData", hardwareMetricsInStringFormate);
			Properties resultProp=dfc.convertData(p);
			map.putAll(resultProp);
		}catch (Exception e) {
			map.put("STATUS","FAILED");
			map.put("ErrorMessage",e.getMessage());
			map.put("Exception",e);
			ThreadLocalLogger.log("Data collection exception",e);
		}
		// Checked after the try block, so the flag is added even when the run also failed.
		if(ignoreDC){
			ThreadLocalLogger.log("Dc Ignored");
			map.put("IDC",""+1);
		}

		ThreadLocalLogger.log("availability : "+esxHardwareMetrics.getAvailability());
		return map;
	}

	/**
	 * When the connection or fetch fails, esxhardware stays null and the availability and error
	 * code set in createConnection are what get reported.
	 */
	private void startDatacollection(ESXHardwareDCConfiguration hardwareConfiguration){
		createConnection(hardwareConfiguration);
		if (esxhardware != null) {
			try {
				fetchHardwarerMetrics(hardwareConfiguration);
			}catch (IllegalStateException | ServerSOAPFaultException e){
				//connection error
				VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
				ThreadLocalLogger.log("IllegalStateException | ServerSOAPFaultException : "+Util.getStackTrace(e));
				ignoreDC=true;
			}

		}
	}

	private void createConnection(ESXHardwareDCConfiguration hardwareConfiguration) {
		try{

			// A non-empty vCenter IP means the host is reached through vCenter, with the
			// credential flag set to true. Otherwise the host IP is used directly. A non-numeric
			// port makes parseInt throw, which the generic catch reports as availability 0 with
			// error 10005.
			if(hardwareConfiguration.getVcenterIp()!=null && !hardwareConfiguration.getVcenterIp().isEmpty()){
				credential=VMWareCredential.getCredential(hardwareConfiguration.getVcenterIp(), Integer.parseInt(hardwareConfiguration.getHostPort()), hardwareConfiguration.getUserName(),
						hardwareConfiguration.getPassword(), true);
			}else{
				credential=VMWareCredential.getCredential(hardwareConfiguration.getHostIp(), Integer.parseInt(hardwareConfiguration.getHostPort()), hardwareConfiguration.getUserName(),
						hardwareConfiguration.getPassword(), false);
			}
		    long startTime = System.currentTimeMillis();	
			this.connectionInformation=VMwareConnectionHolder.getInstance().getConnection(credential);
	        ThreadLocalLogger.log("[VMWARE-CONNECTION-DC] Time to fetch connection from the pool : "+(System.currentTimeMillis()-startTime) + " ms");	
			// A failed connection either suppresses the run through ignoreDC or reports it as
			// unavailable with the connection's own error code. In both cases nothing is fetched.
			if (this.connectionInformation.isConnectionFailed()) {
				if (this.connectionInformation.isIgnoreDC()) {
					this.ignoreDC = true;
					ThreadLocalLogger.log("Data collection ignored : ignoreDC");
				} else {
					esxHardwareMetrics.setAvailability(0);
					esxHardwareMetrics.setErrorCode(connectionInformation.getErrorCode());
					ThreadLocalLogger.log("error code : "+connectionInformation.getErrorCode());
					ThreadLocalLogger.log("availability : "+"0");
				}
			} else {
				// Uptime mode fetches a different set of property names, which must include
				// "runtime" because updateHardwareMetrics reads only that property in that mode.
				String[] metricsStrings = isUptime ? VMwareSDKDataCollectionConstants.ESXHardware.HARDWARE_UPTIME_METRICS : VMwareSDKDataCollectionConstants.ESXHardware.HARDWARE_METRICS;
				// MOR is not null
				if(managedObject!=null) {
					try{
						ThreadLocalLogger.log("MOR retrieved from cache");
						startTime = System.currentTimeMillis();
						// Takes the first result. An empty result list throws, the catch below
						// logs it, and esxhardware stays null so the search path runs instead.
						esxhardware = this.connectionInformation.getConnection().retrieveMultiplePropertiesofMOR(managedObject, metricsStrings).get(0);
						ThreadLocalLogger.log("Time to fetch properties using MOR cache : " + (System.currentTimeMillis() - startTime) + " ms");
					} catch (Exception e) {
						ThreadLocalLogger.log("Exception while fetching properties with cached mor : " + Util.getStackTrace(e));
					}
				}
				// no cached MOR, or fetching with it failed
				if(managedObject==null || esxhardware ==null){
					// create mor and cache it
					ThreadLocalLogger.log("creating MOR");
					startTime = System.currentTimeMillis();
					// Searches for the host by IP. The third argument is true only for direct host
					// credentials. If the search returns null, getObj throws, and the generic
					// catch reports availability 0 with error 10005.
					esxhardware = this.connectionInformation.getConnection().findObject("HostSystem", hardwareConfiguration.getHostIp(),!credential.isVCenterCredential(), metricsStrings);
					ThreadLocalLogger.log("Time to fetch properties without MOR cache : "+(System.currentTimeMillis()-startTime) + " ms");
					managedObject = esxhardware.getObj();
					config.put("mor",managedObject);
				}
			}
		}catch (IllegalStateException | ServerSOAPFaultException e){
			//connection error
			VMwareConnectionHolder.getInstance().updateInvalidConnection(connectionInformation);
			ThreadLocalLogger.log("IllegalStateException | ServerSOAPFaultException : "+Util.getStackTrace(e));
			ignoreDC=true;
		}catch(Exception e){
			esxHardwareMetrics.setAvailability(0);
			esxHardwareMetrics.setErrorCode(10005);
			ThreadLocalLogger.log("Exception : "+Util.getStackTrace(e));
		} finally {
			// Runs on every path, so the connection goes back to the pool before the fetched
			// properties are read.
			VMwareConnectionHolder.getInstance().surrenderConnection(this.connectionInformation);
			ThreadLocalLogger.log("Connection surrendered");
		}
	}
	private void fetchHardwarerMetrics(ESXHardwareDCConfiguration hardwarweConfiguration) {
		updateHardwareMetrics(hardwarweConfiguration);
	}
	
	/**
	 * Availability is set to 1 before any property is read. A later exception is only logged,
	 * which leaves availability 1 with whichever fields were already filled.
	 */
	public void updateHardwareMetrics(ESXHardwareDCConfiguration hardwarweConfiguration){
		try {
			esxHardwareMetrics.setName(hardwarweConfiguration.getHostName());
			esxHardwareMetrics.setAvailability(1);

			HostRuntimeInfo hostRuntimeInfo=(HostRuntimeInfo)ObjectUtils.getPropertyObject(esxhardware,"runtime");


			// In uptime mode only the name, availability and runtime read happen. The runtime
			// value itself is not used on this path.
			if (isUptime) {
				return;
			}


			HostHardwareInfo hostHardwareInfo=(HostHardwareInfo)ObjectUtils.getPropertyObject(esxhardware,"hardware");


			// A null systemHealthInfo or sensor list throws here and jumps to the catch, which
			// also skips the BIOS, CPU and system values below.
			if (hostRuntimeInfo.getHealthSystemRuntime()!=null){
				updateSensorInformation( hostRuntimeInfo.getHealthSystemRuntime().getSystemHealthInfo().getNumericSensorInfo(),esxHardwareMetrics );
			}
			if ((hostHardwareInfo.getBiosInfo())!=null){
				esxHardwareMetrics.setBiosVersion(hostHardwareInfo.getBiosInfo().getBiosVersion());
				// A null release date throws and skips the CPU and system values. Setting the
				// calendar on the formatter keeps its time zone, so a date of 5 March 2019 prints
				// as "05-Mar-2019", with the month name following the default locale.
				GregorianCalendar calender = hostHardwareInfo.getBiosInfo().getReleaseDate().toGregorianCalendar();
				SimpleDateFormat fmt = new SimpleDateFormat("dd-MMM-yyyy");
				fmt.setCalendar(calender);
				esxHardwareMetrics.setReleseDate(fmt.format(calender.getTime()));
			}
			if ((hostHardwareInfo.getCpuInfo())!=null){
				esxHardwareMetrics.setCpuCoreCount(hostHardwareInfo.getCpuInfo().getNumCpuCores());
				esxHardwareMetrics.setCpuPackage(hostHardwareInfo.getCpuInfo().getNumCpuPackages());
			}
			if ((hostHardwareInfo.getSystemInfo())!=null){
				esxHardwareMetrics.setModel(hostHardwareInfo.getSystemInfo().getModel());
				esxHardwareMetrics.setUuid(hostHardwareInfo.getSystemInfo().getUuid());
				esxHardwareMetrics.setVendor(hostHardwareInfo.getSystemInfo().getVendor());
			}
		}catch(Exception e){
			ThreadLocalLogger.log("Exception while fetching hardware metric : "+Util.getStackTrace(e));
		}
	}

	/**
	 * Each sensor is converted inside its own try, so one bad entry is logged and skipped while
	 * the rest are still added. A null list throws at the loop and ends up in
	 * updateHardwareMetrics' catch.
	 */
	private void updateSensorInformation(List<HostNumericSensorInfo> hardwareSensors, ESXHardwareMetrics esxHardwareMetrics) {
		for (HostNumericSensorInfo hardwareSensor : hardwareSensors) {
			try {
				NumericSensor numericSensor=new NumericSensor();

				numericSensor.setSensorName(hardwareSensor.getName());
				// Scales the raw reading by ten to the unit modifier. For example, a reading of
				// 4500 with modifier -2 becomes 4500 × 0.01 = 45.0.
				numericSensor.setSensorReading(hardwareSensor.getCurrentReading()*Math.pow(10 , hardwareSensor.getUnitModifier()));
				numericSensor.setSensorStatus(hardwareSensor.getHealthState().getKey().toString());
				numericSensor.setSensorType(hardwareSensor.getSensorType());
				// A null base unit throws outside the inner try, so the whole sensor is dropped
				// rather than just its units.
				String baseUnits = hardwareSensor.getBaseUnits().intern();
				try {
					// No units are stored for "unspecified". A rate of "none" keeps only the base
					// unit. Any other rate is appended with "per" replaced by "/", so base "x" and
					// rate "perSecond" give "x/Second". A null rate leaves the units unset.
					if(!"unspecified".equals(baseUnits)){
						if("none".equals(hardwareSensor.getRateUnits())) {
							numericSensor.setSensorUnits(baseUnits);
						} else if(hardwareSensor.getRateUnits() != null) {
							numericSensor.setSensorUnits(baseUnits + hardwareSensor.getRateUnits().replace("per", "/"));
						}
					}
				} catch (Exception e) {
					ThreadLocalLogger.log("Exception while setting sensor units : "+ Util.getStackTrace(e));
				}
				// Runs after the units step, so a failure while building units still keeps the
				// sensor. None of the category counters are incremented here.
				numericSensor.setSummary(hardwareSensor.getHealthState().getSummary());
				esxHardwareMetrics.addtoNumericSensors(numericSensor);
			}catch (Exception e){
				ThreadLocalLogger.log("updateSensorInformation - Exception while updating sensor information : "+ Util.getStackTrace(e));
		}

		}
	}

	private void updateBasicESXHardwareInfo(){
		HostHardwareInfo hostHardwareInfo=(HostHardwareInfo)ObjectUtils.getPropertyObject(esxhardware,"hardware");

		if (Objects.nonNull(hostHardwareInfo)){
			if (Objects.nonNull(hostHardwareInfo.getBiosInfo())) {
				esxHardwareMetrics.setBiosVersion(hostHardwareInfo.getBiosInfo().getBiosVersion());
				esxHardwareMetrics.setReleseDate(hostHardwareInfo.getBiosInfo().getReleaseDate().getDay() + "-" + hostHardwareInfo.getBiosInfo().getReleaseDate().getMonth() + "-" + hostHardwareInfo.getBiosInfo().getReleaseDate().getYear());
			}
			if (Objects.nonNull(hostHardwareInfo.getCpuInfo())) {
				esxHardwareMetrics.setCpuCoreCount(hostHardwareInfo.getCpuInfo().getNumCpuCores());
				esxHardwareMetrics.setCpuPackage(hostHardwareInfo.getCpuInfo().getNumCpuPackages());
				esxHardwareMetrics.setCpuThreads(hostHardwareInfo.getCpuInfo().getNumCpuThreads());
			}
			if (Objects.nonNull(hostHardwareInfo.getSystemInfo())) {
				esxHardwareMetrics.setModel(hostHardwareInfo.getSystemInfo().getModel());
				esxHardwareMetrics.setUuid(hostHardwareInfo.getSystemInfo().getUuid());
				esxHardwareMetrics.setVendor(hostHardwareInfo.getSystemInfo().getVendor());
			}
			esxHardwareMetrics.setPciDevicesCount(hostHardwareInfo.getPciDevice().size());
		}
	}

	private void updateBusAdaptersInformation(){
		/**************************************************************************************/
		/* *************************** BUS ADAPTER DETAILS ***************************************/
		/**************************************************************************************/
		HostConfigInfo hostConfigInfo =(HostConfigInfo) ObjectUtils.getPropertyObject(esxhardware,"config");

		if (Objects.nonNull(hostConfigInfo)) {
			if (Objects.nonNull(hostConfigInfo.getStorageDevice())) {
				List<HostHostBusAdapter> hostBusAdapters = hostConfigInfo.getStorageDevice().getHostBusAdapter();
				if (Objects.nonNull(hostBusAdapters)) {
					for (HostHostBusAdapter currentAdapter : hostBusAdapters) {
						ESXBusAdapters busadapter = new ESXBusAdapters();
						busadapter.setBusDriver(currentAdapter.getDriver());
						busadapter.setBusName(currentAdapter.getDevice());
						busadapter.setConnectedPCIDevice(currentAdapter.getPci());
						busadapter.setBusStatus(currentAdapter.getStatus());
						esxHardwareMetrics.addtoBusAdapters(busadapter);
					}
				}
			}
		}
	}

	/**
	 * Marks the run as discovery before delegating, and the flag then stays true on this instance.
	 */
	@Override
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

}
