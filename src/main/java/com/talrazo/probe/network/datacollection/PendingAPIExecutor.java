/*
 * Replays API requests queued as JSON objects in NetworkObjectHolder.pendingAPIRequests, each
 * holding url, method and params. executePendingAPIs drains the queue only while the module is up,
 * and stops at the first request that fails. If anything is left, it schedules a new
 * PendingAPIExecutor after 180000 ms (3 minutes). The shared isPendingAPIExecutorScheduled flag
 * keeps to one such chain at a time.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.Map;

import org.json.JSONObject;

public class PendingAPIExecutor implements Runnable {

	/**
	 * True only when the scheduler calls run(). It separates a scheduled run, which may extend or
	 * end the chain, from a direct call.
	 */
	private boolean isScheduled = false;

	public PendingAPIExecutor() {
	}

	public void executePendingAPIs() {
		
		try {
			if (NetworkObjectHolder.getModuleStatus()) {
				while (!NetworkObjectHolder.pendingAPIRequests.isEmpty()) {
					// The entry is removed before it is replayed, and this loop does not put it
					// back when the replay fails.
					JSONObject pendingAPIObj = NetworkObjectHolder.pendingAPIRequests.poll();
					String url = null, method = null;
					Map<String, String> params = null;
					if (pendingAPIObj.has("url")) {
						url = pendingAPIObj.getString("url");
					}

					if (pendingAPIObj.has("method")) {
						method = pendingAPIObj.getString("method");
					}

					if (pendingAPIObj.has("params")) {
						params = NetUtils.jsonToMap(pendingAPIObj.getJSONObject("params"));
					}
					EUMLog.log("NETWORK","[Pending API Executor] : Executing Pending API : " + url);
					RestAPIClient client = new RestAPIClient(18, false, true);
					boolean status = client.executePendingAPI(url, method, params);
					if(!status) {
						break;
					}
				}
			}
			
			// A run is scheduled only if items remain and either no chain exists or this is the
			// scheduled run continuing its own chain. A direct call made while a chain is active
			// therefore adds no duplicate task.
			if (!NetworkObjectHolder.pendingAPIRequests.isEmpty() && (!NetworkObjectHolder.isPendingAPIExecutorScheduled || isScheduled)) {
				NetworkObjectHolder.getScheduler().scheduleTask(new PendingAPIExecutor(), 180000L, 0L);
				NetworkObjectHolder.isPendingAPIExecutorScheduled = true;
			} else {
				// Only a scheduled run that finds the queue empty clears the flag, which ends the
				// chain.
				if (NetworkObjectHolder.pendingAPIRequests.isEmpty() && isScheduled) {
					NetworkObjectHolder.isPendingAPIExecutorScheduled = false;
				}
			}
		}catch (Exception e) {
			EUMLog.log("NETWORK", "[Pending API Executor] : Exception while executing to Pending API Requests");
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		isScheduled = true;
		executePendingAPIs();

	}

	/**
	 * The params map is stored as a JSON object. executePendingAPIs turns it back into a map
	 * through NetUtils.jsonToMap.
	 */
	public static void addToPendingAPIs(String url, String method, Map<String, String> params) {
		try {
			JSONObject pendingAPIObj = new JSONObject();
			pendingAPIObj.put("url", url);
			pendingAPIObj.put("method", method);
			pendingAPIObj.put("params", params);
			NetworkObjectHolder.pendingAPIRequests.add(pendingAPIObj);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Pending API Executor] : Exception while adding to Pending API Requests : url - " + url);
		}
	}

}
