package com.talrazo.probe.network.syslog;

/**
 * Interface for handling SysLog messages.
 */
public interface SysLogHandler {
    /**
     * Handle a received SysLog message.
     * 
     * @param message The SysLog message to handle
     */
    void handleMessage(SysLogMessage message);
}
