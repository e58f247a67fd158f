/*
 * Runs the poller's local mid server through its lifecycle. handleRequest sends each request to
 * deploy, upgrade, start, configuration update, stop, undeploy or per-client load-balancing
 * writes, and handles one request at a time. Deploy downloads and extracts the bundle only when
 * the Nginx folder is absent. Start then reloads the module properties, checks the version, merges
 * the JSON payload into the shared MidServerConfig, and starts Nginx along with the stats and log
 * helpers. MidServerConfig reads the properties back through getInstance, so they must be loaded
 * before any configuration update.
 */
package com.talrazo.poller.midserver;

import com.manageengine.eum.agent.commframework.DataDownloader;
import com.manageengine.eum.poller.midserver.ClientStatsCollector;
import com.manageengine.eum.poller.midserver.MidServerHandler;
import com.manageengine.eum.poller.midserver.MidServerInterface;
import com.manageengine.eum.poller.midserver.exception.MidServerDownloadFailedException;
import com.manageengine.eum.util.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;
import java.util.Properties;

import org.json.JSONObject;

public class MidServer implements MidServerInterface {

  private final Nginx nginx;
  private final MidServerConfig midServerConfig = new MidServerConfig();

  public static MidServer instance;

  /**
   * This field is null until the first start and is rebuilt on every start. MidServerConfig.update
   * dereferences it, so an update needs a start to have run first.
   */
  public MidServerProperties properties;

  /**
   * Resolves to props/module.properties under the Nginx install path, which MidServerProperties
   * loads on each start.
   */
  public static final String MODULE_PROPS_PATH = NGINX_PATH + File.separator + "props" + File.separator + "module.properties";

  public enum HttpScheme {
    HTTP("http"),
    HTTPS("https");

    private final String value;

    HttpScheme(String s) {
      value = s;
    }

