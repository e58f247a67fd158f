/*
 * Runs one collection round over every configured device, giving each a collector that shares one
 * start timestamp. With more than one device, each collector runs on its own thread and this
 * method joins them all before returning. A single device is collected inline on the calling
 * thread.
 */
package com.talrazo.probe.ciscoaci.datacollection;

import com.talrazo.probe.ciscoaci.config.CiscoACIDeviceConfig;
import com.talrazo.probe.ciscoaci.util.CiscoACILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CiscoACIDataCollector implements Runnable {

    @Override
    public void run() {

        try {
            Map<String,HashMap<String,String>> configData = CiscoACIDeviceConfig.getCiscoACIConfig();
            if (configData.isEmpty()) {
                CiscoACILogger.DCLog("No CiscoACI devices found in config");
                return;
            }
            // A null list marks the single-device case, which runs without a thread.
            ArrayList<Thread> threads = (configData.size() > 1) ? new ArrayList<Thread>(configData.size()) : null;
            // One timestamp is taken for the round, so every device's data carries the same time.
            long dcTime = System.currentTimeMillis();
            configData.forEach((hostname, credentials) -> {
                CiscoACIDeviceDataCollector deviceConfig = new CiscoACIDeviceDataCollector(hostname, credentials, dcTime);
                CiscoACILogger.DCLog("DC Thread will be started for : " + hostname);
                if (threads != null) {
                    Thread thread = new Thread(deviceConfig);
                    threads.add(thread);
                    thread.start();
                } else {
                    deviceConfig.run();
                }
            });

            if(threads != null) {
                for (Thread thread : threads) {
                    // Joins block in order until every thread ends; an interrupt stops the waiting
                    // for the rest.
                    if(thread != null) thread.join();
                }
            }

        } catch (Exception e) {
            CiscoACILogger.DCLog("Exception in Scheduling thread " + e.toString());
            e.printStackTrace();
        }

    }

}
