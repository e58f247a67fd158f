/*
 * Formats each record as its bare message and a newline, dropping level and timestamp.
 */
package com.talrazo.probe.network.startup;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

class NetworkAuditFormatter extends Formatter {
	@Override
	public String format(LogRecord log) {
		return log.getMessage() + "\n";
	}
}
