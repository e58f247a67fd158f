/*
 * Runs forever on its own thread and polls every configured task-and-events key in turn, as long
 * as collection is enabled at start. For each key it runs a VMwareTaskAndEventsDataCollector on a
 * fresh single-thread pool and waits up to 15 minutes. It then shuts the pool down and stores the
 * response, or null, under the same key in the results map. The key map and the results map are
 * static fields of VMwareTaskAndEventsKeyManager. The timing is 15 minutes before the first round,
 * 1 minute between keys and 45 minutes after each round.
 */
package com.talrazo.poller.vmware.metrics;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsConfigurationBean;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsKey;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsKeyManager;
import com.manageengine.eum.vservers.util.VMWareConfigUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class VMwareTaskAndEventsManager implements Runnable{
	

	@Override
	public void run() {
				
		// Checked only once; if it is disabled the thread ends and the check is never repeated.
		if(!VMWareConfigUtil.isVMwareTaskAndEventsEnabled()) {
			EUMLog.log("debug", "VMwareTaskAndEventsDataCollection: VMware Task and Events Collection is Disabled in vmware_monitoring.conf file.");
			return;
		}
		
		try {
			// Interrupts are printed and ignored here and in every sleep below, so the loop has no
			// exit.
			Thread.sleep(TimeUnit.MINUTES.toMillis(15));
		} catch(InterruptedException e) {
			e.printStackTrace();
		}
		
		while(true) {
			
			Iterator<VMwareTaskAndEventsKey> keyIterator = VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSCONFIG.keySet().iterator();
			while(keyIterator.hasNext()) {
								
				VMwareTaskAndEventsKey key = keyIterator.next();
				try {
										
					long starttime = System.currentTimeMillis();									
					HashMap<String, String> response = null;
					
				    // A new named pool per key keeps each run on its own thread, tagged with the
				    // key, so shutdownNow can discard a stuck run without touching other keys.
				    ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat("VMWARE_TASKANDEVENTS_" +key+ "-%d").build();
				    ExecutorService threadpool = Executors.newFixedThreadPool(1, namedThreadFactory);
					
					VMwareTaskAndEventsConfigurationBean config = VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSCONFIG.get(key);
					VMwareTaskAndEventsDataCollector task = new VMwareTaskAndEventsDataCollector(config);
					Future<HashMap<String, String>> result  = threadpool.submit(task);
					
					try {
						if(!result.isDone()) {
							try {
								// 15 minutes is passed as 900000 ms; on timeout the future is
								// cancelled with interrupt and response stays null.
								response = result.get(TimeUnit.MINUTES.toMillis(15), TimeUnit.MILLISECONDS);															
							}catch(TimeoutException timeoutEx) {
								timeoutEx.printStackTrace();
								result.cancel(true);
							}						
						}

					}catch(InterruptedException | ExecutionException ex) {
						ex.printStackTrace();
					}catch(Throwable t) {
						t.printStackTrace();
					}finally {
						// Marks the task so that it fails if it never got to start.
						task.close();
					}
					
					if(threadpool != null) {
						try {
							// shutdownNow interrupts a collector that is still running; with only
							// 5 seconds of waiting, a collector that ignores interrupts can
							// outlive this step.
							threadpool.shutdownNow();
							threadpool.awaitTermination(5L, TimeUnit.SECONDS);
						} catch (InterruptedException ex) {
							EUMLog.log("VMwareTaskAndEventsDataCollection: Unexpected error when shutting down thread pool." +ex.getMessage());
							ex.printStackTrace();
						}

					}
					
					long timeTaken = (System.currentTimeMillis() - starttime);
					// response holds a value only when get returned one in time; otherwise null is
					// what gets written for the key.
					VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSRESULTS.put(key, response);
					EUMLog.log("debug", "VMwareTaskAndEventsDataCollection: key=" + key + " timeTaken=" + timeTaken + "ms current Map size="+ VMwareTaskAndEventsKeyManager.TASKANDEVENTS_KEYVSRESULTS.size() + " response=" +response);
										
				}catch(Throwable t) {
					t.printStackTrace();
				}
				
				try {
					Thread.sleep(TimeUnit.MINUTES.toMillis(1));
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			try {
				Thread.sleep(TimeUnit.MINUTES.toMillis(45));
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
			
		}
			
	}
	
}
