package com.talrazo.poller.midserver;

import com.talrazo.poller.midserver.exception.DNSServerNotFoundException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the name servers the operating system uses, for the nginx resolver directive.
 */
public class DNSFetcher {

  private static final Pattern WINDOWS_DNS = Pattern.compile("DNS Servers[ .]*:\\s*(\\S+)|^\\s+(\\d+\\.\\d+\\.\\d+\\.\\d+)\\s*$");

  public List<String> getDnsServers() throws Exception {
    List<String> servers = new LinkedList<>();
    if (System.getProperty("os.name").toLowerCase().contains("windows")) {
      Process process = new ProcessBuilder("ipconfig", "/all").redirectErrorStream(true).start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        boolean inDnsBlock = false;
        while ((line = reader.readLine()) != null) {
          Matcher matcher = WINDOWS_DNS.matcher(line);
          if (matcher.find() && (matcher.group(1) != null || inDnsBlock)) {
            servers.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            inDnsBlock = true;
          } else {
            inDnsBlock = false;
          }
        }
      }
      process.waitFor();
    } else {
      for (String line : Files.readAllLines(Paths.get("/etc/resolv.conf"))) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length > 1 && parts[0].equals("nameserver")) {
          servers.add(parts[1]);
        }
      }
    }
    if (servers.isEmpty()) {
      throw new DNSServerNotFoundException("No DNS server found");
    }
    return servers;
  }
}
