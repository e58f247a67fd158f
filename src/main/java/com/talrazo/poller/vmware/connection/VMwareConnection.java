package com.talrazo.poller.vmware.connection;

import com.manageengine.eum.datacollection.logger.ThreadLocalLogger;
import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.sun.xml.ws.developer.JAXWSProperties;
import com.talrazo.poller.vmware.exception.InvalidManagedObjectReference;
import com.talrazo.poller.vmware.util.VMwareUtil;
import com.vmware.vim25.ArrayOfUserSession;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.InvalidPropertyFaultMsg;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TraversalSpec;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import jakarta.xml.ws.BindingProvider;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One logged-in vSphere session (vCenter or ESXi) over the vim25 web service, with the property
 * collector look-ups the collectors use. Instances are pooled per credential by ConnectionPool.
 */
public class VMwareConnection {

    private static final String SERVICE_INSTANCE = "ServiceInstance";

    private final VMWareCredential credential;
    private final String serverURL;
    private final VimPortType vimPort;
    private final ManagedObjectReference serviceInstance;
    private final ServiceContent serviceContent;
    private final UserSession session;
    private final long loginTime;
    private volatile long lastServerAccessTime;
    private volatile long lastConnectionGivenTime;

    /**
     * Opens the web service port to https://host:port/sdk (self-signed certificates accepted, as
     * vCenter and ESXi ship them) and logs in with the credential.
     */
    public VMwareConnection(VMWareCredential credential) throws InvalidLoginFaultMsg, InvalidLocaleFaultMsg, RuntimeFaultFaultMsg {
        this.credential = credential;
        this.serverURL = "https://" + credential.getHostname() + ":" + credential.getPort() + "/sdk";
        serviceInstance = new ManagedObjectReference();
        serviceInstance.setType(SERVICE_INSTANCE);
        serviceInstance.setValue(SERVICE_INSTANCE);
        vimPort = new VimService().getVimPort();
        Map<String, Object> context = ((BindingProvider) vimPort).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serverURL);
        context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        context.put(JAXWSProperties.SSL_SOCKET_FACTORY, trustAllSocketFactory());
        context.put(JAXWSProperties.HOSTNAME_VERIFIER, (javax.net.ssl.HostnameVerifier) (host, sslSession) -> true);
        serviceContent = vimPort.retrieveServiceContent(serviceInstance);
        session = vimPort.login(serviceContent.getSessionManager(), credential.getUsername(), credential.getPassword(), null);
        loginTime = System.currentTimeMillis();
        lastServerAccessTime = loginTime;
        ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION] Logged in to ").append(serverURL)
                .append(" [ key : ").append(session.getKey()).append(" ]"));
    }

    private static javax.net.ssl.SSLSocketFactory trustAllSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, null);
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public VimPortType getVimPort() {
        lastServerAccessTime = System.currentTimeMillis();
        return vimPort;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public ManagedObjectReference getServiceInstance() {
        return serviceInstance;
    }

    public ManagedObjectReference getPropertyCollector() {
        return serviceContent.getPropertyCollector();
    }

    public VMWareCredential getCredential() {
        return credential;
    }

    public String getServerURL() {
        return serverURL;
    }

    public UserSession getSession() {
        return session;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public long getLastServerAccessTime() {
        return lastServerAccessTime;
    }

    public long getLastConnectionGivenTime() {
        return lastConnectionGivenTime;
    }

    public void setLastConnectionGivenTime(long lastConnectionGivenTime) {
        this.lastConnectionGivenTime = lastConnectionGivenTime;
    }

    /**
     * True while the server still knows this session.
     */
    public boolean isActive() {
        try {
            return getVimPort().sessionIsActive(serviceContent.getSessionManager(), session.getKey(), session.getUserName());
        } catch (Exception exception) {
            ThreadLocalLogger.log("[VMWARE-CONNECTION] Session check failed", exception);
            return false;
        }
    }

    /**
     * Logs the session out; a failure is only logged.
     */
    public void close() {
        try {
            getVimPort().logout(serviceContent.getSessionManager());
            ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION] Logged out [ key : ").append(session.getKey()).append(" ]"));
        } catch (Exception exception) {
            ThreadLocalLogger.log("[VMWARE-CONNECTION] Logout failed", exception);
        }
    }

    /**
     * All sessions the server holds (SessionManager.sessionList).
     */
    public ArrayOfUserSession fetchAllUserSessions() throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        List<ObjectContent> contents = retrieve(Collections.singletonList(serviceContent.getSessionManager()), "sessionList");
        Object sessions = contents.isEmpty() ? null : getProperty(contents.get(0), "sessionList");
        return sessions == null ? new ArrayOfUserSession() : (ArrayOfUserSession) sessions;
    }

    public ObjectContent findObject(String type, String name) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        return findObject(type, name, false, new String[] { "name" });
    }

    public ObjectContent findObject(String type, String name, String[] props) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        return findObject(type, name, false, props);
    }

    /**
     * Finds the object of the type whose name (or one of the requested property values, e.g. the
     * vmk0 address of a host) is the given name, with the requested properties; null when there is
     * none. A host is matched ignoring case and a trailing dot. On a direct ESXi connection the
     * only host of the server is the one asked for, whatever address it was reached by.
     */
    public ObjectContent findObject(String type, String name, boolean directHostConnection, String[] props)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        ManagedObjectReference view = getVimPort().createContainerView(serviceContent.getViewManager(),
                serviceContent.getRootFolder(), Collections.singletonList(type), true);
        List<ObjectContent> candidates;
        try {
            TraversalSpec traversal = new TraversalSpec();
            traversal.setName("view");
            traversal.setType("ContainerView");
            traversal.setPath("view");
            traversal.setSkip(false);
            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.setObj(view);
            objectSpec.setSkip(true);
            objectSpec.getSelectSet().add(traversal);
            LinkedHashSet<String> paths = new LinkedHashSet<>();
            paths.add("name");
            paths.addAll(Arrays.asList(props));
            candidates = retrieve(objectSpec, type, paths);
        } finally {
            getVimPort().destroyView(view);
        }
        for (ObjectContent candidate : candidates) {
            for (DynamicProperty property : candidate.getPropSet()) {
                if (property.getVal() instanceof String && isSameName(type, (String) property.getVal(), name)) {
                    return candidate;
                }
            }
        }
        if (directHostConnection && "HostSystem".equals(type) && candidates.size() == 1) {
            return candidates.get(0);
        }
        ThreadLocalLogger.log(new StringBuilder().append("[VMWARE-CONNECTION] ").append(type).append(" ").append(name).append(" not found"));
        return null;
    }

    private static boolean isSameName(String type, String value, String name) {
        return "HostSystem".equals(type) ? VMwareUtil.compareESXDetailsWithRegisterHostAddress(value, name) : value.equals(name);
    }

    /**
     * The properties of one object; a reference the server no longer knows gives
     * InvalidManagedObjectReference.
     */
    public List<ObjectContent> retrieveMultiplePropertiesofMOR(ManagedObjectReference mor, String[] props)
            throws InvalidManagedObjectReference, InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        try {
            return retrieve(Collections.singletonList(mor), props);
        } catch (RuntimeFaultFaultMsg fault) {
            if (fault.getFaultInfo() instanceof ManagedObjectNotFound) {
                throw new InvalidManagedObjectReference(mor.getType() + ":" + mor.getValue() + " is no longer valid", fault);
            }
            throw fault;
        }
    }

    /**
     * The properties of each object, one entry per reference in the order given (an object the
     * server returned nothing for gets an entry without properties). The list may be changed.
     */
    public List<ObjectContent> fetchMetrics(List<ManagedObjectReference> mors, String... props)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        Map<String, ObjectContent> byValue = new HashMap<>();
        for (ObjectContent content : retrieve(mors, props)) {
            byValue.put(content.getObj().getType() + ":" + content.getObj().getValue(), content);
        }
        List<ObjectContent> ordered = new ArrayList<>();
        for (ManagedObjectReference mor : mors) {
            ObjectContent content = byValue.get(mor.getType() + ":" + mor.getValue());
            if (content == null) {
                content = new ObjectContent();
                content.setObj(mor);
            }
            ordered.add(content);
        }
        return ordered;
    }

    /**
     * The value of one property of an object, or null when it is not set.
     */
    public Object retrieveObjectProperty(ManagedObjectReference mor, String prop) throws RuntimeFaultFaultMsg {
        try {
            List<ObjectContent> contents = retrieve(Collections.singletonList(mor), prop);
            return contents.isEmpty() ? null : getProperty(contents.get(0), prop);
        } catch (InvalidPropertyFaultMsg fault) {
            ThreadLocalLogger.log("[VMWARE-CONNECTION] Invalid property " + prop, fault);
            return null;
        }
    }

    /**
     * Maps each managed object id of the type to the value of the property (e.g. its name).
     */
    public HashMap<String, String> fetchVirtualMachineNamesfromMORIds(String type, List<String> morIds, String prop)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        List<ManagedObjectReference> mors = new ArrayList<>();
        for (String morId : morIds) {
            ManagedObjectReference mor = new ManagedObjectReference();
            mor.setType(type);
            mor.setValue(morId);
            mors.add(mor);
        }
        HashMap<String, String> names = new LinkedHashMap<>();
        for (ObjectContent content : retrieve(mors, prop)) {
            Object value = getProperty(content, prop);
            if (value != null) {
                names.put(content.getObj().getValue(), value.toString());
            }
        }
        return names;
    }

    private static Object getProperty(ObjectContent content, String prop) {
        for (DynamicProperty property : content.getPropSet()) {
            if (prop.equals(property.getName())) {
                return property.getVal();
            }
        }
        return null;
    }

    private List<ObjectContent> retrieve(List<ManagedObjectReference> mors, String... props)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        PropertyFilterSpec filter = new PropertyFilterSpec();
        Map<String, PropertySpec> specs = new LinkedHashMap<>();
        for (ManagedObjectReference mor : mors) {
            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.setObj(mor);
            objectSpec.setSkip(false);
            filter.getObjectSet().add(objectSpec);
            specs.computeIfAbsent(mor.getType(), type -> {
                PropertySpec spec = new PropertySpec();
                spec.setType(type);
                spec.setAll(false);
                spec.getPathSet().addAll(Arrays.asList(props));
                return spec;
            });
        }
        filter.getPropSet().addAll(specs.values());
        return mors.isEmpty() ? new ArrayList<>() : retrieve(filter);
    }

    private List<ObjectContent> retrieve(ObjectSpec objectSpec, String type, LinkedHashSet<String> paths)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType(type);
        propertySpec.setAll(false);
        propertySpec.getPathSet().addAll(paths);
        PropertyFilterSpec filter = new PropertyFilterSpec();
        filter.getObjectSet().add(objectSpec);
        filter.getPropSet().add(propertySpec);
        return retrieve(filter);
    }

    /**
     * RetrievePropertiesEx, following the continuation tokens until every object is read.
     */
    private List<ObjectContent> retrieve(PropertyFilterSpec filter) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg {
        List<ObjectContent> contents = new ArrayList<>();
        RetrieveResult result = getVimPort().retrievePropertiesEx(getPropertyCollector(), Collections.singletonList(filter), new RetrieveOptions());
        while (result != null) {
            contents.addAll(result.getObjects());
            result = result.getToken() == null ? null : getVimPort().continueRetrievePropertiesEx(getPropertyCollector(), result.getToken());
        }
        return contents;
    }
}
