/*
 * Collects fixed strings for VMware data collection: dotted property paths on managed objects, and
 * performance counter names in group.name.ROLLUP form, plus a connection limit and config-map
 * keys. The top-level counter constants are reused inside the nested per-object classes. Each
 * nested class pairs a full property set with a reduced uptime set that keeps only identity and
 * status properties. Interface fields are implicitly public static final and nested classes
 * implicitly public static, so every field is a shared static value reached as
 * VMwareSDKDataCollectionConstants.Nested.FIELD.
 */
package com.talrazo.poller.vmware.util;

public interface VMwareSDKDataCollectionConstants {

    public int MAX_CONNECTIONS = 20;
    /**
     * Key under which a config Hashtable carries the managed object id string;
     * VMwareUtil.fetchMorFromConfig(config, type) and isMORChanged read it, and an empty value is
     * treated as absent.
     */
    public String MOR_ID = "morId";
    public String IS_MOR_CHANGED = "isMORChanged";

    /**
     * Counter names follow group.name.ROLLUP, e.g. mem.usage with rollup AVERAGE; the public
     * static modifiers are redundant in an interface, so these behave like the unmodified fields
     * below.
     */
    public static String MEMORY_USAGE_AVERAGE = "mem.usage.AVERAGE";
    public static String MEMORY_CONSUMED_AVERAGE = "mem.consumed.AVERAGE";
    public static String MEMORY_ACTIVE_AVERAGE = "mem.active.AVERAGE";
    public static String MEMORY_OVERHEAD_AVERAGE = "mem.overhead.AVERAGE";
    public static String MEMORY_RESERVED_CAPACITY_AVERAGE = "mem.reservedCapacity.AVERAGE";
    public static String MEMORY_SHARED_AVERAGE = "mem.shared.AVERAGE";
    public static String MEMORY_GRANTED_AVERAGE = "mem.granted.AVERAGE";
    public static String MEMORY_SWAP_USED_AVERAGE = "mem.swapused.AVERAGE";
    public static String MEMORY_HEAP_AVERAGE = "mem.heap.AVERAGE";
    public static String MEMORY_SYSTEMUSAGE_AVERAGE = "mem.sysUsage.AVERAGE";
    public static String DISK_USAGE_AVERAGE = "disk.usage.AVERAGE";
    public static String NET_USAGE_AVERAGE = "net.usage.AVERAGE";
    public static String CPU_USAGE_MHZ_AVERAGE = "cpu.usagemhz.AVERAGE";

    /**
     * Property paths rather than counters; both sit in ESX_METRICS and ESX_METRICS_EXCLUDING_VMS,
     * in opposite order.
     */
    public String CONFIG_NETWORK_PNIC = "config.network.pnic";
    public String CONFIG_NETWORK_VNIC = "config.network.vnic";

    /**
     * No modifiers, yet still public static final by interface rules, so these are as visible as
     * the explicitly public constants.
     */
    String CPU_USED_SUMMATION = "cpu.used.SUMMATION";
    String CPU_DEMAND_AVERAGE = "cpu.demand.AVERAGE";

    String MEMORY_VMMEMCTL_AVERAGE = "mem.vmmemctl.AVERAGE";

    public String CPU_USAGE_AVERAGE = "cpu.usage.AVERAGE";
    public String CPU_READY_SUMMATION = "cpu.ready.SUMMATION";
    public String CPU_WAIT_SUMMATION = "cpu.wait.SUMMATION";

    public String MEMORY_SWAPPED_AVERAGE = "mem.swapped.AVERAGE";

    /**
     * Inside these nested classes, unqualified names such as MEMORY_USAGE_AVERAGE resolve to the
     * enclosing interface's constants, so renaming one updates every array that uses it.
     */
    class VMwareESX {

