/*
 * Checks that a device reports every stack performance monitor, and classifies devices as Cisco
 * switches. A shared concurrent map counts validations per device name; once a device has more
 * than three, validation is skipped and success returned, and removeFromStackPerfmonsValidatedList
 * clears the count so checks resume.
 */
package com.talrazo.probe.network.stack;

import com.manageengine.eum.util.EUMLog;

import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class SwitchStackUtil {

	private static ConcurrentHashMap<String, Integer> stackPerfMonsValidation = new ConcurrentHashMap<String, Integer>();
	
		/**
		 * Returns false when any name in stackPdNames is missing, true otherwise, and the count
		 * rises even after a failure. Trace: counts 0 to 3 lead to a real check, the fourth check
		 * raises the count to 4, and every later call skips.
		 */
		public static boolean validateStackPerfMons(String deviceName, HashSet<String> perfMonsPresent) {
			boolean isSuccess = true;
	    	if(deviceName == null) {
		    	return isSuccess;
		    }
		    try {
		    	if(stackPerfMonsValidation.containsKey(deviceName) && stackPerfMonsValidation.get(deviceName) > 3) {
		    		// If already validated more than 3 times for this device, then skip stack perfmon validation.
		    		return isSuccess;
		    	}
		    	for(String policyName : SwitchStackConstants.stackPdNames) { 
		            if(!perfMonsPresent.contains(policyName)) {
		            	isSuccess = false;
		            	break;
		            }
		        }
		    	stackPerfMonsValidation.put(deviceName, stackPerfMonsValidation.getOrDefault(deviceName, 0)+1);
		    } catch(Exception e) {
		    	EUMLog.log("NETWORK", "[Stack Util] : Exception in validateStackPerfMons : "+perfMonsPresent);
		    	e.printStackTrace();
		    }
		    return isSuccess;
		  }
		
		public static void removeFromStackPerfmonsValidatedList(String deviceName) {
			if(deviceName != null) {
				stackPerfMonsValidation.remove(deviceName);
			}
		}

		public static boolean isCiscoStackSwitch(JSONObject deviceDetails) {
			try {
				String category = deviceDetails.optString("category");
				String vendor = deviceDetails.optString("vendorName");
				// optString gives an empty string for a missing key, so a device without category
				// or vendor is rejected.
				if(!category.equalsIgnoreCase("Switch") || !vendor.equalsIgnoreCase("Cisco")) {
					return false;
				}
			} catch(Exception e) {
				EUMLog.log("NETWORK", "[Stack Util] : Exception in isCiscoStackSwitch : "+deviceDetails);
				e.printStackTrace();
				return false;
			}
			return true;
		}
}
