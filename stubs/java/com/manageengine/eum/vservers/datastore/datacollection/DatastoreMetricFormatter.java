// Stand-in for the agent core's DatastoreMetricFormatter.
package com.manageengine.eum.vservers.datastore.datacollection;

public class DatastoreMetricFormatter {

	/** Number of attributes of a datastore's VirtualMachine child resource row. */
	public static final int DATASTORE_CHILD_RESOURCE_ATTRIBUTE_COUNT = 17;
}
