// Stand-in for the agent core's DiscoveryInterface: what a monitor collector implements.
package com.manageengine.eum.agent.dcframework.dcinterfaces;

import java.util.HashMap;
import java.util.Hashtable;

public interface DiscoveryInterface {

	HashMap discover(Hashtable config);

	HashMap startDatacollection(Hashtable config);
}
