/*
 * Sends messages to the audit logger at INFO when the module code is NETWORK_AUDIT_LOG; any other
 * code is ignored.
 */
package com.talrazo.probe.network.startup;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkLogger {
	
	public static Logger networkAuditLogger = NetworkAuditLogger.getLogger();
	
	public static final int NETWORK_AUDIT_LOG=1;
	
	public static void log(int module, String message)
	{
		switch(module)
		{
			case NETWORK_AUDIT_LOG:
				networkAuditLogger.log(Level.INFO, message);
				break;
		}
	}
	
}
