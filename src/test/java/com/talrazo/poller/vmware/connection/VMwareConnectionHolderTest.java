package com.talrazo.poller.vmware.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.eum.vservers.vmware.credential.VMWareCredential;
import com.talrazo.poller.vmware.VCenterStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class VMwareConnectionHolderTest {

	@RegisterExtension
	static final VCenterStandIn vcenter = new VCenterStandIn();

	@Test
	void concurrentRequestsNeverExceedThePoolLimit() throws Exception {
		VMWareCredential credential = VMWareCredential.getCredential("127.0.0.1", vcenter.server.getPort(), VCenterStandIn.USER,
				VCenterStandIn.PASSWORD, true);
		ExecutorService threads = Executors.newFixedThreadPool(8);
		List<Future<VMwareConnectionInfo>> results = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			results.add(threads.submit(() -> VMwareConnectionHolder.getInstance().getConnection(credential)));
		}
		int connected = 0;
		for (Future<VMwareConnectionInfo> result : results) {
			VMwareConnectionInfo info = result.get();
			// a busy pool skips the collection (ignoreDC) instead of failing it
			assertEquals(0, info.getErrorCode());
			connected += info.isConnectionFailed() ? 0 : 1;
		}
		threads.shutdown();
		assertEquals(5, connected);
		for (Future<VMwareConnectionInfo> result : results) {
			VMwareConnectionHolder.getInstance().surrenderConnection(result.get());
		}
		VMwareConnectionInfo again = VMwareConnectionHolder.getInstance().getConnection(credential);
		assertTrue(again.getConnection().isActive());
	}
}
