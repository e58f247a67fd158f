/*
 * Fetches SNMP sysUpTime for device names handed in at runtime, with one pool task per name.
 * addDevice queues names and run, on its own thread, takes each one and passes it to
 * submitFetchTask. That task looks up the device's credential, calls the single shared
 * SnmpDataCollector and stores any result in deviceUptimeMap. shutdown stops the loop with a
 * sentinel and closes the pool to new tasks, and isInProgress reports whether work remains.
 */
package com.talrazo.probe.network.datacollection.data;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.SnmpDataCollector;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SystemUpTimePoller implements Runnable
{
    /**
     * Queued by shutdown to wake a run loop blocked in take; a device name equal to this string is
     * treated as the stop signal and is not polled.
     */
    private static final String SHUTDOWN_SENTINEL = "__SHUTDOWN__";

    // Core pool: keeps 5 threads alive at all times (even idle) for fast task pickup
    private static final int MIN_POOL_SIZE = 5;
    // Max pool: grows up to 100 threads; SynchronousQueue means every task gets its own thread instantly
    private static final int MAX_POOL_SIZE = 100;
    // Extra threads beyond core time out after 60s of idle
    private static final long THREAD_KEEP_ALIVE_SECONDS = 60L;

    /**
     * Maps device name to the latest uptime string; pool threads add or overwrite entries and
     * nothing here removes them.
     */
    private final ConcurrentHashMap<String, String> deviceUptimeMap = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<String> deviceQueue = new LinkedBlockingQueue<>();

    // SynchronousQueue: no queuing in the pool. A new thread is created (or the caller runs
    // the task directly) whenever all core threads are occupied.
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            MIN_POOL_SIZE,
            MAX_POOL_SIZE,
            THREAD_KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
            new SynchronousQueue<>(),
            new ThreadPoolExecutor.CallerRunsPolicy()
    );
    /**
     * Volatile because shutdown runs on a different thread than run; it is only checked between
     * takes, so clearing it cannot wake a blocked take.
     */
    private volatile boolean running = false;

    public void addDevice(String deviceName)
    {
        // Null and empty names are dropped silently; a name added twice is polled twice.
        if (deviceName != null && !deviceName.isEmpty())
        {
            deviceQueue.offer(deviceName);
            EUMLog.log("NETWORK", "[STATUS_POLL] : Device added to queue: " + deviceName
                    + " | Queue depth: " + deviceQueue.size());
        }
    }

    /**
     * Returns the live map itself, so readers see results as tasks store them.
     */
    public ConcurrentHashMap<String, String> getDeviceUptimeMap()
    {
        return deviceUptimeMap;
    }

    /**
     * ThreadPoolExecutor documents getActiveCount as approximate, so treat the answer as a hint.
     */
    public boolean isInProgress()
    {
        // Poller is busy if there are still devices waiting in the queue OR
        // any thread in the pool is processing a device.
        return !deviceQueue.isEmpty() || executor.getActiveCount() > 0;
    }

    public void shutdown()
    {
        running = false;
        // Without the sentinel, a run loop blocked in take would keep waiting for another device
        // name.
        deviceQueue.offer(SHUTDOWN_SENTINEL);
        // Tasks already submitted still finish; this call does not wait for them.
        executor.shutdown();
        EUMLog.log("NETWORK", "[STATUS_POLL] : SystemUpTimePoller shutdown requested.");
    }

    @Override
    public void run()
    {
        // When the flag is off this returns before running is set, so queued names are never
        // taken.
        if (!NetworkObjectHolder.fetchSysUpTimeDuringStatusChange)
        {
            return;
        }
        running = true;
        EUMLog.log("NETWORK", "[STATUS_POLL] : SystemUpTimePoller started – waiting for devices.");

        SnmpDataCollector snmpDataCollector = new SnmpDataCollector();

        while (running)
        {
            try
            {
                // Block here (no busy-wait) until a device name arrives.
                String deviceName = deviceQueue.take();

                if (SHUTDOWN_SENTINEL.equals(deviceName))
                {
                    EUMLog.log("NETWORK", "[STATUS_POLL] : Shutdown sentinel received. Stopping poller.");
                    break;
                }

                // When all MAX_POOL_SIZE threads are busy, CallerRunsPolicy runs the fetch on this
                // thread, so no further names are taken until it returns; after shutdown that
                // policy drops the task instead.
                submitFetchTask(snmpDataCollector, deviceName);

            }
            catch (InterruptedException e)
            {
                // Restores the interrupt status cleared by take so the thread's owner can still
                // see it.
                Thread.currentThread().interrupt();
                EUMLog.log("NETWORK", "[STATUS_POLL] : Poller thread interrupted.");
                break;
            }
        }
    }

    private void submitFetchTask(SnmpDataCollector snmpDataCollector, String deviceName)
    {
        // Log pool snapshot before submitting the task.
        EUMLog.log("NETWORK", "[STATUS_POLL] : Pool stats – active: "
                + executor.getActiveCount()
                + ", poolSize: " + executor.getPoolSize()
                + ", queuePending: " + deviceQueue.size()
                + " | Submitting task for: " + deviceName);

        executor.submit(() -> {
            try
            {
                ConcurrentHashMap<String, JSONObject> credentialMap
                        = NetworkAsmModuleConfig.getSnmpCredentialsMap();
                NetworkAsmDeviceConfig deviceConfig
                        = NetworkAsmModuleConfig.getDeviceConfigByDeviceName(deviceName);

                // Skips devices with no config, no credential key, or a key missing from the
                // credentials map, so fetchSysUpTime only gets a looked-up credential object.
                if (deviceConfig==null || deviceConfig.getCredential() == null || !credentialMap.containsKey(deviceConfig.getCredential()))
                {
                    EUMLog.log("NETWORK", "[STATUS_POLL] : Cannot fetch sysUpTime for device: " +deviceName +" as no valid credential found.");
                    return;
                }

                String uptime = snmpDataCollector.fetchSysUpTime(
                        credentialMap.get(deviceConfig.getCredential()),
                        deviceName);

                // Null means the fetch failed; any earlier value for the device stays in the map.
                if (uptime != null)
                {
                    deviceUptimeMap.put(deviceName, uptime);
                    EUMLog.log("NETWORK",
                            "[STATUS_POLL] : Fetched sysUpTime for device: " + deviceName + " as " + uptime);
                }
                else
                {
                    EUMLog.log("NETWORK",
                            "[STATUS_POLL] : Cannot fetch sysUpTime for device: " + deviceName + " even with valid credential.");

                }
            }
            catch (Exception e)
            {
                // Caught inside the task because submit stores an uncaught exception in the
                // returned Future, which is never read here.
                EUMLog.log("NETWORK", "[STATUS_POLL] : Exception while fetching sysUpTime for device: " + deviceName);
                e.printStackTrace();
            }
        });
    }
}
