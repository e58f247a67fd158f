package com.talrazo.poller.vmware.metrics;

import com.talrazo.poller.vmware.metrics.events.VMwareEventBean;
import com.talrazo.poller.vmware.metrics.task.VMwareTaskInfoBean;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.TaskInfo;

import java.util.List;
import java.util.function.Function;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Conversions from vSphere events and tasks to the beans sent to the server, and the EventManager /
 * TaskManager descriptions, read once and shared by all collectors.
 */
public class MetricsUtil {

	public static List<EventDescriptionEventDetail> eventDescriptionEventDetails = null;

	public static List<ElementDescription> taskElementDescription = null;

	public static Function<Event, VMwareEventBean> vmwareEventToVMwareEventBean = event -> {
		VMwareEventBean bean = new VMwareEventBean();
		bean.setKey(event.getKey());
		bean.setChainId(event.getChainId());
		// The vSphere event type is the class of the event object.
		bean.setEventClass(event.getClass().getSimpleName());
		bean.setUserName(event.getUserName());
		if (event.getVm() != null) {
			bean.setEntityName(event.getVm().getName());
		} else if (event.getHost() != null) {
			bean.setEntityName(event.getHost().getName());
		}
		bean.setMessage(event.getFullFormattedMessage());
		bean.setCreatedTimeInMillis(toMillis(event.getCreatedTime()));
		return bean;
	};

	public static Function<TaskInfo, VMwareTaskInfoBean> vmwareTaskInfoToVMwareTaskInfoBean = task -> {
		VMwareTaskInfoBean bean = new VMwareTaskInfoBean();
		bean.setKey(task.getKey());
		bean.setName(task.getName());
		bean.setState(task.getState() == null ? null : task.getState().value());
		bean.setEntityName(task.getEntityName());
		bean.setRootTaskKey(task.getRootTaskKey());
		bean.setParentTaskKey(task.getParentTaskKey());
		bean.setDescriptionId(task.getDescriptionId());
		bean.setTaskClass(task.getClass().getSimpleName());
		bean.setEventChainId(task.getEventChainId());
		bean.setProgress(task.getProgress() == null ? 0 : task.getProgress());
		if (task.getQueueTime() != null) {
			bean.setTimeZoneOffset(task.getQueueTime().getTimezone());
		}
		bean.setQueueTimeInMillis(toMillis(task.getQueueTime()));
		bean.setStartTimeInMillis(toMillis(task.getStartTime()));
		bean.setCompleteTimeInMillis(toMillis(task.getCompleteTime()));
		return bean;
	};

	private static long toMillis(XMLGregorianCalendar time) {
		return time == null ? 0L : time.toGregorianCalendar().getTimeInMillis();
	}
}
