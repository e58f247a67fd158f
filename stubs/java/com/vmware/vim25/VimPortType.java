/*
 * Stands in for com.vmware.vim25.VimPortType of the vSphere Web Services SDK (vim25 JAX-WS binding),
 * which no registry serves. Only the operations the project calls.
 *
 * The port (VimPortStandIn, made by VimService.getVimPort()) is a BindingProvider like the JAX-WS
 * proxy: the caller puts the server URL under BindingProvider.ENDPOINT_ADDRESS_PROPERTY
 * (https://<host>:<port>/sdk) and may put an SSLSocketFactory / HostnameVerifier under the
 * JAXWSProperties keys. Instead of SOAP, the port fetches the server's inventory with a plain GET of
 * <endpoint>/inventory (for the HTTP stand-in: stubs/vcenter/GET/sdk/inventory.reply) and computes
 * every answer from it:
 *   "serviceContent": the ServiceContent (MORs of rootFolder, propertyCollector, managers ...);
 *   "users": [{"userName","password"}] checked by Login (InvalidLogin otherwise);
 *   "objects": [{"type","value","props":{...}}] the managed objects; a property path is looked up
 *       as a whole key first, then walked through nested objects ("summary.config.uuid");
 *   "perfCounters": ["group.name.ROLLUP", ...] (counter key = position + 1);
 *   "perf": {"<mor value>": {"group.name.ROLLUP": {"<instance>": [samples...]}}} ("" = aggregate);
 *   "events": [Event...], "tasks": [TaskInfo...] read through history collectors;
 *   datastore browser objects hold "files": {"[ds] folder/": [FileInfo...]} for the searches.
 * JSON objects carry "_type" (a vim25 class, or Short/Long/Integer with "value") where the declared
 * type does not tell; {"type","value"} is a ManagedObjectReference, an array of them an
 * ArrayOfManagedObjectReference; enums take their wire value ("poweredOn"); times are ISO-8601 or
 * "-PT5M" (that long before now). Sessions, views, collectors and tasks live in memory per server
 * URL, as the server would keep them.
 */
package com.vmware.vim25;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

public interface VimPortType {

    ServiceContent retrieveServiceContent(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

    void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    boolean sessionIsActive(ManagedObjectReference _this, String sessionID, String userName) throws RuntimeFaultFaultMsg;

    void terminateSession(ManagedObjectReference _this, List<String> sessionId) throws RuntimeFaultFaultMsg;

    XMLGregorianCalendar currentTime(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
            List<String> type, boolean recursive) throws RuntimeFaultFaultMsg;

    void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
            RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter)
            throws InvalidStateFaultMsg, RuntimeFaultFaultMsg;

    void resetCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;

    List<Event> readPreviousEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;

    List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;

    List<TaskInfo> readPreviousTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg;

    ManagedObjectReference searchDatastoreSubFoldersTask(ManagedObjectReference _this, String datastorePath,
            HostDatastoreBrowserSearchSpec searchSpec) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg;

    ClusterResourceUsageSummary getResourceUsage(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    HostConnectInfo queryHostConnectionInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg;
}
