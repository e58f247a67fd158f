/*
 * Stands in for the JAX-WS proxy behind com.vmware.vim25.VimPortType (vSphere Web Services SDK).
 * It answers every call from the inventory JSON that it GETs from <endpoint>/inventory; the format
 * is described at the top of VimPortType.
 */
package com.vmware.vim25;

import com.sun.xml.ws.client.ClientTransportException;
import com.sun.xml.ws.developer.JAXWSProperties;
import com.sun.xml.ws.resources.ClientMessages;
import jakarta.xml.ws.Binding;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.EndpointReference;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

class VimPortStandIn implements VimPortType, BindingProvider {

    private static final Object NOT_SET = new Object();
    private static final long INVENTORY_MAX_AGE_MS = 10_000L;

    /** What the server keeps between calls: sessions, views, history collectors, tasks, result pages. */
    private static final class ServerState {
        final Map<String, UserSession> sessions = new ConcurrentHashMap<>();
        final Map<String, List<ManagedObjectReference>> views = new ConcurrentHashMap<>();
        final Map<String, Collector> collectors = new ConcurrentHashMap<>();
        final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();
        final Map<String, List<ObjectContent>> pages = new ConcurrentHashMap<>();
        final AtomicInteger ids = new AtomicInteger();
    }

    private static final class Collector {
        final List<Object> items;
        int position;

        Collector(List<Object> items) {
            this.items = items;
            this.position = items.size();
        }
    }

    private static final Map<String, ServerState> SERVERS = new ConcurrentHashMap<>();

    private final Map<String, Object> requestContext = new ConcurrentHashMap<>();
    private JSONObject inventory;
    private long inventoryTime;
    private String sessionKey;

    // ---------------------------------------------------------------- BindingProvider

    @Override
    public Map<String, Object> getRequestContext() {
        return requestContext;
    }

    @Override
    public Map<String, Object> getResponseContext() {
        return new HashMap<>();
    }

    @Override
    public Binding getBinding() {
        return null;
    }

    @Override
    public EndpointReference getEndpointReference() {
        return null;
    }

