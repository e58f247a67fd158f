/*
 * Collects recent vSphere events for one ESXi host and returns them as JSON inside a
 * MetricsManager. collectAllMetrics sets the order of work. openConnection picks the vCenter or
 * host endpoint and reads server time, and findHostObject resolves the host reference.
 * collectEvents then creates a time-bounded event history collector, queryEvents reads and
 * summarises a page of events, and the collector is destroyed. Steps pass state through instance
 * fields, so each needs the ones before it, and the connection is closed whatever happens. Task
 * collection follows the same pattern, but collectAllMetrics does not call it.
 */
package com.talrazo.poller.vmware.metrics.esxihost;

import com.google.gson.Gson;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.connection.VMwareConnection;
import com.talrazo.poller.vmware.connection.VMwareConnectionHolder;
import com.talrazo.poller.vmware.metrics.Configuration;
import com.talrazo.poller.vmware.metrics.MetricsCollector;
import com.talrazo.poller.vmware.metrics.MetricsManager;
import com.talrazo.poller.vmware.metrics.MetricsUtil;
import com.talrazo.poller.vmware.metrics.events.VMwareEventBean;
import com.talrazo.poller.vmware.metrics.events.VMwareEventMetaDataBean;
import com.talrazo.poller.vmware.metrics.task.VMwareTaskInfoBean;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescription;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.TaskDescription;
import com.vmware.vim25.TaskFilterSpec;
import com.vmware.vim25.TaskFilterSpecByEntity;
import com.vmware.vim25.TaskFilterSpecByTime;
import com.vmware.vim25.TaskFilterSpecRecursionOption;
import com.vmware.vim25.TaskFilterSpecTimeOption;
import com.vmware.vim25.TaskInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class VMwareESXMetricsCollector implements MetricsCollector {

	/**
	 * These are shared instances, so their stack traces point at class initialisation, not at the
	 * call that throws them.
	 */
	private static final Exception NOT_APPLICABLE_EXCEPTION = new Exception("This metrics cannot be collected. It is not applicable for ESXi host right now.");
	
	private static final Exception ESX_IN_DISCOVERY_EXCEPTION = new Exception("ESX host is currently in discovery state, cannot collect this metrics right now.");
	private static final Exception ESX_UNAVAILABLE_EXCEPTION = new Exception("ESX host is currently unavailable/in down state, cannot collect this metrics right now.");

	private VMwareConnection connection;
	private VMwareESXConfiguration configuration;
	private ManagedObjectReference objRef;
	/**
	 * Server-side time read at connect; both history windows end here rather than at the poller's
	 * local clock.
	 */
	private XMLGregorianCalendar currentTime;
	private ManagedObjectReference eventManagerRef;
	private ManagedObjectReference eventHistoryCollectorRef;
	private ManagedObjectReference taskManagerRef;
	private ManagedObjectReference taskHistoryCollectorRef;
	/**
	 * Insertion-ordered results keyed "Events" or "Tasks", each value a JSON string.
	 */
	private HashMap<String, String> collectedData = new LinkedHashMap<>();
	/**
	 * True when the credential names a vCenter host; it decides whether a host that cannot be
	 * found throws and whether history filters are scoped to that host.
	 */
	private boolean isVsphereCredential;
	
	/**
	 * Fails before any connection when the host is in discovery or its availability is 0; the cast
	 * means any Configuration other than VMwareESXConfiguration throws ClassCastException.
	 */
	public VMwareESXMetricsCollector(Configuration configuration) throws Exception {
		this.configuration = (VMwareESXConfiguration) configuration;
		if(this.configuration.getIsDiscovery()) throw ESX_IN_DISCOVERY_EXCEPTION;
		if(this.configuration.getAvailability() == 0) throw ESX_UNAVAILABLE_EXCEPTION;
	}

	private void openConnection() throws Exception {
		isVsphereCredential = configuration.getCredential().getvCenterHostName() != null;
		// serverName is used only by the vCenter branch below; the other branch always dials the
		// credential's host name.
		String serverName = isVsphereCredential ? configuration.getCredential().getvCenterHostName() : configuration.getCredential().getHostName();
		
		// A vCenter credential connects to the vCenter, otherwise to the host itself.
		if(configuration.getCredential().isVCenterCredential()){					
			// The port goes through Integer.parseInt, so a non-numeric port throws
			// NumberFormatException before any connect; the last argument passes the vCenter flag.
			connection = VMwareConnectionHolder.getInstance().getConnection(VMWareCredential.getCredential(serverName, Integer.parseInt(configuration.getCredential().getPort()), configuration.getCredential().getUserName(),
															  configuration.getCredential().getPassword(),true)).getConnection();					
		}
		else{		
			
			connection = VMwareConnectionHolder.getInstance().getConnection(VMWareCredential.getCredential(configuration.getCredential().getHostName(), Integer.parseInt(configuration.getCredential().getPort()), configuration.getCredential().getUserName(),
															  configuration.getCredential().getPassword(),false)).getConnection();
		}
		
		// Taking the server's clock means the event and task windows follow server time even if
		// the poller's clock differs.
		currentTime = connection.getVimPort().currentTime(connection.getServiceInstance());
	}

	private void closeConnection() {
		// Close errors are only printed, so they cannot replace the result or an exception from
		// the collection steps.
		try {
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void findHostObject() throws Exception {
		// Matches the credential's host name first against the HostSystem's configured name, then
		// against the IP of its vmk0 virtual NIC.
		ObjectContent obj = connection.findObject("HostSystem", configuration.getCredential().getHostName(), new String[] { "summary.config.name" });
		if (obj == null) {
			EUMLog.log("DEBUG", "Hostname: " + configuration.getCredential().getHostName() + " cannot be found with the given VMwareConnection object.");
			obj = connection.findObject("HostSystem", configuration.getCredential().getHostName(),
					new String[] { "config.network.vnic[\"key-vim.host.VirtualNic-vmk0\"].spec.ip.ipAddress" });
		}
		
		if (obj == null) {
			EUMLog.log("DEBUG", "IpAddress: " + configuration.getCredential().getHostName() + " also cannot be found with the given VMwareConnection object.");
			// Only fatal under vCenter; a direct host connection may leave objRef null, because
			// its history filters skip entity scoping.
			if (isVsphereCredential) {
				throw new Exception(configuration.getCredential().getHostName() + " not available.");
			}
		}else{			
			objRef = obj.getObj();
		}
	}
	
	private String queryEvents() throws Exception {
		// The collector is reset and read forward by up to 100 events, which are thrown away; the
		// page actually summarised is the up to 100 events then read backwards.
		connection.getVimPort().resetCollector(eventHistoryCollectorRef);
		connection.getVimPort().readNextEvents(eventHistoryCollectorRef, 100);
		
		List<Event> events = connection.getVimPort().readPreviousEvents(eventHistoryCollectorRef, 100);
		List<VMwareEventBean> myEvents = events.stream().map(MetricsUtil.vmwareEventToVMwareEventBean).collect(Collectors.toList());

		// Event descriptions are cached in a static MetricsUtil field on the first successful
		// fetch and reused by every later call and instance.
		if (MetricsUtil.eventDescriptionEventDetails == null) {
			Object property = connection.retrieveObjectProperty(eventManagerRef, "description");
			if (property != null) {
				EventDescription desc = (EventDescription) property;
				MetricsUtil.eventDescriptionEventDetails = desc.getEventInfo();
			}
		}
		
		Map<String, VMwareEventBean> eventsMap = new LinkedHashMap<>();
		Map<String, Integer> occurrenceMap = new LinkedHashMap<>();
		Set<String> eventNames = new HashSet<>();
		
		int unknownEvent = 0, userEvent = 0, infoEvent = 0, warningEvent = 0, errorEvent = 0;

		// Without descriptions the loop is skipped: the events were read but all counts stay 0 and
		// both maps stay empty.
		if (MetricsUtil.eventDescriptionEventDetails != null) {
			for (VMwareEventBean myEvent : myEvents) {
				String eventName = myEvent.getEventClass();
				for (EventDescriptionEventDetail eventInfo : MetricsUtil.eventDescriptionEventDetails) {
					if (eventInfo.getKey().equals(eventName)) {
						// Severity maps case-insensitively to a category code: error 0, warning 1,
						// info 2, user 3, anything else 4; e.g. "WARNING" gives category 1 and
						// type Warning.
						String severity = eventInfo.getCategory();
						if ("error".equalsIgnoreCase(severity)) {
							myEvent.setCategory(0);
							myEvent.setType("Error");
						} else if ("warning".equalsIgnoreCase(severity)) {
							myEvent.setCategory(1);
							myEvent.setType("Warning");
						} else if ("info".equalsIgnoreCase(severity)) {
							myEvent.setCategory(2);
							myEvent.setType("Info");
						} else if ("user".equalsIgnoreCase(severity)) {
							myEvent.setCategory(3);
							myEvent.setType("User");
						} else {
							myEvent.setCategory(4);
							myEvent.setType("Unknown");
						}
						break;
					}
				}
				// An event whose class matches no description keeps the category set during
				// conversion and is counted only if that is 0 to 4.
				switch (myEvent.getCategory()) {
					case 0:
						errorEvent++;
						break;
					case 1:
						warningEvent++;
						break;
					case 2:
						infoEvent++;
						break;
					case 3:
						userEvent++;
						break;
					case 4:
						unknownEvent++;
						break;
				}
				
				// keep details for at most 20 distinct event names
				if (eventNames.size() < 20) {
					eventNames.add(eventName);
				}
				
				// Example: with 20 names already stored, an event with a new 21st name still
				// counts toward its severity total but enters neither map.
				if (eventNames.contains(eventName)) {
					// eventsMap keeps the last event read for each name and occurrenceMap keeps
					// how often the name appeared; the AtomicInteger just adds one to the previous
					// count, or to 0, so three reads of a name give 3.
					eventsMap.put(eventName, myEvent);
					AtomicInteger atomic = new AtomicInteger(occurrenceMap.containsKey(eventName) ? occurrenceMap.get(eventName) : 0);
					occurrenceMap.put(eventName, atomic.incrementAndGet());
				}
			}
		}
		
		VMwareEventMetaDataBean metaData = new VMwareEventMetaDataBean();
		// The casts hold because both maps were created as LinkedHashMap, which also keeps
		// first-seen order in the JSON.
		metaData.setEvents((LinkedHashMap<String, VMwareEventBean>) eventsMap);
		metaData.setOccurrence((LinkedHashMap<String, Integer>) occurrenceMap);
		metaData.setErrorEvent(errorEvent);
		metaData.setInfoEvent(infoEvent);
		metaData.setWarningEvent(warningEvent);
		metaData.setUserEvent(userEvent);
		metaData.setUnknownEvent(unknownEvent);
		Gson gson = new Gson();
		return gson.toJson(metaData);
	}
	
	private String queryTasks() throws Exception {
		// Same read pattern as queryEvents: up to 100 tasks read forward are thrown away and up to
		// 100 read backwards are used.
		connection.getVimPort().resetCollector(taskHistoryCollectorRef);
		connection.getVimPort().readNextTasks(taskHistoryCollectorRef, 100);
		
		List<TaskInfo> taskInfos = connection.getVimPort().readPreviousTasks(taskHistoryCollectorRef, 100);
		List<VMwareTaskInfoBean> mytaskInfos = taskInfos.stream().map(MetricsUtil.vmwareTaskInfoToVMwareTaskInfoBean).collect(Collectors.toList());
		
        // Task method descriptions are cached in a static MetricsUtil field once fetched and
        // shared by all instances.
        if (MetricsUtil.taskElementDescription == null) {
            Object property = connection.retrieveObjectProperty(taskManagerRef, "description");
            if (property != null) {
               TaskDescription desc = (TaskDescription) property;
               MetricsUtil.taskElementDescription = desc.getMethodInfo();
            }
        }
		
        if (MetricsUtil.taskElementDescription != null) {
			for (VMwareTaskInfoBean mytaskInfo : mytaskInfos) {
				String descId = mytaskInfo.getDescriptionId();
				for (ElementDescription taskDesc : MetricsUtil.taskElementDescription) {
					// Each task takes the label and summary of the description whose key equals
					// its descriptionId; a task with no match keeps what the conversion set.
					if (taskDesc.getKey().equals(descId)) {
						mytaskInfo.setDescLabel(taskDesc.getLabel());
						mytaskInfo.setDescSummary(taskDesc.getSummary());
						break;
					}
				}
			}
		}
		
		Gson gson = new Gson();
		// Unlike events, tasks are serialised as a plain list, with no severity counts and no
		// 20-name limit.
		return gson.toJson(mytaskInfos);
	}
	
	private void createEventHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
		EventFilterSpec eventFilter = new EventFilterSpec();
		// With a vCenter credential the filter covers the host and everything under it; a direct
		// host connection has no entity filter and takes all of the server's events.
		if(isVsphereCredential) {
			EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
			entitySpec.setEntity(objRef);
			entitySpec.setRecursion(EventFilterSpecRecursionOption.ALL);
			eventFilter.setEntity(entitySpec);
		}
		GregorianCalendar calendar = currentTime.toGregorianCalendar();
		// The window reaches pollInterval minutes back from server time: with pollInterval 5 and
		// server time 12:00 the collector covers 11:55 to 12:00.
		calendar.add(Calendar.MINUTE, -configuration.getPollInterval());
		XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
		timeSpec.setBeginTime(startTime);
		timeSpec.setEndTime(currentTime);
		eventFilter.setTime(timeSpec);
		// The reference is kept in a field so that queryEvents can read through it and
		// collectEvents can destroy it.
		eventHistoryCollectorRef = connection.getVimPort().createCollectorForEvents(eventManagerRef, eventFilter);
	}
	
	private void destroyEventHistoryCollector() throws RuntimeFaultFaultMsg {
		connection.getVimPort().destroyCollector(eventHistoryCollectorRef);
	}
	
	private void createTaskHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
		TaskFilterSpec taskFilter = new TaskFilterSpec();
		if(isVsphereCredential) {
			TaskFilterSpecByEntity entitySpec = new TaskFilterSpecByEntity();
			entitySpec.setEntity(objRef);
			entitySpec.setRecursion(TaskFilterSpecRecursionOption.ALL);
			taskFilter.setEntity(entitySpec);
		}
		GregorianCalendar calendar = currentTime.toGregorianCalendar();
		calendar.add(Calendar.MINUTE, -configuration.getPollInterval());
		XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
		// Tasks are matched by when they were queued, not when they started or completed.
		timeSpec.setTimeType(TaskFilterSpecTimeOption.QUEUED_TIME);
		timeSpec.setBeginTime(startTime);
		timeSpec.setEndTime(currentTime);
		taskFilter.setTime(timeSpec);
		taskHistoryCollectorRef = connection.getVimPort().createCollectorForTasks(taskManagerRef, taskFilter);
	}
	
	private void destroyTaskHistoryCollector() throws RuntimeFaultFaultMsg {
		connection.getVimPort().destroyCollector(taskHistoryCollectorRef);
	}
	
	@Override
	public void collectTaskAndChainEvents() throws Exception {
		// Always throws the shared exception; neither this nor collectSessions collects anything
		// for an ESXi host.
		throw NOT_APPLICABLE_EXCEPTION;
	}
	
	@Override
	public void collectSessions() throws Exception {
		throw NOT_APPLICABLE_EXCEPTION;
	}
	
	@Override
	public void collectEvents() throws Exception {
		try {
			// The event manager reference must be set before createEventHistoryCollector uses it;
			// unlike collectTasks, a failure while destroying the collector propagates.
			eventManagerRef = connection.getServiceContent().getEventManager();
			createEventHistoryCollector();
			collectedData.put("Events", queryEvents());
		} finally {
			destroyEventHistoryCollector();
		}
		
	}

	@Override
	public void collectTasks() throws Exception {
		try {
			taskManagerRef = connection.getServiceContent().getTaskManager();
			createTaskHistoryCollector();
			collectedData.put("Tasks", queryTasks());
		} finally {
			// A destroy failure is printed and swallowed, so it cannot hide the task result or an
			// earlier exception.
			try {
				destroyTaskHistoryCollector();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public MetricsManager collectAllMetrics() throws Exception{
		MetricsManager manager = new MetricsManager();
		try {
			// These are JVM-wide JAXP system properties, so later factory lookups in any thread
			// get the JDK's built-in Xerces and Xalan classes.
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			System.setProperty("javax.xml.transform.TransformerFactory", "com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Order matters: openConnection sets connection, currentTime and isVsphereCredential,
			// which findHostObject and the event collector rely on; only events are collected
			// here.
			openConnection();
			findHostObject();
			
			collectEvents();
			
			manager.setCollectedData(collectedData);
			// The manager carries the configured XML response alongside the event JSON.
			manager.setXmlResponse(configuration.getXmlResponse());
		} finally {
			closeConnection();
		}
		return manager;
	}

}