        /**
         * Uptime variant that is ESX_UPTIME_METRICS plus datastore: identity, datastore links and
         * runtime state only.
         */
        public static final String[] ESX_UPTIME_METRICS_EXCLUDING_VMS = {"name", "summary.hardware.uuid", "datastore", "runtime"};
        /**
         * Full host property set; it differs from ESX_METRICS_EXCLUDING_VMS only by adding the vm
         * list and systemResources.config.memoryAllocation and by the pnic/vnic order, so a
         * property added here does not reach the excluding-VMs set by itself.
         */
        public static final String[] ESX_METRICS = {"name", "summary.hardware.cpuMhz", "summary.config.product.vendor", "summary.config.product.version", "summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel", "summary.hardware.numCpuCores", "summary.hardware.uuid", "summary.hardware.memorySize", "summary.quickStats.uptime", "summary.config.product.build", "vm", "datastore", VMwareSDKDataCollectionConstants.CONFIG_NETWORK_PNIC, VMwareSDKDataCollectionConstants.CONFIG_NETWORK_VNIC, "runtime", "systemResources.config.memoryAllocation"};
        public static final String[] ESX_METRICS_EXCLUDING_VMS = {"name", "summary.hardware.cpuMhz", "summary.config.product.vendor", "summary.config.product.version", "summary.hardware.vendor", "summary.hardware.model", "summary.hardware.cpuModel", "summary.hardware.numCpuCores", "summary.hardware.uuid", "summary.hardware.memorySize", "summary.quickStats.uptime", "summary.config.product.build", "datastore", VMwareSDKDataCollectionConstants.CONFIG_NETWORK_VNIC, VMwareSDKDataCollectionConstants.CONFIG_NETWORK_PNIC, "runtime"};
        public static final String[] ESX_UPTIME_METRICS = {"name", "summary.hardware.uuid", "runtime"};

        /**
         * Host counters mix shared constants with literals; literals such as net.received.AVERAGE
         * are repeated in VMwareVM.VMWARE_VM_PERFORMANCE_METRICS, so renaming such a counter means
         * editing both lists. Unlike the VM list, this one carries cpu.idle, heap, system usage
         * and disk latency counters.
         */
        public static final String[] VMWARE_ESX_PERFORMANCE_METRICS = {MEMORY_USAGE_AVERAGE, MEMORY_CONSUMED_AVERAGE, MEMORY_ACTIVE_AVERAGE, MEMORY_OVERHEAD_AVERAGE, MEMORY_RESERVED_CAPACITY_AVERAGE, MEMORY_SHARED_AVERAGE, MEMORY_GRANTED_AVERAGE, MEMORY_SWAP_USED_AVERAGE, MEMORY_HEAP_AVERAGE, MEMORY_SYSTEMUSAGE_AVERAGE, MEMORY_VMMEMCTL_AVERAGE, CPU_USED_SUMMATION, CPU_DEMAND_AVERAGE, CPU_USAGE_MHZ_AVERAGE, DISK_USAGE_AVERAGE, NET_USAGE_AVERAGE, CPU_USAGE_AVERAGE, "cpu.idle.SUMMATION", "net.received.AVERAGE", "net.transmitted.AVERAGE", "net.packetsRx.SUMMATION", "net.packetsTx.SUMMATION", "disk.read.AVERAGE", "disk.write.AVERAGE", "disk.numberRead.SUMMATION", "disk.numberWrite.SUMMATION", "disk.totalReadLatency.AVERAGE", "disk.totalWriteLatency.AVERAGE", "disk.commandsAborted.SUMMATION", "disk.busResets.SUMMATION"};

        /**
         * Same string as the last entry of ESX_METRICS, and absent from ESX_METRICS_EXCLUDING_VMS
         * and both uptime sets.
         */
        public static final String MEMORY_UPPER_LIMIT = "systemResources.config.memoryAllocation";

    }

    class ESXHardware {

        /**
         * Whole config, hardware and runtime objects are requested rather than sub-paths; the
         * uptime set drops config and hardware.
         */
        public static final String[] HARDWARE_METRICS = {"name", "config", "hardware", "runtime"};
        public static final String[] HARDWARE_UPTIME_METRICS = {"name", "runtime"};

    }

    class VMwareVM {

