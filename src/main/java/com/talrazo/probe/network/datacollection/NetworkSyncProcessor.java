/*
 * Fetches sync instructions from a data-center endpoint by HTTP POST and replays each one locally
 * as a network message, retrying by scheduling fresh instances of itself. The constructor chain
 * builds the query string: customer and agent ids, the migration flag, a type list chosen by
 * syncType, and an optional value. transferData posts the query, parses the body into syncData,
 * runs processSync and then postSyncActions. For complete syncs (syncType 0 or 8), a shared
 * full-sync flag in NetworkObjectHolder keeps two from overlapping. isSyncRequired's answer
 * decides whether a sync is rescheduled with an incremented counter, and
 * isMigrationSyncCompletedProperly compares the device lists of two REST endpoints by IP.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.commframework.AbstractDataSender;
import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.poller.datacenter.DataCenterHttpConnection;
import com.manageengine.eum.url.httpclient.HttpClientInterface;
import com.manageengine.eum.url.httpclient.NVPair;
import com.manageengine.eum.url.httpclient.Response;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.migration.Migration;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.trap.TrapMonitorUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkSyncProcessor extends AbstractDataSender {


	/**
	 * Stays null until a response is parsed, unless the rescheduling constructor fills it.
	 * isSyncRequired can overwrite its ADDDEVICE entry in place, so processSync then sees the
	 * trimmed list.
	 */
	private JSONArray syncData = null;

	/**
	 * Constructors that take reqType overwrite this default. A value of 5 marks migration, and 24
	 * makes isSyncRequired return true whenever an ADDDEVICE entry is present.
	 */
	private int requestType = 2;

	/**
	 * Computed from the default of 2 at field initialisation, then recomputed in the reqType
	 * constructor.
	 */
	private String logText = NetworkConstants.getSyncProcessorLogString(requestType);

	private boolean isMigration = false;

	private boolean isRescheduled = false;

	/**
	 * Starts at 1 on a first run, and each rescheduled instance gets the previous value plus 1.
	 * rescheduleSync compares it with syncRetryMaxCount, and a value above 1 enables the early
	 * stop in processSync.
	 */
	private int counter = 1; //This counter is used to stop the further device execution after the sync counter reaches certain limit

	//0 - complete sync, 2 - credential sync, 3 - template sync, 4 - device sync
	private int syncType = 0;

	/**
	 * The retry settings are copied from NetworkObjectHolder when the object is built, so later
	 * changes there do not affect an instance that already exists.
	 */
	public boolean syncRetry = NetworkObjectHolder.syncRetry;

	public int syncRetryMaxCount = NetworkObjectHolder.syncRetryMaxCount;

	/**
	 * Given in minutes and multiplied by 60*1000 for the scheduler delay; for example, 5 becomes
	 * 300000 ms.
	 */
	public int syncRetryInterval = NetworkObjectHolder.syncRetryInterval;

	public NetworkSyncProcessor() {
		// The base class supplies the url whose file part transferData posts to.
		super(DataCenterHttpConnection.DataCenter.PLUS_NETWORK,"/network/NetworkSyncProcessor");
		// The base query has no trailing separator, so every later constructor appends with a
		// leading "&".
		params = new StringBuilder("");
		params.append("custID=" + ServerAgentConstants.getCustomerID() + "&");
		params.append("agentUniqueID=" + ServerAgentConstants.getAgentUniqueID() + "&");
		params.append("category=" + ServerAgentConstants.getCategory());
		headersPair=new NVPair[4];
		headersPair[0] = new NVPair("Pragma", "no-cache");
		headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
		headersPair[2] = new NVPair("Connection", "Keep-Alive");
		headersPair[3] = new NVPair("Accept-Language", "en-us");

	}

	/**
	 * Always appends isOpmMigration; for example, reqType 3 adds "&isOpmMigration=false" and
	 * reqType 5 adds "=true".
	 */
	public NetworkSyncProcessor(int reqType){
		this();
		logText = NetworkConstants.getSyncProcessorLogString(reqType);
		requestType = reqType;//To separate migration and normal sync
		if(requestType == 5)
			isMigration = true;
		params.append("&").append("isOpmMigration="+isMigration);
	}


	public NetworkSyncProcessor(int reqType,int syncType) {
		this(reqType,syncType,null);
	}

	/**
	 * Maps syncType to the server type list, and any unlisted value (0, 6 or anything else) sends
	 * type=0; for example, syncType 4 appends "&type=5". A non-null value is appended exactly as
	 * given.
	 */
	public NetworkSyncProcessor(int reqType, int syncType, String value){
		this(reqType);
		this.syncType = syncType;
		switch (syncType) {
		case 1:params.append("&").append("type=9,10");break;
		case 2:params.append("&").append("type=3,18");break;
		case 3:params.append("&").append("type=1,2");break;
		case 4:params.append("&").append("type=5");break;
		case 5:params.append("&").append("type=11");break;
		case 7:params.append("&").append("type=7");break;
		case 8:params.append("&").append("type=2,3,4,5,6,7,8,9,10,11,12,100");break;
		case 9:params.append("&").append("type=17");break;
		case 10:params.append("&").append("type=1");break;
		case 11:params.append("&").append("type=18");break;
		default:params.append("&").append("type=0");break;
		}
		
		if(value!=null)
			params.append("&").append("value="+value);
	}

	/**
	 * Used for retries. It forces isRescheduled to true and takes the counter from caller, and the
	 * carried syncData makes transferData process that data instead of the response.
	 */
	public NetworkSyncProcessor(int reqType, int type, boolean isRescheduled,int caller,JSONArray syncData){

		this(reqType,type);
		this.syncData = syncData;
		this.counter = caller;
		this.isRescheduled = true;

	}
	public NetworkSyncProcessor(int reqType, int type, boolean isRescheduled,int caller){

		this(reqType,type);
		this.counter = caller;
		this.isRescheduled = true;

	}

	/**
	 * Always returns 0. Failures are logged and never thrown from inside the try block.
	 */
	@Override
	protected int transferData(HttpClientInterface httpClientSession) throws Exception {
		EUMLog.log("NETWORK",logText+"Started - syncType : "+syncType+" | isRescheduled : "+isRescheduled+ " | counter : " + counter+" | isMigration : "+isMigration);
		Response rsp;
		//for complete Sync check if there is any other device Sync already running. if running cancel this Sync
		if(syncType == 0 || syncType == 8){
			// The flag is checked first and then set as a separate step, and the finally block
			// below releases it.
			if(NetworkObjectHolder.isClearToRunFullSync()){
				NetworkObjectHolder.setFullSyncStatus(true);
			}else{
				EUMLog.log("NETWORK",logText+"Sync Cancelled as another Full Sync is running.");
				// Wait for 30mins and run again.
				if(isMigration){
					// A migration sync waits 30 minutes and re-runs on the same thread. This early
					// return sits outside the try block, so it leaves the flag owned by the other
					// sync untouched.
					Thread.sleep(30*60*1000);
					run();
				}
				return 0;
			}
		}

		try{
			EUMLog.log("NETWORK","inside transferData method getFile():"+url.getFile()+"\n | params:"+NetUtils.removeIds(params.toString())+"\n | headersPair:"+headersPair.toString());
			// The POST is made even when syncData was carried over, but its response is only used
			// when syncData is null.
			rsp = httpClientSession.Post(url.getFile(), params.toString(), headersPair);
			if(syncData == null){
				if(rsp != null){
					if(rsp.getStatusCode() == 200){

						byte data[] = rsp.getData();
						// Decoded with the platform default charset.
						String jsonString = new String(data);

						// An empty body means there is nothing to sync, yet postSyncActions still
						// runs so that retry state is updated.
						if(jsonString.length() > 0){
							syncData = new JSONArray(jsonString);
							processSync();
						}else{
							EUMLog.log("NETWORK",logText+"Sync is not needed.");
						}
						postSyncActions();
					}else{
						EUMLog.log("NETWORK",logText+"Error in Response, Status Code  : "+rsp.getStatusCode());
					}
				}else{

					
					EUMLog.log("NETWORK",logText+"Response is Null");
				}

			}else{
				// Carried data is processed directly without postSyncActions, so this path never
				// schedules a further retry.
				processSync();
				if(syncType == 0 && !isMigration)
					NetworkObjectHolder.isFullSyncReScheduled = false;
			}
		}catch(Exception e){
			EUMLog.log("NETWORK",logText+"Exception in getting the data from Server");
			e.printStackTrace();
		}finally{
			// Releases the full-sync flag after both success and exception.
			if(syncType == 0 || syncType == 8){
				NetworkObjectHolder.setFullSyncStatus(false);
			}
		}

		return 0;
	}



	/**
	 * Returns the handleMessage results as a JSON string; transferData ignores this value.
	 */
	private String processSync(){
		String retString = "";
		JSONArray retPropArray = new JSONArray();
		String msg = "";

		// This call may trim the ADDDEVICE entry before the loop reads syncData.
		if(isSyncRequired()){
			EUMLog.log("NETWORK",logText+"Starting Poller Based Sync...");
			for(int i=0;i<syncData.length();i++){
				try{
					msg = syncData.get(i).toString();

					// Any message whose text contains DELETEDEVICE is skipped, even at index 8,
					// and then the nested sync below does not run.
					if(msg.contains("DELETEDEVICE")){ //Delete device messages are skipped.
						continue;

					}

					//At index 8 of a complete sync, run a separate sync (syncType 1) instead and skip the next message too
					if(syncType == 0 && i == 8){
						// At index 8 of a complete sync, waits 60 s, runs syncType 1 (type=9,10)
						// on its own thread and waits for it. It then skips index 9, so messages 8
						// and 9 never reach the message processor.
						Thread.sleep(60*1000);
						
						NetworkSyncProcessor ns = new NetworkSyncProcessor(isMigration ? requestType : 3,1);
						Thread th = new Thread(ns);
						th.start();
						th.join();
						
						i++;
					}else{

						// A message that fails to parse only throws inside this iteration, and the
						// catch lets the loop continue with the next index.
						WMSNetworkMessageProcessor wm = new WMSNetworkMessageProcessor(new JSONObject(msg),requestType);
						retPropArray.put(wm.handleMessage());

						// On retries of a complete sync, the check repeats once index 4 has been
						// handled, and the loop stops while devices are still missing. Each check
						// calls listDevices again.
						if(syncType == 0 && i == 4 && counter > 1 && isSyncRequired()){
							EUMLog.log("NETWORK",logText+"Further Execution Stopped as Some Devices are yet to be added - Rescheduled Sync counter : "+counter);
							break;
						}
					}

				}catch(Exception e){
					EUMLog.log("NETWORK",logText+"Exception in processing the data. i = : "+i+" | Exception Message: "+e.getMessage());
					e.printStackTrace();
				}

			}
		}else{
			EUMLog.log("NETWORK",logText+"Sync cancelled as all the devices are present in the poller");
		}

		retString = retPropArray.toString();
		return retString;
	}

	private void postSyncActions(){

		//Re-schedule the complete sync while devices are still missing in the poller
		if(isMigration && syncType == 0){

			// A completed migration only logs here.
			if(!isSyncRequired()){
				EUMLog.log("NETWORK",logText+"Migration-Sync is Complete. All devices are present in new OPM. Invoking Post Migration Actions.");
			}else{
				EUMLog.log("NETWORK",logText+"Migration-Sync is Not complete. All devices are not present in new OPM. Rescheduling.");
				rescheduleSync();
			}
		}else if (syncType == 0){

			if(isSyncRequired()){
				// Reschedules before setting the flag, so this run's own flag cannot block its
				// rescheduleSync check.
				rescheduleSync();
				NetworkObjectHolder.isFullSyncReScheduled = true;
			}else{ //sync not required reset the global flag - only when it is re-scheduled sync else we shouldn't use it
				// Only a retry clears the flag, because only a retry could have been scheduled
				// under it.
				if(counter > 1)
					NetworkObjectHolder.isFullSyncReScheduled = false;
			}
		}

	}

	private void rescheduleSync(){
		// Passes false, so the retry fetches fresh data instead of reusing syncData.
		rescheduleSync(false);
	}

	private void rescheduleSync(boolean useCurrentData){

		try{
			//If current task is complete sync - Re-schedule only if there is no complete sync already re-scheduled.
			if((syncType == 0 && NetworkObjectHolder.isFullSyncReScheduled && !isMigration && counter == 1)){
				EUMLog.log("NETWORK",logText+"Sync is not Re-Scheduled as another Complete Sync is already Re-scheduled");

			}else{

				// Retries while counter <= max; with a max of 3, counters 1, 2 and 3 schedule
				// counters 2, 3 and 4, and counter 4 falls to the else branch.
				if(syncRetry && counter <= syncRetryMaxCount){
					EUMLog.log("NETWORK",logText+"Sync is not complete. Re-scheduling with counter = "+(counter+1));
					if(useCurrentData)
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new NetworkSyncProcessor(requestType,syncType, true, counter+1,syncData), syncRetryInterval*60*1000, 0L);
					else
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new NetworkSyncProcessor(requestType,syncType, true, counter+1), syncRetryInterval*60*1000, 0L);

				}else{
					//If Max Retry Count is reached, a complete sync is re-scheduled after 30 mins with the current data; other syncs are not re-scheduled.
					if(syncType == 0){
						EUMLog.log("NETWORK",logText+"Complete Sync - Max no. of tries reached. Re-scheduling with interval=30mins & useCurrentData=true.");
						// After the last retry, a complete sync keeps recurring every 30 minutes
						// with the carried data. That run skips postSyncActions, so it does not
						// chain further.
						ServerCommunicationService.getCommunicationScheduler().scheduleTask(new NetworkSyncProcessor(requestType,syncType, true, counter+1,syncData), 1800000L, 0L);
					}else{
						EUMLog.log("NETWORK",logText+"Sync Failed - Max no. of tries reached. Not Re-scheduling.");
					}
				}
			}

		}catch(Exception e){
			EUMLog.log("NETWORK",logText+"Exception in Re-scheduling the Sync task.");
			e.printStackTrace();
		}
	}

	/**
	 * Returns false for null or empty data and true for every syncType except 0 and 4. For those
	 * two it checks the first ADDDEVICE entry against the poller's device list.
	 */
	public boolean isSyncRequired() {

		boolean retValue = true;
		if(syncData != null && syncData.length() > 0){

			RestAPIClient client = new RestAPIClient(requestType);

			// For migration, calls Migration.startNewOpManager when the client has no API key.
			if(requestType == 5 && (client.getApiKey() == null || client.getApiKey().isEmpty())){
				Migration.startNewOpManager();
			}

			if(syncType == 0 || syncType == 4){

				retValue = false;
				String resultString=""; 
				JSONObject addDeviceObj = null ;
				int addDeviceIndex;
				try{
					// After a break, addDeviceIndex holds the position of the ADDDEVICE entry. If
					// no entry matches, addDeviceObj ends null and the method returns false, even
					// for requestType 24.
					for(addDeviceIndex=0;addDeviceIndex<syncData.length();addDeviceIndex++){
						if(!syncData.getJSONObject(addDeviceIndex).optString("BULKCONF").equals("")){
							addDeviceObj = new JSONObject(syncData.getJSONObject(addDeviceIndex).optString("BULKCONF"));
							if(addDeviceObj.optString("ACTION").equals("ADDDEVICE")){
								break;
							}else{
								addDeviceObj = null;
							} 
						}
					}
					if(addDeviceObj != null){

						HashSet<String> devicesInPoller = new HashSet<String>();

						resultString = client.listDevices();
						// A response that does not start with '[' leaves the poller set empty, so
						// every device counts as missing. An empty string throws here and is
						// caught, which also returns true.
						if(resultString != null && resultString.charAt(0) == '[' ){

							JSONArray deviceList = new JSONArray(resultString);
							for(int i =0; i < deviceList.length(); i++){
								// Entries with statusNum 7 are not counted as present.
								if(deviceList.getJSONObject(i).optInt("statusNum")!= 7)
									devicesInPoller.add(deviceList.getJSONObject(i).optString("deviceName"));
							}
						}

						// LIST holds a JSON array as a string, and each element is itself a JSON
						// object string.
						JSONArray deviceArray = new JSONArray(addDeviceObj.optString("LIST"));
						JSONArray newDeviceListArray = new JSONArray();
						for(int i =0; i < deviceArray.length(); i++){
							JSONObject deviceObj = new JSONObject(deviceArray.optString(i));
							if(!devicesInPoller.contains(deviceObj.optString("deviceName"))){
								newDeviceListArray.put(deviceObj);
								retValue = true;
							}
						}

						//Keep only the devices missing in the poller in the add device request
						if(retValue || requestType == 24){
							// Rewrites the entry with only the missing devices; for example, LIST
							// A,B,C against poller A,C becomes [B] and the method returns true.
							// For requestType 24, an empty list is written as well.
							JSONObject newAddDeviceObj = new JSONObject();
							JSONObject bulkConfObj = new JSONObject();
							bulkConfObj.put("ACTION", "ADDDEVICE");
							bulkConfObj.put("LIST", newDeviceListArray.toString());
							newAddDeviceObj.put("BULKCONF", bulkConfObj.toString());
							newAddDeviceObj.put("REQUEST_TYPE", "BULKACTION");
							syncData.put(addDeviceIndex, newAddDeviceObj);
						}
					}else{
						return retValue;
					}

				}catch(Exception e){
					// Any error counts as sync still required, so processing and retries go ahead.
					retValue = true;
					EUMLog.log("NETWORK",logText+"Exception in isSyncRequired method.");
					e.printStackTrace();
				}
			}

			return (retValue || requestType == 24?true:false);
		}else{
			return false;
		}
	}

	public static void doPerformanceCounterSync() {

		// Each helper sends requestType 15 with a fixed syncType and blocks until the sync thread
		// ends.
		doNetworkSync(15, 5);
	}

	public static void doDeviceSync() {

		doNetworkSync(15, 4);
	}

	public static void doTemplateSync() {

		doNetworkSync(15, 3);
	}

	public static void doCredentialSync() {

		doNetworkSync(15, 2);
	}
	
	public static void doTrapProcessorsSync(){
		
		// Goes straight to TrapMonitorUtil with no HTTP sync.
		TrapMonitorUtil.updateTrapConfig(null, "ALL");
	}
	
	public static void doInternalTemplatesSync(){
		doInternalTemplatesSync(null);
	}
	

	public static void doInternalTemplatesSync(String value){
		
		doNetworkSync(15, 9, value);
	}
	
	public static void doCategoriesSync(){
		doNetworkSync(15, 10);
	}
	
	public static void doNonSnmpCredentialSync(){
		doNonSnmpCredentialSync(null);
	}
	public static void doNonSnmpCredentialSync(String value){
		doNetworkSync(15, 11, value);
	}

	public static void doNetworkSync(int requestType){ 	
		// Passes syncType 0, so this runs a complete sync.
		doNetworkSync(requestType,0);
	}
	
	
	public static void doNetworkSync(int requestType, int syncType){
		doNetworkSync(requestType,syncType,null);		
	}
	
	public static void doNetworkSync(int requestType, int syncType, String value){
		try{
			EUMLog.log("NETWORK","Doing sync : reqType : "+requestType+" | syncType : "+syncType+" | value : "+value);
			// Runs the sync on a new thread and joins it. The catch below only sees errors from
			// starting or joining, not from the sync itself.
			Thread partialSyncThread = new Thread(new NetworkSyncProcessor(requestType,syncType,value));
			partialSyncThread.start();
			partialSyncThread.join();
		}catch(Exception e){
			EUMLog.log("NETWORK","[Network Sync Processor] : Exception in Network sync : ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the first endpoint does not return an array, and false when the second
	 * does not. Otherwise, every IP from the first endpoint must exist in the second with equal
	 * isSNMP, type and interfaceCount strings. Devices found only on the second endpoint are
	 * ignored.
	 */
	public boolean isMigrationSyncCompletedProperly(){

		boolean syncStatus = true;
		try{
			HashMap<String, JSONObject> oldDevicesMap = new HashMap<String, JSONObject>();
			HashMap<String, JSONObject> newDevicesMap = new HashMap<String, JSONObject>();
			RestAPIClient oldOpmApi = new RestAPIClient();
			
			//get details from old opm for all devices
			String oldOpmDevices = oldOpmApi.listDevices();
			
			// A null response throws here, and the catch returns false.
			if(oldOpmDevices.startsWith("[")){
				JSONArray oldDevices = new JSONArray(oldOpmDevices);
				for(int j =0; j< oldDevices.length(); j++){
					JSONObject device = oldDevices.getJSONObject(j);
					// Devices are keyed by ipaddress, so a duplicate IP keeps the last entry.
					oldDevicesMap.put(device.optString("ipaddress"), device);
				}
			}else
				return syncStatus;
			
			RestAPIClient newOpmApi = new RestAPIClient(5);
			String newOpmDevices = newOpmApi.listDevices();
			
			if(newOpmDevices.startsWith("[")){
				JSONArray newDevices = new JSONArray(newOpmDevices);
				for(int j =0; j< newDevices.length(); j++){
					JSONObject device = newDevices.getJSONObject(j);
					newDevicesMap.put(device.optString("ipaddress"), device);
				}
			}else{
				EUMLog.log("NETWORK","[Network Sync Processor] : MIGRATION_SYNC_FAILED : No Devices Found in New OPM.");
				return false;
			}
			
			// The loop does not exit early, so every mismatch is logged before the result is
			// returned.
			for (String ip : oldDevicesMap.keySet()) {
				JSONObject oldDevice = oldDevicesMap.get(ip);
				if(newDevicesMap.containsKey(ip)){

					JSONObject newDevice = newDevicesMap.get(ip);

					//Check isSnmp
					if(!oldDevice.optString("isSNMP").equals(newDevice.optString("isSNMP"))){
						EUMLog.log("NETWORK","[Network Sync Processor] : MIGRATION_SYNC_FAILED : "+ip+" - isSNMP mismatch - old : "+oldDevice.optString("isSNMP")+" | new : "+newDevice.optString("isSNMP"));
						syncStatus =  false;
					}
					//check template name
					if(!oldDevice.optString("type").equals(newDevice.optString("type"))){
						EUMLog.log("NETWORK","[Network Sync Processor] : MIGRATION_SYNC_FAILED : "+ip+" - Template mismatch - old : "+oldDevice.optString("type")+" | new : "+newDevice.optString("type"));
						syncStatus =  false;
					}
					//check interface count
					if(!oldDevice.optString("interfaceCount").equals(newDevice.optString("interfaceCount"))){
						EUMLog.log("NETWORK","[Network Sync Processor] : MIGRATION_SYNC_FAILED : "+ip+" - InterfaceCount mismatch - old : "+oldDevice.optString("interfaceCount")+" | new : "+newDevice.optString("interfaceCount"));
						syncStatus =  false;
					}
				}else{
					syncStatus =  false;
				}
			}
		}catch(Exception e){
			syncStatus =  false;
			EUMLog.log("NETWORK","[Network Sync Processor] : Exception in isMigrationSyncCompletedProperly : ");
			e.printStackTrace();
		}
		return syncStatus;
		
	}
	

}
