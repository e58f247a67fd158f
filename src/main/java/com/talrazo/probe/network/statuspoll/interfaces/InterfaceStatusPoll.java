/*
 * Polls the admin and oper status of a network device's managed interfaces over SNMP and returns
 * them keyed by interface index. A constructor loads the managed indexes from the device config,
 * and loads the indexes that failed in earlier polls, which InterfaceStatusPollUtil keeps per
 * device IP. collectStatusData estimates how many batched get requests and how many bulk groups
 * the poll would take, runs statusPollUsingSnmpBulk only when that needs fewer requests and
 * otherwise runs statusPollWithOids. The target-based get path and the bulk path skip failed
 * indexes, add newly failing ones to failedInterfaceIndexes and leave results in
 * currSnmpInterfacesData. collectStatusData hands that map back and replaces it with an empty one.
 * Batches that get no response set hasPollFailed and queue their indexes in interfaceIndexToRetry.
 */
package com.talrazo.probe.network.statuspoll.interfaces;

import com.adventnet.snmp.beans.SnmpTarget;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmInterfaceConfig;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.talrazo.probe.network.snmp.SnmpInterface;
import com.talrazo.probe.network.snmp.SnmpInterfaceRequestPoller;
import com.talrazo.probe.network.snmp.SnmpLogger;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 
 * InterfaceStatusPoll Class.
 *
 */
public class InterfaceStatusPoll extends SnmpDataFetcher {

	/**
	 * Prefix that writeInLog and writeInDebugLog put in front of each message, so this class's
	 * lines can be picked out of the shared SnmpLogger output.
	 */
	public static final String LOGPREFIX = "[InterfaceStatusPoll] ";
	/**
	 * Chooses the branch inside statusPollWithOids. When true, batches go to
	 * SnmpInterfaceRequestPoller and results are read back from its shared map after a fixed wait.
	 * When false, gets run directly on the target. It is public, so a caller sets it before
	 * collectStatusData.
	 */
	public boolean doRequestServer = false;
	private NetworkAsmDeviceConfig deviceConfig = null;
	/**
	 * Managed interface indexes from the device config. getInterfaceIndexSize and the request
	 * estimate in collectStatusData use this full list. The pollers use getInterfaceIndex, which
	 * drops failed indexes.
	 */
	private List<Integer> interfaceIndexes = new ArrayList<>();
	/**
	 * Indexes that gave no usable status. It is seeded from the per-IP store in
	 * InterfaceStatusPollUtil and grows during a poll. statusPollUsingOidsForIndexList writes it
	 * back, so a later instance for the same IP starts with it. Each add in this class is guarded
	 * by a contains check, so entries stay unique.
	 */
	public List<Integer> failedInterfaceIndexes = new ArrayList<>();
	/**
	 * Results of the current poll, keyed by interface index. collectStatusData returns this map
	 * and then swaps in a new empty one, so results don't carry over between calls.
	 */
	private HashMap<Integer, SnmpInterface> currSnmpInterfacesData = new HashMap<>();
	/**
	 * Set when a batched get or a bulk group returns no response at all. collectStatusData records
	 * it per device IP in deviceIpVsPollFailedMap.
	 */
	public boolean hasPollFailed = false;
	/**
	 * Indexes from batches that returned no response. They are appended without checking for
	 * duplicates. This class fills the list but never reads it.
	 */
	public List<Integer> interfaceIndexToRetry = new ArrayList<>();

	/**
	 * 
	 * a constructor that accepts deviceconfig and credData.
	 * 
	 * @param credentialData credential data.
	 * @param deviceConfig   NetworkAsmDeviceConfig object.
	 * 
	 */
	public InterfaceStatusPoll(CredentialData credentialData, NetworkAsmDeviceConfig deviceConfig) {
		// The parent gets the credential and the device IP. hasCredData and target, used below and
		// throughout, are inherited from SnmpDataFetcher.
		super(credentialData, deviceConfig.getDeviceIp());
		this.deviceConfig = deviceConfig;
		// Must come after deviceConfig is assigned, because it reads the interface map from it.
		getInterfaceIndexesFromDeviceConfig();

		// Fetching failed interface index of a device.
		failedInterfaceIndexes = new ArrayList<>(InterfaceStatusPollUtil.getFailedInterfacesIndex(deviceConfig.getDeviceIp()));

		writeInLog(deviceConfig.getDeviceIp() + " constructor called with NetworkAsmDeviceConfig and credData Object");
		writeInDebugLog(deviceConfig.getDeviceIp() + " constructor called with Device IP : " + deviceConfig.getDeviceIp()
				+ ", hasCredData : " + hasCredData + ", Credential Name : " + credentialData.getCredentialName()
				+ ", interfaceIndexes : " + this.interfaceIndexes.toString() + ", failedInterfaceIndexes : "
				+ this.failedInterfaceIndexes.toString());
	}

	/**
	 * a constructor that accepts deviceconfig.
	 * 
	 * @param deviceConfig NetworkAsmDeviceConfig object.
	 * 
	 */
	public InterfaceStatusPoll(NetworkAsmDeviceConfig deviceConfig) {
		// The parent sets up SNMP from the device config alone; the other constructor is also
		// handed the credential data.
		super(deviceConfig);
		this.deviceConfig = deviceConfig;
		// Same order as the other constructor: deviceConfig must be set before the managed indexes
		// are read from it.
		getInterfaceIndexesFromDeviceConfig();

		// Fetching failed interface index of a device.
		failedInterfaceIndexes = new ArrayList<>(InterfaceStatusPollUtil.getFailedInterfacesIndex(deviceConfig.getDeviceIp()));

		writeInLog(deviceConfig.getDeviceIp() + " constructor called with NetworkAsmDeviceConfig");
		writeInDebugLog(deviceConfig.getDeviceIp() + " constructor called with DeviceConfig  ip : "
				+ deviceConfig.getDeviceIp() + ", hasCredData : " + hasCredData + ", Credential Name : "
				+ deviceConfig.getCredential() + ", interfaceIndexes : " + this.interfaceIndexes.toString()
				+ ", failedInterfaceIndexes : " + this.failedInterfaceIndexes.toString());
	}

	/**
	 * 
	 * Sets interface indexes for status poll.
	 * 
	 * @param interfaceIndexes list of interface indexes.
	 * 
	 */
	public void setInterfaceIndex(List<Integer> interfaceIndexes) {
		// A null list is ignored and the previous list kept. A non-null list is stored by
		// reference, so later changes to the caller's list show up here.
		if (interfaceIndexes != null)
			this.interfaceIndexes = interfaceIndexes;
	}

