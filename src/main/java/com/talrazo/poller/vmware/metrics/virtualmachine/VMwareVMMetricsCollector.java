/*
 * Collects the recent events of one VMware virtual machine and returns them as JSON inside a
 * MetricsManager. The constructor rejects a VM that is in discovery or unavailable.
 * collectAllMetrics then gets a connection from a shared holder and reads the server time, and
 * finds the VM by name. collectEvents next builds a history collector limited to the last
 * pollInterval minutes, classifies the events read by severity and serializes the summary. The
 * shared fields must be set in that order, since each step reads what an earlier one stored.
 * collectTasks does the same for tasks, but collectAllMetrics does not call it.
 */
package com.talrazo.poller.vmware.metrics.virtualmachine;

import com.google.gson.Gson;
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
import com.vmware.vim25.TaskInfo;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class VMwareVMMetricsCollector implements MetricsCollector{
	/**
	 * Shared instances, thrown by the operations this class does not support and by the
	 * constructor when the VM cannot be polled.
	 */
	private static final Exception NOT_APPLICABLE_EXCEPTION = new Exception("This metrics cannot be collected. It is not applicable for ESXi host right now.");
	private static final Exception VM_IN_DISCOVERY_EXCEPTION = new Exception("Virtual Machine is currently in discovery state, cannot collect this metrics right now.");
	private static final Exception VM_UNAVAILABLE_EXCEPTION = new Exception("Virtual Machine is currently unavailable/in down state, cannot collect this metrics right now.");
	
	private VMwareConnection connection;
	private VMwareVMConfiguration configuration;
	private ManagedObjectReference objRef;
	private XMLGregorianCalendar currentTime;
	private ManagedObjectReference eventManagerRef;
	private ManagedObjectReference eventHistoryCollectorRef;
	private ManagedObjectReference taskManagerRef;
	private ManagedObjectReference taskHistoryCollectorRef;
	/**
	 * Maps a metric name, "Events" or "Tasks", to its JSON; handed to the MetricsManager as a
	 * whole.
	 */
	private HashMap<String, String> collectedData = new LinkedHashMap<>();
	
	/**
	 * Rejects the VM before any connection work: discovery is checked first, then availability 0.
	 * A configuration of another type fails the cast with ClassCastException.
	 */
	public VMwareVMMetricsCollector(Configuration configuration) throws Exception {
		this.configuration = (VMwareVMConfiguration) configuration;
		
		if(this.configuration.getIsDiscovery()) {
			throw VM_IN_DISCOVERY_EXCEPTION;
		}
		if(this.configuration.getAvailability() == 0) {
			throw VM_UNAVAILABLE_EXCEPTION;
		}
	}
	
	/**
	 * The two branches differ only in the vCenter flag passed to VMWareCredential.getCredential.
	 * The port is parsed from its string form, so a non-numeric port throws NumberFormatException.
	 */
	private void openConnection() throws Exception {
		if (configuration.getCredential().isVCenterCredential()) {
			 connection = VMwareConnectionHolder.getInstance().getConnection(
					VMWareCredential.getCredential(configuration.getCredential().getHostName(),
							Integer.parseInt(configuration.getCredential().getPort()),
							configuration.getCredential().getUserName(), configuration.getCredential().getPassword(),
							true)).getConnection();
		} else {
			connection = VMwareConnectionHolder.getInstance().getConnection(
					VMWareCredential.getCredential(configuration.getCredential().getHostName(),
							Integer.parseInt(configuration.getCredential().getPort()),
							configuration.getCredential().getUserName(), configuration.getCredential().getPassword(),
							false)).getConnection();
		}
		// The window is measured on the server's clock rather than the local one, which matches
		// the timestamps the server puts on events.
		currentTime = connection.getVimPort().currentTime(connection.getServiceInstance());
	}

	/**
	 * Failures are printed and dropped, so that when this runs from a finally block they cannot
	 * replace the exception that caused the exit.
	 */
	private void closeConnection() throws Exception {
		try {
			connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void findVMObject() throws Exception {
		ObjectContent obj = connection.findObject("VirtualMachine", configuration.getEntityName());
		// A null result means no VirtualMachine has that name, which becomes an exception naming
		// the entity.
		if(Objects.isNull(obj)) {
			throw new Exception(configuration.getEntityName() + " not available.");
		}
		objRef = obj.getObj();
	}
	
	/**
	 * Resets the collector, reads forward by up to 100 events, then reads backward by up to 100.
	 * Only the backward read is kept, so at most 100 events are classified.
	 */
	private String queryEvents() throws Exception {
		connection.getVimPort().resetCollector(eventHistoryCollectorRef);
		connection.getVimPort().readNextEvents(eventHistoryCollectorRef, 100);
		List<Event> events = connection.getVimPort().readPreviousEvents(eventHistoryCollectorRef, 100);
		List<VMwareEventBean> myEvents = events.stream().map(MetricsUtil.vmwareEventToVMwareEventBean)
				.collect(Collectors.toList());
		// Event descriptions are cached in a static MetricsUtil field and fetched only while it is
		// null; if the property comes back null, the next call tries again.
		if (Objects.isNull(MetricsUtil.eventDescriptionEventDetails)) {
			Object property = connection.retrieveObjectProperty(eventManagerRef, "description");
			if (Objects.nonNull(property)) {
				EventDescription desc = (EventDescription) property;
				MetricsUtil.eventDescriptionEventDetails = desc.getEventInfo();
			}
		}
		Map<String, VMwareEventBean> eventsMap = new LinkedHashMap<>();
		Map<String, Integer> occurrenceMap = new LinkedHashMap<>();
		Set<String> eventNames = new HashSet<>();
		int unknownEvent = 0;
		int userEvent = 0;
		int infoEvent = 0;
		int warningEvent = 0;
		int errorEvent = 0;
		// Without descriptions no event is classified or counted, so the JSON has empty maps and
		// zero totals.
		if(Objects.nonNull(MetricsUtil.eventDescriptionEventDetails)) {
			for(VMwareEventBean myEvent : myEvents) {
				String eventName = myEvent.getEventClass();
				// Linear search for the first description whose key equals the event class. An
				// event with no match is not relabeled here and is counted by the category it
				// already holds.
				for(EventDescriptionEventDetail eventInfo : MetricsUtil.eventDescriptionEventDetails) {
					if(eventInfo.getKey().equals(eventName)) {
						String severity = eventInfo.getCategory();
						// Severity text is matched ignoring case: error 0, warning 1, info 2, user
						// 3, anything else 4.
						if("error".equalsIgnoreCase(severity)) {
							myEvent.setCategory(0);
							myEvent.setType("Error");
						} else if("warning".equalsIgnoreCase(severity)) {
							myEvent.setCategory(1);
							myEvent.setType("Warning");
						} else if("info".equalsIgnoreCase(severity)) {
							myEvent.setCategory(2);
							myEvent.setType("Info");
						} else if("user".equalsIgnoreCase(severity)) {
							myEvent.setCategory(3);
							myEvent.setType("User");
						} else {
							myEvent.setCategory(4);
							myEvent.setType("Unknown");
						}
						break;
					}
				}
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
					default:
						break;
				}
				// Caps the maps at 20 distinct event classes, in first-seen order. With 25
				// classes, the first 20 get map entries; the other 5 still add to the severity
				// totals but appear in neither map.
				if(eventNames.size() < 20) {
					eventNames.add(eventName);
				}
				if(eventNames.contains(eventName)) {
					// A later event of the same class replaces the stored one, while its key keeps
					// its first position in the LinkedHashMap.
					eventsMap.put(eventName, myEvent);
					// Reads the current count, or 0, and stores one more, so a class seen three
					// times ends at 3.
					AtomicInteger atomic = new AtomicInteger(occurrenceMap.containsKey(eventName) ? occurrenceMap.get(eventName) : 0);
					occurrenceMap.put(eventName, atomic.incrementAndGet());
				}
			}
		}
		VMwareEventMetaDataBean metaData = new VMwareEventMetaDataBean();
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
	
	/**
	 * Reads tasks the same way as queryEvents, keeping at most 100 from the backward read. It adds
	 * a label and summary to each task whose descriptionId matches a cached method description,
	 * and returns the task list as a JSON array.
	 */
	private String queryTasks() throws Exception {
		connection.getVimPort().resetCollector(taskHistoryCollectorRef);
		connection.getVimPort().readNextTasks(taskHistoryCollectorRef, 100);
		List<TaskInfo> taskInfos = connection.getVimPort().readPreviousTasks(taskHistoryCollectorRef, 100);
		List<VMwareTaskInfoBean> mytaskInfos = taskInfos.stream()
				.map(MetricsUtil.vmwareTaskInfoToVMwareTaskInfoBean).collect(Collectors.toList());

		if (Objects.isNull(MetricsUtil.taskElementDescription)) {
			Object property = connection.retrieveObjectProperty(taskManagerRef, "description");
			if (Objects.nonNull(property)) {
				TaskDescription desc = (TaskDescription) property;
				MetricsUtil.taskElementDescription = desc.getMethodInfo();
			}
		}
		if(Objects.nonNull(MetricsUtil.taskElementDescription)) {
			for(VMwareTaskInfoBean mytaskInfo : mytaskInfos) {
				String descId = mytaskInfo.getDescriptionId();
				for(ElementDescription taskDesc : MetricsUtil.taskElementDescription) {
					if(taskDesc.getKey().equals(descId)) {
						mytaskInfo.setDescLabel(taskDesc.getLabel());
						mytaskInfo.setDescSummary(taskDesc.getSummary());
						break;
					}
				}
			}
		}
		 
		Gson gson = new Gson();
		return gson.toJson(mytaskInfos);
	}

	/**
	 * Builds a collector for the VM and, through recursion ALL, its child entities, limited to the
	 * last pollInterval minutes. With a poll interval of 5 and server time 10:05, the window runs
	 * from 10:00 to 10:05. objRef, currentTime and eventManagerRef must be set first.
	 */
	private void createEventHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
		EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
		entitySpec.setEntity(objRef);
		entitySpec.setRecursion(EventFilterSpecRecursionOption.ALL);
		
		// toGregorianCalendar gives a separate calendar, so moving it back leaves currentTime as
		// the end of the window.
		GregorianCalendar calendar = currentTime.toGregorianCalendar();
		calendar.add(Calendar.MINUTE, -configuration.getPollInterval());
		XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		EventFilterSpecByTime timeSpec = new EventFilterSpecByTime();
		timeSpec.setBeginTime(startTime);
		timeSpec.setEndTime(currentTime);
		
		EventFilterSpec eventFilter = new EventFilterSpec();
		eventFilter.setEntity(entitySpec);
		eventFilter.setTime(timeSpec);
		
		eventHistoryCollectorRef = connection.getVimPort().createCollectorForEvents(eventManagerRef, eventFilter);
	}
	
	/**
	 * Called from a finally block, so the server-side collector is released even when querying
	 * fails.
	 */
	private void destroyEventHistoryCollector() throws RuntimeFaultFaultMsg {
		connection.getVimPort().destroyCollector(eventHistoryCollectorRef);
	}

	private void createTaskHistoryCollector() throws RuntimeFaultFaultMsg, InvalidStateFaultMsg, DatatypeConfigurationException {
		TaskFilterSpecByEntity entitySpec = new TaskFilterSpecByEntity();
		entitySpec.setEntity(objRef);
		entitySpec.setRecursion(TaskFilterSpecRecursionOption.ALL);
		
		GregorianCalendar calendar = currentTime.toGregorianCalendar();
		calendar.add(Calendar.MINUTE, -configuration.getPollInterval());
		XMLGregorianCalendar startTime = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		TaskFilterSpecByTime timeSpec = new TaskFilterSpecByTime();
		timeSpec.setBeginTime(startTime);
		timeSpec.setEndTime(currentTime);
		
		TaskFilterSpec taskFilter = new TaskFilterSpec();
		taskFilter.setEntity(entitySpec);
		taskFilter.setTime(timeSpec);
		
		taskHistoryCollectorRef = connection.getVimPort().createCollectorForTasks(taskManagerRef, taskFilter);
	}
	
	private void destroyTaskHistoryCollector() throws RuntimeFaultFaultMsg {
		connection.getVimPort().destroyCollector(taskHistoryCollectorRef);
	}
	
	/**
	 * Not supported for virtual machines; always throws.
	 */
	@Override
	public void collectTaskAndChainEvents() throws Exception {
		throw NOT_APPLICABLE_EXCEPTION;
	}

	@Override
	public void collectSessions() throws Exception {
		throw NOT_APPLICABLE_EXCEPTION;
	}

	/**
	 * openConnection and findVMObject must have run first. The history collector is destroyed
	 * whether or not the query succeeds, and the JSON is stored under "Events".
	 */
	@Override
	public void collectEvents() throws Exception {
		try {
			eventManagerRef = connection.getServiceContent().getEventManager();
			createEventHistoryCollector();
			collectedData.put("Events", queryEvents());
		} finally {
			destroyEventHistoryCollector();
		}
	}

	/**
	 * Same pattern as collectEvents, storing its JSON under "Tasks".
	 */
	@Override
	public void collectTasks() throws Exception {
		try {
			taskManagerRef = connection.getServiceContent().getTaskManager();
			createTaskHistoryCollector();
			collectedData.put("Tasks", queryTasks());
		} finally {
			destroyTaskHistoryCollector();
		}
	}

	/**
	 * Runs the steps in the order the shared fields need. It connects and reads the server time,
	 * finds the VM and collects events. It then fills the manager with the collected data and the
	 * configuration's XML response, and closes the connection in every case.
	 */
	public MetricsManager collectAllMetrics() throws Exception {
		MetricsManager manager = new MetricsManager();
		try {
			// System properties are JVM-wide, so these choose the JDK's built-in XML parser and
			// transformer for every later factory lookup in the process. A failure here is only
			// printed.
			System.setProperty("javax.xml.parsers.DocumentBuilderFactory","com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
			System.setProperty("javax.xml.transform.TransformerFactory","com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl");
		} catch(Exception e) {
			e.printStackTrace();
		}
		try {
			openConnection();
			findVMObject();
			collectEvents();
			manager.setCollectedData(collectedData);
			manager.setXmlResponse(configuration.getXmlResponse());
		} finally {
			closeConnection();
		}
		return manager;
	}

}
