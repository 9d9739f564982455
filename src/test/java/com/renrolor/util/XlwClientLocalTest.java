package com.renrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlwClientLocalTest {
	private final XlwClientLocal local = XlwClientLocal.getInstance();
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private ServerSocket device;

	@Before
	public void setUp() throws Exception {
		local.SetXlwLocalClientListener(new XlwClientLocal.XlwClientLocalListener() {
			public void onReceive(String mac, byte[] data, int len) {
				events.add(mac + " " + new String(data, 0, len));
			}

			public void onSendError(String mac, int error) {
				events.add(mac + " " + error);
			}
		});
		// Port 0 picks a free port. The 3 s accept timeout makes a missing connection fail the
		// test instead of hanging it.
		device = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		device.setSoTimeout(3000);
		local.m_port = device.getLocalPort();
	}

	@After
	public void tearDown() throws Exception {
		local.DoInit(); // stops the client threads
		device.close();
	}

	@Test
	public void sendsTheRequestToTheDeviceAndDeliversItsAnswer() throws Exception {
		// DoConnect opens the connection; accept returning proves it arrived.
		local.DoConnect("m1", "127.0.0.1");
		try (Socket s = device.accept()) {
			s.setSoTimeout(3000);
			// 1 for the mac that was connected, 0 for a mac that never was.
			assertTrue(Await.until(() -> local.IsConnected("m1") == 1));
			assertEquals(0, local.IsConnected("m2"));
			// DoSend returns 0 and writes the bytes as given, with no framing, so the device reads
			// exactly "req".
			assertEquals(0, local.DoSend("m1", "127.0.0.1", "req".getBytes(), 3));
			byte[] b = new byte[16];
			assertEquals("req", new String(b, 0, s.getInputStream().read(b)));
			OutputStream out = s.getOutputStream();
			out.write("xcmd_notify::event=null,\r\n".getBytes()); // a lone keep-alive is dropped
			// Gives the client time to read the keep-alive on its own before the answer follows.
			Thread.sleep(200);
			out.write("ans".getBytes());
			assertTrue(Await.until(() -> !events.isEmpty()));
			// Only the answer is delivered, tagged with the mac used in DoConnect.
			assertEquals(Arrays.asList("m1 ans"), events);
			local.DoClose("m1");
			// After DoClose the device reads end of stream, -1.
			assertEquals(-1, s.getInputStream().read(b));
		}
	}

	@Test
	public void requestThatCannotGoOutFailsAfterOneSecond() throws Exception {
		device.close(); // nothing listens on the port
		long start = System.currentTimeMillis();
		// The first request to an unreachable device is still accepted with 0. A second request
		// for the same mac while the first is pending gets -1.
		assertEquals(0, local.DoSend("m3", "127.0.0.1", "a".getBytes(), 1));
		assertEquals(-1, local.DoSend("m3", "127.0.0.1", "b".getBytes(), 1));
		assertTrue(Await.until(() -> !events.isEmpty()));
		// The failure comes only after more than a second and is reported once, as -10.
		assertTrue(System.currentTimeMillis() - start > 1000);
		assertEquals(Arrays.asList("m3 -10"), events);
		// Once the failure has been reported, the mac takes new requests again.
		assertEquals(0, local.DoSend("m3", "127.0.0.1", "c".getBytes(), 1));
	}

	@Test
	public void reconnectsAfterTheDeviceResetsTheConnection() throws Exception {
		local.DoConnect("m6", "127.0.0.1");
		Socket s = device.accept();
		// Linger 0 makes close send a reset.
		s.setSoLinger(true, 0);
		s.close(); // a reset, not an orderly end
		// A second connection must arrive within the 3 s accept timeout, so the client reconnects
		// on its own.
		device.accept().close();
	}

	@Test
	public void resetWhileATimeoutIsReportedKeepsLaterRequests() throws Exception {
		// Nothing listens, so each request below fails with -10.
		device.close();
		CountDownLatch reporting = new CountDownLatch(1);
		local.SetXlwLocalClientListener(new XlwClientLocal.XlwClientLocalListener() {
			public void onReceive(String mac, byte[] data, int len) {}

			public void onSendError(String mac, int error) {
				events.add(mac + " " + error);
				reporting.countDown();
				try {
					Thread.sleep(300); // a listener that takes a moment, on the timer's thread
				} catch (InterruptedException e) {
				}
			}
		});
		local.DoSend("m4", "127.0.0.1", "a".getBytes(), 1);
		assertTrue(reporting.await(3, TimeUnit.SECONDS));
		// Reset while the listener for m4 is still sleeping; m5's request must survive it and be
		// reported too.
		local.DoInit();
		local.DoSend("m5", "127.0.0.1", "b".getBytes(), 1);
		assertTrue(Await.until(() -> events.size() == 2));
		assertEquals(Arrays.asList("m4 -10", "m5 -10"), events);
	}
}
