/*
 * Checks EasySdk's key exchange. Start encrypts the key with AES/ECB, padded with zeros to one
 * 16-byte block. It sends each pair of encrypted bytes as multicast group 228.(j+1).b1.b2 on port
 * 12345, in 150-byte datagrams from port 25001. Then, as the main looper ticks, it broadcasts
 * "@LT_EASY_DEVICE@" to port 55555. The device's answer to that broadcast is handed to chek_data
 * once.
 */
package yhq.jad.easysdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.*;
import java.time.Duration;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EasySdkTest {

    @Test
    public void sendsTheEncryptedKeyAndHandsTheDeviceReplyOverOnce() throws Exception {
        byte[] key = "home-wifi-key".getBytes();
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("LT_EASY_AES_KEY1".getBytes(), "AES"));
        // copyOf pads the 13 key bytes with zeros to the 16 that NoPadding needs.
        byte[] e = aes.doFinal(Arrays.copyOf(key, 16));
        // the device: one socket per pair of encrypted bytes, 228.j.b1.b2
        MulticastSocket[] pairs = new MulticastSocket[8];
        for (int j = 0; j < 8; j++) {
            // & 255 turns each signed byte into an octet from 0 to 255, so e[0] = -1 gives 255.
            InetAddress g = InetAddress.getByName("228." + (j + 1) + "." + (e[2 * j] & 255) + "." + (e[2 * j + 1] & 255));
            pairs[j] = new MulticastSocket(new InetSocketAddress(g, 12345));
            pairs[j].joinGroup(new InetSocketAddress(g, 0), NetworkInterface.getByName("lo"));
            pairs[j].setSoTimeout(3000);
        }
        // Plays the device that hears the broadcast. The 100 ms timeout lets the loop below
        // advance the looper between tries.
        DatagramSocket dev = new DatagramSocket(55555);
        dev.setSoTimeout(100);
        EasySdk sdk = new EasySdk();
        sdk.Start(key, key.length);
        try {
            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            for (MulticastSocket s : pairs) {
                // Datagrams of other lengths are skipped. Only the 150-byte ones count for a pair.
                do s.receive(p); while (p.getLength() != 150);
                assertEquals(25001, p.getPort());
                s.close();
            }
            for (int i = 0; ; i++) { // the broadcast waits for 5 ticks of 200 ms on the main looper
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                try { dev.receive(p); break; } catch (SocketTimeoutException x) { assertTrue(i < 50); }
            }
            assertEquals("@LT_EASY_DEVICE@", new String(p.getData(), 0, p.getLength()));
            // The answer goes back to the address the broadcast came from.
            dev.send(new DatagramPacket("MAC=1".getBytes(), 5, p.getSocketAddress()));
            byte[] r = null;
            for (int i = 0; r == null && i < 5; i++) { // an app asking once a second still gets it
                Thread.sleep(1000);
                r = sdk.chek_data();
            }
            // Delivered once. Read again 300 ms later, chek_data gives null.
            assertEquals("MAC=1", new String(r));
            Thread.sleep(300);
            assertNull(sdk.chek_data());
        } finally {
            dev.close();
            // Run on its own thread so a Stop that never returns fails the assertion instead of
            // blocking the test.
            Thread stop = new Thread(sdk::Stop);
            stop.start();
            stop.join(5000);
            assertFalse("Stop() hangs", stop.isAlive());
        }
    }

    @Test
    public void anEmptyKeyAfterAKeySendsZerosNotTheOldKey() throws Exception {
        InetAddress g = InetAddress.getByName("228.1.0.0");
        try (MulticastSocket s = new MulticastSocket(new InetSocketAddress(g, 12345))) {
            s.joinGroup(new InetSocketAddress(g, 0), NetworkInterface.getByName("lo"));
            s.setSoTimeout(3000);
            EasySdk sdk = new EasySdk();
            sdk.Start("home-wifi-key".getBytes(), 13);
            sdk.Stop();
            sdk.Start(new byte[0], 0); // an open network
            DatagramPacket p = new DatagramPacket(new byte[200], 200);
            try {
                do s.receive(p); while (p.getLength() != 150);
            } finally {
                sdk.Stop();
            }
        }
    }
}
