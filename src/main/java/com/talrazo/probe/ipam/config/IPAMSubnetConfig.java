/*
 * Holds one subnet's settings parsed from a JSON object. The constructor leaves the subnet id and
 * snapshot id unset, and they are filled in later through setters. subnet_address_cidr,
 * subnet_name, subnet_address, cidr and managed are required and throw JSONException when missing.
 * The other keys fall back to defaults. getSubnetId and getSnapshotId return an empty string
 * instead of null, so callers can test isEmpty to find an id that has not been resolved yet.
 */
package com.talrazo.probe.ipam.config;

import com.talrazo.probe.ipam.util.IPAMUtil;

import java.util.Objects;

import org.json.JSONObject;

public class IPAMSubnetConfig {
	
	private String subnetId;
	
	private String snapshotId;
	
	private String subnetName;
	
	private String address;
	
	private Long ipAddrInLong;
	
	private String subnetAddrCidr;
	
	private String vLanName;
	
	private String location;
	
	private Boolean managed;
	
	/**
	 * Defaults to 60. IPAMDataCollector divides it by 60 to get a period in hours.
	 */
	private Integer pollInterval;
	
	private int cidr;
	
	private String s247Id;
	
	private String desc;
	
	
	public String getSubnetId() {
		return Objects.requireNonNullElse(subnetId, "");
	}

	public String getSnapshotId() {
		return Objects.requireNonNullElse(snapshotId, "");
	}
	
	public String getSubnetName() {
		return subnetName;
	}

	public String getAddress() {
		return address;
	}

	public Long getIpAddrInLong() {
		return ipAddrInLong;
	}

	public String getSubnetAddrCidr() {
		return subnetAddrCidr;
	}

	public Boolean isManaged() {
		return managed;
	}

	public Integer getPollInterval() {
		return pollInterval;
	}

	public int getCidr() {
		return cidr;
	}

	public String getS247Id() {
		return s247Id;
	}

	public String getvLanName() {
		return vLanName;
	}

	public String getLocation() {
		return location;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public void setSubnetId(String subnetId) {
		this.subnetId = subnetId;
	}

	public void setSnapshotId(String snapshotId) {
		this.snapshotId = snapshotId;
	}

	public void setManaged(Boolean managed) {
		this.managed = managed;
	}

	public IPAMSubnetConfig(JSONObject config) {
		this.subnetAddrCidr = config.getString("subnet_address_cidr");
		this.subnetName = config.getString("subnet_name");
		this.address = config.getString("subnet_address");
		// The fallback IPAMUtil.getIpInLong(address) is computed before optLong looks up the key,
		// so it runs even when the key is present.
		this.ipAddrInLong = config.optLong("ipaddress_in_long", IPAMUtil.getIpInLong(this.address));
		this.vLanName = config.optString("vlan_name", "");
		this.location = config.optString("location", "");
		this.cidr = config.getInt("cidr");
		this.s247Id = config.optString("s247Id","S247NEW");
		this.managed = config.getBoolean("managed");
		this.pollInterval = config.optInt("poll_interval",60);
		this.desc = config.optString("desc", "");
		
	}
	
	@Override
	public String toString() {
		// The name prefix is dropped when the name is empty. The ids are read from the fields
		// directly, so before the setters run they print as "null".
		return "[" + (!this.subnetName.isEmpty() ? this.subnetName + " - " : "") + this.subnetAddrCidr + " | Subnet ID - " + this.subnetId + " | Snapshot ID - " + this.snapshotId + "]";
	}
}
