// Stand-in for the agent core's VMwareTaskAndEventsKey: identifies one monitor (mid, monitor type) for task-and-events collection.
package com.manageengine.eum.vservers.events;

import java.util.Objects;

public class VMwareTaskAndEventsKey {

	private final String mid;
	private final String monitorType;

	public VMwareTaskAndEventsKey(String mid, String monitorType) {
		this.mid = mid;
		this.monitorType = monitorType;
	}

	public String getMid() {
		return mid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VMwareTaskAndEventsKey && Objects.equals(mid, ((VMwareTaskAndEventsKey) o).mid)
				&& Objects.equals(monitorType, ((VMwareTaskAndEventsKey) o).monitorType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mid, monitorType);
	}

	@Override
	public String toString() {
		return monitorType + "_" + mid;
	}
}
