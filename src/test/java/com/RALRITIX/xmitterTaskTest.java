/*
 * Checks that xmitterTask sends its preamble, SSID and passphrase to 226.x.y.z multicast groups on
 * port 5500 from source port 1234. Cancelling must stop the sending. Each expected address is
 * joined by its own MulticastSocket on loopback, so a packet on every socket proves every address
 * was used.
 */
package com.RALRITIX;

import static org.junit.Assert.*;

import cn.galbetia.service.BuildConfig;
import com.bradalin.cloudservice.AC;
import java.net.*;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class xmitterTaskTest {

    /**
     * One socket per expected address, read in order by the test.
     */
    final List<MulticastSocket> slots = new ArrayList<>();

    // the device listens to 226.group.high.low
    void slot(int group, int high, int low) throws Exception {
        // Bytes above 127 are cast, so 226 becomes -30, which getByAddress reads back as 226.
        InetAddress g = InetAddress.getByAddress(new byte[] {(byte) 226, (byte) group, (byte) high, (byte) low});
        // Bound to the group address itself, so each socket takes only its own group's packets on
        // port 5500.
        MulticastSocket s = new MulticastSocket(new InetSocketAddress(g, 5500));
        s.joinGroup(new InetSocketAddress(g, 0), NetworkInterface.getByName("lo"));
        // A 3 s timeout turns a missing packet into SocketTimeoutException and a failed test.
        s.setSoTimeout(3000);
        slots.add(s);
    }

    // length twice, CRC low half then high half, then the bytes two by two, low byte first
    void field(int group, byte[] b, int crc) throws Exception {
        slot(group, b.length, b.length);
        slot(group | 1, crc >> 8 & 255, crc & 255);
        // >>> 24 keeps the top byte unsigned; >> would sign-extend 0xA1 to a negative value.
        slot(group | 2, crc >>> 24, crc >> 16 & 255);
        // An odd length pads the last high byte with 0, so "Home5" ends at 226.69.0.53.
        for (int k = 0; 2 * k < b.length; k++)
            slot(group | 3 + k, 2 * k + 1 < b.length ? b[2 * k + 1] : 0, b[2 * k]);
    }

    @Test
    public void sendsPreambleSsidAndPassphraseInGroupAddressesUntilCancelled() throws Exception {
        AC.init(RuntimeEnvironment.getApplication(), BuildConfig.MAJOR_DOMAIN, BuildConfig.MAJOR_DOMAIN_ID);
        String ssid = "Home5";
        byte[] pass = "pw123456".getBytes();
        char[] pre = "PREAMB".toCharArray();
        // Preamble pairs go to groups 120 to 122 with the odd character high: "PR" gives
        // 226.120.82.80.
        for (int i = 0; i < 3; i++) slot(120 + i, pre[2 * i + 1], pre[2 * i]);
        field(64, ssid.getBytes(), 0xA1B2C3D4);
        field(0, pass, 0x0BADF00D);
        xmitterTask task = new xmitterTask();
        task.ssid = ssid;
        task.passphrase = pass;
        task.preamble = pre;
        task.ssidLen = 5;
        task.passLen = 8;
        task.ssidCRC = 0xA1B2C3D4;
        task.passCRC = 0x0BADF00D;
        task.resetStateMachine();
        task.execute();
        DatagramPacket p = new DatagramPacket(new byte[10], 10);
        try {
            for (MulticastSocket s : slots) {
                s.receive(p);
                // Every packet must come from source port 1234.
                assertEquals(1234, p.getPort());
            }
        } finally {
            task.cancel(true);
        }
        Thread.sleep(200);
        MulticastSocket s = slots.get(0);
        s.setSoTimeout(1);
        // Empties what reached the first socket before the cancel took effect; the 1 ms timeout
        // ends the loop.
        try { while (true) s.receive(p); } catch (SocketTimeoutException drained) { }
        s.setSoTimeout(500);
        // After the drain, any packet within 500 ms means sending goes on after cancel.
        assertThrows("sending goes on after cancel", SocketTimeoutException.class, () -> s.receive(p));
        for (MulticastSocket m : slots) m.close();
    }
}
