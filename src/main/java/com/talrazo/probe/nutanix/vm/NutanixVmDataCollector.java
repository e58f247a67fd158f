/*
 * Collects one virtual machine's configuration, metrics and child components (storage containers,
 * virtual disks and NICs) from a cluster REST API, and returns them as an XML result map.
 * startDatacollection decodes the credentials, then picks one of two API families: the v4
 * endpoints when the credential has the central credential type, otherwise the older v1/v2
 * endpoints. The config response is parsed first, because it sets the power state checked next
 * and, on v4, the memory capacity that the metric step reads. Every parsed value goes into one
 * NutanixVmDCBean, which getXmlResultProps formats into the returned properties.
 */
package com.talrazo.probe.nutanix.vm;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.agent.util.FormatUtil;
import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.nutanix.util.NutanixUtil;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers reach the collector through discover or startDatacollection, and both return the same
 * map shape. The instance fields below are shared by every call on one instance and are never
 * reset between calls, so their values carry over from one collection to the next.
 */
public class NutanixVmDataCollector implements DiscoveryInterface {
    /**
     * Set to true by discover and never cleared in this class, so every later startDatacollection
     * on the same instance also marks its bean as discovery. Boolean.FALSE auto-unboxes to false
     * here.
     */
    private boolean isDiscovery = Boolean.FALSE;
    /**
     * Copied into the bean only on the success path. No method in this class assigns it after
     * construction, so a successful collection always reports 1; each failure path writes 0 to the
     * bean directly instead.
     */
    private int availability = 1;
    /**
     * Written by the config parsers only when the response carries a power state, and read right
     * after them. When a response lacks the field, the value left by an earlier call on this
     * instance remains. An "off" value, in any case, ends the collection early.
     */
    private String vmPowerState = "";
    /**
     * Passed as the limit argument to VirtualNicUnmodifiableCustomList in both NIC parsers, before
     * any per-NIC stats request is made.
     */
    private final int virtualNicLimit = 5;

    @Override
    public HashMap discover(Hashtable hashtable) {
        // Set before delegating, so the bean built inside startDatacollection is flagged as
        // discovery. The field stays set for later calls on this instance.
        isDiscovery = true;
        return startDatacollection(hashtable);
    }

