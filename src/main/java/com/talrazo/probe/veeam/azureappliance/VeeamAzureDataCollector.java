/*
 * Gathers identity, availability and session statistics for one backup appliance and returns them
 * as an XML response for the agent framework. discover marks the run as a discovery and delegates
 * to startDatacollection. startDatacollection copies the config values into a bean and reads the
 * parent mapping from CHILD_IDS. It then gets a connection from VeeamConnectionHolder and fills
 * the bean through fetchAzureApplianceInfo, then fetchStats. On every path the finally block
 * surrenders the connection, stamps availability and formats the bean into XML. The bean,
 * availability and mapping are instance fields, so repeated calls on one collector write into the
 * same objects.
 */
package com.talrazo.probe.veeam.azureappliance;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.veeam.connection.VeeamAzureConnection;
import com.talrazo.probe.veeam.connection.VeeamAzureCredential;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.enterprisemanager.VeeamBackupServerDCBean;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.util.VeeamAzureAPIUtil;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class VeeamAzureDataCollector implements DiscoveryInterface {

	/**
	 * Set only by discover; startDatacollection copies it into the bean, so a direct call leaves
	 * it false unless discover ran earlier on this instance.
	 */
	private boolean isDiscovery = Boolean.FALSE;

	/**
	 * Starts at 1 and drops to 0 in any catch branch; the finally block writes whichever value
	 * remains into the bean.
	 */
	private int availability = 1;

	/**
	 * Created once per collector and filled in turn by startDatacollection,
	 * fetchAzureApplianceInfo and fetchStats before it is formatted.
	 */
	private VeeamAzureApplianceDCBean veeamAzureDC = new VeeamAzureApplianceDCBean();

	private VeeamAzureConnection veeamAzureConnection = null;
	
	/**
	 * Maps appliance unique ids to parent mids, taken from CHILD_IDS; it is an empty object when
	 * no VEEAM_BACKUPSERVER entry exists.
	 */
	private JSONObject backupServerconfigDetailsUidVsMid = null;
	
	/**
	 * Kept from the Port config value so fetchAzureApplianceInfo can copy it onto the server
	 * entry.
	 */
	private String veeamPort = null;
	
	public HashMap discover(Hashtable configData) {
		isDiscovery = true;
		return startDatacollection(configData);
	}

	public HashMap startDatacollection(Hashtable configData) {
		HashMap hashMap = new HashMap();
		// Setting the required details to the dct object.
		veeamAzureDC.setCt(Long.parseLong((String) configData.get("ct")));
		// mid, mt and locid must be present, because toString is called on them outside any try;
		// the ct parse above likewise throws out of this method on a non-numeric value.
		veeamAzureDC.setMid(configData.get("mid").toString());
		veeamAzureDC.setMt(configData.get("mt").toString());
		veeamAzureDC.setLocid(configData.get("locid").toString());
		veeamAzureDC.setDiscovery(isDiscovery);
		// Runs before the credential is built; logConfigData strips the password only from a copy.
		logConfigData(configData);
		
		//Constructing the veeam credential with the configdata got
		String hostname = (String) configData.get("HostName");
		String port = (String) configData.get("Port");
		String username = (String) configData.get("UserName");
		String password = (String) configData.get("Password");
		veeamPort = port;
		VeeamAzureCredential veeamAzureCredential = new VeeamAzureCredential(hostname, port, username, password);
		
		//fetching backupserver config details for interlinking with parent
		try {
			JSONObject childConfigDetails = (JSONObject) configData.get("CHILD_IDS");
			// When CHILD_IDS holds a VEEAM_BACKUPSERVER object, its Values object becomes the
			// uuid-to-mid lookup used by fetchAzureApplianceInfo.
			if(childConfigDetails.has("VEEAM_BACKUPSERVER")) {
				backupServerconfigDetailsUidVsMid = ((JSONObject)childConfigDetails.get("VEEAM_BACKUPSERVER")).getJSONObject("Values");
			}
			else {
				backupServerconfigDetailsUidVsMid = new JSONObject();
			}
		} catch (JSONException e) {
			EUMLog.log("VEEAM",
					"Exception while fetching child details config from cache- mid : " + veeamAzureDC.getMid() + "\n"
							+ Util.getStackTrace(e));
		}

		try {
			 // The appliance lookup runs before the stats; if either call throws, the remaining
			 // steps are skipped and the matching catch records an error code.
			 veeamAzureConnection = (VeeamAzureConnection) VeeamConnectionHolder.createConnection(veeamAzureCredential);
			 VeeamAzureAPIUtil veeamAzureAPIUtil = new VeeamAzureAPIUtil(veeamAzureConnection);
			 veeamAzureDC.setBackupServers(fetchAzureApplianceInfo(veeamAzureAPIUtil));
			 fetchStats(veeamAzureAPIUtil);
		} 
		catch (NoRouteToHostException noRouteToHostException) {
			veeamAzureDC.setErrorCode(10101);
			availability = 0;
			noRouteToHostException.printStackTrace();
			return hashMap;
		} catch (SocketTimeoutException socketTimeOutException) {
			veeamAzureDC.setErrorCode(10102);
			availability = 0;
			socketTimeOutException.printStackTrace();
			return hashMap;
		} catch (LoginExceedException loginExceedException) {
			veeamAzureDC.setErrorCode(loginExceedException.getErrorCode());
			availability = 0;
			loginExceedException.printStackTrace();
			return hashMap;
		} catch (InvalidLoginException veeamInvalidUserNamePasswordException) {
			veeamAzureDC.setErrorCode(veeamInvalidUserNamePasswordException.getErrorCode());
			availability = 0;
			veeamInvalidUserNamePasswordException.printStackTrace();
			return hashMap;
		} catch (Exception exception) {
			veeamAzureDC.setErrorCode(10100);
			availability = 0;
			exception.printStackTrace();
			return hashMap;
		} finally {
			// The null check covers createConnection throwing, since then there is no connection
			// to surrender.
			if(veeamAzureConnection != null) {
				VeeamConnectionHolder.surrenderConnection(veeamAzureConnection, veeamAzureCredential);
			}
			veeamAzureDC.setAvailability(availability);
			VeeamAzureApplianceDataFormatter dcFormat = new VeeamAzureApplianceDataFormatter();
			dcFormat.format(veeamAzureDC);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("VEEAM", "Azure Appliance as Backupserver DC mid:"+veeamAzureDC.getMid()+" - xmlresponse=\n" + xmlResponse);
			// OperationStatus is SUCCESS on every path; a failed run shows only through the error
			// code and availability 0 inside the XML.
			Properties statusProperties = new Properties();
			statusProperties.setProperty("OperationStatus", "SUCCESS");
			statusProperties.put("xmlResponse", xmlResponse);
			hashMap.putAll(statusProperties);
		}
		return hashMap;
	
	}

	private void logConfigData(Hashtable configData) {
		// Cloning keeps the caller's table intact, because startDatacollection reads Password from
		// it after this call.
		Hashtable cloneHashTable = (Hashtable)configData.clone();
		cloneHashTable.remove("Password");
		EUMLog.log("VEEAM", "mid - "+configData.get("mid") + " - Config : "+cloneHashTable);
	}
	
	@SuppressWarnings("unchecked")
	private List<VeeamBackupServerDCBean> fetchAzureApplianceInfo(
			VeeamAzureAPIUtil veeamAzureAPIUtil) throws Exception {
		// Creating an instance of list to add the created backupserver object and return the list
		List<VeeamBackupServerDCBean> backupServerList = new LinkedList<VeeamBackupServerDCBean>();

		// Creating an backupserver instance and Setting the values to it.
		VeeamBackupServerDCBean backupServer = new VeeamBackupServerDCBean();
		
		// Both responses must contain the keys read below; getString throws a JSONException for a
		// missing key, and the generic catch turns it into error 10100.
		JSONObject applianceDetails = veeamAzureAPIUtil.getVeeamAzureApplianceInfo();
		JSONObject serverDetails = veeamAzureAPIUtil.getVeeamAzureServerInfo();
		
		String uuid = applianceDetails.getString("virtualMachineUniqueId");
		// Example: with Values {vm-1: 42} and uuid vm-1 the mid is 42, while an unknown uuid gives
		// an empty mid.
		String mid = backupServerconfigDetailsUidVsMid.has(uuid)?backupServerconfigDetailsUidVsMid.getString(uuid):"";
		
		backupServer.setName(applianceDetails.getString("serverName"));
		backupServer.setPort(veeamPort);
		backupServer.setVersion(serverDetails.getString("serverVersion"));
		backupServer.setDescription("-");
		backupServer.setUuid(uuid);
		backupServer.setMid(mid);
		// The list always holds exactly one entry, for the single appliance.
		backupServerList.add(backupServer);
		
		return backupServerList;
	}

	private void fetchStats(VeeamAzureAPIUtil veeamAzureAPIUtil)
			throws Exception {
		
		JSONObject overallStats = veeamAzureAPIUtil.getVeeamAzureApplianceOverallStats();
		veeamAzureDC.setLatestSessionsSuccessCount(overallStats.getInt("latestSessionsSuccessCount"));
		veeamAzureDC.setLatestSessionsWarningCount(overallStats.getInt("latestSessionsWarningCount"));
		veeamAzureDC.setLatestSessionsErrorCount(overallStats.getInt("latestSessionsErrorCount"));
		// Fixed at 1, matching the single entry built by fetchAzureApplianceInfo.
		veeamAzureDC.setTotalBackupServers(1);
		
	}
}
