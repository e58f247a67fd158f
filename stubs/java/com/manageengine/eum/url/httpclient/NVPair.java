// Stand-in for the agent core's NVPair (a name/value pair for headers and form fields).
package com.manageengine.eum.url.httpclient;

public class NVPair {

	private final String name;
	private final String value;

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
