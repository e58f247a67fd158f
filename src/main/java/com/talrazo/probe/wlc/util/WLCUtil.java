/*
 * Static helpers for the wireless controller and access point collectors. They build SQL strings
 * against polled-data, device and AP tables, run them through WLCApiClient.submitQuery or
 * executeDBQuery, and turn the JSON rows into maps and sets keyed by device name, instance or
 * metric name. Agent, controller and AP names that these helpers quote themselves go through
 * escapeLiteral first. Most helpers log failures and return an empty or null result, but
 * getWLCScalarDataMap, getMonitorPolledData and the two build...Map methods pass exceptions to the
 * caller. The MAC helpers convert between the dotted-decimal SNMP instance form and colon hex, so
 * client and AP rows can be matched; scheduleAPDataCollector and getAPStatusViaSnmp combine these
 * pieces to start one AP collection run or to read AP status from the controller over SNMP.
 */
package com.talrazo.probe.wlc.util;

import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.manageengine.eum.agent.schedulingframework.ScheduleManager;
import com.talrazo.probe.ap.config.APDeviceConfig;
import com.talrazo.probe.ap.dc.APNetworkDataCollector;
import com.talrazo.probe.network.config.CredentialData;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.datacollection.NetworkConstants;
import com.talrazo.probe.network.datacollection.PollingValidator;
import com.talrazo.probe.network.datacollection.data.DCUtil;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.snmp.SnmpDataFetcher;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.wlc.config.WLCDataCache;
import com.talrazo.probe.wlc.config.WLCDeviceConfig;
import com.talrazo.probe.wlc.config.WLCModuleConfig;
import com.talrazo.probe.wlc.startup.WLCController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WLCUtil {

    /**
     * Private so the class cannot be instantiated; every member is static.
     */
    private WLCUtil() {
    }

    /**
     * Builds the per-device raw metric query. The left join on graphdetails supplies a displayname
     * for each policy. distinct on(pollid, instance), combined with "ttime desc" ordering, keeps
     * only the newest row per poll and instance inside the time window from getPreviousMillis.
     */
    public static String getRawDataQuery(String agentCriteria, String devCriteria, boolean wlcAsNet) {
        // agentCriteria here is a bare device name; getRawDataCriteria wraps and escapes it.
        String rawCriteria = getRawDataCriteria(agentCriteria, devCriteria, wlcAsNet);
        String wlcStatsDataTable = DCUtil.getStatsDataTableExpr(10L);
        return new StringBuilder()
                .append("select distinct on(pollid, instance) val, policyname, agent, ttime, instance, displayname from ")
                .append("polleddata inner join ").append(wlcStatsDataTable)
                .append(" on id = pollid ")
                .append("left join graphdetails on policyname = graphname ")
                .append("where ").append(rawCriteria)
                .append(" and ttime > ").append(PollingValidator.getPreviousMillis(10, System.currentTimeMillis()))
                .append(" order by pollid, instance, ttime desc").toString();
    }

    /**
     * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. O'Hare becomes
     * O''Hare. A null value stays null, and the caller would then concatenate the text null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Joins the escaped agent test, the optional caller criteria and a mode-specific filter with
     * "and". Example: agent wlc1, devCriteria "x = 1", wlcAsNet true gives agent = 'wlc1' and x =
     * 1 and instance in ('Device','Packet_Loss').
     */
    private static String getRawDataCriteria(String agentCriteria, String devCriteria, boolean wlcAsNet) {
        agentCriteria = "agent = '" + escapeLiteral(agentCriteria) + "'";
        StringBuilder devCriteriaBuffer = new StringBuilder();
        // A null or whitespace-only devCriteria is dropped, so no empty "and" clause is produced.
        if (devCriteria != null && !devCriteria.trim().isEmpty()) {
            devCriteriaBuffer.append(devCriteria);
        }
        // In network mode only the Device and Packet_Loss instances are kept. Otherwise the RSSI
        // and AP oper-status graphs are excluded, because those are read separately by the
        // graph-suffix helpers.
        if (wlcAsNet) {
            if (devCriteriaBuffer.length() > 0) {
                devCriteriaBuffer.append(" and ");
            }
            devCriteriaBuffer.append("instance in ('Device','Packet_Loss')");
        } else {
            if (devCriteriaBuffer.length() > 0) {
                devCriteriaBuffer.append(" and ");
            }
            devCriteriaBuffer.append("policyname not like '%MobileStationRSSI' and policyname not like '%APOperStatus'");
        }
        devCriteria = devCriteriaBuffer.toString();
        return agentCriteria + " and " + devCriteria;
    }

    /**
     * Returns the input unchanged when there is no IP-to-display-name mapping; otherwise NetUtils
     * resolves the name.
     */
    public static String getProperDeviceName(String deviceInputName, Map<String, String> ipToDisplayName) {
        if (ipToDisplayName == null || ipToDisplayName.isEmpty()) {
            return deviceInputName;
        }
        return NetUtils.getProperDeviceName(deviceInputName, ipToDisplayName, null, false);
    }

    /**
     * agentCriteria must already be a full SQL condition such as agent = 'x'. It is inserted after
     * "where" without quoting or escaping.
     */
    public static String getRSSIDataQuery(String agentCriteria) {
        return getGraphSuffixDataQuery(agentCriteria, "_MobileStationRSSI");
    }

    /**
     * Same row shape and newest-row selection as getRawDataQuery, but it filters on a displayname
     * that ends with the given suffix rather than on caller criteria.
     */
    private static String getGraphSuffixDataQuery(String agentCriteria, String graphNameSuffix) {
        String wlcStatsDataTable = DCUtil.getStatsDataTableExpr(10L);
        String devCriteria = "where " + agentCriteria;
        devCriteria += " and displayname like '%" + graphNameSuffix + "'";
        return "select distinct on(pollid, instance) val, policyname, agent, ttime, instance, displayname from "
                + "polleddata inner join " + wlcStatsDataTable + " on id = pollid "
                + "left join graphdetails on policyname = graphname "
                + devCriteria + " and ttime > " + PollingValidator.getPreviousMillis(10, System.currentTimeMillis())
                + " order by pollid, instance, ttime desc";
    }

    /**
     * Selects the newest numeric value per poll for every scalar OID marked numeric.
     * getWLCScalarStringDataQuery covers the non-numeric ones, so the two queries split the scalar
     * OIDs between them.
     */
    public static String getWLCScalarNumericDataQuery(String agentCriteria) {
        String wlcNumericStatsDataTable = DCUtil.getStatsDataTableExpr(10L);
        List<WLanControllerConstants.CISCO_WLC_OIDS> scalarOids = WLanControllerConstants.CISCO_WLC_OIDS.getScalarOids();
        // The joiner wraps each monitor name in quotes, so names A and B become 'A','B' for the in
        // (...) list.
        String scalarOidMonitorNames = scalarOids.stream().filter(WLanControllerConstants.CISCO_WLC_OIDS::isNumeric).map(WLanControllerConstants.CISCO_WLC_OIDS::getMonitorName).collect(Collectors.joining("','", "'", "'"));
        return "select distinct on(pollid) val as value, policyname, agent, ttime, name from polleddata inner join "
                +wlcNumericStatsDataTable+" on id = pollid where agent = '"+escapeLiteral(agentCriteria)+"' and "
                +"name in ("+scalarOidMonitorNames+") and ttime > "+PollingValidator.getPreviousMillis(10, System.currentTimeMillis())
                +" order by pollid, ttime desc";
    }

    /**
     * String counterpart of the numeric scalar query. It reads the string data table, and its
     * column is already named value, so no alias is needed.
     */
    public static String getWLCScalarStringDataQuery(String agentCriteria) {
        String wlcStringDataTable = DCUtil.getStringDataTableExpr(10L);
        List<WLanControllerConstants.CISCO_WLC_OIDS> scalarOids = WLanControllerConstants.CISCO_WLC_OIDS.getScalarOids();
        String scalarOidMonitorNames = scalarOids.stream().filter(Predicate.not(WLanControllerConstants.CISCO_WLC_OIDS::isNumeric)).map(WLanControllerConstants.CISCO_WLC_OIDS::getMonitorName).collect(Collectors.joining("','", "'", "'"));
        return "select distinct on(pollid) value, policyname, agent, ttime, name from polleddata inner join "
               +wlcStringDataTable+" on id = pollid where agent = '"+escapeLiteral(agentCriteria)+"' and "
               +"name in ("+scalarOidMonitorNames+") and ttime > "+PollingValidator.getPreviousMillis(10, System.currentTimeMillis())
               +" order by pollid, ttime desc";
    }

    /**
     * Runs the numeric and the string scalar queries through one WLCApiClient and merges the rows
     * into a map from monitor name to value text. Numbers are stored via String.valueOf, so a
     * value of 42 becomes "42". Any query or parse failure propagates to the caller.
     */
    public static Map<String, String>  getWLCScalarDataMap(String agentCriteria) throws Exception {
        Map<String, String> scalarDataMap = new HashMap<>();
        String wlcScalarNumericDataQuery = WLCUtil.getWLCScalarNumericDataQuery(agentCriteria);
        WLCLogger.wlcDcLog("[WLCUtil - WLCNetworkDataCollector] : WLC Scalar data wlcScalarNumericDataQuery : "+wlcScalarNumericDataQuery);
        WLCApiClient wlcApiClient = new WLCApiClient("[WLCUtil - WLCNetworkDataCollector] :","WLCDC");
        String wlcScalarNumericDataResponse = wlcApiClient.submitQuery(wlcScalarNumericDataQuery);
        JSONArray wlcScalarNumericDataResult = WLCApiClient.parseQueryResult(wlcScalarNumericDataResponse, "WLCDC");
        WLCLogger.wlcDcLog("[WLCUtil - WLCNetworkDataCollector] : WLC Scalar data wlcScalarNumericDataQuery wlcScalarNumericDataResponse : "+wlcScalarNumericDataResult);
        String wlcScalarStringDataQuery = WLCUtil.getWLCScalarStringDataQuery(agentCriteria);
        WLCLogger.wlcDcLog("[WLCUtil - WLCNetworkDataCollector] : WLC Scalar data wlcScalarStringDataQuery : "+wlcScalarStringDataQuery);
        String wlcScalarStringDataResponse = wlcApiClient.submitQuery(wlcScalarStringDataQuery);
        JSONArray wlcScalarStringDataResult = WLCApiClient.parseQueryResult(wlcScalarStringDataResponse, "WLCDC");
        for (int i = 0;i < wlcScalarNumericDataResult.length(); i++) {
            JSONObject wlcScalarDataObj = wlcScalarNumericDataResult.getJSONObject(i);
            scalarDataMap.put(wlcScalarDataObj.getString("name"), String.valueOf(wlcScalarDataObj.get("value")));
        }

        // Added after the numeric rows. The numeric/non-numeric filter keeps the two name sets
        // apart, so neither loop normally overwrites the other.
        for (int i = 0;i < wlcScalarStringDataResult.length(); i++) {
            JSONObject wlcScalarDataObj = wlcScalarStringDataResult.getJSONObject(i);
            scalarDataMap.put(wlcScalarDataObj.getString("name"), String.valueOf(wlcScalarDataObj.get("value")));
        }
        return scalarDataMap;
    }

    /**
     * Picks the numeric stats table with column val, or the string table with column value. In
     * both cases the column is aliased to value, so getMonitorPolledData reads one key whichever
     * table was used.
     */
    public static String getMonitorPolledDataQuery(String agentName,String monName, boolean isNumeric) {
        String monPolledDataTable = isNumeric ? DCUtil.getStatsDataTableExpr(10L) : DCUtil.getStringDataTableExpr(10L);
        String valueCol = isNumeric ? "val" : "value";
        return "select distinct on(pollid, instance) "+valueCol+" as value, policyname, agent, ttime, instance, displayname from "
               +"polleddata inner join "+monPolledDataTable+" on id = pollid "
               +"left join graphdetails on policyname = graphname where agent = '"+escapeLiteral(agentName)+"' and displayname = '"+escapeLiteral(monName)+"' "
               +"and ttime > "+PollingValidator.getPreviousMillis(10, System.currentTimeMillis())+" " +
                "order by pollid, instance, ttime desc";
    }

    /**
     * Returns the latest polled value of one monitor for one agent, keyed by the row's instance
     * string. If rows from different polls share an instance, the one read later replaces the
     * earlier entry.
     */
    public static Map<String, Object>  getMonitorPolledData(String agentName, WLanControllerConstants.CISCO_WLC_OIDS monitor) throws Exception {
        Map<String, Object> monitorPolledData = new HashMap<>();
        String monitorPolledDataQuery = WLCUtil.getMonitorPolledDataQuery(agentName, monitor.getMonitorName(),monitor.isNumeric());
        WLCLogger.wlcDcLog("[WLCUtil] : Monitor polled data query for ["+agentName+" - "+monitor.getMonitorName() +"] : "+monitorPolledDataQuery);
        String monitorPolledDataResp = OpManagerUtil.executeDBQuery(monitorPolledDataQuery, null, false, 4000);
        JSONArray polledDataResult = WLCApiClient.parseQueryResult(monitorPolledDataResp, "WLCDC");
        WLCLogger.wlcDcLog("[WLCUtil - WLCNetworkDataCollector] : Monitor Polled Data length for ["+agentName+" - "+monitor.getMonitorName() +"] : "+polledDataResult.length());
        for (int i = 0;i < polledDataResult.length(); i++) {
            JSONObject polledDataObj = polledDataResult.getJSONObject(i);
            String instance = polledDataObj.getString("instance");
            Object value = polledDataObj.get("value");
            monitorPolledData.put(instance, value);
        }
        return monitorPolledData;
    }

    /**
     * Lists AP names whose connectivity status is Removed. A null controllerCriteria drops the
     * reportserver filter and covers every controller. When isOPMVersion1285 is false the query is
     * skipped and an empty set returned. Errors are logged, and the names gathered before the
     * error are still returned.
     */
    public static Set<String>  getRemovedAPs(String logPrefix, String logger, String controllerCriteria) {
        Set<String> removedAPs = new HashSet<>();
        try {
            if (!NetworkObjectHolder.isOPMVersion1285) {
                WLCLogger.log(logger, logPrefix+"[WLCUtil] : getRemovedAPs - CONNECTIVITYSTATUS Column present only in OPM 12.8524 and above. Skipping removed APs check.");
                return new HashSet<>();
            }
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("select name from apdetails where ");
            if (controllerCriteria != null) {
                queryBuilder.append("reportserver = '").append(escapeLiteral(controllerCriteria)).append("' and ");
            }
            queryBuilder.append("connectivitystatus = 'Removed'");
            String query = queryBuilder.toString();
            String removedAPsResp = OpManagerUtil.executeDBQuery(query, null, false, 2000);
            WLCLogger.log(logger,logPrefix+"Removed Access Point query response : "+removedAPsResp);
            JSONArray polledDataResult = WLCApiClient.parseQueryResult(removedAPsResp, logger);
            for (int i = 0;i < polledDataResult.length(); i++) {
                JSONObject polledDataObj = polledDataResult.getJSONObject(i);
                String apName = polledDataObj.getString("name");
                removedAPs.add(apName);
            }
        } catch (Exception ex) {
            WLCLogger.log(logger,logPrefix+"[WLCUtil] : getRemovedAPs - Exception occurred in getRemovedAPs.",ex);
        }
        return removedAPs;
    }

    /**
     * Finds controllers with state 2 or with a DeviceReachable property of 'no'. The inner join
     * with wlcobject limits the rows to controllers. Because propname sits in the left join's
     * on-clause, a device with no such property row can still match through its state.
     */
    public static Set<String> getDownWLCDevices(String logPrefix,String logger) {
        Set<String> downDevices = new HashSet<>();
        try {
            WLCApiClient wlcApiClient = new WLCApiClient("[WLCUtil] : ", logger);
            String downWLCDevsQuery = "select a.name, a.type, a.state from managedobject a inner join opmanagerobject b "
                                    + "on a.name = b.name inner join wlcobject objtable on a.name = objtable.name left join "
                                    + "topouserprops c on a.name = c.name and c.propname = 'DeviceReachable' "
                                    + "where a.state = 2 or c.propval = 'no'";
            String queryResponse = wlcApiClient.submitQuery(downWLCDevsQuery);
            WLCLogger.log(logger, logPrefix+"Down WLC Devices query response : "+queryResponse);
            JSONArray result = WLCApiClient.parseQueryResult(queryResponse, logger);
            int len = result.length();
            for (int i = 0;i < len; i++) {
                JSONObject downDeviceObj = result.getJSONObject(i);
                downDevices.add(downDeviceObj.getString("name"));
            }
        } catch (Exception ex) {
            WLCLogger.log(logger, logPrefix+"Exception in getDownWLCDevices",ex);
        }
        return downDevices;
    }

    /**
     * AP variant: it joins apdetails and checks only state 2, without the reachability property. A
     * non-null controller restricts the result to APs whose reportserver equals it.
     */
    public static Set<String> getDownAPDevices(String controller,String logPrefix,String logger) {
        Set<String> downDevices = new HashSet<>();
        try {
            StringBuilder downDevicesQuery = new StringBuilder();
            downDevicesQuery.append("select a.name, a.type, a.state from managedobject a inner join ")
                            .append("opmanagerobject b on a.name = b.name ")
                            .append("inner join apdetails objtable on a.name = objtable.name ")
                            .append("where a.state = 2");
            if (controller != null) {
                downDevicesQuery.append(" and objtable.reportserver = '").append(escapeLiteral(controller)).append("'");
            }
            String downDevicesQueryResp = OpManagerUtil.executeDBQuery(downDevicesQuery.toString(), null, false, 4000);
            JSONArray result = WLCApiClient.parseQueryResult(downDevicesQueryResp, logger);
            WLCLogger.log(logger,logPrefix+"Down AP Devices query response : "+downDevicesQueryResp);
            int len = result.length();
            for (int i = 0;i < len; i++) {
                JSONObject downDeviceObj = result.getJSONObject(i);
                downDevices.add(downDeviceObj.getString("name"));
            }
        } catch (Exception ex) {
            WLCLogger.log(logger, logPrefix+"Exception in getDownAPDevices",ex);
        }
        return downDevices;
    }

    /**
     * Same down test as getDownWLCDevices but without the wlcobject join, so any managed device
     * can appear.
     */
    public static Set<String> getDownNetworkDevices(String logger) {
        Set<String> downDevices = new HashSet<>();
        try {
            WLCApiClient wlcApiClient = new WLCApiClient("[WLCUtil] : ", logger);
            String downNETDevsQuery = "select a.name, a.type, a.state from managedobject a inner join opmanagerobject b "
                    + "on a.name = b.name left join topouserprops c on a.name = c.name "
                    + "and c.propname = 'DeviceReachable' where a.state = 2 or c.propval = 'no'";
            String queryResponse = wlcApiClient.submitQuery(downNETDevsQuery);
            WLCLogger.log(logger, "[WLCDataCollector] : Down WLC Network Devices query response : "+queryResponse);
            JSONArray result = WLCApiClient.parseQueryResult(queryResponse, logger);
            int len = result.length();
            for (int i = 0;i < len; i++) {
                JSONObject downDeviceObj = result.getJSONObject(i);
                downDevices.add(downDeviceObj.getString("name"));
            }
        } catch (Exception ex) {
            WLCLogger.log(logger, "[WLCDataCollector] : Exception in getDownNetworkDevices",ex);
        }
        return downDevices;
    }

    /**
     * Both wrappers return controller name to instance to value, read through
     * getGraphSuffixDataMap with a fixed graph suffix.
     */
    public static Map<String, Map<String, Double>> getRSSIDataMap(String agentCriteria) {
        return getGraphSuffixDataMap(agentCriteria, "_MobileStationRSSI");
    }

    public static Map<String, Map<String, Double>> getAPOperStatusDataMap(String agentCriteria) {
        return getGraphSuffixDataMap(agentCriteria, "_APOperStatus");
    }

    /**
     * Unlike getRSSIDataQuery's caller, this method builds the agent = '...' condition itself from
     * a bare name. Rows are grouped first by their agent column and then by instance.
     */
    private static Map<String, Map<String, Double>> getGraphSuffixDataMap(String agentCriteria, String graphNameSuffix) {
        Map<String, Map<String, Double>> agentInstanceGraphSuffixDataMap = new HashMap<>();
        try {
            String agentCriteriaQueryStr = "agent = '"+escapeLiteral(agentCriteria)+"'";
            String graphSuffixDataQuery = WLCUtil.getGraphSuffixDataQuery(agentCriteriaQueryStr, graphNameSuffix);
            WLCLogger.apDcLog("[WLCDeviceHandler] : WLCUtil - "+graphNameSuffix+" query : "+graphSuffixDataQuery);
            WLCApiClient wlcApiClient = new WLCApiClient("[WLCDeviceHandler] : ", "APDC");
            String graphSuffixDataQueryResp = wlcApiClient.submitQuery(graphSuffixDataQuery);
            JSONArray graphSuffixDataQueryResult = WLCApiClient.parseQueryResult(graphSuffixDataQueryResp, "APDC");
            WLCLogger.apDcLog("[WLCDeviceHandler] : WLCUtil - "+graphNameSuffix+" data query response length : "+graphSuffixDataQueryResult.length());
            for (int i = 0;i < graphSuffixDataQueryResult.length(); i++) {
                JSONObject graphSuffixDataObj = graphSuffixDataQueryResult.getJSONObject(i);
                double value = graphSuffixDataObj.getDouble("val");
                String instance = graphSuffixDataObj.getString("instance");
                String controller = graphSuffixDataObj.getString("agent");
                // Rounds to two decimals: -67.456 becomes Math.round(-6745.6) = -6746, then
                // -67.46.
                agentInstanceGraphSuffixDataMap.computeIfAbsent(controller,k -> new HashMap<>()).put(instance, Math.round(value * 100.0) / 100.0);
            }
        } catch (Exception ex) {
            WLCLogger.wlcDcLog("[WLCUtil] : Exception in getGraphSuffixDataMap ["+graphNameSuffix+"] for agent : "+agentCriteria, ex);
        }
        return agentInstanceGraphSuffixDataMap;
    }

    /**
     * Both wrappers return instance to value for a single controller, without the outer agent
     * level.
     */
    public static Map<String, Double> getRSSIInstanceData(String controller,String logPrefix, String logger) {
        return getGraphSuffixInstanceData(controller, "_MobileStationRSSI",logPrefix,logger);
    }

    public static Map<String, Double> getAPOperStatusInstanceData(String controller,String logPrefix, String logger) {
        return getGraphSuffixInstanceData(controller, "_APOperStatus",logPrefix,logger);
    }

    /**
     * Same query as getGraphSuffixDataMap, but it runs through executeDBQuery rather than
     * WLCApiClient and returns a flat instance map, rounded the same way. On failure it logs with
     * the caller's logger and returns whatever entries were already added.
     */
    private static Map<String, Double> getGraphSuffixInstanceData(String controller, String graphNameSuffix,String logPrefix, String logger) {
        Map<String, Double> instanceGraphSuffixDataMap = new HashMap<>();
        try {
            String agentCriteria = "agent = '"+escapeLiteral(controller)+"'";
            String graphSuffixDataQuery = WLCUtil.getGraphSuffixDataQuery(agentCriteria, graphNameSuffix);
            WLCLogger.log(logger,logPrefix+"[WLCUtil] : "+graphNameSuffix+" query for controller "+controller+" : "+graphSuffixDataQuery);
            String graphSuffixDataQueryResp = OpManagerUtil.executeDBQuery(graphSuffixDataQuery, null, false, 4000);
            JSONArray graphSuffixDataQueryResult = WLCApiClient.parseQueryResult(graphSuffixDataQueryResp, logger);
            for (int i = 0;i < graphSuffixDataQueryResult.length(); i++) {
                JSONObject graphSuffixDataObj = graphSuffixDataQueryResult.getJSONObject(i);
                double value = graphSuffixDataObj.getDouble("val");
                String instance = graphSuffixDataObj.getString("instance");
                instanceGraphSuffixDataMap.put(instance, Math.round(value * 100.0) / 100.0);
            }
        } catch (Exception ex) {
            WLCLogger.log(logger,logPrefix+"[WLCUtil] : Exception in getGraphSuffixInstanceData ["+graphNameSuffix+"] for controller : "+controller, ex);
        }
        return instanceGraphSuffixDataMap;
    }

    /**
     * A null vendor selects the APDC logger and turns off the CPU and memory fallbacks in the
     * five-argument overload.
     */
    public static Map<String, Integer> getRawDataMap(String controllerDevice, String displayName, String devCriteria) {
        return getRawDataMap(controllerDevice, displayName, devCriteria, null, "[APDeviceDataCollector] : ");
    }

    /**
     * Passes the device name as its own display name, so log lines show the plain name without a
     * bracketed suffix.
     */
    public static Map<String, Integer> getRawDataMap(String controllerDevice, String devCriteria, String vendor, String logPrefix) {
        return getRawDataMap(controllerDevice, controllerDevice, devCriteria, vendor, logPrefix);
    }

    /**
     * Maps raw metric rows to metric names through METRICS_NAME_DISPLAY_NAME_MAP. When a vendor is
     * given, it fills cpu_util and mem_util from direct lookups if the rows lacked them. Failures
     * are logged, and the metrics mapped so far are returned.
     */
    public static Map<String, Integer> getRawDataMap(String controllerDevice, String displayName,  String devCriteria, String vendor, String logPrefix) {
        Map<String, Integer> rawData = new HashMap<>();
        String logger = vendor == null ? "APDC" : "WLCDC";
        String deviceName = controllerDevice.equals(displayName) ?
                                        controllerDevice : displayName+" ["+controllerDevice+"]";
        try {
            String rawDataQuery = getRawDataQuery(controllerDevice, devCriteria, WLCModuleConfig.monitorWLCAsNetwork());
            WLCLogger.log(logger,logPrefix+"Raw data query for device "+deviceName+" : "+rawDataQuery);
            String rawDataResp = OpManagerUtil.executeDBQuery(rawDataQuery, null, false, 4000);

            JSONArray rawDataQueryResult = WLCApiClient.parseQueryResult(rawDataResp, logger);
            if (rawDataQueryResult.isEmpty()) {
                WLCLogger.log(logger,logPrefix+"No raw data rows for device "+deviceName+" - the device has not been polled in the last 10 minutes.");
            }
            for (int i = 0;i < rawDataQueryResult.length(); i++) {
                JSONObject rawDataObj = rawDataQueryResult.getJSONObject(i);
                // The cast truncates toward zero, so 57.9 is stored as 57.
                int value = (int)rawDataObj.getDouble("val");
                String metricDisplayName = rawDataObj.getString("displayname");
                // "NA" means the row has no usable display name, so the instance string is used as
                // the lookup key instead.
                if (metricDisplayName.equals("NA")) {
                    metricDisplayName = rawDataObj.getString("instance");
                }
                String metricName = WLanControllerConstants.METRICS_NAME_DISPLAY_NAME_MAP.getOrDefault(metricDisplayName, "");
                // Rows whose name has no mapping are logged and skipped, so the result holds only
                // known metric names.
                if (metricName.isEmpty()) {
                    WLCLogger.log(logger,logPrefix+"Metric name not found for ["+deviceName+" - "+metricDisplayName+" - "+value+"]");
                    continue;
                }
                rawData.put(metricName, value);
            }
            if (!rawData.containsKey("cpu_util") && vendor != null) {
                Integer cpuUtilVal = getCPUUtilizationData(controllerDevice, vendor);
                // A null or zero fallback reading is treated as missing and is not stored.
                if (cpuUtilVal != null && cpuUtilVal != 0) {
                    rawData.put("cpu_util", cpuUtilVal);
                }
            }
            if (!rawData.containsKey("mem_util") && vendor != null) {
                Integer memUtilVal = getMemoryUtilizationData(controllerDevice, vendor);
                if (memUtilVal != null && memUtilVal != 0) {
                    rawData.put("mem_util", memUtilVal);
                }
            }
            WLCLogger.log(logger,logPrefix+"Raw data metrics for device "+deviceName+" : "+rawData);
        } catch (Exception ex) {
            WLCLogger.log(logger,logPrefix+"Exception in getRawDataMap for device : "+deviceName, ex);
        }
        return rawData;
    }

    /**
     * Only the one vendor string compared here has a CPU source; other vendors log and return
     * null. A null vendor throws inside the try, which is logged, and null is returned.
     */
    public static Integer getCPUUtilizationData(String controllerDevice, String vendor) {
        Integer cpuUtilization = null;
        try {
            if (vendor.equals("Cisco")) {
                cpuUtilization = CpuMemoryUtil.getCiscoCpuUtilization(controllerDevice);
            } else {
                WLCLogger.wlcDcLog("[WLCUtil] : CPU Utilisation data not found for vendor : "+vendor);
            }
        } catch (Exception ex) {
            WLCLogger.wlcDcLog("[WLCUtil] : Exception in getCPUUtilizationData for device : "+controllerDevice,ex);
        }
        return cpuUtilization;
    }

    /**
     * Memory counterpart of getCPUUtilizationData, with the same vendor rule and the same null
     * results.
     */
    public static Integer getMemoryUtilizationData(String controllerDevice, String vendor) {
        Integer memUtilization = null;
        try {
            if (vendor.equals("Cisco")) {
                memUtilization = CpuMemoryUtil.getCiscoMemoryUtilization(controllerDevice);
            } else {
                WLCLogger.wlcDcLog("[WLCUtil] : Memory Utilisation data not found for vendor : "+vendor);
            }
        } catch (Exception ex) {
            WLCLogger.wlcDcLog("[WLCUtil] : Exception in getMemoryUtilizationData for device : "+controllerDevice, ex);
        }
        return memUtilization;
    }

    /**
     * Removes the data field from each entry in performanceMonitors.monitors, so logs show the
     * monitor list without its samples. If the text does not parse, the original string is
     * returned unchanged. A failure after parsing returns the partly stripped object.
     */
    public static String sanitizeAssociatedDialResponseForLogging(String responseMessage) {
        JSONObject respObj = null;
        try {
            respObj = new JSONObject(responseMessage);
            JSONObject perfMonitorsRespObj = respObj.optJSONObject("performanceMonitors", new JSONObject());
            JSONArray monitors = perfMonitorsRespObj.optJSONArray("monitors", new JSONArray());
            for (int i = 0; i < monitors.length(); i++) {
                JSONObject monitorObj = monitors.getJSONObject(i);
                monitorObj.remove("data");
            }
        } catch (Exception ex) {
            WLCLogger.log("[WLCUtil] : Exception in sanitizeAssociatedDialResponseForLogging for response : "+responseMessage, ex);
        }
        return respObj == null ? responseMessage : respObj.toString();
    }

    /**
     * Compares how many performance monitors the controller already has with how many graphs the
     * model's template defines. On a mismatch it requests every template graph ID for the device,
     * not only the missing ones. Nothing is returned, and all failures are logged.
     */
    public static void checkSnapshotDetails(String controllerDevice,String wlcModel) {
        String logPrefix = "[WLCUtil - checkSnapshotDetails] : ";
        try {
            WLCApiClient wlcApiClient = new WLCApiClient(logPrefix);
            String associatedPerfMonitorResp = wlcApiClient.getDeviceAssociatedMonitors(controllerDevice);
            WLCLogger.log(logPrefix+"Associated Performance Monitors for : "+controllerDevice+" - "+ WLCUtil.sanitizeAssociatedDialResponseForLogging(associatedPerfMonitorResp));
            JSONObject associatedPerfObj = new JSONObject(associatedPerfMonitorResp);
            JSONArray associatedPerfDtl = associatedPerfObj
                    .optJSONObject("performanceMonitors", new JSONObject())
                    .optJSONArray("monitors", new JSONArray());

            JSONObject templateDtl = wlcApiClient.getTemplateDetails(wlcModel);
            if (templateDtl == null) {
                WLCLogger.log(logPrefix+"Template Details not found for : ["+controllerDevice+" - "+wlcModel+"]");
                return;
            }
            // These removals, like thresholdSet below, only change the local template object,
            // which is used only for logging and for reading graph IDs.
            templateDtl.remove("categoryList");
            templateDtl.remove("vendorList");

            if (!templateDtl.has("graphDetails")) {
                WLCLogger.log(logPrefix+"Template Details graphDetails not found for : "+wlcModel+" - "+templateDtl);
                return;
            }

            JSONArray templateGraphDtls = templateDtl.getJSONArray("graphDetails");

            for (int i = 0; i < templateGraphDtls.length(); i++) {
                JSONObject templateGraphDtl = templateGraphDtls.getJSONObject(i);
                templateGraphDtl.remove("thresholdSet");
            }

            WLCLogger.log(logPrefix+"Template Details for model: "+wlcModel+" - "+templateDtl);

            // All dials might not be associated
            if (associatedPerfDtl.length() != templateGraphDtls.length()) {
                WLCLogger.log(logPrefix+"Associated Dials and Template Graph Details count mismatch for model : "+wlcModel);
                // The set drops duplicate IDs and loses their order; IDs 101 and 102 are sent as
                // "101,102" in some order. A graph entry without GRAPHID throws and ends the
                // method through the outer catch.
                Set<Integer> graphIds = new HashSet<>();
                for (int i = 0; i < templateGraphDtls.length(); i++) {
                    JSONObject templateGraphDtl = templateGraphDtls.getJSONObject(i);
                    graphIds.add(templateGraphDtl.getInt("GRAPHID"));
                }
                Map<String, String> addPerfMonitorsParams = new HashMap<>();
                addPerfMonitorsParams.put("name", controllerDevice);
                addPerfMonitorsParams.put("selectedMonitors", graphIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
                String addPerfMonitorResp = wlcApiClient.addPerformanceMonitors(addPerfMonitorsParams);
                WLCLogger.log(logPrefix+"Add Performance Monitors Response : "+addPerfMonitorResp+" for graphID : "+NetworkConstants.sanitizeDO(addPerfMonitorsParams));
            } else {
                WLCLogger.log(logPrefix+"Perfmon Dials already associated for the device : "+controllerDevice);
            }
        } catch (Exception ex) {
            WLCLogger.log(logPrefix+"Exception in checkSnapshotDetails.", ex);
        }
    }

    /**
     * Changes the caller's map in place. When isOPMVersion1285 is set and the model is not in
     * WLC_UNIQUE_MODEL_1285, only its first word is kept and " Controller" is appended, e.g. "5520
     * Wireless" becomes "5520 Controller". A null model throws, the error is logged and the map
     * stays unchanged.
     */
    public static void validateWLCModel(Map<String, String> wlcDataMap) {
        try {
            if (NetworkObjectHolder.isOPMVersion1285) {
                String model = wlcDataMap.get("wlcModel");
                if (!WLanControllerConstants.WLC_UNIQUE_MODEL_1285.contains(model)) {
                    model = model.split(" ")[0] + " Controller";
                    wlcDataMap.put("wlcModel", model);
                }
            }
        } catch (Exception ex) {
            WLCLogger.log("[WLCUtil] : Exception in validateWLCModel.", ex);
        }
    }

    /**
     * Has no where clause. Left joins keep devices that lack node, SNMP or hardware rows, and
     * those columns come back null.
     */
    public static String getWLCAsNetworkCompleteDetailsQuery() {
        return  "select opm.name, opm.macaddress, topo.ipaddress, node.dnsname, hw.hw_serialnumber, hw.hw_osversion, "
               +"snmp.sysdescr from opmanagerobject opm inner join managedobject mo on opm.name = mo.name "
               +"inner join topoobject topo on mo.name = topo.name "
               +"left join node node on mo.name = node.name "
               +"left join snmpnode snmp on mo.name = snmp.name "
               +"left join hardwareinformation hw on mo.moid = hw.moid";
    }

    /**
     * A null or empty list returns details for every AP. One name gives an equality test; several
     * give an in-list of escaped names, e.g. 'a','b'.
     */
    public static String getAPCompleteDetailsQuery(List<String> allDevicesArr) {
        String queryBuilder = "select ap.name, opm.macaddress, topo.ipaddress, node.dnsname, "
                +"mo.displayname, ap.channel, hw.hw_serialnumber, hw.hw_osversion, snmp.sysdescr "
                +"from opmanagerobject opm inner join managedobject mo on opm.name = mo.name "
                +"inner join apdetails ap on mo.moid = ap.moid "
                +"inner join topoobject topo on mo.name = topo.name "
                +"left join node node on mo.name = node.name "
                +"left join snmpnode snmp on mo.name = snmp.name "
                +"left join hardwareinformation hw on mo.moid = hw.moid";
        if (allDevicesArr != null && !allDevicesArr.isEmpty()) {
            if (allDevicesArr.size() == 1) {
                queryBuilder += " where ap.name = '"+escapeLiteral(allDevicesArr.get(0))+"'";
            } else {
                String devices = allDevicesArr.stream().map(WLCUtil::escapeLiteral).collect(Collectors.joining("','"));
                queryBuilder+=" where ap.name in ('"+devices+"')";
            }
        }
        return queryBuilder;
    }

    /**
     * Turns a dotted-decimal instance into unpadded lowercase hex: "0.26.43.60.77.94" becomes
     * "0:1a:2b:3c:4d:5e". Anything other than exactly six parts, including a leading dot that adds
     * an empty first part, returns "". A non-numeric part is logged and also returns "".
     */
    public static String getMacFromDecimalInstance(String snmpApMacIndex) {
        String mac = "";
        try {
            String[] intParts = snmpApMacIndex.split("\\.");
            if (intParts.length != 6) return mac;
            StringBuilder sb = new StringBuilder();
            for (String intPart : intParts) {
                if (sb.length() > 0) {
                    sb.append(":");
                }
                sb.append(Integer.toHexString(Integer.parseInt(intPart)));
            }
            mac = sb.toString();
        } catch (Exception ex) {
            WLCLogger.wlcDcLog("[WLCUtil - WLCNetworkDataCollector] : Exception in getMacFromDecimalInstance for decimalInstance : "+snmpApMacIndex, ex);
        }
        return mac;
    }

    /**
     * Reverse of getMacFromDecimalInstance: "00:1a:2b:3c:4d:5e" becomes "0.26.43.60.77.94". A
     * wrong part count returns null, while a parse failure returns "", so callers check for both.
     */
    public static String getMacInDecimal(String macAddress) {
        String macInDecimal = "";
        try {
            String[] macInParts = macAddress.split(":");
            if (macInParts.length != 6) return null;
            StringBuilder sb = new StringBuilder();
            for (String macInPart : macInParts) {
                if (sb.length() > 0) {
                    sb.append(".");
                }
                sb.append(Integer.parseInt(macInPart, 16));
            }
            macInDecimal = sb.toString();
        } catch (Exception ex) {
            WLCLogger.log("[WLCUtil] : Exception in getMacInDecimal for macAddress : "+macAddress,ex);
        }
        return macInDecimal;
    }

    /**
     * Splits a space-separated MAC and zero-pads single characters: "0 1A 2b" becomes "00:1a:2b".
     * Text without spaces stays one part and is only lowercased; a null input is logged and gives
     * "".
     */
    public static String getDoublePaddedMac(String mac) {
        StringJoiner paddedMac = new StringJoiner(":");
        try{
            String[] macParts = mac.trim().split("\\s+");
            for (String macPart : macParts) {
                macPart = macPart.length() == 1 ? "0" + macPart : macPart;
                paddedMac.add(macPart.toLowerCase());
            }
        } catch (Exception ex) {
            WLCLogger.apDcLog("[WLCUtil] : Exception in getDoublePaddedMac for macWithSpace : "+mac,ex);
        }
        return paddedMac.toString();
    }

    /**
     * Opposite padding: "00 1A 0b" becomes "0:1a:b". This matches the unpadded form produced by
     * getMacFromDecimalInstance, so the two can serve as the same map key.
     */
    public static String getSinglePaddedMac(String mac) {
        StringJoiner paddedMac = new StringJoiner(":");
        try {
            String[] macParts = mac.trim().split("\\s+");
            for (String macPart : macParts) {
                if (macPart.length() == 2 && macPart.charAt(0) == '0') {
                    macPart = macPart.substring(1);
                }
                paddedMac.add(macPart.toLowerCase());
            }
        } catch (Exception ex) {
            WLCLogger.apDcLog("[WLCUtil] : Exception in getSinglePaddedMac for macWithSpace : "+mac,ex);
        }
        return paddedMac.toString();
    }

    /**
     * Fetches eight client monitors for one controller, each with its own query. The result maps
     * client MAC (dotted decimal, leading dot removed) to monitor enum name to value. Clients come
     * only from the CLIENT_NAME keys; a client missing from another monitor gets a null value for
     * that key. Query failures propagate.
     */
    public static Map<String, Map<String, Object>> buildClientDetailMap(String wlcDeviceName) throws Exception {
        Map<String, Object> wlcClientNameMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_NAME);
        Map<WLanControllerConstants.CISCO_WLC_OIDS, Map<String, Object>> combinedClientDataMap = new HashMap<>();
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_NAME, wlcClientNameMap);
        Map<String, Object> clientIPAddressMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_IPADDRESS);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_IPADDRESS, clientIPAddressMap);
        Map<String, Object> clientSnrMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SNR);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SNR, clientSnrMap);
        Map<String, Object> ssidMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SSID);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SSID, ssidMap);
        Map<String, Object> connectedTimeMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_CONNECTED_TIME);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_CONNECTED_TIME, connectedTimeMap);
        Map<String, Object> rxBytesMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_RX_BYTES);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_RX_BYTES, rxBytesMap);
        Map<String, Object> txBytesMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_TX_BYTES);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_TX_BYTES, txBytesMap);
        Map<String, Object> signalStrengthMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SIGNAL_STRENGTH);
        combinedClientDataMap.put(WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_SIGNAL_STRENGTH, signalStrengthMap);
        Map<String, Map<String, Object>> clientDetailMap = new HashMap<>();
        for (String clientInstance : wlcClientNameMap.keySet()) {
            // Instances may start with a dot, and getMacFromDecimalInstance needs exactly six
            // parts, so the dot is removed for the output key.
            String clientMacInDecimal = clientInstance.startsWith(".") ? clientInstance.substring(1) : clientInstance;
            Map<String, Object> detailMap = new HashMap<>();
            // Polled data maps are keyed by the raw instance, so look up with it
            combinedClientDataMap.forEach((k,v) -> {
                detailMap.put(k.name(), v.get(clientInstance));
            });
            clientDetailMap.put(clientMacInDecimal, detailMap);
        }
        return clientDetailMap;
    }

    /**
     * Groups client MACs by the AP MAC polled under CLIENT_AP_MAP. The AP MAC is normalized with
     * getSinglePaddedMac, and the client key has any leading dot removed, matching
     * buildClientDetailMap.
     */
    public static Map<String, List<String>> buildApClientListMap(String wlcDeviceName) throws Exception {
        Map<String, Object> wlcClientApMap = WLCUtil.getMonitorPolledData(wlcDeviceName, WLanControllerConstants.CISCO_WLC_OIDS.CLIENT_AP_MAP);
        Map<String, List<String>> apClientListMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : wlcClientApMap.entrySet()) {
            String clientMacInDecimal = entry.getKey();
            clientMacInDecimal = clientMacInDecimal.startsWith(".") ? clientMacInDecimal.substring(1) : clientMacInDecimal;
            String apMac = entry.getValue().toString();
            apMac = WLCUtil.getSinglePaddedMac(apMac);
            apClientListMap.computeIfAbsent(apMac, v -> new ArrayList<>()).add(clientMacInDecimal);
        }
        return apClientListMap;
    }

    /**
     * Builds the controller cache and both client maps for the AP's controller, then hands a
     * collector for just this AP to the module scheduler. If any step throws, the error is logged
     * and nothing is scheduled. If the scheduler is null, the maps have been fetched but no task
     * runs.
     */
    public static void scheduleAPDataCollector(APDeviceConfig apDeviceConfig) {
        try {
            WLCLogger.apDcLog("[WLCUtil] : Scheduling APNetworkDataCollector for Access Point - "+apDeviceConfig);

            String wlcDeviceName = apDeviceConfig.getWLCDevName();
            WLCLogger.apDcLog("[WLCUtil] : WLC Device IP of the Access Point - "+apDeviceConfig+" is - "+wlcDeviceName);

            WLCDataCache wlcDataCache = WLCDataCache.getInstance(WLCModuleConfig.getDeviceIP(wlcDeviceName));
            Map<String, Map<String, Object>> clientDetailMap = buildClientDetailMap(wlcDeviceName);
            Map<String, List<String>> apClientListMap = buildApClientListMap(wlcDeviceName);

            // The current time serves as this run's identifier, so two calls in the same
            // millisecond get the same value.
            final Long uniqueDCId = System.currentTimeMillis();
            List<APDeviceConfig> accessPointArr = Collections.singletonList(apDeviceConfig);
            APNetworkDataCollector networkDataCollector = new APNetworkDataCollector(accessPointArr, wlcDataCache, false,Collections.emptySet(),"0_1", uniqueDCId, clientDetailMap, apClientListMap);

            ScheduleManager scheduler = WLCController.getScheduler();
            if (scheduler != null) {
                scheduler.scheduleTask(networkDataCollector, 0L, -1L);
                WLCLogger.apDcLog("[WLCUtil] : Scheduled AP data collection for AP - "+apDeviceConfig+" of WLC : "+wlcDeviceName);
            } else {
                WLCLogger.apDcLog("[WLCUtil] : Scheduler is null. WLC Module not initialized. APNetworkDataCollector not scheduled for Access Point - "+apDeviceConfig);
            }
        } catch (Exception ex) {
            WLCLogger.apDcLog("[WLCUtil] : Exception in scheduleAPDataCollector for AP - "+apDeviceConfig, ex);
        }
    }

    /**
     * Reads the given status OIDs for one AP over SNMP from the controller. It returns null when
     * the status cannot be determined (bad input, missing config or credential, no target, a short
     * or non-numeric reply, or any exception). It returns an empty map when the controller reports
     * the AP as unknown. Otherwise the EnumMap holds one integer per OID.
     */
    public static Map<WLanControllerConstants.CISCO_WLC_OIDS, Integer> getAPStatusViaSnmp(String wlcDeviceName, APDeviceConfig apDeviceConfig, WLanControllerConstants.CISCO_WLC_OIDS... statusOids) {
        String logPrefix = "[WLCUtil - getAPStatusViaSnmp] : ";
        try {
            String macInDecimal = apDeviceConfig == null ? null : WLCUtil.getMacInDecimal(apDeviceConfig.getMacAddress());
            // getMacInDecimal returns null or "" on bad input, so both are rejected here.
            if (macInDecimal == null || macInDecimal.isEmpty() || statusOids == null || statusOids.length == 0) {
                WLCLogger.apDcLog(logPrefix + "Invalid AP MAC / OIDs for AP - " + apDeviceConfig + " on WLC : " + wlcDeviceName + ", skipping SNMP status validation.");
                return null;
            }

            WLCDeviceConfig deviceConfig = WLCModuleConfig.getWLCDeviceConfig(wlcDeviceName, WLCModuleConfig.getDeviceIP(wlcDeviceName));
            if (deviceConfig == null) {
                WLCLogger.apDcLog(logPrefix + "WLC device config not found for : " + wlcDeviceName + ", skipping SNMP status validation.");
                return null;
            }

            if (!deviceConfig.isSNMP()) {
                WLCLogger.apDcLog(logPrefix + "WLC device : " + wlcDeviceName + " is not SNMP monitored, skipping SNMP status validation.");
                return null;
            }

            CredentialData credentialData = getSnmpCredentialData(deviceConfig.getCredentialName());
            if (credentialData == null) {
                WLCLogger.apDcLog(logPrefix + "No credential config found for WLC : " + wlcDeviceName + " with credential name : " + deviceConfig.getCredentialName() + ", skipping SNMP status validation.");
                return null;
            }

            SnmpDataFetcher snmpDataFetcher = new SnmpDataFetcher(credentialData, wlcDeviceName);
            if (!snmpDataFetcher.hasCredData || snmpDataFetcher.getTarget() == null) {
                WLCLogger.apDcLog(logPrefix + "SNMP target could not be prepared for WLC : " + wlcDeviceName + " (credential / version detection failed), skipping SNMP status validation.");
                return null;
            }

            String[] oidsToQuery = new String[statusOids.length];
            for (int i = 0; i < statusOids.length; i++) {
                // Each OID is indexed by the AP MAC: a MAC of "00:1a:2b:3c:4d:5e" makes the
                // request base OID + ".0.26.43.60.77.94".
                oidsToQuery[i] = statusOids[i].getOid() + "." + macInDecimal;
            }

            long startTime = System.currentTimeMillis();
            SnmpVarBind[] snmpVarBinds;
            // Holds the target's monitor during the GET, so other code that synchronizes on the
            // same target object waits for it.
            synchronized (snmpDataFetcher.getTarget()) {
                snmpVarBinds = snmpDataFetcher.snmpGetPollForArrayAsVarBind(oidsToQuery);
            }
            WLCLogger.apDcLog(logPrefix + "SNMP GET of " + Arrays.toString(statusOids) + " for AP - " + apDeviceConfig + " on WLC : " + wlcDeviceName+" completed in "+(System.currentTimeMillis()-startTime)+" ms, result : "+Arrays.toString(snmpVarBinds));

            // A missing reply, or one with a different number of bindings than requested, is
            // undetermined unless the target's error code is 2.
            if (snmpVarBinds == null || snmpVarBinds.length != statusOids.length) {
                if (snmpDataFetcher.getTarget().getErrorCode() == 2) {
                    // noSuchName - the AP is not associated with / mapped to this controller
                    WLCLogger.apDcLog(logPrefix + "Controller " + wlcDeviceName + " reported noSuchName for AP - " + apDeviceConfig + ", AP is not mapped to this controller.");
                    return Collections.emptyMap();
                }
                return null;
            }

            Map<WLanControllerConstants.CISCO_WLC_OIDS, Integer> statusValues = new EnumMap<>(WLanControllerConstants.CISCO_WLC_OIDS.class);
            for (int i = 0; i < statusOids.length; i++) {
                // One missing binding makes the whole result null; partial maps are never
                // returned.
                if (snmpVarBinds[i] == null || snmpVarBinds[i].getVariable() == null) {
                    return null;
                }
                // noSuchObject / noSuchInstance / endOfMibView (variable type -128 / -127 / -126) - an error, not a value
                byte variableType = snmpVarBinds[i].getVariable().getType();
                if (variableType == -128 || variableType == -127 || variableType == -126) {
                    WLCLogger.apDcLog(logPrefix + "Controller " + wlcDeviceName + " reported " + snmpVarBinds[i].getVariable().getTypeString()
                                    + " for " + statusOids[i].name() + " of AP - " + apDeviceConfig + ", AP is not mapped to this controller.");
                    return Collections.emptyMap();
                }
                String valueStr = snmpVarBinds[i].getVariable().toString().trim();
                try {
                    // Parsing through Double accepts "2" and "2.0" alike, and both are stored as
                    // 2.
                    statusValues.put(statusOids[i], Double.valueOf(valueStr).intValue());
                } catch (NumberFormatException nfe) {
                    WLCLogger.apDcLog(logPrefix + "Non-numeric " + statusOids[i].name() + " value '" + valueStr + "' for AP - " + apDeviceConfig + " on WLC : " + wlcDeviceName);
                    return null;
                }
            }
            return statusValues;
        } catch (Exception ex) {
            WLCLogger.apDcLog(logPrefix + "Exception in SNMP status validation for AP - " + apDeviceConfig + " on WLC : " + wlcDeviceName, ex);
            return null;
        }
    }

    /**
     * Turns the stored credential settings into the JSON form CredentialData takes, filling blanks
     * for absent fields. credential_type defaults to "1", and the port defaults to 161, the
     * standard SNMP port. A non-numeric port throws, which getAPStatusViaSnmp catches and reports
     * as null. An unknown credential name returns null.
     */
    private static CredentialData getSnmpCredentialData(String credentialName) {
        Map<String, String> credentialConfig = WLCModuleConfig.getCredentialConfig(credentialName);
        if (credentialConfig == null) {
            return null;
        }
        JSONObject credentialObj = new JSONObject();
        credentialObj.put("credentialName", credentialName);
        credentialObj.put("credentialType", credentialConfig.getOrDefault("credential_type", String.valueOf(1)));
        credentialObj.put("port", Integer.parseInt(credentialConfig.getOrDefault("port", "161").trim()));
        credentialObj.put("readCommunity", credentialConfig.getOrDefault("readCommunity", ""));
        credentialObj.put("writeCommunity", credentialConfig.getOrDefault("writeCommunity", ""));
        credentialObj.put("username", credentialConfig.getOrDefault("username", ""));
        credentialObj.put("contextname", credentialConfig.getOrDefault("contextname", ""));
        credentialObj.put("authProtocol", credentialConfig.getOrDefault("authProtocol", ""));
        credentialObj.put("authPwd", credentialConfig.getOrDefault("authPwd", ""));
        credentialObj.put("privProtocol", credentialConfig.getOrDefault("privProtocol", ""));
        credentialObj.put("privPwd", credentialConfig.getOrDefault("privPwd", ""));
        return new CredentialData(credentialObj);
    }
}
