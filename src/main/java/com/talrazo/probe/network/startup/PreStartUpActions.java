/*
 * Adjusts configuration files before the network module starts. In order, it raises the ping retry
 * counts in the ping properties file, forces md5 authentication in the PostgreSQL host-based
 * authentication file, and then calls NCMUtil to update its properties. The pg_hba step skips a
 * missing file, and the ping step skips when no content is read.
 */
package com.talrazo.probe.network.startup;

import com.manageengine.eum.util.EUMLog;
import com.talrazo.probe.ncm.util.NCMUtil;
import com.talrazo.probe.network.datacollection.FilePathConstants;
import com.talrazo.probe.network.datacollection.NetUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PreStartUpActions {
    public static void doPreStartUpActions() {
        EUMLog.log("NETWORK", "[Net Utils] : Performing Pre StartUp Actions");
        updatePingProperties();
        updatePgsqlConf();
        NCMUtil.updateProperties();
        EUMLog.log("NETWORK", "[Net Utils] : Completed Pre StartUp Actions");
    }

    /**
     * Sets the authentication method of every rule line to md5. Comment lines and blank lines are kept
     * unchanged.
     */
    private static void updatePgsqlConf() {
        // Set for every rule line, even one already using md5, so the file is rewritten whenever
        // it holds any rule.
        boolean isFileChanged = false;
        EUMLog.log("NETWORK", "[Net Utils] : Checking for " + FilePathConstants.postgresHbaFilePath);
        File f = new File(FilePathConstants.postgresHbaFilePath);
        if(!f.exists()) {
            EUMLog.log("NETWORK", "[Net Utils] : " + FilePathConstants.postgresHbaFilePath + " doesnot exist.");
            return;
        }
        try {
            EUMLog.log("NETWORK", "[Net Utils] : " + FilePathConstants.postgresHbaFilePath + " exists.");

            List<String> lines = Files.readAllLines(Paths.get(FilePathConstants.postgresHbaFilePath));
            List<String> modifiedLines = new ArrayList<>();

            for (String line : lines) {
                String trimmedLine = line.trim();
                if (trimmedLine.startsWith("#") || trimmedLine.isEmpty()) {
                    modifiedLines.add(line);
                    continue;
                }

                // Force the authentication method (last column before any name=value options) to md5
                String[] parts = line.trim().split("\\s+");
                int methodIndex = parts.length - 1;
                while (methodIndex > 0 && parts[methodIndex].contains("=")) {
                    methodIndex--;
                }
                if (parts.length > 0 && !parts[methodIndex].equalsIgnoreCase("md5")) {
                    parts[methodIndex] = "md5";
                }
                // Columns are rejoined with single tabs, so the original spacing between columns
                // is not kept.
                modifiedLines.add(String.join("\t", parts));
                isFileChanged = true;
            }

            if(isFileChanged) {
                // Reads and writes use UTF-8, the default for these Files methods, and the whole
                // file is replaced in one write.
                Files.write(Paths.get(FilePathConstants.postgresHbaFilePath), modifiedLines);
                EUMLog.log("NETWORK", "[Net Utils] : Updated pg_hba.conf file");
            } else {
                EUMLog.log("NETWORK", "[Net Utils] : No changes done in pg_hba");
            }
        } catch (Exception e) {
            EUMLog.log("Exception in updatePgsqlConf");
            e.printStackTrace();
        }
    }

    private static void updatePingProperties() {
        String fileContent = NetUtils.readFileContents(FilePathConstants.pingPropertiesFilePath);
        if(fileContent != null) {
            EUMLog.log("NETWORK", "[Net Utils] : " + FilePathConstants.pingPropertiesFilePath + " file exists.");
            // Replacement is literal and case-sensitive, so "count=2" does not match
            // "failureCount=2" because of its capital C; each of the three keys gets its own
            // replacement, raising it to 4.
            if (fileContent.contains("count=2")) {
                fileContent = fileContent.replace("count=2", "count=4");
            }
            if (fileContent.contains("successCount=1")) {
                fileContent = fileContent.replace("successCount=1", "successCount=4");
            }
            if (fileContent.contains("failureCount=2")) {
                fileContent = fileContent.replace("failureCount=2", "failureCount=4");
            }
            // The content is written back whenever it was read, even when no replacement occurred.
            NetUtils.writeDataToFile("NETWORK", FilePathConstants.pingPropertiesFilePath, fileContent);
            EUMLog.log("NETWORK", "[Net Utils] : Updated " + FilePathConstants.pingPropertiesFilePath + " file.");
        }
    }

}
