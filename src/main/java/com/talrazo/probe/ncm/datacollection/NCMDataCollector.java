/*
 * Runs one pass of configuration-backup collection over network devices through NCMAPIClient, then
 * hands each device to an NCMDeviceDataCollector. run checks high-availability standing, stamps
 * the collection time and calls doDataCollection. doDataCollection chooses the devices (a named
 * schedule, the ones passed in, or every active device due this hour), triggers backups, waits in
 * batches, and polls each device's last operation with checkBackupStatus before starting its
 * collector. Devices whose backup fails are retried for up to three attempts in total. With more
 * than one device the collectors run on their own threads and are joined before the pass ends.
 */
package com.talrazo.probe.ncm.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.ncm.config.NCMDeviceConfig;
import com.talrazo.probe.ncm.config.NCMModuleConfig;
import com.talrazo.probe.ncm.util.NCMAPIClient;
import com.talrazo.probe.ncm.util.NCMLogger;
import com.talrazo.probe.network.datacollection.HighAvailabilityUtil;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCMDataCollector implements Runnable
{
	NCMAPIClient client=null;
	Long collectionTime=null;
	/**
	 * Starts true and is cleared after the first run, so only a fresh instance's first pass
	 * ignores the poll-interval filter; on later passes this flag is also passed to each device
	 * collector.
	 */
	boolean isFirstDC = true;
	List<NCMDeviceConfig> deviceConfigs;
	NCMDCType dcType = null;
	JSONObject message = null;
	String zuid=null;
	String scheduleDetails = null;
	/**
	 * When true, collection runs even if HighAvailabilityUtil reports that data collection is not
	 * happening on this poller.
	 */
	private boolean forceHADc=false;
	public NCMDataCollector()
	{
		setDCType(NCMDCType.ALL_DEVICES_DC);
	}
	public NCMDataCollector(boolean forceHADc)
	{
		deviceConfigs = new ArrayList<>();
		this.forceHADc = forceHADc;
		setDCType(NCMDCType.ALL_DEVICES_DC);
	}
	public NCMDataCollector(String scheduleDetails)
	{
		this.scheduleDetails = scheduleDetails;
		deviceConfigs = new ArrayList<>();
	} 
	public NCMDataCollector(NCMDeviceConfig deviceConfig)
	{
		this(deviceConfig,null,null);
	}
	public NCMDataCollector(NCMDeviceConfig deviceConfig,JSONObject message)
	{
		this(deviceConfig,message,null);
	}
	/**
	 * Builds a single-device run; the list is non-empty, so doDataCollection never applies the
	 * hourly filter to it.
	 */
	public NCMDataCollector(NCMDeviceConfig deviceConfig,JSONObject message,Long collectionTime)
	{
		deviceConfigs = new ArrayList<>();
		deviceConfigs.add(deviceConfig);
		this.message = message;
		this.collectionTime = collectionTime;
		setDCType(NCMDCType.SPECIFIC_DEVICE_DC);
	}
	public void setZuid(String zuid) {
		this.zuid = zuid;
	}
	public void setDCType(NCMDCType dcType)
	{
		this.dcType = dcType;
	}
	/**
	 * The client is created fresh on every run, and doDataCollection depends on it for every API
	 * call, so run must come first.
	 */
	@Override
	public void run()
	{
		try
		{
			if(!(forceHADc || HighAvailabilityUtil.isDcHappening()))
			{
				NCMLogger.DCLog("[NCMDataCollector] : Skipping NCM data collection - poller is a passive standby (HA).");
				return;
			}
			OpmThreadDumpCollector.printThreadCheckLog("NCMDataCollector begins");
			client = new NCMAPIClient("[NCM_DC_Api] : ","NCMDC");
			// A restore pass keeps the collectionTime given to the constructor; every other type
			// takes the current time.
			if(dcType != NCMDCType.SPECIFIC_DEVICE_RESTORE_DC) {
				collectionTime = System.currentTimeMillis();
			}
			doDataCollection();
		}
		catch (Throwable th)
		{
			NCMLogger.DCLog("[NCMDataCollector] : Exception in  run : ", th);
		}
		finally
		{ 
			// Runs even after a skip or a failure, so the next pass on this instance uses the
			// hourly filter.
			isFirstDC = false;
		}
	}
	private void doDataCollection()
	{
		try
		{
			// Rebuilds the list from the schedule config on every run. If every entry is missing
			// or not managed, the list stays empty and the hourly filter over all active devices
			// runs instead.
			if(scheduleDetails != null)
			{
				deviceConfigs = new ArrayList<>();
				JSONObject scheduleConfig= NCMModuleConfig.getScheduleConfig();
				if(scheduleConfig == null || !scheduleConfig.has(scheduleDetails)) {
					NCMLogger.DCLog("[NCMDataCollector] : Schedule not found in schedule config : "+scheduleDetails);
					return;
				}
				JSONArray devices = scheduleConfig.getJSONArray(scheduleDetails);
				devices.forEach(device -> {
					NCMDeviceConfig config = NCMModuleConfig.getDeviceConfig(device.toString(),device.toString());
					if(config != null) {
						if(!config.isManaged()) {
							NCMLogger.DCLog("[NCMDataCollector] : Skipping suspended device from schedule : "+ device +" | deviceName : "+config.getDeviceName());							
							// Returning from the lambda skips only this entry, not the whole
							// schedule.
							return;
						}
						deviceConfigs.add(config);	
					}else {
						NCMLogger.DCLog("[NCMDataCollector] : Device not found in device config : "+device);	
					}
				});
			}
			List<NCMDeviceConfig> devicesConfig=NCMModuleConfig.getActiveDevicesConfig();
			List<NCMDeviceConfig> dcDevicesConfig=new ArrayList<>();
			if(deviceConfigs.isEmpty()) {
				Calendar cal = Calendar.getInstance();
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				// Builds an hour count that runs through the month. For example, day 3 at 14:00
				// gives 14 + 2*24 = 62.
				if(day>1)
				{
					hour+=((day-1)*24);
				}		
				final int currentHour = hour;
				dcDevicesConfig=devicesConfig.stream().filter(obj->
				{          
					// A poll interval of 360 gives 6; hour 62 % 6 = 2, so the device is skipped
					// unless this is the first run.
					int pollInterval = obj.getPollInterval()/60;
					if(currentHour % pollInterval !=0 && !isFirstDC)
					{
						return false;
					}
					return true;
				}).collect(Collectors.toList());
		        NCMLogger.DCLog("[NCMDataCollector] : No of devices active present in Site24x7 : "+devicesConfig.size());
		        NCMLogger.DCLog("[NCMDataCollector] : Going to do DC for : "+dcDevicesConfig.size()+" devices. isFirstDC = "+isFirstDC);
		        NCMLogger.DCLog("[NCMDataCollector] : Going to do DC for : "+dcDevicesConfig.stream().map(obj-> obj.getDeviceName()).collect(Collectors.joining(",")));
			}
			else 
			{
				dcDevicesConfig = deviceConfigs;
				NCMLogger.DCLog("[NCMDataCollector] : Going to do DC for : "+dcDevicesConfig.size());
		        NCMLogger.DCLog("[NCMDataCollector] : Going to do DC for specific device(s) : "+dcDevicesConfig.stream().map(obj-> obj.getDeviceName()).collect(Collectors.joining(",")));
			}


			// A thread list is used only when there is more than one device; a single device is
			// collected inline on this thread.
			ArrayList<Thread> threads = dcDevicesConfig.size()>1?new ArrayList<Thread>(dcDevicesConfig.size()):null;
			int attempts= 0;
			List<NCMDeviceConfig> configList=dcDevicesConfig;
			Map<String, JSONObject> unmanagedDevices=new HashMap<>();
			if(NetworkObjectHolder.isOPMVersion128) {
				unmanagedDevices = client.getUnManagedDevices();
			}
			do
			{
				attempts++;
				List<NCMDeviceConfig> retryList = new ArrayList<>();
				Queue<NCMDeviceConfig> backupQueue= new LinkedList<NCMDeviceConfig>(); 
				int batchBackupCount=0;
				for(int i=0;i<configList.size();i++)
				{
					NCMDeviceConfig currentConfig = configList.get(i);
					if(NetworkObjectHolder.isOPMVersion128)
					{

						// Looks the device up by IP first, falling back to its name. A match sends
						// its id with false to manageOrUnManageNcmDevice and copies that id onto
						// the config.
						JSONObject unmanagedDetail=unmanagedDevices.getOrDefault(currentConfig.getDeviceIP(), unmanagedDevices.get(currentConfig.getDeviceName()));
						if(unmanagedDetail!=null)
						{
							client.manageOrUnManageNcmDevice(String.valueOf(unmanagedDetail.getInt("id")), false);
							currentConfig.setDeviceId(unmanagedDetail.getInt("id"));
						}

					}

					boolean isSkipped=false;
					boolean isBackupSuccess=true;
					if(dcType != NCMDCType.SPECIFIC_DEVICE_NO_BACKUP_MSG_ONLY) //trigger an actual backup unless only the message is needed
					{
						NCMLogger.DCLog("--------------------------------------------------NCMDataCollector----------------------------------------------------------");
						NCMLogger.DCLog("[NCMDataCollector] : Initiating backup for : "+currentConfig);
						String backupResponse = client.takeConfigBackup(currentConfig.getDeviceId());
						NCMLogger.DCLog("[NCMDataCollector] : Backup API Response : "+backupResponse);
						// This response means the id is stale or unmanaged. An id of -1 skips the
						// device. Otherwise the id is reloaded and the backup is tried once more.
						if(backupResponse != null && backupResponse.contains("Cannot trigger backup operation. Selection contains unmanaged device")) {
							if(currentConfig.getDeviceId()== -1) {
								NCMLogger.DCLog("[NCMDataCollector] : Device ID is -1, ignoreing DC for this device");
								isSkipped=true;
							}
							else {
								int deviceId = currentConfig.reloadId();
								if(deviceId== -1) {
									NCMLogger.DCLog("[NCMDataCollector] : Device ID is -1 even after reload, ignoreing DC for this device");
									isSkipped=true;
								}
								else {
									backupResponse = client.takeConfigBackup(currentConfig.getDeviceId());
									NCMLogger.DCLog("[NCMDataCollector] : Backup API Response - New : "+backupResponse);
								}
							}
						}
						// Success needs a JSON object body with isSuccess true; a null or non-JSON
						// response counts as failure.
						isBackupSuccess=backupResponse!=null && backupResponse.trim().startsWith("{") && (new JSONObject(backupResponse)).optBoolean("isSuccess",false);
					}
					// A failed trigger is retried on the next attempt. Skipped devices are neither
					// retried nor collected.
					if(!isBackupSuccess && !isSkipped)
					{
						retryList.add(currentConfig);
						NCMLogger.DCLog("[NCMDataCollector] : Backup will be retried after 30sec for : "+currentConfig);
					}
					else if(!isSkipped)
					{
						batchBackupCount++;
						backupQueue.add(currentConfig);
					}
					boolean isFinalIteration = i==configList.size()-1;
					// Waits a minute once a full batch has been triggered, or at the last device
					// if anything is still queued.
					if(batchBackupCount >= NetworkObjectHolder.ncmDCBatchSize || (isFinalIteration && !backupQueue.isEmpty()))
					{
						NCMLogger.DCLog("[NCMDataCollector] : Waiting for 1 minute for the configuration backup operation to complete");
						Thread.sleep(60000);
						batchBackupCount=0;
					} 
					// Drains only until the queue drops below the batch size, except at the last
					// device, where everything is drained. With a batch size of 2 and devices A, B
					// and C, A is checked after B, and then B and C are checked after C.
					while(backupQueue.size() >= NetworkObjectHolder.ncmDCBatchSize || (isFinalIteration && !backupQueue.isEmpty()))
					{
						NCMDeviceConfig ncmDeviceConfig = backupQueue.poll();
						boolean backupStatus = checkBackupStatus(ncmDeviceConfig.getDeviceId());
						if(!backupStatus && attempts == 1) //a failed backup is retried only after the first attempt
						{
							NCMLogger.DCLog("[NCMDataCollector] : Backup failed for : "+ncmDeviceConfig +", will retrying backup");
							retryList.add(ncmDeviceConfig);
						}
						else {
							NCMLogger.DCLog("[NCMDataCollector] : DC Thread will be started for : "+ncmDeviceConfig);;
							// On attempts 2 and 3 a failed status still starts collection, with
							// backupStatus false.
							NCMDeviceDataCollector deviceDC = new NCMDeviceDataCollector(collectionTime, ncmDeviceConfig,isFirstDC,dcType,message,zuid,backupStatus,scheduleDetails);
							if(threads != null) {
								Thread thread = new Thread (deviceDC);
								threads.add(thread);
								thread.start();
							}
							else {
								deviceDC.run();
							}
						}
					}
					NCMLogger.DCLog("--------------------------------------------------NCMDataCollector----------------------------------------------------------\n");
				}
				// After the third attempt any devices still in retryList are not tried again.
				configList=retryList;
				if(!retryList.isEmpty())
				{
					Thread.sleep(30000);
			        NCMLogger.DCLog("[NCMDataCollector] : Going to retry backup for : "+retryList.stream().map(obj-> obj.getDeviceName()).collect(Collectors.joining(",")));
				}
			}
			while(!configList.isEmpty() && attempts<3);	

			// Waits for every device collector thread before the finally block records the
			// heartbeat.
			if(threads != null)
				for(Thread thread:threads)
					if(thread!= null)
						thread.join();
				
		}
		catch (Exception e)
		{
			NCMLogger.DCLog("[NCMDataCollector] : Exception in  doDataCollection : ",e);
		}
		finally
		{
			// Records the heartbeat time even when collection threw.
			NetworkPluginHeartBeat.setNetworkThreadTime("isNcmDataCollectorEnabled", System.currentTimeMillis());
			OpmThreadDumpCollector.printThreadCheckLog("NCMDataCollector ends");
		}
	}
	/**
	 * Polls the device's last operation every 30 seconds for about five minutes. It returns true
	 * only when the last operation is a Backup with status SUCCESS.
	 */
	private boolean checkBackupStatus(int deviceId)
	{ 
		long startTime = System.currentTimeMillis();
		int timeDiff = 0;
		boolean backUpStatus = false;    
		// timeDiff is measured after each 30-second sleep, so about ten polls happen before the
		// limit is reached.
		while(!backUpStatus && timeDiff<(300000))
		{
			try
			{ 
				JSONObject response = client.getLastOperationDetails(deviceId);
				if(response!=null && !response.isEmpty())
				{
					String lastOperType = response.optString("lastoptype", "");
					if("Backup".equals(lastOperType))
					{
						String lastOperStatus = response.optString("lastopstat", "");
						if("SUCCESS".equals(lastOperStatus))
						{	
							backUpStatus = true;                            	
							break;
						}
						else if("FAILURE".equals(lastOperStatus))
						{
							break;
						}
						else
						{
							NCMLogger.DCLog("lastopstat is : " + lastOperStatus + " for deviceId : " + deviceId);
						}
					}
					else
					{
						NCMLogger.DCLog("lastoptype is : " + lastOperType + " for deviceId : " + deviceId + ". Waiting for Backup completion.");
					}
				}
				Thread.sleep(30000);
			}
			catch(Exception e)
			{
				NCMLogger.DCLog("[NCMDataCollector] : Exception : ",e);
				// Any exception, including an interrupted sleep, ends polling and reports the
				// backup as failed.
				break;
			}
			timeDiff = (int)(System.currentTimeMillis() - startTime);
		}
		return backUpStatus;
	}
}
