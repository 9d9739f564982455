/*
 * Checks that XlwSmart sends ssid and pass by encoding them in multicast group addresses on port
 * 25000. Group i gets datagrams 30 + i bytes long. Group 0 is 239.88.0.0. The later groups carry
 * two bytes each in their last octets, and their second octet alternates 76, 87, 76 and so on. The
 * bytes are a CRC-8, the ssid length, the pass length, then the ssid and pass bytes, padded with 0
 * to an even count. Sending stops at timeOut, which also ends the XlwSmartResponse listener.
 */
package com.renrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlwSmartTest {
	private final List<MulticastSocket> devices = new ArrayList<>();
	private final XlwSmartResponse rsp = XlwSmartResponse.getInstance();

	@After
	public void tearDown() {
		XlwSmart.getInstance().cancel();
		rsp.cancel();
		for (MulticastSocket s : devices) s.close();
	}

	/** The table's rule bit by bit: reflected CRC-8, polynomial 0xE0 (table[0x80]), from 0. */
	private static int crc8(byte... data) {
		// Each byte is folded in low bit first. For example, a lone 0x80 shifts right seven times
		// to 1, then the eighth step gives 0xE0, which matches table[0x80].
		int c = 0;
		for (byte b : data) {
			c ^= b & 0xff;
			for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xE0 : c >>> 1;
		}
		return c;
	}

	/** A device that hears only datagrams sent to this group on port 25000. */
	private MulticastSocket device(String group) throws IOException {
		// Bound to the group address, so datagrams to other groups on port 25000 do not reach it.
		MulticastSocket s = new MulticastSocket(new InetSocketAddress(group, 25000));
		devices.add(s);
		// Joins on the interface named lo, so the multicast stays on the loopback.
		s.joinGroup(new InetSocketAddress(group, 0), NetworkInterface.getByName("lo"));
		s.setSoTimeout(3000);
		return s;
	}

	private static int length(MulticastSocket s) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		// Only the length matters: it tells which index the group was sent with.
		s.receive(p);
		return p.getLength();
	}

	@Test
	public void sendsSyncThenConfigPairsInAddressesUntilTimeOut() throws Exception {
		// crc, 2, 4, "ab", "1234" make nine bytes: the fifth pair is padded with 0
		String[] groups = {"239.88.0.0", "239.76." + crc8((byte) 2, (byte) 4, (byte) 'a', (byte) 'b',
				(byte) '1', (byte) '2', (byte) '3', (byte) '4') + ".2", "239.87.4.97", "239.76.98.49",
				"239.87.50.51", "239.76.52.0"};
		for (String g : groups) device(g);
		rsp.run();
		XlwSmart.ssid = "ab";
		XlwSmart.pass = "1234";
		// timeOut is an absolute time in milliseconds, here 2 s ahead.
		long deadline = XlwSmart.timeOut = System.currentTimeMillis() + 2000;
		XlwSmart.getInstance().run();
		// Each group must get at least three datagrams of its length, so whole rounds repeat until
		// timeOut.
		for (int i = 0; i < groups.length; i++)
			for (int round = 0; round < 3; round++)
				assertEquals(groups[i], 30 + i, length(devices.get(i)));
		// Sending stops only after the deadline, and the response listener started above is ended
		// with it.
		assertTrue(Await.until(() -> !XlwSmart.runFlag));
		assertTrue(System.currentTimeMillis() > deadline);
		assertFalse(rsp.m_runRspFlag);
	}

	@Test
	public void sendsNonAsciiTextAsItsEncodedBytes() throws Exception {
		// é is C3 A9 in UTF-8, the charset of Android and of the tests:
		// crc, 2, 1, C3, A9, '1' go as the first and the last pair
		MulticastSocket head = device("239.76." + crc8((byte) 2, (byte) 1, (byte) 0xc3, (byte) 0xa9, (byte) '1') + ".2");
		MulticastSocket tail = device("239.76.169.49");
		XlwSmart.ssid = "\u00e9";
		XlwSmart.pass = "1";
		// Already past, yet one round still goes out, as the head and tail receive below.
		XlwSmart.timeOut = 0;
		XlwSmart.getInstance().run();
		assertEquals(31, length(head));
		assertEquals(33, length(tail));
	}

	@Test
	public void cancelEndsSendingAndTheResponseListener() throws Exception {
		MulticastSocket sync = device("239.88.0.0");
		rsp.run();
		XlwSmart.ssid = "net";
		XlwSmart.pass = "pw";
		XlwSmart.timeOut = 0;
		XlwSmart.getInstance().run();
		assertEquals(30, length(sync));
		// Cancelling XlwSmart also ends the XlwSmartResponse listener.
		XlwSmart.getInstance().cancel();
		assertTrue(Await.until(() -> !rsp.m_runRspFlag));
	}
}