    @Override
    public HashMap startDatacollection(Hashtable hashtable) {
        // The map is filled once, either from getXmlResultProps or with a FAILED status when setup
        // throws. The caller receives this same map on every path, including the early powered-off
        // return.
        HashMap responseMap = new HashMap();
        // Start stamp for the success-path response time. That time therefore covers the config
        // call, the stats call and every per-child request made below.
        long collectiontime = System.currentTimeMillis();
        try {
            // If mid, locid or ct is missing, toString throws a NullPointerException. The
            // outermost catch turns that into a FAILED map instead of an XML result.
            String mid = hashtable.get("mid").toString();
            String locid = hashtable.get("locid").toString();
            String ct = (hashtable.get("ct")).toString();
            String mtype = (String) hashtable.get("mt");
            // The credentials arrive as Base64 text of a JSON array, and only its first element is
            // used. Bad Base64, bad JSON or an empty array throws into the outermost catch, before
            // any bean exists.
            JSONArray credentials = new JSONArray(new String(Base64.decodeBase64((String) hashtable.get("credentials"))));
            JSONObject credential = credentials.getJSONObject(0);
            // getString throws when a key is absent, so hostname, port, username and password must
            // all exist. The child parsers read the same four keys again from this same object, so
            // they cannot fail on them once this point is passed.
            String hostName = credential.getString("hostname");
            String port = credential.getString("port");
            String userName = credential.getString("username");
            String password = credential.getString("password");
            // The VM id. It is appended to the config URL and to the v4 stats URL, so the same id
            // must be valid for both API families.
            String uuid = (String) hashtable.get("Uuid");
            String clusterUuid = "";
            // This flag selects the API family for the whole collection: true routes config,
            // metrics and every child parser to the v4 variants. A credential without
            // credential_type uses the older endpoints.
            boolean isCentralCredential = credential.has("credential_type") ? credential.get("credential_type").toString().equals("NUTANIX_PRISM_CENTRAL") : false;

            // clusterUuid stays empty when the credential has no cluster_uuid. That only matters
            // on the central path below, which rejects an empty value.
            if (credential != null && credential.has("cluster_uuid")) {
                clusterUuid = credential.getString("cluster_uuid");
            }

            NutanixVmDCBean dcBean = new NutanixVmDCBean();
            dcBean.setMid(mid);
            dcBean.setLocid(locid);
            // ct must parse as a long. A non-numeric value throws NumberFormatException into the
            // outermost catch before any API call is made.
            dcBean.setCt(Long.parseLong(ct));
            dcBean.setMt(mtype);
            // The flag is only written when true; otherwise the bean keeps its own initial value.
            if (isDiscovery) {
                dcBean.setDiscovery(isDiscovery);
            }

            // From here on, exceptions such as network failures or JSON errors in the top-level
            // calls produce a normal XML result with error code 10002, not a FAILED map.
            try {
                // Fetch VM config data
                String api = "/api/nutanix/v1/vms";
                // perfResponse stays null on the non-central path. The status check below treats
                // null as a pass, so only the config response decides there.
                Response<JSONObject> perfResponse = null;

                if (isCentralCredential) {
                    // The central path does not run without a cluster uuid from the credential.
                    // The thrown exception lands in the inner catch and yields the 10002 result
                    // with the hostissue message.
                    if (clusterUuid == null || clusterUuid.equals("")) {
                        throw new Exception("UUID should not be null for fetching via v4");
                    }

                    // The stats window runs from one minute ago to now, with a 30-second sampling
                    // interval, AVG statistics and all fields selected. The disk and NIC stats
                    // calls rebuild the same query shape for each request.
                    String queryParams = "$startTime="+ NutanixUtil.getOneMintueAgoTimeInString()+"&$endTime="+NutanixUtil.getCurrentTimeInString()+"&$samplingInterval=30&$statType=AVG&$select=*";
                    // On v4 the metrics come from a separate stats endpoint, fetched before the
                    // config. The older API returns config and stats in a single body.
                    perfResponse = NutanixUtil.getApiResponseAsJsonObject(hostName,port,userName,password,"/api/vmm/v4.0/ahv/stats/vms/"+uuid+"?"+queryParams);
                    // Switches the config URL to the v4 endpoint. The next line appends the uuid
                    // for both families.
                    api = "/api/vmm/v4.0/ahv/config/vms";
                }
                Response<JSONObject> response = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, api + "/" + uuid);
                // When a stats response exists, both responses must be 200. Example: config 200
                // with stats 404 falls to the else branch, which then logs and inspects the stats
                // response.
                if (response.getStatusCode() == 200 && (perfResponse == null || perfResponse.getStatusCode() == 200)) {
                    JSONObject json = response.getBody();

                    // Fetch VM config data
                    try {
                        // This step must run before the power-state check and the metric step. It
                        // sets vmPowerState and, on v4, the memory capacity that
                        // fetchVmMetricsFromV4 multiplies. A parse error here is printed, and
                        // collection continues with whatever fields were set before the error.
                        fetchVmConfigData(json, dcBean, isCentralCredential);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The comparison ignores case, so OFF and off both stop here. A powered-off
                    // result skips metrics and all child components, reports zero times, and
                    // formats and returns its own result instead of reaching the shared formatting
                    // step.
                    if ("off".equalsIgnoreCase(vmPowerState)) {
                        EUMLog.log("DEBUG", "NutanixVmDataCollector VirtualMachine is powered off");
                        // Error 10006 goes with the vmnotfound message key here. Availability 0
                        // and script availability 1 match the other failure results.
                        dcBean.setError_code(10006);
                        dcBean.setAvailability(0);
                        dcBean.setScript_availability(1);
                        dcBean.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.vmnotfound"));
                        dcBean.setScript_responsetime(0L);
                        dcBean.setResponseTime(0L);
                        responseMap.putAll(getXmlResultProps(dcBean));
                        return responseMap;
                    }

                    // Fetch VM metrics
                    try {
                        // On v4 the body of the stats response feeds the metric parser, while the
                        // older API reads metrics from the config body itself. Metric failures are
                        // printed, and the child components are still collected afterwards.
                        if (isCentralCredential) {
                            if (perfResponse == null) {
                                throw new Exception("performance response should not be null for centralCredentials");
                            }
                            fetchVmMetrics(perfResponse.getBody(), dcBean, isCentralCredential);
                        } else {
                            fetchVmMetrics(json, dcBean, isCentralCredential);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Ids of the child components, returned along with the collected data
                    JSONObject childJson = (JSONObject) hashtable.get("CHILD_IDS");

                    // Fetch storage containers
                    if (isCentralCredential) {
                        // childJson is null when the input has no CHILD_IDS entry. Each parser
                        // then uses an empty id map, so every cid becomes an empty string. Each
                        // parser also catches its own errors, so a failed container lookup does
                        // not stop the disk or NIC steps.
                        parseStorageContainersFromV4(json, childJson, dcBean, credential);
                    } else {
                        parseStorageContainersFromV2(json, childJson, dcBean, credential);
                    }

                    // Fetch virtual disks
                    if (isCentralCredential) {
                        // Disks are collected after containers, but neither step reads the other's
                        // result. Both reuse the same config json and credential for their own API
                        // calls.
                        parseVirtualDisksFromV4(json, childJson, dcBean, credential);
                    } else {
                        parseVirtualDisksFromV2(json, childJson, dcBean, credential);
                    }

                    // Fetch virtual NICs
                    if (isCentralCredential) {
                        // NICs come last. On both families, their ids pass through
                        // VirtualNicUnmodifiableCustomList with virtualNicLimit before any per-NIC
                        // request is made.
                        parseVirtualNicsFromV4(json, childJson, dcBean, credential);
                    } else {
                        parseVirtualNicsFromV2(json, childJson, dcBean, credential);
                    }

                    // This point is reached only when every top-level response returned 200 and
                    // the VM is not off.
                    dcBean.setAvailability(availability);
                    dcBean.setScript_availability(0);
                    // The script response time is -1 on this path, while the failure paths set 0.
                    dcBean.setScript_responsetime(-1);
                    // Elapsed milliseconds since the start stamp, so it includes every
                    // per-container, per-disk and per-NIC request made above.
                    dcBean.setResponseTime(System.currentTimeMillis() - collectiontime);
                } else {
                    int errorCode = 10002;
                    // When the config call succeeded, the stats call is the one that failed. Its
                    // response then replaces the config response for logging and for the
                    // error-code check.
                    if(response.getStatusCode() ==200 && perfResponse!=null && perfResponse.getStatusCode()!=200) {
                        response= perfResponse;
                    }
                    // Logging has its own try, so an exception while building the message cannot
                    // skip the error result set below.
                    try {
                        EUMLog.log("DEBUG","Nutanix VM status code not 200:"+mid+"\n"+"Response Status:"+response.getStatusCode()+"\n"+"Response Body:"+response.getBody()+"\n"+"Response error body:"+response.getErrorBody()+"\n"+"Response error Message:"+response.getResponseMessage());
                    } catch (Exception e) {
                        EUMLog.log("DEBUG","Exception printing logs for Nutanix VM statusCode!200");
                        e.printStackTrace();
                    }

                    // If the error body text contains "does not exist" in any case, the code
                    // changes from 10002 to 10009. Example: a body saying the entity does not
                    // exist gives 10009; any other body, or no error body, keeps 10002.
                    if(response.getErrorBody()!=null){
                        String errmsg = response.getErrorBody().toString();
                        errorCode = errmsg.toLowerCase().contains("does not exist")?10009 : errorCode;
                    }
                    EUMLog.log("DEBUG", "NutanixVmDataCollector isConnectionFailure=true");
                    dcBean.setAvailability(0);
                    dcBean.setScript_availability(1);
                    dcBean.setScript_responsetime(0);
                    dcBean.setResponseTime(0);
                    // 10002 goes with the hostissue message key and 10009 with vmnotfound. These
                    // are the only two values errorCode can hold here.
                    switch (errorCode) {
                        case 10002:
                            dcBean.setError_code(10002);
                            dcBean.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
                            break;
                        case 10009:
                            dcBean.setError_code(10009);
                            dcBean.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.vmnotfound"));
                            break;
                        default:
                            break;
                    }


                }
            } catch (Exception e) {
                // Any exception from the API calls or the status handling above ends here. It
                // produces the same result as a failed status: availability 0, error 10002 and the
                // hostissue message.
                EUMLog.log("DEBUG", "NutanixHostDataCollector isConnectionFailure=true");
                dcBean.setError_code(10002);
                dcBean.setAvailability(0);
                dcBean.setScript_availability(1);
                dcBean.setScript_message(FormatUtil.getString("eum.vm.discovery.errormsg.hostissue"));
                dcBean.setScript_responsetime(0);
                dcBean.setResponseTime(0);
                e.printStackTrace();
            }

            // Shared exit for the success and status-error paths. The powered-off path formats its
            // own result earlier and returns from there.
            responseMap.putAll(getXmlResultProps(dcBean));

            return responseMap;
        } catch (Exception exc) {
            // Only exceptions thrown before the bean exists, or thrown while formatting, reach
            // this catch. The map then holds STATUS, ErrorMessage and the exception object instead
            // of xmlResponse.
            responseMap.put("STATUS", "FAILED");
            responseMap.put("ErrorMessage", exc.getMessage());
            responseMap.put("Exception", exc);
            exc.printStackTrace();
        }
        return responseMap;
    }

    /**
     * Collects per-NIC stats on the v4 path. NIC ids come from data.nics in the config body and
     * pass through VirtualNicUnmodifiableCustomList together with the known child ids; each
     * remaining id gets its own stats request. Nothing is set on the bean when data or nics is
     * missing.
     */
    private void parseVirtualNicsFromV4(JSONObject json, JSONObject childJson, NutanixVmDCBean dcBean, JSONObject credential) {
        try {
            if(json.has("data")){
                JSONObject data = json.getJSONObject("data");
                String hostName = credential.getString("hostname");
                String port = credential.getString("port");
                String userName = credential.getString("username");
                String password = credential.getString("password");
                // The VM's own id is taken from the config body, not from the input, and goes into
                // each NIC stats URL.
                String uuid = data.getString("extId");

                if(!data.has("nics")){
                    return;
                }

                // childNicIds starts as an empty object. That keeps the key iteration and the cid
                // lookups working when no child ids were passed, or when reading Values throws and
                // the assignment is skipped.
                JSONObject childIds = null;
                JSONObject childNicIds = new JSONObject();
                if (childJson != null && childJson.has("VirtualNic")) {
                    try {
                        childIds = childJson.getJSONObject("VirtualNic");
                        if (childIds != null) {
                            childNicIds = childIds.getJSONObject("Values");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Create a list to store the keys from childNicIds
                List<String> list1 = new LinkedList<>();
                // list1 holds the NIC ids the caller already knows, taken from the keys of Values.
                Iterator<String> keys = childNicIds.keys();
                while (keys.hasNext()) {
                    list1.add(keys.next());
                }
                // list2 holds the NIC ids in the current config, in response order. A nic without
                // extId makes getString throw, and the outer catch then ends the whole NIC step
                // without setting a list.
                JSONArray nics = data.getJSONArray("nics");
                List<String> list2 = new LinkedList<>();
                for (int i = 0; i < nics.length(); i++) {
                    list2.add(nics.getJSONObject(i).getString("extId"));
                }

                // UnmodifiableCustomList for nic items
                List<String> customList = new VirtualNicUnmodifiableCustomList<>(list1, list2, virtualNicLimit);

                List<NutanixVmNicBean> virtualNics = new LinkedList<>();
                // Null entries from the custom list are skipped. Failed or non-200 NIC requests
                // are logged and left out, so the result can hold fewer NICs than the config
                // lists.
                for (int i = 0; i < customList.size(); i++) {
                    try {
                        String nicUuid = customList.get(i);
                        if (nicUuid != null) {
                            // The window is the same one-minute, 30-second AVG window as the VM
                            // stats call. It is recomputed per NIC, so each request covers the
                            // minute before that request.
                            String api = "/api/vmm/v4.0/ahv/stats/vms" + "/" + uuid + "/" + "nics" + "/" + nicUuid + "?" + "$startTime=" + NutanixUtil.getOneMintueAgoTimeInString() + "&$endTime=" + NutanixUtil.getCurrentTimeInString() + "&$samplingInterval=30&$statType=AVG&$select=*";
                            Response<JSONObject> nicResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password,api);
                            if (nicResponse.getStatusCode() != 200) {
                                EUMLog.log("REALBROWSERDC", "error api=API_V4_GET_VM_STATS/nics\n" + nicResponse.getErrorBody().toString());
                            } else {
                                EUMLog.log("REALBROWSERDC", "api=API_V4_GET_VM_STATS/nics\n" + nicResponse.getBody().toString());
                                JSONObject nicJson = nicResponse.getBody();
                                // The config json is passed along so the helper can find the NIC's
                                // model and MAC in its data.nics entry. A null return from the
                                // helper is added to the list as is.
                                virtualNics.add(fetchVirtualNicBeanFromV4(nicJson, childNicIds, json));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Replaces the bean's NIC list even when every request failed and the list is
                // empty.
                dcBean.setVmNics(virtualNics);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart for the older API. It needs a top-level uuid and a non-null virtualNicUuids
     * array, then fetches each NIC through the v1 virtual_nics endpoint. Non-200 responses are
     * dropped without logging, while the v4 path logs them.
     */
    private void parseVirtualNicsFromV2(JSONObject json, JSONObject childJson, NutanixVmDCBean dcBean, JSONObject credential) {
        try {
            if(json.has("uuid")){
                String uuid = json.getString("uuid");
                String hostName = credential.getString("hostname");
                String port = credential.getString("port");
                String userName = credential.getString("username");
                String password = credential.getString("password");
                // The JSONObject.NULL check is needed because an explicit JSON null makes has
                // return true, and getJSONArray would then throw.
                if (json.has("virtualNicUuids") && json.get("virtualNicUuids") != null && json.get("virtualNicUuids") != JSONObject.NULL) {
                    JSONObject childIds = null;
                    JSONObject childNicIds = new JSONObject();
                    if (childJson != null && childJson.has("VirtualNic")) {
                        try {
                            childIds = childJson.getJSONObject("VirtualNic");
                            if (childIds != null) {
                                childNicIds = childIds.getJSONObject("Values");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Create a list to store the keys from childNicIds
                    List<String> list1 = new LinkedList<>();
                    Iterator<String> keys = childNicIds.keys();
                    while (keys.hasNext()) {
                        list1.add(keys.next());
                    }

                    JSONArray nicUuids = json.getJSONArray("virtualNicUuids");
                    List<String> list2 = new LinkedList<>();
                    for (int i = 0; i < nicUuids.length(); i++) {
                        // Ids are read with toString, so a non-string array entry is used in its
                        // text form.
                        list2.add(nicUuids.get(i).toString());
                    }

                    // UnmodifiableCustomList for nic items
                    List<String> customList = new VirtualNicUnmodifiableCustomList<>(list1, list2, virtualNicLimit);

                    List<NutanixVmNicBean> virtualNics = new LinkedList<>();
                    for (int i = 0; i < customList.size(); i++) {
                        try {
                            String nicUuid = customList.get(i);
                            if (nicUuid != null) {
                                // Each NIC URL combines the VM uuid from the config body with the
                                // NIC id.
                                Response<JSONObject> nicResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v1/vms/" + uuid + "/virtual_nics/" + nicUuid);
                                if (nicResponse.getStatusCode() == 200) {
                                    JSONObject nicJson = nicResponse.getBody();
                                    // fetchVirtualNicBean reads every field from the per-NIC body.
                                    // The child id map is used only to fill the cid.
                                    virtualNics.add(fetchVirtualNicBean(nicJson, childNicIds));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Set only when the NIC array exists. If the array is absent, the bean keeps
                    // whatever NIC list it had.
                    dcBean.setVmNics(virtualNics);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches stats for every disk in the v4 config and builds one bean per 200 response, joining
     * each stats body with its config entry. This path has no limit on the number of disks, unlike
     * the NIC path.
     */
    private void parseVirtualDisksFromV4(JSONObject json, JSONObject childJson, NutanixVmDCBean dcBean, JSONObject credential) {
        try {
            String hostName = credential.getString("hostname");
            String port = credential.getString("port");
            String userName = credential.getString("username");
            String password = credential.getString("password");

            JSONObject childIds = null;
            JSONObject childDiskIds = new JSONObject();

            // A config body without data or data.disks throws, and the outer catch leaves the
            // bean's disk list unset.
            JSONObject data = json.getJSONObject("data");
            String uuid = data.getString("extId");

            ArrayList<NutanixVmVirtualDiskBean> virtualDisks = new ArrayList<>();


            if(childJson!=null && childJson.has("VirtualDisk")){
                try{
                    childIds = childJson.getJSONObject("VirtualDisk");
                    if(childIds != null){
                        childDiskIds = childIds.getJSONObject("Values");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            List<String> diskUuids = new LinkedList<>();
            JSONArray disks = data.getJSONArray("disks");
            // Disks without an extId are skipped, since the stats URL needs one.
            for (int i = 0; i < disks.length(); i++) {
                JSONObject disk = disks.getJSONObject(i);
                if (disk.has("extId")) {
                    diskUuids.add(disk.getString("extId"));
                }
            }

            for (String diskUuid : diskUuids) {
                try {
                    // The one-minute window is recomputed for each disk request.
                    String api = "/api/vmm/v4.0/ahv/stats/vms" + "/" + uuid + "/" + "disks" + "/" + diskUuid + "?" + "$startTime=" + NutanixUtil.getOneMintueAgoTimeInString() + "&$endTime=" + NutanixUtil.getCurrentTimeInString() + "&$samplingInterval=30&$statType=AVG&$select=*";
                    Response<JSONObject> diskResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, api);
                    // A non-200 response is logged with its error body, and that disk is left out.
                    if (diskResponse.getStatusCode() != 200) {
                        EUMLog.log("REALBROWSERDC", "error api=API_V4_GET_VM_STATS/disks\n" + diskResponse.getErrorBody().toString());

                    } else {
                        EUMLog.log("REALBROWSERDC", "api=API_V4_GET_VM_STATS/disks\n" + diskResponse.getBody().toString());
                        JSONObject diskJson = diskResponse.getBody();
                        // The full config json goes along so the helper can read the bus label,
                        // flash mode and size from the matching disk entry. A null return is added
                        // to the list as is.
                        virtualDisks.add(fetchVirtualDiskMetricsFromV4(diskJson, childDiskIds, json));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // Set even when the list is empty, which replaces any earlier list.
            dcBean.setVirtualDisks(virtualDisks);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null nutanixVirtualDiskUuids array. Each id is fetched through the v2.0
     * virtual_disks endpoint, and only 200 responses become beans. If the array is absent, the
     * bean's disk list is not touched.
     */
    private void parseVirtualDisksFromV2(JSONObject json, JSONObject childJson, NutanixVmDCBean dcBean, JSONObject credential) {
        try{
            String hostName = credential.getString("hostname");
            String port = credential.getString("port");
            String userName = credential.getString("username");
            String password = credential.getString("password");

            if (json.has("nutanixVirtualDiskUuids") && json.get("nutanixVirtualDiskUuids") != null && json.get("nutanixVirtualDiskUuids") != JSONObject.NULL) {
                JSONObject childIds = null;
                JSONObject childDiskIds = new JSONObject();

                if(childJson!=null && childJson.has("VirtualDisk")){
                    try{
                        childIds = childJson.getJSONObject("VirtualDisk");
                        if(childIds != null){
                            childDiskIds = childIds.getJSONObject("Values");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }

                JSONArray diskUuids = json.getJSONArray("nutanixVirtualDiskUuids");
                List<NutanixVmVirtualDiskBean> virtualDisks = new LinkedList<NutanixVmVirtualDiskBean>();
                for (int i=0; i<diskUuids.length(); i++) {
                    try {
                        // A failure for one disk, whether a request error or a parse error, is
                        // printed and only that disk is skipped.
                        String diskUuid = diskUuids.get(i).toString();
                        Response<JSONObject> diskResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v2.0/virtual_disks/" + diskUuid);
                        if (diskResponse.getStatusCode() == 200) {
                            JSONObject diskJson = diskResponse.getBody();
                            virtualDisks.add(fetchVirtualDiskMetrics(diskJson, childDiskIds));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                dcBean.setVirtualDisks(virtualDisks);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Collects the distinct storage container ids used by the VM's disks and CD-ROMs. It then
     * fetches config and stats for each container and builds a bean only when both calls return
     * 200.
     */
    private void parseStorageContainersFromV4(JSONObject json, JSONObject childJson, NutanixVmDCBean dcBean, JSONObject credential) {
        try{
            String hostName = credential.getString("hostname");
            String port = credential.getString("port");
            String userName = credential.getString("username");
            String password = credential.getString("password");

            // A HashSet means a container shared by several disks is fetched once. Example: disks
            // on A and A plus a CD-ROM on B give two fetches. The result list follows the set's
            // iteration order, not the config order.
            HashSet<String> containerUuids = new HashSet<>();
            if(NutanixUtil.valueFromNestedKey(json,"data","disks")!=null) {
                JSONArray disks = (JSONArray) NutanixUtil.valueFromNestedKey(json, "data", "disks");
                for (int i = 0; i < disks.length(); i++) {
                    JSONObject disk = disks.getJSONObject(i);
                    // Entries without a backingInfo.storageContainer.extId path are skipped. The
                    // id is read again for the add, and that second read gives the same value.
                    if (NutanixUtil.valueFromNestedKey(disk, "backingInfo", "storageContainer", "extId") != null) {
                        containerUuids.add(NutanixUtil.valueFromNestedKey(disk, "backingInfo", "storageContainer", "extId").toString());
                    }
                }
            }
            if(NutanixUtil.valueFromNestedKey(json,"data","cdRoms")!=null) {
                JSONArray cdRoms = (JSONArray) NutanixUtil.valueFromNestedKey(json, "data", "cdRoms");
                for (int i = 0; i < cdRoms.length(); i++) {
                    JSONObject cdRom = cdRoms.getJSONObject(i);
                    if (NutanixUtil.valueFromNestedKey(cdRom, "backingInfo", "storageContainer", "extId") != null) {
                        containerUuids.add(NutanixUtil.valueFromNestedKey(cdRom, "backingInfo", "storageContainer", "extId").toString());
                    }
                }
            }
            JSONObject childIds = null;
            JSONObject childContainerIds = new JSONObject();

            if(childJson!=null && childJson.has("StorageContainer")){
                try{
                    childIds = childJson.getJSONObject("StorageContainer");
                    if(childIds != null){
                        childContainerIds = childIds.getJSONObject("Values");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            List<NutanixVmStorageContainerBean> storageContainers = new LinkedList<NutanixVmStorageContainerBean>();
            for (String containerUuid : containerUuids) {
                try {
                    // Config and stats are both requested before either status is checked. The
                    // stats call uses a one-minute window but no sampling, statType or select
                    // parameters.
                    Response<JSONObject> containerConfigResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/clustermgmt/v4.0/config/storage-containers/" + containerUuid);
                    EUMLog.log("REALBROWSERDC","api=API_V4_GET_STORAGE_CONTAINER_CONFIG\n"+containerConfigResponse.getBody().toString());
                    String queryParams = "$startTime="+ NutanixUtil.getOneMintueAgoTimeInString()+"&$endTime="+NutanixUtil.getCurrentTimeInString();
                    Response<JSONObject> containerPerfResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/clustermgmt/v4.0/stats/storage-containers/" + containerUuid + "?" + queryParams);
                    EUMLog.log("REALBROWSERDC","api=API_V4_GET_STORAGE_CONTAINER_STATS\n"+containerPerfResponse.getBody().toString());
                    // If either call fails, the stats error body is logged and the container is
                    // dropped.
                    if(containerPerfResponse.getStatusCode()== 200 && containerConfigResponse.getStatusCode()==200){
                        JSONObject containerConfigJson = containerConfigResponse.getBody();
                        JSONObject containerPerfJson = containerPerfResponse.getBody();
                        storageContainers.add(fetchStorageContainerMetricsFromV4(containerConfigJson, containerPerfJson, childContainerIds));
                    }
                    else{
                        EUMLog.log("REALBROWSERDC","error api=API_V4_GET_STORAGE_CONTAINER_STATS\n"+containerPerfResponse.getErrorBody().toString());
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
            // Set even when no container was found, which leaves an empty list on the bean.
            dcBean.setStorageContainers(storageContainers);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Older-API counterpart. The container ids come straight from containerUuids in the config
     * body, not from per-disk references, so no deduplication happens here.
     */
    private void parseStorageContainersFromV2(JSONObject json, JSONObject childJson, NutanixVmDCBean dcBean, JSONObject credential) {
        try{
            String hostName = credential.getString("hostname");
            String port = credential.getString("port");
            String userName = credential.getString("username");
            String password = credential.getString("password");

            if (json.has("containerUuids") && json.get("containerUuids") != null && json.get("containerUuids") != JSONObject.NULL) {
                JSONObject childIds = null;
                JSONObject childContainerIds = new JSONObject();
                if(childJson!=null && childJson.has("StorageContainer")){
                    try{
                        childIds = childJson.getJSONObject("StorageContainer");
                        if(childIds != null){
                            childContainerIds = childIds.getJSONObject("Values");
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                JSONArray containerUuids = json.getJSONArray("containerUuids");
                List<NutanixVmStorageContainerBean> storageContainers = new LinkedList<NutanixVmStorageContainerBean>();
                for (int i=0; i<containerUuids.length(); i++) {
                    try {
                        String containerUuid = containerUuids.get(i).toString();

                        // Each container is fetched through the v2.0 storage_containers endpoint.
                        // Only 200 responses become beans, and other statuses are dropped without
                        // logging.
                        Response<JSONObject> containerResponse = NutanixUtil.getApiResponseAsJsonObject(hostName, port, userName, password, "/api/nutanix/v2.0/storage_containers/" + containerUuid);
                        if (containerResponse.getStatusCode() == 200) {
                            JSONObject containerJson = containerResponse.getBody();
                            storageContainers.add(fetchStorageContainerMetrics(containerJson, childContainerIds));
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                dcBean.setStorageContainers(storageContainers);
            }

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Formats the bean through NutanixVmDataFormatter and wraps the XML in Properties.
     * OperationStatus is SUCCESS even when the bean carries an error code, because the failure is
     * reported inside the XML.
     */
    private Properties getXmlResultProps(NutanixVmDCBean dcBean) throws Exception {
        String xmlResponse;
        NutanixVmDataFormatter dcFormat = new NutanixVmDataFormatter();
        dcFormat.format(dcBean);
        xmlResponse = dcFormat.getXMLString();
        EUMLog.log("DEBUG","NutanixVmDataCollector: xmlresponse="+xmlResponse);

        Properties resultProp = new Properties();
        resultProp.setProperty("OperationStatus", "SUCCESS");
        resultProp.put("xmlResponse", xmlResponse);
        return resultProp;
    }


    /**
     * Fetches VM config data from the response
     */
    private void fetchVmConfigData(JSONObject json, NutanixVmDCBean dcBean, boolean isCentralCredentials) throws JSONException {
        // Uses the same family switch as startDatacollection, with the test inverted: false
        // selects the older flat body layout.
        if(!isCentralCredentials){
            fetchVmConfigDataFromV2(json, dcBean);
        }
        else{
            fetchVmConfigDataFromV4(json, dcBean);
        }

    }

    /**
     * Reads the v4 config body, where most VM fields sit under data. Memory capacity and a disk
     * capacity summed from per-disk sizes go straight onto dcBean; everything else goes onto a new
     * config bean stored at the end.
     */
    private void fetchVmConfigDataFromV4(JSONObject json, NutanixVmDCBean dcBean) throws JSONException {
        NutanixVmConfigDataBean configData = new NutanixVmConfigDataBean();
        // A body without data throws JSONException. The caller prints it, and no config bean is
        // stored.
        JSONObject data = json.getJSONObject("data");
        if (data.has("name")) {
            configData.setName(data.get("name").toString());
        }

        if (data.has("extId")) {
            configData.setUuid(data.get("extId").toString());
        }

        if (data.has("powerState")) {
            // Also updates the shared field that startDatacollection checks right after this
            // method returns.
            vmPowerState = data.get("powerState").toString();
            configData.setPowerState(vmPowerState);
        }

        if (data.has("machineType")) {
            configData.setVmType(data.get("machineType").toString());
        }

        if (NutanixUtil.valueFromNestedKey(data,"guestTools","guestOsVersion") != null) {
            configData.setGuestOs(NutanixUtil.valueFromNestedKey(data,"guestTools","guestOsVersion").toString());
        }

        if (data.has("memorySizeBytes")) {
            // Memory capacity goes on dcBean, not on the config bean, because fetchVmMetricsFromV4
            // later derives used and free memory from it.
            dcBean.setMemoryCapacity(NutanixUtil.convertBytes(3, Long.parseLong(data.get("memorySizeBytes").toString())));
        }

        if (data.has("nics")) {
            JSONArray nicsArray = data.getJSONArray("nics");
            StringBuilder ips = new StringBuilder();
            // The adapter count is the length of data.nics, so NICs without an IPv4 address are
            // counted too.
            configData.setNumNetworkAdapters(nicsArray.length());
            for (int i = 0; i < nicsArray.length(); i++) {
                JSONObject currNic = nicsArray.getJSONObject(i);
                if(NutanixUtil.valueFromNestedKey(currNic,"networkInfo","ipv4Config","ipAddress","value")!=null) {
                    // Addresses are joined with a bare comma and no space. The comma is left out
                    // only after the last array element, and only the
                    // networkInfo.ipv4Config.ipAddress.value of each NIC is used. Example: two
                    // NICs with addresses a and b give "a,b".
                    if (i == nicsArray.length() - 1) {
                        ips.append(NutanixUtil.valueFromNestedKey(currNic,"networkInfo","ipv4Config","ipAddress","value").toString());
                    } else {
                        ips.append(NutanixUtil.valueFromNestedKey(currNic,"networkInfo","ipv4Config","ipAddress","value").toString() + ",");
                    }
                }
            }
            configData.setIpAddress(ips.toString());
        }

        if (data.has("protectionType")) {
            configData.setProtectionType(data.get("protectionType").toString());
        }

        if (data.has("description")) {
            configData.setDescription(data.get("description").toString());
        }

        // The guest tools flags are read only when guestTools is present. Each flag is parsed with
        // Boolean.valueOf, so any text other than "true" in any case becomes false.
        if (data.has("guestTools")) {
            JSONObject guestTools = data.getJSONObject("guestTools");
            if (guestTools.has("isEnabled")) {
                configData.setGuestToolsEnabled(Boolean.valueOf(guestTools.get("isEnabled").toString()));
            }
            if (guestTools.has("isIsoInserted")) {
                configData.setToolsMounted(Boolean.valueOf(guestTools.get("isIsoInserted").toString()));
            }
            if (guestTools.has("isReachable")) {
                configData.setCommunicationLinkActive(Boolean.valueOf(guestTools.get("isReachable").toString()));
            }
            if (guestTools.has("isVssSnapshotCapable")) {
                configData.setVssSnapshot(Boolean.valueOf(guestTools.get("isVssSnapshotCapable").toString()));
            }
            if (guestTools.has("file_level_restore")) {
                configData.setFileLevelRestore(Boolean.valueOf(guestTools.get("file_level_restore").toString()));
            }

        }

        // The vCPU count is the product of the three topology fields and is set only when all
        // three exist. Example: 2 sockets, 4 cores per socket and 2 threads per core give 16.
        if(data.has("numSockets") && data.has("numCoresPerSocket") && data.has("numThreadsPerCore")) {
            int noOfSockets = data.getInt("numSockets");
            int noOfCoresPerSocket = data.getInt("numCoresPerSocket");
            int noOfThreadsPerCore = data.getInt("numThreadsPerCore");
            configData.setNumVCpus(noOfSockets * noOfCoresPerSocket * noOfThreadsPerCore);
        }

        //iterate over the disks and get the containers info
        JSONArray disks = data.has("disks")? data.getJSONArray("disks") : new JSONArray();
        // Sizes are summed in bytes and converted once. Example: disks of 10737418240 and
        // 21474836480 bytes sum to 32212254720 before convertBytes.
        long storageCapacityBytes = 0;
        HashSet<String> storageContainerUuids = new HashSet<String>();
        for(int i=0;i< disks.length();i++){
            JSONObject indvDisk = disks.getJSONObject(i);
            // A disk without backingInfo.storageContainer.extId adds no container, but its size
            // is still counted below.
            Object containerUuid = NutanixUtil.valueFromNestedKey(indvDisk,"backingInfo","storageContainer","extId");
            if(containerUuid!=null && !storageContainerUuids.contains(containerUuid.toString())){
                storageContainerUuids.add(containerUuid.toString());
            }
            storageCapacityBytes+= NutanixUtil.valueFromNestedKey(indvDisk,"backingInfo","diskSizeBytes")!=null?Long.parseLong(NutanixUtil.valueFromNestedKey(indvDisk,"backingInfo","diskSizeBytes").toString()):0;
        }
        // fetchVmMetricsFromV4 overwrites this capacity whenever the stats body has data.stats,
        // setting 0.00 there when diskCapacityBytes is absent.
        dcBean.setDiskCapacity(NutanixUtil.convertBytes(3,storageCapacityBytes));
        // This counts the distinct containers among the disks only. CD-ROM containers are not
        // counted here, although parseStorageContainersFromV4 includes them.
        if(!storageContainerUuids.isEmpty()){
            configData.setNumContainers(storageContainerUuids.size());
        }
        else{
            configData.setNumContainers(0);
        }

        // Every entry in data.disks is counted, including entries without a container id.
        configData.setNumVirtualDisks(disks.length());


        // These fields are read from the root of the v4 body, not from data.
        if (json.has("hostName")) {
            configData.setHostName(json.get("hostName").toString());
        }
        if (json.has("hypervisorType")) {
            configData.setHypervisorType(json.get("hypervisorType").toString());
        }
        if (json.has("protectionDomainName")) {
            configData.setProtectionDomainName(json.get("protectionDomainName").toString());
        }
        if (json.has("consistencyGroupName")) {
            configData.setConsistencyGroupName(json.get("consistencyGroupName").toString());
        }
        if (json.has("controllerVm")) {
            configData.setControllerVm(Boolean.valueOf(json.get("controllerVm").toString()));
        }
        if (json.has("displayable")) {
            configData.setDisplayable(Boolean.valueOf(json.get("displayable").toString()));
        }
        if (json.has("acropolisVm")) {
            configData.setAcropolisVm(Boolean.valueOf(json.get("acropolisVm").toString()));
        }
        if (json.has("runningOnNdfs")) {
            configData.setRunningOnNdfs(Boolean.valueOf(json.get("runningOnNdfs").toString()));
        }

        dcBean.setConfigData(configData);
    }

    /**
     * Reads the older flat body, where every VM field sits at the root. Memory and disk capacity
     * are left to fetchVmMetricsFromV2, which reads them from the same body.
     */
    private void fetchVmConfigDataFromV2(JSONObject json, NutanixVmDCBean dcBean) throws JSONException {
        NutanixVmConfigDataBean configData = new NutanixVmConfigDataBean();
        if (json.has("vmName")) {
            configData.setName(json.get("vmName").toString());
        }

        if (json.has("uuid")) {
            configData.setUuid(json.get("uuid").toString());
        }

        if (json.has("powerState")) {
            vmPowerState = json.get("powerState").toString();
            configData.setPowerState(vmPowerState);
        }

        if (json.has("vmType")) {
            configData.setVmType(json.get("vmType").toString());
        }

        if (json.has("guestOperatingSystem")) {
            configData.setGuestOs(json.get("guestOperatingSystem").toString());
        }

        if (json.has("ipAddresses")) {
            JSONArray ipsArray = json.getJSONArray("ipAddresses");
            String ips = "";
            for (int i = 0; i< ipsArray.length(); i++) {
                // Joined with a comma and a space, unlike the v4 path. Example: [a, b, c] gives
                // "a, b, c", and an empty array gives an empty string.
                if (i == 0) {
                    ips += ipsArray.get(i);
                } else {
                    ips += ", " + ipsArray.get(i);
                }
            }
            configData.setIpAddress(ips);
        }

        if (json.has("hostName")) {
            configData.setHostName(json.get("hostName").toString());
        }

        if (json.has("hypervisorType")) {
            configData.setHypervisorType(json.get("hypervisorType").toString());
        }

        if (json.has("protectionDomainName")) {
            configData.setProtectionDomainName(json.get("protectionDomainName").toString());
        }

        if (json.has("protectionType")) {
            configData.setProtectionType(json.get("protectionType").toString());
        }

        if (json.has("consistencyGroupName")) {
            configData.setConsistencyGroupName(json.get("consistencyGroupName").toString());
        }

        if (json.has("description")) {
            configData.setDescription(json.get("description").toString());
        }

        if (json.has("controllerVm")) {
            configData.setControllerVm(Boolean.valueOf(json.get("controllerVm").toString()));
        }

        if (json.has("displayable")) {
            configData.setDisplayable(Boolean.valueOf(json.get("displayable").toString()));
        }

        if (json.has("acropolisVm")) {
            configData.setAcropolisVm(Boolean.valueOf(json.get("acropolisVm").toString()));
        }

        if (json.has("runningOnNdfs")) {
            configData.setRunningOnNdfs(Boolean.valueOf(json.get("runningOnNdfs").toString()));
        }

        if (json.has("nutanixGuestTools")) {
            JSONObject guestTools = json.getJSONObject("nutanixGuestTools");
            if (guestTools.has("enabled")) {
                configData.setGuestToolsEnabled(Boolean.valueOf(guestTools.get("enabled").toString()));
            }
            if (guestTools.has("toolsMounted")) {
                configData.setToolsMounted(Boolean.valueOf(guestTools.get("toolsMounted").toString()));
            }
            if (guestTools.has("communicationLinkActive")) {
                configData.setCommunicationLinkActive(Boolean.valueOf(guestTools.get("communicationLinkActive").toString()));
            }

            // On this API the VSS and file-level-restore flags sit one level deeper, under
            // applications, and are read only when that object exists.
            if (guestTools.has("applications")) {
                JSONObject applications = guestTools.getJSONObject("applications");
                if (applications.has("vss_snapshot")) {
                    configData.setVssSnapshot(Boolean.valueOf(applications.get("vss_snapshot").toString()));
                }
                if (applications.has("file_level_restore")) {
                    configData.setFileLevelRestore(Boolean.valueOf(applications.get("file_level_restore").toString()));
                }
            }
        }

        if (json.has("numVCpus")) {
            configData.setNumVCpus(Integer.valueOf(json.get("numVCpus").toString()));
        }

        if (json.has("numNetworkAdapters")) {
            configData.setNumNetworkAdapters(Integer.valueOf(json.get("numNetworkAdapters").toString()));
        }

        // opt returns null for a missing key and JSONObject.NULL for an explicit null. Both cases
        // fall back to zero containers.
        Object containerId = json.opt("containerIds");
        if (json.has("containerIds") && containerId != null && containerId != JSONObject.NULL) {
            configData.setNumContainers(json.getJSONArray("containerIds").length());
        } else {
            configData.setNumContainers(0);
        }

        Object virtualDisk = json.opt("nutanixVirtualDisks");
        // Same rule as for containers: a missing or explicit-null nutanixVirtualDisks gives zero
        // virtual disks.
        if (json.has("nutanixVirtualDisks") && virtualDisk != null && virtualDisk != JSONObject.NULL) {
            configData.setNumVirtualDisks(json.getJSONArray("nutanixVirtualDisks").length());
        } else {
            configData.setNumVirtualDisks(0);
        }

        dcBean.setConfigData(configData);
    }

    /**
     * Fetches the VM metrics from the response
     */
    private void fetchVmMetrics(JSONObject json, NutanixVmDCBean dcBean, boolean isCentralCredentials) throws Exception {
        // Dispatches on the same flag as the other steps. On v4 the json passed in is the stats
        // body, not the config body.
        if(isCentralCredentials){
            fetchVmMetricsFromV4(json,dcBean);
        }
        else{
            fetchVmMetricsFromV2(json,dcBean);
        }
    }

    /**
     * Reads the v4 stats body. Nothing is set when data.stats is missing, so the bean keeps the
     * memory and disk capacity from the config step.
     */
    private void fetchVmMetricsFromV4(JSONObject json, NutanixVmDCBean dcBean) throws Exception{
        if(json.has("data") && json.getJSONObject("data").has("stats")){
            JSONObject data = json.getJSONObject("data");
            JSONArray vmStatsArr = data.getJSONArray("stats");
            // Entry 0 is used by default, and with three or more entries the third is used.
            // Example: lengths 1 and 2 read index 0, and lengths 3 or 5 read index 2. An empty
            // stats array throws, and the caller prints it.
            JSONObject vmStats = vmStatsArr.getJSONObject(0);

            if(vmStatsArr.length()>2){
                vmStats = vmStatsArr.getJSONObject(2); // use the third stats entry when there are more than two
            }

            // Missing ppm fields fall back to 0.00. Present fields must parse as int, or the
            // exception ends the metric step.
            dcBean.setCpuUsage(vmStats.has("hypervisorCpuUsagePpm") ?
                    NutanixUtil.ppmToPercentage(Integer.parseInt(vmStats.get("hypervisorCpuUsagePpm").toString())) : 0.00);
            dcBean.setCpuReady(vmStats.has("hypervisorCpuReadyTimePpm") ?
                    NutanixUtil.ppmToPercentage(Integer.parseInt(vmStats.get("hypervisorCpuReadyTimePpm").toString())) : 0.00);

            double memoryUsedPercent = vmStats.has("guestMemoryUsagePpm") ?
                    NutanixUtil.ppmToPercentage(Integer.parseInt(vmStats.get("guestMemoryUsagePpm").toString())) : 0.00;
            // Memory capacity comes from the config step, so the order of calls in
            // startDatacollection matters here. Example: capacity 8 with guestMemoryUsagePpm
            // giving 25 percent yields used 8 × 0.25 = 2 and free 6.
            double memoryCapacity = dcBean.getMemoryCapacity();
            double memoryUsed = memoryCapacity * (memoryUsedPercent / 100);
            double memoryFree = memoryCapacity - memoryUsed;

            dcBean.setMemoryUsagePercent(memoryUsedPercent);
            dcBean.setMemoryUsage(memoryUsed);
            dcBean.setMemoryFree(memoryFree);

            // Each byte field counts only when it is present and not JSON null; otherwise it is
            // 0.00.
            double diskCapacity = vmStats.has("diskCapacityBytes") && vmStats.get("diskCapacityBytes") != JSONObject.NULL ?
                    NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("diskCapacityBytes").toString())) : 0.00;
            double diskSsdUsage = vmStats.has("controllerStorageTierSsdUsageBytes") && vmStats.get("controllerStorageTierSsdUsageBytes") != JSONObject.NULL ?
                    NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controllerStorageTierSsdUsageBytes").toString())) : 0.00;
            double diskDasSataUsage = vmStats.has("controllerStorageTierDasSataUsageBytes") && vmStats.get("controllerStorageTierDasSataUsageBytes") != JSONObject.NULL ?
                    NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controllerStorageTierDasSataUsageBytes").toString())) : 0.00;
            double diskCloudUsage = vmStats.has("controllerStorageTierCloudUsageBytes") && vmStats.get("controllerStorageTierCloudUsageBytes") != JSONObject.NULL ?
                    NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controllerStorageTierCloudUsageBytes").toString())) : 0.00;
            double diskTotalUsage = 0.00;
            // controllerUserBytes is preferred as total usage. Only when it is absent or null are
            // the three tier usages summed. Example: tiers 3, 1 and 0 give a total of 4.
            if (vmStats.has("controllerUserBytes") && vmStats.get("controllerUserBytes") != JSONObject.NULL) {
                diskTotalUsage = NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controllerUserBytes").toString()));
            } else {
                diskTotalUsage = diskSsdUsage + diskDasSataUsage + diskCloudUsage;
            }
            double diskFree = diskCapacity - diskTotalUsage;

            dcBean.setDiskCapacity(diskCapacity);
            dcBean.setDiskSsdUsage(diskSsdUsage);
            dcBean.setDiskDasSataUsage(diskDasSataUsage);
            dcBean.setDiskCloudUsage(diskCloudUsage);
            dcBean.setDiskTotalUsage(diskTotalUsage);
            dcBean.setDiskFree(diskFree);

            // Zero capacity skips the divisions and reports both percentages as 0. Example:
            // capacity 100 and usage 40 give free 60, free percentage 60 and usage percentage 40.
            if (diskCapacity == 0.0) {
                dcBean.setDiskFreePercentage(0.0);
                dcBean.setDiskTotalUsagePercentage(0.0);
            }
            else {
                dcBean.setDiskFreePercentage((dcBean.getDiskFree() / dcBean.getDiskCapacity()) * 100.0);
                dcBean.setDiskTotalUsagePercentage((dcBean.getDiskTotalUsage() / dcBean.getDiskCapacity()) * 100.0);
            }
        }
    }

    /**
     * Reads the older body, where stats sit under a stats object with dotted or snake-case keys
     * and memory and disk capacity sit at the root. A body without stats throws before anything is
     * set.
     */
    private void fetchVmMetricsFromV2(JSONObject json, NutanixVmDCBean dcBean) throws Exception{
        JSONObject vmStats = json.getJSONObject("stats");
        dcBean.setCpuUsage(vmStats.has("hypervisor_cpu_usage_ppm") ?
                NutanixUtil.ppmToPercentage(Integer.parseInt(vmStats.get("hypervisor_cpu_usage_ppm").toString())) : 0.00);
        dcBean.setCpuReady(vmStats.has("hypervisor.cpu_ready_time_ppm") ?
                NutanixUtil.ppmToPercentage(Integer.parseInt(vmStats.get("hypervisor.cpu_ready_time_ppm").toString())) : 0.00);

        double memoryUsedPercent = vmStats.has("memory_usage_ppm") ?
                NutanixUtil.ppmToPercentage(Integer.parseInt(vmStats.get("memory_usage_ppm").toString())) : 0.00;
        // Unlike v4, used memory comes from a byte counter and not from the percentage, and
        // capacity is set here. Example: capacity 8 and used 3 give free 5. The ppm percentage is
        // stored separately and is not compared with these values.
        double memoryCapacity = json.has("memoryCapacityInBytes") ?
                NutanixUtil.convertBytes(3, Long.parseLong(json.get("memoryCapacityInBytes").toString())) : 0.00;
        double memoryUsed = vmStats.has("guest.memory_usage_bytes") ?
                NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("guest.memory_usage_bytes").toString())) : 0.00;
        double memoryFree = memoryCapacity - memoryUsed;

        dcBean.setMemoryUsagePercent(memoryUsedPercent);
        dcBean.setMemoryUsage(memoryUsed);
        dcBean.setMemoryCapacity(memoryCapacity);
        dcBean.setMemoryFree(memoryFree);

        double diskCapacity = json.has("diskCapacityInBytes") && json.get("diskCapacityInBytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(json.get("diskCapacityInBytes").toString())) : 0.00;
        double diskSsdUsage = vmStats.has("controller.storage_tier.ssd.usage_bytes") && vmStats.get("controller.storage_tier.ssd.usage_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controller.storage_tier.ssd.usage_bytes").toString())) : 0.00;
        double diskDasSataUsage = vmStats.has("controller.storage_tier.das-sata.usage_bytes") && vmStats.get("controller.storage_tier.das-sata.usage_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controller.storage_tier.das-sata.usage_bytes").toString())) : 0.00;
        double diskCloudUsage = vmStats.has("controller.storage_tier.cloud.usage_bytes") && vmStats.get("controller.storage_tier.cloud.usage_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controller.storage_tier.cloud.usage_bytes").toString())) : 0.00;
        double diskTotalUsage = 0.00;
        // Same preference as v4: controller_user_bytes first, then the sum of the SSD, DAS-SATA
        // and cloud tier usages.
        if (vmStats.has("controller_user_bytes") && vmStats.get("controller_user_bytes") != JSONObject.NULL) {
            diskTotalUsage = NutanixUtil.convertBytes(3, Long.parseLong(vmStats.get("controller_user_bytes").toString()));
        } else {
            diskTotalUsage = diskSsdUsage + diskDasSataUsage + diskCloudUsage;
        }
        double diskFree = diskCapacity - diskTotalUsage;

        dcBean.setDiskCapacity(diskCapacity);
        dcBean.setDiskSsdUsage(diskSsdUsage);
        dcBean.setDiskDasSataUsage(diskDasSataUsage);
        dcBean.setDiskCloudUsage(diskCloudUsage);
        dcBean.setDiskTotalUsage(diskTotalUsage);
        dcBean.setDiskFree(diskFree);

        // Zero capacity again yields 0 for both percentages instead of dividing by zero.
        if (diskCapacity == 0.0) {
            dcBean.setDiskFreePercentage(0.0);
            dcBean.setDiskTotalUsagePercentage(0.0);
        }
        else {
            dcBean.setDiskFreePercentage((dcBean.getDiskFree()/dcBean.getDiskCapacity()) * 100.0);
            dcBean.setDiskTotalUsagePercentage((dcBean.getDiskTotalUsage()/dcBean.getDiskCapacity()) * 100.0);
        }
    }

    /**
     * Fetches the storage container metrics from the config and stats responses
     */
    private NutanixVmStorageContainerBean fetchStorageContainerMetricsFromV4(JSONObject configJson,JSONObject perfJson,JSONObject childContainerIds) throws Exception {
        // Builds one container bean from the v4 config body (name, id, replication factor,
        // compression) and the stats body (usage, free, capacity, IOPS, bandwidth and latency).
        NutanixVmStorageContainerBean container = new NutanixVmStorageContainerBean();
        JSONObject data =  configJson.getJSONObject("data");
        if (data.has("name")) {
            container.setName(data.get("name").toString());
        }

        if (data.has("containerExtId")) {
            String uuid = data.get("containerExtId").toString();
            // cid is the caller-supplied id for this container when Values has it, and an empty
            // string otherwise.
            String cid = childContainerIds.has(uuid)? childContainerIds.getString(uuid) : "";
            container.setUuid(uuid);
            container.setCid(cid);
        }

        if (data.has("replicationFactor")) {
            container.setReplicationFactor(Integer.parseInt(data.get("replicationFactor").toString()));
        }
        if (data.has("isCompressionEnabled")) {
            container.setCompression(Boolean.parseBoolean(data.get("isCompressionEnabled").toString()));
        }

        // If data is missing, get throws; if data is not an object, the cast throws. Either
        // exception reaches parseStorageContainersFromV4, which drops the container.
        JSONObject usageStats = (JSONObject) perfJson.get("data");

        NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerAvgIoLatencyuSecs","value");

        // Each metric is read through getPerformanceValueFromJSON with its field name and "value".
        // Missing or JSON-null values fall back to zero. Byte counts go through convertBytes with
        // 3, bandwidth through convertBytes with 1, and latency through microToMilli.
        container.setUsage(NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageUsageBytes","value")!= null && NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageUsageBytes","value")!= JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageUsageBytes","value").toString())) : 0.00);
        container.setFree(NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageFreeBytes","value")!= null && NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageFreeBytes","value")!= JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageFreeBytes","value").toString())) : 0.00);
        container.setCapacity(NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageCapacityBytes","value")!= null && NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageCapacityBytes","value")!= JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(usageStats,"storageCapacityBytes","value").toString())) : 0.00);
        // IOPS must parse as an int. A decimal string throws, and the whole container is dropped.
        container.setControllerIops(NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerNumIops","value")!= null && NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerNumIops","value")!= JSONObject.NULL ? Integer.parseInt(NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerNumIops","value").toString()) : 0);
        container.setControllerIoBandwidth(NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerIoBandwidthkBps","value")!= null && NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerIoBandwidthkBps","value")!= JSONObject.NULL ? NutanixUtil.convertBytes(1, Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerIoBandwidthkBps","value").toString())) : 0.00);
        container.setControllerIoLatency(NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerAvgIoLatencyuSecs","value")!= null && NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerAvgIoLatencyuSecs","value")!= JSONObject.NULL ? NutanixUtil.microToMilli(Long.parseLong(NutanixUtil.getPerformanceValueFromJSON(usageStats,"controllerAvgIoLatencyuSecs","value").toString())) : 0.00);


        return container;
    }

    /**
     * Older-API counterpart. Usage figures come from usage_stats and controller figures from
     * stats; if either object is missing, the method throws to the caller, which drops the
     * container.
     */
    private NutanixVmStorageContainerBean fetchStorageContainerMetrics(JSONObject json, JSONObject childContainerIds) throws Exception{
        NutanixVmStorageContainerBean container = new NutanixVmStorageContainerBean();
        if (json.has("name")) {
            container.setName(json.get("name").toString());
        }

        if (json.has("storage_container_uuid")) {
            String uuid = json.get("storage_container_uuid").toString();
            // Unknown container ids get an empty cid, as on the v4 path.
            String cid = childContainerIds.has(uuid)? childContainerIds.getString(uuid) : "";
            container.setUuid(uuid);
            container.setCid(cid);
        }

        if (json.has("replication_factor")) {
            container.setReplicationFactor(Integer.parseInt(json.get("replication_factor").toString()));
        }

        if (json.has("compression_enabled")) {
            container.setCompression(Boolean.parseBoolean(json.get("compression_enabled").toString()));
        }

        JSONObject usageStats = json.getJSONObject("usage_stats");
        container.setUsage(usageStats.has("storage.usage_bytes") && usageStats.get("storage.usage_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(usageStats.get("storage.usage_bytes").toString())) : 0.00);
        container.setFree(usageStats.has("storage.free_bytes") && usageStats.get("storage.free_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(usageStats.get("storage.free_bytes").toString())) : 0.00);
        container.setCapacity(usageStats.has("storage.capacity_bytes") && usageStats.get("storage.capacity_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(usageStats.get("storage.capacity_bytes").toString())) : 0.00);


        JSONObject stats = json.getJSONObject("stats");
        container.setControllerIops(stats.has("controller_num_iops") && stats.get("controller_num_iops") != JSONObject.NULL ? Integer.parseInt(stats.get("controller_num_iops").toString()) : 0);
        container.setControllerIoBandwidth(stats.has("controller_io_bandwidth_kBps") && stats.get("controller_io_bandwidth_kBps") != JSONObject.NULL ? NutanixUtil.convertBytes(1, Long.parseLong(stats.get("controller_io_bandwidth_kBps").toString())) : 0.00);
        container.setControllerIoLatency(stats.has("controller_avg_io_latency_usecs") && stats.get("controller_avg_io_latency_usecs") != JSONObject.NULL ? NutanixUtil.microToMilli(Long.parseLong(stats.get("controller_avg_io_latency_usecs").toString())) : 0.00);

        return container;
    }

    /**
     * Fetches the virtual disk metrics from the response
     */
    private NutanixVmVirtualDiskBean fetchVirtualDiskMetrics(JSONObject json, JSONObject childDiskIds) throws Exception{
        // Builds a disk bean from a v2.0 virtual disk body. Capacity is read from the root, and
        // usage and controller figures from stats.
        NutanixVmVirtualDiskBean disk = new NutanixVmVirtualDiskBean();
        if (json.has("uuid")) {
            String uuid = json.get("uuid").toString();
            String cid = childDiskIds.has(uuid)? childDiskIds.getString(uuid) : "";
            disk.setUuid(uuid);
            disk.setCid(cid);
        }

        if (json.has("disk_address")) {
            disk.setDisk(json.get("disk_address").toString());
        }

        if (json.has("flash_mode_enabled")) {
            disk.setFlashMode(Boolean.parseBoolean(json.get("flash_mode_enabled").toString()));
        }


        // A body without stats throws here, before the capacity values are set, and the caller
        // then leaves the disk out.
        JSONObject stats = json.getJSONObject("stats");
        // The capacity, usage and free values have their own try, so a bad value there still lets
        // the controller figures below be set. Free space is capacity minus usage, clamped at
        // zero: capacity 10 and usage 12 give 0.
        try {
            // disk-capacity
            disk.setCapacity(json.has("disk_capacity_in_bytes") ? NutanixUtil.convertBytes(3, Long.parseLong(json.get("disk_capacity_in_bytes").toString())) : 0.00);
            // disk-usage
            disk.setUsedSpace(stats.has("controller_user_bytes") && stats.get("controller_user_bytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(stats.get("controller_user_bytes").toString())) : 0.00);
            // disk-free
            disk.setFreeSpace((disk.getCapacity() - disk.getUsedSpace()) > 0 ? (disk.getCapacity() - disk.getUsedSpace()) : 0.00);
            EUMLog.log("NUTANIX-VM_DISK-CAPACITY = " + disk.getCapacity() + " NUTANIX-VM_DISK-USAGE = " + disk.getUsedSpace() + " NUTANIX-VM_DISK-FREE = " + disk.getFreeSpace());
        } catch (Exception ex) {
            EUMLog.log("Exception in nutanix virtual machine's disk (capacity, usage, free) stats");
            ex.printStackTrace();
        }
        // These reads sit outside the inner try, so a value that fails to parse propagates to the
        // caller, and the disk is left out.
        disk.setControllerIops(stats.has("controller_num_iops") ? Integer.parseInt(stats.get("controller_num_iops").toString()) : 0);
        disk.setControllerIoBandwidth(stats.has("controller_io_bandwidth_kBps") ? NutanixUtil.convertBytes(1, Long.parseLong(stats.get("controller_io_bandwidth_kBps").toString())) : 0.00);
        disk.setControllerIoLatency(stats.has("controller_avg_io_latency_usecs") ? NutanixUtil.microToMilli(Long.parseLong(stats.get("controller_avg_io_latency_usecs").toString())) : 0.00);

        // Read and write shares are ppm values passed through ppmToPercentage and stored in the
        // read and write IOPS fields.
        disk.setControllerReadIops(stats.has("controller_read_io_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(stats.get("controller_read_io_ppm").toString())) : 0.00);
        disk.setControllerWriteIops(stats.has("controller_write_io_ppm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(stats.get("controller_write_io_ppm").toString())) : 0.00);

        return disk;
    }

    private NutanixVmVirtualDiskBean fetchVirtualDiskMetricsFromV4(JSONObject json, JSONObject childDiskIds,JSONObject vmConfig) throws Exception {
        // Joins a v4 disk stats body with its matching config entry. Returns null when the stats
        // body lacks data.extId or data.stats, or when the config body lacks data.
        NutanixVmVirtualDiskBean disk = new NutanixVmVirtualDiskBean();
        JSONObject data = json.has("data") ? json.getJSONObject("data") : null;
        if(data!=null && data.has("extId") && vmConfig.has("data")){
            if(data.has("extId")){
                String uuid = data.getString("extId");
                String cid = childDiskIds.has(uuid)?childDiskIds.getString(uuid):"";
                disk.setUuid(uuid);
                disk.setCid(cid);
            }
            String extId = data.getString("extId");
            vmConfig = vmConfig.getJSONObject("data");
            JSONArray disks = vmConfig.has("disks") ? vmConfig.getJSONArray("disks") : null;
            // The config entry is matched by backingInfo.diskExtId against the stats extId, and
            // the first match supplies the bus label, flash mode and capacity. With no match those
            // fields stay as the new bean set them.
            for (int i=0;i<disks.length();i++) {
                JSONObject invDisk = disks.getJSONObject(i);
                if (NutanixUtil.valueFromNestedKey(invDisk,"backingInfo","diskExtId")!=null && NutanixUtil.valueFromNestedKey(invDisk,"backingInfo","diskExtId").toString().equals(extId)) {
                    if(NutanixUtil.valueFromNestedKey(invDisk,"diskAddress","busType")!=null) {
                        // The bus label is busType and index joined by a dot. Example: busType
                        // SCSI and index 0 give "SCSI.0".
                        disk.setDisk(NutanixUtil.valueFromNestedKey(invDisk, "diskAddress", "busType").toString() + "." + NutanixUtil.valueFromNestedKey(invDisk, "diskAddress", "index").toString());
                    }
                    if(NutanixUtil.valueFromNestedKey(invDisk,"backingInfo","storageConfig","isFlashModeEnabled")!=null) {
                        disk.setFlashMode(Boolean.parseBoolean(NutanixUtil.valueFromNestedKey(invDisk, "backingInfo", "storageConfig", "isFlashModeEnabled").toString()));
                    }
                    disk.setCapacity(NutanixUtil.valueFromNestedKey(invDisk, "backingInfo","diskSizeBytes")!=null ? NutanixUtil.convertBytes(3, Long.parseLong(NutanixUtil.valueFromNestedKey(invDisk, "backingInfo", "diskSizeBytes").toString())) : 0.00);
                    break;
                }
            }

            if(!data.has("stats")){
                return null;
            }

            // Only the first stats entry is read here, while the VM metrics may use the third.
            JSONObject stats = data.getJSONArray("stats").getJSONObject(0);
            // Free space is the capacity from the config entry minus the used bytes, clamped at
            // zero. Example: capacity 10 and used 12 give 0.
            try {
                // disk-usage
                disk.setUsedSpace(stats.has("controllerUserBytes") && stats.get("controllerUserBytes") != JSONObject.NULL ? NutanixUtil.convertBytes(3, Long.parseLong(stats.get("controllerUserBytes").toString())) : 0.00);
                // disk-free
                disk.setFreeSpace((disk.getCapacity() - disk.getUsedSpace()) > 0 ? (disk.getCapacity() - disk.getUsedSpace()) : 0.00);
                EUMLog.log("NUTANIX-VM_DISK-CAPACITY = " + disk.getCapacity() + " NUTANIX-VM_DISK-USAGE = " + disk.getUsedSpace() + " NUTANIX-VM_DISK-FREE = " + disk.getFreeSpace());
            } catch (Exception ex) {
                EUMLog.log("Exception in nutanix virtual machine's disk (capacity, usage, free) stats");
                ex.printStackTrace();
            }
            // These controller reads sit outside the inner try, so a parse failure propagates and
            // parseVirtualDisksFromV4 drops the disk.
            disk.setControllerIops(stats.has("controllerNumIops") ? Integer.parseInt(stats.get("controllerNumIops").toString()) : 0);
            disk.setControllerIoBandwidth(stats.has("controllerIoBandwidthKbps") ? NutanixUtil.convertBytes(1, Long.parseLong(stats.get("controllerIoBandwidthKbps").toString())) : 0.00);
            disk.setControllerIoLatency(stats.has("controllerAvgIoLatencyMicros") ? NutanixUtil.microToMilli(Long.parseLong(stats.get("controllerAvgIoLatencyMicros").toString())) : 0.00);

            disk.setControllerReadIops(stats.has("controllerReadIoPpm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(stats.get("controllerReadIoPpm").toString())) : 0.00);
            disk.setControllerWriteIops(stats.has("controllerWriteIoPpm") ? NutanixUtil.ppmToPercentage(Integer.parseInt(stats.get("controllerWriteIoPpm").toString())) : 0.00);
            return disk;
        }
        else{
            return null;
        }
    }

    /**
     * Fetches the virtual NIC metrics from the response
     */
    private NutanixVmNicBean fetchVirtualNicBean(JSONObject json, JSONObject childNicIds) throws JSONException {
        // Builds a NIC bean from an older-API virtual NIC body. Identity and adapter fields are at
        // the root and are skipped when absent or JSON null; the counters sit under stats and
        // default to zero.
        NutanixVmNicBean nic = new NutanixVmNicBean();
        if (json.has("uuid")) {
            String uuid = json.get("uuid").toString();
            // cid is the caller-supplied id for this NIC uuid, or an empty string when Values
            // lacks it.
            String cid = childNicIds.has(uuid) ? childNicIds.getString(uuid) : "";
            nic.setUuid(uuid);
            nic.setCid(cid);
        }
        if (json.has("portName") && json.get("portName") != null && json.get("portName") != JSONObject.NULL) {
            nic.setPortName(json.get("portName").toString());
        }
        if (json.has("adapterType") && json.get("adapterType") != null && json.get("adapterType") != JSONObject.NULL) {
            nic.setAdapterType(json.get("adapterType").toString());
        }
        if (json.has("macAddress") && json.get("macAddress") != null && json.get("macAddress") != JSONObject.NULL) {
            nic.setMacAddress(json.get("macAddress").toString());
        }
        if (json.has("vlanId") && json.get("vlanId") != null && json.get("vlanId") != JSONObject.NULL) {
            nic.setVlanId(Integer.valueOf(json.get("vlanId").toString()));
        }
        // A body without stats throws, and parseVirtualNicsFromV2 then leaves this NIC out.
        JSONObject stats = json.getJSONObject("stats");
        // Rates are stored as the raw numbers from the body, with no unit conversion.
        nic.setRxRate(stats.has("network.received_rate_kBps") ? Double.parseDouble(stats.get("network.received_rate_kBps").toString()) : 0.00);
        nic.setTxRate(stats.has("network.transmitted_rate_kBps") ? Double.parseDouble(stats.get("network.transmitted_rate_kBps").toString()) : 0.00);
        nic.setRxPkts(stats.has("network.received_pkts") ? Long.parseLong(stats.get("network.received_pkts").toString()) : 0);
        nic.setTxPkts(stats.has("network.transmitted_pkts") ? Long.parseLong(stats.get("network.transmitted_pkts").toString()) : 0);
        nic.setDroppedRxPkts(stats.has("network.dropped_received_pkts") ? Long.parseLong(stats.get("network.dropped_received_pkts").toString()) : 0);
        nic.setDroppedTxPkts(stats.has("network.dropped_transmitted_pkts") ? Long.parseLong(stats.get("network.dropped_transmitted_pkts").toString()) : 0);
        nic.setErrorRxPkts(stats.has("network.error_received_pkts") ? Long.parseLong(stats.get("network.error_received_pkts").toString()) : 0);
        nic.setErrorTxPkts(stats.has("network.error_transmitted_pkts") ? Long.parseLong(stats.get("network.error_transmitted_pkts").toString()) : 0);
        return nic;
    }

    /**
     * Builds a NIC bean by matching the stats body's data.extId against data.nics in the config.
     * Returns null when either data object, the config nics or the extId is missing.
     */
    private NutanixVmNicBean fetchVirtualNicBeanFromV4(JSONObject json, JSONObject childNicIds,JSONObject vmConfig) throws JSONException {
        JSONObject vmData = vmConfig.has("data") ? vmConfig.getJSONObject("data") : null;
        JSONObject respData = json.has("data") ? json.getJSONObject("data") : null;
        if(vmData!=null && respData !=null && vmData.has("nics") && respData.has("extId")){
            JSONArray nics = vmData.getJSONArray("nics");
            NutanixVmNicBean nic = new NutanixVmNicBean();

            String extId = respData.getString("extId");

            // Identity, port name, model and MAC are set only from the matching config entry. If
            // nothing matches, the bean is still returned with only the counters set. A config NIC
            // without extId makes getString throw.
            for(int i=0;i< nics.length();i++){
                JSONObject invNic = nics.getJSONObject(i);
                if(invNic.getString("extId").equals(extId)){
                    String cid = childNicIds.has(extId) ? childNicIds.getString(extId) : "";
                    nic.setUuid(extId);
                    nic.setCid(cid);
                    if (respData.has("portName") && respData.get("portName") != null && respData.get("portName") != JSONObject.NULL) {
                        nic.setPortName(respData.get("portName").toString());
                    }
                    else{
                        // When there is no port name, the label is "nic" followed by the extId.
                        nic.setPortName("nic"+extId);
                    }
                    if (NutanixUtil.valueFromNestedKey(invNic,"backingInfo","model")!= null) {
                        nic.setAdapterType(NutanixUtil.valueFromNestedKey(invNic,"backingInfo","model").toString());
                    }
                    if (NutanixUtil.valueFromNestedKey(invNic,"backingInfo","macAddress")!=null) {
                        nic.setMacAddress(NutanixUtil.valueFromNestedKey(invNic,"backingInfo","macAddress").toString());
                    }
                    if (respData.has("vlanId") && respData.get("vlanId") != null && respData.get("vlanId") != JSONObject.NULL) {
                        nic.setVlanId(Integer.valueOf(respData.get("vlanId").toString()));
                    }
                    break;
                }
            }
            // An absent or empty stats array returns the bean with identity fields only instead of
            // failing.
            if(!respData.has("stats") || respData.getJSONArray("stats").isEmpty()){
                return nic;
            }
            // Only the first stats entry is read. Every counter is read under its camel-case v4 name.
            JSONObject stats = respData.getJSONArray("stats").getJSONObject(0);
            nic.setDroppedRxPkts(stats.has("networkDroppedReceivedPackets") ? Long.parseLong(stats.get("networkDroppedReceivedPackets").toString()) : 0);
            nic.setDroppedTxPkts(stats.has("networkDroppedTransmittedPackets") ? Long.parseLong(stats.get("networkDroppedTransmittedPackets").toString()) : 0);

            // Rates are stored without conversion, as on the older NIC path.
            nic.setRxRate(stats.has("networkReceivedRate") ? Double.parseDouble(stats.get("networkReceivedRate").toString()) : 0.00);
            nic.setTxRate(stats.has("networkTransmittedRate") ? Double.parseDouble(stats.get("networkTransmittedRate").toString()) : 0.00);
            nic.setRxPkts(stats.has("networkReceivedPackets") ? Long.parseLong(stats.get("networkReceivedPackets").toString()) : 0);
            nic.setTxPkts(stats.has("networkTransmittedPackets") ? Long.parseLong(stats.get("networkTransmittedPackets").toString()) : 0);
            nic.setErrorRxPkts(stats.has("networkErrorReceivedPackets") ? Long.parseLong(stats.get("networkErrorReceivedPackets").toString()) : 0);
            nic.setErrorTxPkts(stats.has("networkErrorTransmittedPackets") ? Long.parseLong(stats.get("networkErrorTransmittedPackets").toString()) : 0);

            return  nic;
        }
        else{
            return null;
        }
    }

}
