package com.talrazo.probe.network.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrazo.probe.network.startup.NetworkObjectHolder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DiscoveryUtilTest {

	@Test
	void splitsRangesAndWideCidrsIntoDiscoveryChunks() {
		int maxIp = NetworkObjectHolder.maxIpPerDiscovery;
		int minMask = NetworkObjectHolder.minMaskBitPerDiscovery;
		try {
			NetworkObjectHolder.maxIpPerDiscovery = 256;
			NetworkObjectHolder.minMaskBitPerDiscovery = 24;
			List<HashMap<String, String>> range = DiscoveryUtil.splitRangeIntoChunks(new JSONObject()
					.put("discover_type", "1").put("from_ip", "10.0.0.10").put("to_ip", "10.0.2.20").put("maskbit", "24"));
			assertEquals(3, range.size());
			assertEquals("FromIP=10.0.0.10, ToIP=10.0.1.9", range.get(0).get("rangeDetails"));
			assertEquals("FromIP=10.0.2.10, ToIP=10.0.2.20", range.get(2).get("rangeDetails"));
			List<HashMap<String, String>> cidr = DiscoveryUtil.splitRangeIntoChunks(new JSONObject()
					.put("discover_type", "2").put("cidr_start_ip", "192.168.4.0").put("maskbit", "22"));
			assertEquals(4, cidr.size());
			assertEquals("FromIP=192.168.7.0", cidr.get(3).get("rangeDetails"));
			assertEquals("24", cidr.get(3).get("netmask"));
			// a CIDR at or under the limit is discovered in one request
			assertTrue(DiscoveryUtil.splitRangeIntoChunks(new JSONObject()
					.put("discover_type", "2").put("cidr_start_ip", "192.168.4.0").put("maskbit", "26")).isEmpty());
		} finally {
			NetworkObjectHolder.maxIpPerDiscovery = maxIp;
			NetworkObjectHolder.minMaskBitPerDiscovery = minMask;
		}
	}

	@Test
	void rangeWithoutMaskbitAndCidrWithHostBitsAreStillSplit() {
		int maxIp = NetworkObjectHolder.maxIpPerDiscovery;
		int minMask = NetworkObjectHolder.minMaskBitPerDiscovery;
		try {
			NetworkObjectHolder.maxIpPerDiscovery = 256;
			NetworkObjectHolder.minMaskBitPerDiscovery = 24;
			assertEquals(2, DiscoveryUtil.splitRangeIntoChunks(new JSONObject()
					.put("discover_type", "1").put("from_ip", "10.0.0.10").put("to_ip", "10.0.1.20")).size());
			List<HashMap<String, String>> cidr = DiscoveryUtil.splitRangeIntoChunks(new JSONObject()
					.put("discover_type", "2").put("cidr_start_ip", "192.168.5.9").put("maskbit", "22"));
			assertEquals(4, cidr.size());
			assertEquals("FromIP=192.168.4.0", cidr.get(0).get("rangeDetails"));
		} finally {
			NetworkObjectHolder.maxIpPerDiscovery = maxIp;
			NetworkObjectHolder.minMaskBitPerDiscovery = minMask;
		}
	}
}