	/**
	 * Fetches interface indexes for status poll.
	 * 
	 * @return list of interface indexes.
	 */
	private List<Integer> getInterfaceIndex() {

		// Creating a copy of interfaceIndexes.
		List<Integer> interfaceIndexList = new ArrayList<>(this.interfaceIndexes);

		/*
		 * Getting failed interface index and if that interface index is present in
		 * interfaceIndexList, then we are removing that interface index, so that we can
		 * poll data for working interface indexes.
		 * 
		 */
		for (int i : this.failedInterfaceIndexes) {
			if (interfaceIndexList.contains(i)) {
				// The Integer cast selects List.remove(Object), which removes the value. Without
				// it, remove(int) would remove by position; for example, failed index 3 would drop
				// the fourth entry instead.
				interfaceIndexList.remove((Integer) i);
			}
		}

		writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndex excluding failed interfaces for device : "
				+ deviceConfig.getDeviceIp() + ", interfaceIndexList : " + interfaceIndexList.toString());
		// Returns a fresh copy, so callers may change it without touching interfaceIndexes. For
		// example, indexes [1,2,3,4] with failed [2,9] give [1,3,4].
		return interfaceIndexList;
	}

	/**
	 * Fetches count of interface index.
	 * 
	 * @return count of interface indexes.
	 */
	public int getInterfaceIndexSize() {
		// Size of the full managed list, failed indexes included. collectStatusData skips the poll
		// when this is 0.
		return interfaceIndexes != null ? interfaceIndexes.size() : 0;
	}

	/**
	 * Set current interface data for an index.
	 * 
	 * @param index         interface index.
	 * @param snmpInterface interface data.
	 */
	public void updateCurrSnmpInterfacesData(Integer index, SnmpInterface snmpInterface) {
		// Replaces any earlier entry for the same index. Only the deprecated bulk walk calls it
		// here.
		currSnmpInterfacesData.put(index, snmpInterface);
	}

	/**
	 * Set current interface data.
	 * 
	 * @param snmpInterfacesData
	 */
	public void setCurrSnmpInterfacesData(HashMap<Integer, SnmpInterface> snmpInterfacesData) {
		// Copies the given map, so later changes by the caller don't reach this object. A null
		// argument throws from the HashMap copy constructor.
		currSnmpInterfacesData = new HashMap<>(snmpInterfacesData);
	}

	/**
	 * Get current interface data.
	 * 
	 * @return snmpInterfacesData interface data.
	 */
	public HashMap<Integer, SnmpInterface> getCurrSnmpInterfacesData() {
		// Returns the live map, not a copy, so changes made by the caller affect this object until
		// collectStatusData swaps the map.
		return currSnmpInterfacesData;
	}

	/**
	 * Sets the indexes of managed interfaces from deviceConfig.
	 */
	public void getInterfaceIndexesFromDeviceConfig() {
		// A null interface map gives an empty list rather than null. getInterfaceIndexSize then
		// returns 0 and collectStatusData skips the poll.
		if (deviceConfig.getInterfacesMap() != null) {
			ArrayList<Integer> interfaceIndex = new ArrayList<>();
			for (NetworkAsmInterfaceConfig interfaceConfig : deviceConfig.getInterfacesMap().values()) {
				// Unmanaged interfaces are left out, so no request in this class is ever built for
				// them.
				if (interfaceConfig.isManaged()) {
					interfaceIndex.add(interfaceConfig.getIfIndex());
				}
			}
			writeInDebugLog(deviceConfig.getDeviceIp()
					+ " getInterfaceIndexesFromDeviceConfig managed active interfaceIndex : "
					+ interfaceIndex.toString());
			setInterfaceIndex(interfaceIndex);
		} else {
			writeInDebugLog(deviceConfig.getDeviceIp()
					+ " getInterfaceIndexesFromDeviceConfig active interface index is null for IpAddress :: "
					+ getIpAddress());
			setInterfaceIndex(new ArrayList<Integer>());
		}
	}

	/**
	 * Get count of interface of a network device.
	 * 
	 * @return count of interface if it's successful else return 0.
	 */
	public int getIfNumber() {
		// Using the cached count if the device was already polled.
		if (InterfaceStatusPollUtil.deviceIpVsIfNumber.containsKey(deviceConfig.getDeviceIp())) {
			writeInDebugLog(deviceConfig.getDeviceIp() + " getIfNumber for ipAddress : " + deviceConfig.getDeviceIp()
					+ ", Interface count : " + InterfaceStatusPollUtil.deviceIpVsIfNumber.get(deviceConfig.getDeviceIp()));
			// The cache is static and keyed by IP, so every instance for that device shares it.
			// This class only adds entries for IPs not yet present, so it never refreshes a cached
			// count.
			return InterfaceStatusPollUtil.deviceIpVsIfNumber.get(deviceConfig.getDeviceIp());
		}
		int returnValue = 0;
		// A single get of the scalar whose value the code treats as the device's interface count.
		SnmpVarBind result = snmpGetPollForOid(".1.3.6.1.2.1.2.1.0");

		if (result != null) {
			String count = result.getVariable().toString();
			writeInDebugLog(deviceConfig.getDeviceIp() + " getIfNumber for ipAddress : " + deviceConfig.getDeviceIp()
					+ ", Interface count : " + count);
			// Only all-digit values are parsed and cached; for example, "48" is cached as 48.
			// Anything else, or no response, returns 0 without caching, so the next call polls the
			// device again.
			if (count != null && !count.isEmpty() && count.matches("\\d+")) {
				returnValue = Integer.parseInt(count);
				InterfaceStatusPollUtil.deviceIpVsIfNumber.put(deviceConfig.getDeviceIp(), returnValue);
			} else {
				writeInDebugLog(deviceConfig.getDeviceIp() + " getIfNumber for ipAddress : "
						+ deviceConfig.getDeviceIp() + ", count is null");
			}
		} else {
			writeInDebugLog(deviceConfig.getDeviceIp() + " getIfNumber for ipAddress : " + deviceConfig.getDeviceIp()
					+ ", result is null");
		}
		return returnValue;
	}

	/**
	 * Get start index and repetition count for getBulk call.
	 * 
	 * @param maxRep    maximum repetition count.
	 * @param intfIndex start index.
	 * @return start index and repetition count.
	 */
	public int[] getStartIndexAndMaxRep(int maxRep, int intfIndex) {
		// Returns {repetition count, start index}, matching res[0] and res[1] below, for a bulk
		// request that steps over failed interfaces. statusPollUsingSnmpBulkOld uses it to plan
		// each request.
		try {
			writeInDebugLog(deviceConfig.getDeviceIp() + " getStartIndexAndMaxRep for device : "
					+ deviceConfig.getDeviceIp() + ", maxRep : " + maxRep + ", intfIndex : " + intfIndex);

			// if no objects in failed object list
			if (this.failedInterfaceIndexes.isEmpty()) {
				writeInDebugLog(deviceConfig.getDeviceIp()
						+ " getStartIndexAndMaxRep  since failedInterfaceIndexes is empty for device : "
						+ deviceConfig.getDeviceIp() + " no changes made");
				return new int[] { maxRep, intfIndex };
			}

			/*
			 * Preparing result array. Where res[0] is maximum repetition and res[1] is start
			 * index value.
			 */
			int res[] = new int[2];
			// Walks the device's index column over SNMP on every call, so each adjustment costs
			// one full walk.
			List<Integer> allIndexes = getInterfaceIndexes();
			List<Integer> temp = new ArrayList<Integer>();
			int i, start;

			// An intfIndex of 0 means scanning starts at the first position; otherwise it starts
			// just after intfIndex's position. If intfIndex is not in the list, indexOf gives -1
			// and scanning starts at position 0.
			if (intfIndex == 0)
				start = 0;
			else
				start = allIndexes.indexOf(intfIndex) + 1;

			writeInDebugLog(deviceConfig.getDeviceIp() + " getStartIndexAndMaxRep for device : "
					+ deviceConfig.getDeviceIp() + ", start index : " + start + ".");

			// Example: indexes [1,2,3,4,5], failed [2,3], maxRep 10, intfIndex 1. Start is 1. At 2
			// the next index (3) is failed, so start becomes 2. At 3 the next index is working, so
			// start stays. Then 4 and 5 are collected and 5 is last. The result is {2, 3}, and a
			// bulk request from index 3 returns rows 4 and 5.
			for (i = start; i < allIndexes.size(); i++) {

				// if it is failed ref
				if (failedInterfaceIndexes.contains(allIndexes.get(i))) {
					if (temp.isEmpty()) {

						// if the next one is also a failed ref
						if (i < allIndexes.size() - 1 && failedInterfaceIndexes.contains(allIndexes.get(i + 1)))
							start++;
					} else {
						// A failed index after working ones ends the run, capping the count before
						// the gap.
						break;
					}
				}

				// the loop will start from index definitely out of failed ref
				else {
					temp.add(allIndexes.get(i));
					if (temp.size() == maxRep || i == allIndexes.size() - 1)
						break;
				}
			}

			res[0] = temp.size();
			// Converts start from a list position back into an interface index.
			res[1] = allIndexes.get(start);
			writeInDebugLog(deviceConfig.getDeviceIp() + " getStartIndexAndMaxRep for device : "
					+ deviceConfig.getDeviceIp() + ", maxRep new size : " + res[0] + ", new startIndex : " + res[1]);
			return res;
		} catch (Exception e) {
			writeInLog("Exception occured during getStartIndexAndMaxRep for device : " + deviceConfig.getDeviceIp()
					+ ", exception : " + e);
			// Any exception, such as an out-of-range position when the device walk returns an
			// empty list, falls back to the unchanged inputs.
			return new int[] { maxRep, intfIndex };
		}
	}

	/**
	 * Get SnmpInterface object for index through snmp get call.
	 * 
	 * @param index interface index.
	 * @return SnmpInterface object.
	 */
	public SnmpInterface snmpGetPollForIndex(int index) {
		try {
			writeInDebugLog(deviceConfig.getDeviceIp() + " snmpGetPollForIndex for device : index : " + index);
			SnmpInterface snmpInterface = null;
			// Two OIDs per interface: the first response value becomes admin and the second
			// becomes oper in SnmpInterface.
			String oids[] = new String[] { ".1.3.6.1.2.1.2.2.1.7." + index, ".1.3.6.1.2.1.2.2.1.8." + index };
			String response[] = snmpGetPollForArray(oids);
			// Both values must be all digits. Otherwise the index joins failedInterfaceIndexes,
			// and getInterfaceIndex then drops it from later polls by this instance.
			if (response != null && response.length == 2 && response[0].matches("\\d+")
					&& response[1].matches("\\d+")) {
				int ind = index;
				int admin = Integer.parseInt(response[0]);
				int oper = Integer.parseInt(response[1]);

				writeInDebugLog(deviceConfig.getDeviceIp() + " snmpGetPollForIndex for index : " + index + " is ["
						+ response[0] + " , " + response[1] + "]");
				snmpInterface = new SnmpInterface(ind, admin, oper);
				return snmpInterface;
			} else {

				/*
				 * If response is not valid, we are adding the index to failedInterfaceIndexes,
				 * so that it is left out of the following polls.
				 */
				if (!failedInterfaceIndexes.contains(index)) {
					failedInterfaceIndexes.add(index);
				}
				writeInDebugLog(deviceConfig.getDeviceIp() + " snmpGetPollForIndex for device : "
						+ deviceConfig.getDeviceIp() + ", failed to fetch data for index : " + index);
				return null;
			}
		} catch (Exception e) {
			writeInLog("Exception Occured in snmpGetPollForIndex during the status data collection for device::"
					+ deviceConfig.getDeviceName() + ", index : " + index + " " + e);
			// An exception, such as a null element in response, also marks the index failed and
			// returns null.
			if (!failedInterfaceIndexes.contains(index)) {
				failedInterfaceIndexes.add(index);
			}
			return null;
		}
	}

	/**
	 * Get list of interface indexes of a network.
	 * 
	 * @return list of interface indexes.
	 */
	private List<Integer> getInterfaceIndexes() {
		// Collects the numeric values of the interface index column. On an exception it returns
		// whatever was collected up to that point.
		List<Integer> interfaceIndex = new ArrayList<Integer>();
		try {
			// Version 0 is treated as SNMPv1, as the log text below says. That version has no
			// GetBulk, so the GetNext walk is used instead.
			if (target.getSnmpVersion() == 0) {
				interfaceIndex = getInterfaceIndexUsingGetNext();
				writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndexes Snmp v1 device : "
						+ deviceConfig.getDeviceIp() + ", interfaceIndex : " + interfaceIndex.toString());
			} else {
				// The first bulk request asks for maxRepetitionCount rows from the column root.
				SnmpVarBind[][] response = snmpBulkPollForArray(new String[] { ".1.3.6.1.2.1.2.2.1.1" },
						NetworkObjectHolder.maxRepetitionCount);
				writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndexes snmpBulkPollForArray response : "
						+ InterfaceStatusPollUtil.toStringForVarBind(response) + ", device : "
						+ deviceConfig.getDeviceIp() + ", with maxRep : " + NetworkObjectHolder.maxRepetitionCount);
				if (response != null && target.getErrorCode() == 0) {
					// The last OID of a batch decides whether the column has more rows to fetch.
					SnmpOID lastresponse = response[0][response[0].length - 1].getObjectID();
					writeInDebugLog(deviceConfig.getDeviceIp()
							+ " getInterfaceIndexes snmpBulkPollForArray oid for next poll : " + lastresponse
							+ ", device : " + deviceConfig.getDeviceIp());
					if (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.1"), lastresponse)) {
						do {
							for (int i = 0; i < NetworkObjectHolder.maxRepetitionCount; i++) {
								// Only all-digit values are added; other rows in the batch are
								// skipped.
								if (response[0][i].getVariable().toString().trim().matches("\\d+"))
									interfaceIndex.add(Integer.valueOf(response[0][i].getVariable() + ""));
							}
							// The next bulk request resumes after the last OID returned. It is
							// issued on target directly, with the repetition setting left from the
							// first request.
							target.setObjectID(lastresponse + "");
							response = target.snmpGetBulkVariableBindings();
							if (response == null) {
								break;
							}
							lastresponse = response[0][response[0].length - 1].getObjectID();
							writeInDebugLog(deviceConfig.getDeviceIp()
									+ " getInterfaceIndexes snmpBulkPollForArray oid for next poll : " + lastresponse
									+ ", device : " + deviceConfig.getDeviceIp());
						} while (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.1"), lastresponse));
					}
					// The final batch ran past the column, so its rows are taken in order until
					// the first OID outside the column.
					if (!SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.1"), lastresponse)) {
						writeInDebugLog(deviceConfig.getDeviceIp()
								+ " getInterfaceIndexes snmpBulkPollForArray last response is not in subtree for device : "
								+ deviceConfig.getDeviceIp() + ", last response : " + lastresponse
								+ ", starting oid for the poll : " + response[0][0].getObjectID());
						for (int i = 0; i < NetworkObjectHolder.maxRepetitionCount; i++) {
							if (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.1"), response[0][i].getObjectID()))
								interfaceIndex.add(Integer.valueOf(response[0][i].getVariable() + ""));
							else
								break;
						}
					}
				}
				writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndexes Snmp v2/3 device : "
						+ deviceConfig.getDeviceIp() + ", interfaceIndex : " + interfaceIndex.toString());
			}
			return interfaceIndex;
		} catch (Exception e) {
			writeInLog("Exception occured in getInterfaceIndexes for device : " + deviceConfig.getDeviceIp()
					+ ", exception : " + e);
			return interfaceIndex;
		}
	}

	/**
	 * For version 0 it walks with GetNext. Otherwise it sets max repetitions to the count from
	 * getIfNumber and issues a bulk request on the object ID the target already holds, since none
	 * is set here. The result replaces interfaceIndexes.
	 */
	private void getInterfaceIndexesWithIfNumber() {
		List<Integer> interfaceIndex = new ArrayList<Integer>();
		if (target.getSnmpVersion() == 0) {
			interfaceIndex = getInterfaceIndexUsingGetNext();
			setInterfaceIndex(interfaceIndex);
		} else {
			int interfaceCount = getIfNumber();
			target.setMaxRepetitions(interfaceCount);
			SnmpVarBind response[][] = target.snmpGetBulkVariableBindings();
			if (response != null && target.getErrorCode() == 0) {
				for (int i = 0; i < NetworkObjectHolder.maxRepetitionCount; i++) {
					interfaceIndex.add(Integer.valueOf((response[0][i].getVariable() + "")));
				}
			}
			setInterfaceIndex(interfaceIndex);
		}
	}

	/**
	 * Get list of interface indexes of v1 device of a network using getNext method.
	 * 
	 * @return list of interface indexes.
	 */
	private List<Integer> getInterfaceIndexUsingGetNext() {
		// GetNext walk from the column root. Each step sets the target's object ID to the OID just
		// returned, and the walk stops at a null response or at the first OID outside the column.
		List<Integer> result = new ArrayList<Integer>();
		writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndexUsingGetNext for device : "
				+ deviceConfig.getDeviceIp() + ".");
		target.setObjectID(".1.3.6.1.2.1.2.2.1.1");
		SnmpVarBind lastResponse = target.snmpGetNextVariableBinding();
		// A null or error response on the first step leaves the list empty.
		if (lastResponse != null && target.getErrorCode() == 0) {
			if (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.1"), lastResponse.getObjectID())) {
				do {
					// Non-numeric values are skipped, but the walk continues past them.
					if (lastResponse.getVariable().toString().matches("\\d+"))
						result.add(Integer.parseInt(lastResponse.getVariable() + ""));
					target.setObjectID(lastResponse.getObjectID().toString());
					lastResponse = target.snmpGetNextVariableBinding();
					if (lastResponse == null) {
						writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndexUsingGetNext for device : "
								+ deviceConfig.getDeviceIp() + ", lastResponse is null");
						break;
					}
				} while (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.1"), lastResponse.getObjectID()));
			}
		}
		writeInDebugLog(deviceConfig.getDeviceIp() + " getInterfaceIndexUsingGetNext for device : "
				+ deviceConfig.getDeviceIp() + ", response : " + result.toString());
		return result;
	}

	/**
	 * Poll status data of a network device.
	 * 
	 * @return status data of working interfaces of a network device, or null on error.
	 */
	public HashMap<Integer, SnmpInterface> collectStatusData() {
		// Returns an empty map when there is nothing to poll, and null if an exception escapes.
		HashMap<Integer, SnmpInterface> collectedData = new HashMap<>();
		try {
			writeInLog(deviceConfig.getDeviceIp() + " collectStatusData method called.");
			if (getInterfaceIndexSize() == 0) {
				writeInLog("Active interface index count is [0] for device :: " + deviceConfig.getDeviceName()
						+ ". So skipping the status poll");
				return collectedData;
			}

			/*
			 * Calculating oid request count by dividing interface indexes size with used
			 * oid per request and if there is any reminder we are increasing request count
			 * value.
			 */
			int oidRequestCount = (getInterfaceIndexSize() / ((NetworkObjectHolder.maxOidPerFetch) / 2))
					+ (((getInterfaceIndexSize() % ((NetworkObjectHolder.maxOidPerFetch) / 2)) != 0) ? 1 : 0);

			// Calculating bulk request count.
			int bulkRequestCount = InterfaceStatusPollUtil.groupByInterval(interfaceIndexes,
					(NetworkObjectHolder.maxRepetitionCount) / 2).size();

			writeInLog(deviceConfig.getDeviceIp() + " oidRequestCount:" + oidRequestCount + ", bulkRequestCount:" + bulkRequestCount);
			writeInDebugLog(deviceConfig.getDeviceIp() + " collectStatusData for device : "
					+ deviceConfig.getDeviceIp() + ", oidRequestCount : " + oidRequestCount + ", bulkRequestCount : "
					+ bulkRequestCount);
			/*
			 * logging a message that if oid request count is carrying more value then using
			 * bulk method for polling.
			 */
			if (oidRequestCount > bulkRequestCount)
				writeInDebugLog(deviceConfig.getDeviceIp()
						+ " Oid request count is greater than bulk request count. So using bulk request method");
			else
				writeInDebugLog(deviceConfig.getDeviceIp()
						+ " Oid request count is lesser than bulk request count. So using oid request method");

			// Bulk runs only when it needs fewer requests; a tie goes to the get path.
			if (oidRequestCount > bulkRequestCount) {
				statusPollUsingSnmpBulk();
			} else {
				statusPollWithOids();
			}

			writeInDebugLog(deviceConfig.getDeviceIp() + " collectStatusData collected data for device : "
					+ deviceConfig.getDeviceIp() + ", data : " + currSnmpInterfacesData.toString()
					+ ", failedInterfaces: " + failedInterfaceIndexes.toString());
			// Hands over the filled map and starts a new one, so later polls by this instance
			// don't change the returned map.
			collectedData = currSnmpInterfacesData;
			// Clearing data in currSnmpInterfacesData.
			currSnmpInterfacesData = new HashMap<>();
			// Stores the flag per IP in a shared static map for other code to read.
			InterfaceStatusPollUtil.deviceIpVsPollFailedMap.put(getIpAddress(), hasPollFailed);
			return collectedData;
		} catch (Exception e) {
			writeInLog("Exception Occured in collectStatusData during the status data collection " + e);
			return null;
		}
	}

	/**
	 * Poll status of working interface of a network using oids.
	 */
	public void statusPollWithOids() {
		writeInLog(deviceConfig.getDeviceIp() + " statusPollWithOids method called.");
		if (doRequestServer) {
			writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollWithOids for device : "
					+ deviceConfig.getDeviceIp() + ", since doRequestServer is true using request server");
			statusPollUsingRequestServer();
			try {
				// A fixed 4-second wait gives the request pollers time to fill
				// SnmpInterfaceRequestPoller.allInterfaceStatusData. This method has no other
				// synchronization with them.
				Thread.sleep(4000);
			} catch (Exception e) {
				writeInLog("Exception Occured in statusPollWithOids during the sleep for device::"
						+ deviceConfig.getDeviceName() + "." + e);
			}
			// The entry stored for this IP at that moment becomes the current data, replacing
			// anything gathered before.
			currSnmpInterfacesData = SnmpInterfaceRequestPoller.allInterfaceStatusData
					.get(deviceConfig.getDeviceIp());
		} else {
			writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollWithOids for device : "
					+ deviceConfig.getDeviceIp() + ", since doRequestServer is false using snmp target");
			statusPollUsingTarget();
		}
		writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollWithOids for device : " + deviceConfig.getDeviceIp()
				+ ", failedInterace list : " + failedInterfaceIndexes.toString());
	}

	/**
	 * Collect status data of a network device using snmp request server.
	 */
	private void statusPollUsingRequestServer() {
		try {
			// getInterfaceIndex has already removed failed indexes, so they are not requested.
			int indexArray[] = getInterfaceIndex()
					.stream()
					.mapToInt(Integer::intValue)
					.toArray();
			writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingRequestServer for device : "
					+ deviceConfig.getDeviceIp() + ", indexArray : " + Arrays.toString(indexArray));

			/*
			 * Where ind1 represents index of existing interfaces array and ind2 represents
			 * index of current array.
			 */
			int ind1 = 0, ind2 = 0;

			// Used OID count per request.
			int usedOidCount = NetworkObjectHolder.maxOidPerFetch;

			/*
			 * Calculating interface per request, which is calculated dividing used oid
			 * count by number of requests per interface.
			 */
			int interfacePerRequest = usedOidCount / 2;

			/*
			 * Calculating number of request to be made, we are doing this with help of array
			 * length and interface per request.
			 */
			int noOfRequest = indexArray.length / interfacePerRequest;

			/*
			 * If there is any reminder we are going to increase request count value.
			 */
			if ((indexArray.length % ((NetworkObjectHolder.maxOidPerFetch) / 2)) != 0)
				noOfRequest++;

			writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingRequestServer for device : "
					+ deviceConfig.getDeviceIp() + ", noOfRequest : " + noOfRequest);

			// Example: maxOidPerFetch 20 and 23 indexes give 10 interfaces per request and 3
			// requests. The last array holds 6 OIDs followed by 14 null slots, because every array
			// is sized to usedOidCount.
			for (int i = 0; i < noOfRequest; i++) {
				String[] temp = new String[usedOidCount];
				/*
				 * Going until the request array is full or existing array index reaches the
				 * last index.
				 */
				while (true) {
					// ind1 carries over between requests, so each index is sent once. ind2 counts
					// the filled slots in the current array, two per interface.
					if (ind2 < (interfacePerRequest * 2) && ind1 != indexArray.length) {
						temp[ind2++] = (".1.3.6.1.2.1.2.2.1.7." + indexArray[ind1]);
						temp[ind2++] = (".1.3.6.1.2.1.2.2.1.8." + indexArray[ind1++]);
					} else
						break;
				}

				
				// Reset so the next request fills a new array from slot 0.
				ind2 = 0;

				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingRequestServer for device : "
						+ deviceConfig.getDeviceIp() + ", oid for request server poll : " + Arrays.toString(temp));
				initiateSnmpRequestServer(temp);
			}
		} catch (Exception e) {
			writeInLog(
					"Exception Occured in statusPollUsingRequestServer during the status data collection for device::"
							+ deviceConfig.getDeviceName() + "." + e);
		}
	}

	@Override
	public void initiateSnmpRequestServer(String oids[]) {
		// Builds a poller from this object's target, the OIDs and the device IP; the new object is
		// not kept.
		new SnmpInterfaceRequestPoller(target, oids, deviceConfig.getDeviceIp());
	}

	/**
	 * Collect status data of a network device using snmp target.
	 */
	private void statusPollUsingTarget() {
		writeInLog(deviceConfig.getDeviceIp() + " statusPollWithUsingTarget method called.");
		try {
			HashMap<Integer, SnmpInterface> response;

			/*
			 * Fetching interface index and polling status data.
			 */
			List<Integer> indexList = getInterfaceIndex();
			response = statusPollUsingOidsForIndexList(indexList);
			setCurrSnmpInterfacesData(response);
		} catch (Exception e) {
			writeInLog(
					"Exception Occured in statusPollUsingTarget during the status data collection for device::" + deviceConfig.getDeviceName() + "." + e);
		}
	}

	/**
	 * Collect status data of indexes from a network using oids.
	 * 
	 * @param indexList list of interface indexes for data collection.
	 * @return working interface data.
	 */
	private HashMap<Integer, SnmpInterface> statusPollUsingOidsForIndexList(List<Integer> indexList) {
		// Partial results collected before an exception are still returned.
		HashMap<Integer, SnmpInterface> snmpInterfaceHashMap = new HashMap<>();
		int i = 0;
		List<String> oids = new ArrayList<>();
		SnmpVarBind ans[];
		try {
			for (int index : indexList) {
				// Adds both status OIDs for the interface while the batch is under its interface
				// limit.
				if (i <= (NetworkObjectHolder.maxOidPerFetch / 2)) {
					oids.add(".1.3.6.1.2.1.2.2.1.7." + index);
					oids.add(".1.3.6.1.2.1.2.2.1.8." + index);
					i++;
				}

				// Sends the batch once it holds maxOidPerFetch/2 interfaces, or when the current
				// index equals the last value in the list. For example, maxOidPerFetch 4 with list
				// [5,6,7] sends [5,6] and then [7].
				if (i >= (NetworkObjectHolder.maxOidPerFetch / 2)
						|| index == indexList.get(indexList.size() - 1)) {
					writeInDebugLog(deviceConfig.getDeviceIp()
							+ " statusPollUsingOidsForIndexList for device : " + deviceConfig.getDeviceIp()
							+ ", oids : " + oids.toString());

					// Executing oids and fetching data.
					ans = snmpGetPollForArrayAsVarBind(oids.toArray(new String[oids.size()]));
					// No response for a whole batch sets hasPollFailed and queues the batch's
					// indexes for retry. Those interfaces are not marked failed.
					if (ans == null) {
						hasPollFailed = true;
						writeInLog(deviceConfig.getDeviceIp() + " statusPollUsingOidsForIndexList for device : "
								+ deviceConfig.getDeviceIp() + ", ans is null so trying to get the data for first time");
						writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingOidsForIndexList for device : "
								+ deviceConfig.getDeviceIp() + ", ans is null so adding the interfaces to retry map");
						// Each interface contributed two OIDs, so distinct collapses them back to
						// one index each.
						List<Integer> retryoids = oids.stream()
								.map(oid -> getIndexFromOid(oid, false))
								.distinct()
								.collect(Collectors.toList());
						interfaceIndexToRetry.addAll(retryoids);
					} else {
						writeInDebugLog(deviceConfig.getDeviceIp()
								+ " statusPollUsingOidsForIndexList for device : " + deviceConfig.getDeviceIp()
								+ ", oid : " + oids.toString() + ", ans : "
								+ InterfaceStatusPollUtil.toStringForVarBind(new SnmpVarBind[][] { ans }));
						try {
							// Pairs values by index: slot 0 from the .7 column and slot 1 from the
							// .8 column. Non-numeric values are skipped and leave their slot null.
							HashMap<Integer, Integer[]> responseMap = new HashMap<>();
							for (int j = 0; j < ans.length; j++) {
								if (ans[j].getVariable().toString().matches("\\d+")) {
									int ind = getIndexFromOid(ans[j].getObjectID().toString(), false);
									int temp = Integer.parseInt(ans[j].getVariable().toString().trim());
									if (ans[j].getObjectID().toString().startsWith(".1.3.6.1.2.1.2.2.1.7")) {
										if (!responseMap.containsKey(ind))
											responseMap.put(ind, new Integer[2]);
										responseMap.get(ind)[0] = temp;
									} else if (ans[j].getObjectID().toString().startsWith(".1.3.6.1.2.1.2.2.1.8")) {
										if (!responseMap.containsKey(ind))
											responseMap.put(ind, new Integer[2]);
										responseMap.get(ind)[1] = temp;
									}
								}
							}
							for (int interfaceIndex : responseMap.keySet()) {
								Integer[] ansData = responseMap.get(interfaceIndex);
								// Keeps an interface only when both values are present and
								// non-zero; {1, 2} is kept, while {1, null} or {0, 2} marks it
								// failed. An index whose values were both non-numeric never enters
								// responseMap, so it is neither kept nor marked failed.
								if (ansData[0] != null && ansData[0] != 0 && ansData[1] != null && ansData[1] != 0) {
									int admin = ansData[0];
									int oper = ansData[1];
									writeInDebugLog(deviceConfig.getDeviceIp()
											+ " statusPollUsingOidsForIndexList for device : " + deviceConfig.getDeviceIp()
											+ ", index : " + interfaceIndex + ", admin : " + admin + ", oper : " + oper);
									snmpInterfaceHashMap.put(interfaceIndex, new SnmpInterface(interfaceIndex, admin, oper));
								} else {
									writeInDebugLog(deviceConfig.getDeviceIp()
											+ " statusPollUsingOidsForIndexList for device : "
											+ deviceConfig.getDeviceIp() + ", ans is not valid for index : "
											+ interfaceIndex);
									if (!failedInterfaceIndexes.contains(interfaceIndex))
										failedInterfaceIndexes.add(interfaceIndex);
								}
							}
						} catch (Exception e) {
							writeInLog(
									"Exception Occured in statusPollUsingOidsForIndexList during the status data collection for device::"
											+ deviceConfig.getDeviceName() + ", for oid list::"
											+ oids.toString() + " " + e);
						}
					}

					// Resets the counter and starts a new OID list for the next batch.
					i = 0;
					oids = new ArrayList<>();
				}
			}
			// Stores the failed list per IP, so the constructor of a later instance for this
			// device reloads it.
			InterfaceStatusPollUtil.setFailedInterfacesIndex(deviceConfig.getDeviceIp(), failedInterfaceIndexes);
			return snmpInterfaceHashMap;
		} catch (Exception e) {
			writeInLog(
					"Exception Occured in statusPollUsingOidsForIndexList during the status data collection for device::"
							+ deviceConfig.getDeviceName() + ", for index list::" + indexList.toString()
							+ " " + e);
		}
		return snmpInterfaceHashMap;
	}

	/**
	 * Older bulk walk. It gets each start and repetition count from getStartIndexAndMaxRep and
	 * requests both status columns until the first column's last OID leaves its subtree. A null
	 * bulk result is retried once with snmpGetPollForOidWIthCount. Finally it keeps only indexes
	 * that getInterfaceIndex returns.
	 */
	@Deprecated
	public void statusPollUsingSnmpBulkOld() {
		try {
			List<Integer> index = getInterfaceIndex();
			/*
			 * If device's snmp version is 1, then getting status data using snmp get
			 * method.
			 */
			if (target.getSnmpVersion() != 0) {
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", interface index to poll using getBulk : " + index.toString());
				SnmpOID[] lastResponse;
				int noOfOid = 2;
				int interfaceCount = NetworkObjectHolder.maxRepetitionCount / noOfOid;

				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", old start index : " + 0 + ", old maxRep : " + interfaceCount);
				int[] startAndMaxRep = getStartIndexAndMaxRep((NetworkObjectHolder.maxRepetitionCount) / noOfOid, 0);
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", new start index : " + startAndMaxRep[1] + ", new maxRep : "
						+ startAndMaxRep[0]);

				interfaceCount = startAndMaxRep[0];
				String[] oids;

				// A start of 0 means the request begins at the column roots.
				if (startAndMaxRep[1] != 0)
					oids = new String[] { ".1.3.6.1.2.1.2.2.1.7." + startAndMaxRep[1],
							".1.3.6.1.2.1.2.2.1.8." + startAndMaxRep[1] };
				else
					oids = new String[] { ".1.3.6.1.2.1.2.2.1.7", ".1.3.6.1.2.1.2.2.1.8" };

				SnmpVarBind result[][] = snmpBulkPollForArray(oids, interfaceCount);
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", result : " + InterfaceStatusPollUtil.toStringForVarBind(result)
						+ ", for oid :" + Arrays.toString(oids));

				if (result != null && this.getTarget().getErrorCode() == 0) {
					lastResponse = new SnmpOID[] { result[0][result[0].length - 1].getObjectID(),
							result[1][result[0].length - 1].getObjectID() };

					writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
							+ deviceConfig.getDeviceIp() + ", starting oid for next poll : "
							+ Arrays.toString(lastResponse));

					// The walk continues while the first column's last OID is still inside that
					// column.
					if (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.7"), lastResponse[0])) {
						do {
							for (int i = 0; i < interfaceCount; i++) {

								if (("" + result[0][i].getVariable()).matches("\\d+")
										&& ("" + result[1][i].getVariable()).matches("\\d+")) {
									int ind = getIndexFromOid(result[0][i].getObjectID().toString(), false);
									int admin = Integer.parseInt(("" + result[0][i].getVariable()));
									int oper = Integer.parseInt(("" + result[1][i].getVariable()));
									updateCurrSnmpInterfacesData(ind, new SnmpInterface(ind, admin, oper));
								} else {
									if (result[0][i].getVariable().toString().equalsIgnoreCase("null") ||
												result[1][i].getVariable().toString().equalsIgnoreCase("null")) {
										int interfaceInd = getIndexFromOid(result[0][i].getObjectID().toString(),
												false);
										if (!failedInterfaceIndexes.contains(interfaceInd)) {
											failedInterfaceIndexes.add(interfaceInd);
										}
									}
								}
							}
							int nextstartIndex = getIndexFromOid(lastResponse[0].toString(), false);
							writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
									+ deviceConfig.getDeviceIp() + ", old start index : "
									+ nextstartIndex + ", old maxRep : " + ((NetworkObjectHolder.maxRepetitionCount)
									/ noOfOid));

							startAndMaxRep = getStartIndexAndMaxRep((NetworkObjectHolder.maxRepetitionCount)
									/ noOfOid, nextstartIndex);
							writeInDebugLog(deviceConfig.getDeviceIp()
									+ " statusPollUsingSnmpBulk for device : " + deviceConfig.getDeviceIp()
									+ ", new start index : " + startAndMaxRep[1] + ", new maxRep : "
									+ startAndMaxRep[0]);

							interfaceCount = startAndMaxRep[0];

							// If the adjusted start differs from where the last batch ended, the
							// request starts from the adjusted start; otherwise it resumes at the
							// last OIDs returned.
							if (startAndMaxRep[1] != getIndexFromOid(lastResponse[0].toString(), false))
								oids = new String[] { ".1.3.6.1.2.1.2.2.1.7." + startAndMaxRep[1],
										 ".1.3.6.1.2.1.2.2.1.8." + startAndMaxRep[1] };
							else
								 oids = new String[] { "" + lastResponse[0], "" + lastResponse[1]};
							result = snmpBulkPollForArray(oids, interfaceCount);
							if (result == null) {
								writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
										+ deviceConfig.getDeviceIp()
										+ ", result is null so trying to get the data for second time");
								String[] oid;
								if (startAndMaxRep[1] != getIndexFromOid(lastResponse[0].toString(), false))
									 oid = new String[] { ".1.3.6.1.2.1.2.2.1.7."
									 + startAndMaxRep[1], ".1.3.6.1.2.1.2.2.1.8."
									 + startAndMaxRep[1]};
								else
									 oid = new String[] { "" + lastResponse[0], "" + lastResponse[1]};
								 result = snmpGetPollForOidWIthCount(oid, interfaceCount,
								 0);
								// A second null result ends the walk and keeps what has been
								// collected so far.
								if (result == null) {
									writeInDebugLog(
											deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
													+ deviceConfig.getDeviceIp()
													+ ", result is null at second try so skipping the oids :"
													+ Arrays.toString(oid));
									break;
								}
							}

							writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
									+ deviceConfig.getDeviceIp() + ", repetition count :" + interfaceCount
									+ ", result : " + InterfaceStatusPollUtil.toStringForVarBind(result) + ", for oid :"
									+ Arrays.toString(oids));
							lastResponse = new SnmpOID[] { result[0][result[0].length - 1].getObjectID(),
									result[1][result[0].length - 1].getObjectID() };
						} while (SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.7"), lastResponse[0]));
					}
					if (!SnmpTarget.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.7"), lastResponse[0])) {
						writeInDebugLog(deviceConfig.getDeviceIp()
								+ " statusPollUsingSnmpBulk for device : " + deviceConfig.getDeviceIp()
								+ ", last response is not in subtree for device : " + deviceConfig.getDeviceIp()
								+ ", last response : " + Arrays.toString(lastResponse)
								+ ", starting oid for the poll : " + result[0][0].getObjectID().toString());
						for (int i = 0; i < interfaceCount && SnmpTarget
								.isInSubTree(new SnmpOID(".1.3.6.1.2.1.2.2.1.7"), result[0][i].getObjectID()); i++) {
							if (("" + result[0][i].getVariable()).matches("\\d+")
									&& ("" + result[1][i].getVariable()).matches("\\d+")) {
								int ind = getIndexFromOid(result[0][i].getObjectID().toString(), false);
								int admin = Integer.parseInt(("" + result[0][i].getVariable()));
								int oper = Integer.parseInt(("" + result[1][i].getVariable()));
								updateCurrSnmpInterfacesData(ind, new SnmpInterface(ind, admin, oper));
							} else {
								if (result[0][i].getVariable().toString().equalsIgnoreCase("null") ||
										result[1][i].getVariable().toString().equalsIgnoreCase("null")) {
									int interfaceInd = getIndexFromOid(result[0][i].getObjectID().toString(), false);
									if (!failedInterfaceIndexes.contains(interfaceInd)) {
										failedInterfaceIndexes.add(interfaceInd);
									}
								}
							}
						}
					}
				}
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", currSnmpInterfaceData is " + currSnmpInterfacesData.toString());
				HashMap<Integer, SnmpInterface> neededInterfaces = new HashMap<Integer, SnmpInterface>();
				// Filtering through getInterfaceIndex drops rows the walk returned for unmanaged
				// or failed interfaces.
				for (Integer i : getInterfaceIndex()) {
					if (getCurrSnmpInterfacesData().containsKey(i))
						neededInterfaces.put(i, getCurrSnmpInterfacesData().get(i));
				}
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp()
						+ ", neededInterfaces excluding the non active and unmanaged interfaces : "
						+ neededInterfaces.toString());
				setCurrSnmpInterfacesData(neededInterfaces);
			} else {
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp()
						+ ", snmp version is 1 so using get method instead of getBulk");
				statusPollWithOids();
			}
			InterfaceStatusPollUtil.setFailedInterfacesIndex(deviceConfig.getDeviceIp(), failedInterfaceIndexes);
		} catch (Exception e) {
			writeInLog("Exception Occured in statusPollUsingSnmpBulk during the status data collection for device::"
					+ deviceConfig.getDeviceName() + "." + e);
		}
	}

	/**
	 * Polls grouped indexes with one bulk request per group. Single-index groups use a plain get,
	 * and groups holding a failed index use batched gets. All results are gathered in currData
	 * before being copied into currSnmpInterfacesData.
	 */
	public void statusPollUsingSnmpBulk() {
		writeInLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk method called.");
		HashMap<Integer, SnmpInterface> currData = new HashMap<>();
		try {
			/*
			 * If device's snmp version is 1, then getting status data using snmp get
			 * method.
			 */
			if (target.getSnmpVersion() == 0) {
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", snmp version is 1 so using get method instead of getBulk");
				statusPollWithOids();
			} else {
				// Fetching interface indexes.
				List<Integer> indexes = getInterfaceIndex();
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", interface index to poll using getBulk : "
						+ indexes.toString());
				int noOfOid = 2;
				// Each row carries two OIDs, so a group holds half the repetition count; for
				// example, maxRepetitionCount 50 gives 25 interfaces per group.
				int interfaceCount = (NetworkObjectHolder.maxRepetitionCount) / noOfOid;

				// Grouping list of indexes based on maxRepetitionCount.
				HashMap<Integer, List<Integer>> groupedIndex = InterfaceStatusPollUtil.groupByInterval(indexes,
						interfaceCount);
				writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", groupedIndex : " + groupedIndex.toString());
				for (int key : groupedIndex.keySet()) {
					List<Integer> tempIndex = groupedIndex.get(key);
					try {
						writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for group poll in startIndex : " 
								+ (key * interfaceCount) + ", indexes are : " + tempIndex.toString());

						// A group with a single index is polled with a plain get request.
						if (tempIndex.size() == 1) {
							// A null result means snmpGetPollForIndex has already marked the index
							// failed, so nothing is stored.
							SnmpInterface snmpInterface = snmpGetPollForIndex(tempIndex.get(0));
							if (snmpInterface != null) {
								currData.put(tempIndex.get(0), snmpInterface);
							}
							continue;
						}

						/*
						 * Failed indexes are removed from tempIndex, and such a group is polled
						 * using oids instead of bulk.
						 */
						boolean hasFailedIndex = false;
						// Removal changes the group list itself, so the get path below only sees
						// the group's other indexes.
						for (int index : failedInterfaceIndexes) {
							if (tempIndex.contains(index)) {
								hasFailedIndex = true;
								tempIndex.remove((Integer) index);
							}
						}

						// Executing bulk request if the group has no failed index.
						if (!hasFailedIndex) {
							// The bulk request starts after index key*interfaceCount and asks for
							// interfaceCount rows from both columns. For example, key 2 with 25
							// per group starts after index 50.
							String[] oids = new String[] { ".1.3.6.1.2.1.2.2.1.7." + (key * interfaceCount),
									".1.3.6.1.2.1.2.2.1.8." + (key * interfaceCount) };
							writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
									+ deviceConfig.getDeviceIp() + ", oids for group poll : " + Arrays.toString(oids)
									+ ", max rep : 25");
							SnmpVarBind[][] result = snmpBulkPollForArray(oids, interfaceCount);
							// No response skips the whole group. Its indexes go to the retry list
							// and are not marked failed.
							if (result == null) {
								hasPollFailed = true;
								writeInLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk result is null for oids:"
										+ Arrays.toString(oids) + " in first try");
								writeInDebugLog(deviceConfig.getDeviceIp()
										+ " statusPollUsingSnmpBulk for device : " + deviceConfig.getDeviceIp()
										+ ", result is null so adding the interfaces to retry map");
								interfaceIndexToRetry.addAll(tempIndex);
								continue;
							}

							for (int i = 0; i < result[0].length; i++) {
								if (result[0][i].getVariable().toString().matches("\\d+")
										&& result[1][i].getVariable().toString().matches("\\d+")) {
									int ind = getIndexFromOid(result[0][i].getObjectID().toString(), false);
									// Rows for indexes outside the group are ignored, so a bulk
									// request that runs past the group's range doesn't add them.
									if (tempIndex.contains(ind)) {
										int admin = Integer.parseInt(("" + result[0][i].getVariable()));
										int oper = Integer.parseInt(("" + result[1][i].getVariable()));
										currData.put(ind, new SnmpInterface(ind, admin, oper));
									}
								} else {
									// Values rendered as "null" mark the index failed, even when
									// it belongs to another group. Other non-numeric values are
									// ignored.
									if (result[0][i].getVariable().toString().equalsIgnoreCase("null")
											|| result[1][i].getVariable().toString().equalsIgnoreCase("null")) {
										int index = getIndexFromOid(result[0][i].getObjectID().toString(), false);
										if (!failedInterfaceIndexes.contains(index)) {
											failedInterfaceIndexes.add(index);
										}
									}
								}
							}

							writeInDebugLog(deviceConfig.getDeviceIp() + " statusPollUsingSnmpBulk for device : "
									+ deviceConfig.getDeviceIp() + ", currSnmpInterfaceData after group poll in startIndex : "
									+ (key * interfaceCount) + " is "
									+ InterfaceStatusPollUtil.toStringForVarBind(result));
						} else {
							// Batched gets also store the updated failed list for this device IP.
							currData.putAll(statusPollUsingOidsForIndexList(tempIndex));
						}
					} catch (Exception e) {
						// A failure in one group is logged, and the loop moves on to the next
						// group.
						writeInLog(
								"Exception Occured in statusPollUsingSnmpBulk during the status data collection for device::"
										+ deviceConfig.getDeviceName() + ", for index::" + tempIndex.toString()
										+ ", exception : " + e);
					}
				}
				// Updating currSnmpInterfaceData
				setCurrSnmpInterfacesData(currData);

				writeInLog(deviceConfig.getDeviceIp() + "statusPollUsingSnmpBulk collected data:"
						+ currSnmpInterfacesData.toString() + ", failedInterfaceIndexes : "
						+ failedInterfaceIndexes.toString());
				writeInDebugLog(deviceConfig.getDeviceIp() + "statusPollUsingSnmpBulk for device : "
						+ deviceConfig.getDeviceIp() + ", status polled data is " + currSnmpInterfacesData.toString()
						+ ", failedInterfaceIndexes : " + failedInterfaceIndexes.toString());
			}
		} catch (Exception e) {
			writeInLog("Exception Occured in statusPollUsingSnmpBulk during the status data collection for device::"
					+ deviceConfig.getDeviceName() + "." + e);
		}
	}

	/**
	 * Static, so it can log without an instance; every line passes through SnmpLogger with
	 * LOGPREFIX.
	 */
	public static void writeInLog(String message) {
		SnmpLogger.log(LOGPREFIX + message);
	}

	/**
	 * Debug counterpart of writeInLog, sent to SnmpLogger.debugLog with the same prefix.
	 */
	public static void writeInDebugLog(String message) {
		SnmpLogger.debugLog(LOGPREFIX + message);
	}
}
