/*
 * Stands in for com.vmware.vim25.VirtualMachineSnapshotTree of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the members the project calls.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualMachineSnapshotTree extends DynamicData {

    protected ManagedObjectReference snapshot;
    protected String name;
    protected String description;
    protected int id;
    protected XMLGregorianCalendar createTime;
    protected List<VirtualMachineSnapshotTree> childSnapshotList;

    public ManagedObjectReference getSnapshot() {
        return snapshot;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public XMLGregorianCalendar getCreateTime() {
        return createTime;
    }

    public List<VirtualMachineSnapshotTree> getChildSnapshotList() {
        if (childSnapshotList == null) {
            childSnapshotList = new ArrayList<>();
        }
        return childSnapshotList;
    }
}
