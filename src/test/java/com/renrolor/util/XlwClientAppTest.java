package com.renrolor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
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
public class XlwClientAppTest {
	private static final String MAC = "010203040506";
	/**
	 * One object for all tests, so any setting a test changes stays for the next test unless that
	 * test sets it again.
	 */
	private final XlwClientApp app = XlwClientApp.getInstance();
	/**
	 * Synchronized because callbacks arrive on the app's own threads while the test thread polls
	 * the size and compares the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private DatagramSocket server;
	/**
	 * Set by receive and used by reply, so a reply is only meaningful after at least one datagram
	 * from the app has arrived.
	 */
	private SocketAddress client;

	@Before
	public void setUp() {
		app.SetAppClientListener(new XlwClientApp.XlwClientAppListener() {
			public void onReceive(String mac, byte[] data, int len) {
				events.add(mac + " " + new String(data, 0, len));
			}

			public void onSendError(String mac, int sn, int error) {
				events.add(mac + " " + sn + " " + error);
			}
		});
		// Points the app at the loopback so its frames land on the server socket bound below.
		app.m_server = "127.0.0.1";
	}

	@After
	public void tearDown() throws Exception {
		// a Thread starts once: only the relay test starts it, and it is stopped here
		if (app.isAlive()) {
			app.SetRunning(false);
			app.join(2000);
		}
		if (server != null) server.close();
	}

	/** code, sn, the mac as 6 bytes, 16 zero bytes, payload. */
	private static byte[] frame(int code, int sn, String mac, String payload) {
		// 24 header bytes then the payload, so "hi" gives a 26-byte frame; bytes 8 to 23 stay
		// zero, and the payload length equals its byte count only for ASCII text, which is all
		// these tests use.
		byte[] f = new byte[24 + payload.length()];
		f[0] = (byte) code;
		// The cast keeps the low 8 bits of sn.
		f[1] = (byte) sn;
		// Each pair of hex digits becomes one byte, so "a1b2c3d4e5f6" gives a1 b2 c3 d4 e5 f6;
		// values above 0x7f are stored as negative bytes.
		for (int i = 0; i < 6; i++) f[2 + i] = (byte) Integer.parseInt(mac.substring(2 * i, 2 * i + 2), 16);
		System.arraycopy(payload.getBytes(), 0, f, 24, payload.length());
		return f;
	}

	private byte[] receive() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[512], 512);
		server.receive(p);
		// Remembered so reply answers the socket the app sent from.
		client = p.getSocketAddress();
		// Cut to the received length so assertArrayEquals compares exact frames, not the 512-byte
		// buffer.
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	private void reply(byte[] frame) throws Exception {
		server.send(new DatagramPacket(frame, frame.length, client));
	}

	@Test
	public void resendsUntilAnsweredAndAcksServerDataOncePerSn() throws Exception {
		server = new DatagramSocket(Await.local(26000));
		server.setSoTimeout(3000);
		// Long enough that the unanswered resends below never end in a timeout error before the
		// reply comes.
		app.m_sendTimerout = 10000;
		app.start();
		int sn = app.DoSend("a1b2c3d4e5f6", "hi".getBytes(), 2);
		byte[] req = frame(0x14, sn, "a1b2c3d4e5f6", "hi");
		assertArrayEquals(req, receive());
		long first = System.currentTimeMillis();
		// The same frame again without an answer: a resend, which must arrive more than 250 ms
		// after the first.
		assertArrayEquals(req, receive());
		assertTrue(System.currentTimeMillis() - first > 250);
		// An 0x15 frame with the same sn stops the resends: nothing more arrives within 800 ms.
		reply(frame(0x15, sn, "a1b2c3d4e5f6", ""));
		server.setSoTimeout(800);
		assertThrows(SocketTimeoutException.class, this::receive);
		server.setSoTimeout(3000);
		// sn 7 is sent twice and then sn 8 once; each gets an 0x19 frame with the same sn and no
		// payload, yet the events at the end hold data7 only once, so a repeated sn is acked again
		// but not delivered again.
		for (int n : new int[] {7, 7, 8}) {
			reply(frame(0x18, n, MAC, "data" + n));
			assertArrayEquals(frame(0x19, n, MAC, ""), receive());
		}
		int sn2 = app.DoSend(MAC, "q".getBytes(), 1);
		assertArrayEquals(frame(0x14, sn2, MAC, "q"), receive());
		// Answering with 0x1A leads to onSendError for that sn with -11.
		reply(frame(0x1A, sn2, MAC, ""));
		assertTrue(Await.until(() -> events.size() == 3));
		assertEquals(Arrays.asList(MAC + " data7", MAC + " data8", MAC + " " + sn2 + " -11"), events);
	}

	@Test
	public void refusesBadOrQueuedMacAndTimesOutUnanswered() throws Exception {
		// With no server bound here, a command stays unanswered and ends after 300 ms.
		app.m_sendTimerout = 300;
		// A mac shorter than 12 hex digits and a null mac are both refused with -2.
		assertEquals(-2, app.DoSend("a1b2c3", new byte[1], 1));
		assertEquals(-2, app.DoSend(null, new byte[1], 1));
		long start = System.currentTimeMillis();
		int sn = app.DoSend(MAC, new byte[1], 1);
		// A second command for a mac whose first one is still pending is refused with -1.
		assertEquals(-1, app.DoSend(MAC, new byte[1], 1));
		assertTrue(Await.until(() -> !events.isEmpty()));
		// The failure is reported only after the timeout has passed, once, with -10.
		assertTrue(System.currentTimeMillis() - start > 300);
		assertEquals(Arrays.asList(MAC + " " + sn + " -10"), events);
	}

	@Test
	public void resetWhileATimeoutIsReportedKeepsLaterCommands() throws Exception {
		CountDownLatch reporting = new CountDownLatch(1);
		app.SetAppClientListener(new XlwClientApp.XlwClientAppListener() {
			public void onReceive(String mac, byte[] data, int len) {}

			public void onSendError(String mac, int sn, int error) {
				events.add(mac + " " + error);
				reporting.countDown();
				try {
					Thread.sleep(300); // a listener that takes a moment, on the timer's thread
				} catch (InterruptedException e) {
				}
			}
		});
		// A short timeout, so the first command's failure is reported quickly and its listener is
		// still sleeping when DoInit runs.
		app.m_sendTimerout = 100;
		app.DoSend(MAC, new byte[1], 1);
		assertTrue(reporting.await(2, TimeUnit.SECONDS));
		// The reset happens while onSendError is running; the command sent afterwards must still
		// time out and be reported, giving a second -10.
		app.DoInit();
		app.DoSend("a1b2c3d4e5f6", new byte[1], 1);
		assertTrue(Await.until(() -> events.size() == 2));
		assertEquals(Arrays.asList(MAC + " -10", "a1b2c3d4e5f6 -10"), events);
	}
}
