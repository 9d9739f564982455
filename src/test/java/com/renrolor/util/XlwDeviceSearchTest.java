package com.renrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlwDeviceSearchTest {
	private final XlwDeviceSearch search = XlwDeviceSearch.getInstance();
	private DatagramSocket device;

	@After
	public void tearDown() {
		// Stops the shared instance so the next test starts idle.
		search.stop();
		device.close();
	}

	@Test
	public void broadcastsCountedRequestsAndReportsEachMacOnceUntilCleared() throws Exception {
		List<String> found = new ArrayList<>();
		search.SetDeviceSearchListener((mac, ip, ver, cap, ext) -> found.add(String.join("|", mac, ip, ver, cap, ext)));
		// bound to the broadcast address: it hears only what is sent to 255.255.255.255:25000
		device = new DatagramSocket(new InetSocketAddress("255.255.255.255", 25000));
		device.setSoTimeout(3000);
		// Two requests, then the long wait checked below.
		search.m_countNeedSearch = 2;
		// run() returns before the requests are read here, so sending goes on without the test
		// thread.
		search.run();
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		for (int sn = 1; sn <= 2; sn++) {
			device.receive(p);
			// Request numbers count from 1.
			assertEquals("req_search:sn=" + sn + ",", new String(p.getData(), 0, p.getLength()));
		}
		// The search socket's address, where the answers must go.
		SocketAddress app = p.getSocketAddress();
		// after the counted requests the next one is a minute away
		device.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, () -> device.receive(p));
		try (DatagramSocket answer = new DatagramSocket()) { // a socket bound to broadcast cannot send
			// Of these five, only two are reported. The first reports A1, with everything after
			// cap as ext ("x,y"). The second repeats A1 and is dropped. The third has ver before
			// mac and is dropped. The fourth is a request, not an answer. The fifth has no sn but
			// is still reported as B2 with an empty ext.
			for (String m : new String[] {"rsp_search:sn=1,mac=A1,ver=2,cap=3,x,y", "rsp_search:sn=2,mac=A1,ver=9,cap=9,",
					"rsp_search:sn=1,ver=2,mac=C3,cap=3,", "req_search:sn=1,mac=D4,ver=2,cap=3,",
					"rsp_search:mac=B2,ver=4,cap=5,"})
				Await.send(answer, m, app);
			assertTrue(Await.until(() -> found.size() == 2));
			// After clearing, A1 is reported again.
			search.DeviceClear();
			Await.send(answer, "rsp_search:sn=3,mac=A1,ver=2,cap=3,", app);
			assertTrue(Await.until(() -> found.size() == 3));
		}
		// The ip is the address the answer came from.
		assertEquals(Arrays.asList("A1|127.0.0.1|2|3|x,y", "B2|127.0.0.1|4|5|", "A1|127.0.0.1|2|3|"), found);
	}
}
