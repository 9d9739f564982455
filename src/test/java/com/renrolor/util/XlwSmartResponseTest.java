/*
 * Checks that XlwSmartResponse, listening on UDP port 25010, reports "xcmd_notify" notices whose
 * event is smartok, passing mac, sender ip, ver, cap and the rest as ext, once per mac.
 */
package com.renrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlwSmartResponseTest {
	private final XlwSmartResponse rsp = XlwSmartResponse.getInstance();
	private DatagramSocket device;

	@After
	public void tearDown() {
		// Ends the shared listener so port 25010 is free for later tests.
		rsp.cancel();
		device.close();
	}

	@Test
	public void reportsEachSmartokMacOnceAndIgnoresOtherNotices() throws Exception {
		List<String> found = new ArrayList<>();
		rsp.SetListener((mac, ip, ver, cap, ext) -> found.add(String.join("|", mac, ip, ver, cap, ext)));
		device = new DatagramSocket();
		rsp.run();
		// ext is everything after the cap field, here "x=1,y".
		String ok = "xcmd_notify:7:event=smartok,mac=A1,ver=2,cap=3,x=1,y";
		// port 25010 is bound just after run(): repeat until the first notice comes back
		assertTrue(Await.until(() -> {
			Await.send(device, ok, Await.local(25010));
			return !found.isEmpty();
		}));
		// A1 again is not reported twice. A notice with another event, an xcmd_ack, and one
		// without ver are all dropped. E5 is reported with an empty ext, so two calls result in
		// all.
		for (String m : new String[] {ok, "xcmd_notify:7:event=other,mac=B2,ver=2,cap=3,",
				"xcmd_ack:7:event=smartok,mac=C3,ver=2,cap=3,", "xcmd_notify:7:event=smartok,mac=D4,cap=3,",
				"xcmd_notify:7:event=smartok,mac=E5,ver=4,cap=5,"})
			Await.send(device, m, Await.local(25010));
		assertTrue(Await.until(() -> found.size() == 2));
		assertEquals(Arrays.asList("A1|127.0.0.1|2|3|x=1,y", "E5|127.0.0.1|4|5|"), found);
	}
}
