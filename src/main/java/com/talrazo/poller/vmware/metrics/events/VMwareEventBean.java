package com.talrazo.poller.vmware.metrics.events;

/**
 * One vSphere event as reported to the server (serialised by Gson). The event class is the vSphere
 * event type, e.g. "VmPoweredOnEvent", matched against the EventManager descriptions to set the
 * category (0 error, 1 warning, 2 info, 3 user, 4 unknown) and its type name.
 */
public class VMwareEventBean {

	private int key;
	private int chainId;
	private String eventClass;
	private String userName;
	private String entityName;
	private String message;
	private long createdTimeInMillis;
	private int category = 4;
	private String type = "Unknown";

	public int getKey() {
		return key;
	}

	public void setKey(int key) {
		this.key = key;
	}

	public int getChainId() {
		return chainId;
	}

	public void setChainId(int chainId) {
		this.chainId = chainId;
	}

	public String getEventClass() {
		return eventClass;
	}

	public void setEventClass(String eventClass) {
		this.eventClass = eventClass;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getCreatedTimeInMillis() {
		return createdTimeInMillis;
	}

	public void setCreatedTimeInMillis(long createdTimeInMillis) {
		this.createdTimeInMillis = createdTimeInMillis;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
