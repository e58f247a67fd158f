/*
 * Runs one collection pass for a monitor. It copies identity fields from the config table into a
 * result bean and reads known child backup-server ids. It then obtains an enterprise connection
 * through VeeamConnectionHolder and fetches backup servers and job and overview statistics through
 * VeeamEnterpriseAPIUtil. discover sets the discovery flag and then runs the same pass. Exceptions
 * inside the main try become an error code with availability 0; the connection is returned to the
 * holder, and the bean is formatted to XML in every case that reaches the finally block.
 */
package com.talrazo.probe.veeam.enterprisemanager;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.connection.VeeamEnterpriseConnection;
import com.talrazo.probe.veeam.connection.VeeamEnterpriseCredential;
import com.talrazo.probe.veeam.exception.InvalidLoginException;
import com.talrazo.probe.veeam.exception.LoginExceedException;
import com.talrazo.probe.veeam.util.VeeamEnterpriseAPIUtil;

import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeeamEnterpriseManagerDataCollector implements DiscoveryInterface{

	/**
	 * Once discover has run on this instance the flag stays true, because startDatacollection
	 * never resets it.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Catch blocks only lower this to 0 and nothing raises it again, so a later pass on the same
	 * instance keeps 0.
	 */
	private int availability = 1;

	/**
	 * One bean per collector instance, reused across passes; fields not set in a pass keep earlier
	 * values.
	 */
	private VeeamEnterpriseManagerDCBean veeamDC = new VeeamEnterpriseManagerDCBean();

	private VeeamEnterpriseConnection veeamEnterpriseConnection = null;
	/**
	 * Maps a backup server uuid to its mid; fetchBackupServer looks servers up here and uses ""
	 * when a uuid is absent.
	 */
	private JSONObject backupServerconfigDetailsUidVsMid = null;

	public HashMap discover(Hashtable ptable) {
		isDiscovery = true;
		return startDatacollection(ptable);
	}

	public HashMap startDatacollection(Hashtable config) {
		HashMap map = new HashMap();

		// These reads are outside any try, so a missing key or non-numeric "ct" throws straight
		// out of the method with no XML produced.
		veeamDC.setCt(Long.parseLong((String) config.get("ct")));
		veeamDC.setMid(config.get("mid").toString());
		veeamDC.setMt(config.get("mt").toString());
		veeamDC.setLocid(config.get("locid").toString());
		veeamDC.setDiscovery(isDiscovery);
		
		logConfigData(config);

		String hostname = (String) config.get("HostName");
		String port = (String) config.get("Port");
		String username = (String) config.get("UserName");
		String password = (String) config.get("Password");

		VeeamEnterpriseCredential veeamCredential = new VeeamEnterpriseCredential(hostname, port, username, password);

		try {

			JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");
			// Without a VEEAM_BACKUPSERVER entry an empty map is used; if "Values" is missing, the
			// JSONException is logged and the field keeps its previous value.
			backupServerconfigDetailsUidVsMid = childConfigDetails.has("VEEAM_BACKUPSERVER") ? ((JSONObject) childConfigDetails.get("VEEAM_BACKUPSERVER")).getJSONObject("Values") : new JSONObject(); 
		} catch (JSONException e) {
			EUMLog.log("VEEAM", "Exception while fetching child details config from cache- mid : "+veeamDC.getMid());
			e.printStackTrace();
		}

		try {

			// The cast assumes the holder returns a VeeamEnterpriseConnection for this credential
			// type.
			veeamEnterpriseConnection = (VeeamEnterpriseConnection) VeeamConnectionHolder.createConnection(veeamCredential);
			VeeamEnterpriseAPIUtil veeamEnterpriseAPIUtil = new VeeamEnterpriseAPIUtil(veeamEnterpriseConnection);

			// Servers are fetched before stats, so an exception in the server fetch leaves both
			// the list and every total unset.
			veeamDC.setBackupServers(fetchBackupServer(veeamEnterpriseAPIUtil.getAllBackupServers(), backupServerconfigDetailsUidVsMid));
			fetchStats(veeamDC,veeamEnterpriseAPIUtil);
		} catch (NoRouteToHostException exception) {
			veeamDC.setErrorCode(10101);
			availability = 0;
			exception.printStackTrace();
		} catch (SocketTimeoutException exception) {
			veeamDC.setErrorCode(10102);
			availability = 0;
			exception.printStackTrace();
		} catch (LoginExceedException exception) {
			veeamDC.setErrorCode(exception.getErrorCode());
			availability = 0;
			exception.printStackTrace();
		} catch (InvalidLoginException exception) {
			veeamDC.setErrorCode(exception.getErrorCode());
			availability = 0;
			exception.printStackTrace();
		}  catch (Exception exception) {
			veeamDC.setErrorCode(10100);
			availability = 0;
			exception.printStackTrace();
		}
		finally {

			// The connection is handed back to the holder, not logged out; it is skipped when
			// creation itself threw.
			if(veeamEnterpriseConnection != null) {
				VeeamConnectionHolder.surrenderConnection(veeamEnterpriseConnection, veeamCredential);
			}
			// Runs even after a failure, so OperationStatus is always SUCCESS, and the failure is
			// reported only through availability and the error code in the XML.
			veeamDC.setAvailability(availability);

			VeeamEnterpriseManagerDataFormatter dcFormat = new VeeamEnterpriseManagerDataFormatter();
			dcFormat.format(veeamDC);
			String xmlResponse = dcFormat.getXMLString();
			EUMLog.log("VEEAM", "mid:"+veeamDC.getMid()+" - xmlresponse=\n"+ xmlResponse);

			Properties resultProp = new Properties();
			resultProp.setProperty("OperationStatus", "SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			map.putAll(resultProp);
		}
		return map;
	}

	private void logConfigData(Hashtable config) {
		// Hashtable.clone is shallow, so removing Password from the copy leaves the caller's table
		// intact while keeping it out of the log.
		Hashtable configClone = (Hashtable) config.clone();
		configClone.remove("Password");
		EUMLog.log("VEEAM", "mid - "+config.get("mid")+" - Config : "+configClone);
		
	}

	/**
	 * Any missing UID, Name, Version or Description makes getString throw, which aborts the whole
	 * list; Port goes through toString, so a number or a string both work.
	 */
	private List<VeeamBackupServerDCBean> fetchBackupServer(JSONArray backupServers, JSONObject backupServerconfigDetailsUidVsMid) throws Exception{
		List<VeeamBackupServerDCBean> backupServerList = new LinkedList<VeeamBackupServerDCBean>();
		for (int i=0; i<backupServers.length(); i++) {
			VeeamBackupServerDCBean backupServer = new VeeamBackupServerDCBean();
			JSONObject currentBackupServer = backupServers.getJSONObject(i);
			String uuid = VeeamEnterpriseAPIUtil.getUuidFromUidOrHref(currentBackupServer.getString("UID"));
			String mid = backupServerconfigDetailsUidVsMid.has(uuid) ? backupServerconfigDetailsUidVsMid.getString(uuid) : "";
			backupServer.setName(currentBackupServer.getString("Name"));
			backupServer.setPort(currentBackupServer.get("Port").toString());
			backupServer.setVersion(currentBackupServer.getString("Version"));
			backupServer.setDescription(currentBackupServer.getString("Description"));
			backupServer.setUuid(uuid);
			backupServer.setMid(mid);
			backupServerList.add(backupServer);
		}
		return backupServerList;
	}
	
        /**
         * Values are read via toString and then Integer.parseInt, so both 12 and "12" become 12,
         * while a missing key throws and skips the remaining setters.
         */
        private void fetchStats(VeeamEnterpriseManagerDCBean veeamDC, VeeamEnterpriseAPIUtil veeamEnterpriseAPIUtil) throws Exception {
		JSONObject jobStats = veeamEnterpriseAPIUtil.getJobsStats();
		veeamDC.setTotalJobRuns(Integer.parseInt(jobStats.get("TotalJobRuns").toString()));
		veeamDC.setTotalSuccessfulJobRuns(Integer.parseInt(jobStats.get("SuccessfulJobRuns").toString()));
		veeamDC.setTotalWarningsJobRuns(Integer.parseInt(jobStats.get("WarningsJobRuns").toString()));
		veeamDC.setTotalFailedJobRuns(Integer.parseInt(jobStats.get("FailedJobRuns").toString()));
		veeamDC.setTotalScheduledJobs(Integer.parseInt(jobStats.get("ScheduledJobs").toString()));
		
		JSONObject overview = veeamEnterpriseAPIUtil.getOverviewStats();
		veeamDC.setTotalBackupServers(Integer.parseInt(overview.get("BackupServers").toString()));
		
	}	


}
