/*
 * Setter contract for one monitor's collection settings; an implementation may ignore values, as
 * the ESX one does for entity name and collection time.
 */
package com.talrazo.poller.vmware.metrics;

import com.manageengine.eum.vservers.VMCredential;

public interface Configuration {

	void setVMCredential(VMCredential credential);
	void setEntityName(String entityName);
	void setAvailability(int availability);
	void setIsDiscovery(boolean isDiscovery);
	void setPollInterval(int pollInterval);
	void setCollectionTime(long currentTimeMillis);
	void setXmlResponse(String xmlResponse);
	
}
