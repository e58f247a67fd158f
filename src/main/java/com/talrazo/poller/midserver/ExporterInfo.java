/*
 * Describes an exporter by its name and its internal and external ports, and derives the type from
 * the name, so only names that match an exporterType constant can be constructed.
 */
package com.talrazo.poller.midserver;

import com.talrazo.poller.midserver.exception.InvalidExporterName;

class ExporterInfo {
	private final String name;
	private final exporterType type;
	private final int internalPort;
	private final int externalPort;

	public enum exporterType {
		APP_LOG("app_log");

		private final String name;

		exporterType(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		public static exporterType fromName(String name) throws InvalidExporterName {
			for (exporterType type : exporterType.values()) {
				// The match ignores case against the lowercase names, so "APP_LOG" and "app_log"
				// both resolve to APP_LOG. Anything else, including null, throws
				// InvalidExporterName.
				if (type.name.equalsIgnoreCase(name)) {
					return type;
				}
			}
			throw new InvalidExporterName("Unknown exporter type: " + name);
		}
	}

	public ExporterInfo(String name, int internalPort, int externalPort) throws InvalidExporterName {
		this.name = name;
		this.internalPort = internalPort;
		this.externalPort = externalPort;
		type = exporterType.fromName(name);
	}

	public String getName() {
		return name;
	}

	public int getInternalPort() {
		return internalPort;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public exporterType getType() {
		return type;
	}
}
