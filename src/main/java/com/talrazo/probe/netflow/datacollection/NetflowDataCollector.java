/*
 * Runs one collection cycle for Netflow devices. It fetches all devices from the API client and
 * keeps those whose configuration is managed and whose configured IP equals the reported IP. It
 * then splits the kept devices across worker threads, each running NetflowDeviceDataCollector with
 * the shared start time. The total flow count is reset and the static noTemplateReceivedEvents map
 * is replaced before any worker starts. doDataCollection waits for every worker to finish, and run
 * records a heartbeat time whether or not collection failed.
 */
package com.talrazo.probe.netflow.datacollection;

import com.manageengine.eum.network.util.NetworkPluginHeartBeat;
import com.talrazo.probe.netflow.config.NetflowDeviceConfig;
import com.talrazo.probe.netflow.config.NetflowModuleConfig;
import com.talrazo.probe.netflow.util.NetflowAPIClient;
import com.talrazo.probe.netflow.util.NetflowDcConstants;
import com.talrazo.probe.netflow.util.NetflowLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetflowDataCollector implements Runnable {

	/**
	 * Static and rebuilt at the start of each cycle from the client's template events, so it holds
	 * only the current cycle's data.
	 */
	public static ConcurrentHashMap<Integer,Boolean> noTemplateReceivedEvents = null; 
	
	NetflowAPIClient client = null;
	
	Long startTime =  null;
	
	@Override
	public  void run() {
		try {
			doDataCollection();
		}catch(Throwable th) {
			NetflowLogger.DCLog("[NetflowDataCollector] : Exception in "+" run : ",th);
		}finally {
			// The heartbeat is set in finally, so it is updated even when collection throws.
			NetworkPluginHeartBeat.setNetworkThreadTime("isNetflowDCStarted",System.currentTimeMillis());
		}
	}
	
	private void doDataCollection() {
		startTime = System.currentTimeMillis();
		client = new NetflowAPIClient();
		JSONArray allDevicesList = client.getAllNetflowDevices();
		NetflowDcConstants.resetTotalFlowCount();
		noTemplateReceivedEvents = new ConcurrentHashMap<Integer, Boolean>(client.getNFATemplateEvents());
		try {  
		if(!allDevicesList.isEmpty()) {
			JSONArray deviceList = new JSONArray();
			ArrayList<String> ignoredDevicesList = new ArrayList<String>();
			ArrayList<String> activeDevicesList = new ArrayList<String>();
			for(int i=0; i< allDevicesList.length(); i++) {
				JSONObject deviceObj = allDevicesList.getJSONObject(i);
				String deviceIp = deviceObj.getString("IP");
				NetflowDeviceConfig deviceConfig = NetflowModuleConfig.getDeviceConfig(deviceIp);
				// Devices with no config, an unmanaged config or a differing IP are only logged as
				// ignored.
				if(deviceConfig != null && deviceConfig.isManaged() && deviceIp.equals(deviceConfig.getDeviceIP())) {
					deviceObj.put("s247id",deviceConfig.getS247id());
					deviceList.put(deviceObj);
					activeDevicesList.add(deviceIp);
				}else {
					ignoredDevicesList.add(deviceIp);
				}
			}
			NetflowLogger.DCLog("[NetflowDataCollector] : Going to do DC for devices : "+activeDevicesList);
			NetflowLogger.DCLog("[NetflowDataCollector] : DC ignored for devices : "+ignoredDevicesList);
			int deviceListCount = deviceList.length();
			if(0 < deviceListCount) {
			int noOfThreads = 0;
			// Thread count is a ceiling division: 25 devices at 10 per thread give 25/10 + 1 = 3
			// threads.
			if(deviceListCount <= NetworkObjectHolder.netflowDevicesPerDCThread) {
				noOfThreads = 1;
			}else {
				noOfThreads = deviceListCount/NetworkObjectHolder.netflowDevicesPerDCThread + (deviceListCount%NetworkObjectHolder.netflowDevicesPerDCThread > 0 ? 1:0);
			}
			
			// Devices are spread evenly: 25 devices over 3 threads give 25/3 + 1 = 9 per thread,
			// so the threads get 9, 9 and 7.
			int maxDeviceCntPerThread = deviceListCount/noOfThreads + ( (deviceListCount%noOfThreads) > 0 ? 1:0);
			
			Thread[] t = new Thread[noOfThreads];
			int deviceCountIndex = 0;
			for(int threadIndex=0;threadIndex < noOfThreads;threadIndex++) {
				JSONArray restrictedDeviceList = new JSONArray();
				ArrayList<String> deviceNames = new ArrayList<String>();
				for(int deviceIndex=0; deviceIndex< maxDeviceCntPerThread; deviceIndex++) {
					JSONObject deviceObj = deviceList.getJSONObject(deviceCountIndex++);
					restrictedDeviceList.put(deviceObj);
					deviceNames.add(deviceObj.optString("IP"));
					// The running index is shared across threads; this break stops the last,
					// shorter batch once every device is assigned.
					if(deviceCountIndex == deviceListCount) {
						break;
					}
				}
				t[threadIndex] = new Thread(new NetflowDeviceDataCollector(restrictedDeviceList, startTime));
				NetflowLogger.DCLog("[NetflowDataCollector] : Going to start DC thread("+t[threadIndex].getId()+") for devices : "+deviceNames);
				t[threadIndex].start();
				Thread.sleep(5);
			}
			// Joining all workers keeps the elapsed time logged in finally covering the whole
			// cycle.
			for(int threadIndex=0; threadIndex<noOfThreads; threadIndex++) {
				t[threadIndex].join();
			}
			}else {
				NetflowLogger.DCLog("[NetflowDataCollector] : No active devices present to do DC");
			}
		}else {
			NetflowLogger.DCLog("[NetflowDataCollector] : No devices present to do DC");
		}
		}catch( Exception e) {
			NetflowLogger.DCLog("[NetflowDataCollector] : Exception in "+" doDataCollection : ",e);
		}finally {
			NetflowLogger.DCLog("[NetflowDataCollector] : Time taken for DC : "+(System.currentTimeMillis() - startTime)+"ms");
		}
	}

}
