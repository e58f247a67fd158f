/*
 * Holds one data-collection table definition read from JSON: a table name template, a select query
 * with $NAME$ placeholders, interface id columns and a condition object. The constructor scans the
 * query once to record its distinct placeholders. getQueryString then fills every recorded
 * placeholder from a caller map, and getTableName fills the $DATASPACE$ placeholder.
 */
package com.talrazo.probe.netflow.config.dc;

import com.talrazo.probe.netflow.util.NetflowLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class NetflowDCTableConfig {

	/**
	 * Matches placeholders of uppercase letters and underscores between dollar signs, such as
	 * $DATASPACE$; lowercase or digits inside break the match.
	 */
	private static final String KEY_REGEX = "\\$[A-Z_]+\\$";
	private static final Pattern KEY_PATTERN = Pattern.compile(KEY_REGEX);
	
	String moduleName = null;
	String dataType = null;
	String tableNameSyntax = null;
	String selectQuery = null;
	List<String> interfaceIdColumns = null;
	JSONObject condition = null;
	Matcher queryPatternMatcher = null;
	HashSet<String> queryKeys = null;

	public NetflowDCTableConfig(JSONObject dcTableConfig) {

		this.moduleName = dcTableConfig.optString("module_name");
		this.dataType = dcTableConfig.optString("data_type");
		this.tableNameSyntax = dcTableConfig.optString("table_name_syntax");
		this.selectQuery = dcTableConfig.optString("select_query");
		// A comma-separated value such as "a,b" becomes ["a","b"]; spaces around the commas are
		// kept.
		this.interfaceIdColumns = Arrays.asList(dcTableConfig.optString("interface_id_column").split(","));
		this.condition = dcTableConfig.optJSONObject("condtition");
		
		this.queryKeys = new HashSet<String>();
		// Each found placeholder is stored once, so a token used twice in the query is a single
		// key, and String.replace later swaps all its occurrences.
		this.queryPatternMatcher = NetflowDCTableConfig.KEY_PATTERN.matcher(this.selectQuery);
		while(queryPatternMatcher.find()) {
			this.queryKeys.add(queryPatternMatcher.group(0));
		}
	}

	/**
	 * Every occurrence of $DATASPACE$ is replaced; a template without it is returned unchanged.
	 */
	public String getTableName(String dataSpace) {
		return this.tableNameSyntax.replace("$DATASPACE$",dataSpace);
	}
	
	/**
	 * The map keys must include the dollar signs: "select * from $T$ where id=$ID$" with
	 * {"$T$":"t1","$ID$":"5"} gives "select * from t1 where id=5". If any placeholder has no
	 * entry, the error is logged and null is returned instead of a partial query.
	 */
	public String getQueryString(HashMap<String,String> queryParams) {
		String queryString = this.selectQuery;		
		try {
			for(String key : this.queryKeys) {
				if(queryParams.containsKey(key)) {
					queryString = queryString.replace(key, queryParams.get(key));
				}else {
					throw new Exception("Parameter not Found : "+key);
				}
			}
		}catch(Exception e) {
			NetflowLogger.log("[NetflowDCTableConfig] : Exception in NetflowDCTableConfig::getQueryString : "+queryParams, e);
			queryString = null;
		}
		return queryString;
	}

	/**
	 * @return the moduleName
	 */
	public String getModuleName() {
		return moduleName;
	}
	
	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @return the condtition
	 */
	public JSONObject getCondition() {
		return condition;
	}
	/**
	 * @return the interfaceIdColumns
	 */
	public List<String> getInterfaceIdColumns() {
		return interfaceIdColumns;
	}
	
	public HashSet<String> getQueryKeys() {
		return this.queryKeys;
	}
}
