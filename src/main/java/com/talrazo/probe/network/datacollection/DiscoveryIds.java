/*
 * Records a discovery rule id, zuid and tags with their creation time; removeExpiredIds drops
 * entries from the shared NetworkObjectHolder.discoveryIds map once they are over 15 minutes old.
 */
package com.talrazo.probe.network.datacollection;

import com.talrazo.probe.network.startup.NetworkObjectHolder;

public class DiscoveryIds
{
	public Long ruleId;
	public String zuid;
	public String tags;
	
	Long time = System.currentTimeMillis();

	public DiscoveryIds() {
		
	}

	public DiscoveryIds(Long ruleId, String zuid, String tags) {
		// A non-positive ruleId leaves the field null.
		if(ruleId > 0) {
			this.ruleId = ruleId;
		}
		if(zuid != null) {
			this.zuid = zuid;
		}
		if(tags != null) {
			this.tags = tags;
		}
	}
	
	
	public static void removeExpiredIds(){
		Long timeLimit = System.currentTimeMillis() - 900000L; // 15 minutes older
    	NetworkObjectHolder.discoveryIds.entrySet().removeIf(entry -> {
    		if(entry.getValue().time<timeLimit) {
    			return true;
    		}
    		return false;
        });
	}
}
