package com.talrazo.poller.vmware.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.manageengine.eum.vservers.VMCredential;
import com.manageengine.eum.vservers.events.VMwareTaskAndEventsConfigurationBean;
import com.talrazo.poller.vmware.VCenterStandIn;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class VMwareTaskAndEventsDataCollectorTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	private static VMwareTaskAndEventsConfigurationBean host(String hostName) {
		VMCredential credential = new VMCredential(hostName, vcenter.port(), VCenterStandIn.USER, VCenterStandIn.PASSWORD);
		credential.setvCenterHostName("127.0.0.1");
		return new VMwareTaskAndEventsConfigurationBean("VMWAREESX", 1, credential, "<DC/>", 10, false, null);
	}

	@Test
	void eventsOfTheHostInThePollWindowByCategory() throws Exception {
		JSONObject events = new JSONObject(new VMwareTaskAndEventsDataCollector(host("esxi-01.lab.local")).call().get("Events"));
		// the power-off of two hours ago is outside the 10 minute window
		assertEquals(2, events.getInt("infoEvent"));
		assertEquals(1, events.getInt("warningEvent"));
		assertEquals(2, events.getJSONObject("occurrence").getInt("VmPoweredOnEvent"));
		assertEquals("web-01", events.getJSONObject("events").getJSONObject("VmPoweredOnEvent").getString("entityName"));
	}

	@Test
	void hostFoundByItsVmkernelAddressAndUnknownHostFails() throws Exception {
		JSONObject events = new JSONObject(new VMwareTaskAndEventsDataCollector(host("127.0.1.12")).call().get("Events"));
		assertEquals(1, events.getInt("warningEvent"));
		assertThrows(Exception.class, () -> new VMwareTaskAndEventsDataCollector(host("esxi-09.lab.local")).call());
	}
}
