package com.talrazo.probe.framework.runtime;

import com.manageengine.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.framework.model.ChildMOType;
import com.talrazo.probe.framework.model.ChildResourceType;
import com.talrazo.probe.framework.model.DerivedValue;
import com.talrazo.probe.framework.model.Endpoint;
import com.talrazo.probe.framework.model.Header;
import com.talrazo.probe.framework.model.Metric;
import com.talrazo.probe.framework.model.MonitorDefinition;
import com.talrazo.probe.framework.model.PayLoad;
import com.talrazo.probe.framework.model.ResponseBody;
import com.talrazo.probe.framework.model.RootDcNode;
import com.talrazo.probe.tools.httpurlconnectionlite.Response;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic DataCollector for XML-driven monitors using BackupMonitorConnection.
 *  - Resolves MonitorDefinition (parsing XML via MonitorXmlParser)
 *  - Collects root, child resource type and child MO type metrics from the defined endpoints
 */
public class GenericMonitorDataCollector implements DiscoveryInterface {

	@Override
	public HashMap startDatacollection(Hashtable config) {
		HashMap out = new HashMap<>();
		HashMap map = new HashMap<>();
		String logDetails = config.get("mt")+ "_" + config.get("mid");
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK startDatacollection: Monitor Type_ID:" + logDetails + " Starting data collection");
		try {
			// Credentials are decoded into config before the copy below, so decoded fields reach
			// the execution context.
			populateDecodedCredentials(config);
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK startDatacollection: Monitor Type_ID:" + logDetails + " Credentials populated, resolving definition");
			MonitorDefinition def = resolveDefinition(config);
			if (def == null) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK startDatacollection: Monitor Type_ID:" + logDetails + " MonitorDefinition is null, returning FAILED");
				out.put("OperationStatus", "FAILED");
				out.put("Error", "Unable to parse MonitorDefinition from XML (definitionPath missing or unreadable)");
				return out;
			}
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK startDatacollection: Monitor Type_ID:" + logDetails + " MonitorDefinition resolved successfully");

			Map<String, Object> cfg = new HashMap<>();
			for (Object k : config.keySet()) {
				cfg.put(String.valueOf(k), config.get(k));
			}
			// The context works on a copy, so values that collect puts into it, such as a
			// defaulted HostName and Port, are not visible in config afterwards, including to the
			// alerts scheduling below.
			MonitorExecutionContext ctx = new MonitorExecutionContext(cfg);
			GenericCollectionResult res = collect(def, ctx);
			out.putAll(res.getData());
			out.put("OperationStatus", "SUCCESS");
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK startDatacollection: Monitor Type_ID:" + logDetails + " Data collection completed successfully, result keys:" + res.getData().keySet());
			Properties resultProp = new Properties();
			try {
				String xml = new GenericJaxbFormatter().format(def, res.getData());
				String mt = (String) config.get("mt");

					out.put("FormattedXML", xml);
					resultProp.setProperty("OperationStatus","SUCCESS");
					resultProp.put("xmlResponse", xml);
					// The returned map holds only these formatter outputs on success. If
					// formatting throws, the returned map reports the failure under STATUS.
					map.putAll(resultProp);
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK startDatacollection: Monitor Type_ID:" + logDetails + " XML formatting completed successfully");
				} catch (Exception ex) {
					out.put("FormattedXML_ERROR", ex.getMessage());
					map.put("STATUS", "FAILED");
					map.put("ErrorMessage", ex.getMessage());
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in startDatacollection XML formatting: Monitor Type_ID:" + logDetails + " " + ex.getMessage() + "\n" + Util.getStackTrace(ex));
				}
			// Zerto Analytics monitors also schedule an alerts collection
			String mt = (String) config.get("mt");
			if ("ZERTO_ANALYTICS".equalsIgnoreCase(mt)) {
				// Alerts are scheduled only after collection has completed without an exception,
				// whether or not XML formatting succeeded. Host defaulting covers both cloud
				// types, but only ZERTO_ANALYTICS schedules alerts.
				String mid = String.valueOf(config.get("mid"));
				checkAndScheduleZertoAlertsCollection(mid, config);
			}
		} catch (Exception e) {
			// Failures here are reported under STATUS, while a missing definition is reported
			// under OperationStatus in the map returned above.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage", e.getMessage());
			map.put("Exception", e);	
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in startDatacollection: Moniter Type_ID:" + logDetails + e.getMessage() + "\n" + Util.getStackTrace(e));
		}
		return map;
	}


	@Override
	public HashMap discover(Hashtable config) {
		String logDetails = config.get("mt")+ "_" + config.get("mid");
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK discover: Monitor Type_ID:" + logDetails + " Starting discovery");
		// This writes the flag into the caller's Hashtable, so it remains set after the call
		// returns.
		config.put("isDiscovery", Boolean.TRUE);
		return startDatacollection(config);
	}

	private MonitorDefinition resolveDefinition(Hashtable config) throws Exception {
		// Step 1: Look in {eum.home}/frameworkXmls/, else in conf/
		String baseDir = System.getProperty("eum.home");
		String sep = java.io.File.separator;
		// Without eum.home, "conf" is relative to the process working directory.
		String confDir = (baseDir != null)
				? baseDir + sep + "frameworkXmls" + sep
				: "conf" + sep;

		String logDetails = config.get("mt")+ "_" + config.get("mid");
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK resolveDefinition: Monitor Type_ID:" + logDetails + " baseDir:" + baseDir + " confDir:" + confDir);

		// Step 2: Try `<credentialType>_bs.xml` first (lowercase)
		String credentialType = (String) config.get("credentialType");
		if (credentialType != null && !credentialType.trim().isEmpty()) {
			// The credentialType file is tried before the mt file. Example: credentialType "
			// RestApi " looks for "restapi_bs.xml".
			String key = credentialType.trim().toLowerCase(java.util.Locale.ROOT);
			java.io.File f = new java.io.File(confDir + key + "_bs.xml");
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK resolveDefinition: Monitor Type_ID:" + logDetails + " Trying credentialType XML file:" + f.getAbsolutePath() + " exists:" + f.exists());
			if (f.exists()) {
				try {
					MonitorDefinition def = new com.talrazo.probe.framework.parser.MonitorXmlParser().parse(f);
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK resolveDefinition: Monitor Type_ID:" + logDetails + " Successfully parsed XML file:" + f.getAbsolutePath());
					return def;
				} catch (Exception e) {
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in resolveDefinition parsing XML: Monitor Type_ID:" + logDetails + " file:" + f.getAbsolutePath() + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
					// A parse error in the first file found is rethrown and does not fall back to
					// the mt file.
					throw e;
				}
			}
		}

		// Step 3: Try `<mt>.xml` (lowercase)
		String mt = (String) config.get("mt");
		if (mt != null && !mt.trim().isEmpty()) {
			String key = mt.trim().toLowerCase(java.util.Locale.ROOT);
			java.io.File f = new java.io.File(confDir + key + ".xml");
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK resolveDefinition: Monitor Type_ID:" + logDetails + " Trying mt XML file:" + f.getAbsolutePath() + " exists:" + f.exists());
			if (f.exists()) {
				try {
					MonitorDefinition def = new com.talrazo.probe.framework.parser.MonitorXmlParser().parse(f);
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK resolveDefinition: Monitor Type_ID:" + logDetails + " Successfully parsed XML file:" + f.getAbsolutePath());
					return def;
				} catch (Exception e) {
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in resolveDefinition parsing XML: Monitor Type_ID:" + logDetails + " file:" + f.getAbsolutePath() + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
					throw e;
				}
			}
		}

		// Step 4: Nothing found
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK resolveDefinition: Monitor Type_ID:" + logDetails + " No XML definition file found");
		return null;
	}

	public GenericCollectionResult collect(MonitorDefinition def, MonitorExecutionContext ctx) throws Exception {
		String logDetails = ctx.getConfigString("mt")+ "_" + ctx.getConfigString("mid");
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Starting data collection");

		// Zerto cloud monitors: default to the Zerto Analytics cloud endpoint when no HostName is configured
		String mt = ctx.getConfigString("mt");
		if (isZertoCloudMonitor(mt)) {
			String hostName = ctx.getConfigString("HostName");
			String port = ctx.getConfigString("Port");

			// Only set defaults if HostName is missing/empty, allowing config override
			if (hostName == null || hostName.trim().isEmpty()) {
				// Port is set together with HostName, so a configured Port is overwritten when
				// HostName is empty. The credential below is built from ctx after this, so the
				// connection is obtained for the defaulted host.
				ctx.putConfig("HostName", "analytics.api.zerto.com");
				ctx.putConfig("Port", "443");
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Using default Zerto Analytics hostname");
			}
		}

		// Build credential for pooling
		BackupMonitorCredential cred = new BackupMonitorCredential(
				ctx.getConfigString("HostName"),
				ctx.getConfigString("Port"),
				ctx.getConfigString("UserName"),
				ctx.getConfigString("Password"),
				"GENERIC_CREDENTIAL");

		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Created credentials for HostName:" + ctx.getConfigString("HostName") + " Port:" + ctx.getConfigString("Port"));

		// Use pooled connection instead of allocating new one every time
		BackupMonitorConnection connection = BackupMonitorsConnectionHolder.createConnection( cred);

		
		if(connection == null)
		{
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Connection is null \u2014 pool exhausted, all connections in use. Cannot proceed with data collection.");
			// A null connection ends the collection before login. This exception reaches
			// startDatacollection's catch.
			throw new Exception("Connection pool exhausted for Monitor Type_ID:" + logDetails + ". Unable to acquire a connection for data collection.");
		}
		
		try {
			// Login if configured
			// Skip login if connection was reused from pool and already authenticated
			String loginMode = "NONE";
			// If loginApi names an endpoint that is not defined, login is skipped without error.
			if (def.getLoginApi() != null) {
				Endpoint login = def.getEndpoints().get(def.getLoginApi());
				if (login != null) {
					if (connection != null && connection.isAuthenticated()) {
						// Connection was already authenticated (reused from pool) - skip login
						loginMode = "REUSED_AUTH";
						EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Skipping login \u2014 connection already authenticated (reused from pool) loginMode:" + loginMode);
					} else {
						loginMode = "FRESH_LOGIN";
						EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Executing login endpoint:" + def.getLoginApi() + " loginMode:" + loginMode);
						try {
							// Execute login and let header/response body extraction persist headers
							fetchEndpointJSON(login.getName(), connection, ctx, def);
							// Mark connection as authenticated ONLY after successful login
							if (connection != null) {
								// The flag is set only after login returns without throwing. It is
								// kept on the connection object handed back in finally, so later
								// collections that get this connection skip login until a 401/403
								// clears the flag.
								connection.setAuthenticated(true);
							}
							EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Login endpoint executed successfully, connection marked as authenticated loginMode:" + loginMode);
						} catch (Exception e) {
							loginMode = "FRESH_LOGIN_FAILED";
							EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in collect login endpoint: Monitor Type_ID:" + logDetails + " endpoint:" + login.getName() + " loginMode:" + loginMode + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
							throw e;
						}
					}
				}
			}
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " DC login summary \u2014 loginMode:" + loginMode + " connectionAuthenticated:" + (connection != null ? connection.isAuthenticated() : "null"));

			RootDcNode root = def.getRootDcNode();
			Map<String, Object> result = new LinkedHashMap<>();
			// Without a root node the result is empty: CRTs and CMTs run only from executeNode.
			if (root != null) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Executing root DC node with endpoint:" + root.getEndpoint());
				executeNode(root, connection, ctx, def, result);
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK collect: Monitor Type_ID:" + logDetails + " Root DC node execution completed, result keys:" + result.keySet());
			}
			return new GenericCollectionResult(result);
		}
		finally {
			// Always surrender connection back to pool instead of destroying it
			BackupMonitorsConnectionHolder.surrenderConnection(connection, cred);
		}
	}

	/**
	 * Decode base64-encoded credentials from the "credentials" field and populate
	 * individual credential fields (hostname, port, username, password).
	 */
	public static void populateDecodedCredentials(Hashtable config) {
		String logDetails = config.get("mt")+ "_" + config.get("mid");
		Object encodedObj = config.get("credentials");
		if (encodedObj != null) {
			try {
				String encoded = String.valueOf(encodedObj).trim();
				if (!encoded.isEmpty()) {
					// The basic decoder rejects URL-safe characters and line breaks. Such input is
					// dropped silently by the empty catch below.
					byte[] raw = java.util.Base64.getDecoder().decode(encoded);
					String jsonStr = new String(raw, java.nio.charset.StandardCharsets.UTF_8);
					org.json.JSONObject credJson = new org.json.JSONObject(jsonStr);
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK populateDecodedCredentials: Monitor Type_ID:" + logDetails + " Successfully decoded credentials JSON");
					// Keys already present in config win over the decoded JSON. A Hashtable cannot
					// hold null values, so presence means a real value.
					if (!config.containsKey("HostName") && credJson.has("hostname"))
						config.put("HostName", credJson.optString("hostname"));
					if (!config.containsKey("Port") && credJson.has("port"))
						config.put("Port", credJson.optString("port"));
					if (!config.containsKey("UserName") && credJson.has("username"))
						config.put("UserName", credJson.optString("username"));
					if (!config.containsKey("Password") && credJson.has("password"))
						config.put("Password", credJson.optString("password"));
				} else {
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK populateDecodedCredentials: Monitor Type_ID:" + logDetails + " credentials field is empty");
				}
			} catch (Exception e) {
				// Undecodable credentials are ignored
			}
		} else if (config.get("passwordBase64Encoded") != null) {
			// passwordBase64Encoded is read only when "credentials" is absent, and it overwrites
			// any existing Password.
			Object encodedPasswordObj = config.get("passwordBase64Encoded");
			try {
				String encodedPassword = String.valueOf(encodedPasswordObj).trim();
				if (!encodedPassword.isEmpty()) {
					byte[] raw = java.util.Base64.getDecoder().decode(encodedPassword);
					String decodedPassword = new String(raw, java.nio.charset.StandardCharsets.UTF_8);
					config.put("Password", decodedPassword);
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK populateDecodedCredentials: Monitor Type_ID:" + logDetails + " Successfully decoded passwordBase64Encoded");
				}
			} catch (Exception e) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in populateDecodedCredentials decoding passwordBase64Encoded: Monitor Type_ID:" + logDetails + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
			}
		}
	}

	/**
	 * Executes the root node, child resource types and child MO types in OrderId order.
	 */
	private void executeNode(RootDcNode node, BackupMonitorConnection connection, MonitorExecutionContext ctx, MonitorDefinition def, Map<String, Object> result) throws Exception {
		String logDetails = ctx.getConfigString("mt")+ "_" + ctx.getConfigString("mid");
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " Starting node execution");
		// Prepare execution units: ROOT, CRT, and CMT ordered by OrderId
		class ExecUnit {
			int orderId;
			String endpointName;
			ChildResourceType crt;
			ChildMOType cmt;
			boolean isRoot;
			/**
			 * The root unit takes its orderId from the node. CRT and CMT units take theirs from
			 * their definitions.
			 */
			ExecUnit(int order, String endpoint) { this.orderId = order; this.endpointName = endpoint; this.isRoot = true; }
			ExecUnit(ChildResourceType crt) { this.orderId = crt.getOrderId(); this.endpointName = crt.getEndpoint(); this.crt = crt; }
			ExecUnit(ChildMOType cmt) { this.orderId = cmt.getOrderId(); this.endpointName = cmt.getEndpoint(); this.cmt = cmt; }
		}

		java.util.List<ExecUnit> units = new java.util.ArrayList<>();
		units.add(new ExecUnit(node.getOrderId(), node.getEndpoint()));
		for (ChildResourceType crt : def.getChildResourceTypes()) units.add(new ExecUnit(crt));
		for (ChildMOType cmt : def.getChildMOTypes()) units.add(new ExecUnit(cmt));
		// List.sort is stable, so units with equal orderId keep insertion order: root first, then
		// CRTs, then CMTs in definition order.
		units.sort(java.util.Comparator.comparingInt(u -> u.orderId));

		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " Total execution units:" + units.size() + " (root + " + def.getChildResourceTypes().size() + " childResourceTypes + " + def.getChildMOTypes().size() + " childMOTypes)");

		Map<String, Object> endpointCache = new HashMap<>();
		Map<String, Object> aggregationCounters = new HashMap<>();
		// Later puts overwrite earlier ones. A metric name defined in more than one place takes
		// its datatype from the last definition (CMTs, then CRTs, then root), and counters are
		// cast using that datatype.
		Map<String, Metric> metricsByName = new HashMap<>();
		// Build quick lookup for metrics across ROOT, all CRTs and all CMTs
		if (node != null) {
			for (Metric m : node.getMetrics()) metricsByName.put(m.getName(), m);
		}
		for (ChildResourceType crt : def.getChildResourceTypes()) {
			for (Metric m : crt.getMetrics()) metricsByName.put(m.getName(), m);
		}
		for (ChildMOType cmt : def.getChildMOTypes()) {
			for (Metric m : cmt.getMetrics()) metricsByName.put(m.getName(), m);
		}

		for (ExecUnit unit : units) {
			Endpoint ep = def.getEndpoints().get(unit.endpointName);
			// Only an endpoint whose paginationType is "page" is fetched page by page. An endpoint
			// name that is not defined yields an empty object and so zero rows.
			boolean pagination = ep != null && "page".equalsIgnoreCase(ep.getPaginationType());
			String unitType = unit.isRoot ? "ROOT" : (unit.crt != null ? "ChildResourceType:" + unit.crt.getName() : "ChildMOType:" + unit.cmt.getName());
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " Processing unit:" + unitType + " endpoint:" + unit.endpointName + " pagination:" + pagination);

			// Resolve response, using the endpoint cache when present
			Object responseObj = endpointCache.get(unit.endpointName);
			if (responseObj == null) {
				if (pagination) {
					List<JSONObject> pages = fetchEndpointJSONPages(unit.endpointName, connection, ctx, def);
					responseObj = pages; // cache as List<JSONObject>
				} else {
					JSONObject obj = fetchEndpointJSON(unit.endpointName, connection, ctx, def);
					responseObj = obj;
				}
				// Only cache when the unit is marked as reused
				if ((unit.crt != null && unit.crt.isReused()) || (unit.cmt != null && unit.cmt.isReused())) {
					// Only reused CRT/CMT responses are stored, but the lookup above runs for
					// every unit. The cache also receives endpoints fetched for root metric
					// sources. A later unit whose endpoint matches one of those therefore takes
					// the cached JSONObject instead of fetching, even if it is paginated and not
					// marked reused.
					endpointCache.put(unit.endpointName, responseObj);
				}
			}

			if (unit.isRoot) {
				// A paginated root endpoint arrives as a List, and root metrics then see an empty
				// object.
				JSONObject endpointData = responseObj instanceof JSONObject ? (JSONObject) responseObj : new JSONObject();
				// Track root-level derived metrics (entire source) for explicit 'count:all' zero fallback
				java.util.Set<String> derivedRootMetricNames = new java.util.HashSet<>();
				// We keep the ROOT endpoint data separate; metrics that declare a different source will fetch their own endpoint (fallback behaviour)
				String rootEndpointName = unit.endpointName;
				for (Metric m : node.getMetrics()) {
					JSONObject metricEndpointData = endpointData;
					String sourceName = m.getSource();
					if (sourceName != null && !sourceName.isEmpty()
							&& !sourceName.equalsIgnoreCase(rootEndpointName)
							&& !"config".equalsIgnoreCase(sourceName)
							&& !"derivedValues".equalsIgnoreCase(sourceName)) {
						Object cached = endpointCache.get(sourceName);
						// A cached paged response (a List) does not count here. The source is
						// fetched again as a single object.
						if (cached instanceof JSONObject) {
							metricEndpointData = (JSONObject) cached;
						} else {
							// A failed fetch for a root metric source falls back to an empty
							// object, so that metric takes its default. Fetch failures for a
							// unit's own endpoint above are not caught and end the whole
							// collection.
							try {
								JSONObject fetched = fetchEndpointJSON(sourceName, connection, ctx, def);
								metricEndpointData = fetched != null ? fetched : new JSONObject();
								endpointCache.put(sourceName, metricEndpointData);
							} catch (Exception e) {
								EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " Exception fetching endpoint for root metric source:" + sourceName + " " + e.getMessage());
								metricEndpointData = new JSONObject();
							}
						}
					}
					Object rawVal = resolveMetricValue(m, metricEndpointData, ctx);
					boolean isDerivedMetric = "derivedValues".equalsIgnoreCase(m.getSource());
					if (isDerivedMetric) {
						// Derived metrics: DO NOT store raw value in result (hidden accumulator)
						derivedRootMetricNames.add(m.getName());
						applyDerivedValues(m, rawVal, aggregationCounters, metricsByName);
						// Emit the element count if any count:all derived value is present
						if (rawVal instanceof Collection && hasCountAllDerived(m)) {
							// For a count:all derived root metric, the number of collected
							// elements is reported under the metric's own name. Example:
							// "jobs[*].status" over 3 jobs reports 3, while each element also
							// drives the derived counters.
							int size = ((Collection<?>) rawVal).size();
							if (!m.isHidden()) {
								result.put(m.getName(), castNumeric(size, m));
							}
						}
					} else {
						// A collection result is reduced to its element count before casting; the
						// uncounted collection still goes to applyDerivedValues below.
						Object val = rawVal instanceof Collection ? ((Collection<?>) rawVal).size() : rawVal;
						Object cast = castBaseValue(val, m);
						// Root metrics templates have no row
						String templated = evaluateTemplate(m, null, result);
						if (!m.isHidden()) result.put(m.getName(), (templated != null ? templated : cast));
						// Also allow non-derived metrics to drive derivedValues (linked)
						applyDerivedValues(m, rawVal, aggregationCounters, metricsByName);
					}
				}
				// Ensure all root-level derived metrics appear (defaults) if zero entities
						for (String name : derivedRootMetricNames) {
							// A derived root metric whose value was not emitted above, such as a
							// missing path that returned a non-collection default, gets the zero
							// of its datatype. Hidden metrics stay absent.
							if (!result.containsKey(name)) {
								Metric dm = metricsByName.get(name);
								if (dm != null && !dm.isHidden()) {
									Object zero = zeroFor(dm);
									result.put(name, zero);
								}
							}
						}
			} else if (unit.crt != null) {
				// Conditional execution support (skip this unit if condition is false)
				String conditionKey = unit.crt.getCondition();
				if (conditionKey != null && !conditionKey.trim().isEmpty()) {
					Object conditionValue = ctx.getConfig(conditionKey);
					// A condition key missing from config reads as false, so the unit is skipped.
					// Only true, "true" or "1" (in any case) and non-zero numbers enable it.
					boolean shouldProcess = castToBoolean(conditionValue);
					if (!shouldProcess) {
						EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " Skipping ChildResourceType:" + unit.crt.getName() + " condition not met, key:" + conditionKey);
						continue;
					}
				}
				List<Map<String, Object>> childList = new ArrayList<>();
				List<JSONObject> pages = new ArrayList<>();
				if (responseObj instanceof List) {
					for (Object o : (List<?>) responseObj) if (o instanceof JSONObject) pages.add((JSONObject) o);
				} else if (responseObj instanceof JSONObject) {
					pages.add((JSONObject) responseObj);
				}
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " ChildResourceType:" + unit.crt.getName() + " pages count:" + pages.size());
				for (JSONObject pageObj : pages) {
					JSONArray arrayData = findArrayData(pageObj, unit.crt.getMetrics(), unit.crt.getEndpoint());
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " ChildResourceType:" + unit.crt.getName() + " arrayData length:" + arrayData.length());
					// At most 100 rows are taken from each page of a ChildResourceType.
					// ChildMOType rows below have no such cap.
					int limit = Math.min(arrayData.length(), 100); // row limit per page
					for (int i = 0; i < limit; i++) {
						// getJSONObject throws for a row that is not an object. That exception
						// ends the whole collection instead of skipping the row.
						JSONObject elementObj = arrayData.getJSONObject(i);
						Map<String, Object> childMetricMap = new LinkedHashMap<>();
						// Per-row endpoint cache to avoid repeated fetches for the same source while processing metrics of this row
						Map<String, JSONObject> rowEndpointCache = new HashMap<>();
						for (Metric m : unit.crt.getMetrics()) {
							Object val;
							String sourceName = m.getSource();
							if ("config".equalsIgnoreCase(sourceName)) {
								String cfgPath = m.getKeyToFetchFromResponse();
								val = (cfgPath != null) ? traverseNestedConfig(ctx, cfgPath) : ctx.getConfig(m.getName());
								if (val == null) val = m.getDefaultValue();
							} else if (sourceName != null && sourceName.equalsIgnoreCase(unit.crt.getEndpoint())) {
								// Metric sourced from the CRT endpoint: replace the [i] placeholder with the row index
								String fullPath = m.getKeyToFetchFromResponse();
								String indexedPath = replaceRowIndexPlaceholder(fullPath, i);
								String pathToUse = (indexedPath != null ? indexedPath : fullPath);
								// Paths from the CRT's own endpoint are evaluated against the
								// whole page, not the row element. Only [i] selects this row:
								// "items[i].name" becomes "items[3].name" for i = 3, where the
								// index is relative to the current page. A path using [*] instead
								// yields the values of every row on the page.
								val = pathToUse != null ? traverseNestedJSON(pageObj, pathToUse, m.getDefaultValue()) : m.getDefaultValue();
								if (val == null) val = m.getDefaultValue();
							} else if ("cdata".equalsIgnoreCase(sourceName)) {
								// A "cdata" source copies an earlier metric of the same row by
								// name. The referenced metric must come before this one in the
								// definition, or the default is used.
								Object ref = childMetricMap.get(m.getKeyToFetchFromResponse());
								val = ref != null ? ref : m.getDefaultValue();
							} else {
								// External endpoint source, fetched per row
								Endpoint dep = def.getEndpoints().get(sourceName);
								// Cache dependent endpoint response per row to avoid repeated calls
								JSONObject srcObj = rowEndpointCache.get(sourceName);
								// If the source names no endpoint, srcObj stays null and the
								// metric takes its default without a request.
								if (dep != null && srcObj == null) {
									// The row passed here holds only the metrics computed so far
									// for this row. Any rowParams that the dependent endpoint uses
									// must therefore refer to metrics defined earlier.
									srcObj = fetchEndpointJSONRow(sourceName, connection, ctx, def, childMetricMap);
									rowEndpointCache.put(sourceName, srcObj);
								}
								// For other endpoints, a leading "x[*]." segment is dropped so the
								// path is read from the root of the dependent response.
								String path = stripFirstWildcardSegment(m.getKeyToFetchFromResponse());
								val = (srcObj != null && path != null) ? traverseNestedJSON(srcObj, path, m.getDefaultValue()) : m.getDefaultValue();
								if (val == null) val = m.getDefaultValue();
							}
					// Cast by datatype — raw base value used by derivedValues.interpret
					Object base = castBaseValue(val, m);
					Object finalVal = base;
					String cdata = (m.getCdataName() != null && !m.getCdataName().isEmpty()) ? m.getCdataName() : m.getCdata();
					if (cdata != null && !cdata.isEmpty()) {
						finalVal = evaluateCdata(m, base, elementObj, childMetricMap, ctx);
					}
					// Metrics sourced from 'derivedValues' only get a placeholder here if not already set;
					// their expressions are evaluated after all metrics of the row
					if (!"derivedValues".equalsIgnoreCase(m.getSource())) {
						// A derivedValues-sourced metric may already have been written by
						// applyPerRowDerivedValues of an earlier metric in this row. In that case
						// the placeholder is not stored, so the earlier value is kept.
						childMetricMap.put(m.getName(), finalVal);
					} else if (!childMetricMap.containsKey(m.getName())) {
						// Put placeholder (will be overwritten by computed expression later)
						childMetricMap.put(m.getName(), finalVal);
					}
					String templated = evaluateTemplate(m, childMetricMap, result);
					// The per-row derivedValues below see finalVal, the value after casting and
					// cdata handling. The global counters see val, the value before casting. A
					// metricValue match can differ between them, e.g. "01" cast to INT becomes 1.
					if (templated != null) {
						childMetricMap.put(m.getName(), templated);
					}
					// Per-row derivedValues ('interpret' for the row) — uses base raw value
					applyPerRowDerivedValues(m, finalVal, childMetricMap, metricsByName);
					// Global counters / lists
							applyDerivedValues(m, val, aggregationCounters, metricsByName);
						}
						// Second pass: evaluate expression-based derived metrics (source == derivedValues with expressionToUpdate)
						// Computed results replace the placeholders.
						evaluateExpressionDerivedMetrics(unit.crt.getMetrics(), childMetricMap);
						// Epoch normalization for known time fields if still in seconds
						multiplyEpochSeconds(childMetricMap, "startTime");
						// Epoch normalization applies to keys named exactly startTime and endTime,
						// whatever their datatype. It runs after the expression pass and replaces
						// numeric strings with Long values.
						multiplyEpochSeconds(childMetricMap, "endTime");
						// After expression derivation, remove hidden metrics from child output map
						for (Metric mHidden : unit.crt.getMetrics()) {
							// Hidden metrics are removed only after templates and expressions have
							// run. They can still serve as operands and template parameters within
							// the row.
							if (mHidden.isHidden()) {
								childMetricMap.remove(mHidden.getName());
							}
						}
						childList.add(childMetricMap);
					}
				}
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " ChildResourceType:" + unit.crt.getName() + " total child rows:" + childList.size());
				// The CRT name becomes a result key. It replaces any earlier root metric of the
				// same name, and can itself be replaced by an aggregation counter of that name at
				// the end.
				result.put(unit.crt.getName(), childList);
			} else if (unit.cmt != null) {
				// Process ChildMOType
				List<Map<String, Object>> childMonitorList = new ArrayList<>();
				List<JSONObject> pages = new ArrayList<>();
				if (responseObj instanceof List) {
					for (Object o : (List<?>) responseObj) if (o instanceof JSONObject) pages.add((JSONObject) o);
				} else if (responseObj instanceof JSONObject) {
					pages.add((JSONObject) responseObj);
				}
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " ChildMOType:" + unit.cmt.getName() + " pages count:" + pages.size());
				for (JSONObject pageObj : pages) {
					JSONArray arrayData = findArrayData(pageObj, unit.cmt.getMetrics(), unit.cmt.getEndpoint());
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " ChildMOType:" + unit.cmt.getName() + " arrayData length:" + arrayData.length());
					// Unlike CRT rows, CMT metric paths are resolved against the row element
					// itself. There is no [i] substitution, no cdata handling and no per-row fetch
					// of other endpoints.
					for (int i = 0; i < arrayData.length(); i++) {
						JSONObject obj = arrayData.getJSONObject(i);
						Map<String, Object> childMetricMap = new LinkedHashMap<>();
						for (Metric m : unit.cmt.getMetrics()) {
							Object val;
							// Determine value
							if ("config".equalsIgnoreCase(m.getSource())) {
								String cfgPath = m.getKeyToFetchFromResponse();
								val = cfgPath != null ? traverseNestedConfig(ctx, cfgPath) : ctx.getConfig(m.getName());
								if (val == null) val = m.getDefaultValue();
							} else {
								val = resolveMetricValueFromJsonObject(m, obj, ctx);
							}
							// Cast by datatype (base value)
							Object base = castBaseValue(val, m);
							childMetricMap.put(m.getName(), base);
							// Template
							String templated = evaluateTemplate(m, childMetricMap, result);
							if (templated != null) childMetricMap.put(m.getName(), templated);
							// Derived (count paths)
							applyDerivedValues(m, val, aggregationCounters, metricsByName);
						}
						// Evaluate expression-based derived metrics for ChildMOType
						evaluateExpressionDerivedMetrics(unit.cmt.getMetrics(), childMetricMap);
						childMonitorList.add(childMetricMap);
					}
				}
				// Remove hidden metrics from ChildMOType outputs as well
				for (Map<String, Object> rowMap : childMonitorList) {
					for (Metric mHidden : unit.cmt.getMetrics()) {
						if (mHidden.isHidden()) rowMap.remove(mHidden.getName());
					}
				}
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " ChildMOType:" + unit.cmt.getName() + " total child monitor rows:" + childMonitorList.size());
				result.put(unit.cmt.getName(), childMonitorList);
			}
		}

		// Attach aggregation counters + lists produced by derived paths
		for (Map.Entry<String, Object> e : aggregationCounters.entrySet()) {
			// Counters are attached last, so a counter named like a root metric or a unit replaces
			// that entry.
			result.put(e.getKey(), e.getValue());
		}
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK executeNode: Monitor Type_ID:" + logDetails + " Node execution completed, aggregationCounters:" + aggregationCounters.size());
	}

	/** Post-process metrics of a child row map: evaluate arithmetic expressions for derivedValues with expressionToUpdate */
	private void evaluateExpressionDerivedMetrics(java.util.List<Metric> metrics, Map<String, Object> row) {
		if (metrics == null || row == null) return;
		for (Metric m : metrics) {
			if (m.getSource() != null && "derivedValues".equalsIgnoreCase(m.getSource())) {
				String expr = m.getExpressionToUpdate();
				if (expr == null || expr.trim().isEmpty()) continue;
				try {
					// Expressions run after every metric of the row is set, so they may refer to
					// metrics defined later in the row. An exception leaves the placeholder value
					// in place.
					Long val = evaluateArithmeticExpression(expr, row);
					if (val != null) {
						// Cast according to metric datatype
						Object casted = castBaseValue(val, m);
						row.put(m.getName(), casted);
					}
				} catch (Exception ignored) {}
			}
		}
	}

	private Long evaluateArithmeticExpression(String expr, Map<String, Object> row) {
		// Remove all whitespace
		String s = expr.replaceAll("\\s+", "");
		// Early exit for empty
		if (s.isEmpty()) return null;
		// Simple tokenizer (operators and operands). Supports + - * /
		java.util.List<String> tokens = new java.util.ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// '-' is always read as an operator, so a literal can never carry its own sign. "a-5"
			// tokenizes as a, -, 5.
			if (c == '+' || c == '-' || c == '*' || c == '/') {
				if (cur.length() > 0) { tokens.add(cur.toString()); cur.setLength(0); }
				tokens.add(String.valueOf(c));
			} else {
				cur.append(c);
			}
		}
		if (cur.length() > 0) tokens.add(cur.toString());
		if (tokens.isEmpty()) return null;
		// Resolve operands to longs
		java.util.List<String> ops = java.util.Arrays.asList("+", "-", "*", "/");
		java.util.List<Object> seq = new java.util.ArrayList<>();
		for (String t : tokens) {
			if (ops.contains(t)) {
				seq.add(t);
			} else {
				Long v = resolveOperandValue(t, row);
				// An operand that names no row key, or holds a non-integer such as "1.5", counts
				// as 0. A typo in an expression therefore produces a number rather than an error.
				if (v == null) v = 0L; // missing -> 0
				seq.add(v);
			}
		}
		// First pass: * and /
		for (int i = 0; i < seq.size(); i++) {
			Object o = seq.get(i);
			if ("*".equals(o) || "/".equals(o)) {
				long a = (Long) seq.get(i - 1);
				long b = (Long) seq.get(i + 1);
				// Arithmetic is on long: division truncates toward zero, division by zero yields 0
				// instead of throwing, and overflow wraps silently. Example: "a+b*2" with a=3, b=4
				// gives 11, and "7/2" gives 3.
				long r = "*".equals(o) ? a * b : (b == 0L ? 0L : a / b);
				seq.set(i - 1, r);
				seq.remove(i + 1);
				seq.remove(i);
				// After a * or / collapses three entries into one, i steps back so the loop's i++
				// lands on the operator that follows. Chains then evaluate left to right. Example:
				// [2,*,3,*,4] becomes [6,*,4] and then [24].
				i = Math.max(0, i - 1);
			}
		}
		// Second pass: + and -
		long result = seq.get(0) instanceof Long ? (Long) seq.get(0) : 0L;
		for (int i = 1; i < seq.size(); i += 2) {
			String op = (String) seq.get(i);
			long b = (Long) seq.get(i + 1);
			if ("+".equals(op)) result += b; else if ("-".equals(op)) result -= b;
		}
		return result;
	}

	private Long resolveOperandValue(String token, Map<String, Object> row) {
		// If numeric literal
		if (token.matches("-?\\d+")) {
			try { return Long.parseLong(token); } catch (NumberFormatException ignored) { return 0L; }
		}
		Object v = row.get(token);
		if (v == null) return 0L;
		if (v instanceof Number) return ((Number) v).longValue();
		try { return Long.parseLong(String.valueOf(v)); } catch (NumberFormatException ignored) { return 0L; }
	}

	private void applyDerivedValues(Metric metric, Object value, Map<String, Object> counters, Map<String, Metric> metricsByName) {
		if (metric.getDerivedValues().isEmpty()) return;
		// Collection values: apply derived values to each element
		if (value instanceof Collection) {
			// Each element of a collection is matched and counted on its own. Three matching
			// elements add 3.
			for (Object elem : (Collection<?>) value) {
				String strElem = String.valueOf(elem);
				for (DerivedValue dv : metric.getDerivedValues()) {
					// The conditions are checked in order. An increment with an empty metricValue
					// counts every value; incrementBy adds the value whatever metricValue is; the
					// other operations need an exact string match. For interpret the last match
					// wins. Counters accumulate across all rows and units of the collection.
					if ((dv.getMetricValue() == null || dv.getMetricValue().isEmpty()) && "increment".equalsIgnoreCase(dv.getOperation())) {
						// count:all semantic - increment per element
						incrementCounter(dv.getName(), counters, metricsByName);
					} else if ("incrementBy".equalsIgnoreCase(dv.getOperation())) {
						// incrementBy: add the value (elem) directly to counter
						incrementCounterBy(dv.getName(), elem, counters, metricsByName);
					} else if (strElem.equals(dv.getMetricValue()) && "increment".equalsIgnoreCase(dv.getOperation())) {
						incrementCounter(dv.getName(), counters, metricsByName);
					} else if (strElem.equals(dv.getMetricValue()) && "interpret".equalsIgnoreCase(dv.getOperation())) {
						Object cast = castValueForMetric(dv.getValueToSet(), dv.getName(), metricsByName);
						counters.put(dv.getName(), cast);
					}
				}
			}
			return;
		}
		String strVal = String.valueOf(value);
		for (DerivedValue dv : metric.getDerivedValues()) {
			if ((dv.getMetricValue() == null || dv.getMetricValue().isEmpty()) && "increment".equalsIgnoreCase(dv.getOperation())) {
				incrementCounter(dv.getName(), counters, metricsByName);
			} else if ("incrementBy".equalsIgnoreCase(dv.getOperation())) {
				// incrementBy: add the value directly to counter
				incrementCounterBy(dv.getName(), value, counters, metricsByName);
			} else if (strVal.equals(dv.getMetricValue()) && "increment".equalsIgnoreCase(dv.getOperation())) {
				incrementCounter(dv.getName(), counters, metricsByName);
			} else if (strVal.equals(dv.getMetricValue()) && "interpret".equalsIgnoreCase(dv.getOperation())) {
				Object cast = castValueForMetric(dv.getValueToSet(), dv.getName(), metricsByName);
				counters.put(dv.getName(), cast);
			}
		}
	}

	private void incrementCounterBy(String name, Object valueToAdd, Map<String, Object> counters, Map<String, Metric> metricsByName) {
		// Add the value directly to counter (for incrementBy operation)
		long addVal = 0L;
		if (valueToAdd instanceof Number) {
			addVal = ((Number) valueToAdd).longValue();
		} else if (valueToAdd != null) {
			try {
				addVal = Long.parseLong(String.valueOf(valueToAdd).trim());
			} catch (NumberFormatException ignored) {
				// If cannot parse, treat as 0
			}
		}
		Metric target = metricsByName.get(name);
		Object current = counters.get(name);
		long currentLong = (current instanceof Number) ? ((Number) current).longValue() : 0L;
		long newVal = currentLong + addVal;
		if (target != null && target.getDatatype() != null) {
			switch (target.getDatatype().trim().toUpperCase(Locale.ROOT)) {
				case "INTEGER":
				case "INT":
					counters.put(name, (int) newVal);
					break;
				case "CHAR":
				case "STRING":
					counters.put(name, String.valueOf(newVal));
					break;
				case "BIGINT":
				case "LONG":
				case "NUMBER":
				default:
					counters.put(name, newVal);
			}
		} else {
			counters.put(name, newVal);
		}
	}

	private void incrementCounter(String name, Map<String, Object> counters, Map<String, Metric> metricsByName) {
		Metric target = metricsByName.get(name);
		Object current = counters.get(name);
		// An existing counter is read only if it is a Number. Narrowing to int wraps values above
		// Integer.MAX_VALUE.
		long currentLong = (current instanceof Number) ? ((Number) current).longValue() : 0L;
		long newVal = currentLong + 1L;
		if (target != null && target.getDatatype() != null) {
			switch (target.getDatatype().trim().toUpperCase(Locale.ROOT)) {
				case "INTEGER":
				case "INT":
					counters.put(name, (int) newVal);
					break;
				case "CHAR":
				case "STRING":
					counters.put(name, String.valueOf(newVal));
					break;
				case "BIGINT":
				case "LONG":
				case "NUMBER":
				default:
					counters.put(name, newVal);
			}
		} else {
			counters.put(name, newVal);
		}
	}

	private Object castValueForMetric(String rawValue, String metricName, Map<String, Metric> metricsByName) {
		Metric target = metricsByName.get(metricName);
		// An empty valueToSet becomes the target datatype's zero. A parse failure gives 0 for INT
		// and LONG, but keeps the raw string for other datatypes.
		if (rawValue == null || rawValue.isEmpty()) {
			if (target != null && target.getDatatype() != null) {
				switch (target.getDatatype().trim().toUpperCase(Locale.ROOT)) {
					case "INTEGER":
					case "INT":
						return 0;
					case "CHAR":
					case "STRING":
						return "";
					default:
						return 0L;
				}
			}
			return 0L;
		}
		if (target != null && target.getDatatype() != null && !target.getDatatype().isEmpty()) {
			switch (target.getDatatype().trim().toUpperCase(Locale.ROOT)) {
				case "INTEGER":
				case "INT":
					try { return Integer.parseInt(rawValue); } catch (NumberFormatException ex) { return 0; }
				case "CHAR":
				case "STRING":
					return rawValue;
				case "BIGINT":
				case "LONG":
					try { return Long.parseLong(rawValue); } catch (NumberFormatException ex) { return 0L; }
				default:
					try { return Long.parseLong(rawValue); } catch (NumberFormatException ex) { return rawValue; }
			}
		}
		try { return Long.parseLong(rawValue); } catch (NumberFormatException ex) { return rawValue; }
	}

	private Object resolveMetricValue(Metric m, JSONObject endpointData, MonitorExecutionContext ctx) {
		if ("config".equalsIgnoreCase(m.getSource())) {
			String path = m.getKeyToFetchFromResponse();
			if (path != null && !path.isEmpty()) {
				Object val = traverseNestedConfig(ctx, path);
				// A nested path that finds nothing falls back to a config key named after the
				// metric, then to the default.
				if (val == null) val = ctx.getConfig(m.getName());
				return val != null ? val : m.getDefaultValue();
			}
			Object direct = ctx.getConfig(m.getName());
			return direct != null ? direct : m.getDefaultValue();
		}
		// Root-level metrics remain absolute (from response root or configured path)
		return traverseNestedJSON(endpointData, m.getKeyToFetchFromResponse(), m.getDefaultValue());
	}

	/** Resolve metric value for an item object within arrayData (ChildResourceType / ChildMOType rows) */
	private Object resolveMetricValueFromJsonObject(Metric m, JSONObject obj, MonitorExecutionContext ctx) {
		if ("config".equalsIgnoreCase(m.getSource())) {
			String path = m.getKeyToFetchFromResponse();
			if (path != null && !path.isEmpty()) {
				Object val = traverseNestedConfig(ctx, path);
				if (val == null) val = ctx.getConfig(m.getName());
				return val != null ? val : m.getDefaultValue();
			}
			Object direct = ctx.getConfig(m.getName());
			return direct != null ? direct : m.getDefaultValue();
		}
		// Relative: traverse from item object (whole key path applies to element)
		return traverseNestedJSON(obj, m.getKeyToFetchFromResponse(), m.getDefaultValue());
	}

	// Generic nested JSON traversal
	@SuppressWarnings("unchecked")
	private Object traverseNestedJSON(JSONObject json, String path, String defaultVal) {
		if (json == null || path == null || path.isEmpty()) return defaultVal;
		// Use robust tokenizer then recursive descent supporting wildcards and numeric indices
		List<String> tokens = tokenizePath(path);
		Object extracted = extractValueRecursive(json, tokens, 0);
		// Only a null extraction falls back to the default. A wildcard over an empty array returns
		// an empty list, so the root metric reports a size of 0 rather than the default.
		return extracted == null ? defaultVal : extracted;
	}

	// Tokenize path with support for dot-separated segments; index tokens left attached (e.g. profileData[0].duration => ["profileData[0]", "duration"]) 
	private List<String> tokenizePath(String path) {
		// Unify separators: convert commas to dots
		String normalized = path.trim();
		// Commas act as dots and repeated separators collapse, so a key that itself contains a dot
		// cannot be addressed. Brackets stay attached to their key: "items[0].name" becomes
		// ["items[0]", "name"].
		normalized = normalized.replace(',', '.');
		// Collapse multiple dots
		normalized = normalized.replaceAll("\\.+", ".");
		// Remove leading/trailing dots
		if (normalized.startsWith(".")) normalized = normalized.substring(1);
		if (normalized.endsWith(".")) normalized = normalized.substring(0, normalized.length() - 1);
		List<String> tokens = new ArrayList<>();
		for (String part : normalized.split("\\.")) {
			part = part.trim();
			if (!part.isEmpty()) tokens.add(part);
		}
		return tokens;
	}

	// Recursive descent extractor supporting wildcards, arrays, and index tokens.
	// tokens: list of keys (may include [*] or [idx])
	private Object extractValueRecursive(Object current, List<String> tokens, int idx) {
		if (current == null) return null;
		if (idx >= tokens.size()) return current; // fully consumed path
		String token = tokens.get(idx);
		boolean isWildcard = "*".equals(token);
		// JSONObject traversal
		if (current instanceof JSONObject) {
			JSONObject jobj = (JSONObject) current;
			if (isWildcard) {
				// For wildcard, we aggregate values from all keys (only viable when remaining depth continues deeper) else collect terminal values
				List<Object> agg = new ArrayList<>();
				// The aggregated order follows keys(), which org.json does not tie to document
				// order. Duplicate values are kept.
				Iterator<String> it = jobj.keys();
				while (it.hasNext()) {
					String key = it.next();
					// opt returns JSONObject.NULL for an explicit JSON null. That value comes back
					// as the result instead of null, so the metric default is not used, and
					// castBaseValue then turns it into 0 or "null".
					Object next = jobj.opt(key);
					Object val = extractValueRecursive(next, tokens, idx + 1);
					if (val instanceof Collection) agg.addAll((Collection<?>) val); else if (val != null) agg.add(val);
				}
				return agg; // preserve multiplicity
			} else {
				// Handle optional index within token (e.g., items[0]) or wildcard inside key (e.g., profileData[*])
				String baseKey = token;
				Integer arrayIndex = null;
				if (token.contains("[") && token.endsWith("]")) {
					// A bracket content that is neither "*" nor an integer, such as an unreplaced
					// "[i]", leaves arrayIndex null but still strips the brackets. The array is
					// then reached without an index, and the next token aggregates across its
					// elements, so "items[i].name" acts like "items[*].name".
					int b = token.indexOf('[');
					baseKey = token.substring(0, b);
					String inside = token.substring(b + 1, token.length() - 1);
					if ("*".equals(inside)) {
						arrayIndex = -1; // wildcard inside
					} else {
						try { arrayIndex = Integer.parseInt(inside); } catch (NumberFormatException ignored) {}
					}
				}
				if (!jobj.has(baseKey)) return null;
				Object next = jobj.opt(baseKey);
				if (arrayIndex != null) {
					// Next must be JSONArray
					if (next instanceof JSONArray) {
						JSONArray arr = (JSONArray) next;
						if (arrayIndex == -1) {
							// Wildcard inside field: aggregate all remaining path from each element
							List<Object> agg = new ArrayList<>();
							for (int i = 0; i < arr.length(); i++) {
								Object elem = arr.get(i);
								Object val = extractValueRecursive(elem, tokens, idx + 1);
								if (val instanceof Collection) agg.addAll((Collection<?>) val); else if (val != null) agg.add(val);
							}
							return agg;
						} else if (arrayIndex >= 0 && arrayIndex < arr.length()) {
							return extractValueRecursive(arr.get(arrayIndex), tokens, idx + 1);
						} else {
							return null; // index out of bounds
						}
					} else {
						return null; // expected array but not found
					}
				} else {
					return extractValueRecursive(next, tokens, idx + 1);
				}
			}
		} else if (current instanceof JSONArray) {
			JSONArray arr = (JSONArray) current;
			if (isWildcard) {
				List<Object> agg = new ArrayList<>();
				for (int i = 0; i < arr.length(); i++) {
					Object val = extractValueRecursive(arr.get(i), tokens, idx + 1);
					if (val instanceof Collection) agg.addAll((Collection<?>) val); else if (val != null) agg.add(val);
				}
				return agg;
			}
			// Direct index token (e.g. "0") for arrays
			try {
				int ix = Integer.parseInt(token);
				if (ix < 0 || ix >= arr.length()) return null;
				return extractValueRecursive(arr.get(ix), tokens, idx + 1);
			} catch (NumberFormatException e) {
				// If token not numeric, treat as wildcard-like aggregation across elements
				List<Object> agg = new ArrayList<>();
				for (int i = 0; i < arr.length(); i++) {
					// A non-numeric token applied to an array is re-applied to each element at the
					// same depth (idx, not idx+1). "items.name" over an array of objects therefore
					// collects every element's name.
					Object val = extractValueRecursive(arr.get(i), tokens, idx);
					if (val instanceof Collection) agg.addAll((Collection<?>) val); else if (val != null) agg.add(val);
				}
				return agg;
			}
		}
		// If current is neither object nor array
		return null;
	}

	@SuppressWarnings("unchecked")
	private Object traverseNestedConfig(MonitorExecutionContext ctx, String path) {
		if (path == null || path.isEmpty()) return null;
		// Config paths split on commas only. Each later segment must address a Map, otherwise the
		// result is null.
		String[] parts = path.split(",");
		Object current = ctx.getConfig(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			if (!(current instanceof Map)) return null;
			current = ((Map<String, Object>) current).get(parts[i]);
		}
		return current;
	}

	private JSONObject fetchEndpointJSON(String endpointName, BackupMonitorConnection connection, MonitorExecutionContext ctx, MonitorDefinition def) throws Exception {
		String logDetails = ctx.getConfigString("mt")+ "_" + ctx.getConfigString("mid");
		Endpoint ep = def.getEndpoints().get(endpointName);
		if (ep == null) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " Endpoint not found:" + endpointName);
			return new JSONObject();
		}
		String url = buildUrl(ep, ctx);
		String method = ep.getMethod();
		String payload = buildPayload(ep, ctx);
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " method:" + method + " url:" + url);
		// Debug: log payload and credential availability
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " payload:" +
				(payload != null ? (payload.length() + " chars") : "NULL") +
				" UserName:" + (ctx.getConfigString("UserName") != null ? "present" : "NULL") +
				" Password:" + (ctx.getConfigString("Password") != null ? "present" : "NULL"));
		Response<String> resp;
		try {
			if ("POST".equalsIgnoreCase(method)) {
				resp = connection.postJsonResponse(url, payload, buildHeaders(ep, def, ctx));
			} else {
				resp = connection.getResponse(url, buildHeaders(ep, def, ctx));
			}
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Response status code:" + resp.getStatusCode());
			
			// Auth failure (HTTP 401/403) on an authenticated connection: re-login once and retry the call.
			// Guard: do NOT retry for the login endpoint itself to avoid infinite recursion.
			int statusCode = resp.getStatusCode();
			// Re-login happens at most once per call. The nested login call is excluded by the
			// name check, and the retried response is not inspected again. It also requires the
			// connection to be already flagged authenticated, so a 401/403 on a connection that
			// never logged in is returned as is.
			if ((statusCode == 401 || statusCode == 403)
					&& connection != null && connection.isAuthenticated()
					&& def.getLoginApi() != null && !endpointName.equals(def.getLoginApi())) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Auth failure (HTTP " + statusCode + ") on reused connection \u2014 loginMode:RE_LOGIN (token expired, refreshing)");
				// Clear in-memory auth flag.
				connection.setAuthenticated(false);
				// Re-execute login.
				Endpoint loginEp = def.getEndpoints().get(def.getLoginApi());
				if (loginEp != null) {
					fetchEndpointJSON(loginEp.getName(), connection, ctx, def);
					connection.setAuthenticated(true);
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " Re-login successful loginMode:RE_LOGIN, retrying endpoint:" + endpointName);
					// Retry the original endpoint with refreshed auth headers/token.
					if ("POST".equalsIgnoreCase(method)) {
						// Headers are rebuilt for the retry because the login call above may have
						// replaced default headers or the token on the connection.
						resp = connection.postJsonResponse(url, payload, buildHeaders(ep, def, ctx));
					} else {
						resp = connection.getResponse(url, buildHeaders(ep, def, ctx));
					}
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSON: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Retry response status code:" + resp.getStatusCode() + " loginMode:RE_LOGIN");
				}
			}
		} catch (Exception e) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in fetchEndpointJSON API call: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " url:" + url + "\n" + Util.getStackTrace(e));
			throw e;
		}
		// Status codes other than the 401/403 handled above are not treated as errors here. Their
		// bodies are parsed and returned like any other.
		JSONObject json = safeToJSONObject(resp.getBody());
		// Persist selected response headers as default headers
		for (com.talrazo.probe.framework.model.ResponseHeader rh : ep.getResponseHeaders()) {
			if (rh.isUpdateDefaultApiAttributes()) {
				String headerVal = resp.getHeaderField(rh.getKey());
				if (headerVal != null) {
					String targetKey = rh.getUpdateDefaultApiAttributeKey();
					// The header is stored on the connection, so it is sent on later calls for as
					// long as this connection object is reused, not only in this collection.
					connection.setDefaultHeader(targetKey != null && !targetKey.isEmpty() ? targetKey : rh.getKey(), headerVal);
				}
			}
		}
		// Response bodies with default API attribute updates
		updateAuthTokenIfNeeded(connection, ep, json);
		return json;
	}

	/**
	 * Fetch paginated list of JSON objects for a paged endpoint. Adds ?page=N parameter (1-based) until
	 * no additional 'items' or data elements are returned. Stops at 50 pages safety.
	 */
	private List<JSONObject> fetchEndpointJSONPages(String endpointName, BackupMonitorConnection connection, MonitorExecutionContext ctx, MonitorDefinition def) throws Exception {
		String logDetails = ctx.getConfigString("mt")+ "_" + ctx.getConfigString("mid");
		Endpoint ep = def.getEndpoints().get(endpointName);
		if (ep == null) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONPages: Monitor Type_ID:" + logDetails + " Endpoint not found:" + endpointName);
			return Collections.emptyList();
		}
		if (!"page".equalsIgnoreCase(ep.getPaginationType())) {
			return Collections.singletonList(fetchEndpointJSON(endpointName, connection, ctx, def));
		}
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONPages: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Starting paginated fetch");
		List<JSONObject> pages = new ArrayList<>();
		int page = 1;
		// This is a hard cap. With 50 pages fetched the loop ends without reporting that more data
		// may exist.
		int maxPages = 50;
		while (page <= maxPages) {
			String baseUrl = buildUrl(ep, ctx);
			// The page number is 1-based and appended to whatever query string the built URL
			// already has. The final page that ends the loop is still added to the result.
			String url = baseUrl + (baseUrl.contains("?") ? "&" : "?") + "page=" + page;
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONPages: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Fetching page:" + page + " url:" + url);
			try {
				// This path always issues a GET. Unlike fetchEndpointJSON, it does not persist
				// response headers or body tokens and does not re-login on 401/403.
				String resp = connection.get(url, buildHeaders(ep, def, ctx));
				JSONObject json = safeToJSONObject(resp);
				pages.add(json);
				// Stop if no more pages
				Object items = traverseNestedJSON(json, "items", null);
				Object data = traverseNestedJSON(json, "data", null);
				boolean hasMore = (items instanceof JSONArray ? ((JSONArray) items).length() > 0 : (data instanceof JSONArray ? ((JSONArray) data).length() > 0 : false));
				if (!hasMore) {
					EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONPages: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " No more data, stopping at page:" + page);
					break;
				}
			} catch (Exception e) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in fetchEndpointJSONPages: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " page:" + page + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
				throw e;
			}
			page++;
		}
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONPages: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Total pages fetched:" + pages.size());
		return pages;
	}

	private Object evaluateCdata(Metric m, Object base, JSONObject elementObj, Map<String, Object> row, MonitorExecutionContext ctx) {
		// Prefer explicit cdataName, fallback on cdata attribute
		String code = (m.getCdataName() != null && !m.getCdataName().isEmpty()) ? m.getCdataName() : m.getCdata();
		String lang = m.getCdataLang();
		if (code == null || code.isEmpty()) return base;
		// Simple stripGuid implementation: extract UUID substring if present
		if ((lang == null || lang.isEmpty() || "java".equalsIgnoreCase(lang)) && "stripGuid".equalsIgnoreCase(code.trim())) {
			String s = String.valueOf(base);
			// Extract pattern xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx
			String guidRegex = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";
			try {
				java.util.regex.Pattern p = java.util.regex.Pattern.compile(guidRegex);
				java.util.regex.Matcher mm = p.matcher(s);
				if (mm.find()) return mm.group();
			} catch (Exception ignored) {}
			// Fallback: return substring inside parentheses if present
			int open = s.indexOf('(');
			// The parenthesis fallback is tried before the colon fallback. Examples: "Job (abc)"
			// gives "abc" and "id:42" gives "42"; a value with neither is returned unchanged.
			int close = s.indexOf(')', open+1);
			if (open != -1 && close != -1) {
				return s.substring(open + 1, close).trim();
			}
			// Fallback: take substring after last ':' and trim
			int colon = s.lastIndexOf(':');
			if (colon != -1 && colon + 1 < s.length()) return s.substring(colon + 1).trim();
			return s;
		}
		return base;
	}

	private JSONObject safeToJSONObject(String resp) {
		try {
			if (resp == null) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK safeToJSONObject: Response is null, returning empty JSONObject");
				return new JSONObject();
			}
			String s = resp.trim();
			if (s.isEmpty()) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK safeToJSONObject: Response is empty, returning empty JSONObject");
				return new JSONObject();
			}
			// If it looks like JSON, parse normally
			if (s.startsWith("{") && s.endsWith("}")) {
				// Only a body that starts and ends with braces or brackets is parsed as JSON;
				// anything else is stored as a string under "value". A parse error returns an
				// empty object, so metrics fall back to defaults instead of failing the
				// collection.
				return new JSONObject(s);
			}
			// If array, wrap into object { items: [ ... ] } so downstream logic can discover array
			if (s.startsWith("[") && s.endsWith("]")) {
				// A top-level array is wrapped under "items" so that findArrayData and paths like
				// "items[*].x" can reach it.
				JSONArray arr = new JSONArray(s);
				JSONObject obj = new JSONObject();
				obj.put("items", arr);
				return obj;
			}
			// Plain-value / text body: wrap as {"value": <body>}
			JSONObject obj = new JSONObject();
			obj.put("value", s);
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK safeToJSONObject: Response is plain value, wrapping as value object");
			return obj;
		} catch (Exception e) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in safeToJSONObject parsing JSON: " + e.getMessage() + "\n" + com.manageengine.eum.util.Util.getStackTrace(e));
			return new JSONObject();
		}
	}

	private JSONArray findArrayData(JSONObject pageObj, List<Metric> metrics, String endpointSource) {
		if (pageObj == null) return new JSONArray();
		// Locate the row array using metric path hints: wildcard [*], then row index [i], then index [n].
		// 1) Wildcard anywhere in path
		for (Metric m : metrics) {
			// Only metrics whose source equals this endpoint give hints. The first hint that
			// resolves to an array wins, and [*] is tried before [i], which is tried before a
			// fixed [n].
			if (m.getSource() == null || endpointSource == null || !endpointSource.equalsIgnoreCase(m.getSource())) continue;
			String path = m.getKeyToFetchFromResponse();
			if (path == null || path.isEmpty()) continue;
			List<String> tokens = tokenizePath(path);
			int arrayTokenIndex = indexOfWildcardArray(tokens); // token containing [*]
			if (arrayTokenIndex >= 0) {
				JSONArray arr = resolveArrayByTokens(pageObj, tokens, arrayTokenIndex);
				if (arr != null) return arr;
			}
		}
		// 2) Row-index placeholder [i] (treat as wildcard for root detection)
		for (Metric m : metrics) {
			if (m.getSource() == null || endpointSource == null || !endpointSource.equalsIgnoreCase(m.getSource())) continue;
			String path = m.getKeyToFetchFromResponse();
			if (path == null || path.isEmpty()) continue;
			List<String> tokens = tokenizePath(path);
			int arrayTokenIndex = indexOfRowIndexPlaceholder(tokens);
			if (arrayTokenIndex >= 0) {
				JSONArray arr = resolveArrayByTokens(pageObj, tokens, arrayTokenIndex);
				if (arr != null) return arr;
			}
		}
		// 3) Index anywhere [n]
		for (Metric m : metrics) {
			if (m.getSource() == null || endpointSource == null || !endpointSource.equalsIgnoreCase(m.getSource())) continue;
			String path = m.getKeyToFetchFromResponse();
			if (path == null || path.isEmpty()) continue;
			List<String> tokens = tokenizePath(path);
			int arrayTokenIndex = indexOfIndexedArray(tokens);
			if (arrayTokenIndex >= 0) {
				JSONArray arr = resolveArrayByTokens(pageObj, tokens, arrayTokenIndex);
				if (arr != null) return arr;
			}
		}
		// 4) Fallback: single top-level array in the page object
		JSONArray candidate = null; int arrayCount = 0;
		for (Iterator<String> it = pageObj.keys(); it.hasNext();) {
			String k = it.next();
			Object v = pageObj.opt(k);
			if (v instanceof JSONArray) {
				arrayCount++;
				if (arrayCount == 1) {
					candidate = (JSONArray) v;
				}
			}
		}
		// The fallback needs exactly one top-level array. With none or several, the page yields no
		// rows.
		if (arrayCount == 1 && candidate != null) return candidate;
		return new JSONArray();
	}

	private int indexOfWildcardArray(List<String> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.contains("[*]")) return i;
		}
		return -1;
	}

	private int indexOfIndexedArray(List<String> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.matches(".*\\[\\d+].*")) return i;
		}
		return -1;
	}

	private int indexOfRowIndexPlaceholder(List<String> tokens) {
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.contains("[i]")) return i;
		}
		return -1;
	}

	// Resolve array by traversing tokens up to arrayTokenIndex and expecting the next token to hold the JSONArray when wildcard
	// Handles index at array-bearing token itself (e.g., items[5]).
	private JSONArray resolveArrayByTokens(JSONObject root, List<String> tokens, int arrayTokenIndex) {
		Object current = root;
		// Walks the tokens up to and including the array-bearing one. An intermediate JSONArray is
		// entered through its first element only, so rows always come from element 0's nested
		// array. Example: "a.b[*].x" on {"a":[{"b":[1,2]},{"b":[3]}]} yields [1,2].
		for (int i = 0; i <= arrayTokenIndex; i++) {
			String token = tokens.get(i);
			// Support index in same token (e.g., items[5]) and wildcard as [*]
			String baseKey = token;
			Integer arrayIndex = null;
			if (token.contains("[") && token.endsWith("]")) {
				int b = token.indexOf('[');
				baseKey = token.substring(0, b);
				String inside = token.substring(b + 1, token.length() - 1);
				if (!"*".equals(inside)) {
					try { arrayIndex = Integer.parseInt(inside); } catch (NumberFormatException ignored) {}
				}
			}
			if (current instanceof JSONObject) {
				JSONObject jobj = (JSONObject) current;
				Object next = jobj.opt(baseKey);
				if (next == null) return null;
				if (i == arrayTokenIndex) {
					// At the array-bearing token: return the JSONArray at this token
					if (next instanceof JSONArray) {
						JSONArray arr = (JSONArray) next;
						// An index such as items[5] is only range-checked. The whole array is
						// still returned as the rows, and an out-of-range index yields null, so
						// findArrayData moves on to the next metric hint.
						if (arrayIndex != null) {
							// Indexed single element when requested via token like items[5]
							if (arrayIndex >= 0 && arrayIndex < arr.length()) {
								// We don't return a single object as array; signal by returning the array and letting extractor handle index when following tokens include index
								// For our usage (metrics at item root), we always expect array data; index token should be followed by child paths.
								// If no further tokens, return the whole array as the rows.
								return arr;
							} else {
								return null; // index out of bounds
							}
						}
						return arr;
					}
					// If the container token wraps the array (e.g., payload: [ ... ]) then next is an object: try to descend
					else if (next instanceof JSONObject) {
						// First follow the remaining tokens, then fall back to the first array found
						JSONArray cont = findArrayByContinuation((JSONObject) next, tokens, i + 1);
						// When the array-bearing key holds an object, the remaining tokens are
						// followed first. Only if they reach no array does the breadth-first
						// search take the nearest array anywhere below.
						if (cont != null) return cont;
						JSONArray arr = findFirstArrayInObject((JSONObject) next);
						if (arr != null) return arr;
						return null;
					}
					return null;
				}
				// Continue descending
				current = next;
			} else {
				// If root is array and token expects index (e.g., resource[2])
				if (current instanceof JSONArray) {
					JSONArray arr = (JSONArray) current;
					// If array is empty, return it so caller can treat as inline array generically
					if (arr.length() == 0) {
						// An empty array met part-way along the path is returned as the row array.
						// This gives zero rows rather than a further search.
						return arr;
					}
					// if first element is object, assume attributes present there
					Object elem = arr.get(0);
					if (elem instanceof JSONObject) {
						current = elem; // dive into first element
						// Retry same token resolution (i decrement offset since next loop increments)
						i--;
						// The decrement is cancelled by the loop's i++, so the same token is tried
						// again against the first element of the array.
						continue;
					} else {
						// Non-object elements: treat this array as the target rows
						return arr;
					}
				}
				return null;
			}
		}
		return null;
	}

	private JSONArray findFirstArrayInObject(JSONObject obj) {
		if (obj == null) return null;
		// BFS to find a JSONArray; cap iterations to avoid runaway traversal
		java.util.ArrayDeque<JSONObject> queue = new java.util.ArrayDeque<>();
		queue.add(obj);
		int guard = 0;
		// The guard caps the number of objects dequeued at 1000. Arrays nearer the top are found
		// first, and within one object the order follows key iteration.
		while (!queue.isEmpty() && guard < 1000) {
			JSONObject cur = queue.poll();
			for (Iterator<String> it = cur.keys(); it.hasNext(); ) {
				String k = it.next();
				Object v = cur.opt(k);
				if (v instanceof JSONArray) return (JSONArray) v;
				if (v instanceof JSONObject) queue.add((JSONObject) v);
			}
			guard++;
		}
		return null;
	}

	/**
	 * From an object, try to continue traversing remaining tokens: returns the first JSONArray found along the path.
	 */
	private JSONArray findArrayByContinuation(JSONObject start, List<String> tokens, int fromIndex) {
		Object current = start;
		for (int j = fromIndex; j < tokens.size(); j++) {
			if (!(current instanceof JSONObject)) return null;
			String rawToken = tokens.get(j);
			String baseKey = rawToken;
			Integer arrayIndex = null;
			if (rawToken.contains("[") && rawToken.endsWith("]")) {
				int b = rawToken.indexOf('[');
				baseKey = rawToken.substring(0, b);
				String inside = rawToken.substring(b + 1, rawToken.length() - 1);
				if (!inside.equals("*") && inside.matches("\\d+")) {
					try { arrayIndex = Integer.parseInt(inside); } catch (NumberFormatException ignored) {}
				}
			}
			JSONObject curObj = (JSONObject) current;
			Object next = curObj.opt(baseKey);
			if (next == null) return null;
			// If next is an array, return it
			if (next instanceof JSONArray) {
				JSONArray arr = (JSONArray) next;
				// As in resolveArrayByTokens, an index is only range-checked and the whole array
				// is returned.
				if (arrayIndex != null) {
					if (arrayIndex >= 0 && arrayIndex < arr.length()) {
						return arr;
					} else {
						return null;
					}
				}
				return arr;
			}
			current = next;
		}
		return null;
	}

	private String firstSegment(String path) {
		// Normalize separators: commas to dots, collapse duplicates
		String normalized = path.trim();
		normalized = normalized.replace(',', '.');
		normalized = normalized.replaceAll("\\.+", ".");
		if (normalized.startsWith(".")) normalized = normalized.substring(1);
		int dot = normalized.indexOf('.');
		String first = (dot == -1 ? normalized : normalized.substring(0, dot));
		int br = first.indexOf('[');
		if (br != -1) first = first.substring(0, br);
		return first.isEmpty() ? null : first;
	}

		/** Build JSON payload from PayLoad definitions. Supports nested via 'parent' attribute. */
		private String buildPayload(Endpoint ep, MonitorExecutionContext ctx) {
			try {
				JSONObject payload = new JSONObject();
				List<PayLoad> payLoads = ep.getPayLoads();
				if (payLoads != null && !payLoads.isEmpty()) {
					for (PayLoad pl : payLoads) {
						String key = pl.getKey();
						// Determine value from source/path or fixed literal value
						Object value = null;
						String source = pl.getSource();
						String path = pl.getKeyToFetchFromResponse();
						String enc = pl.getEncryption();
						String literal = pl.getValue();
						if (source != null && "config".equalsIgnoreCase(source)) {
							if (path != null && !path.trim().isEmpty()) {
								// Support both nested (a,b) and simple config keys
								Object v = traverseNestedConfig(ctx, path);
								// The config lookup tries the nested path first, then the path as
								// a plain key, then the payload key itself. A literal value is
								// used only when the source is not "config".
								value = (v != null) ? v : ctx.getConfig(path);
							}
							// Fallback: allow direct key lookup when nested traversal fails
							if (value == null && key != null) value = ctx.getConfigString(key);
						} else {
							// When no source specified, allow literal 'value' attribute
							if (literal != null && !literal.isEmpty()) {
								value = literal;
							}
						}
						// Apply simple encryption support (64bitencode => base64)
						if (value != null && enc != null && !enc.trim().isEmpty()) {
							String e = enc.trim().toLowerCase(Locale.ROOT);
							// "64bitencode" means Base64 of the UTF-8 bytes of the value. Any
							// other encryption value leaves the value unchanged.
							if ("64bitencode".equals(e)) {
								try {
									String str = String.valueOf(value);
									String b64 = Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
									value = b64;
								} catch (Exception enc64) {
									// leave value as-is if encode fails
								}
							}
						}
						// An entry with no key or no value is skipped, so an absent config value
						// removes the field from the body rather than sending null.
						if (key == null || value == null) continue;
						String parent = pl.getParent();
						if (parent != null && !parent.trim().isEmpty()) {
							putNested(payload, parent.trim(), key, value);
						} else {
							payload.put(key, value);
						}
					}
					return payload.toString();
				}
				// Fallback for known login endpoints when payLoads are not specified in XML
				if (ep.getName() != null && ep.getName().equalsIgnoreCase("login")) {
					// This body is built only when the endpoint named "login" defines no payLoads.
					// quote() escapes the values, and missing credentials are sent as "".
					String u = ctx.getConfigString("UserName");
					String p = ctx.getConfigString("Password");
					StringBuilder sb = new StringBuilder();
					sb.append('{');
					sb.append("\"username\":").append(JSONObject.quote(u != null ? u : ""));
					sb.append(',');
					sb.append("\"password\":").append(JSONObject.quote(p != null ? p : ""));
					sb.append('}');
					return sb.toString();
				}
				return "{}";
			} catch (Exception e) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in buildPayload: endpoint:" + ep.getName() + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
				// On any error an empty JSON object is sent, so the request still goes out.
				return "{}";
			}
		}

		private void putNested(JSONObject root, String parentPath, String leafKey, Object value) {
			if (root == null || leafKey == null) return;
			org.json.JSONObject cur = root;
			if (parentPath != null && !parentPath.isEmpty()) {
				String[] parts = parentPath.split("\\.");
				for (String part : parts) {
					String p = part.trim();
					if (p.isEmpty()) continue;
					Object existing = cur.opt(p);
					org.json.JSONObject child;
					// A parent segment that already holds a non-object value is replaced by a new
					// object.
					if (existing instanceof org.json.JSONObject) {
						child = (org.json.JSONObject) existing;
					} else {
						child = new org.json.JSONObject();
						cur.put(p, child);
					}
					cur = child;
				}
			}
			cur.put(leafKey, value);
		}

	private String buildUrl(Endpoint ep, MonitorExecutionContext ctx) {
		String pattern = ep.getBaseUrl();
		if (pattern != null && ep.getBaseUrlParams() != null) {
			String[] params = ep.getBaseUrlParams().split(",");
			Object[] values = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				values[i] = ctx.getConfigString(params[i].trim());
			}
			// MessageFormat writes a null argument as "null" and treats single quotes in the base
			// URL as quoting. Path parameters below use "" for missing values instead.
			pattern = MessageFormat.format(pattern, values);
		}
		return pattern + resolveConfigPath(ep, ctx, ep.getPath());
	}

	private String buildUrl(Endpoint ep, MonitorExecutionContext ctx, Map<String, Object> row) {
		// Base URL same as config-level resolution
		String base = buildUrl(ep, ctx);
		// Replace {i} placeholders with row values
		String path = ep.getPath();
		String rowParams = ep.getRowParams();
		if (rowParams != null && !rowParams.trim().isEmpty()) {
			String[] params = rowParams.split(",");
			for (int i = 0; i < params.length; i++) {
				String key = params[i].trim();
				Object rv = (row != null ? row.get(key) : null);
				String val = rv != null ? String.valueOf(rv) : "";
				path = path.replace("{" + i + "}", val);
			}
		}
		// The config-resolved path is cut off the end of base, leaving the base URL, and the
		// row-resolved path is appended after its remaining pathParams and ${...} placeholders
		// are filled from config. Row values take precedence for an index used by both.
		// Example: "/jobs/{0}" becomes "/jobs/42" for a row value of 42.
		return base.substring(0, base.length() - resolveConfigPath(ep, ctx, ep.getPath()).length()) + resolveConfigPath(ep, ctx, path);
	}

	private String resolveConfigPath(Endpoint ep, MonitorExecutionContext ctx, String path) {
		String pathParams = ep.getPathParams();
		if (pathParams != null && !pathParams.trim().isEmpty()) {
			String[] params = pathParams.split(",");
			for (int i = 0; i < params.length; i++) {
				String cfgVal = ctx.getConfigString(params[i].trim());
				if (cfgVal == null) cfgVal = "";
				// Path parameters are positional: the first name in pathParams fills {0}, the
				// second {1}, and so on.
				path = path.replace("{" + i + "}", cfgVal);
			}
		}
		// Inline config replacement
		int safety = 0;
		// An unterminated "${" stops the replacement, and at most 50 placeholders are filled.
		while (path.contains("${") && safety < 50) {
			int start = path.indexOf("${");
			int end = path.indexOf('}', start + 2);
			if (end == -1) break;
			String key = path.substring(start + 2, end).trim();
			String val = ctx.getConfigString(key);
			if (val == null) val = "";
			path = path.substring(0, start) + val + path.substring(end + 1);
			safety++;
		}
		return path;
	}

	private JSONObject fetchEndpointJSONRow(String endpointName, BackupMonitorConnection connection, MonitorExecutionContext ctx, MonitorDefinition def, Map<String, Object> row) throws Exception {
		String logDetails = ctx.getConfigString("mt")+ "_" + ctx.getConfigString("mid");
		Endpoint ep = def.getEndpoints().get(endpointName);
		if (ep == null) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONRow: Monitor Type_ID:" + logDetails + " Endpoint not found:" + endpointName);
			return new JSONObject();
		}
		String url = buildUrl(ep, ctx, row);
		String method = ep.getMethod();
		EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONRow: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " method:" + method + " url:" + url);
		Response<String> resp;
		try {
			if ("POST".equalsIgnoreCase(method)) {
				// The payload does not depend on the row, and the response body is not checked for
				// tokens as it is in fetchEndpointJSON.
				resp = connection.postJsonResponse(url, buildPayload(ep, ctx), buildHeaders(ep, def, ctx));
			} else {
				resp = connection.getResponse(url, buildHeaders(ep, def, ctx));
			}
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK fetchEndpointJSONRow: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " Response status code:" + resp.getStatusCode());
		} catch (Exception e) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in fetchEndpointJSONRow API call: Monitor Type_ID:" + logDetails + " endpoint:" + endpointName + " url:" + url + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
			throw e;
		}
		JSONObject json = safeToJSONObject(resp.getBody());
		for (com.talrazo.probe.framework.model.ResponseHeader rh : ep.getResponseHeaders()) {
			if (rh.isUpdateDefaultApiAttributes()) {
				String headerVal = resp.getHeaderField(rh.getKey());
				if (headerVal != null) {
					String targetKey = rh.getUpdateDefaultApiAttributeKey();
					connection.setDefaultHeader(targetKey != null && !targetKey.isEmpty() ? targetKey : rh.getKey(), headerVal);
				}
			}
		}
		return json;
	}

	private Map<String, String> buildHeaders(Endpoint ep, MonitorDefinition def, MonitorExecutionContext ctx) {
		Map<String, String> headers = new LinkedHashMap<>();
		
		// Prepare headers from default attribs
		for (Header h : def.getDefaultApiAttributes().getHeaders()) {
			headers.put(h.getKey(), computeHeaderValue(h, ctx));
		}
		
		// Prepare headers from endpoint: override if contains
		for (Header h : ep.getHeaders()) {
			// HashMap keys are case-sensitive here. An endpoint header overrides a default header
			// only when the key's case matches exactly; otherwise both are sent.
			headers.put(h.getKey(), computeHeaderValue(h, ctx));
		}

		// Inline config replacement inside header values (e.g., ${token})
		for (Map.Entry<String, String> e : new ArrayList<>(headers.entrySet())) {
			// The order of steps matters here. "Basic {0}" is expanded only where
			// computeHeaderValue left {0} in place, i.e. the header has no valueParams. Next,
			// ${...} placeholders are filled. Last, a Basic value whose tail contains ':' is
			// encoded, so "Basic ${UserName}:${Password}" ends up encoded too.
			String key = e.getKey();
			String val = e.getValue();
			if (val == null) continue;
			// Replace "Basic {0}" with Base64 of UserName:Password
			if (val.contains("Basic {0}")) {
				String user = ctx.getConfigString("UserName");
				String pass = ctx.getConfigString("Password");
				// A missing UserName or Password is concatenated as the text "null".
				String concat = user + ":" + pass;
				String b64 = java.util.Base64.getEncoder().encodeToString(concat.getBytes(java.nio.charset.StandardCharsets.UTF_8));
				val = val.replace("Basic {0}", "Basic " + b64);
			}
			// Replace ${key} placeholders with config values
			int safety = 0;
			while (val.contains("${") && safety < 50) {
				int start = val.indexOf("${");
				int end = val.indexOf('}', start + 2);
				if (end == -1) break;
				String placeholder = val.substring(start + 2, end).trim();
				String cfgVal = ctx.getConfigString(placeholder);
				if (cfgVal == null) cfgVal = "";
				val = val.substring(0, start) + cfgVal + val.substring(end + 1);
				safety++;
			}
			// Base64-encode Authorization header if it contains raw "user:pass" after Basic
			if ("Authorization".equalsIgnoreCase(key) && val.startsWith("Basic ")) {
				String tail = val.substring("Basic ".length()).trim();
				// Only encode if seemingly plain (contains ':'), avoid double-encoding token-like strings
				if (tail.contains(":")) {
					String b64 = java.util.Base64.getEncoder().encodeToString(tail.getBytes(java.nio.charset.StandardCharsets.UTF_8));
					val = "Basic " + b64;
				}
			}
			headers.put(key, val);
		}
		// Login POST gets Content-Length: 0 unless already set
		if ("POST".equalsIgnoreCase(ep.getMethod()) && "login".equalsIgnoreCase(ep.getName())) {
			// The Content-Length default is added only for a POST endpoint named "login" (in any
			// case).
			headers.putIfAbsent("Content-Length", "0");
		}
		return headers;
	}

	private String computeHeaderValue(Header h, MonitorExecutionContext ctx) {
		String val = h.getValue();
		if (val == null) val = ""; // allow empty value
		String vp = h.getValueParams();
		if (vp != null && !vp.trim().isEmpty()) {
			String[] params = vp.split(",");
			for (int i = 0; i < params.length; i++) {
				String cfgVal = ctx.getConfigString(params[i].trim());
				if (cfgVal == null) cfgVal = "";
				// Every occurrence of {i} is replaced by the i-th valueParams config value, with
				// "" for missing ones.
				val = val.replace("{" + i + "}", cfgVal);
			}
		}
		return val;
	}

	// Update auth token or other default API attributes when a response body defines it
	private void updateAuthTokenIfNeeded(BackupMonitorConnection conn, Endpoint ep, JSONObject body) {
		try {
			if (ep == null || body == null) return;
			List<ResponseBody> bodies = ep.getResponseBodies();
			if (bodies == null || bodies.isEmpty()) return;

			for (ResponseBody rb : bodies) {
				if (!rb.isUpdateDefaultApiAttributes()) continue;
				// A key present at the top level of the body is read directly, which covers keys
				// that contain dots. Only otherwise is it treated as a nested path.
				String sourceKey = rb.getKey();
				if (sourceKey == null || sourceKey.trim().isEmpty()) continue;

				// Extract raw value from response (supports nested like token.value)
				Object raw = body.has(sourceKey) ? body.opt(sourceKey) : traverseNestedJSON(body, sourceKey, null);
				if (raw == null) continue;
				String val = String.valueOf(raw);
				// Target attribute key (fallback to source key)
				String targetKey = rb.getUpdateDefaultApiAttributeKey();
				if (targetKey == null || targetKey.trim().isEmpty()) targetKey = sourceKey;

				// Determine prefix to apply.
				// If explicit prefixSet is true honor provided prefix (may be empty string → no prefix applied).
				// Else, apply automatic logic based on Authorization header + Bearer auth semantics.
				String prefix = null;
				// An explicitly set prefix, even an empty one, disables the automatic "Bearer "
				// prefix. The automatic prefix applies only to the Authorization key on endpoints
				// with authType BearerToken.
				if (rb.isPrefixSet()) {
					prefix = rb.getPrefix(); // explicit (could be empty string)
				} else if ("Authorization".equalsIgnoreCase(targetKey) && "BearerToken".equalsIgnoreCase(ep.getAuthType())) {
					prefix = "Bearer "; // auto-prefix for bearer token auth endpoints
				}
				if (prefix != null && !prefix.isEmpty()) {
					// A value that already starts with the prefix, "Bearer " or "Basic " is not
					// prefixed again. Example: a token "abc" becomes "Bearer abc".
					if (!val.startsWith(prefix) && !val.startsWith("Bearer ") && !val.startsWith("Basic ")) {
						val = prefix + val;
					}
				}
				conn.setDefaultHeader(targetKey, val);
			// Diagnostic: log header assignment (masked partially)
			try {
				String masked = val.length() > 12 ? (val.substring(0,8) + "...(" + val.length() + " chars)") : "(short)";
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK updateAuthTokenIfNeeded: endpoint:" + ep.getName() + " set defaultHeader " + targetKey + "=" + masked + " (prefixUsed=\"" + (prefix==null?"<auto-none>":prefix) + "\")");
			} catch (Exception ignore) {
				EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK updateAuthTokenIfNeeded: diagnostic log failed: " + ignore.getMessage());
			}
			}
		} catch (Exception e) {
			EUMLog.log("VEEAM","GENERIC BACKUP FRAMEWORK Exception in updateAuthTokenIfNeeded: endpoint:" + (ep != null ? ep.getName() : "null") + " " + e.getMessage() + "\n" + Util.getStackTrace(e));
		}
	}

	/**
	 * Replace the [i] row-index token in a path with the concrete integer index so
	 * traversal can proceed deterministically per-row. If no placeholder exists
	 * return null (caller will fallback to original path).
	 */
	private String replaceRowIndexPlaceholder(String path, int index) {
		if (path == null) return null;
		// Only modify if pattern present
		if (!path.contains("[i]")) return null;
		// Every "[i]" in the path is replaced. Example: "items[i].name" with index 3 gives
		// "items[3].name".
		return path.replace("[i]", "[" + index + "]");
	}

	/**
	 * For wildcard arrays relative to CRT root, paths like disks[*].buffer
	 * have their first [*] segment stripped to get a root-relative path.
	 * Returns the path unchanged if it has no wildcard segment near the start.
	 */
	private String stripFirstWildcardSegment(String path) {
		if (path == null) return null;
		int wildcardPos = path.indexOf("[*].");
		if (wildcardPos == -1) return path; // unchanged (not a leading wildcard pattern)
		// Ensure wildcard segment is near start (simple heuristic)
		int firstDot = path.indexOf('.');
		// The segment is removed only if "[*]." starts within 4 chars after the first dot, and
		// everything before it is dropped too. Examples: "disks[*].buffer" becomes "buffer";
		// "ab.c[*].x" becomes "x"; "a.b.disks[*].x" is returned unchanged.
		if (firstDot != -1 && wildcardPos < firstDot + 5) { // segment weight small
			return path.substring(wildcardPos + 4); // remove segment and following '.' (prefix '[*].' length = 4)
		}
		return path;
	}

	/**
	 * If value of key is a Long seconds epoch (<= 11 digits) convert to milliseconds.
	 */
	private void multiplyEpochSeconds(Map<String, Object> map, String key) {
		Object v = map.get(key);
		if (v == null) return;
		try {
			long val = Long.parseLong(String.valueOf(v));
			// Up to 11 digits is read as seconds. A 10-digit value is multiplied by 1000, while a
			// 13-digit millisecond value, including TIME values already converted by
			// castBaseValue, is left as is. Non-numeric values are ignored.
			if (String.valueOf(val).length() <= 11) { // likely seconds
				map.put(key, val * 1000L);
			}
		} catch (NumberFormatException ignored) {}
	}

	/** Check if metric declares a 'count:all' derived value (empty metricValue). */
	private boolean hasCountAllDerived(Metric m) {
		// Any derived value with an empty metricValue counts here, whatever its operation.
		for (DerivedValue dv : m.getDerivedValues()) {
			if ((dv.getMetricValue() == null || dv.getMetricValue().isEmpty())) return true;
		}
		return false;
	}

	private Object zeroFor(Metric m) {
		if (m == null || m.getDatatype() == null) return 0L;
		switch (m.getDatatype().trim().toUpperCase(Locale.ROOT)) {
			case "INTEGER":
			case "INT": return 0;
			case "CHAR":
			case "STRING": return "";
			case "NUMBER":
			case "LONG":
			case "BIGINT":
			default: return 0L; // treat generic NUMBER as long by default
		}
	}

	private Object castNumeric(int size, Metric m) {
		if (m == null || m.getDatatype() == null) return (long) size;
		switch (m.getDatatype().trim().toUpperCase(Locale.ROOT)) {
			case "INTEGER":
			case "INT": return size;
			case "CHAR":
			case "STRING": return String.valueOf(size);
			default: return (long) size;
		}
	}

	private Object castBaseValue(Object value, Metric m) {
		if (m == null || m.getDatatype() == null) return value;
		String dt = m.getDatatype().trim().toUpperCase(Locale.ROOT);
		// A null value becomes the datatype's zero (0, 0L or ""); a TIME metric gets 0L. Without a
		// datatype the value passes through unchanged, null included.
		if (value == null) return zeroFor(m);
		switch (dt) {
			case "INTEGER":
			case "INT":
				// intValue truncates a decimal Number, e.g. 2.9 becomes 2. A decimal string fails
				// parseInt and becomes 0.
				if (value instanceof Number) return ((Number) value).intValue();
				try { return Integer.parseInt(String.valueOf(value)); } catch (NumberFormatException e) { return 0; }
			case "BIGINT":
			case "LONG":
				if (value instanceof Number) return ((Number) value).longValue();
				try { return Long.parseLong(String.valueOf(value)); } catch (NumberFormatException e) { return 0L; }
			case "TIME":
				return convertTime(value);
			case "CHAR":
			case "STRING":
				return String.valueOf(value);
			case "NUMBER":
			default:
				// Keep numeric objects as-is; strings left as strings unless explicitly CHAR
				return value;
		}
	}

	/**
	 * Convert various time formats into epoch milliseconds.
	 * Supported inputs:
	 *  - Numeric (int/long) epoch seconds or millis (digit count <=11 => seconds => ms)
	 *  - ISO-8601 instant strings
	 *  - Date strings with patterns like "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd'T'HH:mm:ss", optionally with " UTC" suffix
	 * If parsing fails returns 0.
	 */
	private Long convertTime(Object value) {
		if (value instanceof Number) {
			long v = ((Number) value).longValue();
			// The digit count ignores the sign, so a negative seconds value is also scaled by
			// 1000.
			if (String.valueOf(Math.abs(v)).length() <= 11) { // seconds heuristic
				return v * 1000L;
			}
			return v; // already millis
		}
		String s = String.valueOf(value).trim();
		if (s.isEmpty()) return 0L;
		// Pure digits fallback
		if (s.matches("\\d+")) {
			try {
				long v = Long.parseLong(s);
				return s.length() <= 11 ? v * 1000L : v;
			} catch (NumberFormatException ignored) { return 0L; }
		}
		// ISO-8601 with zone
		try {
			java.time.Instant inst = java.time.Instant.parse(s);
			return inst.toEpochMilli();
		} catch (java.time.format.DateTimeParseException e) {
			// Try generic date/time patterns
			String norm = s.endsWith(" UTC") ? s.substring(0, s.length() - 4) : s; // strip 'UTC'
			// These patterns are tried only when Instant.parse fails, and a trailing " UTC" is
			// stripped only for them. Patterns without an offset are read as UTC wall time. Input
			// that matches none of them yields 0 rather than an error.
			String[] patterns = new String[]{
					"yyyy-MM-dd'T'HH:mm:ss.SSSX",
					"yyyy-MM-dd'T'HH:mm:ssX",
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
					"yyyy-MM-dd'T'HH:mm:ss'Z'",
					"yyyy-MM-dd'T'HH:mm:ss.SSS",
					"yyyy-MM-dd'T'HH:mm:ss",
					"yyyy-MM-dd HH:mm:ss.SSS",
					"yyyy-MM-dd HH:mm:ss"
			};
			for (String p : patterns) {
				try {
					java.time.format.DateTimeFormatter fmt = java.time.format.DateTimeFormatter.ofPattern(p).withZone(java.time.ZoneOffset.UTC);
					// If pattern ends with X or Z treat as instant-like
					if (p.contains("X") || p.endsWith("'Z'")) {
						java.time.temporal.TemporalAccessor ta = fmt.parse(norm);
						java.time.Instant inst = java.time.Instant.from(ta);
						return inst.toEpochMilli();
					} else {
						java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(norm, fmt);
						java.time.Instant inst = ldt.toInstant(java.time.ZoneOffset.UTC);
						return inst.toEpochMilli();
					}
				} catch (Exception ignore) {
					// Continue with next pattern
				}
			}
		}
		return 0L;
	}

	/**
	 *  Evaluate metric template like '{0}.{2}' using named templateParams.
	 */
	private String evaluateTemplate(Metric m, Map<String, Object> currentRow, Map<String, Object> globalResult) {
		String tpl = m.getTemplate();
		if (tpl == null || tpl.isEmpty()) return null;
		String out = tpl;
		// Replace positional placeholders using templateParams names
		if (m.getTemplateParams() != null && !m.getTemplateParams().isEmpty()) {
			for (int i = 0; i < m.getTemplateParams().size(); i++) {
				String paramName = m.getTemplateParams().get(i);
				Object val = null;
				// A value from the current row wins over one from the result map. The result map
				// holds only the root and the units with a lower orderId, so parameters from later
				// units resolve to "".
				if (currentRow != null && currentRow.containsKey(paramName)) {
					val = currentRow.get(paramName);
				} else if (globalResult != null && globalResult.containsKey(paramName)) {
					val = globalResult.get(paramName);
				}
				if (val == null) val = "";
				out = out.replace("{" + i + "}", String.valueOf(val));
			}
		}
		// Inline ${name} replacement as well for robustness
		int safety = 0;
		// ${...} replacement rescans from the start after each substitution. A substituted value
		// that itself contains "${" is expanded again, up to 50 replacements in total.
		while (out.contains("${") && safety < 50) {
			int start = out.indexOf("${");
			int end = out.indexOf('}', start + 2);
			if (end == -1) break;
			String placeholder = out.substring(start + 2, end).trim();
			Object val = null;
			if (currentRow != null && currentRow.containsKey(placeholder)) {
				val = currentRow.get(placeholder);
			} else if (globalResult != null && globalResult.containsKey(placeholder)) {
				val = globalResult.get(placeholder);
			}
			if (val == null) val = "";
			out = out.substring(0, start) + String.valueOf(val) + out.substring(end + 1);
			safety++;
		}
		return out;
	}

	private String firstMetricPathSegment(List<Metric> metrics) {
		for (Metric m : metrics) {
			String path = m.getKeyToFetchFromResponse();
			if (path != null && !path.isEmpty()) {
				String normalized = path.replace(',', '.');
				String[] parts = normalized.split("\\.");
				if (parts.length > 0) return parts[0].replaceAll("\\[.*?\\]", "").trim();
			}
		}
		return null;
	}

	/**
	 * Wraps the given map without copying it. executeNode fills a LinkedHashMap, so keys keep
	 * insertion order.
	 */
	public static class GenericCollectionResult {
		private final Map<String, Object> data;
		public GenericCollectionResult(Map<String, Object> data) { this.data = data; }
		public Map<String, Object> getData() { return data; }
	}

	/**
	 * Helper to cast a value to boolean for conditional execution
	 */
	private boolean castToBoolean(Object value) {
		if (value == null) return false;
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		String strVal = String.valueOf(value).trim().toLowerCase();
		// Only "true" and "1" (in any case, after trimming) are true; every other string is false.
		return "true".equals(strVal) || "1".equals(strVal);
	}

	/**
	 * Apply per-row derivedValues (interpret, increment, incrementBy) to the current row map.
	 */
	private void applyPerRowDerivedValues(Metric metric, Object value, Map<String, Object> rowMap, Map<String, Metric> metricsByName) {
		if (metric.getDerivedValues().isEmpty()) return;
		if (value instanceof Collection) {
			for (Object elem : (Collection<?>) value) {
				String strElem = String.valueOf(elem);
				for (DerivedValue dv : metric.getDerivedValues()) {
					String operation = dv.getOperation();
					if (operation == null) continue;
					if ("interpret".equalsIgnoreCase(operation)) {
						if (strElem.equals(dv.getMetricValue())) {
							Object cast = castValueForMetric(dv.getValueToSet(), dv.getName(), metricsByName);
							rowMap.put(dv.getName(), cast);
						}
					} else if ("increment".equalsIgnoreCase(operation)) {
						// Per-row increment: increments by 1 for each element when rawValue matches (or metricValue empty)
						if (dv.getMetricValue() == null || dv.getMetricValue().isEmpty() || strElem.equals(dv.getMetricValue())) {
							// Counts start from whatever the row already holds, and a numeric
							// string is parsed first. Example: an empty metricValue with a
							// three-element collection adds 3 to the row counter.
							incrementRowCounter(dv.getName(), rowMap, metricsByName);
						}
					} else if ("incrementBy".equalsIgnoreCase(operation)) {
						// Per-row incrementBy: add the value directly to counter
						incrementRowCounterBy(dv.getName(), elem, rowMap, metricsByName);
					}
				}
			}
			return;
		}
		String strVal = String.valueOf(value);
		for (DerivedValue dv : metric.getDerivedValues()) {
			String operation = dv.getOperation();
			if (operation == null) continue;
			if ("interpret".equalsIgnoreCase(operation)) {
				if (strVal.equals(dv.getMetricValue())) {
					Object cast = castValueForMetric(dv.getValueToSet(), dv.getName(), metricsByName);
					rowMap.put(dv.getName(), cast);
				}
			} else if ("increment".equalsIgnoreCase(operation)) {
				// Per-row increment: increments by 1 when rawValue matches metricValue (or metricValue empty)
				if (dv.getMetricValue() == null || dv.getMetricValue().isEmpty() || strVal.equals(dv.getMetricValue())) {
					incrementRowCounter(dv.getName(), rowMap, metricsByName);
				}
			} else if ("incrementBy".equalsIgnoreCase(operation)) {
				// Per-row incrementBy: add the value directly to counter
				incrementRowCounterBy(dv.getName(), value, rowMap, metricsByName);
			}
		}
	}

	/**
	 * Per-row increment: increments the counter in the current row's map by 1.
	 */
	private void incrementRowCounter(String name, Map<String, Object> rowMap, Map<String, Metric> metricsByName) {
		Metric target = metricsByName.get(name);
		Object current = rowMap.get(name);
		long currentLong = 0L;
		if (current instanceof Number) {
			currentLong = ((Number) current).longValue();
		} else if (current != null) {
			try {
				currentLong = Long.parseLong(String.valueOf(current).trim());
			} catch (NumberFormatException ignored) {
				currentLong = 0L;
			}
		}
		long newVal = currentLong + 1L;
		if (target != null && target.getDatatype() != null) {
			switch (target.getDatatype().trim().toUpperCase(Locale.ROOT)) {
				case "INTEGER":
				case "INT":
					rowMap.put(name, (int) newVal);
					break;
				case "CHAR":
				case "STRING":
					rowMap.put(name, String.valueOf(newVal));
					break;
				case "BIGINT":
				case "LONG":
				case "NUMBER":
				default:
					rowMap.put(name, newVal);
			}
		} else {
			rowMap.put(name, newVal);
		}
	}

	/**
	 * Per-row incrementBy: adds the valueToAdd directly to the counter in the current row's map.
	 */
	private void incrementRowCounterBy(String name, Object valueToAdd, Map<String, Object> rowMap, Map<String, Metric> metricsByName) {
		long addVal = 0L;
		if (valueToAdd instanceof Number) {
			addVal = ((Number) valueToAdd).longValue();
		} else if (valueToAdd != null) {
			try {
				addVal = Long.parseLong(String.valueOf(valueToAdd).trim());
			} catch (NumberFormatException ignored) {
				// If cannot parse, treat as 0
			}
		}
		Metric target = metricsByName.get(name);
		Object current = rowMap.get(name);
		long currentLong = 0L;
		if (current instanceof Number) {
			currentLong = ((Number) current).longValue();
		} else if (current != null) {
			try {
				currentLong = Long.parseLong(String.valueOf(current).trim());
			} catch (NumberFormatException ignored) {
				currentLong = 0L;
			}
		}
		long newVal = currentLong + addVal;
		if (target != null && target.getDatatype() != null) {
			switch (target.getDatatype().trim().toUpperCase(Locale.ROOT)) {
				case "INTEGER":
				case "INT":
					rowMap.put(name, (int) newVal);
					break;
				case "CHAR":
				case "STRING":
					rowMap.put(name, String.valueOf(newVal));
					break;
				case "BIGINT":
				case "LONG":
				case "NUMBER":
				default:
					rowMap.put(name, newVal);
			}
		} else {
			rowMap.put(name, newVal);
		}
	}

	/**
	 * Schedule a one-time Zerto alerts collection for the monitor.
	 *
	 * @param monitorId The monitor ID
	 * @param config The monitor configuration
	 */
	private void checkAndScheduleZertoAlertsCollection(String monitorId, Hashtable<String, Object> config) {
		// Scheduling errors are logged and swallowed, so they never change the collection result.
		try {
			EUMLog.log("VEEAM",
					"Scheduling Zerto alerts collection for monitor: " + monitorId);
			ZertoAlertsCollector.scheduleOneTimeCollection(monitorId, config);
		} catch (Exception e) {
			EUMLog.log("VEEAM",
					"Error scheduling Zerto alerts collection for monitor: " + monitorId +
					", error: " + e.getMessage());
		}
	}

	/**
	 * Check if the monitor type corresponds to Zerto cloud endpoints (analytics / ZORG).
	 * These default to the Zerto Analytics hostname when none is configured.
	 */
	private boolean isZertoCloudMonitor(String mt) {
		// The match ignores case and covers exactly the two cloud types that default to the
		// Analytics host.
		if (mt == null) return false;
		String upper = mt.toUpperCase(java.util.Locale.ROOT);
		return "ZERTO_ANALYTICS".equals(upper) || "ZERTO_ZORG".equals(upper);
	}
}
