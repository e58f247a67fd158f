/*
 * Runs one collection as a Callable. It copies the bean's settings into an ESX or VM configuration
 * chosen by monitor type, builds the matching collector, runs collectAllMetrics and returns the
 * collected string map. Only the VM branch sets an entity name. Exceptions from building or
 * running a collector, such as an ESX host in discovery, pass out of call to the caller's Future.
 */
package com.talrazo.poller.vmware.metrics;

import com.manageengine.eum.vservers.events.VMwareTaskAndEventsConfigurationBean;
import com.talrazo.poller.vmware.metrics.esxihost.VMwareESXConfiguration;
import com.talrazo.poller.vmware.metrics.esxihost.VMwareESXMetricsCollector;
import com.talrazo.poller.vmware.metrics.virtualmachine.VMwareVMConfiguration;
import com.talrazo.poller.vmware.metrics.virtualmachine.VMwareVMMetricsCollector;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class VMwareTaskAndEventsDataCollector implements Callable<HashMap<String, String>>{

	private VMwareTaskAndEventsConfigurationBean config;
	/**
	 * Volatile so that close from the waiting thread is seen by the pool thread; it is checked
	 * only once, at the start of call, so it stops a task that has not begun but not one already
	 * running.
	 */
	private volatile boolean closed = false;
	
	public VMwareTaskAndEventsDataCollector(VMwareTaskAndEventsConfigurationBean config) {
		this.config = config;
	}
	
	@Override
	public HashMap<String, String> call() throws Exception {
		if(closed) throw new Exception("Task is closed before execution.");
		
		Configuration configuration = null;
		MetricsManager manager = null;
		if("VMWAREESX".equals(config.getMonitorType())){
			configuration = new VMwareESXConfiguration();
			configuration.setAvailability(config.getAvailability());
			configuration.setVMCredential(config.getCredential());
			configuration.setXmlResponse(config.getXmlResponse());
			configuration.setPollInterval(config.getPollInterval());
			configuration.setIsDiscovery(config.isDiscovery());
			VMwareESXMetricsCollector collector = new VMwareESXMetricsCollector(configuration);
			manager =collector.collectAllMetrics();
		}
		else if("VMWAREVM".equals(config.getMonitorType())){
			configuration = new VMwareVMConfiguration();
			configuration.setAvailability(config.getAvailability());
			configuration.setVMCredential(config.getCredential());
			configuration.setXmlResponse(config.getXmlResponse());
			configuration.setPollInterval(config.getPollInterval());
			configuration.setIsDiscovery(config.isDiscovery());
			configuration.setEntityName(config.getEntityName());
			VMwareVMMetricsCollector collector = new VMwareVMMetricsCollector(configuration);
			manager = collector.collectAllMetrics();
		}
		return manager.getCollectedData();
	}
	public void close() {
		this.closed = true;
	}

}
