/*
 * Stands in for com.vmware.vim25.EventDescription of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class EventDescription extends DynamicData {

    protected List<EventDescriptionEventDetail> eventInfo;

    public List<EventDescriptionEventDetail> getEventInfo() {
        if (eventInfo == null) {
            eventInfo = new ArrayList<>();
        }
        return eventInfo;
    }
}
