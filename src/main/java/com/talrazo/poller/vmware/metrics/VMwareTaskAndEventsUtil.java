/*
 * Loading this class starts one background thread that runs VMwareTaskAndEventsManager's endless
 * polling loop.
 */
package com.talrazo.poller.vmware.metrics;

public class VMwareTaskAndEventsUtil{
	
	private static Thread taskAndEventsCollection = new Thread(new VMwareTaskAndEventsManager());

	static {		
		taskAndEventsCollection.setName("VMwareTaskAndEventsManager");
		taskAndEventsCollection.start();
	}
}
