/*
 * Runs SQL against a local PostgreSQL database named OpManagerDB and returns the outcome as a JSON
 * string, and can replay a conf file of queries, appending each query and its JSON result to
 * Network_output.txt. executeDBQuery picks the credentials and the port, either from
 * database_params.conf through getSQLPort or from Migration state. It routes a statement by its
 * leading keyword either to executeUpdate or to paged reads in getQueryOutput, runs any batch, and
 * turns the collected map into JSON with mapToJSON. Every file path is built from getConfHome,
 * which depends on the working directory and PluginModules.conf.
 */
package com.talrazo.probe.network.diagnostics;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.network.datacollection.CommandExecutor;
import com.talrazo.probe.network.datacollection.NetUtils;
import com.talrazo.probe.network.migration.Migration;
import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpManagerUtil {
    
    /**
     * Same text as the prefix written literally into getQueryOutput's log lines.
     */
    public static final String LOG_PREFIX = "[OpManagerUtil Query]: ";

    /**
     * With exactly one argument, appends that query and then its JSON result to the output file;
     * with any other argument count it replays Network_InsertQueries.conf instead.
     */
    public static void main(String[] args) throws InterruptedException {
    	if(args.length == 1) {
    		writeoutputtoFile(args[0]);
    		writeoutputtoFile(executeDBQuery(args[0], null));
    	}
    	else {
    			processInsertQueriesConf();
    	}
	}
    
    /**
     * Executes the given SQL query and its return values are
     * populated and send back in JSON format.
     *
     * @param query the sql query to be executed
     *
     * @return String as JSON
     */
	public static String executeDBQuery(String query, List<String> batchQuery) {
		return executeDBQuery(query, batchQuery,false);
	}

	public static String executeDBQuery(String query, List<String> batchQuery, boolean isMigration) {
		// A limitOffset of -1 turns paging off: appendOffSetLimitToQuery leaves the query
		// unchanged and getQueryOutput's loop runs once.
		return executeDBQuery(query, batchQuery, isMigration, -1);
	}

    /**
     * The result map holds "data" (rows, a success message or an exception message), "columnNames"
     * for reads and "recordsAffected" for batches. Any exception, including a failed connection,
     * is reported under "data" instead of being thrown.
     */
    public static String executeDBQuery(String query, List<String> batchQuery, boolean isMigration, int limitOffset) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        @SuppressWarnings("rawtypes")
        Map toRet = new LinkedHashMap();
        
        try {
	        String jdbcUrl = "", username = "", password = "";
	        try { Class.forName("org.postgresql.Driver"); } catch (Exception ed) {ed.printStackTrace();}
	        
	        // When this flag is set, decrypt() is called first if isPostgresFetched is false, and
	        // only then are the holder's username and password read.
	        if (NetworkObjectHolder.is_OPM_Version_126) {
	           jdbcUrl = "jdbc:postgresql://127.0.0.1:"+ getSQLPort() + "/OpManagerDB";
	           if (!NetworkObjectHolder.isPostgresFetched) {
					CommandExecutor executor = NetUtils.getCommandObject();
					executor.decrypt();
				}
	           username = NetworkObjectHolder.postgresUsername;
	           password = NetworkObjectHolder.postgresPassword;
	        } else {
	            jdbcUrl = "jdbc:postgresql://localhost:"+ getSQLPort() + "/OpManagerDB";
	            username = "postgres";
	            password ="postgres";
	        }
	        // Migration uses its own credentials, decrypted once when missing, and its own port.
	        // The port it stops on stays in Migration.pgSQLPort, so the next call starts there. If
	        // all ten attempts fail, conn stays null, createStatement throws, and the catch below
	        // reports that exception.
	        if (isMigration) {
	        	if (Migration.postgresUsername == null || Migration.postgresPassword == null) {
	        		Migration.decryptDbCred();
	        	}
	        	username = Migration.postgresUsername;
	           	password = Migration.postgresPassword;
				// Try up to 10 ports, wrapping from 13316 back to 13306
				for (int i = 0; i<10; i++) {
					jdbcUrl = "jdbc:postgresql://127.0.0.1:" + Migration.pgSQLPort + "/OpManagerDB";
					try {
						conn = DriverManager.getConnection(jdbcUrl, username, password);
						break;
					} catch (Exception e) {
						e.printStackTrace();
						Migration.pgSQLPort = Migration.pgSQLPort == 13316 ? 13306 :++Migration.pgSQLPort;
					}
				}
	        } else {
	           conn = DriverManager.getConnection(jdbcUrl, username, password);
	        }
            stmt = conn.createStatement();

            // Matching is case-sensitive and anchored at index 0 for every keyword except "show
            // databases". So "UPDATE t ..." or a query with a leading space takes the read path
            // through getQueryOutput.
            if (query != null) {
				if (query.indexOf("update ") == 0 || query.contains("show databases")|| query.indexOf("drop ") == 0
                        || query.indexOf("delete ") == 0 || query.indexOf("insert ") == 0 || query.indexOf("alter ") == 0
                        || query.indexOf("create ") == 0 ) {
                    stmt.executeUpdate(query);
                    @SuppressWarnings("rawtypes")
                    List toAdd = new ArrayList();
                    // The update path reports only this fixed message, not a row count.
                    toRet.put("data", "Query executed successfully");
                } else {
					toRet = getQueryOutput(stmt, query,limitOffset);
                }
            }
           
            // The batch runs on the same statement after any single query, and its "data" message
            // overwrites the single query's result.
            if (batchQuery != null) {
	           for (String singleQuery : batchQuery) {
	        	   stmt.addBatch(singleQuery);
	           }
	           int[] recordsAffected = stmt.executeBatch();
	           toRet.put("recordsAffected", recordsAffected);
	           toRet.put("data", "Query executed successfully");
	           stmt.clearBatch();
            }
        }
        catch(Exception e) {
            toRet.put("data", e.getMessage());
        }
        finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            }
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        return mapToJSON(toRet);
    }

	/**
	 * Pages through the rows with LIMIT/OFFSET, with the page size capped at 5000. Example: with a
	 * limit of 1000 and 2500 matching rows, the pages hold 1000, 1000 and 500 rows, and the short
	 * third page ends the loop. The cap of 200 iterations bounds the rows read.
	 */
	private static Map getQueryOutput(Statement stmt, String originalQuery, int limitOffset) {

		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		Map<String, Object> retMap = new HashMap<String, Object>();
		int iteration =0;
		List<Properties> allRows = new ArrayList<Properties>();
		List<String> colNameList = new ArrayList<>();
		String query;
		limitOffset = Integer.min(limitOffset, 5000);
		List<Properties> dataProps;
    	long startTime = System.currentTimeMillis();
		try {
		do {
			iteration++;
			query=appendOffSetLimitToQuery(originalQuery, iteration, limitOffset);
			EUMLog.log( "ASMLOG","[OpManagerUtil Query]: iteration: "+iteration +" | limitOffset: "+limitOffset +" | query: "+query);
			rs = stmt.executeQuery(query);
			rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			dataProps = new ArrayList<Properties>();
			while (rs.next()) {
				Properties prop = new Properties();
				for(int i=1; i <= columnCount; i++) {
					// Row keys are lowercased column names and values are strings, with SQL NULL
					// stored as "NA". If two columns share a name, the later one overwrites the
					// earlier in the Properties.
					if(rs.getObject(i) != null){
						prop.put(rsmd.getColumnName(i).toLowerCase(), rs.getString(i));
					}else {
						prop.put(rsmd.getColumnName(i).toLowerCase(), "NA"); //will avoid null values
					}
				}
				dataProps.add(prop);
			}
			// Column names are taken once, from the first page, and keep their original case,
			// unlike the row keys.
			if(colNameList.isEmpty()) {
				for(int i=1; i <= columnCount; i++) {
					colNameList.add(rsmd.getColumnName(i));
				}
			}
			EUMLog.log( "ASMLOG","[OpManagerUtil Query]:  Query output : "+dataProps );
			allRows.addAll(dataProps); 	
		}while(dataProps.size() >= limitOffset && limitOffset > 0 && iteration < 200);

			EUMLog.log( "ASMLOG","[OpManagerUtil Query]:  Query Time : "+(System.currentTimeMillis() - startTime) );
		} catch(Exception ex) {
			ex.printStackTrace();
			retMap.put("data", ex.getMessage());
		} finally {
			// After an exception "data" holds its message, as executeDBQuery reports other
			// failures; the rows fetched before the failing page are not returned.
			retMap.putIfAbsent("data", allRows);
			// Always set, so a read that fails on its first page returns an empty list here.
			retMap.put("columnNames", colNameList);
			try {if (rs != null) rs.close();} catch(Exception e) {}
		}
		return retMap;
	}
    
    
	/**
	 * Example: iteration 3 with limitOffset 500 appends " LIMIT 500 OFFSET 1000". The text is
	 * appended raw, so the query must end where a LIMIT clause can follow. A limitOffset of zero
	 * or less returns the query unchanged.
	 */
	public static String appendOffSetLimitToQuery(String query, int iteration, int limitOffset) {
		
		if(limitOffset > 0) {
			query = query + " LIMIT " + limitOffset + " OFFSET " + (iteration - 1) * limitOffset;
		}
		return query;
	}
		
	
	/**
	 * Deletes the previous output first, so the file holds only this run. Each line of the conf is
	 * run as one query. The conf is deleted only after every line is processed; an exception
	 * before that leaves it in place. Returns the JSON of the last line, or the not-present
	 * message.
	 */
	public static String processInsertQueriesConf() {
		
		BufferedReader qryReader;
		String output = "";
		
		try {
			// These paths go up one level from getConfHome into conf, unlike getSQLPort, which
			// reads getConfHome/conf directly.
			File queryOutput =new File(getConfHome() +File.separator+".."+File.separator+"conf"+File.separator+"Network_output.txt");
			if(queryOutput.exists()){
				queryOutput.delete();
			}
			File queriesConf =new File(getConfHome() +File.separator+".."+File.separator+"conf"+File.separator+"Network_InsertQueries.conf");
			if(queriesConf.exists()){
				qryReader =new BufferedReader(new FileReader(queriesConf));
			
				String query = null;
				while ((query = qryReader.readLine()) != null) {
					writeoutputtoFile(query);
					output = executeDBQuery(query, null);
					writeoutputtoFile(output);
				}
				qryReader.close();
				queriesConf.delete();
			} else {
				output = "Network_InsertQueries.conf file is not Present";
				writeoutputtoFile("OpManagerUtil  Network_InsertQueries.conf file is not Present");
			}
			
		}
		catch (Exception e) {
        	e.printStackTrace();
		}
		return output;
		
	}
	/**
	 * Opens in append mode as UTF-8 and writes one line per call. An IOException is printed, not
	 * thrown.
	 */
	private static void writeoutputtoFile( String data) {
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
			new FileOutputStream(getConfHome() +File.separator+".."+File.separator+"conf"+File.separator+"Network_output.txt",true), StandardCharsets.UTF_8))) {
			writer.write(data+"\n");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
     * Converts the Map to JSON String
     *
     * @param map   map on which json is populated
     *
     * @return JSON as String
     */
	private static String mapToJSON(Map<Object, Object> map){
        JSONObject jsonObj = mapToJSONObject(map);
        return jsonObj.toString();
    }
    
    /**
     * Nested Maps and Lists are converted recursively, and a Properties row counts as a Map. Keys
     * become strings through String.valueOf, and a value that put rejects is skipped after
     * printing the error.
     */
    private static JSONObject mapToJSONObject(Map<Object, Object> map){
        
        JSONObject jsonObj = new JSONObject();
        
        int mapSize = map.size();
    
        for (Object key : map.keySet()) 
        {
            Object value = map.get(key);
            if(value instanceof Map){
                @SuppressWarnings("unchecked")
                Map<Object, Object> mapValue = (Map<Object, Object>) value;
                value = mapToJSONObject(mapValue);
            }else if(value instanceof List){
                value = listToJSONArray((List)value);
            }
            try{
                jsonObj.put(String.valueOf(key), value);
            }catch(Exception e){
				e.printStackTrace();
            }
        }
        return jsonObj;
    }

    /**
     * Mirrors mapToJSONObject, so lists and maps nested at any depth, in either order, become
     * JSONArray and JSONObject.
     */
    private static JSONArray listToJSONArray(List list){
        
        JSONArray jsonArr = new JSONArray();
        
        int arrLength = list.size();
        
        for(int i = 0; i < arrLength; i++){
            Object value = list.get(i);
            if(value instanceof List){
                value = listToJSONArray((List)value);
            }else if(value instanceof Map){
                @SuppressWarnings("unchecked")
                Map<Object, Object> mapValue = (Map<Object, Object>) value;
                value = mapToJSONObject(mapValue);
            }
            jsonArr.put(value);
        }
        
        return jsonArr;
    }

	private static int getSQLPort() {
		int pgsqlPort = 13306;
		try {
			Properties prop = new Properties();
			prop.load(new FileInputStream(new File(getConfHome() + File.separator + "conf" + File.separator + "database_params.conf")));
			Pattern pat = Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)");
			String patstr = "url=" + prop.getProperty("url");
			Matcher mat = pat.matcher(patstr);
			if(mat.matches()) {
				pgsqlPort = Integer.parseInt(mat.group(3));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return pgsqlPort;
	}
    
    /**
     * A working directory ending in "bin" resolves to its parent; any other directory resolves to
     * the subfolder named by OPM.homeDir in PluginModules.conf.
     */
    public static String getConfHome() {
    	String propsFilePath = System.getProperty("user.dir");
		if(propsFilePath.endsWith("bin")) {
			propsFilePath = propsFilePath + File.separator + ".." ;
		}
		else {
			propsFilePath = propsFilePath + File.separator + readPluginFolderName() ;
		}
    	return propsFilePath;
    }
    
	public static String readPluginFolderName() {
		Properties props = readProperties(System.getProperty("user.dir") + File.separator + "conf" + File.separator + "PluginModules.conf");
		return props.getProperty("OPM.homeDir");
	}
	
    /**
     * A null path or a missing file gives empty Properties, and a load error is printed. The
     * stream is closed in finally either way.
     */
    private static Properties readProperties(String propFile) {
    	FileInputStream fis = null;
    	Properties prop = new Properties();
    	try {
    		if(propFile != null) {
    			File fil = new File(propFile);
    			if(fil.exists()) {
    				fis = new FileInputStream(new File(propFile));
					prop.load(fis);
    			}
    		}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try{if(fis != null) fis.close();} catch(Exception e) {e.printStackTrace();}
		}
    	return prop;
    }


}
