package com.talrazo.poller.vmware.virtualmachine;

/**
 * Disk metrics of a virtual machine, the value type of VMPerformanceDetails.diskDetails. Nothing
 * fills that map yet, so the class has no members.
 */
class DiskMetrics {
}