        /**
         * The reservation, max memory and CPU demand paths here are literals equal to
         * RESERVED_MEMORY, MAX_MEMORY_LIMIT and CPU_DEMAND below, so the constants and this array
         * must change together.
         */
        public static final String[] VM_METRICS = {"name", "summary.guest", "summary.config.vmPathName", "config.guestFullName", "guest.net", "guest.disk", "datastore", "summary.runtime", "summary.quickStats.uptimeSeconds", "summary.runtime.bootTime", "summary.config.vmPathName", "summary.config.annotation", "summary.config.numCpu", "summary.config.memorySizeMB", "summary.config.numVirtualDisks", "summary.config.memoryReservation", "summary.runtime.maxMemoryUsage", "summary.quickStats.overallCpuDemand", "guest", "config.uuid"};
        public static final String[] VM_UPTIME_METRICS = {"name", "summary.runtime", "config.uuid"};

        /**
         * VM counter set: adds cpu.ready, cpu.wait and mem.swapped, which the host list lacks, and
         * carries no latency counters.
         */
        public static final String[] VMWARE_VM_PERFORMANCE_METRICS = {CPU_USAGE_AVERAGE, CPU_USAGE_MHZ_AVERAGE, CPU_READY_SUMMATION, CPU_WAIT_SUMMATION, CPU_DEMAND_AVERAGE, CPU_USED_SUMMATION, MEMORY_USAGE_AVERAGE, MEMORY_ACTIVE_AVERAGE, MEMORY_OVERHEAD_AVERAGE, MEMORY_SWAPPED_AVERAGE, MEMORY_SHARED_AVERAGE, MEMORY_VMMEMCTL_AVERAGE, MEMORY_GRANTED_AVERAGE, NET_USAGE_AVERAGE, "net.received.AVERAGE", "net.transmitted.AVERAGE", "net.packetsRx.SUMMATION", "net.packetsTx.SUMMATION", DISK_USAGE_AVERAGE, "disk.read.AVERAGE", "disk.write.AVERAGE", "disk.numberRead.SUMMATION", "disk.numberWrite.SUMMATION", "disk.commandsAborted.SUMMATION", "disk.busResets.SUMMATION"};

        public static final String RESERVED_MEMORY = "summary.config.memoryReservation";
        public static final String MAX_MEMORY_LIMIT = "summary.runtime.maxMemoryUsage";
        public static final String CPU_DEMAND = "summary.quickStats.overallCpuDemand";
    }

    class Datastore {

        /**
         * Datastore properties include the whole capability and info objects alongside info.url;
         * the uptime set keeps name, type, url, accessibility and maintenance mode.
         */
        public static final String[] DS_METRICS = {"capability", "host", "summary.name", "summary.capacity", "summary.freeSpace", "summary.accessible", "summary.type", "summary.maintenanceMode", "info.url", "info", "vm", "browser"};
        public static final String[] DS_UPTIME_METRICS = {"summary.name", "summary.type", "info.url", "summary.accessible", "summary.maintenanceMode"};

        /**
         * Holds exactly the six strings named one by one below, written as literals, so finding a
         * sample by READ_LATENCY or its siblings depends on plain string equality with these
         * entries.
         */
        public static final String[] DS_VM_LATENCY_METRICS = {"datastore.totalReadLatency.AVERAGE", "datastore.numberWriteAveraged.AVERAGE", "datastore.numberReadAveraged.AVERAGE", "datastore.read.AVERAGE", "datastore.totalWriteLatency.AVERAGE", "datastore.write.AVERAGE"};
        public static final String READ_REQUESTS_PER_SECOND = "datastore.numberReadAveraged.AVERAGE";
        public static final String WRITE_REQUESTS_PER_SECOND = "datastore.numberWriteAveraged.AVERAGE";
        public static final String READ_RATE = "datastore.read.AVERAGE";
        public static final String WRITE_RATE = "datastore.write.AVERAGE";
        public static final String READ_LATENCY = "datastore.totalReadLatency.AVERAGE";
        public static final String WRITE_LATENCY = "datastore.totalWriteLatency.AVERAGE";

    }

    class Snapshots {

        /**
         * Snapshot collection reads datastore summary properties; every entry here also appears in
         * Datastore.DS_METRICS.
         */
        public static final String[] SNAPSHOT_METRICS = {"summary.name", "summary.capacity", "summary.freeSpace", "summary.type", "vm", "browser"};
        public static final String[] SNAPSHOT_UPTIME_METRICS = {"summary.name"};
        /**
         * Shares its simple name with VMwareVM.VM_METRICS and resourcePool.VM_METRICS, so
         * references must name the nested class; this set reads snapshot trees, the running host,
         * file layout and per-datastore usage.
         */
        public static final String[] VM_METRICS = {"name", "summary.config.uuid", "snapshot.rootSnapshotList", "snapshot.currentSnapshot", "runtime.host", "layout", "storage.perDatastoreUsage"};

    }

