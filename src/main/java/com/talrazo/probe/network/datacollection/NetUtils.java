/*
 * Collects the network module's static helpers around the OPM server it manages: probing local
 * TCP/UDP ports and rewriting the web, database and NetFlow port files; starting, stopping and
 * restarting the server through a platform-specific CommandExecutor; file, folder and JSON
 * utilities; and REST or database lookups that resolve device names, categories, templates and
 * credentials. Results and errors go back to the server as JSON messages, each carrying an
 * "operation" or "error" code, queued as NetworkMessageSender tasks on the network scheduler.
 * Shared state lives mostly in NetworkObjectHolder (cached web port, starter flag, feature flags,
 * folder-size mail properties), plus this class's cached unknown-device JSON. That cache is read
 * and written only through accessUnknownDeviceList, which locks on the file path string.
 */
package com.talrazo.probe.network.datacollection;

import com.manageengine.eum.agent.commframework.PluginUpdater;
import com.manageengine.eum.agent.commframework.ServerCommunicationService;
import com.manageengine.eum.agent.util.ObjectHolder;
import com.manageengine.eum.agent.util.ServerAgentConstants;
import com.manageengine.eum.network.util.NetworkPluginConfig;
import com.manageengine.eum.util.Constants;
import com.manageengine.eum.util.EUMLog;
import com.manageengine.eum.util.Util;
import com.talrazo.probe.netflow.util.NetflowUtil;
import com.talrazo.probe.network.config.NetworkAsmDeviceConfig;
import com.talrazo.probe.network.config.NetworkAsmModuleConfig;
import com.talrazo.probe.network.datacollection.data.NetworkInterfaceStatus;
import com.talrazo.probe.network.diagnostics.OpManagerUtil;
import com.talrazo.probe.network.migration.Migration;
import com.talrazo.probe.network.stack.SwitchStackUtil;
import com.talrazo.probe.network.startup.MEOpmanagerController;
import com.talrazo.probe.network.startup.NetworkLogger;
import com.talrazo.probe.network.startup.NetworkModulePostStartupActions;
import com.talrazo.probe.network.startup.NetworkObjectHolder;
import com.talrazo.probe.network.startup.PreStartUpActions;
import com.talrazo.probe.network.sync.NetworkSyncStarter;
import com.talrazo.probe.network.trap.TrapMonitorUtil;
import com.talrazo.probe.network.wlc.WLCUtil;
import com.talrazo.probe.server.util.ServerUtil;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressSeqRange;
import inet.ipaddr.IPAddressString;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

	/**
	 * Option codes for the fileRetrieveOptions array of getDirectoryContents: FILE_SIZE adds a
	 * size suffix, FILE_LAST_MODIFIED adds a timestamp suffix, and FILE_DIRECTORY_ONLY drops plain
	 * files from the listing.
	 */
	public static final int FILE_SIZE = 1;
	public static final int FILE_LAST_MODIFIED = 2;
	public static final int FILE_DIRECTORY_ONLY = 3;
	/**
	 * Platform line separator used by the serverparameters.conf helpers, both to find where a
	 * parameter's line ends and to end each appended line.
	 */
	public static final String LINE_SEPARATOR = System.lineSeparator();
	private static JSONObject perfMons = null;
	/**
	 * Cached unknown-device JSON (device name mapped to "UNKNOWN"). It is null until first read,
	 * then replaced after every update or reload made through accessUnknownDeviceList.
	 */
	private static JSONObject unknownDeviceList = null;
	private static final String PERFMON_FILE_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "PerfMon.conf";
	/**
	 * File behind unknownDeviceList; the String object itself also serves as the monitor that
	 * serializes every read and write of that file.
	 */
	private static final String UNKNOWN_DEVICES_FILE_PATH = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "unknownDevRem.conf";

	public static String getWebServerPort() {
		return getWebServerPort(false);
	}

	/**
	 * In normal mode the port is read from the port properties once and cached in
	 * NetworkObjectHolder, so later calls skip the file until the cache is cleared (startOpManager
	 * sets it to null after changing the port). Migration mode reads the migration file on every
	 * call and never touches the cache. Returns null when the file or its WEBSERVER_PORT key is
	 * missing.
	 */
	public static String getWebServerPort(boolean isMigration) {
		if (!isMigration && NetworkObjectHolder.getWebServerPort() != null && !NetworkObjectHolder.getWebServerPort().isEmpty()) {
			return NetworkObjectHolder.getWebServerPort();
		}
		Properties prop = getOpmPortConfig(isMigration);
		if (prop != null && prop.containsKey("WEBSERVER_PORT")) {
			if (isMigration) {
				return (String) prop.get("WEBSERVER_PORT");
			} else {
				NetworkObjectHolder.setWebServerPort((String) prop.get("WEBSERVER_PORT"));
				return NetworkObjectHolder.getWebServerPort();
			}
		}
		return null;
	}

	public static String getUnusedPort() {
		return getUnusedPort(false);
	}

	public static String getMigrationWebPort() {
		return getUnusedPort(true);
	}

	/**
	 * Probes local TCP ports upward from 8060 (normal) or 8070 (migration) through 8079 and
	 * returns, as a string, the first one that refuses a connection. For example, if 8060 and 8061
	 * accept connections and 8062 does not, "8062" comes back. Returns an empty string when every
	 * port in the range answers.
	 */
	public static String getUnusedPort(boolean isMigration) {
		int portBase = isMigration ? 8070 : 8060;

		for (int i = portBase; i < 8080; i++) {
			if (isPortInUse(i) == 0) {
				return i + "";
			}
		}
		return "";
	}

	/**
	 * Judges a port by trying to connect to it on localhost: 1 when the connection succeeds
	 * (something listens), 0 when connecting throws, and -1 when the socket opened but closing it
	 * failed. Callers act only on 0 or 1, so -1 counts as neither free nor busy.
	 */
	private static int isPortInUse(int portToCheck) {
		int retVal = -1;
		Socket s = null;
		try {
			s = new Socket("localhost", portToCheck);
			retVal = 1;
		} catch (Exception e) {
			retVal = 0;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Exception ee) {
					retVal = -1;
				}
			}
		}
		return retVal;
	}
	

	/**
	 * Overwrites the port properties file with config, trying the primary path and then the
	 * new-format path. If neither file exists it logs and writes nothing, so this never creates
	 * the file. The whole file is replaced by the given Properties, so callers must pass the
	 * complete set of keys, not only the changed ones.
	 */
	public static void setOpmPortConfig(Properties config) {
		FileOutputStream fos = null;
		try {
			File f = new File(FilePathConstants.getPortPropertiesFilePath());
			if (!f.isFile()) {
				f = new File(FilePathConstants.getPortPropertiesNewFilePath());
			}
			if (!f.isFile()) {
				EUMLog.log("NETWORK", "[Net Utils] : Unable to save as file does not exits at path : " + FilePathConstants.getPortPropertiesNewFilePath());
				return;
			}
			fos = new FileOutputStream(f);
			config.store(fos, "");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}
	
	/**
	 * Linear search using compareTo equality; used to test whether an option code was requested.
	 */
	private static boolean arrayContains(Integer[] arr, Integer valueToFind) {
		for (Integer i : arr) {
			if (i.compareTo(valueToFind) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns performanceMonitors.monitors, falling back to adMonitors.monitors only when the
	 * first array is empty and the second has entries. A null object or missing keys give an empty
	 * array. A malformed structure is logged, and the result is whichever array was assigned
	 * before the failure, which is the initial empty one if the first lookup failed.
	 */
	public static JSONArray extractPerformanceMonitors(JSONObject perfMonObj) {
		JSONArray perfMonitors = new JSONArray();
		try {
			if (perfMonObj != null && perfMonObj.has("performanceMonitors")) {
				perfMonitors = perfMonObj.getJSONObject("performanceMonitors").getJSONArray("monitors");
				if (perfMonitors.length() == 0 && perfMonObj.has("adMonitors")) {
					JSONArray adMonitors = perfMonObj.getJSONObject("adMonitors").getJSONArray("monitors");
					if (adMonitors.length() > 0) {
						perfMonitors = adMonitors;
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in extractPerformanceMonitors");
		}
		return perfMonitors;
	}

	/**
	 * Queues an operation-6 message carrying a key/value result, plus device_name when one is
	 * given. The send runs on the network scheduler with no delay, so this returns before delivery
	 * and send failures are not reported to the caller.
	 */
	public static void setResultInServer(String key, String value, String deviceName) {
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("operation", 6);
			sendObj.put("key", key);
			sendObj.put("value", value);
			if (deviceName != null) {
				sendObj.put("device_name", deviceName);
			}
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void sendMailToNetworkDevelopers(String subject, String content) {
		sendMailToNetworkDevelopers(subject, content, "");
	}

	/**
	 * Queues an operation-5 message whose subject gets the fixed "Network Admin Actions - "
	 * prefix. A null subject or content becomes an empty string, so the JSON carries both keys in
	 * every case; redKey is passed through unchanged as "redkey".
	 */
	public static void sendMailToNetworkDevelopers(String subject, String content, String redKey) {
		try {
			JSONObject sendObj = new JSONObject();
			sendObj.put("operation", 5);
			if (subject == null) {
				subject = "";
			}
			if (content == null) {
				content = "";
			}
			sendObj.put("redkey", redKey);
			sendObj.put("content", content);
			sendObj.put("subject", "Network Admin Actions - " + subject);
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds an HTML-style listing of the folder's direct children, newest first, ending each
	 * entry with "<br>". Each entry is the name, optionally followed by "(dd:MM:yy HH:mm:ss)" and,
	 * for the child whose path equals the OPM home path only, "(total bytes)". With
	 * FILE_DIRECTORY_ONLY, plain files are skipped entirely. A non-directory folder gives an empty
	 * string, and an error mid-loop returns whatever was built so far.
	 */
	public static String getDirectoryContents(File folder, Integer[] fileRetrieveOptions) {
		DateFormat dateFormat = new SimpleDateFormat("dd:MM:yy HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		int file_i = 0;
		boolean lastModified = arrayContains(fileRetrieveOptions, FILE_LAST_MODIFIED);
		boolean size = arrayContains(fileRetrieveOptions, FILE_SIZE);
		boolean directoryOnly = arrayContains(fileRetrieveOptions, FILE_DIRECTORY_ONLY);

		File[] files;
		StringBuilder directoryContent = new StringBuilder();
		try {
			if (folder.isDirectory()) {
				files = folder.listFiles();
				// The comparator compares file2 against file1, which sorts by lastModified in
				// descending order, so the most recently changed entry comes first.
				Arrays.sort(files, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
				String opManagerHome = NetUtils.getOpManagerHome();
				for (file_i = 0; file_i < files.length; file_i++) {
					// An entry passes when it is a directory or when files are allowed; the two
					// branches below then append its name exactly once in either case.
					if (files[file_i].isDirectory() || !directoryOnly) {
						if (files[file_i].isDirectory()) {
							directoryContent.append(files[file_i].getName());
						} else if (!directoryOnly) {
							directoryContent.append(files[file_i].getName());
						}
						if (lastModified) {
							directoryContent.append("(");
							calendar.setTimeInMillis(files[file_i].lastModified());
							directoryContent.append(dateFormat.format(calendar.getTime()));
							directoryContent.append(")");
						}

						// The recursive size walk runs only for the entry whose full path equals
						// the OPM home path; every other entry gets no size suffix, even when
						// FILE_SIZE is requested.
						if (size && files[file_i].toString().equals(opManagerHome)) {
							directoryContent.append("(");
							directoryContent.append(folderSize(files[file_i]));
							directoryContent.append(")");
						}
						directoryContent.append("<br>");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return directoryContent.toString();
	}

	/**
	 * Recursively sums file lengths under directory. A null directory, or one whose listing
	 * returns null (not a directory, or an I/O error), counts as 0; any entry that is not a
	 * regular file is recursed into.
	 */
	private static long folderSize(File directory) {
		long length = 0;

		if (directory == null || directory.listFiles() == null) {
			return length;
		}
		for (File file : directory.listFiles()) {
			if (file.isFile()) {
				length += file.length();
			} else {
				length += folderSize(file);
			}
		}
		return length;
	}
	
	public static Properties getOpmPortConfig() {
		return getOpmPortConfig(false);
	}

	/**
	 * Loads the port properties from disk on every call. Migration mode reads only the migration
	 * file. Normal mode tries the primary path and then the new-format path; if both are missing,
	 * it queues a PluginUpdater(5) task on the communication scheduler with no delay before
	 * returning null. A read error also returns null, and the stream is closed whenever it was
	 * opened.
	 */
	public static Properties getOpmPortConfig(boolean isMigration) {
		FileInputStream fis = null;
		try {
			File ftemp;
			if (isMigration) {
				ftemp = new File(FilePathConstants.getPortMigrationFilePath());
				if (!ftemp.isFile()) {
					EUMLog.log("NETWORK", "[Net Utils] : Migration : Unable to find the OPM port config file at path " + FilePathConstants.getPortMigrationFilePath());
					return null;
				}
			} else {
				ftemp = new File(FilePathConstants.getPortPropertiesFilePath());
				if (!ftemp.isFile()) {
					ftemp = new File(FilePathConstants.getPortPropertiesNewFilePath());
				}
				if (!ftemp.isFile()) {
					ServerCommunicationService.getCommunicationScheduler().scheduleTask(new PluginUpdater(5), 0, -1);
					EUMLog.log("NETWORK", "[Net Utils] : Unable to find the OPM port config file at path " + FilePathConstants.getPortPropertiesNewFilePath());
					return null;
				}
			}
			fis = new FileInputStream(ftemp);
			Properties tempOpmConfig = new Properties();
			tempOpmConfig.load(fis);
			return tempOpmConfig;
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in reading the OPM port config file " + FilePathConstants.getPortPropertiesNewFilePath());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns the run of ASCII digits at the start of val and stops at the first non-digit: "42ms"
	 * gives "42" and "v1" gives "". A null val throws inside the try, is logged, and yields an
	 * empty string.
	 */
	public static String getIntegerPart(String val) {
		StringBuffer sb = new StringBuffer();
		try {
			char[] chArray = val.toCharArray();
			for (char c : chArray) {
				if (c >= '0' && c <= '9') {
					sb.append(c);
				} else {
					break;
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in optStringPart");
			e.printStackTrace();
		}

		return sb.toString();
	}
	
	/**
	 * The String overloads encode data with the platform default charset through getBytes() before
	 * delegating.
	 */
	public static boolean writeDataToFile(String logger, String fullFilePath, String data, String logFile) {
		return writeDataToFile(logger, fullFilePath, data.getBytes(), logFile);
	}

	public static boolean writeDataToFile(String logger, String fullFilePath, String data) {
		return writeDataToFile(logger, fullFilePath, data.getBytes(), null);
	}

	public static boolean writeDataToFile(String logger, String fullFilePath, byte[] data) {
		return writeDataToFile(logger, fullFilePath, data, null);
	}

	/**
	 * Replaces fullFilePath with data: an existing file is deleted first; otherwise the missing
	 * parent folders are created. Returns true only when both the write and the close succeed,
	 * because a failure while closing turns an earlier success into false. A null logger
	 * suppresses the success logs, and logFile defaults to the NETWORK log.
	 */
	public static boolean writeDataToFile(String logger, String fullFilePath, byte[] data, String logFile) {
		boolean retFlag = false;
		FileOutputStream fos = null;
		if (logFile == null) {
			logFile = "NETWORK";
		}
		try {
			File f = new File(fullFilePath);
			if (f.exists()) {
				if (logger != null) {
					EUMLog.log(logFile, "[" + logger + "] : Removing existing file : " + fullFilePath);
				}
				f.delete();
			} else {
				f.getParentFile().mkdirs();
			}
			fos = new FileOutputStream(f);
			fos.write(data);
			fos.flush();
			if (logger != null) {
				EUMLog.log(logFile, "[" + logger + "]  : File Successfully Writen at The Path : " + fullFilePath);
			}
			retFlag = true;
		} catch (Exception ee) {
			EUMLog.log(logFile, "[" + logger + "]  : Exception in File Write " + fullFilePath);
			ee.printStackTrace();
			retFlag = false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception eee) {
				EUMLog.log(logFile, "[" + logger + "]  : Exception In Closing Stream : " + fullFilePath);
				eee.printStackTrace();
				retFlag = false;
			}
		}
		return retFlag;
	}

	public static ArrayList<String> filterFile(String dir, String subString, boolean flag) {
		return filterFile(dir, subString, (String) null, flag);
	}

	/**
	 * Returns the absolute paths of the files that filterFiles selects with the same arguments.
	 */
	public static ArrayList<String> filterFile(String dir, String subString, String fileExtension, boolean flag) {
		ArrayList<String> fileList = new ArrayList<>();
		for (File file : filterFiles(dir, subString, fileExtension, flag)) {
			fileList.add(file.getAbsolutePath());
		}
		return fileList;
	}

	public static File[] filterFiles(String folderPath, String subString) {
		return filterFiles(folderPath, subString, true);
	}

	public static File[] filterFiles(String folderPath, String subString, boolean flag) {
		return filterFiles(folderPath, subString, (String) null, flag);
	}

	public static File[] filterFiles(String folderPath, String subString, String fileExtension) {
		return filterFiles(folderPath, subString, fileExtension, true);
	}

	/**
	 * Lists regular files in folderPath and keeps those whose match result equals flag. A match
	 * means the name contains subString and, when fileExtension is given, ends with "." plus it.
	 * So flag true keeps matches and flag false keeps the rest: with subString "log", extension
	 * "zip" and flag false, a.log.zip is dropped and a.log.txt is kept. A missing folder or a
	 * failed listing returns an empty array, never null.
	 */
	public static File[] filterFiles(String folderPath, String subString, String fileExtension, boolean flag) {
		File folder = new File(folderPath);
		if (folder.exists() && folder.isDirectory()) {
			File[] files = folder
					.listFiles((file) -> (file.isFile()) && flag == (file.getName().contains(subString) && (fileExtension == null || file.getName().endsWith("." + fileExtension))));
			if (files != null) {
				return files;
			}
		}
		return new File[0];
	}

	/**
	 * Absolute paths of the regular files directly inside dir; subfolders are not descended into,
	 * and a dir that does not exist gives an empty list.
	 */
	public static ArrayList<String> fileList(String dir) {
		ArrayList<String> fileList = new ArrayList<>();

		File folder = new File(dir);
		if (folder.exists()) {
			File[] files = folder.listFiles();

			for (File file : files) {
				if (file.isFile()) {
					fileList.add(file.getAbsolutePath());
				}
			}
		}

		return fileList;
	}

	/**
	 * Returns the absolute path of the most recently modified regular file whose name contains
	 * "zip", or an empty string when the folder is missing, empty or holds no such file. With
	 * several candidates, a TreeMap keyed by lastModified picks the newest. Two files with the
	 * same timestamp collapse into one entry, and whichever was listed later wins.
	 */
	public static String latestFile(String dir) {
		String fileName = "";

		try {
			File folder = new File(dir);

			if (!folder.exists()) {
				return fileName;
			}

			File[] files = folder.listFiles();

			if (files.length == 0) {
				EUMLog.log("NETWORK", "[Net Utils] : Not seeing any file inside the folder : " + dir);
				return fileName;
			} else if (files.length == 1) {
				if (files[0].isFile() && files[0].getName().contains("zip")) {
					fileName = files[0].getAbsolutePath();
				} else {
					EUMLog.log("NETWORK", "[Net Utils] : Give path not have any zip file : ");
					return fileName;
				}
			} else {
				TreeMap<Long, String> fileMap = new TreeMap<Long, String>();
				boolean zipFileExists = false;
				for (File file : files) {
					if (file.isFile() && file.getName().contains("zip")) {
						zipFileExists = true;
						fileMap.put(file.lastModified(), file.getAbsolutePath());
					}
				}
				if (zipFileExists) {
					fileName = fileMap.lastEntry().getValue();
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Error occured in getting latest file");
			e.printStackTrace();
		}

		return fileName;
	}

	public static String readFileContents(String reportFile) {
		return readCollectedData(reportFile);
	}

	/**
	 * Reads the whole text file with the platform default charset and ends every line with the
	 * system separator, so a file without a final newline gains one. Returns null when the file is
	 * missing or reading fails; the unknown-device code treats null the same as empty.
	 */
	public static String readCollectedData(String reportFile) {
		File f = new File(reportFile);

		if (!f.exists()) {
			EUMLog.log("NETWORK", "[Net Utils] : " + reportFile + " doesnot exist.");
			return null;
		}

		BufferedReader reader = null;
		try {
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new FileReader(f));
			String line = reader.readLine();
			while (line != null) {
				sb.append(line).append(System.lineSeparator());
				line = reader.readLine();
			}
			return sb.toString();
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in reading the file " + reportFile + " " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				EUMLog.log("NETWORK", "[Net Utils] : Exception Occured while closing the Reader.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces reportFile with reportData, deleting the old file or creating parent folders first.
	 * Returns false only when the write itself throws; a failure while closing is logged but still
	 * returns true.
	 */
	public static boolean writeCollectedData(String reportFile, String reportData) {
		File f = new File(reportFile);
		if (f.exists()) {
			f.delete();
		} else {
			f.getParentFile().mkdirs();
		}

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(f));
			writer.write(reportData);
			writer.flush();
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception Occured while writing the file ." + reportFile + " " + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				EUMLog.log("NETWORK", "[Net Utils] : Exception Occured while closing the Writer.");
				e.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * Copies the entries into a String map and leaves out the credentialType key. Each value is
	 * cast to String, so every value must be a String or null.
	 */
	public static Map<String, String> buildCredentailMap(Map<String, Object> credentialMap) {
		Map<String, String> resultMap = new HashMap<String, String>();
		for (Entry<String, Object> entry : credentialMap.entrySet()) {
			String key = entry.getKey();
			String value = (String) entry.getValue();
			if (!key.equals("credentialType")) {
				resultMap.put(key, value);
			}
		}
		return resultMap;
	}

	public static String dropDb() {
		return null;
	}

	/**
	 * On non-Windows hosts, resets permission modes on the bundled JRE, bin and pgsql folders (the
	 * data folder gets 700, the others 755), gives the PostgreSQL config file to the postgres
	 * user, and turns off that user's password expiry. Does nothing on Windows.
	 */
	public static void changeFilePermission() {
		if (!Util.isWindows()) {
			LinuxCommandExecutor.changeFolderPermission(NetUtils.getOpManagerHome() + File.separator + "jre", "755");
			LinuxCommandExecutor.changeFolderPermission(NetUtils.getOpManagerBinDir(), "755");
			LinuxCommandExecutor.changeFolderPermission(NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "data", "700");
			LinuxCommandExecutor.changeFolderPermission(NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "bin", "755");
			LinuxCommandExecutor.changeFolderPermission(NetUtils.getOpManagerHome() + File.separator + "pgsql" + File.separator + "scripts", "755");
			LinuxCommandExecutor.changeFileOwner(FilePathConstants.postgresqlConfFilePath, "postgres");
			LinuxCommandExecutor.disablePostgresPasswordExpiry();
		}
	}

	/**
	 * Picks the executor for the current platform. Each start, stop, backup and database helper in
	 * this class obtains a fresh executor per call.
	 */
	public static CommandExecutor getCommandObject() {

		if (Util.isWindows()) {
			return new WindowsCommandExecutor();
		}

		return new LinuxCommandExecutor();
	}

	/**
	 * Scans the startup log from the last line backwards and stops at the first line containing
	 * "Error Message". The text after "Error Message ::" is returned only when that line's
	 * timestamp passes isValidTimeFromlogs. Otherwise, and when no such line exists or the file
	 * cannot be read, the result is null. Older error lines are never examined once the newest one
	 * has been found.
	 */
	public static String readStartuplogsForDebug() {

		String findings = null;
		try {
			List<String> lines = Files.readAllLines(Paths.get(FilePathConstants.opmStartupLogFile));
			Collections.reverse(lines);
			long currentTimeMillis = System.currentTimeMillis();
			for (String line : lines) {
				if (line.contains("Error Message")) {
					if (isValidTimeFromlogs(line, currentTimeMillis)) {
						String searchString = "Error Message ::";
						int index = line.indexOf(searchString);
						findings = line.substring(index + searchString.length()).trim();
					}
					break;
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetUtils] : exception in readStartuplogsForDenug ");
			e.printStackTrace();
		}
		return findings;
	}

	/**
	 * Takes the first bracketed "[MM-dd-yyyy HH:mm:ss:SSS]" stamp in the line, parses it in the
	 * default time zone, and accepts it only when it is less than seven minutes older than
	 * currentTimeMillis. A line with no stamp, or one that fails to parse, is rejected.
	 */
	private static boolean isValidTimeFromlogs(String line, long currentTimeMillis) {
		boolean isValid = false;
		String timestampStr = null;

		Pattern pattern = Pattern.compile("\\[(\\d{2}-\\d{2}-\\d{4} \\d{2}:\\d{2}:\\d{2}:\\d{3})\\]");
		Matcher matcher = pattern.matcher(line);

		if (matcher.find()) {
			timestampStr = matcher.group(1);
			try {
				SimpleDateFormat dateFormater = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss:SSS");
				Date logTime = dateFormater.parse(timestampStr);
				long logTimeMillis = logTime.getTime();

				// only entries from the last 7 minutes count
				if (currentTimeMillis - logTimeMillis < 7 * 60 * 1000) {
					isValid = true;
				}
			} catch (Exception e) {
				EUMLog.log("NETWORK", "Exception in formating time from logs");
				e.printStackTrace();
			}
		} else {
			EUMLog.log("NETWORK", "not in the valid format");
		}

		return isValid;
	}

	/**
	 * Runs the full start sequence: claims the starter flag, stops any running instance, rewrites
	 * the web server port and clears its cache, waits 30 s more if the module was reported
	 * running, moves PostgreSQL to a free port if its configured port answers, verifies the
	 * NetFlow port, applies HTTPS settings and pre-start actions, then starts the server. Returns
	 * the executor's status (0 means started), or -1 when the call is skipped, aborted by the
	 * NetFlow check, or fails with an exception.
	 */
	public static int startOpManager() {
		int status = -1;

		// Only one start may run at a time; a concurrent call returns -1 without changing
		// anything.
		if (!NetworkObjectHolder.isClearToStartOPM()) {
			EUMLog.log("NETWORK", "[NetUtils] : Another OPM Starter is in progress. Skipping this");
			return status;
		}
		NetworkObjectHolder.setOpmStarterStatus(true);

		try {
			CommandExecutor executor = getCommandObject();

			try {
				// The stop runs on its own thread and is joined for at most 30 seconds, so a hung
				// stop cannot hold up the start; on timeout the thread is interrupted and module
				// status is reloaded.
				Thread OPMstopper = new Thread(new NetworkSchedulers("STOPOPMANAGER"));
				OPMstopper.start();
				OPMstopper.join(TimeUnit.SECONDS.toMillis(30));
				if (OPMstopper.isAlive()) {
					OPMstopper.interrupt();
					NetworkObjectHolder.loadModuleStatus();
				}
			} catch (Exception e) {
				EUMLog.log("NETWORK", "[NetUtils] : Exception in stopping OpManager");
			}

			executor.changeWebServerPort();
			// Clearing the cached port makes the next getWebServerPort call reread the properties
			// file that changeWebServerPort may have just rewritten.
			NetworkObjectHolder.setWebServerPort(null);

			if (NetworkObjectHolder.getModuleStatus()) {
				try {
					Thread.sleep(30000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				// If the database port answers a connection, the running database is stopped and
				// the database params file is rewritten to the first free port in the pgsql range.
				// A failure reading the port, such as a URL the pattern cannot parse, is only
				// printed, and startup continues.
				if (isPortInUse(getSQLPort()) == 1) {
					EUMLog.log("NETWORK", "[NetUtils] : PGSQL Port Occupied. So GraceFully Killing it.");
					executor.stopPgSQL();
					NetUtils.changeSQLPort(NetUtils.getUnusedPgSQLPort());
				}
				// A false NetFlow check aborts the start, releases the starter flag, and returns
				// -1.
				if (!NetflowUtil.checkAndUpdateNetflowPort()) {
					EUMLog.log("NETWORK", "[NetUtils] : checkAndUpdateNetflowPort method returned false. hence stopping the opm.");
					NetworkObjectHolder.setOpmStarterStatus(false);
					return status;
				}
			} catch (Exception ep) {
				ep.printStackTrace();
			}

			// There are two HTTPS paths. The command-line path runs before the start when the
			// API-response flag is unset. The REST path, enableHttpsNew, runs after the start when
			// that flag is set, because it goes through the server's API.
			if (NetworkObjectHolder.isHttpsEnabled && !NetworkObjectHolder.is_API_Response_Changed_OPM) {
				enableHttps();
				RestAPIClient.setAsHttps();
			}

			PreStartUpActions.doPreStartUpActions();
			status = executor.startOpManager();
			// The starter flag is cleared here, after the start attempt returns; the early return
			// above and the catch below clear it too.
			NetworkObjectHolder.setOpmStarterStatus(false);
			if (status == 0) {
				EUMLog.log("NETWORK", "[NetUtils] : Calling post startup Actions");
				// The decrypt step runs only after a successful start on the 126 version flag, and
				// it runs before the post-startup actions.
				if (NetworkObjectHolder.is_OPM_Version_126) {
					executor.decrypt();
				}
				doPostStartupActions();
			}
			if (NetworkObjectHolder.isHttpsEnabledNew && NetworkObjectHolder.is_API_Response_Changed_OPM) {
				enableHttpsNew(false);
			}

			if (status == 0) {
				NetworkObjectHolder.loadModuleStatus();
			}

		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetUtils] : Exception in startOpManager method.");
			e.printStackTrace();
			NetworkObjectHolder.setOpmStarterStatus(false);
		}

		return status;
	}

	/**
	 * Aligns the server's SSL state through its REST API. When both httpsEnabled and
	 * isCertImported are true, the local client switches to HTTPS unless the message asks for a
	 * restart. Otherwise, or when the response carries "error", HTTPS is turned on if it is off
	 * and a self-signed certificate is installed if none is imported. Any other response is logged
	 * and ignored. Migration mode uses client type 5 instead of 7.
	 */
	public static void enableHttpsNew(boolean isMigration) {
		boolean enableSSLNow = false;
		boolean httpsEnabled = false;
		boolean isCertImported = false;
		try {
			EUMLog.log("NETWORK", "[ENABLE_HTTPS] : Going to enable HTTPS through OPM API");
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
			JSONObject response = client.getSSLCertificateData();
			if (response.has("httpsEnabled")) {
				// Existing Certificate
				httpsEnabled = response.optBoolean("httpsEnabled", false);
				isCertImported = response.optBoolean("isCertImported", false);
				boolean isRestartRequired = response.optString("message").contains("restart");
				EUMLog.log("NETWORK", "[ENABLE_HTTPS] : httpsEnabled: " + httpsEnabled + " | isCertImported : " + isCertImported + " | isRestartRequired : " + isRestartRequired);
				if (httpsEnabled && isCertImported) {
					if (!isRestartRequired) {
						RestAPIClient.setAsHttps();
						EUMLog.log("NETWORK", "[ENABLE_HTTPS] : HTTPS will be used for accessing OPM API");
					}
				} else {
					enableSSLNow = true;
				}
			} else if (response.has("error")) {
				// Certificate Generation failed
				EUMLog.log("NETWORK", "[ENABLE_HTTPS] : HTTPS is enabled but Certificate Generation Failed");
				enableSSLNow = true;
			} else {
				EUMLog.log("NETWORK", "[ENABLE_HTTPS] : Invalid API Response, maybe OPM is down, ignoring task");
			}

			// For example, httpsEnabled true with isCertImported false skips updateSSLState and
			// calls only enableSSLWithSelfSignedCerts, while the error branch leaves both flags
			// false, so both calls run.
			if (enableSSLNow) {
				if(!httpsEnabled) {
					String resp = client.updateSSLState(true);
					EUMLog.log("NETWORK", "[ENABLE_HTTPS] : Enable HTTPS API Response : " + resp);
				}

				if(!isCertImported) {
					String resp = client.enableSSLWithSelfSignedCerts();
					EUMLog.log("NETWORK", "[ENABLE_HTTPS] : Self Signed Certificate API Response : " + resp);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[ENABLE_HTTPS] : Exception in enableHttpsNew");
			e.printStackTrace();
		}
	}

	public static void doPostStartupActions() {
		doPostStartupActions(false);
	}

	/**
	 * Runs the post-startup actions synchronously on the caller's thread (run() is called
	 * directly), passing runOnlyDynamic and the dynamic queries and APIs held in
	 * NetworkObjectHolder.
	 */
	public static void doPostStartupActions(boolean runOnlyDynamic) {
		NetworkModulePostStartupActions postStartup = new NetworkModulePostStartupActions(runOnlyDynamic, NetworkObjectHolder.dynamicQueriesAndApis);
		postStartup.run();
	}

	/**
	 * Copies server.xml from the backup folder over the one in the conf folder. A missing backup
	 * folder or file leaves the current file as it is, and copy failures are only logged.
	 */
	public static void restoreServerXMLFile() {
		EUMLog.log("NETWORK", "[NetUtils] : Restoring server.xml file from backup");
		try {
			File server_xml_bk_folder = new File(FilePathConstants.getOpmServerXmlFileBackupPath());
			File confFolder = new File(FilePathConstants.getOpmConfPath());
			if (server_xml_bk_folder.exists()) {
				File server_xml = new File(FilePathConstants.getOpmServerXmlFileBackupPath() + File.separator + "server.xml");
				if (server_xml.exists()) {
					try {
						File newFile = new File(confFolder + File.separator + "server.xml");
						Files.copy(server_xml.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						EUMLog.log("NETWORK", "[NetUtils] : Exception occured while copying the backup file" + e.getMessage());
					}
				}
			} else {
				EUMLog.log("NETWORK", "[NetUtils] : The server_xml_bkp folder does not exists.");
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetUtils] : Exception in restoring server.xml file");
		}

	}

	/**
	 * Restores the three license-related files from the backup folder into the lib folder, each on
	 * its own, so a missing or failing file does not stop the others. Nothing happens when the
	 * backup folder is absent.
	 */
	public static void reStoreBackUpLicenseFile() {
		EUMLog.log("NETWORK", "[NetUtils] : Restoring license file from backup");
		try {
			File licenseFolder = new File(FilePathConstants.getOpmLicenseFileBackupPath());
			File libFolder = new File(FilePathConstants.getOpmLibPath());
			if (licenseFolder.exists()) {
				File adventNetLicense = new File(FilePathConstants.getOpmLicenseFileBackupPath() + File.separator + "AdventNetLicense.xml");
				if (adventNetLicense.exists()) {
					try {
						File newFile = new File(libFolder + File.separator + "AdventNetLicense.xml");
						Files.copy(adventNetLicense.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception e) {
						EUMLog.log("NETWORK", "[NetUtils] : Exception" + e.getMessage());
					}
				}
				File petInfo = new File(FilePathConstants.getOpmLicenseFileBackupPath() + File.separator + "petinfo.dat");
				if (petInfo.exists()) {
					try {
						File newFile = new File(libFolder + File.separator + "petinfo.dat");
						Files.copy(petInfo.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				File productDat = new File(FilePathConstants.getOpmLicenseFileBackupPath() + File.separator + "product.dat");
				if (productDat.exists()) {
					try {
						File newFile = new File(libFolder + File.separator + "product.dat");
						Files.copy(productDat.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetUtils] : Exception in restore");
		}
	}
	

	public static int stopOpManager() {
		return stopOpManager(false);
	}

	/**
	 * Stops the server through the platform executor and reloads module status only when the stop
	 * returns 0. When this is part of a shutdown while a migration is running, the migration
	 * instance is stopped first.
	 */
	public static int stopOpManager(boolean isShutdownOPMCall) {

		if (Migration.isMigrationRunning && isShutdownOPMCall) {
			EUMLog.log("NETWORK", "[NetUtils] :Stopping Migration OPM");
			Migration.stopMigrationOpm();
		}

		CommandExecutor executor = getCommandObject();
		int status = executor.stopOpManager();
		if (status == 0) {
			NetworkObjectHolder.loadModuleStatus();
		}
		return status;
	}

	/**
	 * Stops, waits 60 seconds, then starts. The network module lock (requested with 20 * 60) is
	 * held only during the stop and the wait and is released before startOpManager, which runs its
	 * own stop step again. Returns the start status.
	 */
	public static int restartOpManager() {
		NetworkObjectHolder.lockNetworkModule(20 * 60);
		stopOpManager();
		try {
			Thread.sleep(TimeUnit.SECONDS.toMillis(60));
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[NetUtils] : Exception in restartOpManager sleeping." + e.getMessage());
			e.printStackTrace();
		}
		NetworkObjectHolder.releaseNetworkModuleLock();
		return startOpManager();
	}

	/**
	 * This wrapper and the four after it each create a new platform executor and return its
	 * integer status unchanged.
	 */
	public static int restoreConfigBackup(String opmBackupFile) {
		CommandExecutor executor = getCommandObject();
		return executor.restoreConfiguration(opmBackupFile);
	}

	public static int invokeConfigBackup() {
		CommandExecutor executor = getCommandObject();
		return executor.getConfiguratonBackup();
	}

	public static int startinitDB() {
		CommandExecutor executor = getCommandObject();
		return executor.initDB();
	}

	public static int startPgSQL() {
		CommandExecutor executor = getCommandObject();
		return executor.startPgSQL();
	}

	public static int stopPgSQL() {
		CommandExecutor executor = getCommandObject();
		return executor.stopPgSQL();
	}

	/**
	 * Reads the stream to its end one character at a time with the platform charset and returns it
	 * verbatim, newlines included.
	 */
	public static String output(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		int data = inputStreamReader.read();
		char theChar;
		while (data != -1) {
			theChar = (char) data;
			sb.append(theChar);
			data = inputStreamReader.read();
		}

		if (inputStreamReader != null) {
			inputStreamReader.close();
		}
		return sb.toString();
	}

	/**
	 * Joins all lines with their line breaks removed, so multi-line output becomes a single
	 * string; the reader is closed in the finally block.
	 */
	public static String windowsOutput(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}
		return sb.toString();
	}

	/**
	 * Consumes startup script output until a line contains the web-server-port text or "Connect
	 * to:", or, under the 128 version flag, the wrapper console line; that stopping line is not
	 * appended. Earlier lines are joined without separators and, when print is true, logged one by
	 * one. A 5 ms pause follows each line, and any exception ends reading and returns what was
	 * collected.
	 */
	public static String startOutPut(InputStream inputStream, boolean print) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			long inputTime = System.currentTimeMillis();

			while ((line = br.readLine()) != null && !line.contains("Please connect your client to the web server on port") && !line.contains("Connect to:")) {
				if (print) {
					EUMLog.log("NETWORK", "[SCRIPT_OUTPUT] : " +line);
				}
				
				if(NetworkObjectHolder.isOPMVersion128 && line.contains("wrapper  | --> Wrapper Started as Console")) {
					break;
				}

				sb.append(line);
				Thread.sleep(5);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				br.close();
			}
		}

		return sb.toString();
	}

	public static String startOutPut(InputStream inputStream) throws IOException {
		return startOutPut(inputStream, true);
	}

	public static String readStartUpLogsFromFile()  throws IOException{
		return readStartUpLogsFromFile(false);
	}
	
	/**
	 * Polls the wrapper log for a startup line ("Server started in ::" or "Connect to:") and
	 * returns the log up to and including that line, each line prefixed with "[SCRIPT_OUTPUT]".
	 * retries takes the values 0, 2, 4 and 6, so at most four passes are made; each rereads the
	 * whole file and is followed by a one-minute sleep. After the last pass the buffer has just
	 * been reset, so the result is empty when no startup line appeared.
	 */
	public static String readStartUpLogsFromFile(boolean isMigration) throws IOException{
		
		StringBuilder sb = new StringBuilder();
		
		try {

			File file = new File(!isMigration ? NetworkConstants.WRAPPER_FILE_PATH : FilePathConstants.getMigrationOpManagerHome()+File.separator+ "logs" +File.separator+"wrapper.log" );

			int retries = 0;
			while (retries<7) {
				List<String> fileContents = Files.readAllLines(file.toPath());
				for (int i = 0; i < fileContents.size(); i++) {
					String line = fileContents.get(i);
					sb.append("[SCRIPT_OUTPUT]" + line);
					sb.append(System.lineSeparator());

					if (line.contains("Server started in ::") || line.contains("Connect to:")) {
						EUMLog.log("NETWORK", "[WRAPPER LOG STARTED] : " + sb.toString());
						return sb.toString();
					}
				}
				retries += 2;
				sb = new StringBuilder();
				java.lang.Thread.sleep(1*60*1000);
			}
		} catch(Exception ee) {
			EUMLog.log("NETWORK", "Exception Occured at readStartUpLogsFromFile");
			ee.printStackTrace();
		}
		
		return sb.toString();
	}


	/**
	 * Walks nested JSON objects along keyList and returns the first String value it meets. A
	 * present key that holds an object moves the walk into that object; an absent key is skipped
	 * and the next key is tried on the same object. For example, keys [a, b] on {"a":{"b":"x"}}
	 * give "x". Returns "" when no String is found; a present key holding some other value type
	 * throws JSONException, which is printed and also yields "".
	 */
	public static String getValue(JSONObject jsonObject, List<String> keyList) {
		String val = "";

		try {
			for (String key : keyList) {
				if (jsonObject.has(key)) {
					if (jsonObject.get(key) instanceof String) {
						val = jsonObject.optString(key);
						break;
					} else {
						jsonObject = jsonObject.getJSONObject(key);
					}
				}
			}
		} catch (JSONException je) {
			je.printStackTrace();
		}

		return val;
	}

	public static String getOpManagerBackupDir() {
		return FilePathConstants.getOpManagerBackupDir();
	}

	public static String getOpManagerBinDir() {
		return FilePathConstants.getOpManagerBinPath();
	}

	public static String getOpManagerHome() {
		return FilePathConstants.getOpManagerHomePath();
	}

	/**
	 * Makes sure NetworkAudit.conf exists (createNewFile leaves an existing file alone) and, for
	 * type "ADD", writes the message to the network logger. Other types only touch the file, and
	 * the message itself is not stored in that file here.
	 */
	public static void auditLog(String message, String type) {
		String networkAuditPath = System.getProperty("eum.home") + File.separator + "conf" + File.separator + "NetworkAudit.conf";
		File networkAuditFile = new File(networkAuditPath);
		try {
			networkAuditFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (type.equals("ADD")) {
			addAuditLog(message);
		}
	}

	private static void addAuditLog(String message) {
		EUMLog.log("NETWORK", "addAuditLog " + message);
		NetworkLogger.log(1, message);
	}

	/**
	 * Returns the value through optString, so non-string values come back as their text; an absent
	 * key or an error gives "".
	 */
	public static String getValueFromJSON(JSONObject msg, String key) {
		String retObj = "";
		try {
			if (msg.has(key)) {
				retObj = msg.optString(key);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in getting value from message");
			e.printStackTrace();
		}
		return retObj;
	}

	/**
	 * Fetches all devices from the server and, in one batch call, manages those whose IP lies in
	 * the discovery range from configMap. CIDR mode builds the subnet from rangeDetails
	 * ("FromIP=<start>") and the netmask bit count. Range mode splits rangeDetails at the comma
	 * into "FromIP=<start>" and " ToIP=<end>", and the replace expects that leading space. The
	 * subnet or range is built once, on the first usable device, and reused. A device that fails
	 * to parse is logged and skipped. Returns the in-range names even if the manage call fails.
	 */
	public static List<String> activateDevicesInDiscoveryRange(Map<String, String> configMap) {
		List<String> devicesToActivate = new ArrayList<>();
		IPAddressString ipSubnet = null;
		IPAddress IPStartRange = null;
		IPAddress IPEndRange = null;
		IPAddressSeqRange range = null;
		boolean isDeviceInRange;
		String discoveryType = configMap.get("discoveryType");
		// discoveryType must be present; any value other than "CIDR" selects the from/to range
		// mode.
		boolean isCIDR = discoveryType.equals("CIDR");
		IPAddressString ipToCheck;
		RestAPIClient client = new RestAPIClient();
		JSONObject device;
		JSONArray devicesArray  = client.getDevicesList();
		try {
			for (int i = 0; i < devicesArray.length(); i++) {
				device = devicesArray.getJSONObject(i);
				try {
					if (device.has("ipaddress") && device.has("deviceName")) {
						String deviceIP = device.getString("ipaddress");
						String deviceName = device.getString("deviceName");
						isDeviceInRange = false;
						if (isCIDR) {
							if (ipSubnet == null) {
								String fromIP = configMap.get("rangeDetails").replace("FromIP=", "");
								String maskBit = configMap.get("netmask");
								ipSubnet = new IPAddressString(fromIP + "/" + maskBit);
								EUMLog.log("NETWORK", "[Net Utils] : CIDR Mode init subnet class with raange=" + fromIP + "/" + maskBit);
							}
							ipToCheck = new IPAddressString(deviceIP);
							isDeviceInRange = ipSubnet.contains(ipToCheck);
						} else {
							if (range == null) {
								String[] rangeArray = configMap.get("rangeDetails").split(",");
								String fromIP = rangeArray[0].replace("FromIP=", "");
								String toIP = rangeArray[1].replace(" ToIP=", "");
								IPStartRange = new IPAddressString(fromIP).toAddress();
								IPEndRange = new IPAddressString(toIP).toAddress();
								range = IPStartRange.toSequentialRange(IPEndRange);
								EUMLog.log("NETWORK", "[Net Utils] : IP Range Mode init range class with raange=" + fromIP + " - " + toIP);
							}
							IPAddress ipToCheckAddress = new IPAddressString(deviceIP).toAddress();
							isDeviceInRange = range.contains(ipToCheckAddress);
						}
						if (isDeviceInRange) {
							devicesToActivate.add(deviceName);
						}
					}
				} catch (Exception e) {
					EUMLog.log("NETWORK", "[Net Utils] : Exception while activating device present in the range, device=" + device);
					e.printStackTrace();
				}
			}

			// All in-range names are comma-joined into a single setManaged call with manage=true;
			// nothing is sent when none matched.
			if (devicesToActivate.size() != 0) {
				EUMLog.log("NETWORK", "[Net Utils] : activating following devices as they are present in range from add network" + devicesToActivate);
				Map<String, String> manageConfig = new HashMap<String, String>();
				manageConfig.put("manage", "true");
				manageConfig.put("name", devicesToActivate.stream().collect(Collectors.joining(",")));
				client.setManaged(manageConfig);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception while activating devices in given range (addnetworkcall)");
			e.printStackTrace();
		}

		return devicesToActivate;
	}

	// get the devices that are newly added in the OPM
	public static HashMap<String, String> getNewDevicesByComparison(JSONArray oldDeviceList, JSONArray newDevicesArray) {
		// Collects deviceName from each old entry, then maps each new device name that is not
		// among them to "-1". Elements are cast to JSONObject, so an element of another type
		// aborts the scan, is logged, and the map found so far is returned.
		HashMap<String, String> returnHashMap = new HashMap<String, String>();

		try {
			ArrayList<String> oldDevices = new ArrayList<>();
			for (Object device : oldDeviceList) {
				oldDevices.add(((JSONObject) device).optString("deviceName"));
			}
			for (Object device : newDevicesArray) {
				JSONObject deviceJson = (JSONObject) device;
				if (!oldDevices.contains(deviceJson.optString("deviceName"))) {
					returnHashMap.put(deviceJson.optString("deviceName"), "-1");
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in getting newly added devices");
			e.printStackTrace();
		}

		return returnHashMap;
	}

	// report an API error result to the server
	public static int checkResultStringOfApi(Map<String, String> configMap, String resultString) {
		// Returns 0 after queuing an error-3 message for the device when resultString contains
		// "error" but not "5123". Otherwise returns -1, meaning no error was reported; a null
		// resultString is caught and also gives -1.
		int actionFlag = -1;
		try {
			JSONObject sendObj = new JSONObject();
			if (resultString.contains("error") && !resultString.contains("5123")) {
				sendObj.put("error", 3);
				sendObj.put("deviceName", configMap.get("deviceName"));
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
				actionFlag = 0;
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in checkResultStringOfApi.");
			e.printStackTrace();
		}
		return actionFlag;
	}

	// check if a message should be sent to server
	public static JSONObject checkToSendMsgToServer(Map<String, String> configMap, JSONObject deviceListWithErrors, boolean unknownDiscover, HashMap<String, String> deviceList,
			boolean serverDiscovery, boolean isDeviceDiscovery) {
		return checkToSendMsgToServer(configMap, deviceListWithErrors, unknownDiscover, deviceList, serverDiscovery, false, isDeviceDiscovery);
	}
	/**
	 * Inspects one newly added device, named by configMap's deviceName and resolved to the
	 * server's own name, and chooses its follow-up. If its category is unknown or blank, or a
	 * device-discovery check is still pending, it gets the default server template in a server
	 * discovery or the default device template when SNMP-reachable. Otherwise it is counted,
	 * deleted from the server and deviceList, or reported as error 4, and then recorded as
	 * unknown. Known server categories other than "Custom Device" get the server post-add actions.
	 * Returns deviceListWithErrors.
	 */
	public static JSONObject checkToSendMsgToServer(Map<String, String> configMap, JSONObject deviceListWithErrors, boolean unknownDiscover, HashMap<String, String> deviceList,
			boolean serverDiscovery, boolean isMigration, boolean isDeviceDiscovery) {
		try {
			JSONObject sendObj = new JSONObject();
			if (configMap.containsKey("deviceName")) {
				String displayName = configMap.get("displayName");
				String deviceName = NetUtils.getProperDeviceName(configMap.get("deviceName"), null, displayName, isMigration);
				// A requested template type (configMap key "type") adds a 5000 ms wait before the
				// summary is read; the template is then reapplied if the device's current type
				// differs.
				Map<String, Object> deviceSummaryMap = NetUtils.getDeviceSummaryDetails(deviceName, configMap.containsKey("type") ? 5000 : -1, isMigration);
				deviceSummaryMap = NetUtils.verifyTemplateAssociation(deviceName, deviceSummaryMap.get("type").toString(), configMap, isMigration);
				String type = deviceSummaryMap.get("type").toString();
				String category = deviceSummaryMap.get("category").toString();
				boolean isSNMP = (boolean)deviceSummaryMap.get("isSNMP");
				String parentCategory = NetUtils.getParentCategory(category, isMigration);
				boolean isServerDevice = parentCategory.toLowerCase().matches(NetworkConstants.SERVER_CATEGORY);
				EUMLog.log("NETWORK", "[Net Utils] : Category of the newly added device : " + deviceName + " is : " + category + "and Parent Category is : " + parentCategory);
				// isDeviceDiscovery stays true only when the device's kind differs from the
				// discovery kind, for example a server found during a network discovery; such a
				// device then takes the unknown-device branch below.
				if(isDeviceDiscovery && (serverDiscovery == isServerDevice)) {
					isDeviceDiscovery = Boolean.FALSE;
				}
				if (category.equalsIgnoreCase("UNKNOWN") || category.equals("") || isDeviceDiscovery) {
					if (serverDiscovery) {
						ServerUtil.addAssociateDefaultTemplate(deviceName, isMigration);
					} else {
						if (isSNMP) {
							EUMLog.log("NETWORK", "[Net Utils] : Found a Unknown but SNMP reachable device : " + configMap.get("deviceName") + " | Associating Default template with it.");
							DeviceTemplatesUtil.addAssociateDefaultTemplate(deviceName, isMigration);
						} else {
							if (deviceList != null) {
								if (unknownDiscover) {
									// The UNKNOWN counter is stored as an int but read back
									// through optString, so it round-trips through text: "2" is
									// parsed and stored as 3.
									int deviceCount = Integer.valueOf(deviceListWithErrors.optString("UNKNOWN"));
									deviceCount++;
									deviceListWithErrors.put("UNKNOWN", deviceCount);

								} else {
									deviceList.remove(configMap.get("deviceName"));
									EUMLog.log("NETWORK", "[Net Utils] : Deleted unknown device from the poller :" + configMap.get("deviceName"));
									// The unreachable unknown device is deleted from the server
									// using the original configMap.
									RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
									client.deleteDevice(configMap);
								}
							} else {
								sendObj.put("error", 4);
								sendObj.put("deviceName", deviceName);
								MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
							}
							// Every unknown, non-SNMP device in a non-server discovery is recorded
							// in the unknown-device file, whichever of the three actions above
							// ran.
							accessUnknownDeviceList(deviceName, 1, "ADD");
						}
					}
				} else if (isServerDevice && !"Custom Device".equalsIgnoreCase(category)) {
					ServerUtil.executePostAddActions(deviceName, type, category, false, isMigration);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in checkToSendMsgToServer.");
			e.printStackTrace();
		}
		return deviceListWithErrors;
	}

	public static int checkForDeviceError(JSONObject keyvaluemsg, Map<String, String> configMap, String resultString, int actionFlag) {
		return checkForDeviceError(keyvaluemsg, configMap, resultString, actionFlag, false);
	}
	
	/**
	 * Checks one API result. If checkResultStringOfApi reported nothing (-1), the device is
	 * inspected as a device discovery with no deviceList, so an unknown non-SNMP device in a
	 * non-server discovery is reported as error 4, and the caller's actionFlag is returned. If an
	 * error was reported, 0 is returned instead.
	 */
	public static int checkForDeviceError(JSONObject keyvaluemsg, Map<String, String> configMap, String resultString, int actionFlag, boolean isMigration) {
		boolean serverDiscovery = keyvaluemsg.optBoolean("SERVER_DISCOVERY", false);
		int retFlag = checkResultStringOfApi(configMap, resultString);
		if (retFlag < 0) {
			checkToSendMsgToServer(configMap, null, true, null, serverDiscovery, isMigration, Boolean.TRUE);
			retFlag = actionFlag;
		}
		return retFlag;
	}

	/**
	 * Inspects every device of a finished discovery and reports totals. Each device goes through
	 * checkToSendMsgToServer, which may increment UNKNOWN or remove the device from deviceList.
	 * Afterwards, error 4 and error 5 messages carry "count/total" (for example "3/10") when their
	 * counter is positive. The total is taken before any device is removed.
	 */
	public static void checkForNetworkError(JSONObject keyvaluemsg, HashMap<String, String> deviceList, HashMap<String, String> serverList) {
		JSONObject deviceListWithErrors = new JSONObject();
		try {
			// The loop runs over a copy because checkToSendMsgToServer can remove entries from
			// deviceList while the loop is running.
			HashMap<String, String> deviceListTemp = new HashMap<String, String>(deviceList);
			int totalDeviceList = deviceList.size();
			deviceListWithErrors.put("UNKNOWN", 0);
			deviceListWithErrors.put("UNSUPPORTED", 0);
			boolean serverDiscovery = keyvaluemsg.optBoolean("SERVER_DISCOVERY", false);
			boolean unknownDiscover = Boolean.valueOf(false);
			Map<String, String> configMap;
			if (keyvaluemsg.has("UNKNOWN_DISCOVERY")) {
				// Any value other than a case-insensitive "true" leaves unknown counting off,
				// which makes unknown devices get deleted instead of counted.
				unknownDiscover = Boolean.valueOf(keyvaluemsg.get("UNKNOWN_DISCOVERY").toString());
			}
			Set<String> deviceListIter = deviceListTemp.keySet();
			for (String deviceName : deviceListIter) {
				configMap = new HashMap<String, String>();
				configMap.put("deviceName", deviceName);
				deviceListWithErrors = checkToSendMsgToServer(configMap, deviceListWithErrors, unknownDiscover, deviceList, serverDiscovery, Boolean.FALSE);
			}
			if (Integer.valueOf(deviceListWithErrors.optString("UNKNOWN")) > 0) {
				JSONObject sendObj = new JSONObject();
				sendObj.put("error", 4);
				sendObj.put("deviceName", deviceListWithErrors.optString("UNKNOWN") + "/" + totalDeviceList);
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
			}
			if (Integer.valueOf(deviceListWithErrors.optString("UNSUPPORTED")) > 0) {
				JSONObject sendObj = new JSONObject();
				sendObj.put("error", 5);
				sendObj.put("deviceName", deviceListWithErrors.optString("UNSUPPORTED") + "/" + totalDeviceList);
				MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkMessageSender(sendObj.toString()), 0, 0);
			}
			if (serverDiscovery) {
				serverList = deviceList;
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in checking for Network Errors ");
			e.printStackTrace();
		}
	}

	/**
	 * Reads the unknown-device JSON, then either adds deviceName with the value "UNKNOWN" (ADD; no
	 * change if it is already present) or removes it (DELETE). It rewrites the whole file and
	 * replaces the cached object. A missing or empty file starts from an empty object, and any
	 * other action rewrites the file unchanged. Callers must hold the lock taken in
	 * accessUnknownDeviceList.
	 */
	private static void updateUnknownDevListFile(String deviceName, String filePath, String action) {
		String readDataFromFile = readCollectedData(filePath);
		try {
			JSONObject remUnknownDevices = null;
			if (readDataFromFile == null || readDataFromFile.length() == 0) {
				remUnknownDevices = new JSONObject();
			} else {
				remUnknownDevices = new JSONObject(readDataFromFile);
			}
			if (action.equals("ADD")) {
				if (!remUnknownDevices.has(deviceName)) {
					remUnknownDevices.put(deviceName, "UNKNOWN");
				}
			} else if (action.equals("DELETE")) {
				if (remUnknownDevices.has(deviceName)) {
					remUnknownDevices.remove(deviceName);
				}
			}
			writeCollectedData(filePath, remUnknownDevices.toString());
			unknownDeviceList = remUnknownDevices;
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in updating unknown device list ");
			e.printStackTrace();
		}
	}

	/**
	 * Loads the cache lazily on first use; after that, the in-memory copy is returned without
	 * rereading the file. A parse failure leaves the cache null, so the next call tries the file
	 * again.
	 */
	public static JSONObject getUnknownDeviceList() {
		if (unknownDeviceList == null) {
			accessUnknownDeviceList(null, 2, null);
		}
		return unknownDeviceList;
	}

	private static void getUnknownDevicesFromFile(String filePath) {
		String readDataFromFile = NetUtils.readCollectedData(filePath);
		try {
			if (readDataFromFile == null || readDataFromFile.length() == 0) {
				unknownDeviceList = new JSONObject();
			} else {
				unknownDeviceList = new JSONObject(readDataFromFile);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in getting unknown device list ");
			e.printStackTrace();
		}
	}

	/**
	 * Single entry point to the unknown-device file, serialized on the path string: type 1 applies
	 * action to deviceName, type 2 reloads the cache from disk, and any other type does nothing.
	 */
	public static void accessUnknownDeviceList(String deviceName, int type, String action) {
		synchronized (UNKNOWN_DEVICES_FILE_PATH) {
			switch (type) {
			case 1:
				NetUtils.updateUnknownDevListFile(deviceName, UNKNOWN_DEVICES_FILE_PATH, action);
				break;
			case 2:
				NetUtils.getUnknownDevicesFromFile(UNKNOWN_DEVICES_FILE_PATH);
				break;
			}
		}
	}

	/**
	 * Returns true and removes the device from the unknown-device file when it is listed there, so
	 * a given device yields true only once until it is added again.
	 */
	public static boolean checkDeviceStatusForUnknown(String deviceName) {
		boolean retFlag = false;
		JSONObject devList = NetUtils.getUnknownDeviceList();
		if (devList != null && devList.has(deviceName)) {
			NetUtils.accessUnknownDeviceList(deviceName, 1, "DELETE");
			retFlag = true;
		}
		return retFlag;
	}

	private static int getSQLPort() throws Exception {
		Properties prop = new Properties();
		prop.load(new FileInputStream(new File(FilePathConstants.getDatabaseParamsFilePath())));
		Pattern pat = Pattern.compile("(.*url=.*)(jdbc.*):([0-9]*)(.*)");
		String patstr = "url=" + prop.getProperty("url");
		Matcher mat = pat.matcher(patstr);
		if (mat.matches()) {
			return Integer.parseInt(mat.group(3));
		} else {
			throw new IllegalAccessException("Pattern to get port doesn't match");
		}
	}

	private static String replaceStringfordatabaseconf(String dbUrl, String newPort) {
		int index = dbUrl.indexOf("//") + 2;
		StringBuffer buffer = new StringBuffer();
		buffer.append(dbUrl.substring(0, index));
		String subUrl = dbUrl.substring(index, dbUrl.length());
		buffer.append(subUrl.substring(0, subUrl.indexOf(":")));
		int slindex = subUrl.indexOf("/");
		buffer.append(":" + newPort);
		buffer.append(subUrl.substring(slindex, subUrl.length()));
		return buffer.toString();
	}

	public static int changeSQLPort(String newPort) {
		int errCode = 0;
		File conFile = new File(FilePathConstants.getDatabaseParamsFilePath());
		BufferedReader paramreader = null;
		FileOutputStream confData = null;
		try {
			paramreader = new BufferedReader(new FileReader(conFile));

			String paramData = null;
			StringBuffer newConfData = new StringBuffer();

			try {
				while ((paramData = paramreader.readLine()) != null) {
					if (paramData.indexOf("jdbc:postgresql://") != -1) {
						paramData = replaceStringfordatabaseconf(paramData, newPort);
					}
					newConfData.append(paramData + "\n");
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return 1;
			}

			// Reading is finished before the FileOutputStream opens, since opening it truncates
			// the same file.
			byte[] modifiedContent = newConfData.toString().getBytes();

			try {
				confData = new FileOutputStream(conFile);
				confData.write(modifiedContent);
			} catch (Exception ee) {
				ee.printStackTrace();
				errCode = 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errCode = 1;
		} finally {
			try {
				if (paramreader != null) {
					paramreader.close();
				}
				if (confData != null) {
					confData.close();
				}
			} catch (IOException ioo) {
				ioo.printStackTrace();
			}
		}
		EUMLog.log("NETWORK", "[Net Utils] : PostgreSQL Port has been changed to " + newPort + " since the default port is occupied.");
		return errCode;
	}

	public static String getUnusedPgSQLPort() {
		return getUnusedPgSQLPort(false);
	}

	public static String getMigrationPgSQLPort() {
		return getUnusedPgSQLPort(true);
	}

	/**
	 * Returns the first local TCP port that refuses a connection, from 13306 (normal) or 13310
	 * (migration) through 13315; when none is free it still returns "13306".
	 */
	public static String getUnusedPgSQLPort(boolean isMigration) {
		int postgresPortBase = isMigration ? 13310 : 13306;
		for (int i = postgresPortBase; i < 13316; i++) {
			if (isPortInUse(i) == 0) {
				return i + "";
			}
		}
		return "13306";
	}
	
	/**
	 * Reads NETFLOW_LISTENER_PORT from the NetFlow properties. If the file cannot be read, the
	 * default "-1" is parsed, giving -1.
	 */
	public static int getNetFlowPort(){
		String portValue="-1";
		try {
			File propFile = new File(FilePathConstants.getNetflowPropertiesFilePath());
			Properties p = new Properties();
			p.load(new FileInputStream(propFile));
			portValue = p.getProperty("NETFLOW_LISTENER_PORT");
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		return Integer.parseInt(portValue);
	}

	/**
	 * Tests a UDP port by binding a DatagramSocket to it and closing it at once; a negative port
	 * or a failed bind counts as unavailable.
	 */
	public static boolean checkPortAvailability(int portNum) {
		if(portNum < 0) {
			return false;
		}
		try {
			DatagramSocket ds = new DatagramSocket(portNum);
			ds.close();
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static String getUnusedNetFlowPort() {
		return getUnusedNetFlowPort(false);
	}
	
	public static String getMigrationNetFlowPort() {
		return getUnusedNetFlowPort(true);
	}

	/**
	 * Returns the first bindable UDP port from 9996 (normal) or 9997 (migration) through 9998, or
	 * null when all of them are taken.
	 */
	public static String getUnusedNetFlowPort(boolean isMigration) {
		int netflowUdpPortBase = isMigration ? 9997 : 9996;
		for (int i = netflowUdpPortBase; i < 9999; i++) {
			if (checkPortAvailability(i)) {
				return i + "";
			}
		}
		return null;
	}

	/**
	 * Sets NETFLOW_LISTENER_PORT in the NetFlow properties file and stores it back with the
	 * current date as the header comment; nothing is written when the file does not exist.
	 * Properties.store rewrites the whole file, so comments from the original are not kept.
	 */
	public static void updateNetflowProps(String newPort) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			File netflowFile = new File(FilePathConstants.getNetflowPropertiesFilePath());
			if (netflowFile.exists()) {
				Properties prop = new Properties();
				fis = new FileInputStream(netflowFile);
				prop.load(fis);
				prop.setProperty("NETFLOW_LISTENER_PORT", newPort);
				fos = new FileOutputStream(netflowFile);
				prop.store(fos, new Date().toString());
				EUMLog.log("NETWORK", "[Net Utils] : NetFlow Port has been changed to " + newPort + " since the default port is occupied.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * Forces the NetFlow Locale.txt to contain "en", once per process. The flag is set before any
	 * work, so even a failed attempt blocks later ones. The file is created if missing, and a
	 * creation failure returns without writing. On a successful write it mails the developers and
	 * resets the reinit counter.
	 */
	public static void setLocale() {
		if(NetworkObjectHolder.nfaLocaleChanged) {
			EUMLog.log("NETWORK", "NFA Locale already changed. So not changing again");
			return;
		} else {
			NetworkObjectHolder.nfaLocaleChanged = true;
		}
		String localeTxtPath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "netflow" + File.separator + "Locale.txt";
		File localeTxtFile = new File(localeTxtPath);
		if (!localeTxtFile.exists()) {
			try {
				boolean fileCreated = localeTxtFile.createNewFile();
				if (!fileCreated) {
					EUMLog.log("NETWORK", "Locale.txt cannot be created in " + localeTxtPath);
					return;
				}
			} catch (IOException e) {
				EUMLog.log("NETWORK", "Exception while creating Locale.txt");
				e.printStackTrace();
				return;
			}
		}

		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(localeTxtFile);
			outputStream.write("en".getBytes());
			outputStream.flush();
			NetUtils.sendMailToNetworkDevelopers("Setting Locale", "Changing Locale due to NetFlow Failure");
			NetworkObjectHolder.resetReinitCount();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioo) {
				ioo.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads properties from filePath; a missing or unreadable file gives an empty Properties
	 * rather than null.
	 */
	public static Properties loadPropertiesFromFile(String filePath) {
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(filePath);
			props.load(fis);
			fis.close();
		} catch (IOException e) {
			EUMLog.log("NETWORK", "[NetUtils] : Exception in loading Property File : " + filePath);
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException ioo) {
				ioo.printStackTrace();
			}
		}
		return props;
	}
	
	/**
	 * Splits a comma-separated list without trimming, so " b" and "b" count as different device
	 * names.
	 */
	public static void doDataCollection(String deviceNames, int sendType) {
		String[] devices = deviceNames.split(",");
		NetUtils.doDataCollection(devices, sendType);
	}
	
	/**
	 * Copying into a HashSet collapses duplicate names; the normal, non-immediate upload is used.
	 */
	public static void doDataCollection(String[] deviceNames, int sendType) {
		HashSet<String> devices = new HashSet<>();
		for(int i = 0; i < deviceNames.length; i++) {
			devices.add(deviceNames[i]);
		}
		doDataCollection(devices, sendType, false);
	}
	
	public static void doDataCollection(HashSet<String> deviceNames, int sendType) {
		NetUtils.doDataCollection(deviceNames, sendType, false);
	}

	/**
	 * Maps each device to its id from the module config and schedules one NetworkDataSender for
	 * all of them on the data-collection scheduler, 5 seconds later; the call returns without
	 * waiting, and scheduling errors are only logged.
	 */
	public static void doDataCollection(HashSet<String> deviceNames, int sendType, boolean isImmediateUpload) {
		try {
			HashMap<String, String> devicesToDoDC = new HashMap<>();
			Map<String, Object> idMaps = null;
			Iterator<String> itr = deviceNames.iterator();
			while(itr.hasNext()) {
				String deviceName = itr.next();
				devicesToDoDC.put(deviceName, NetworkAsmModuleConfig.getSite24x7IdForDevice(deviceName));
			}
			EUMLog.log("NETWORKDC", "[NETWORK_DC] : Going to Do Data Collection for : " + devicesToDoDC.toString() + " : File Upload Type : " + (isImmediateUpload ? "Immediate Upload" : "Normal Upload"));
			NetworkObjectHolder.getDcScheduler().scheduleTask(new NetworkDataSender(devicesToDoDC, sendType, false, isImmediateUpload), TimeUnit.SECONDS.toMillis(5), 0L);
		} catch(Exception e) {
			EUMLog.log("NETWORKDC", "[NETWORK_DC] : Exception in doDataCollection method for devices : " + deviceNames.toString());
		}
	}
	
	public static String getProperDeviceName(String hostOrIpName) {
		return getProperDeviceName(hostOrIpName, null, null);
	}

	public static String getProperDeviceName(String hostOrIpName, HashMap<String, String> ipToHostMap, String displayName) {
		return getProperDeviceName(hostOrIpName, ipToHostMap, displayName, false);
	}
	
	/**
	 * Resolves a host name, IP or display name to the server's device name. An IP key maps to its
	 * device name. If the result is not itself a known device name, device names whose first
	 * dot-separated label equals it (ignoring case) are counted, and exactly one match wins: "sw1"
	 * resolves to "sw1.lab.local" only when no other "sw1.*" exists. If nothing matched and a
	 * displayName is given, the display-name map is consulted. Otherwise the input is returned
	 * unchanged. A null map is fetched from the server.
	 */
	public static String getProperDeviceName(String hostOrIpName, Map<String, String> ipToHostMap, String displayName, boolean isMigration){
		String deviceName = hostOrIpName;
		boolean found = false;
		if(ipToHostMap == null) {
			ipToHostMap = getIpToHostMap(isMigration);
		}
			if(ipToHostMap.containsKey(hostOrIpName)) {
				deviceName = ipToHostMap.get(hostOrIpName);
				found = true;
			}
			Collection<String> hostNames = ipToHostMap.values();
			// found stays false when the input is already a device name, so a matching displayName
			// can still replace it below.
			if(!hostNames.contains(deviceName)) {
				int count = 0;
				String tempName = null;
				for(String name: hostNames) {
					String hostPart = name.split("\\.")[0];
					if(hostPart.equalsIgnoreCase(deviceName)) {
						tempName = name;
						count++;
					}
				}
				if(count == 1 && tempName != null) {
					found = true;
					deviceName = tempName;
				}
			}
		if(!found && displayName != null) {
			HashMap<String, String> dispNameToDeviceNameMap = getDispNameToHostMap(isMigration);
			if(dispNameToDeviceNameMap.containsKey(displayName)) {
				deviceName = dispNameToDeviceNameMap.get(displayName);
			}
		}
		return deviceName;
	}
	
	public static HashMap<String, String> getIpToHostMap(){
		return getIpToHostMap(false);
	}

	/**
	 * Maps ipaddress to deviceName for every listed device. The response must be JSON array text;
	 * otherwise, or on error, the map is empty. Two devices with the same IP keep the one listed
	 * later.
	 */
	public static HashMap<String, String> getIpToHostMap(boolean isMigration) {		
		HashMap<String, String> ipToHostMap = new HashMap<String, String> ();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
			String result = client.listDevices();
			if(result.length() > 0 && result.startsWith("[")) {
				JSONArray devicesList = new JSONArray(result);
				for(int i =0; i< devicesList.length(); i++) {
					JSONObject device = devicesList.getJSONObject(i);
					ipToHostMap.put(device.optString("ipaddress"), device.optString("deviceName"));
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in getIpToHostMap.");
		}
		return ipToHostMap;
	}
	
	public static HashMap<String, String> getDispNameToHostMap(){
		return getDispNameToHostMap(false);
	}
	
	/**
	 * Same device listing as getIpToHostMap, keyed by displayName instead; duplicate display names
	 * keep the device listed later.
	 */
	public static HashMap<String, String> getDispNameToHostMap(boolean isMigration) {		
		HashMap<String, String> ipToHostMap = new HashMap<String, String> ();
		try {
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
			String result = client.listDevices();
			if(result.length() > 0 && result.startsWith("[")) {
				JSONArray devicesList = new JSONArray(result);
				for(int i =0; i< devicesList.length(); i++) {
					JSONObject device = devicesList.getJSONObject(i);
					ipToHostMap.put(device.optString("displayName"), device.optString("deviceName"));
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in getDispNameToHostMap.");
		}
		return ipToHostMap;
	}

	public static String executeQueryInOpmDB(String query) {
		return executeQueryInOpmDB(query, false);
	}

	public static String executeQueryInOpmDB(String query, boolean isMigration) {
		return OpManagerUtil.executeDBQuery(query, (List<String>) null, isMigration);
	}

	public static String executeQueryInOpmDB(String query, boolean isMigration, int limitOffset) {
		return OpManagerUtil.executeDBQuery(query, (List<String>) null, isMigration, limitOffset);
	}

	/**
	 * Builds the delete batch for the device's IP and, when the host name differs from it and is
	 * not empty, for the host name too, then runs everything in one batch call. Both values must
	 * be non-null.
	 */
	public static String removeDBEntries(Map<String, String> deviceDetails) {
		List<String> batchQuery = new ArrayList<>();
		String deviceIP = deviceDetails.get("deviceIP");
		String deviceHostName = deviceDetails.get("deviceHostName");

		batchQuery.addAll(removeDBEntriesQueries(deviceIP));
		if (!deviceIP.equals(deviceHostName) && !deviceHostName.isEmpty()) {		// No  need to run the query as the same either is deleted
			batchQuery.addAll(removeDBEntriesQueries(deviceDetails.get("deviceHostName").trim()));
		}

		return OpManagerUtil.executeDBQuery((String) null, batchQuery);
	}

	/**
	 * Returns the delete statements that purge rows referencing key across the server's tables.
	 * The key is quote-escaped and matched with LIKE '%key%', so any value containing the key
	 * anywhere is deleted, not only exact matches.
	 */
	public static List<String> removeDBEntriesQueries(String key) {
		List<String> returnList = new ArrayList<>();
		key = escapeSqlLiteral(key);

		returnList.add("delete from NetworkRangeTable where range like '%Adding device :/" + key + "%'");
		returnList.add("delete from Alert where Source like '%" + key + "%'");
		returnList.add("delete from CHILDRENSTATUS where KEYSTRING like '%" + key + "%'");
		returnList.add("delete from DBINTERFACES where VALUESTRING like '%" + key + "%'");
		returnList.add("delete from DBMAP where KEYSTRING like '%" + key + "%'");
		returnList.add("delete from GroupTable where MEMBERNAME like '%" + key + "%'");
		returnList.add("delete from InetService where NAME like '%" + key + "%'");
		returnList.add("delete from IpAddress where NAME like '%" + key + "%'");
		returnList.add("delete from ManagedObject where NAME like '%" + key + "%'");
		returnList.add("delete from MapContainer where OBJNAME like '%" + key + "%'");
		returnList.add("delete from MapSymbol where OBJNAME like '%" + key + "%'");
		returnList.add("delete from Node where NAME like '%" + key + "%'");
		returnList.add("delete from OpManagerObject where NAME like '%" + key + "%'");
		returnList.add("delete from PolledData where AGENT like '%" + key + "%'");
		returnList.add("delete from SnmpInterface where NAME like '%" + key + "%'");
		returnList.add("delete from SnmpNode where NAME like '%" + key + "%'");
		returnList.add("delete from SwitchObject where NAME like '%" + key + "%'");
		returnList.add("delete from TOPODBSPECIALKEY where KEYSTRING like '%" + key + "%'");
		returnList.add("delete from TopoObject where NAME like '%" + key + "%'");
		returnList.add("delete from CHILDRENSTATUS where KEYSTRING like '%" + key + "%'");
		returnList.add("delete from CLIDetails where AGENTNAME like '%" + key + "%'");
		returnList.add("delete from CustomFieldsForDevices where DEVICENAME like '%" + key + "%'");
		returnList.add("delete from CustomFieldsForInterfaces where DEVICENAME like '%" + key + "%'");
		returnList.add("delete from DCObject where NAME like '%" + key + "%'");
		returnList.add("delete from DeviceToEventLogRuleMap where DEVICENAME like '%" + key + "%'");
		returnList.add("delete from EventLogDeviceInfo where DEVICENAME like '%" + key + "%'");
		returnList.add("delete from EventLogRunnable where DEVICENAME like '%" + key + "%'");
		returnList.add("delete from HRDetails where AGENTNAME like '%" + key + "%'");
		returnList.add("delete from InterfacesToNotify where NAME like '%" + key + "%'");
		returnList.add("delete from MaintenanceDevices where MD_NAME like '%" + key + "%'");
		returnList.add("delete from MapLink where SOURCE like '%" + key + "%'");
		returnList.add("delete from MapLink where DEST like '%" + key + "%'");
		returnList.add("delete from NamedInstanceObject where PARENTDEVICENAME like '%" + key + "%'");
		returnList.add("delete from OBJECTSTOLINK where KEYSTRING like '%" + key + "%'");
		returnList.add("delete from OpmObjectDomainController where DEVICENAME like '%" + key + "%'");
		returnList.add("delete from POLLUSERPROPS where AGENT like '%" + key + "%'");
		returnList.add("delete from ProfileCriteria where CRITERIANAME like '%" + key + "%'");
		returnList.add("delete from Services where PARENTDEVICENAME like '%" + key + "%'");
		returnList.add("delete from TOPOUSERPROPS where NAME like '%" + key + "%'");
		returnList.add("delete from UPSObject where NAME like '%" + key + "%'");

		return returnList;
	}

	/**
	 * Deletes heap-dump and crash files (java_pid<n>.hprof, hs_err_pid<n>.mdmp, hs_err_pid<n>.log)
	 * directly inside the server bin folder. The logged size divides each file's length by 1000
	 * before summing, so a file under 1000 bytes adds nothing; 1500 and 999 bytes log as 1. Failed
	 * deletions are ignored.
	 */
	public static void removeHProfFiles() {
		File opmBinFolder = new File(FilePathConstants.getOpmBinPath());
		Pattern hprofPattern = Pattern.compile("java_pid\\d+.hprof");
		Pattern mdmpPattern = Pattern.compile("hs_err_pid\\d+.mdmp");
		Pattern logPattern = Pattern.compile("hs_err_pid\\d+.log");
		if (opmBinFolder != null && opmBinFolder.isDirectory()) {
			File[] filesInside = opmBinFolder.listFiles();
			List<File> hprofFiles = Arrays.asList(filesInside).stream().filter(file -> file.isFile() && (hprofPattern.matcher(file.getName()).matches() || mdmpPattern.matcher(file.getName()).matches() || logPattern.matcher(file.getName()).matches())).collect(Collectors.toList());
			EUMLog.log("NETWORK", "Number of hprofFiles to be deleted : " + hprofFiles.size());
			long fileSize = hprofFiles.stream().map((file) -> file.length()).reduce(0l, (acc, elem) -> acc + (elem / 1000));
			EUMLog.log("NETWORK", "The size of the files to be deleted is " + fileSize + " Kbs");
			hprofFiles.forEach((file) -> {
				try {
					file.delete();
				} catch (Exception e) {

				}
			});
		}
	}

	public static String getOpmUsageInfo() {
		return NetworkObjectHolder.opmUsageInfo;
	}

	/**
	 * Converts each top-level key through optString, so nested objects become their JSON text; a
	 * null object gives an empty map.
	 */
	public static Map<String, String> jsonToMap(JSONObject jsonObj) {
		if (jsonObj == null) {
			return new HashMap<>();
		}
		Map<String, String> map = new HashMap<>();
		Iterator<String> itr = jsonObj.keys();
		while (itr.hasNext()) {
			String key = itr.next();
			map.put(key, jsonObj.optString(key));
		}
		return map;
	}
	

	
	/**
	 * Forwards the request described by the message (api path, HTTP method and request name)
	 * straight to the server's REST API. The raw response is sent back as a result keyed by the
	 * request name and tagged with configMap's deviceName, or else its name.
	 */
	public static void sendDataToClient(JSONObject wmsMsg, Map<String, String> configMap){
		try{
			String api = NetUtils.getValueFromJSON(wmsMsg, "api");
			String method = NetUtils.getValueFromJSON(wmsMsg, "type");
			String reqType = NetUtils.getValueFromJSON(wmsMsg, "REQUEST_NAME");
			String apiResp = "";
			String deviceName = "";
			if(configMap.containsKey("deviceName")) {
				deviceName = configMap.get("deviceName").toString();
			} else if(configMap.containsKey("name")) {
				deviceName = configMap.get("name").toString();
			}
			RestAPIClient client = new RestAPIClient();
			apiResp = client.directQueryToOPM(api, configMap, method);
			NetUtils.setResultInServer(reqType, apiResp, deviceName);
		}catch(Exception e){
			EUMLog.log("NETWORK", "Exception in SendDataToClient.");
			e.printStackTrace();
		}
	}
	
	/**
	 * stringPropertyNames includes defaults and skips entries whose key or value is not a String.
	 */
	public static Map<String, String> propertiesToMap(Properties properties){
		Map<String, String> retMap = new HashMap<>();
		for(String name: properties.stringPropertyNames()) {
			retMap.put(name, properties.getProperty(name));
		}
		return retMap;
	}
	
	public static void changeOpmPwdConfFile(Map<String, String> configMap){
		changeNetworkModuleConfFile(configMap, NetworkConstants.OPM_PWD_FILE_PATH);
	}
	
	public static void changeGlobalConfigConfFile(Map<String, String> configMap){
		changeNetworkModuleConfFile(configMap, NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);
	}
	
	public static void changeNetworkModuleConfFile(Map<String, String> configMap) {
		changeNetworkModuleConfFile(configMap, NetworkConstants.PLUGIN_MODULE_CONF_FILE_PATH);
	}

	/**
	 * Merges configMap into the properties file at filePath and reloads the state that depends on
	 * it. All files share one lock (the plugin-module path string), so concurrent edits to any of
	 * them run one at a time. The plugin module file is written through ObjectHolder, and other
	 * files are stored directly. Network properties are reloaded except after edits to the
	 * password file. For the global config, monitor feature toggles are acted on and weighted
	 * devices get their weightages recalculated.
	 */
	public static void changeNetworkModuleConfFile(Map<String, String> configMap, String filePath){
		FileInputStream fis = null;
		try {
			synchronized(NetworkConstants.PLUGIN_MODULE_CONF_FILE_PATH){
				boolean trackFeatureToggles = filePath.equals(NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH);
				// The flags are captured before loadNetworkProps so that toggles can be detected
				// by comparing them with the values after the reload.
				boolean oldMonitorRouterMetrics = NetworkObjectHolder.monitorRouterMetricsEnabled;
				boolean oldMonitorTunnelMetrics = NetworkObjectHolder.monitorTunnelMetricsEnabled;
				fis = new FileInputStream(filePath);
				Properties props = new  Properties();
				props.load(fis);
				for(Entry<String, String> entry:configMap.entrySet()){
					props.setProperty(entry.getKey(), entry.getValue());
				}
				if (filePath.equals(NetworkConstants.PLUGIN_MODULE_CONF_FILE_PATH)) {
					ObjectHolder.writePluginModules(props);
				} else {
					props.store(new FileOutputStream(filePath), "");
				}
				if (!filePath.equals(NetworkConstants.OPM_PWD_FILE_PATH)) {
					NetworkObjectHolder.loadNetworkProps();
				}
				if (trackFeatureToggles) {
					boolean newMonitorRouterMetrics = NetworkObjectHolder.monitorRouterMetricsEnabled;
					boolean newMonitorTunnelMetrics = NetworkObjectHolder.monitorTunnelMetricsEnabled;
					handleMonitorFeatureToggles(oldMonitorRouterMetrics, oldMonitorTunnelMetrics,
							newMonitorRouterMetrics, newMonitorTunnelMetrics);
				}
				if (filePath.equals(NetworkConstants.GLOBAL_CONFIG_CONF_FILE_PATH)) {
					if (NetworkObjectHolder.isWeightedDC()) {
						ConcurrentHashMap<String, NetworkAsmDeviceConfig> allDevicesConfig = NetworkAsmModuleConfig.getAllDevicesConfig();
						if (allDevicesConfig != null && !NetworkAsmModuleConfig.getAllDevicesConfig().isEmpty()) {
							for (Entry<String, NetworkAsmDeviceConfig> entry : allDevicesConfig.entrySet()) {
								String key = entry.getKey();
								NetworkAsmDeviceConfig deviceConfig = entry.getValue();
								deviceConfig.updateWeightages();
							}
						}
					}
				}
			}
		} catch (Exception e){
			EUMLog.log("NETWORK", "Exception in changing configuration file : "+NetworkConstants.sanitizeDO(configMap));
			EUMLog.log("NETWORK", "configuration file path : "+filePath);
			e.printStackTrace();
		}
		finally {
			try {
				if(fis!=null){
					fis.close();
				}
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
	}

	/**
	 * Schedules follow-up work when a router or tunnel monitoring flag changes. Any off-to-on
	 * change schedules ALLDEVICEFEATURELIST one second later. Any on-to-off change schedules
	 * REMOVEFEATUREMETRICS, stating which of the two went off. One call can schedule both, for
	 * example when router turns on while tunnel turns off. Unchanged flags schedule nothing.
	 */
	public static void handleMonitorFeatureToggles(boolean oldMonitorRouterMetrics, boolean oldMonitorTunnelMetrics,
			boolean newMonitorRouterMetrics, boolean newMonitorTunnelMetrics) {
		try {
			boolean routerToggledOn = !oldMonitorRouterMetrics && newMonitorRouterMetrics;
			boolean tunnelToggledOn = !oldMonitorTunnelMetrics && newMonitorTunnelMetrics;
			if (routerToggledOn || tunnelToggledOn) {
				EUMLog.log("NETWORK", "[NetUtils] : monitor_router_metrics or monitor_tunnel_metrics toggled ON, scheduling NetworkFeatureUtil for all devices | routerOn: " + routerToggledOn + " | tunnelOn: " + tunnelToggledOn);
				try {
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkSchedulers("ALLDEVICEFEATURELIST"), 1000, 0);
				} catch (Exception ex) {
					EUMLog.log("NETWORK", "[NetUtils] : Exception scheduling NetworkFeatureUtil after config change");
					ex.printStackTrace();
				}
			}

			boolean routerToggledOff = oldMonitorRouterMetrics && !newMonitorRouterMetrics;
			boolean tunnelToggledOff = oldMonitorTunnelMetrics && !newMonitorTunnelMetrics;
			if (routerToggledOff || tunnelToggledOff) {
				EUMLog.log("NETWORK", "[NetUtils] : monitor_router_metrics or monitor_tunnel_metrics toggled OFF, scheduling removal of performance counters for all devices | removeRouter: " + routerToggledOff + " | removeTunnel: " + tunnelToggledOff);
				try {
					MEOpmanagerController.getNetworkScheduler().scheduleTask(new NetworkSchedulers("REMOVEFEATUREMETRICS", routerToggledOff, tunnelToggledOff), 1000, 0);
				} catch (Exception ex) {
					EUMLog.log("NETWORK", "[NetUtils] : Exception scheduling removal of feature metrics after config change");
					ex.printStackTrace();
				}
			}
		} catch (Exception e){
			EUMLog.log("NETWORK", "[NetUtils] : Exception in handleMonitorFeatureToggles");
			e.printStackTrace();
		}
	}

	public static void manageInterfaces(Set<Long> interfaceIndexes, String deviceName, boolean manage) {
		manageInterfaces(interfaceIndexes, deviceName, manage, 1);
	}
	
	/**
	 * Fetches the device's interfaces and calls setManaged, one request per interface, for each
	 * whose ifIndex is in interfaceIndexes. Returns true when at least one interface matched,
	 * without checking the setManaged responses, and false otherwise or on error. When suspending
	 * with requestType 1, the suspended names are also removed from PollingValidator's not-polling
	 * list.
	 */
	public  static boolean manageInterfaces(Set<Long> interfaceIndexes, String deviceName, boolean manage, int requestType) {
		ArrayList<String> suspendedInterfaces = new ArrayList<>();
		boolean updateStatus = Boolean.FALSE;
		try {
			String manageString = String.valueOf(manage);
			RestAPIClient client = new RestAPIClient(requestType);
			String resultString = client.getInterfaces(deviceName);
			JSONArray interfacesArr = new JSONArray(resultString);
			for(int i=0; i < interfacesArr.length(); i++) {
				JSONObject interfaceObj = interfacesArr.getJSONObject(i);
				Long ifIndex = interfaceObj.optLong("ifIndex");
				if(interfaceIndexes.contains(ifIndex)) {
					updateStatus = Boolean.TRUE;
					Map<String, String> interfaceActivateMap = new HashMap<>();
					interfaceActivateMap.put("manage", manageString);
					interfaceActivateMap.put("name", interfaceObj.optString("name"));
					client.setManaged(interfaceActivateMap);
					if(!manage) {
						suspendedInterfaces.add(interfaceObj.optString("name"));
					}
				}
			}
			if(!manage && suspendedInterfaces.size() > 0 && requestType == 1) {
				PollingValidator.removeFromNotPollingInterfaces(suspendedInterfaces);
			}
		}catch(Exception e){
			EUMLog.log("NETWORK", "Exception while managing interfaces for "+deviceName+ " to "+manage);
		}
		return  updateStatus;
	}
	
	public static void enableHttps() {
		EUMLog.log("NETWORK", "Enabling https");
		CommandExecutor executor = getCommandObject();
		executor.enableHttps();
	}
	
	/**
	 * Applies function to every line and writes the results back; Files.lines and Files.write
	 * default to UTF-8, and each written line ends with the platform separator. The elapsed time
	 * is logged even when the call fails.
	 */
	public static void replaceInFile(Path filePath, Function<String, String> function) {
		Long ms = System.currentTimeMillis();
		try {
			Stream<String> lines = Files.lines(filePath);
			List<String> linesList = lines.map(line -> function.apply(line)).collect(Collectors.toList());
			Files.write(filePath, linesList);
			lines.close();
		} catch(Exception e) {
			EUMLog.log("NETWORK", "Exception while replacing in file "+filePath);
			e.printStackTrace();
		}finally {
			EUMLog.log("NETWORK", "The time taken for replacing is "+(System.currentTimeMillis()-ms));
		}
	}
	
	/**
	 * Returns deviceName, category, type and vendorName; all four keys are set in the finally
	 * block, so any value not obtained is an empty string. When the summary call returns an
	 * "Internal Server Error" text, the complete-details call is used instead, and category comes
	 * from its opmdetails.Category.
	 */
	public static HashMap<String, String> getDeviceDetails(String deviceName) {
		HashMap<String, String> deviceDetails = new HashMap<>();
		String category = "";
		String type = "";
		String vendorName = "";
		try {
			RestAPIClient client = new RestAPIClient(7);
			String deviceString = client.getDeviceSummary(deviceName);
			JSONObject jobj;
			if(deviceString.contains("Internal Server Error")) {
				deviceString = client.getDeviceCompleteDetails(deviceName);
				jobj = new JSONObject(deviceString);
				if(jobj.has("opmdetails")) {
					category = jobj.getJSONObject("opmdetails").optString("Category");
				}
				type = jobj.optString("type");
				vendorName = jobj.optString("vendorName");
			} else {
				jobj = new JSONObject(deviceString);
				category = jobj.optString("category");
				type = jobj.optString("type");
				vendorName = jobj.optString("vendorName");
			}
		} catch(Exception e) {
			EUMLog.log("NETWORK", "Exception in getDeviceDetails "+deviceName);
		} finally {
			deviceDetails.put("deviceName", deviceName);
			deviceDetails.put("category", category);
			deviceDetails.put("type", type);
			deviceDetails.put("vendorName", vendorName);
		}
		return deviceDetails;
	}
	
	/**
	 * Acts only when the server lists exactly one device that is not SNMP, has category UNKNOWN,
	 * and whose name or IP is one of the local host addresses; that device is associated with the
	 * custom server template.
	 */
	public static void associateDefaultMonitorToServerTemplate() {
		try {
			RestAPIClient client = new RestAPIClient();
			JSONArray devicesArray = client.getDevicesList();
			if (devicesArray.length() == 1) {
				JSONObject device = devicesArray.getJSONObject(0);
				String deviceName = device.optString("deviceName");
				String ipAddress = device.optString("ipaddress");
				String category = device.optString("category");
				boolean isSNMP = device.optBoolean("isSNMP", false);
				if (!isSNMP && !ipAddress.isEmpty() && !deviceName.isEmpty() && category.equalsIgnoreCase("UNKNOWN") && (NetworkConstants.LOCAL_HOST_ADDRESSES.contains(deviceName) || NetworkConstants.LOCAL_HOST_ADDRESSES.contains(ipAddress))) {
						EUMLog.log("NETWORK", "[Net Utils] : Associating the default device in OPM to Custom Server Template. DeviceName: " + deviceName + " | ipAddress: " + ipAddress);
						ServerUtil.addAssociateDefaultTemplate(deviceName);
				}
			} else {
				EUMLog.log("NETWORK", "[Net Utils] : No default device found to delete : " + devicesArray);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in associateDefaultMonitorToServerTemplate : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Suspends the sole device when the server lists exactly one device and it is not
	 * SNMP-reachable; with zero or several devices nothing changes.
	 */
	public static void suspendDefaultMonitor() {
		try {
			RestAPIClient client = new RestAPIClient();
			String result = client.listDevices();
			JSONArray devicesArray = new JSONArray(result);
			if (devicesArray.length() == 1) {
				JSONObject device = devicesArray.getJSONObject(0);
				String deviceName = device.optString("deviceName");
				boolean isSNMP = device.optBoolean("isSNMP", false);
				if (!isSNMP) {
					Map<String, String> deviceConfig = new HashMap<String, String>();
					deviceConfig.put("name", deviceName);
					deviceConfig.put("manage", "false");
					String resp = client.setManaged(deviceConfig);
					EUMLog.log("NETWORK", "[Net Utils] : Suspending the default device in OPM : " + deviceName);
					EUMLog.log("NETWORK", "[Net Utils] : API Response : " + resp);
				}
			} else {
				EUMLog.log("NETWORK", "[Net Utils] : No default device found to delete : " + devicesArray);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in suspendDefaultMonitor : " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Edits server.xml files so the access-log valve is commented out and the localhost
	 * restriction matches isOPMLocalHostFilterEnabled. The conf folder gets server.xml only; the
	 * backup folder gets server.xml and three variant files. Each file is written back only when
	 * something changed. A missing or empty file ends the whole method, so the files and folders
	 * after it are left unprocessed.
	 */
	public static void modifyServerXMLFile(boolean isMigration) {

		EUMLog.log("NETWORK", "[Net Utils] : ============================================================================== ");
		EUMLog.log("NETWORK", "[Net Utils] : SERVER.XML FILES MODIFICATION");
		EUMLog.log("NETWORK", "[Net Utils] : ============================================================================== ");

		String[] folderNames = new String[] {FilePathConstants.getOpmConfPath(), FilePathConstants.getOpmServerXmlFileBackupPath()};
		if(isMigration) {
			folderNames =  new String[] {FilePathConstants.getMigrationOPMConfPath(), FilePathConstants.getMigrationOpmServerXmlFileBackupPath()};
		}
		for (String folder : folderNames) {

			EUMLog.log("NETWORK", "[Net Utils] : ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ");
			EUMLog.log("NETWORK", "[Net Utils] : FOLDER : " + folder);
			EUMLog.log("NETWORK", "[Net Utils] : ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ");

			String[] fileNames = folder.equals(FilePathConstants.getOpmServerXmlFileBackupPath()) || folder.equals(FilePathConstants.getMigrationOpmServerXmlFileBackupPath()) ? (new String[] {
					"server.xml", "cs_server.xml", "ssl_server.xml", "win_ssl_server.xml" }) : (new String[] {"server.xml" });
			
			for (String file : fileNames) {
				
				EUMLog.log("NETWORK", "[Net Utils] : ------------------------------------------------------------------------------ ");
				EUMLog.log("NETWORK", "[Net Utils] : FILE : " + file);
				EUMLog.log("NETWORK", "[Net Utils] : ------------------------------------------------------------------------------ ");

				String filePath = folder + File.separator + file;
				boolean disableAccessLogChange = false, localhostFilterChange = false, writeContents = false;
				String fileContent = "", tempFileContent = "";

				// [STEP 1] Read File
				fileContent = NetUtils.readCollectedData(filePath);
				if (fileContent == null || fileContent.isEmpty()) {
					EUMLog.log("NETWORK", "[Net Utils] : FILE CONTENTS - NULL [OR] EMPTY");
					EUMLog.log("NETWORK", "[Net Utils] : RETURNING");
					return;
				}
				// tempFileContent keeps the last good content, so a step that throws can roll
				// fileContent back without undoing earlier steps.
				tempFileContent = fileContent;

				// [STEP 2] Disable Access Log Valve
				try {

					String commentString = "<!-- <Valve className=\"org.apache.catalina.valves.AccessLogValve\"";
					// The valve counts as already disabled when its commented form is present.
					// Otherwise the first valve tag gets "<!-- " in front and " -->" after its
					// first following "/>". For example, <Valve className="...AccessLogValve"
					// pattern="x"/> becomes <!-- <Valve className="...AccessLogValve"
					// pattern="x"/> -->.
					if (fileContent.indexOf(commentString) < 0) {

						String start = "<Valve className=\"org.apache.catalina.valves.AccessLogValve\"";
						String end = "/>";

						int firstIndex = fileContent.indexOf(start);
						if (firstIndex > 0) {

							String substr1 = fileContent.substring(0, firstIndex);
							String substr2 = fileContent.substring(firstIndex);

							substr2 = substr2.replace(start, commentString).replaceFirst(end, end + " -->");

							fileContent = substr1.concat(substr2);
							disableAccessLogChange = true;

							EUMLog.log("NETWORK", "[Net Utils] : ACCESS LOG - DISABLED");
							tempFileContent = fileContent;

						} else {
							EUMLog.log("NETWORK", "[Net Utils] : ACCESS LOG - ENTRY NOT FOUND");
						}
					} else {
						EUMLog.log("NETWORK", "[Net Utils] : ACCESS LOG - ALREADY DISABLED");
					}

				} catch (Exception e) {
					EUMLog.log("NETWORK", "[Net Utils] : ACCESS LOG - EXCEPTION ARISED");
					e.printStackTrace();
					disableAccessLogChange = false;
					fileContent = tempFileContent;
				}

				// [STEP 3] Enable or disable Localhost Filter
				String str1 = "<Engine name=\"Catalina\" defaultHost=\"localhost\" debug=\"0\">";
				// The Engine tag is recognized in either attribute order, and the localhost valve
				// is inserted right after whichever form is found.
				String str2 = "<Engine debug=\"0\" defaultHost=\"localhost\" name=\"Catalina\">";

				// checkString is searched as literal text, backslashes included; it is the exact
				// valve line this method inserts and later removes.
				String checkString = "<Valve allow=\"127\\.\\d+\\.\\d+\\.\\d+|::1|0:0:0:0:0:0:0:1\" className=\"org.apache.catalina.valves.RemoteAddrValve\"/>";
				if (NetworkObjectHolder.isOPMLocalHostFilterEnabled) {

					try {

						if (fileContent.indexOf("address=\"0.0.0.0\"") > 0) {
							fileContent = fileContent.replace("address=\"0.0.0.0\"", "address=\"127.0.0.1\"");
							writeContents = true;

							EUMLog.log("NETWORK", "[Net Utils] : ADDRESS HAS CHANGED TO 127.0.0.1");
						}

						if (fileContent.indexOf(str1) <= 0 && fileContent.indexOf(str2) <= 0) {
							EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - TAG 'Engine' NOT PRESENT");
							EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - LINE CHANGED [OR] FILE CORRUPTED");

						} else if (fileContent.indexOf(checkString) <= 0) {

							StringBuilder referString = fileContent.indexOf(str1) > 0 ? new StringBuilder(str1) : new StringBuilder(str2);
							// The valve goes on its own line after the Engine tag, preceded by a
							// blank line and indented with two tabs.
							fileContent = fileContent.replace(referString.toString(), referString.append("\n" + "\n" + "\t\t").append(checkString).append("\n").toString());
							localhostFilterChange = true;

							EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - ENABLED");
							tempFileContent = fileContent;

						} else {
							EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - ALREADY ENABLED");
						}
					} catch (Exception e) {
						EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - EXCEPTION ARISED");
						e.printStackTrace();
						localhostFilterChange = false;
						fileContent = tempFileContent;
					}

				} else {

					try {

						if (fileContent.indexOf("address=\"127.0.0.1\"") > 0) {
							fileContent = fileContent.replace("address=\"127.0.0.1\"", "address=\"0.0.0.0\"");
							writeContents = true;

							EUMLog.log("NETWORK", "[Net Utils] : ADDRESS HAS CHANGED TO 0.0.0.0");
						}

						// Disabling deletes only the exact valve line; the blank line and line
						// breaks added at insertion remain.
						if (fileContent.indexOf(checkString) > 0) {
							fileContent = fileContent.replace(checkString, "");
							localhostFilterChange = true;

							EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - DISABLED");
							tempFileContent = fileContent;

						} else {
							EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - ALREADY DISABLED");
						}
					} catch (Exception e) {
						EUMLog.log("NETWORK", "[Net Utils] : LOCALHOST FILTER - EXCEPTION ARISED");
						e.printStackTrace();
						localhostFilterChange = false;
						fileContent = tempFileContent;
					}
				}

				// [STEP 4] Write Content to File
				if (disableAccessLogChange || localhostFilterChange || writeContents) {
					// writeCollectedData replaces the whole file; a failure is logged and the loop
					// moves on to the next file.
					if (!NetUtils.writeCollectedData(filePath, fileContent)) {
						EUMLog.log("NETWORK", "[Net Utils] : FILE MODIFICATION - PROBLEM WRITING CONTENTS");
					} else {
						EUMLog.log("NETWORK", "[Net Utils] : FILE MODIFICATION - SUCCESS");
					}
				} else {
					EUMLog.log("NETWORK", "[Net Utils] : FILE MODIFICATION - UNCHANGED");
				}

				EUMLog.log("NETWORK", "[Net Utils] : ------------------------------------------------------------------------------ ");

			}
			EUMLog.log("NETWORK", "[Net Utils] : ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ");
		}

		EUMLog.log("NETWORK", "[Net Utils] : ============================================================================== ");

	}
	
	/**
	 * Returns true only when the chosen folder exists, is a directory and has at least one entry.
	 * isJREFolder true checks the bundled jre under the server home; false checks jreold under
	 * eum.home.
	 */
	public static boolean isJREFolderPresent(boolean isJREFolder) {
		boolean retBool = false;
		try {
			File jreFile = null;
			if(isJREFolder) {
				jreFile = new File(NetUtils.getOpManagerHome() + File.separator + "jre");
			} else {
				jreFile = new File(System.getProperty("eum.home") + File.separator + "jreold");				
			}
			retBool = jreFile.exists() && jreFile.isDirectory() && jreFile.list().length != 0;
		}catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in isFolderPresent : " + e.getMessage());
			e.printStackTrace();
		}
		return retBool;
	}
	
	/**
	 * Updates the JRE path in the environment files through the executor twice for the server
	 * home, once with true and once with false.
	 */
	public static void modifyJREpathInEnvFiles() {
		CommandExecutor executor = getCommandObject();
		executor.modifyJREpathInEnvFiles(true, NetUtils.getOpManagerHome());
		executor.modifyJREpathInEnvFiles(false, NetUtils.getOpManagerHome());
	}
	
	/**
	 * For each {tableName, daysToRetain} entry, lists the base tables whose name starts with
	 * tableName (quote-escaped, LIKE 'prefix%'), drops those that isTableOld reports, and finally
	 * verifies the drops. Each drop sleeps a minute, so ten old tables take at least ten minutes.
	 * Returns the JSON from CheckTablesDropped, or "" if an exception occurs before it runs.
	 */
	public static String CleanDataTables(JSONArray tableList, String product) {
		EUMLog.log("NETWORK", "[Net Utils] : Inside Clean Data Tables Method");
		String resultString = "";
		List<String> tablesToCheck =  new ArrayList<>();
		String query = "SELECT table_name FROM information_schema.tables WHERE table_type = 'BASE TABLE' AND table_name LIKE";
		try {
			for(int i = 0; i < tableList.length(); i++) {
				JSONObject table = tableList.getJSONObject(i);
				String tableName = table.getString("tableName");
				int daysToRetain = table.getInt("daysToRetain");
				JSONObject resultJSON = new JSONObject(OpManagerUtil.executeDBQuery(query + " '"+escapeSqlLiteral(tableName)+"%'", null));
				JSONArray tablesInDBArr = resultJSON.getJSONArray("data");
				for(int j = 0; j < tablesInDBArr.length(); j++) {
					String tableInDB = tablesInDBArr.getJSONObject(j).getString("table_name");
					if (isTableOld(tableInDB, daysToRetain, product)) {
						EUMLog.log("NETWORK", "[Net Utils] :     OLD || table : " + tableInDB);
						NetUtils.processDropTable(tableInDB);
						tablesToCheck.add(tableInDB);
					}
				}
			}
			EUMLog.log("NETWORK", "[Net Utils] : Checking if the Old tables are Dropped Properly.");
			resultString = NetUtils.CheckTablesDropped(tablesToCheck);
			EUMLog.log("NETWORK", "[Net Utils] : Clean Data Tables Result String : " + resultString);
		}catch(Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in CleanDataTables method ");
			e.printStackTrace();
		}
		return resultString;
	}
	
	/**
	 * Counts base tables named exactly as each entry (LIKE with no wildcard) and maps the name to
	 * DROPPED when the count is 0, otherwise NOT DROPPED. Returns the map as JSON text, keeping
	 * the entries checked before any exception.
	 */
	public static String CheckTablesDropped(List<String> tablesToCheck) {
		String query = "SELECT count(*) FROM information_schema.tables WHERE table_type = 'BASE TABLE' AND table_name LIKE";
		Map<String, String> resultMap = new HashMap<>();
		int count;
		try {
			for(int i = 0; i < tablesToCheck.size(); i++) {
				JSONObject resultJSON = new JSONObject(OpManagerUtil.executeDBQuery(query + " '"+ escapeSqlLiteral(tablesToCheck.get(i))+"'", null));
				JSONArray resultArr = resultJSON.getJSONArray("data");
				count = resultArr.getJSONObject(0).getInt("count");
				if(count == 0) {
					EUMLog.log("NETWORK", "[Net Utils] :     DROPPED || table : " + tablesToCheck.get(i));
					resultMap.put(tablesToCheck.get(i), "DROPPED");
				} else {
					EUMLog.log("NETWORK", "[Net Utils] : NOT DROPPED || table : " + tablesToCheck.get(i));
					resultMap.put(tablesToCheck.get(i), "NOT DROPPED");
				}
			}
		} catch( Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in CheckTablesDropped method ");
			e.printStackTrace();
		}
		return new JSONObject(resultMap).toString();
	}
	
	/**
	 * Issues DROP TABLE IF EXISTS with the name inserted as it is, then waits 60 seconds before
	 * returning; the caller passes names read from the catalog.
	 */
	public static void processDropTable(String tableInDB) {
		OpManagerUtil.executeDBQuery("DROP TABLE IF EXISTS " + tableInDB, null);
		try {
			Thread.sleep(1000 * 60);
		} catch (InterruptedException e) {
			EUMLog.log("NETWORK", "[Net Utils] Sleep interrupted during processDropTable method execution.");
			e.printStackTrace();
		}
	}
	
	/**
	 * A table is old when its date is on or before now minus daysToRetain days. With 30, a table
	 * dated 31 days ago is old and one dated 29 days ago is kept. A table whose name yields no
	 * date is never old.
	 */
	public static boolean isTableOld(String tableName, int daysToRetain, String product) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -daysToRetain);
        Date checkDate = cal.getTime();
        Date tableCreatedDate = extractDateFromTableName(tableName, product);
        if(tableCreatedDate != null && tableCreatedDate.compareTo(checkDate) <= 0) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * Extracts a table's creation date from its name. For OPM, the whole name must be letters
	 * followed directly by a month_day_year stamp (one- or two-digit month and day, four-digit
	 * year), read as MM_dd_yyyy. Returns null when no date is found or parsing fails.
	 */
	public static Date extractDateFromTableName(String tableName, String product) {
        SimpleDateFormat Dateformatter = null;
        String tableCreatedDateString = null;
        Date tableCreatedDate = null;
        if (product.equals("OPM")) {
            Dateformatter = new SimpleDateFormat("MM_dd_yyyy");
            if (Pattern.matches("(?i)[a-z]*\\d{1,2}_\\d{1,2}_\\d\\d\\d\\d", tableName)) {
                Pattern p = Pattern.compile("\\d{1,2}_\\d{1,2}_\\d\\d\\d\\d");
                Matcher m = p.matcher(tableName);
                if (m.find()) {
                    tableCreatedDateString = m.group();
                }
            }
        } else if (product.equals("NETFLOW")) {
            Dateformatter = new SimpleDateFormat("yyyyMMdd");
            // NetFlow tables take the first _digits_ run and read its first eight digits as
            // yyyyMMdd. Names containing "_ipg", or whose first run has fewer than eight digits,
            // are never dated. Any product other than OPM or NETFLOW yields null.
            if (!tableName.contains("_ipg")) {
                Pattern p = Pattern.compile("_\\d*_");
                Matcher m = p.matcher(tableName);
                if (m.find() && m.group().length() >= 10) {
                    tableCreatedDateString = m.group().replace("_", "").substring(0, 8);
                }
            }
        }
        try {
            if (tableCreatedDateString != null) {
                tableCreatedDate = Dateformatter.parse(tableCreatedDateString);
            }
            return tableCreatedDate;
        } catch (ParseException e) {
            EUMLog.log("NETWORK", "[Net Utils] : Exception while parsing the String Date to Date format. ");
            e.printStackTrace();
        }
        return tableCreatedDate;
    }
	
	/**
	 * Measures a folder in the given unit and compares it with threshold; a threshold of 0 just
	 * returns the size line. At or above the threshold the text says BREACHED, and the NetworkPlus
	 * folder also lists its pgsql and logs sizes. Outside admin actions, developers are mailed
	 * once, remembered in FolderSizeMailAlert.properties. Below the threshold the text says NOT
	 * BREACHED and any remembered flag is cleared, so a later breach mails again. The returned
	 * text has " || " in place of "<br>".
	 */
	public static String checkAndAlertFolderSize(File folder, int threshold, String unit, boolean isAdminAction) {
		String propFilePath = NetworkConstants.NETWORK_CONF_FOLDER_PATH + File.separator + "FolderSizeMailAlert.properties";
		StringBuilder content = new StringBuilder();
		String resultString = "";
		try {
			String folderAbsolutePath = folder.getAbsolutePath();
			String folderName = folder.getName();
			// Property key for this folder: separators become dots and the first character is
			// dropped, so "/opt/probe/NetworkPlus" gives "opt.probe.NetworkPlus".
			String folderAbsolutePathForProp = folderAbsolutePath.replace(File.separator, ".").substring(1);
			if (folderName.contains("NetworkPlus")) {
				// A folder whose name contains NetworkPlus is measured at the server home path
				// instead, while the pgsql and logs breakdown below still uses the original
				// absolute path.
				folder = new File(FilePathConstants.getOpManagerHomePath());
			}
			long folderSize = getFolderSize(folder);
			double formattedFolderSize = formatBytes((double)folderSize, 3, unit);
			if(NetworkObjectHolder.folderSizeMailAlert == null) {
				NetworkObjectHolder.folderSizeMailAlert = loadPropertiesFromFile(propFilePath);
			}
			content.append(folderName + " Folder Size : " + formattedFolderSize + " " + unit + "<br>");
			if (threshold == 0) {
				resultString = content.toString().replace("<br>", " || ");
				EUMLog.log("NETWORK", "[Net Utils] : threshold is zero, so returning the Folder Size. ");
				EUMLog.log("NETWORK", "[Net Utils] : " + resultString);
				return resultString;
			}
			if (formattedFolderSize >= threshold) {
				if(folderName.contains("NetworkPlus")) {
					File pgsqlFolder = new File(folderAbsolutePath + File.separator + "pgsql");
					File logsFolder = new File(folderAbsolutePath + File.separator + "logs");
					
					double pgsqlSize = formatBytes((double)getFolderSize(pgsqlFolder), 3, "GB");
					double logsSize = formatBytes((double)getFolderSize(logsFolder), 3, "MB");
					content.append("pgsql Folder Size : " + pgsqlSize + " GB<br>").append("logs Folder Size : "+ logsSize + " MB<br>");
				}
				content.append("Threshold : " + threshold + " " + unit + "<br>");
				resultString = content.insert(0, "FOLDER SIZE THRESHOLD BREACHED<br>").toString().replace("<br>", " || ");
				EUMLog.log("NETWORK", "[Net Utils] : " + resultString);
				if(isAdminAction) {
					return resultString;
				}
				// An existing key means a mail was already sent for this breach, so no new mail
				// goes out.
				if(NetworkObjectHolder.folderSizeMailAlert.containsKey(folderAbsolutePathForProp)) {
					String value = NetworkObjectHolder.folderSizeMailAlert.getProperty(folderAbsolutePathForProp);
					if (value.equals("mail_sent")) {
						EUMLog.log("NETWORK", "[Net Utils] : Mail Already sent to Network Developers. ");
					}
				} else {				
					EUMLog.log("NETWORK", "[Net Utils] : sending mail to Network Developers. ");
					sendMailToNetworkDevelopers(folderName + " Folder Size Breached", content.toString());
					updateFolderSizeCheckPropertyFile("set", propFilePath, folderAbsolutePathForProp);
				}
			} else {
				content.append("Threshold : " + threshold + " " + unit + "<br>");
				resultString = content.insert(0, "FOLDER SIZE THRESHOLD NOT BREACHED<br>").toString().replace("<br>", " || ");
				EUMLog.log("NETWORK", "[Net Utils] : " + resultString);
				if(isAdminAction) {
					return resultString;
				}
				if(NetworkObjectHolder.folderSizeMailAlert.containsKey(folderAbsolutePathForProp)) {
					updateFolderSizeCheckPropertyFile("remove", propFilePath, folderAbsolutePathForProp);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in checkAndAlertFolderSize method ");
			e.printStackTrace();
		}
		return resultString;
	}
	
	/**
	 * Adds the folder key with the value "mail_sent" (set) or removes it (remove) in the shared
	 * properties, writes them to propFilePath, and reloads the cache from disk. Any other action
	 * only reloads.
	 */
	public static void updateFolderSizeCheckPropertyFile(String action, String propFilePath, String folderAbsolutePath) {
		try {
			if(action.equals("set")) {
				EUMLog.log("NETWORK", "[Net Utils] : Adding property '"+folderAbsolutePath+"' to FolderSizeMailAlert.properties file with value 'mail_sent'. ");
				NetworkObjectHolder.folderSizeMailAlert.setProperty(folderAbsolutePath, "mail_sent");
				Util.updatePropertyFile(propFilePath, NetworkObjectHolder.folderSizeMailAlert);
			} else if(action.equals("remove")) {
				EUMLog.log("NETWORK", "[Net Utils] : removing the property '"+folderAbsolutePath+"' from FolderSizeMailAlert.properties file.");
				NetworkObjectHolder.folderSizeMailAlert.remove(folderAbsolutePath);
				Util.updatePropertyFile(propFilePath, NetworkObjectHolder.folderSizeMailAlert);
			}
			NetworkObjectHolder.folderSizeMailAlert = loadPropertiesFromFile(propFilePath);
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in updateFolderSizeCheckPropertyFile method ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Recursive byte total, like folderSize; an unlistable or empty folder counts as 0, and an
	 * error returns the sum gathered so far.
	 */
	public static long getFolderSize(File folder) {
		long length = 0;
		try {
			File[] files = folder.listFiles();
			if (files == null || files.length == 0) {
				return length;
			}
			for (File file : files) {
				if (file.isFile()) {
					length += file.length();
				} else {
					length += getFolderSize(file);
				}
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in getFolderSize method ");
			e.printStackTrace();
		}
		return length;
	}
	
	/**
	 * Converts bytes to the named unit by dividing by 1024 once per step until the unit matches
	 * (ignoring case), then rounds to decimalDigits. For example, 3221225472 with "GB" is divided
	 * three times, giving 3.0. An unknown unit divides nine times. A null unit throws on the first
	 * comparison, is logged, and leaves bytes unchanged.
	 */
	public static double formatBytes(double bytes, int decimalDigits, String size) {
		String[] sizes = { "B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB" };
		try {
			for (int i = 0; i < sizes.length; i++) {
				if (size.equalsIgnoreCase(sizes[i])) {
					break;
				}
				bytes = bytes / 1024;
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in formatBytes method ");
			e.printStackTrace();
		}
		
		// The number is formatted with Locale.ROOT, so the decimal point is a dot that parses
		// back under any default locale, and the result is the rounded value.
		return Double.valueOf(String.format(Locale.ROOT, "%." + decimalDigits + "f", bytes));
	}
	
	/**
	 * Joins managed objects to their SNMP credential names. A non-empty deviceNames adds an IN
	 * list of quote-escaped names, so [a, b] gives where ManagedObject.name in ('a','b'); a null
	 * or empty list queries all devices.
	 */
	private static String getDevicesCredentialQuery(ArrayList<String> deviceNames) {
		StringBuilder query = new StringBuilder();
		query.append("select ManagedObject.name,credentialmanager.credentialname from ManagedObject ")
			.append("inner join snmpcredentialmap on ManagedObject.moid = snmpcredentialmap.moid ")
			.append("inner join credentialmanager on snmpcredentialmap.credentialid = credentialmanager.credentialid ");
		if(deviceNames != null && deviceNames.size() > 0) { // Query for get credential of a specific device
			String deviceNamesStr = "'"+StringUtils.join(deviceNames.stream().map(NetUtils::escapeSqlLiteral).iterator(), "','")+"'";
			query.append(" where ManagedObject.name in (").append(deviceNamesStr);
			query.append(")");
		}
		return query.toString();
	}

	/**
	 * Doubles single quotes so the value can sit inside a '...' SQL literal; null passes through
	 * as null.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * SNMP credential names are loaded first and WMI ones merged on top, so a device with both
	 * ends up with its WMI credential name.
	 */
	public static HashMap<String, String> getAllDeviceCredentialMap() {
		HashMap<String, String> deviceCredentialMap = loadDeviceCredentialMap();
		deviceCredentialMap.putAll(loadDeviceCredentialMap(null, true));
		return deviceCredentialMap;
	}
	
	public static HashMap<String, String> loadDeviceCredentialMap() {
		return loadDeviceCredentialMap(null);
	}
	
	public static HashMap<String, String> loadDeviceCredentialMap(ArrayList<String> deviceNames) {
		return loadDeviceCredentialMap(deviceNames, false);
	}
	
	public static HashMap<String, String> loadDeviceCredentialMap(ArrayList<String> deviceNames, boolean isWmiCredentials) {
		return loadDeviceCredentialMap(deviceNames, isWmiCredentials, false);
	}
	
	/**
	 * Runs the SNMP or WMI credential query through the REST query API (client 5 for migration, 7
	 * otherwise) and maps each row's name to its credentialname. A device listed twice keeps its
	 * last row, and an error returns an empty or partial map.
	 */
	public static HashMap<String, String> loadDeviceCredentialMap(ArrayList<String> deviceNames, boolean isWmiCredentials, boolean isMigration) {
		HashMap<String, String> deviceCredentialMap = new HashMap<>();
		try {
			String query = isWmiCredentials ? getWmiCredentialsMapQuery() : getDevicesCredentialQuery(deviceNames);
			String result = new RestAPIClient(isMigration ? 5 : 7).submitQuery(query);
			JSONArray credArray = RestAPIClient.parseQueryResult(result, isMigration);
			for(int i=0; i < credArray.length(); i++) {
				JSONObject obj = credArray.getJSONObject(i);
				String deviceName = obj.optString("name");
				String credentialName = obj.optString("credentialname");
				deviceCredentialMap.put(deviceName, credentialName);
			}
		} catch(Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in loadDeviceCredentialMap : " + e.getMessage());
			e.printStackTrace();
		}
		return deviceCredentialMap;
	}
	
	/**
	 * Looks up the SNMP credential first and queries WMI mappings only when there is none; a null
	 * or blank name returns null without any query.
	 */
	public static String getDeviceCredentialName(String deviceName) {
		if(deviceName == null || deviceName.trim().isEmpty()) {
			return null;
		}
		HashMap<String, String> networkCredentialMap = loadDeviceCredentialMap();
		String credentialName = networkCredentialMap.get(deviceName);
		if(credentialName != null) {
			return credentialName;
		}
		HashMap<String, String> wmiCredentialMap = loadDeviceCredentialMap(null, true);
		return wmiCredentialMap.get(deviceName);
	}
	
	public static Properties getCredentialDetails(String credentialName) {
		return getCredentialDetails(credentialName, null);
	}
	
	/**
	 * Returns Properties holding the raw query result under "result": the SNMP v3 or v1/v2 details
	 * joined with credentialmanager for credentialName. When isV3 is null, the credential's type
	 * is looked up first, and only "SNMP v3" counts as v3. An empty data array triggers a
	 * credential sync and one repeat of the query. On error the Properties is empty.
	 */
	public static Properties getCredentialDetails(String credentialName, Boolean isV3) {
		Properties retProp = new Properties();
		try {
			String credentialLiteral = escapeSqlLiteral(credentialName);
			if (isV3 == null) {
				String query = "SELECT * FROM credentialmanager WHERE credentialname = '" + credentialLiteral + "'";
				String resultString = executeQueryInOpmDB(query);
				JSONArray jsonArray = new JSONObject(resultString).getJSONArray("data");
				String type = (String) jsonArray.getJSONObject(0).get("type");
				isV3 = "SNMP v3".equals(type);
			}
			String submitQuery = isV3 ? "SELECT * FROM snmpv3credentialdetails INNER JOIN credentialmanager ON snmpv3credentialdetails.credentialid = credentialmanager.credentialid WHERE credentialmanager.credentialname = '" + credentialLiteral + "'" : "SELECT * FROM snmpcredentialdetails INNER JOIN credentialmanager ON snmpcredentialdetails.credentialid = credentialmanager.credentialid WHERE credentialmanager.credentialname = '" + credentialLiteral + "'";
			String result = executeQueryInOpmDB(submitQuery);
			JSONObject json = new JSONObject(result);
			if (json.has("data") && json.getJSONArray("data").length() == 0) {
				NetworkSyncStarter.syncCredentials();
				result = executeQueryInOpmDB(submitQuery);
			}
			retProp.put("result", result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retProp;
	}
	
	/**
	 * Rewrites the caller's list in place, turning each graph name into an UPDATE that sets
	 * saveabsolutes on the first matching graph's poll template, then runs them as one batch;
	 * afterwards the list holds statements, not names.
	 */
	public static void saveAbsoluteForOldOPM(List<String> saveAbsoluteList) {
		saveAbsoluteList.replaceAll(
				graphName -> "UPDATE polldatatemplate SET saveabsolutes = true WHERE graphid=(SELECT graphid FROM graphdetails WHERE graphname='"
						+ escapeSqlLiteral(graphName) + "' limit 1);");
		OpManagerUtil.executeDBQuery(null, saveAbsoluteList);
	}
	
	/**
	 * Reads configMap's graphObj JSON and collects the graphName of every dataArray entry with
	 * SaveAbsolutes true; a parse error returns the names gathered so far.
	 */
	public static List<String> getSaveAbsoluteGraphNames(Map<String, String> configMap) {
		List<String> saveAbsoluteList = new ArrayList<>();
		try {
			JSONObject graphObject = new JSONObject(configMap.get("graphObj"));
			JSONArray perfCounterArray = graphObject.getJSONArray("dataArray");
			for (int i = 0; i < perfCounterArray.length(); i++) {
				JSONObject perfCounter = perfCounterArray.getJSONObject(i);
				if (perfCounter.optBoolean("SaveAbsolutes")) {
					saveAbsoluteList.add(perfCounter.optString("graphName"));
				}
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in getSaveAbsoluteGraphNames");
			ex.printStackTrace();
		}
		return saveAbsoluteList;
	}
	
	public static boolean isCategoryPresentInOPM(String category) {
		return isCategoryPresentInOPM(category, false);
	}
	
	/**
	 * Asks the server for its category list (client type 1 in normal mode) and tests for the key.
	 * An unparseable response counts as present and returns true.
	 */
	public static boolean isCategoryPresentInOPM(String category, boolean isMigration) {
		Map<String, String> requestParamsMap = new HashMap<>();
		requestParamsMap.put("excludeStorage", "true");
		RestAPIClient client = new RestAPIClient(isMigration ? 5 : 1);
		String result = client.directQueryToOPM("/api/json/device/getCategoryList", requestParamsMap, "GET");
		try {
			JSONObject categories = new JSONObject(result);
			return categories.has(category);
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in checking Categories List in OPM");
		}
		return true;
	}
	
	public static String getParentCategory(String category) {
		return getParentCategory(category, false);
	}
	
	/**
	 * Built-in categories, matched in lower case, come back unchanged without any request.
	 * Otherwise the custom-category map fetched from the server gives the parent; an unknown
	 * category or an empty parent returns the category itself.
	 */
	public static String getParentCategory(String category, boolean isMigration) {
		if (NetworkConstants.DEFAULT_DEVICE_CATEGORIES.contains(category.toLowerCase())) {
			return category;
		}
		String parentCategory = getCustomCategoryToParentCategoryMap(isMigration).getOrDefault(category, category);
		return parentCategory.isEmpty() ? category : parentCategory;
	}
	
	public static Map<String, Object> verifyTemplateAssociation(String deviceName, String currentType, Map<String, String> configMap) throws Exception {
		return verifyTemplateAssociation(deviceName, currentType, configMap, false);
	}
	
	/**
	 * When configMap asks for a template type different from currentType, the device is
	 * re-associated with it and the summary is read after a 5000 ms wait; otherwise a fresh
	 * summary is returned at once.
	 */
	public static Map<String, Object> verifyTemplateAssociation(String deviceName, String currentType, Map<String, String> configMap, boolean isMigration) throws Exception {
		String templateName = configMap.getOrDefault("type", "");
		if (!templateName.isEmpty() && !currentType.equals(templateName)) {
			HashMap<String, String> associateConfigMap = new HashMap<String, String>();
			associateConfigMap.put("typeName", templateName);
			associateConfigMap.put("selectedDevices", deviceName);
			RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
			String associateResult = client.associateDeviceTemplate(associateConfigMap);
			EUMLog.log("NETWORK", "[Net Utils] : Associated again during verifying\n" + associateResult);
			return getDeviceSummaryDetails(deviceName, 5000, isMigration);
		}
		return getDeviceSummaryDetails(deviceName, -1, isMigration);
	}
	
	protected static Map<String, Object> getDeviceSummaryDetails(String deviceName) throws Exception {
		return getDeviceSummaryDetails(deviceName, -1, false);
	}
	
	public static Map<String, Object> getDeviceSummaryDetails(String deviceName, int sleepTimer) throws Exception {
		return getDeviceSummaryDetails(deviceName, sleepTimer, false);
	}
	
	/**
	 * Fetches type, category and isSNMP for a device after an optional sleep given in ms. When the
	 * summary call returns an "Internal Server Error" text, the complete-details call is used
	 * instead; category then comes from opmdetails.Category and isSNMP stays false. Parse errors
	 * propagate to the caller.
	 */
	public static Map<String, Object> getDeviceSummaryDetails(String deviceName, int sleepTimer, boolean isMigration) throws Exception {
		if(sleepTimer > 0) {			
			Thread.sleep(sleepTimer);
		}
		Map<String, Object> retMap = new HashMap<>();
		String type = "";
		String category = "";
		boolean isSNMP = false;
		RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
		String deviceString = client.getDeviceSummary(deviceName);
		JSONObject jobj;
		if(deviceString.contains("Internal Server Error")) {
			deviceString = client.getDeviceCompleteDetails(deviceName);
			jobj = new JSONObject(deviceString);
			type = jobj.optString("type");
			if(jobj.has("opmdetails")) {
				category = jobj.getJSONObject("opmdetails").optString("Category");
			}
		} else {
			jobj = new JSONObject(deviceString);
			type = jobj.optString("type");
			category = jobj.optString("category");
			isSNMP = jobj.optBoolean("isSNMP", false);
		}
		retMap.put("type", type);
		retMap.put("category", category);
		retMap.put("isSNMP", isSNMP);
		EUMLog.log("NETWORK", "[Net Utils] : The Device Summary is " + retMap);
		return retMap;
	}
	
	/**
	 * Parses the file as a JSON object; a missing, unreadable or malformed file gives null.
	 * readFileToString without a charset uses the platform default.
	 */
	public static JSONObject readJSONFromFile(String filePath) {
		JSONObject json = null;
		try {
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				String fileContent = FileUtils.readFileToString(file);
				json = new JSONObject(fileContent);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Reading JSON from file failed for : " + filePath);
		}
		return json;
	}
	
	/**
	 * Same as readJSONFromFile but for a top-level JSON array; failures give null.
	 */
	public static JSONArray readJSONArrayFromFile(String filePath) {
		JSONArray jsonArray = null;
		try {
			File file = new File(filePath);
			if (file.exists() && file.isFile()) {
				String fileContent = FileUtils.readFileToString(file);
				jsonArray = new JSONArray(fileContent);
			}
		} catch (Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Reading JSON from file failed for : " + filePath);
		}
		return jsonArray;
	}
	
	public static Map<String, String> getDevicesMap() {
		return getDevicesMap(true);
	}
	
	/**
	 * Maps deviceName to ipaddress. Entries whose statusNum is "7" are left out unless
	 * includeSuspended is true, and duplicate names keep the entry listed later.
	 */
	public static Map<String, String> getDevicesMap(boolean includeSuspended) {
		Map<String, String> retMap = new HashMap<>();
		RestAPIClient client = new RestAPIClient(7);
		JSONArray devicesArray = client.getDevicesList();
		for (int i=0; i < devicesArray.length(); i++) {
			JSONObject deviceJson = devicesArray.optJSONObject(i);
			String deviceName = deviceJson.optString("deviceName");
			String ipAddress = deviceJson.optString("ipaddress");
			boolean isDeviceSuspended = deviceJson.optString("statusNum").equals("7");
			if(!isDeviceSuspended || includeSuspended) {
				retMap.put(deviceName, ipAddress);
			}
		}
		return retMap;
	}
	
	/**
	 * Maps a credential's lowercased type text to a protocol label. An snmp type containing v3
	 * gives SNMPV3 and other snmp types give SNMPV1. A linux type gives SSH when desc contains
	 * "ssh" and TELNET otherwise, and a windows type gives WMI. Anything else returns null. "snmp"
	 * is checked first, so a type containing both snmp and linux is treated as SNMP.
	 */
	public static String getCredentialType(JSONObject cred) {
		String typeName = cred.optString("type").toLowerCase();
		String type = null;
		if (typeName.contains("snmp")) {
			type = typeName.contains("v3") ? "SNMPV3" : "SNMPV1";
		} else if (typeName.contains("linux")) {
			type = cred.optString("desc").contains("ssh") ? "SSH" : "TELNET";
		} else if (typeName.contains("windows")) {
			type = "WMI";
		}
		return type;
	}
	
	public static String getWmiCredentialsMapQuery() {		//Query to get name and credentialname of wmi type credential from db
		String query = "select ManagedObject.name,credentialmanager.credentialname from ManagedObject "
				+ "inner join wmicredentialmap on ManagedObject.moid = wmicredentialmap.moid "
				+ "inner join credentialmanager on wmicredentialmap.credentialid = credentialmanager.credentialid ";
		return query;
	}
	
	public static HashMap<String, String> getCustomCategoryToParentCategoryMap() {
		return getCustomCategoryToParentCategoryMap(false);
	}
	
	/**
	 * Maps each custom category to its parent from the server's custom category list; the 126
	 * version client also sends categoryType All. An unparseable response gives an empty map.
	 */
	public static HashMap<String, String> getCustomCategoryToParentCategoryMap(boolean isMigration) {
		HashMap<String, String> retMap = new HashMap<>();
		Map<String, String> requestParamsMap = new HashMap<>();
		requestParamsMap.put("excludeStorage", "true");
		RestAPIClient client = new RestAPIClient(isMigration ? 5 : 7);
		if (client.isOPMVersion126) {
			requestParamsMap.put("categoryType", "All");
		}
		String result = client.directQueryToOPM("/api/json/device/getCustomCategoryList", requestParamsMap, "GET");
		try {
			JSONArray categories = new JSONArray(result);
			for (int itr = 0; itr < categories.length(); itr++) {
				JSONObject categoryJson = categories.getJSONObject(itr);
				retMap.put(categoryJson.optString("category"), categoryJson.optString("parentCategory"));
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception occured in checking Categories List in OPM");
			ex.printStackTrace();
		}
		return retMap;
	}

	/**
	 * Schedules a ConfigDataFetcher for dynamic_network_update and GLOBAL_CONFIG one second later
	 * and returns an empty Properties at once; the fetched config is not returned here.
	 */
	public static Properties updateGlobalConfig() {
		Properties prop = new Properties();
		try {
			EUMLog.log("NETWORK", "[Net Utils] : UPDATEGLOBALCONFIG scheduled with 1 second delay");
			MEOpmanagerController.getNetworkScheduler().scheduleTask(new ConfigDataFetcher(Arrays.asList("dynamic_network_update", "GLOBAL_CONFIG")), 1000, 0);
		} catch(Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in updateGlobalConfig scheduling");
			e.printStackTrace();
		}
		return prop;
	}
	
	/**
	 * Drops the device from the stack, WLC and server perfmon validated lists, then sets its SNMP
	 * credential through the updateDevicePassword API. A type 7 client is created when none is
	 * given, and the response is only logged.
	 */
	public static void associateSnmpCredential(String deviceName, String snmpCredentialName, RestAPIClient client) {
		//remove from validated lists
		SwitchStackUtil.removeFromStackPerfmonsValidatedList(deviceName);
		WLCUtil.removeFromWLCPerfmonsValidatedList(deviceName);
		ServerUtil.serverPerfMonsValidation.remove(deviceName);

		Map<String, String> configMap = new HashMap<>();
		configMap.put("name", deviceName);
		configMap.put("snmpCredentialName", snmpCredentialName);

		if(client == null) {
			client = new RestAPIClient(7);
		}
		String result = client.directQueryToOPM("/api/json/device/updateDevicePassword", configMap, "POST");
		EUMLog.log("NETWORKDC", "Associate credential during poll validation - credName: "+snmpCredentialName+" | deviceName: "+deviceName+" | result: "+result);
	}

	public static void rediscoverNetAppDevices() {
		rediscoverNetAppDevices(null);
	}
	
	/**
	 * Rediscovers each listed device using its SNMP credential name; a null list means every
	 * device whose type contains netapp. Devices without a credential are logged and skipped, and
	 * the calls run one after another on the caller's thread.
	 */
	public static void rediscoverNetAppDevices(ArrayList<String> devicesList) {

		RestAPIClient client = new RestAPIClient(7);
		
		if(devicesList == null) {
			devicesList = getAllNetAppDevicesInOPM(client);
		}

		EUMLog.log("NETWORK", "Going to rediscover the following NetApp devices: "+devicesList);	
		
		Map<String, String> deviceCredentialMap = loadDeviceCredentialMap(devicesList);
		devicesList.forEach(deviceName -> {
			String credential = deviceCredentialMap.get(deviceName);
			if(credential != null) {
				Map<String, String> configMap = new HashMap<>();
				configMap.put("name", deviceName);
				configMap.put("snmpCredentialNames", credential);
				String resultString = client.directQueryToOPM("/api/json/device/RediscoverDevice", configMap, "POST");
				EUMLog.log("NETWORK", "NetApp Device Rediscovery completed for device: "+deviceName+". | Result: " + resultString);
			} else {
				EUMLog.log("NETWORK", "NetApp Device Rediscovery failed. No Credential found for device: "+deviceName);
			}
		});
	}

	private static ArrayList<String> getAllNetAppDevicesInOPM(RestAPIClient client) {
		ArrayList<String> devicesList = new ArrayList<>();
		JSONArray devices = client.getDevicesList();
		for(int itr = 0; itr < devices.length(); itr++) {
			JSONObject deviceJson = devices.optJSONObject(itr);
			if(deviceJson != null) {
				String templateName = deviceJson.optString("type").toLowerCase();	// case-insensitive match
				if(templateName.contains("netapp") && deviceJson.has("deviceName")) {
					devicesList.add(deviceJson.optString("deviceName"));
				}
			}
		}
		return devicesList;
	}

	/**
	 * Removes "custID=<id>&" and "agentUniqueID=<id>&" from a query string. The ids are placed
	 * into a regular expression, and a parameter that comes last, with no trailing "&", is kept.
	 */
	public static String removeIds(String params) {
		params = params.replaceAll("custID="+ServerAgentConstants.getCustomerID()+"&", "");
		params = params.replaceAll("agentUniqueID="+ServerAgentConstants.getAgentUniqueID()+"&", "");
		return params;
	}

	/**
	 * Deletes the server home folder when the localhost filter flag is on, the folder exists and
	 * the 126 version flag is off. It then runs PluginUpdater(6), removes OPMSERVER from the
	 * module list, and cancels the plugin and heartbeat tasks. Returns true once that path runs,
	 * even if the folder delete reported failure.
	 */
	public static boolean deleteNetworkPlusIfUnused() {
		boolean isUnusedOldOpm = false;
		try {
			if(!NetworkObjectHolder.isOPMLocalHostFilterEnabled) {
				return isUnusedOldOpm;
			}	
			String networkHomePath = FilePathConstants.getOpManagerHomePath();
			File networkHome = new File(networkHomePath);
			if(networkHome.exists() && !NetworkObjectHolder.is_OPM_Version_126) {
				EUMLog.log("NETWORK", " [ NetUtils ] : No network devices available in config. So going to delete NetworkPlus");
				boolean isDeleteSuccess = NetUtils.deleteFolder(networkHome);
				EUMLog.log("NETWORK", " [ NetUtils ] : Older version of OPM detected and found unused. Deleting Unused old OPM from "+networkHomePath+": "+isDeleteSuccess);
				new PluginUpdater(6).run();
				isUnusedOldOpm = true;

				EUMLog.log("NETWORK", " [ NetUtils ] : Updating status as OPM_DISABLED");
		        ObjectHolder.getModules().remove("OPMSERVER");
				ObjectHolder.setModules(ObjectHolder.getModules());
				ObjectHolder.getInstance().cancelPluginTask();
				NetworkPluginConfig.cancelPluginHeartBeatTask();
			}
		} catch(Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in checkIfUnusedOldOpm");
			e.printStackTrace();
		}
		return isUnusedOldOpm;
	}

	/**
	 * If the download check fails, returns false and, when OPMSERVER is configured, runs
	 * PluginUpdater(5) and records OPM_DOWNLOADED as false. If the check passes, records true. An
	 * exception leaves the result true.
	 */
	public static boolean checkAndUpdateIfOpmIsAvailable() {
		boolean available = true;
		try {
			if(!isOPMDownloadCompleted()) {
				available = false;
				if(ObjectHolder.getModules().getProperty("OPMSERVER") != null) {
					new PluginUpdater(5).run();
					EUMLog.log("NETWORK", " [ NetUtils ] : OPM not found or some files are missing So updating status PROBE_PLUGIN_DOWNLOAD_FAILED.");
					ObjectHolder.pollerStatus.put("OPM_DOWNLOADED", "false");
				}
			} else {
				ObjectHolder.pollerStatus.put("OPM_DOWNLOADED", "true");
			}
		} catch(Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in checkIfNetworkPlusDownloaded");
			e.printStackTrace();
		}
		return available;
	}

	/**
	 * The install counts as complete when the home folder exists, a version other than "-" is
	 * recorded, and, for version 12.6 or later with a configured check list, every listed path
	 * exists. The list is comma-separated, with '#' standing for the path separator, so
	 * "bin#run.sh" checks bin/run.sh. Every missing path is logged before false is returned. Any
	 * exception, including a non-numeric version, returns false.
	 */
	public static boolean isOPMDownloadCompleted() {
		try {
			boolean ret = true;
			String networkHomePath = FilePathConstants.getOpManagerHomePath();
			File networkHome = new File(networkHomePath);
			if(networkHome == null || !networkHome.exists()) {
				// OPM doesn't exists
				ret = false;
			} else {
				// OPM exists. So checking for all the OPM files/folders available
				String version = NetworkObjectHolder.loadModuleVersion(FilePathConstants.getUpdateConfFilePath());
				if(version == null || version.isEmpty() || "-".equals(version)){
					ret = Boolean.FALSE;
				} else if(Double.valueOf(version) >= Double.valueOf("12.6") && Constants.opmDownloadCheckFiles != null && !Constants.opmDownloadCheckFiles.isEmpty()) {
					String[] opmDownloadCheckFilesArr = Constants.opmDownloadCheckFiles.replace('#', File.separatorChar).split(",");
					for(String path: opmDownloadCheckFilesArr) {
						File file = new File(networkHomePath + File.separator + path);
						if(!file.exists()) {
							EUMLog.log("NETWORK", "[Net Utils] : "+ path +" file not found in "+networkHomePath);
							ret = Boolean.FALSE;
						}
					}
				}
			}
			return ret;
		} catch(Exception e) {
			EUMLog.log("NETWORK", "[Net Utils] : Exception in isOPMDownloadCompleted");
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deletes depth-first. The result reflects only the final delete of folder itself, which fails
	 * when anything inside could not be removed.
	 */
	public static boolean deleteFolder(File folder) {
		File[] allContents = folder.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteFolder(file);
			}
		}
		return folder.delete();
	}
	
	/**
	 * Moves srcFile into dstFolder under the same name, creating dstFolder when needed. No copy
	 * options are passed, so Files.move throws when a file of that name is already there.
	 */
	public static void moveFile(File srcFile, String dstFolder) throws Exception {
		File failedFile = new File(dstFolder + File.separator + srcFile.getName());
		if (!failedFile.getParentFile().exists()) {
			failedFile.getParentFile().mkdirs();
		}
		Files.move(srcFile.toPath(), failedFile.toPath());
	}
	
	public static void printDataBeforeUploading(String logPrefix, JSONObject dataToBePrinted) {
		printDataBeforeUploading(logPrefix, dataToBePrinted, null);
	}

	/**
	 * Logs data to ASMLOG, filtered when printDataForSpecificIPs lists IPs. Without ipToHostMap,
	 * keys are compared directly with the IPs. With it, each IP is mapped to a device name, and
	 * each key is read as "...IF-<device>-<suffix>", so "IF-sw1-12" yields sw1. Any error,
	 * including a key without that shape, is caught and printed.
	 */
	public static void printDataBeforeUploading(String logPrefix, JSONObject dataToBePrinted, Map<String, String> ipToHostMap) {
		try {
			if (!NetworkObjectHolder.printDataForSpecificIPs.isEmpty()) {
				String[] ipList = NetworkObjectHolder.printDataForSpecificIPs.split(",");
				JSONObject filteredJson = new JSONObject();
				if(ipToHostMap == null) {
					for (String ipAddress : ipList) {
						if (dataToBePrinted.has(ipAddress)) {
							filteredJson.put(ipAddress, dataToBePrinted.get(ipAddress));
						}
					}
				} else {
					Set<String> devicesList = new HashSet<>();
					for(String ip : ipList) {
						devicesList.add(ipToHostMap.getOrDefault(ip, ip));
					}
					dataToBePrinted.keys().forEachRemaining(key -> {
						String deviceName = key.substring(key.indexOf("IF-") + 3, key.lastIndexOf("-"));
						if(devicesList.contains(deviceName)) {
							filteredJson.put(key, dataToBePrinted.get(key));
						}
					});
				}
				EUMLog.log("ASMLOG", "[Net Utils] : " + logPrefix + " : " + filteredJson);
			} else {
				EUMLog.log("ASMLOG", "[Net Utils] : " + logPrefix + " : " + dataToBePrinted);

			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * When printDataForSpecificIPs is set, logs only array entries whose ipaddress is in that
	 * list; otherwise logs the whole array.
	 */
	public static void printArrayBeforeUploading(String logPrefix, JSONArray deviceListArray) {
		try {
			JSONArray resultArray = new JSONArray();
			JSONObject json;
			if (!NetworkObjectHolder.printDataForSpecificIPs.isEmpty()) {
				HashSet<String> ipList = new HashSet<>(Arrays.asList(NetworkObjectHolder.printDataForSpecificIPs.split(",")));
				for (int index = 0; index < deviceListArray.length(); index++) {
					json = deviceListArray.optJSONObject(index);
					if (json != null && !json.optString("ipaddress").isEmpty() && ipList.contains(json.optString("ipaddress"))) {
						resultArray.put(json);
					}
				}
				EUMLog.log("ASMLOG", logPrefix + " : " + resultArray);
			} else {
				EUMLog.log("ASMLOG", logPrefix + " : " + deviceListArray);

			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
	}

	/**
	 * Maps interface status codes "1" through "7" to labels; any other value gives "NA".
	 */
	public static String getIntfStatusString(String val) {
		switch (val) {
			case "1":
				return "Up";
			case "2":
				return "Down";
			case "3":
				return "Testing";
			case "4":
				return "Unknown";
			case "5":
				return "Dormant";
			case "6":
				return "Not Present";
			case "7":
				return "Lower Layer Down";
		}
		return "NA";
	}

	/**
	 * Walks the device's interface list over SNMP, using the named credential from the module's
	 * SNMP credential map. Each value in the index object is an interface index; it becomes the
	 * result key and the suffix of the names key, and the result maps it to the name. An unknown
	 * credential, missing data or an error gives an empty object.
	 */
	public static JSONObject getInterfacesList(Map<String, String> configMap) {
		JSONObject interfaceList = new JSONObject();
		try {
			String deviceIp = configMap.get("ipaddress");
			String credName = configMap.getOrDefault("credential_name", null);
			JSONObject interfacesData = null;
			Map<String, JSONObject> credList = NetworkAsmModuleConfig.getSnmpCredentialsMap();
			if (credName != null && credList.containsKey(credName)) {
				SnmpDataCollector snmpDataCollector = new SnmpDataCollector();
				interfacesData = snmpDataCollector.fetchInterfaceList(credList.get(credName), deviceIp);
			}
			if (interfacesData != null && !interfacesData.isEmpty() && interfacesData.has("names")) {
				for (String key : interfacesData.getJSONObject("index").keySet()) {
					String index = interfacesData.getJSONObject("index").getString(key);
					interfaceList.put(index, interfacesData.getJSONObject("names").getString(".1.3.6.1.2.1.2.2.1.2." + index));
				}
			}
		} catch (Exception e) {
			EUMLog.log("ASMLOG", "[Net Utils] : " + e);
		}
		return interfaceList;
	}

	/**
	 * Parses the interface array and drops interface_id from each object. For the 128 version
	 * client, inSpeed and outSpeed are divided by 1,000,000 with a floor of 1 and stored as
	 * strings, so 100000 becomes "1" and 1000000000 becomes "1000"; counterType is stored as a
	 * string too. The objects are changed in place in the returned array.
	 */
	public static JSONArray filterObjectsForOPM(String intfObj, RestAPIClient client){
		JSONArray intfArr = new JSONArray(intfObj);
		for (int i = 0; i < intfArr.length(); i++) {
			JSONObject curObj = (JSONObject) intfArr.get(i);
			curObj.remove("interface_id");
			if(client.isOPMVersion128) {
				long inSpeedInBits = curObj.optLong("inSpeed");
				long outSpeedInBits = curObj.optLong("outSpeed");
				curObj.put("inSpeed", String.valueOf(Math.max(inSpeedInBits/1000000, 1)));
				curObj.put("outSpeed", String.valueOf(Math.max(outSpeedInBits/1000000, 1)));
				curObj.put("counterType", String.valueOf(curObj.optBoolean("counterType")));
			}
		}
		return intfArr;
	}

	/**
	 * Builds SNMP test properties from configMap: port and isLoadJAR always, plus community for
	 * v1/v2, or for v3 the user, context, protocol and password fields (empty when absent).
	 * Beforehand it asks the server for the credential and triggers a credential sync when the
	 * answer is empty or contains one of the error texts.
	 */
	public static Properties testperfcounterProp(Map<String, String> configMap) {
		String credentialName = configMap.get("credentialName");
		Boolean isV3 = Boolean.parseBoolean(configMap.get("isV3"));
		String port = configMap.get("port");
		Boolean isLoadJar = true;

		RestAPIClient client = new RestAPIClient(7);
		HashMap<String,String> requestMap = new HashMap<String,String>();
		requestMap.put("credentialName", credentialName);
		requestMap.put("type", isV3? "SNMP v3": "SNMP v1/v2");
		String resultString = client.getCredentialDetails(requestMap);

		if(resultString.isEmpty() || (resultString.contains("5000") && resultString.contains("Internal Server Error"))  || ( resultString.contains("The value specified for parameter") && resultString.contains("error"))){
			NetworkSyncStarter.syncCredentials();
		}

		Properties prop = new Properties();
		if (!isV3) {
			String community = configMap.get("readCommunity");
			prop.put("community", community);
			prop.put("port", port);
			prop.put("isLoadJAR", isLoadJar);
		} else {
			prop.put("port", port);
			prop.put("isLoadJAR", isLoadJar);
			prop.put("userName", configMap.getOrDefault("userName", ""));
			prop.put("contextName", configMap.getOrDefault("contextName",""));
			prop.put("authProtocol", configMap.getOrDefault("authProtocol", ""));
			prop.put("privProtocol", configMap.getOrDefault("privProtocol", ""));
			prop.put("authPassword", configMap.getOrDefault("authPassword",""));
			prop.put("privPassword", configMap.getOrDefault("privPassword", ""));
		}
		return prop;
	}

	/**
	 * Queries admin and oper status of every polled interface and groups the valid
	 * NetworkInterfaceStatus objects by agent device. A device whose rows are all invalid still
	 * appears with an empty list. Returns null on exception, unlike an empty map when the query
	 * yields nothing.
	 */
	public static Map<String, List<NetworkInterfaceStatus>> getAllInterfaceCurrentStatus(RestAPIClient client) {
		Map<String, List<NetworkInterfaceStatus>> retMap = new HashMap<>();
		try {
			JSONArray resultArray = RestAPIClient.parseQueryResult(client.submitQuery("SELECT snmpinterface.name as ifname, agent, ifindex, ifadminstatus, ifoperstatus FROM polleddata INNER JOIN snmpinterface ON polleddata.parentobj=snmpinterface.name"));
			JSONObject intfObj;
			if (resultArray != null) {
				for(int itr = 0; itr < resultArray.length(); itr++) {
					intfObj = resultArray.optJSONObject(itr);
					if(intfObj != null) {
						String deviceName = intfObj.optString("agent");
						List<NetworkInterfaceStatus> interfaceStatuses = retMap.getOrDefault(deviceName, new ArrayList<>());
						NetworkInterfaceStatus intfStatus = new NetworkInterfaceStatus(intfObj);
						if(intfStatus.isValid()){
							interfaceStatuses.add(intfStatus);
						}
						retMap.put(deviceName, interfaceStatuses);
					}
				}
				EUMLog.log("ASMLOG", "[STATUS_POLL] : Fetching interface status using new flow");
			} else {
				EUMLog.log("NETWORKDC", "[STATUS_POLL] : No interface current status found.");
			}
		} catch (Exception ex) {
			EUMLog.log("NETWORKDC", "[STATUS_POLL] : Exception in getAllInterfaceCurrentStatus");
			ex.printStackTrace();
			return null;
		}
		return retMap;
	}

	/**
	 * Collects the server parameter pairs supplied by the trap and hardware monitoring utilities
	 * and skips empty Optionals. The stream is created once, when this method runs, so the
	 * returned Iterable can be iterated only a single time.
	 */
	public static Iterable<String[]> getOPMServerConfParams() {
		return Stream.<Optional<String[]>>of(
				TrapMonitorUtil.getTrapHourlyMaxEventsCount(),
				HWMonitoringUtil.getXmlHardwareMonitoring())
				.flatMap(Optional::stream)::iterator;
	}

	/**
	 * Applies those key/value pairs to serverparameters.conf under the server home and writes the
	 * file only when at least one pair was added or changed; a missing file is skipped. Writing
	 * checkAndAddParm before "|| modified" keeps it running for every pair.
	 */
	public static void editOPMServerConfiguration() {
		String filePath = NetUtils.getOpManagerHome() + File.separator + "conf" + File.separator + "OpManager" + File.separator + "serverparameters.conf";
		try {
			Path path = Paths.get(filePath);
			if (!Files.exists(path)) {
				EUMLog.log("NETWORK", "[NetUtils]: 'serverparameters.conf' not exists so skipping parameters addition");
				return;
			}
			StringBuilder file = new StringBuilder(Files.readString(path));
			boolean modified = false;
			for (String[] param : getOPMServerConfParams()) {
				modified = checkAndAddParm(file, param[0], param[1]) || modified;
			}
			if (modified) {
				Files.writeString(path, file.toString());
				EUMLog.log("NETWORK", "[NetUtils]: parameters updated successfully in 'serverparameters.conf'");
			} else {
				EUMLog.log("NETWORK", "[NetUtils]: No parameter changes detected in 'serverparameters.conf'");
			}
		} catch (Throwable t) {
			EUMLog.log("NETWORK", "[NetUtils]: Exception in editOPMServerConfiguration");
			t.printStackTrace();
		}
	}

	/**
	 * Ensures the text has a line "key value". The key's first occurrence anywhere is taken as its
	 * line. If that trimmed line does not end with a space plus value, the line and one following
	 * character are deleted and a fresh line is appended at the end. With "\n" separators, "a 1\nb
	 * 2\n" with key b and value 3 gives "a 1\nb 3\n". Returns true when the text changed.
	 */
	static boolean checkAndAddParm(StringBuilder file, String key, String value) {
		int start = file.indexOf(key);
		if (start == -1) {
			appendParam(file, key, value);
			return true;
		} else {
			int end = file.indexOf(LINE_SEPARATOR, start);
			if (end < 0) {
				end = file.length();
			}
			String paramLine = file.substring(start, end);
			if (!paramLine.trim().endsWith(" " + value)) {
				appendParam(file.delete(start, end + 1), key, value);
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts a new line when the text does not already end with a separator, then appends "key
	 * value" followed by a separator.
	 */
	static void appendParam(StringBuilder file, String key, String value) {
		if (!endsWith(file, LINE_SEPARATOR)) {
			file.append(LINE_SEPARATOR);
		}
		file.append(key).append(" ").append(value).append(LINE_SEPARATOR);
	}

	/**
	 * Character-by-character suffix test, since StringBuilder has no endsWith; a builder shorter
	 * than the suffix returns false.
	 */
	static boolean endsWith(StringBuilder builder, String suffix) {
		int len = suffix.length();
		if (builder.length() < len) {
			return false;
		}
		for (int i = 0; i < len; i++) {
			if (suffix.charAt(i) != builder.charAt(builder.length() - len + i)) {
				return false;
			}
		}
		return true;
	}
}
