/*
 * Checks that XlwUdp's thread sends a string with SocketSend and hands each datagram received on
 * that socket to its listener, with the sender's host and port.
 */
package com.renrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlwUdpTest {
	@Test
	public void repliesOfAPeerThatTakesAMomentReachTheListener() throws Exception {
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		List<String> want = new ArrayList<>();
		XlwUdp udp = new XlwUdp();
		// Called on XlwUdp's thread, hence the synchronized list.
		udp.SetXlwUdpListener((host, port, data, len) -> got.add(host + ":" + port + " " + new String(data, 0, len)));
		udp.start();
		try (DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(3000);
			for (int i = 0; i < 3; i++) {
				// Returns true once the datagram is sent.
				assertTrue(udp.SocketSend("127.0.0.1", peer.getLocalPort(), "ping" + i));
				DatagramPacket p = new DatagramPacket(new byte[16], 16);
				peer.receive(p);
				assertEquals("ping" + i, new String(p.getData(), 0, p.getLength()));
				Thread.sleep(50); // a device answers a moment later
				Await.send(peer, "pong" + i, p.getSocketAddress());
				want.add("127.0.0.1:" + peer.getLocalPort() + " pong" + i);
				// Each reply must reach the listener before the next round starts, so order and
				// count are checked round by round.
				assertTrue(Await.until(() -> got.size() == want.size()));
			}
			assertEquals(want, got);
		} finally {
			// Ends the thread even when an assertion fails, so it does not outlive the test.
			udp.SetRunning(false);
			udp.join(2000);
		}
	}
}
