/*
 * Runs one discovery or data-collection pass for a Commvault Command Center monitor and returns
 * the result as XML in a map. startDatacollection fills the command-center bean from the config
 * table and reads child-id maps for comm servers and snapshots. It then gets a connection and
 * fetches servers, license details and snapshots, in that order. Any failure in that chain sets
 * error code 10100 and availability 0. The finally block still returns the connection, formats the
 * bean and reports OperationStatus SUCCESS with the XML. discover differs only in marking the bean
 * as discovery.
 */
package com.talrazo.probe.commvault.datacollection;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.commvault.commandcenter.CommvaultCommandCenterDCBean;
import com.talrazo.probe.commvault.commandcenter.CommvaultCommandCenterDataFormatter;
import com.talrazo.probe.commvault.commandcenter.CommvaultSnapshotDCBean;
import com.talrazo.probe.commvault.connection.CommvaultConnection;
import com.talrazo.probe.commvault.connection.CommvaultCredential;
import com.talrazo.probe.commvault.util.CommvaultAPIUtil;
import com.talrazo.probe.veeam.connection.VeeamConnectionHolder;
import com.talrazo.probe.veeam.enterprisemanager.VeeamBackupServerDCBean;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommvaultCommandCenterDataCollection implements DiscoveryInterface 
{
	/**
	 * Once discover sets this, it stays true for later calls on the same instance.
	 */
	private boolean isDiscovery = Boolean.FALSE;
	/**
	 * Starts at 1; only a failed fetch sets it to 0, and it is written to the bean in finally.
	 */
	private int availability = 1;
	private CommvaultCommandCenterDCBean commandCenterDC = new CommvaultCommandCenterDCBean();
	private CommvaultSnapshotDCBean commvaultSnapshotDCBean = new CommvaultSnapshotDCBean();
	private CommvaultConnection commvaultConnection = null;
	/**
	 * Map comm-server id to mid, and snapshot id to cid. If reading CHILD_IDS throws, they stay
	 * null, and the first has() call in the fetch methods throws; the outer catch handles that as
	 * error 10100.
	 */
	private JSONObject backupServerconfigDetailsUidVsMid = null , snapShotChildDetailsIdVsCid = null;
	private String commVaultPort = null;

	@Override
	public HashMap discover(Hashtable config) 
	{
		this.isDiscovery =true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) 
	{
		HashMap map = new HashMap();
		// ct must be a String holding a long, and mid, mt and locid must be present; otherwise
		// this throws before any try block.
		this.commandCenterDC.setCt(Long.parseLong((String)config.get("ct")));
		this.commandCenterDC.setMid(config.get("mid").toString());
		this.commandCenterDC.setMt(config.get("mt").toString());
		this.commandCenterDC.setLocid(config.get("locid").toString());
		this.commandCenterDC.setDiscovery(this.isDiscovery);

		String hostname=(String)config.get("HostName");
		String port=(String)config.get("Port");
		String username=(String)config.get("UserName");
		String password=(String)config.get("Password");
		this.commVaultPort=port;
		CommvaultCredential commvaultCredential = new CommvaultCredential(hostname, port, username, password);

		try 
		{
			JSONObject childConfigDetails = (JSONObject) config.get("CHILD_IDS");
			// A missing key gives an empty map, so every comm server then gets an empty mid.
			this.backupServerconfigDetailsUidVsMid = childConfigDetails.has("VEEAM_BACKUPSERVER") ? ((JSONObject)childConfigDetails.get("VEEAM_BACKUPSERVER")).getJSONObject("Values"):new JSONObject();
			this.snapShotChildDetailsIdVsCid = childConfigDetails.has("snapShot") ? ((JSONObject)childConfigDetails.get("snapShot")).getJSONObject("Values"):new JSONObject();
		}
		catch(JSONException e) 
		{
			EUMLog.log("VEEAM", "Exception while fetching child details config from cache- mid : "+this.commandCenterDC.getMid() +"\n"+Util.getStackTrace(e));
		}

		try 
		{
			this.commvaultConnection  = (CommvaultConnection) VeeamConnectionHolder.createConnection(commvaultCredential);
			CommvaultAPIUtil commvaultAPIUtil = new CommvaultAPIUtil(this.commvaultConnection);
			// The steps run in order and stop at the first exception. A license failure, for
			// example, leaves the comm servers set but the snapshots unset.
			JSONArray servers = commvaultAPIUtil.getServers();
			this.commandCenterDC.setCommServers(fetchCommServers(servers));
			this.commandCenterDC.setTotalCommServers(this.commandCenterDC.getCommServers().size());
			fetchLicenseDetails(commvaultAPIUtil); 
			fetchCommvaultSnapdhotDetails(commvaultAPIUtil);
		}catch(Exception exception) 
		{
			this.commandCenterDC.setErrorCode(10100);
			this.availability = 0;
			exception.printStackTrace();
		}
		finally 
		{

			if(this.commvaultConnection !=null)
			{
				VeeamConnectionHolder.surrenderConnection(this.commvaultConnection, commvaultCredential);
			}
			this.commandCenterDC.setAvailability(this.availability);
			CommvaultCommandCenterDataFormatter dcFormat=new CommvaultCommandCenterDataFormatter();  
			dcFormat.format(this.commandCenterDC);
			String xmlResponse=dcFormat.getXMLString();

			EUMLog.log("VEEAM","mid:"+this.commandCenterDC.getMid()+" - xmlresponse=\n"+xmlResponse);
			Properties resultProp = new Properties();
			// Reports SUCCESS even after a failed fetch; the failure reaches the XML only through
			// availability and the error code.
			resultProp.setProperty("OperationStatus","SUCCESS");
			resultProp.put("xmlResponse", xmlResponse);
			// Properties extends Hashtable, so putAll copies both entries into the result map.
			map.putAll(resultProp);
		}
		return map;
	}

	/**
	 * Each comm server's numeric id becomes its uuid and its lookup key. Any missing field throws
	 * JSONException, which ends the whole pass in the caller's catch.
	 */
	private List<VeeamBackupServerDCBean> fetchCommServers(JSONArray commServers) throws Exception 
	{
		List<VeeamBackupServerDCBean> commServerList = new LinkedList<>();
		for(int i = 0 ; i < commServers.length() ; i++)
		{
			JSONObject currentCommServer = commServers.getJSONObject(i);
			VeeamBackupServerDCBean commServer = new VeeamBackupServerDCBean();
			// For example, id 2 becomes "2", matching the string keys of the child-id map.
			String uuid = String.valueOf(currentCommServer.getLong("id"));
			String mid = this.backupServerconfigDetailsUidVsMid.has(uuid) ? this.backupServerconfigDetailsUidVsMid.getString(uuid):"";
			commServer.setName(currentCommServer.getString("name"));
			commServer.setVersion(currentCommServer.getString("version"));
			// The port comes from the monitor config, not from the API response.
			commServer.setPort(this.commVaultPort);
			// The server's OS string is stored as its description.
			commServer.setDescription(currentCommServer.getString("OS"));
			commServer.setMid(mid);
			commServer.setUuid(uuid);
			commServerList.add(commServer);
		}
		return commServerList;
	}

	private void fetchLicenseDetails(CommvaultAPIUtil commvaultAPIUtil) throws Exception
	{
		JSONObject licenseDetails = commvaultAPIUtil.getLicenseDetails();
		this.commandCenterDC.setEdition(licenseDetails.getString("edition"));
		this.commandCenterDC.setLicenseMode(licenseDetails.getString("licenseMode"));
		this.commandCenterDC.setSerialNumber(licenseDetails.getString("serialNumber"));
		// expiryDate arrives in epoch seconds and is stored in milliseconds.
		this.commandCenterDC.setExpiryDate(licenseDetails.getLong("expiryDate")*1000);
		this.commandCenterDC.setCommvaultIp(licenseDetails.getString("commServeIPAddress"));
	}

	/**
	 * Each snapshot takes the monitor's mid, collection time and locid, plus its cid from the
	 * snapshot map, or "" when unknown. A snapshot missing any field aborts the list before
	 * setSnapshots runs.
	 */
	private void fetchCommvaultSnapdhotDetails(CommvaultAPIUtil commvaultAPIUtil) throws Exception
	{
		JSONArray snapshots = commvaultAPIUtil.getSnapshotDetails();
		List<CommvaultSnapshotDCBean> snapshotList = new LinkedList<>();
		for(int i = 0 ; i < snapshots.length() ; i++)
		{
			JSONObject currentSnapshot = snapshots.getJSONObject(i);
			CommvaultSnapshotDCBean snapshot = new CommvaultSnapshotDCBean();
			String idInString = String.valueOf(currentSnapshot.getLong("id"));
			String cid = this.snapShotChildDetailsIdVsCid.has(idInString) ? this.snapShotChildDetailsIdVsCid.getString(idInString):"";
			snapshot.setId(currentSnapshot.getLong("id"));
			snapshot.setName(currentSnapshot.getString("name"));
			snapshot.setCopyType(currentSnapshot.getString("copyType"));
			snapshot.setStorageType(currentSnapshot.getString("storageType"));
			snapshot.setRetentionPeriodDays(currentSnapshot.getLong("retentionPeriodDays"));
			snapshot.setMid(this.commandCenterDC.getMid());
			snapshot.setCollectionTime(this.commandCenterDC.getCt());
			snapshot.setLocid(this.commandCenterDC.getLocid());
			snapshot.setCid(cid);
			snapshotList.add(snapshot);
		}
		this.commandCenterDC.setSnapshots(snapshotList);
	}
}
