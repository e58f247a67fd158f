/*
 * Turns SNMP walks of the host storage table, given as JSON mapping full OID to value, into RAM
 * and fixed-disk figures. The constructor does all the work at once. parseTableJson splits each
 * OID into a column name and a row index and fills a Guava table. calculateDiskAndMemory computes
 * used and total bytes per row, fills maps keyed by description and writes totals and percentages
 * into summaryJson. calculateMemoryUtilFromProcessPerf sums a second JSON's values, and getResult
 * returns all four parts. summaryJson and out are static, so every instance and main share them.
 */
package com.talrazo.probe.network.diagnostics;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HrStorageTableMemoryDiskCalculator
{
    /**
     * Maps a column OID prefix to the name used as the column key; entries whose prefix is not
     * here are dropped.
     */
    private static final Map<String, String> HR_STORAGE_OIDS = getHrStorageOids();

    private static Map<String, String> getHrStorageOids()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put(".1.3.6.1.2.1.25.2.3.1.1", "Index");
        map.put(".1.3.6.1.2.1.25.2.3.1.2", "Type");
        map.put(".1.3.6.1.2.1.25.2.3.1.3", "Descr");
        map.put(".1.3.6.1.2.1.25.2.3.1.4", "AllocUnits");
        map.put(".1.3.6.1.2.1.25.2.3.1.5", "TotalSize");
        map.put(".1.3.6.1.2.1.25.2.3.1.6", "Used");
        return map;
    }

    /**
     * Maps a storage type value to the name stored in the Type column; only RAM and FixedDisk rows
     * feed the totals.
     */
    private static final Map<String, String> HR_STORAGE_TYPES = getHrStorageTypes();

    private static Map<String, String> getHrStorageTypes()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put(".1.3.6.1.2.1.25.2.1.1", "Other");
        map.put(".1.3.6.1.2.1.25.2.1.2", "RAM");
        map.put(".1.3.6.1.2.1.25.2.1.3", "VirtualMemory");
        map.put(".1.3.6.1.2.1.25.2.1.4", "FixedDisk");
        map.put(".1.3.6.1.2.1.25.2.1.5", "RemovableDisk");
        map.put(".1.3.6.1.2.1.25.2.1.6", "Floppy");
        map.put(".1.3.6.1.2.1.25.2.1.7", "CompactDisk");
        map.put(".1.3.6.1.2.1.25.2.1.8", "RAMDisk");
        map.put(".1.3.6.1.2.1.25.2.1.9", "FlashMemory");
        map.put(".1.3.6.1.2.1.25.2.1.10", "NetworkDisk");
        return map;
    }

    /**
     * Shared by all instances and main; each calculation overwrites the same keys of this one
     * object.
     */
    private static JSONObject summaryJson = new JSONObject();

    public JSONObject getResult()
    {
        return result;
    }

    private JSONObject result = new JSONObject();

    private String hrStorageJsonString, hrPerfMemJsonString;

    public HrStorageTableMemoryDiskCalculator(String hrStorageJsonString, String hrPerfMemJsonString)
    {
        this.hrStorageJsonString = hrStorageJsonString;
        this.hrPerfMemJsonString = hrPerfMemJsonString;
        // All parsing runs here, so invalid JSON in either string makes the constructor throw.
        calculateHrStorageData();
    }

    private void calculateHrStorageData()
    {
        JSONObject hrStorageTableJson = new JSONObject(hrStorageJsonString);
        JSONObject hrPerfMemTableJson = new JSONObject(hrPerfMemJsonString);
        Table<String, String, String> resultTable = parseTableJson(hrStorageTableJson);
        result.put("HR_STORAGE", calculateDiskAndMemory(resultTable));
        result.put("HR_PERF_MEM", calculateMemoryUtilFromProcessPerf(hrPerfMemTableJson));
        result.put("SUMMARY", summaryJson);
        result.put("TABLE", resultTable);
    }

    private static PrintStream out = System.out;

    /**
     * Checks only the storage part from the command line: one JSON argument in, then it prints the
     * table, the per-description maps and the summary, without the perf-memory sum.
     */
    public static void main(String[] args) throws JSONException
    {
        if (args.length == 1)
        {
            final String HR_STORAGE_JSONSTRING = args[0];
            JSONObject hrStorageTableJson = new JSONObject(HR_STORAGE_JSONSTRING);
            Table<String, String, String> resultTable = parseTableJson(hrStorageTableJson);
            JSONObject resultJson = calculateDiskAndMemory(resultTable);
            out.println(resultTable);
            out.println(resultJson.toString(2));
            out.println(summaryJson.toString(2));
        }
        else
        {
            out.println("Kindly provide proper argument. Usage script.sh {\".1.3.6\":\"x\"}");
        }
    }

    /**
     * Parses given JSON {".1.3.6.1.2.1.25.2.3.1.1.1":1,".1.3.6.1.2.1.25.2.3.1.1.2":2}
     * into a table whose row key is the trailing index (e.g. ".1") and whose column key is
     * the readable column name of the OID prefix (e.g. ".1.3.6.1.2.1.25.2.3.1.1" as "Index").
     * @param hrStorageTableJson OID to value JSON of the hrStorage table
     * @return table of index, column name and value
     */
    private static Table<String, String, String> parseTableJson(JSONObject hrStorageTableJson)
    {
        Table<String, String, String> resultTable = HashBasedTable.create();
        hrStorageTableJson.keys().forEachRemaining(key->
        {
            try
            {
                String oid = key.toString();
                // Splits at the last dot, so ".1.3.6.1.2.1.25.2.3.1.4.3" gives the AllocUnits
                // prefix and row index ".3", with the leading dot kept in the index.
                int lastIndex = oid.lastIndexOf(".");
                String actualOid = oid.substring(0, lastIndex);
                String index = oid.substring(lastIndex);
                // An unknown prefix gives null, the equals call below then throws, and the catch
                // logs the entry and drops it.
                String columnName = HR_STORAGE_OIDS.get(actualOid);
                String value = hrStorageTableJson.getString(oid);
                //Replace special values with more readable form
                if (columnName.equals("Type"))
                {
                    // An unknown type value becomes null, which a Guava table refuses to store, so
                    // that row gets no Type and is skipped later.
                    value = HR_STORAGE_TYPES.get(value);
                }
                resultTable.put(index, columnName, value);
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        });
        return resultTable;
    }

    private static JSONObject calculateMemoryUtilFromProcessPerf(JSONObject perfMemoryJson) throws JSONException
    {
        JSONObject retJson = new JSONObject();
        List<Long> list = new ArrayList<>();
        perfMemoryJson.keys().forEachRemaining(key->
        {
            try
            {
                // Each value is read as a long and summed; a value that fails is printed and left
                // out, and an empty object gives 0. For example, {"a":100,"b":250} gives 350.
                list.add(perfMemoryJson.getLong(key.toString()));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        });
        retJson.put("Memory_Used_Perf", list.stream().mapToLong(Long::longValue).sum());
        return retJson;
    }

    // TODO confirm with Tracing or Executing whether it has mountpoint component
    private static JSONObject calculateDiskAndMemory(Table<String, String, String> resultTable) throws JSONException
    {
        JSONObject json = new JSONObject();
        HashMap<String, Long> usedRamMap = new HashMap<>();
        HashMap<String, Long> totalRamMap = new HashMap<>();
        HashMap<String, Long> usedDiskMap = new HashMap<>();
        HashMap<String, Long> totalDiskMap = new HashMap<>();

        resultTable.rowMap().forEach((index, columnValueMap)->
        {
            String type = columnValueMap.get("Type");
            // A missing or non-numeric AllocUnits becomes 0, which makes every byte figure in that
            // row 0.
            long allocUnits = parseLongOrGetDefault(columnValueMap.get("AllocUnits"), 0L, columnValueMap);
            String desc = columnValueMap.get("Descr");

            // Rows lacking Type or Descr are printed and kept out of every map.
            if (null == type || null == desc)
            {
                out.println("MISSING ATTRIBUTE IN A ROW: " + columnValueMap);
                return;
            }

            // RAM
            if (type.equals("RAM"))
            {
                // Bytes are units times count, so AllocUnits 4096 and Used 262144 give 1073741824;
                // the new columns are written through the row view into resultTable.
                long ramUsedInThisNode = allocUnits * parseLongOrGetDefault(columnValueMap.get("Used"), 0L, columnValueMap);
                long ramTotalInThisNode = allocUnits * parseLongOrGetDefault(columnValueMap.get("TotalSize"), 0L, columnValueMap);
                columnValueMap.put("Used_RAM", String.valueOf(ramUsedInThisNode));
                columnValueMap.put("Total_RAM", String.valueOf(ramTotalInThisNode));
                // Keyed by Descr, so when two rows share a description only one of them is kept
                // and counted in the summary.
                usedRamMap.put(desc, ramUsedInThisNode);
                totalRamMap.put(desc, ramTotalInThisNode);
            }
            // DISK
            else if (type.equals("FixedDisk"))
            {
                long diskUsedInThisNode = allocUnits * parseLongOrGetDefault(columnValueMap.get("Used"), 0L, columnValueMap);
                long diskTotalInThisNode = allocUnits * parseLongOrGetDefault(columnValueMap.get("TotalSize"), 0L, columnValueMap);
                columnValueMap.put("Used_Disk", String.valueOf(diskUsedInThisNode));
                columnValueMap.put("Total_Disk", String.valueOf(diskTotalInThisNode));
                usedDiskMap.put(desc, diskUsedInThisNode);
                totalDiskMap.put(desc, diskTotalInThisNode);
            }
            else
            {
                resultTable.remove(index, columnValueMap);
            }
        });

        json.put("usedRamMap", usedRamMap);
        json.put("totalRamMap", totalRamMap);
        json.put("usedDiskMap", usedDiskMap);
        json.put("totalDiskMap", totalDiskMap);

        printIndividualDiskUtil(usedDiskMap, totalDiskMap);

        // RAM Util
        Double usedRamSize = usedRamMap.values().stream().mapToDouble(Double::valueOf).sum() / (1024 * 1024 * 1024);
        Double totalRamSize = totalRamMap.values().stream().mapToDouble(Double::valueOf).sum() / (1024 * 1024 * 1024);
        summaryJson.put("Used RAM Size", usedRamSize);
        // Free is total minus used, so used 2.0 and total 8.0 give a free value of 6.0 and a
        // Memory Util of 25.0.
        summaryJson.put("Free RAM Size", totalRamSize - usedRamSize);
        summaryJson.put("Total RAM Size", totalRamSize);
        // With no RAM rows, or a total of 0, the util is 0. The same applies to Disk Util.
        summaryJson.put("Memory Util", totalRamSize == 0 ? 0 : usedRamSize * 100 / totalRamSize);

        // Disk Util
        Double usedDiskSize = usedDiskMap.values().stream().mapToDouble(Double::valueOf).sum() / (1024 * 1024 * 1024);
        Double totalDiskSize = totalDiskMap.values().stream().mapToDouble(Double::valueOf).sum() / (1024 * 1024 * 1024);
        summaryJson.put("Used Disk Size", usedDiskSize);
        summaryJson.put("Free Disk Size", totalDiskSize - usedDiskSize);
        summaryJson.put("Total Disk Size", totalDiskSize);
        summaryJson.put("Disk Util", totalDiskSize == 0 ? 0 : usedDiskSize * 100 / totalDiskSize);

        return json;
    }

    /**
     * A null or non-numeric value makes parseLong throw; the row is printed and the default is
     * returned, so a row missing several columns is printed several times.
     */
    private static long parseLongOrGetDefault(String val, Long defaultVal, Map<String, String> map)
    {
        long result;
        try
        {
            result = Long.parseLong(val);
        }
        catch (Exception ex)
        {
            out.println("MISSING ATTRIBUTE IN A ROW: " + map);
            result = defaultVal;
        }
        return result;
    }

    private static void printIndividualDiskUtil(Map<String, Long> usedDiskMap, Map<String, Long> totalDiskMap)
    {
        Map<String, Double> individualDiskUtil = new HashMap<>();
        totalDiskMap.forEach((key, val)->
        {
            double totalDisk = val.longValue();
            // Each disk description goes into both maps together, so this get finds a value;
            // because the division is on doubles, a total of 0 gives NaN or Infinity rather than
            // an exception.
            double usedDisk = usedDiskMap.get(key).longValue();
            double usedUtil = usedDisk / totalDisk * 100;
            individualDiskUtil.put(key, usedUtil);
        });
        out.println(individualDiskUtil);
    }
}
