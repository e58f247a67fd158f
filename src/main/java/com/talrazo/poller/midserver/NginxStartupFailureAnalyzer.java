/*
 * Works out why nginx is not running by scanning its error log for the text of a port conflict.
 * The result is an enum reason that carries a message and a numeric code.
 */
package com.talrazo.poller.midserver;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NginxStartupFailureAnalyzer {

    public enum NginxStartupFailureReason {

        /**
         * UNKNOWN has code 10000 and PORT_IN_USE has code 10001; callers get both the text and the
         * code.
         */
        UNKNOWN("Unknown startup failure", 10000),
        PORT_IN_USE("Port already in use", 10001);

        private final String reason;
        private final int errorCode;

        NginxStartupFailureReason(String reason, int errorCode) {
            this.reason = reason;
            this.errorCode = errorCode;
        }

        public String getReason() {
            return reason;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile NginxStartupFailureAnalyzer instance;

    public static NginxStartupFailureAnalyzer getInstance() {
        if (instance == null) {
            synchronized (NginxStartupFailureAnalyzer.class) {
                if (instance == null) {
                    instance = new NginxStartupFailureAnalyzer();
                }
            }
        }
        return instance;
    }

    /**
     * Returns empty while nginx runs. Otherwise returns PORT_IN_USE if any error log line contains
     * "Address already in use", else UNKNOWN. A missing log file propagates as an exception.
     */
    public Optional<NginxStartupFailureReason> getError() throws Exception {
        String addressInUse = "Address already in use";
        // The text has no regex metacharacters, so the pattern matches it literally anywhere in a
        // line.
        Pattern portInUsePattern = Pattern.compile(addressInUse); // This will check the port in use pattern in the error logs.
        if(Nginx.getInstance().isNginxRunning()){
            return Optional.empty();
        }

        // Reads the file from its start and stops at the first matching line; try-with-resources
        // closes the reader on every exit.
        try (BufferedReader reader =
                     new BufferedReader(new FileReader(Nginx.NGINX_ERROR_LOG_FILE))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = portInUsePattern.matcher(line);
                if(matcher.find()){
                    return Optional.of(NginxStartupFailureReason.PORT_IN_USE);
                }
            }
        }
        return Optional.of(NginxStartupFailureReason.UNKNOWN);
    }
}
