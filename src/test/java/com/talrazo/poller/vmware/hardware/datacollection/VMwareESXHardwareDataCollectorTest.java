package com.talrazo.poller.vmware.hardware.datacollection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.poller.vmware.VCenterStandIn;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class VMwareESXHardwareDataCollectorTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	private static Hashtable<String, Object> config(String host) {
		Hashtable<String, Object> config = new Hashtable<>();
		config.put("mid", "301");
		config.put("hostname", host);
		config.put("vcenterHostName", "127.0.0.1");
		config.put("port", vcenter.port());
		config.put("username", VCenterStandIn.USER);
		config.put("password", VCenterStandIn.PASSWORD);
		return config;
	}

	@Test
	void sensorsAreCountedByHealthAndType() {
		String xml = (String) new VMwareESXHardwareDataCollector().discover(config("esxi-02.lab.local")).get("xmlResponse");
		assertTrue(xml.contains("ActiveSensors=\"2\"") && xml.contains("CriticalSensors=\"1\"") && xml.contains("DownSensors=\"1\""), xml);
		// 8100 x 10^-2
		assertTrue(xml.contains("Reading=\"81.0\"") && xml.contains("ReleaseDate=\"09-Jul-2021\""), xml);
	}

	@Test
	void unknownHostIsReportedDown() {
		String xml = (String) new VMwareESXHardwareDataCollector().startDatacollection(config("esxi-09.lab.local")).get("xmlResponse");
		assertTrue(xml.contains("availability=\"0\"") && xml.contains("error_code=\"10005\""), xml);
	}
}