    /**
     * Case and surrounding spaces are ignored, so " HTTPS " gives HTTPS. Any other text throws
     * IllegalArgumentException, and a null protocol fails on trim.
     */
    public static HttpScheme get(String protocol) {
      switch (protocol.trim().toLowerCase()) {
        case "http":
          return HTTP;
        case "https":
          return HTTPS;
        default:
          throw new IllegalArgumentException("Unknown protocol: " + protocol);
      }
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private MidServer() {
    nginx = Nginx.getInstance();
  }

  /**
   * Compares the trimmed module.version with mid.server.supported.version from
   * conf/EUMServer.properties under the eum.home system property. The match is on exact text, so
   * "2.1" against "2.1.0" counts as incompatible. A missing or empty file, or a missing key, also
   * throws. start's catch swallows either exception and skips every step after the check.
   */
  private void versionCheck() {
    Properties eumProps = Util.getFileAsProperties(
        System.getProperty("eum.home") + File.separator + "conf" + File.separator + "EUMServer.properties");
    if(eumProps == null || eumProps.isEmpty() || eumProps.getProperty("mid.server.supported.version") == null) {
      throw new RuntimeException("Issue in file EUMServer.properties and module.properties");
    }
    String currentMidServerVersion = this.properties.getVersion();
    String midServerSupportedVersion = eumProps.getProperty("mid.server.supported.version").trim();
    boolean versionMatchResult = currentMidServerVersion.equals(midServerSupportedVersion);
    if(!versionMatchResult){
      log("mid server version not compatible - current mid server version " + currentMidServerVersion + ", poller supported mid server version " + midServerSupportedVersion);
      throw new RuntimeException("Incompatible mid server version match");
    }
  }

  public MidServerProperties getProperties() {
    return properties;
  }

  /**
   * Synchronized on the singleton, so a stop cannot interleave with a deploy or a reload.
   */
  public synchronized void handleRequest(MidServerHandler.RequestType requestType, JSONObject configuration) throws Exception{
    log("Handling request of type : " + requestType);
    switch (requestType) {
      case DEPLOY: deploy(configuration); break;
      case UPGRADE: upgrade(); break;
      // START on a server that is not yet deployed takes the full deploy path, including the
      // download.
      case START: if (nginx.isDeployed()){start(configuration);} else {deploy(configuration);} break;
      case UPDATE_CONFIGURATION: updateConfiguration(configuration); break;
      case STOP: stop(); break;
      case UNDEPLOY: unDeploy(); break;
      case LB_CONFIG: updateLBConfig(configuration); break;
    }
  }

  /**
   * Each payload key is a client IP, and its primaryMidServer.host becomes the primary in a client
   * config written to <clientIp>.json. A key such as "../x" resolves outside the folder and is
   * rejected. That rejection, and any write failure, is logged, and the loop moves on to the next
   * client. The next MidServerConfig.update deletes these files.
   */
  private void updateLBConfig(JSONObject configuration) {
    log("Updating load balancing config");
    for (String clientIp : configuration.keySet()) {
      JSONObject clientHost = configuration.getJSONObject(clientIp).getJSONObject("primaryMidServer");
      JSONObject clientConfig = this.midServerConfig.constructMidServerClientConfig(clientHost.getString("host").trim());
      String fileName = MidServerConfig.clientFolder + clientIp + ".json";
      try {
        Path baseDir = Paths.get(MidServerConfig.clientFolder).toAbsolutePath().normalize();
        Path path = baseDir.resolve(clientIp + ".json").normalize();
        if (!path.startsWith(baseDir) || path.equals(baseDir)) {
          throw new IllegalArgumentException("Client config path is outside the client folder: " + fileName);
        }
        Files.createDirectories(path.getParent());
        log("Writing load balancing config for IP " + clientIp + " to file " + fileName);
        Files.writeString(path, clientConfig.toString(4));
      } catch (Exception exception) {
        log("Error writing load balancing config for IP " + clientIp, exception);
      }
    }
  }

  public MidServerConfig getMidServerConfig() {
    return midServerConfig;
  }

  /**
   * An existing Nginx folder is reused as is, and start runs either way. A download failure
   * propagates before start is reached.
   */
  private void deploy(JSONObject configuration) throws Exception{
    log("Deploying Mid Server");
    if (nginx.isDeployed()) {
      log("nginx folder already present so not downloading");
    } else {
      log("nginx folder is not present so downloading it");
      download(true);
    }
    start(configuration);
  }

  /**
   * Downloads without extracting, and neither stops nor restarts the running server.
   */
  private void upgrade() throws MidServerDownloadFailedException {
    log("Upgrade initiated for Mid Server");
    download(false);
    log("Mid Server upgrade file downloaded successfully");
  }

  /**
   * The flag is passed to DataDownloader as its extract switch. Success is judged only by the
   * checksum-verified result. A false result becomes MidServerDownloadFailedException, which is
   * logged again and rethrown to deploy or upgrade.
   */
  private void download(boolean extractDownload) throws MidServerDownloadFailedException {
    log("Downloading Mid Server");
    DataDownloader downloadMidServer = new DataDownloader("DEPLOY_MID_SERVER", extractDownload);
    try {
      downloadMidServer.run();
      boolean isDownloaded = downloadMidServer.isFileDownloadedChecksumVerified();
      if (isDownloaded) {
        log("Mid server downloaded successfully");
      }
      else {
        log("Error in download/checksum/unzip");
        throw new MidServerDownloadFailedException("Error in download/checksum/unzip");
      }
    } catch (MidServerDownloadFailedException exception) {
      log("Error in downloading Mid Server", exception);
      throw exception;
    }
  }

  /**
   * Properties are rebuilt first because versionCheck and midServerConfig.update both read them.
   * Failures in the first block are logged and swallowed, so handleRequest returns normally even
   * when Nginx did not start. A failure partway through leaves the steps that already ran in
   * place. startExporters is tried regardless.
   */
  private void start(JSONObject configuration) {
    try {
      properties = new MidServerProperties();
      versionCheck();
      midServerConfig.update(configuration);
      log("Starting Nginx Server");
      nginx.start(midServerConfig);
      log("Starting Client Metric Collector");
      ClientStatsCollector.getInstance().start();
      MidServerStatsTask.getInstance().schedule();
      log("Starting Nginx Log File Manager");
      NginxLogFileManager.getInstance().start();

    log("Checking for exporterType to start TCP Log Monitor");
      
    } catch (Exception exception) {
      log("Error in starting Mid Server - NGINX ", exception);
    }
    try {
      startExporters();
    } catch (Exception exception) {
      log("Error in starting Mid Server - EXPORTERS ", exception);
    }
  }

  /**
   * Reloads Nginx with the merged configuration without rerunning the version check. Exceptions
   * propagate to handleRequest's caller.
   */
  private void updateConfiguration(JSONObject configuration) throws Exception {
    midServerConfig.update(configuration);
    nginx.reload(midServerConfig);
  }

  /**
   * Stops Nginx first, then the log manager, stats task and client collector. If one step throws,
   * the later steps are skipped.
   */
  private void stop() throws Exception {
    log("Stopping Mid Server");
    nginx.stop();
    NginxLogFileManager.getInstance().stop();
    MidServerStatsTask.getInstance().shutdown();
    ClientStatsCollector.getInstance().stop();
  }

  /**
   * The folder is deleted only after stop succeeds. Files are deleted as they are visited and each
   * directory after its contents, so every directory is empty when it is removed.
   */
  private void unDeploy() throws Exception {
    stop();
    Path folderPath = Paths.get(Nginx.NGINX_PATH);
    log("Deleting nginx folder for undeploy");
    if(!Files.exists(folderPath)){
      return;
    }
    Files.walkFileTree(folderPath, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
        Files.delete(dir);
        return FileVisitResult.CONTINUE;
      }
    });
    log("Deleted nginx folder for undeploy");
  }

  private void startExporters() throws Exception {
    log("Starting Exporters");
  }

  public Nginx getNginx() {
    return nginx;
  }

  public static synchronized MidServer getInstance() {
    if (instance == null) {
      instance = new MidServer();
    }
    return instance;
  }

  /**
   * Returns the analyzer's error code when a failure reason is present. No reason, or any
   * exception while asking for one, gives an empty Optional.
   */
  public Optional<Integer> getStartUpErrorCode() {
    try {
      Optional<NginxStartupFailureAnalyzer.NginxStartupFailureReason> failureReason = NginxStartupFailureAnalyzer.getInstance().getError();
      if (failureReason.isPresent()) {
        return Optional.of(failureReason.get().getErrorCode());
      }
    } catch (Exception exception) {
      log("Error while getting Nginx startup error code", exception);
    }
    return Optional.empty();
  }

  public static void  log(String message) {
    MidServerInterface.log(message);
  }

  public static void log(String message, Throwable throwable) {
    MidServerInterface.log(message, throwable);
  }


}