    @Override
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
        return null;
    }

    // ---------------------------------------------------------------- transport

    private String endpoint() {
        Object url = requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
        if (url == null) {
            throw new ClientTransportException(ClientMessages.localizableHTTP_CLIENT_FAILED("no endpoint address"));
        }
        return url.toString();
    }

    private ServerState server() {
        return SERVERS.computeIfAbsent(endpoint(), k -> new ServerState());
    }

    private synchronized JSONObject inventory() {
        if (inventory != null && System.currentTimeMillis() - inventoryTime < INVENTORY_MAX_AGE_MS) {
            return inventory;
        }
        String address = endpoint() + "/inventory";
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
            if (http instanceof HttpsURLConnection) {
                Object factory = requestContext.get(JAXWSProperties.SSL_SOCKET_FACTORY);
                Object verifier = requestContext.get(JAXWSProperties.HOSTNAME_VERIFIER);
                if (factory instanceof SSLSocketFactory) {
                    ((HttpsURLConnection) http).setSSLSocketFactory((SSLSocketFactory) factory);
                }
                if (verifier instanceof HostnameVerifier) {
                    ((HttpsURLConnection) http).setHostnameVerifier((HostnameVerifier) verifier);
                }
            }
            http.setConnectTimeout(10_000);
            http.setReadTimeout(30_000);
            int status = http.getResponseCode();
            if (status != 200) {
                throw new ClientTransportException(ClientMessages.localizableHTTP_STATUS_CODE(status, http.getResponseMessage()));
            }
            try (InputStream in = http.getInputStream()) {
                inventory = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            inventoryTime = System.currentTimeMillis();
            return inventory;
        } catch (IOException e) {
            throw new ClientTransportException(ClientMessages.localizableHTTP_CLIENT_FAILED(address + ": " + e), e);
        }
    }

    private void checkSession() throws RuntimeFaultFaultMsg {
        if (sessionKey == null || !server().sessions.containsKey(sessionKey)) {
            throw new RuntimeFaultFaultMsg("The session is not authenticated.", new RuntimeFault());
        }
        server().sessions.get(sessionKey).setLastActiveTime(now());
    }

    private String newId(String kind) {
        return "session[" + sessionKey + "]" + kind + "-" + server().ids.incrementAndGet();
    }

    // ---------------------------------------------------------------- sessions

    @Override
    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
        return (ServiceContent) bind(inventory().getJSONObject("serviceContent"), ServiceContent.class);
    }

    @Override
    public UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws InvalidLoginFaultMsg {
        JSONArray users = inventory().optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userName").equals(userName) && user.getString("password").equals(password)) {
                UserSession session = new UserSession();
                session.setKey(UUID.randomUUID().toString());
                session.setUserName(userName);
                session.setIpAddress("127.0.0.1");
                session.setUserAgent("JAX-WS RI");
                session.setLoginTime(now());
                session.setLastActiveTime(now());
                server().sessions.put(session.getKey(), session);
                sessionKey = session.getKey();
                return session;
            }
        }
        throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
    }

    @Override
    public void logout(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        checkSession();
        server().sessions.remove(sessionKey);
        sessionKey = null;
    }

    @Override
    public boolean sessionIsActive(ManagedObjectReference _this, String sessionID, String userName) throws RuntimeFaultFaultMsg {
        checkSession();
        UserSession session = server().sessions.get(sessionID);
        return session != null && session.getUserName().equals(userName);
    }

    @Override
    public void terminateSession(ManagedObjectReference _this, List<String> sessionId) throws RuntimeFaultFaultMsg {
        checkSession();
        for (String key : sessionId) {
            server().sessions.remove(key);
        }
    }

    @Override
    public XMLGregorianCalendar currentTime(ManagedObjectReference _this) {
        return now();
    }

    // ---------------------------------------------------------------- property collector

    @Override
    public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
            List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
        checkSession();
        List<ManagedObjectReference> members = new ArrayList<>();
        JSONArray objects = inventory().getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            if (type.isEmpty() || type.contains(object.getString("type"))) {
                members.add(mor(object.getString("type"), object.getString("value")));
            }
        }
        ManagedObjectReference view = mor("ContainerView", newId("ContainerView"));
        server().views.put(view.getValue(), members);
        return view;
    }

    @Override
    public void destroyView(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        checkSession();
        server().views.remove(_this.getValue());
    }

    @Override
    public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
            RetrieveOptions options) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        checkSession();
        List<ObjectContent> contents = new ArrayList<>();
        for (PropertyFilterSpec spec : specSet) {
            Map<String, TraversalSpec> named = new HashMap<>();
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                collectNamed(objectSpec.getSelectSet(), named);
            }
            Map<String, ManagedObjectReference> found = new LinkedHashMap<>();
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                if (!exists(objectSpec.getObj())) {
                    ManagedObjectNotFound fault = new ManagedObjectNotFound();
                    fault.setObj(objectSpec.getObj());
                    throw new RuntimeFaultFaultMsg("The object '" + objectSpec.getObj().getType() + ":"
                            + objectSpec.getObj().getValue() + "' has already been deleted or has not been completely created", fault);
                }
                traverse(objectSpec.getObj(), objectSpec.getSelectSet(), Boolean.TRUE.equals(objectSpec.isSkip()), named, found);
            }
            for (ManagedObjectReference mor : found.values()) {
                ObjectContent content = null;
                for (PropertySpec propertySpec : spec.getPropSet()) {
                    if (!propertySpec.getType().equals(mor.getType())) {
                        continue;
                    }
                    if (content == null) {
                        content = new ObjectContent();
                        content.setObj(mor);
                    }
                    List<String> paths = propertySpec.getPathSet();
                    if (Boolean.TRUE.equals(propertySpec.isAll())) {
                        JSONObject object = object(mor);
                        paths = object == null ? Collections.emptyList() : new ArrayList<>(object.getJSONObject("props").keySet());
                    }
                    for (String path : paths) {
                        Object value = property(mor, path);
                        if (value != NOT_SET) {
                            DynamicProperty property = new DynamicProperty();
                            property.setName(path);
                            property.setVal(value);
                            content.getPropSet().add(property);
                        }
                    }
                }
                if (content != null) {
                    contents.add(content);
                }
            }
        }
        return page(contents, options == null ? null : options.getMaxObjects());
    }

    @Override
    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token) throws RuntimeFaultFaultMsg {
        checkSession();
        List<ObjectContent> rest = server().pages.remove(token);
        if (rest == null) {
            throw new RuntimeFaultFaultMsg("Invalid token " + token, new RuntimeFault());
        }
        return page(rest, null);
    }

    private RetrieveResult page(List<ObjectContent> contents, Integer maxObjects) {
        RetrieveResult result = new RetrieveResult();
        int size = maxObjects == null || maxObjects <= 0 ? 100 : maxObjects;
        result.getObjects().addAll(contents.subList(0, Math.min(size, contents.size())));
        if (contents.size() > size) {
            result.setToken(newId("token"));
            server().pages.put(result.getToken(), new ArrayList<>(contents.subList(size, contents.size())));
        }
        return result;
    }

    private void collectNamed(List<SelectionSpec> specs, Map<String, TraversalSpec> named) {
        for (SelectionSpec spec : specs) {
            if (spec instanceof TraversalSpec && !named.containsValue(spec)) {
                if (spec.getName() != null) {
                    named.put(spec.getName(), (TraversalSpec) spec);
                }
                collectNamed(((TraversalSpec) spec).getSelectSet(), named);
            }
        }
    }

    private void traverse(ManagedObjectReference mor, List<SelectionSpec> selectSet, boolean skip,
            Map<String, TraversalSpec> named, Map<String, ManagedObjectReference> found) {
        String key = mor.getType() + ":" + mor.getValue();
        if (!skip) {
            if (found.containsKey(key)) {
                return;
            }
            found.put(key, mor);
        }
        for (SelectionSpec selection : selectSet) {
            TraversalSpec spec = selection instanceof TraversalSpec ? (TraversalSpec) selection : named.get(selection.getName());
            if (spec == null || !spec.getType().equals(mor.getType())) {
                continue;
            }
            Object next = property(mor, spec.getPath());
            List<ManagedObjectReference> children = new ArrayList<>();
            if (next instanceof ManagedObjectReference) {
                children.add((ManagedObjectReference) next);
            } else if (next instanceof ArrayOfManagedObjectReference) {
                children.addAll(((ArrayOfManagedObjectReference) next).getManagedObjectReference());
            }
            for (ManagedObjectReference child : children) {
                traverse(child, spec.getSelectSet(), Boolean.TRUE.equals(spec.isSkip()), named, found);
            }
        }
    }

    private boolean exists(ManagedObjectReference mor) {
        return object(mor) != null || server().views.containsKey(mor.getValue()) || server().tasks.containsKey(mor.getValue())
                || mor.getType().equals("SessionManager") || mor.getType().equals("PerformanceManager");
    }

    private JSONObject object(ManagedObjectReference mor) {
        JSONArray objects = inventory().getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            if (object.getString("type").equals(mor.getType()) && object.getString("value").equals(mor.getValue())) {
                return object;
            }
        }
        return null;
    }

    /** The value of one property path of a managed object, or NOT_SET. */
    private Object property(ManagedObjectReference mor, String path) {
        ServerState server = server();
        switch (mor.getType() + "." + path) {
            case "ContainerView.view":
                return arrayOf(server.views.getOrDefault(mor.getValue(), Collections.emptyList()));
            case "SessionManager.sessionList":
                ArrayOfUserSession sessions = new ArrayOfUserSession();
                sessions.getUserSession().addAll(server.sessions.values());
                return sessions;
            case "SessionManager.currentSession":
                return sessionKey == null ? NOT_SET : server.sessions.get(sessionKey);
            case "PerformanceManager.perfCounter":
                return perfCounters();
            case "Task.info":
            case "Task.info.result":
            case "Task.info.state":
                TaskInfo info = server.tasks.get(mor.getValue());
                if (info == null) {
                    return NOT_SET;
                }
                return path.equals("info") ? info : path.equals("info.state") ? info.getState() : info.getResult();
            default:
                break;
        }
        JSONObject object = object(mor);
        if (object == null) {
            return NOT_SET;
        }
        JSONObject props = object.getJSONObject("props");
        if (props.has(path)) {
            return bind(props.get(path), Object.class);
        }
        Object current = props;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof JSONObject) || !((JSONObject) current).has(segment)) {
                return NOT_SET;
            }
            current = ((JSONObject) current).get(segment);
        }
        return bind(current, Object.class);
    }

    // ---------------------------------------------------------------- performance

    private ArrayOfPerfCounterInfo perfCounters() {
        ArrayOfPerfCounterInfo counters = new ArrayOfPerfCounterInfo();
        JSONArray names = inventory().optJSONArray("perfCounters");
        for (int i = 0; names != null && i < names.length(); i++) {
            String[] parts = names.getString(i).split("\\.");
            PerfCounterInfo info = new PerfCounterInfo();
            info.setKey(i + 1);
            info.setGroupInfo(element(parts[0]));
            info.setNameInfo(element(parts[1]));
            info.setRollupType(PerfSummaryType.valueOf(parts[2]));
            counters.getPerfCounterInfo().add(info);
        }
        return counters;
    }

    @Override
    public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference _this, List<PerfQuerySpec> querySpec) throws RuntimeFaultFaultMsg {
        checkSession();
        JSONArray names = inventory().optJSONArray("perfCounters");
        JSONObject perf = inventory().optJSONObject("perf");
        List<PerfEntityMetricBase> result = new ArrayList<>();
        for (PerfQuerySpec spec : querySpec) {
            JSONObject series = perf == null ? null : perf.optJSONObject(spec.getEntity().getValue());
            if (series == null) {
                continue;
            }
            List<PerfMetricId> ids = new ArrayList<>(spec.getMetricId());
            if (ids.isEmpty()) {
                for (int i = 0; names != null && i < names.length(); i++) {
                    PerfMetricId id = new PerfMetricId();
                    id.setCounterId(i + 1);
                    id.setInstance("*");
                    ids.add(id);
                }
            }
            PerfEntityMetricCSV entity = new PerfEntityMetricCSV();
            entity.setEntity(spec.getEntity());
            int samples = 0;
            for (PerfMetricId id : ids) {
                if (names == null || id.getCounterId() < 1 || id.getCounterId() > names.length()
                        || !series.has(names.getString(id.getCounterId() - 1))) {
                    continue;
                }
                JSONObject instances = series.getJSONObject(names.getString(id.getCounterId() - 1));
                for (String instance : instances.keySet()) {
                    if (!"*".equals(id.getInstance()) && !instance.equals(id.getInstance())) {
                        continue;
                    }
                    JSONArray values = instances.getJSONArray(instance);
                    int from = spec.getMaxSample() == null ? 0 : Math.max(0, values.length() - spec.getMaxSample());
                    List<String> picked = new ArrayList<>();
                    for (int i = from; i < values.length(); i++) {
                        picked.add(String.valueOf(values.getLong(i)));
                    }
                    samples = Math.max(samples, picked.size());
                    PerfMetricId seriesId = new PerfMetricId();
                    seriesId.setCounterId(id.getCounterId());
                    seriesId.setInstance(instance);
                    PerfMetricSeriesCSV csv = new PerfMetricSeriesCSV();
                    csv.setId(seriesId);
                    csv.setValue(String.join(",", picked));
                    entity.getValue().add(csv);
                }
            }
            int interval = spec.getIntervalId() == null ? 20 : spec.getIntervalId();
            List<String> sampleInfo = new ArrayList<>();
            for (int i = samples; i > 0; i--) {
                GregorianCalendar time = new GregorianCalendar();
                time.setTimeInMillis(System.currentTimeMillis() - (i - 1) * interval * 1000L);
                sampleInfo.add(interval + "," + factory().newXMLGregorianCalendar(time).toXMLFormat());
            }
            entity.setSampleInfoCSV(String.join(",", sampleInfo));
            result.add(entity);
        }
        return result;
    }

    // ---------------------------------------------------------------- events and tasks

    @Override
    public ManagedObjectReference createCollectorForEvents(ManagedObjectReference _this, EventFilterSpec filter) throws RuntimeFaultFaultMsg {
        checkSession();
        List<Object> events = new ArrayList<>();
        JSONArray all = inventory().optJSONArray("events");
        for (int i = 0; all != null && i < all.length(); i++) {
            Event event = (Event) bind(all.getJSONObject(i), Event.class);
            ManagedObjectReference entity = filter.getEntity() == null ? null : filter.getEntity().getEntity();
            boolean about = entity == null
                    || (event.getVm() != null && same(event.getVm().getVm(), entity))
                    || (event.getHost() != null && same(event.getHost().getHost(), entity)
                        && (event.getVm() == null || filter.getEntity().getRecursion() != EventFilterSpecRecursionOption.SELF));
            XMLGregorianCalendar begin = filter.getTime() == null ? null : filter.getTime().getBeginTime();
            XMLGregorianCalendar end = filter.getTime() == null ? null : filter.getTime().getEndTime();
            if (about && inWindow(event.getCreatedTime(), begin, end)) {
                events.add(event);
            }
        }
        events.sort((a, b) -> Integer.compare(((Event) a).getKey(), ((Event) b).getKey()));
        ManagedObjectReference collector = mor("EventHistoryCollector", newId("EventHistoryCollector"));
        server().collectors.put(collector.getValue(), new Collector(events));
        return collector;
    }

    @Override
    public ManagedObjectReference createCollectorForTasks(ManagedObjectReference _this, TaskFilterSpec filter) throws RuntimeFaultFaultMsg {
        checkSession();
        List<Object> tasks = new ArrayList<>();
        JSONArray all = inventory().optJSONArray("tasks");
        for (int i = 0; all != null && i < all.length(); i++) {
            TaskInfo task = (TaskInfo) bind(all.getJSONObject(i), TaskInfo.class);
            ManagedObjectReference entity = filter.getEntity() == null ? null : filter.getEntity().getEntity();
            XMLGregorianCalendar time = task.getQueueTime();
            if (filter.getTime() != null && filter.getTime().getTimeType() == TaskFilterSpecTimeOption.STARTED_TIME) {
                time = task.getStartTime();
            } else if (filter.getTime() != null && filter.getTime().getTimeType() == TaskFilterSpecTimeOption.COMPLETED_TIME) {
                time = task.getCompleteTime();
            }
            if ((entity == null || same(task.getEntity(), entity)) && (filter.getTime() == null
                    || inWindow(time, filter.getTime().getBeginTime(), filter.getTime().getEndTime()))) {
                tasks.add(task);
            }
        }
        ManagedObjectReference collector = mor("TaskHistoryCollector", newId("TaskHistoryCollector"));
        server().collectors.put(collector.getValue(), new Collector(tasks));
        return collector;
    }

    private Collector collector(ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
        checkSession();
        Collector collector = server().collectors.get(mor.getValue());
        if (collector == null) {
            ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(mor);
            throw new RuntimeFaultFaultMsg("The object '" + mor.getValue() + "' has already been deleted", fault);
        }
        return collector;
    }

    @Override
    public void resetCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        Collector collector = collector(_this);
        collector.position = collector.items.size();
    }

    @Override
    public void destroyCollector(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        collector(_this);
        server().collectors.remove(_this.getValue());
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> read(ManagedObjectReference mor, int maxCount, boolean next) throws RuntimeFaultFaultMsg {
        Collector collector = collector(mor);
        synchronized (collector) {
            int from = next ? collector.position : Math.max(0, collector.position - maxCount);
            int to = next ? Math.min(collector.items.size(), collector.position + maxCount) : collector.position;
            collector.position = next ? to : from;
            return new ArrayList<>((List<T>) (List<?>) collector.items.subList(from, to));
        }
    }

    @Override
    public List<Event> readNextEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg {
        return read(_this, maxCount, true);
    }

    @Override
    public List<Event> readPreviousEvents(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg {
        return read(_this, maxCount, false);
    }

    @Override
    public List<TaskInfo> readNextTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg {
        return read(_this, maxCount, true);
    }

    @Override
    public List<TaskInfo> readPreviousTasks(ManagedObjectReference _this, int maxCount) throws RuntimeFaultFaultMsg {
        return read(_this, maxCount, false);
    }

    // ---------------------------------------------------------------- datastore browser

    @Override
    public ManagedObjectReference searchDatastoreSubFoldersTask(ManagedObjectReference _this, String datastorePath,
            HostDatastoreBrowserSearchSpec searchSpec) throws FileFaultFaultMsg, InvalidDatastoreFaultMsg, RuntimeFaultFaultMsg {
        checkSession();
        JSONObject browser = object(_this);
        if (browser == null || !datastorePath.startsWith("[")) {
            throw new InvalidDatastoreFaultMsg("Invalid datastore path '" + datastorePath + "'.");
        }
        JSONObject files = browser.getJSONObject("props").optJSONObject("files");
        ArrayOfHostDatastoreBrowserSearchResults results = new ArrayOfHostDatastoreBrowserSearchResults();
        boolean caseInsensitive = Boolean.TRUE.equals(searchSpec.isSearchCaseInsensitive());
        for (String folder : files == null ? Collections.<String>emptySet() : files.keySet()) {
            boolean inside = caseInsensitive ? folder.toLowerCase().startsWith(datastorePath.toLowerCase()) : folder.startsWith(datastorePath);
            if (inside) {
                HostDatastoreBrowserSearchResults result = new HostDatastoreBrowserSearchResults();
                result.setFolderPath(folder);
                JSONArray list = files.getJSONArray(folder);
                for (int i = 0; i < list.length(); i++) {
                    FileInfo file = (FileInfo) bind(list.getJSONObject(i), FileInfo.class);
                    FileQueryFlags details = searchSpec.getDetails();
                    if (details != null && !details.isFileSize()) {
                        file.setFileSize(null);
                    }
                    if (details != null && !details.isModification()) {
                        file.setModification(null);
                    }
                    result.getFile().add(file);
                }
                results.getHostDatastoreBrowserSearchResults().add(result);
            }
        }
        // a folder the browser doesn't hold fails the task (no result), as the SDK reports its FileFault
        boolean found = !results.getHostDatastoreBrowserSearchResults().isEmpty();
        TaskInfo info = new TaskInfo();
        ManagedObjectReference task = mor("Task", "task-" + server().ids.incrementAndGet());
        info.setKey(task.getValue());
        info.setTask(task);
        info.setName("SearchDatastoreSubFolders_Task");
        info.setEntity(_this);
        info.setState(found ? TaskInfoState.SUCCESS : TaskInfoState.ERROR);
        info.setQueueTime(now());
        info.setStartTime(now());
        info.setCompleteTime(now());
        info.setResult(found ? results : null);
        server().tasks.put(task.getValue(), info);
        return task;
    }

    // ---------------------------------------------------------------- cluster

    @Override
    public ClusterResourceUsageSummary getResourceUsage(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        checkSession();
        ClusterResourceUsageSummary usage = new ClusterResourceUsageSummary();
        Map<String, ManagedObjectReference> datastores = new LinkedHashMap<>();
        for (ManagedObjectReference host : mors(property(_this, "host"))) {
            usage.setCpuCapacityMHz(usage.getCpuCapacityMHz() + number(property(host, "summary.hardware.cpuMhz")).intValue()
                    * number(property(host, "summary.hardware.numCpuCores")).intValue());
            usage.setCpuUsedMHz(usage.getCpuUsedMHz() + number(property(host, "summary.quickStats.overallCpuUsage")).intValue());
            usage.setMemCapacityMB(usage.getMemCapacityMB() + (int) (number(property(host, "summary.hardware.memorySize")).longValue() / (1024 * 1024)));
            usage.setMemUsedMB(usage.getMemUsedMB() + number(property(host, "summary.quickStats.overallMemoryUsage")).intValue());
            for (ManagedObjectReference datastore : mors(property(host, "datastore"))) {
                datastores.put(datastore.getValue(), datastore);
            }
        }
        for (ManagedObjectReference datastore : datastores.values()) {
            long capacity = number(property(datastore, "summary.capacity")).longValue() / (1024 * 1024);
            usage.setStorageCapacityMB(usage.getStorageCapacityMB() + capacity);
            usage.setStorageUsedMB(usage.getStorageUsedMB() + capacity - number(property(datastore, "summary.freeSpace")).longValue() / (1024 * 1024));
        }
        return usage;
    }

    @Override
    public HostConnectInfo queryHostConnectionInfo(ManagedObjectReference _this) throws RuntimeFaultFaultMsg {
        checkSession();
        if (object(_this) == null) {
            ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(_this);
            throw new RuntimeFaultFaultMsg("The object '" + _this.getValue() + "' has already been deleted", fault);
        }
        HostConnectInfo info = new HostConnectInfo();
        HostListSummaryConfigSummary config = new HostListSummaryConfigSummary();
        config.setName(String.valueOf(property(_this, "name")));
        info.setHost(new HostListSummary());
        info.getHost().setConfig(config);
        for (ManagedObjectReference vm : mors(property(_this, "vm"))) {
            Object summary = property(vm, "summary");
            if (summary instanceof VirtualMachineSummary) {
                info.getVm().add((VirtualMachineSummary) summary);
            }
        }
        for (ManagedObjectReference datastore : mors(property(_this, "datastore"))) {
            Object summary = property(datastore, "summary");
            if (summary instanceof DatastoreSummary) {
                HostDatastoreConnectInfo connectInfo = new HostDatastoreConnectInfo();
                connectInfo.setSummary((DatastoreSummary) summary);
                info.getDatastore().add(connectInfo);
            }
        }
        return info;
    }

    // ---------------------------------------------------------------- JSON to vim25 objects

    private static Number number(Object value) {
        return value instanceof Number ? (Number) value : Integer.valueOf(0);
    }

    private static List<ManagedObjectReference> mors(Object value) {
        return value instanceof ArrayOfManagedObjectReference ? ((ArrayOfManagedObjectReference) value).getManagedObjectReference()
                : Collections.emptyList();
    }

    private static boolean same(ManagedObjectReference a, ManagedObjectReference b) {
        return a != null && b != null && a.getType().equals(b.getType()) && a.getValue().equals(b.getValue());
    }

    private static boolean inWindow(XMLGregorianCalendar time, XMLGregorianCalendar begin, XMLGregorianCalendar end) {
        if (time == null) {
            return begin == null && end == null;
        }
        long t = time.toGregorianCalendar().getTimeInMillis();
        return (begin == null || t >= begin.toGregorianCalendar().getTimeInMillis())
                && (end == null || t <= end.toGregorianCalendar().getTimeInMillis());
    }

    private static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }

    private static ArrayOfManagedObjectReference arrayOf(List<ManagedObjectReference> mors) {
        ArrayOfManagedObjectReference array = new ArrayOfManagedObjectReference();
        array.getManagedObjectReference().addAll(mors);
        return array;
    }

    private static ElementDescription element(String key) {
        ElementDescription description = new ElementDescription();
        description.setKey(key);
        description.setLabel(key);
        description.setSummary(key);
        return description;
    }

    private static DatatypeFactory factory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static XMLGregorianCalendar now() {
        return factory().newXMLGregorianCalendar(new GregorianCalendar());
    }

    private static XMLGregorianCalendar time(String text) {
        if (text.startsWith("-P")) {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis() - Duration.parse(text.substring(1)).toMillis());
            return factory().newXMLGregorianCalendar(calendar);
        }
        return factory().newXMLGregorianCalendar(text);
    }

    /** Turns inventory JSON into the vim25 object of the declared type (or of its "_type"). */
    static Object bind(Object json, Type declared) {
        Class<?> type = declared instanceof Class ? (Class<?>) declared : (Class<?>) ((ParameterizedType) declared).getRawType();
        if (json == null || json == JSONObject.NULL) {
            return null;
        }
        try {
            if (json instanceof JSONArray) {
                JSONArray array = (JSONArray) json;
                List<ManagedObjectReference> mors = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    mors.add((ManagedObjectReference) bind(array.get(i), ManagedObjectReference.class));
                }
                return arrayOf(mors);
            }
            if (json instanceof JSONObject) {
                JSONObject object = (JSONObject) json;
                String typeName = object.optString("_type", null);
                if (typeName != null && object.has("value") && !typeName.contains("Array")
                        && java.util.Arrays.asList("Short", "Long", "Integer", "Boolean", "String").contains(typeName)) {
                    return bind(object.get("value"), Class.forName("java.lang." + typeName));
                }
                if (typeName != null) {
                    type = Class.forName("com.vmware.vim25." + typeName);
                } else if (type == Object.class && object.length() == 2 && object.has("type") && object.has("value")) {
                    type = ManagedObjectReference.class;
                }
                Object target = type.getDeclaredConstructor().newInstance();
                for (String key : object.keySet()) {
                    if (key.equals("_type")) {
                        continue;
                    }
                    Field field = field(type, key);
                    field.setAccessible(true);
                    if (List.class.isAssignableFrom(field.getType())) {
                        Type element = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                        List<Object> list = new ArrayList<>();
                        JSONArray array = object.getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            list.add(bind(array.get(i), element));
                        }
                        field.set(target, list);
                    } else {
                        field.set(target, bind(object.get(key), field.getGenericType()));
                    }
                }
                return target;
            }
            if (type.isEnum()) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(json) || type.getMethod("value").invoke(constant).equals(json)) {
                        return constant;
                    }
                }
                throw new IllegalArgumentException(json + " is no " + type.getSimpleName());
            }
            if (type == XMLGregorianCalendar.class) {
                return time(json.toString());
            }
            if (json instanceof Number) {
                Number number = (Number) json;
                if (type == int.class || type == Integer.class) {
                    return number.intValue();
                } else if (type == long.class || type == Long.class) {
                    return number.longValue();
                } else if (type == short.class || type == Short.class) {
                    return number.shortValue();
                }
            }
            return json;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("inventory: cannot read " + json + " as " + type.getSimpleName(), e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(type.getSimpleName() + "." + name);
    }
}
