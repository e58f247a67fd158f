/*
 * Holds the fields of one vSphere task in plain form so Gson can serialize a list of them. The
 * collector fills most fields from a TaskInfo through the mapping in MetricsUtil. It then sets the
 * description label and summary itself, by matching descriptionId against the task manager's
 * method descriptions.
 */
package com.talrazo.poller.vmware.metrics.task;

public class VMwareTaskInfoBean {
	private String key;
	private String name;
	private String state;
	private String entityName;
	private String rootTaskKey;
	private String parentTaskKey;
	/**
	 * The collector looks this key up among the task manager's ElementDescription entries; on a
	 * match it copies that entry's label and summary into descLabel and descSummary.
	 */
	private String descriptionId;
	/**
	 * Left as the mapping set it when no description key equals descriptionId, or when the
	 * descriptions could not be fetched.
	 */
	private String descLabel;
	private String descSummary;
	private String taskClass;
	
	private int eventChainId;
	private int progress;
	private int timeZoneOffset;
	
	/**
	 * The time fields hold milliseconds as long values, which Gson writes as plain numbers.
	 */
	private long startTimeInMillis;
	private long queueTimeInMillis;
	private long completeTimeInMillis;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public String getRootTaskKey() {
		return rootTaskKey;
	}
	public void setRootTaskKey(String rootTaskKey) {
		this.rootTaskKey = rootTaskKey;
	}
	public String getParentTaskKey() {
		return parentTaskKey;
	}
	public void setParentTaskKey(String parentTaskKey) {
		this.parentTaskKey = parentTaskKey;
	}
	public String getDescriptionId() {
		return descriptionId;
	}
	public void setDescriptionId(String descriptionId) {
		this.descriptionId = descriptionId;
	}
	public String getDescLabel() {
		return descLabel;
	}
	public void setDescLabel(String descName) {
		this.descLabel = descName;
	}
	public String getDescSummary() {
		return descSummary;
	}
	public void setDescSummary(String descSummary) {
		this.descSummary = descSummary;
	}
	public String getTaskClass() {
		return taskClass;
	}
	public void setTaskClass(String taskClass) {
		this.taskClass = taskClass;
	}
	public int getEventChainId() {
		return eventChainId;
	}
	public void setEventChainId(int eventChainId) {
		this.eventChainId = eventChainId;
	}
	public int getProgress() {
		return progress;
	}
	public void setProgress(int progress) {
		this.progress = progress;
	}
	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}
	public void setTimeZoneOffset(int timeZoneOffset) {
		this.timeZoneOffset = timeZoneOffset;
	}
	public long getStartTimeInMillis() {
		return startTimeInMillis;
	}
	public void setStartTimeInMillis(long startTimeInMillis) {
		this.startTimeInMillis = startTimeInMillis;
	}
	public long getQueueTimeInMillis() {
		return queueTimeInMillis;
	}
	public void setQueueTimeInMillis(long queueTimeInMillis) {
		this.queueTimeInMillis = queueTimeInMillis;
	}
	public long getCompleteTimeInMillis() {
		return completeTimeInMillis;
	}
	public void setCompleteTimeInMillis(long completeTimeInMillis) {
		this.completeTimeInMillis = completeTimeInMillis;
	}

}
