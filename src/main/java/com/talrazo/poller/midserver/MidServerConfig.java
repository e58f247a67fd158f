/*
 * Holds the mid server's merged configuration and turns it into files. update folds a JSON payload
 * into the fields, recomputes the DNS resolver, rewrites the Nginx whitelist file, rewrites the
 * default client config and deletes every other file in the client folder. MidServer also calls
 * constructMidServerClientConfig for its per-client load-balancing files. The version and the
 * resolver lists come from MidServer's singleton properties, which must already be loaded.
 */
package com.talrazo.poller.midserver;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MidServerConfig {

  /**
   * Stays -1 until a payload carries a port.
   */
  private int port = -1;
  private MidServer.HttpScheme protocol;
  private MidServerInfo primaryMidServer;
  private List<ExporterInfo> exporters;
  private final List<String> whitelistedIPs = new LinkedList<>();
  private String defaultStaticDownloadsDomain;
  private String resolver;
  private List<MidServerInfo> availableMidServers;
  /**
   * Ends with a separator so a file name can be appended directly, as MidServer does with clientIp
   * + ".json". It is computed once, at class load, from the eum.home system property.
   */
  public static String clientFolder = System.getProperty("eum.home") + File.separator + "nginx" + File.separator + "client" + File.separator;
  public static final String CLIENT_CONFIG_FILE_NAME = "MidServerClientConfig.json";
  private static final File CLIENT_CONFIG_FILE = new File(clientFolder, CLIENT_CONFIG_FILE_NAME);

  /**
   * Only keys present in the payload overwrite fields, so a partial update keeps earlier values,
   * and whitelistedIPs is replaced whole when its key is present. availableMidServers and
   * primaryMidServer read the payload's own protocol, so sending either one without protocol
   * throws. The file steps at the end run on every call.
   */
  public void update(JSONObject configuration) {
    log("Updating configuration");
    if (configuration.has("defaultStaticDownloadsDomain")) {
      defaultStaticDownloadsDomain = configuration.getString("defaultStaticDownloadsDomain");
    }
    if (configuration.has("port")) {
      port = configuration.getInt("port");
    }
    if (configuration.has("protocol")) {
      protocol = MidServer.HttpScheme.get(configuration.getString("protocol"));
    }
    // Each entry's app log port comes from that entry's own exporters list, or is null when it has
    // none.
    if (configuration.has("availableMidServers")) {
      availableMidServers = configuration.getJSONArray("availableMidServers").toList().stream()
          .map(obj -> {
            JSONObject json = new JSONObject((Map)obj);
            Integer appLogExporterPort = getAppLogExporterExternalPort(json);
            return new MidServerInfo(
                MidServer.HttpScheme.get(configuration.getString("protocol")),
                json.getString("host"),
                json.getInt("port"),
                appLogExporterPort);
          }).collect(Collectors.toList());
    }
    if (configuration.has("primaryMidServer")) {
      JSONObject json = configuration.getJSONObject("primaryMidServer");
      Integer appLogExporterPort = getAppLogExporterExternalPort(json);
      primaryMidServer = new MidServerInfo(
          MidServer.HttpScheme.get(configuration.getString("protocol")),
          json.getString("host"),
          json.getInt("port"),
          appLogExporterPort);
      // exporters changes only when the primary entry lists exporters, so otherwise the previous
      // list survives.
      if(json.has("exporters")) {
        exporters = json.getJSONArray("exporters").toList().stream()
            .map(obj -> {
              JSONObject innerJson = new JSONObject((Map)obj);
              return new ExporterInfo(innerJson.getString("name"), innerJson.getInt("internalPort"), innerJson.getInt("externalPort"));
            }).collect(Collectors.toList());
      }
    }
    if (configuration.has("whitelistedIPs")) {
      JSONArray whitelistArray = configuration.getJSONArray("whitelistedIPs");
      whitelistedIPs.clear();
      for (int i = 0; i < whitelistArray.length(); i++) {
        whitelistedIPs.add(whitelistArray.getString(i));
      }
    }
    resolver = fetchResolver();
    log("updating whitelist config file, white listed ips : " + whitelistedIPs);
    updateWhiteListConfigFile();
    log("Constructing Mid Server client configuration");
    setMidServerClientConfig();
    removeAllClientConfigFiles();
  }

  /**
   * Uses the configured resolver list first, then the servers DNSFetcher finds, and the fallback
   * list on any exception. Entries are joined with single spaces, so two servers become "a b".
   */
  private String fetchResolver() {
    try {
      if (MidServer.getInstance().getProperties().getDnsResolver().isPresent()) {
        return String.join(" ", MidServer.getInstance().getProperties().getDnsResolver().get());
      }
      return String.join(" ", new DNSFetcher().getDnsServers());
    } catch (Exception e) {
      log("Error fetching DNS servers, using default resolver: " + resolver);
      return String.join(" ", MidServer.getInstance().getProperties().getFallbackDNSResolver());
    }
  }

  /**
   * An empty whitelist writes "allow all;". Otherwise each IP gets an allow line, then a loopback
   * allow, then "deny all;", so two IPs give four lines. A failure to create the file is logged,
   * writing is still tried, and the writer truncates the old contents.
   */
  private void updateWhiteListConfigFile() {
    File whiteListConfigFile = new File(Nginx.WHITELIST_CONFIG_FILE);
    try {
      Files.createDirectories(whiteListConfigFile.toPath().getParent());
      if (!whiteListConfigFile.exists()) {
        Files.createFile(whiteListConfigFile.toPath());
        log("Whitelist config file created: " + whiteListConfigFile.getAbsolutePath());
      }
    } catch (IOException e) {
      log("Error creating whitelist config file or directories: " + e.getMessage());
    }

    try (FileWriter writer = new FileWriter(whiteListConfigFile, false)) {
      if (whitelistedIPs.isEmpty()) {
        log("No whitelisted IPs configured, allowing all IPs");
        writer.write("allow all;");
      } else {
        for (String ip : whitelistedIPs) {
          writer.write("allow " + ip + ";");
          writer.write(System.lineSeparator());
        }
        writer.write("allow 127.0.0.1;");
        writer.write(System.lineSeparator());
        writer.write("deny all;");
      }
      writer.flush();
      log("Whitelist config file updated successfully.");
    } catch (IOException exception) {
      log("Error writing whitelist config file: " + exception.getMessage());
    }
  }

  /**
   * Returns the externalPort of the first exporter whose name matches the APP_LOG name, ignoring
   * case. Returns null when there is no exporters array or no match.
   */
  private Integer getAppLogExporterExternalPort(JSONObject json) {
    // Check if the exporters array exists
    JSONArray exportersArray = json.has("exporters") ? json.getJSONArray("exporters") : null;
    if (exportersArray != null) {
      // Search for the app log exporter
      for (int i = 0; i < exportersArray.length(); i++) {
        JSONObject exporterJson = exportersArray.getJSONObject(i);
        if (exporterJson.getString("name").equalsIgnoreCase(ExporterInfo.exporterType.APP_LOG.getName())) {
          return exporterJson.getInt("externalPort");
        }
      }
    }
    return null;
  }

  /**
   * listFiles returns null for a missing folder, so nothing is deleted. File.delete removes a
   * subfolder only when it is empty. Failures are recorded in one log message and not thrown.
   */
  private void removeAllClientConfigFiles() {
    StringBuilder log = new StringBuilder();
    log.append("Removing all client config files except ").append(CLIENT_CONFIG_FILE_NAME);
    log.append(System.lineSeparator());
    File folder = new File(clientFolder);
    File[] files = folder.listFiles();
    if (files != null) {
      for (File file : files) {
        if (!file.getName().equals(CLIENT_CONFIG_FILE_NAME)) {
          log.append("Deleting file: ").append(file.getAbsolutePath());
          if (file.delete()) {
            log.append(" - Success");
          } else {
            log.append(" - Failed");
          }
          log.append(System.lineSeparator());
        }
      }
    }
    log(log.toString());
  }

  /**
   * Getters
   */
  public int getPort() {
    return port;
  }

  public MidServer.HttpScheme getProtocol() {
    return protocol;
  }

  public List<ExporterInfo> getExporters() {
    return exporters;
  }

  public String getDefaultStaticDownloadsDomain() {
    return defaultStaticDownloadsDomain;
  }

  public String getResolver() {
    return resolver;
  }

  /**
   * Writes the default Mid Server client config file.
   */
  private void setMidServerClientConfig() {
    log("setting mid server default client config");
    JSONObject clientConfig = constructMidServerClientConfig();
    writeClientConfigToFile(clientConfig);
  }

  private JSONObject constructMidServerClientConfig() {
    return constructMidServerClientConfig(null);
  }

  /**
   * A null or empty host falls back to the current primary host. Without availableMidServers the
   * result holds only the version. Otherwise every available server is listed, and the primary is
   * the last available entry whose host matches, or the configured primary if none matches. For
   * example, available a:80 and b:80 with host "b" gives b as primary and lists both.
   */
  public JSONObject constructMidServerClientConfig(String primaryMidServerHost) {
    JSONObject clientConfig = new JSONObject();
    clientConfig.put("version", MidServer.getInstance().getProperties().getVersion());
    if (primaryMidServerHost == null || primaryMidServerHost.isEmpty()) {
      primaryMidServerHost = this.primaryMidServer.getHost();
      log("Primary MidServer host is empty in the request, using current primary MidServer host: " + primaryMidServerHost);
    }
    if (this.availableMidServers != null) {
      JSONArray availableMidServers = new JSONArray();
      for (MidServerInfo midServerInfo : this.availableMidServers) {
        if(midServerInfo.getHost().equals(primaryMidServerHost)) {
          clientConfig.put("primaryMidServer", midServerInfo.getJSONObject()); 
        }
        availableMidServers.put(midServerInfo.getJSONObject());
      }
      if(!clientConfig.has("primaryMidServer") && this.primaryMidServer != null) {
        clientConfig.put("primaryMidServer", this.primaryMidServer.getJSONObject()); 
        log("Error: Primary MidServer IP " + primaryMidServerHost + " not found in available MidServers. Setting primary MidServer as " + primaryMidServer.getHost());
      }
      clientConfig.put("availableMidServers", availableMidServers);
    } 
    return clientConfig;
  }

  /**
   * A failure to create the folder or file aborts update before the old client files are removed.
   * A failure while writing is only logged, and the output is indented four spaces.
   */
  private void writeClientConfigToFile(JSONObject clientConfig) {
    try {
      Files.createDirectories(CLIENT_CONFIG_FILE.toPath().getParent());
      if (Files.notExists(CLIENT_CONFIG_FILE.toPath())) {
        Files.createFile(CLIENT_CONFIG_FILE.toPath());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    try (FileWriter writer = new FileWriter(CLIENT_CONFIG_FILE)) {
      String jsonString = clientConfig.toString(4);
      writer.write(jsonString);
      writer.flush();
      log("midServerClientConfig.json file created successfully.");
    } catch (IOException exception) {
      log("Error writing midServerClientConfig.json file: " + exception.getMessage());
    }
  }

  private void log(String message) {
    MidServer.log("[MidServerConfig] " + message);
  }

}
