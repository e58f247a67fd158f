/*
 * Stands in for com.vmware.vim25.TaskInfo of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import javax.xml.datatype.XMLGregorianCalendar;

public class TaskInfo extends DynamicData {

    protected String key;
    protected ManagedObjectReference task;
    protected String name;
    protected String descriptionId;
    protected ManagedObjectReference entity;
    protected String entityName;
    protected TaskInfoState state;
    protected Object result;
    protected XMLGregorianCalendar queueTime;
    protected XMLGregorianCalendar startTime;
    protected XMLGregorianCalendar completeTime;
    protected int eventChainId;
    protected Integer progress;
    protected String rootTaskKey;
    protected String parentTaskKey;

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public void setTask(ManagedObjectReference value) {
        this.task = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String value) {
        this.descriptionId = value;
    }

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String value) {
        this.entityName = value;
    }

    public TaskInfoState getState() {
        return state;
    }

    public void setState(TaskInfoState value) {
        this.state = value;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object value) {
        this.result = value;
    }

    public XMLGregorianCalendar getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(XMLGregorianCalendar value) {
        this.queueTime = value;
    }

    public XMLGregorianCalendar getStartTime() {
        return startTime;
    }

    public void setStartTime(XMLGregorianCalendar value) {
        this.startTime = value;
    }

    public XMLGregorianCalendar getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(XMLGregorianCalendar value) {
        this.completeTime = value;
    }

    public int getEventChainId() {
        return eventChainId;
    }

    public void setEventChainId(int value) {
        this.eventChainId = value;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer value) {
        this.progress = value;
    }

    public String getRootTaskKey() {
        return rootTaskKey;
    }

    public void setRootTaskKey(String value) {
        this.rootTaskKey = value;
    }

    public String getParentTaskKey() {
        return parentTaskKey;
    }

    public void setParentTaskKey(String value) {
        this.parentTaskKey = value;
    }
}
