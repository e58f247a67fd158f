package com.talrazo.poller.vmware.virtualmachine;

import com.vmware.vim25.VirtualMachineToolsStatus;

/**
 * Virtual machine helpers shared with the ESX host collector: the VMware Tools state of a guest as
 * the numeric codes of the VirtualMachine child rows ("0" when unknown).
 */
public class VirtualMachineVMwareSDKDataCollector {

	/**
	 * toolsNotInstalled 1, toolsNotRunning 2, toolsOld 3, toolsOk 4.
	 */
	public static String getVMToolsStatus(VirtualMachineToolsStatus toolsStatus) {
		switch (toolsStatus) {
			case TOOLS_NOT_INSTALLED:
				return "1";
			case TOOLS_NOT_RUNNING:
				return "2";
			case TOOLS_OLD:
				return "3";
			case TOOLS_OK:
				return "4";
			default:
				return "0";
		}
	}

	/**
	 * guestToolsNotRunning 1, guestToolsRunning 2, guestToolsExecutingScripts 3.
	 */
	public static String getVMToolsRunningStatus(String toolsRunningStatus) {
		switch (toolsRunningStatus) {
			case "guestToolsNotRunning":
				return "1";
			case "guestToolsRunning":
				return "2";
			case "guestToolsExecutingScripts":
				return "3";
			default:
				return "0";
		}
	}
}
