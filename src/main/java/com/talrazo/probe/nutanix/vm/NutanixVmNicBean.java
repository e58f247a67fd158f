package com.talrazo.probe.nutanix.vm;

/**
 * One virtual NIC of a VM, copied field by field into the formatter's VmNic. cid starts empty, like NutanixVmVirtualDiskBean.
 */
public class NutanixVmNicBean {

	private String cid = "";
	private String uuid;
	private String portName;
	private String adapterType;
	private String macAddress;
	private int vlanId;
	private double rxRate;
	private double txRate;
	private long rxPkts;
	private long txPkts;
	private long droppedRxPkts;
	private long droppedTxPkts;
	private long errorRxPkts;
	private long errorTxPkts;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getAdapterType() {
		return adapterType;
	}

	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public int getVlanId() {
		return vlanId;
	}

	public void setVlanId(int vlanId) {
		this.vlanId = vlanId;
	}

	public double getRxRate() {
		return rxRate;
	}

	public void setRxRate(double rxRate) {
		this.rxRate = rxRate;
	}

	public double getTxRate() {
		return txRate;
	}

	public void setTxRate(double txRate) {
		this.txRate = txRate;
	}

	public long getRxPkts() {
		return rxPkts;
	}

	public void setRxPkts(long rxPkts) {
		this.rxPkts = rxPkts;
	}

	public long getTxPkts() {
		return txPkts;
	}

	public void setTxPkts(long txPkts) {
		this.txPkts = txPkts;
	}

	public long getDroppedRxPkts() {
		return droppedRxPkts;
	}

	public void setDroppedRxPkts(long droppedRxPkts) {
		this.droppedRxPkts = droppedRxPkts;
	}

	public long getDroppedTxPkts() {
		return droppedTxPkts;
	}

	public void setDroppedTxPkts(long droppedTxPkts) {
		this.droppedTxPkts = droppedTxPkts;
	}

	public long getErrorRxPkts() {
		return errorRxPkts;
	}

	public void setErrorRxPkts(long errorRxPkts) {
		this.errorRxPkts = errorRxPkts;
	}

	public long getErrorTxPkts() {
		return errorTxPkts;
	}

	public void setErrorTxPkts(long errorTxPkts) {
		this.errorTxPkts = errorTxPkts;
	}
}