    class resourcePool {

        /**
         * Reads the shares objects whole, whereas CHILD_RESOURCE_POOL_METRICS reads their
         * shares.shares sub-field; the trailing resourcePool and vm entries are all that
         * RESOURCE_POOL_UPTIME_METRICS keeps.
         */
        public static final String[] RESOURCE_POOL_METRICS = {"summary.config.cpuAllocation.reservation", "summary.config.cpuAllocation.limit", "summary.config.cpuAllocation.expandableReservation", "summary.config.cpuAllocation.shares", "summary.config.memoryAllocation.reservation", "summary.config.memoryAllocation.limit", "summary.config.memoryAllocation.expandableReservation", "summary.config.memoryAllocation.shares", "summary.runtime", "summary.runtime.cpu.maxUsage", "summary.runtime.cpu.reservationUsed", "summary.runtime.cpu.reservationUsedForVm", "summary.runtime.cpu.unreservedForVm", "summary.runtime.cpu.unreservedForPool", "summary.runtime.cpu.overallUsage", "summary.runtime.memory.maxUsage", "summary.runtime.memory.reservationUsed", "summary.runtime.memory.reservationUsedForVm", "summary.runtime.memory.unreservedForVm", "summary.runtime.memory.unreservedForPool", "summary.runtime.memory.overallUsage", "summary.quickStats.balloonedMemory", "summary.quickStats.overallCpuDemand", "summary.quickStats.overallCpuUsage", "summary.quickStats.hostMemoryUsage", "summary.quickStats.swappedMemory", "summary.quickStats.compressedMemory", "summary.quickStats.privateMemory", "summary.quickStats.sharedMemory", "resourcePool", "vm"};
        public static final String[] RESOURCE_POOL_UPTIME_METRICS = {"resourcePool", "vm"};
        public static final String[] CHILD_RESOURCE_POOL_METRICS = {"summary.name", "summary.runtime", "vm", "summary.config.cpuAllocation.reservation", "summary.config.cpuAllocation.expandableReservation", "summary.config.cpuAllocation.shares.shares", "summary.config.memoryAllocation.reservation", "summary.config.memoryAllocation.expandableReservation", "summary.config.memoryAllocation.shares.shares", "summary.runtime.cpu.overallUsage", "summary.runtime.cpu.maxUsage", "summary.runtime.memory.maxUsage", "summary.runtime.memory.overallUsage"};
        public static final String[] CHILD_RESOURCE_POOL_UPTIME_METRICS = {"summary.name", "summary.runtime", "vm"};
        /**
         * VMs under a pool read config.cpuAllocation and config.memoryAllocation paths directly
         * and runtime.powerState next to the whole runtime; the uptime set keeps name, runtime,
         * power state and uuid.
         */
        public static final String[] VM_METRICS = {"name", "runtime", "runtime.powerState", "summary.config.uuid", "config.cpuAllocation.expandableReservation", "config.cpuAllocation.reservation", "config.cpuAllocation.shares.shares", "config.memoryAllocation.expandableReservation", "config.memoryAllocation.reservation", "config.memoryAllocation.shares.shares", "summary.quickStats.overallCpuDemand", "summary.quickStats.overallCpuUsage", "summary.quickStats.hostMemoryUsage", "summary.quickStats.guestMemoryUsage", "summary.quickStats.balloonedMemory", "summary.quickStats.swappedMemory"};
        public static final String[] VM_UPTIME_METRICS = {"name", "runtime", "runtime.powerState", "summary.config.uuid"};

    }

    class Cluster {

        /**
         * Pulls the whole configuration and summary objects plus actionHistory, recommendation and
         * drsFault; uptime polling needs only host and name.
         */
        public static final String[] CLUSTER_METRICS = {"host", "name", "configuration", "summary", "actionHistory", "recommendation", "drsFault"};
        public static final String[] CLUSTER_UPTIME_METRICS = {"host", "name"};

    }
}
