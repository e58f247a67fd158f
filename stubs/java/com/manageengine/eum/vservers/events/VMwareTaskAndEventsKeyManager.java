// Stand-in for the agent core's VMwareTaskAndEventsKeyManager: monitors registered for task-and-events collection and their latest results.
package com.manageengine.eum.vservers.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VMwareTaskAndEventsKeyManager {

	public static final Map<VMwareTaskAndEventsKey, VMwareTaskAndEventsConfigurationBean> TASKANDEVENTS_KEYVSCONFIG = new ConcurrentHashMap<>();
	/** A run that failed stores null, so this map allows null values. */
	public static final Map<VMwareTaskAndEventsKey, HashMap<String, String>> TASKANDEVENTS_KEYVSRESULTS = Collections.synchronizedMap(new HashMap<>());
}
