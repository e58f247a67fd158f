/*
 * Plain holder for one job's mid, name, uuid, ct and type, with a getter and setter per field and
 * no validation.
 */
package com.talrazo.probe.veeam.enterprisemanager;

public class VeeamEnterpriseJobDCBean {

	private String mid;
	private String jobName;
	private String uuid;
	/**
	 * Kept as a String here, whereas the manager bean stores ct as a long.
	 */
	private String ct;
	private String jobType;
	public String getMid() {
		return mid;
	}
	public String getJobName() {
		return jobName;
	}
	public String getUuid() {
		return uuid;
	}
	public String getJobType() {
		return jobType;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	public void setJobType(String jobType) {
		this.jobType = jobType;
	}
	public String getCt() {
		return ct;
	}
	public void setCt(String ct) {
		this.ct = ct;
	}
	
	
}
