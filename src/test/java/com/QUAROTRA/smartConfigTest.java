/*
 * Exercises smartConfig and UdpBroadCastSocket under Robolectric by watching real loopback
 * traffic. The first test reads tcpdump output to find each UDP packet's destination and checks
 * the 224.x.y.z addresses that encode SSID and password. It then answers with the check byte as a
 * device would and checks that eachSocket sends every packet exactly once. The second test moves
 * the static beginTime back through reflection, crossing the one-minute limit without waiting, and
 * expects -1 only after that. stopConfig runs after each test.
 */
package com.QUAROTRA;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class smartConfigTest {

    /**
     * Collects each value the config reports through its callback; the first test polls it for the
     * echoed value and for a late -1.
     */
    final BlockingQueue<Integer> acks = new LinkedBlockingQueue<>();

    // moves the start of the 60 s wait for the device into the past
    static void startedAgo(long ms) throws Exception {
        // beginTime is a static long, hence setLong with a null target.
        Field begin = UdpBroadCastSocket.class.getDeclaredField("beginTime");
        begin.setAccessible(true);
        begin.setLong(null, System.currentTimeMillis() - ms);
    }

    @After
    public void stop() {
        smartConfig.stopConfig();
    }

    // The phone itself binds ports 10000 and 20000, so the device reads the wire with tcpdump.
    @Test
    public void sendsSsidAndPasswordInGroupAddressesAndReportsTheDevicesEcho() throws Exception {
        // -l line-buffers output, --immediate-mode hands packets over at once, and -n keeps
        // addresses numeric for the regex below.
        Process dump = new ProcessBuilder("tcpdump", "-l", "-n", "--immediate-mode", "-i", "lo", "udp").start();
        try {
            BufferedReader err = new BufferedReader(new InputStreamReader(dump.getErrorStream()));
            // Waits until tcpdump reports it is capturing, so no packet sent afterwards is missed;
            // a null line means tcpdump ended, and the test fails.
            for (String l = ""; !l.contains("listening on lo"); l = err.readLine()) assertNotNull("tcpdump", l);
            // Counts packets per "source > destination" pair; a ConcurrentHashMap, since the
            // reader thread writes while the test reads.
            Map<String, Integer> wire = new ConcurrentHashMap<>();
            BufferedReader out = new BufferedReader(new InputStreamReader(dump.getInputStream()));
            new Thread(() -> {
                try {
                    for (String l; (l = out.readLine()) != null; ) {
                        Matcher m = Pattern.compile(" IP (\\S+) > (\\S+): UDP").matcher(l);
                        // tcpdump prints addresses as ip.port, so a key looks like
                        // "127.0.0.1.20000 > 224.118.1.0.20000".
                        if (m.find()) wire.merge(m.group(1) + " > " + m.group(2), 1, Integer::sum);
                    }
                } catch (IOException closed) { }
            }).start();

            // s is "Homepw12", 8 characters, which sets every expected address below.
            String ssid = "Home", pwd = "pw12", s = ssid + pwd;
            smartConfig.startConfig(RuntimeEnvironment.getApplication(), ssid, pwd, acks::add);
            Set<String> want = new HashSet<>();
            for (int h = 1; h < 6; h++) want.add("224.118." + h + ".0");
            want.add("224.119.6." + (3 + s.length()));
            want.add("224.120.7." + ssid.length());
            want.add("224.120.8." + pwd.length());
            for (int i = 0; i < s.length(); i++) want.add("224.120." + (9 + i) + "." + (int) s.charAt(i));
            // The trailer follows the check slot, giving 224.121.18.11.
            want.add("224.121." + (s.length() + 10) + ".11");
            // Slot 17 ("224.120.17.") carries the check value, which differs per run, so it is
            // captured rather than expected.
            String checkAt = "224.120." + (s.length() + 9) + ".";
            // a round goes out every second; gather until tcpdump has shown all of it
            Set<String> sent = new HashSet<>();
            String check = null;
            // Polls at most 100 times 100 ms, about 10 s, and stops early once the check value and
            // every expected address were seen.
            for (int i = 0; i < 100 && (check == null || !sent.containsAll(want)); i++) {
                Thread.sleep(100);
                for (String w : wire.keySet()) {
                    // Reduces a port-20000-to-port-20000 packet to its destination address; any
                    // other line leaves "to" unchanged and is skipped.
                    String to = w.replaceFirst("^127\\.0\\.0\\.1\\.20000 > (\\S+)\\.20000$", "$1");
                    if (to.startsWith(checkAt)) check = to.substring(checkAt.length());
                    else if (!to.equals(w)) sent.add(to);
                }
            }
            // The phone also broadcasts from port 10000 to port 10000, the port the echo below
            // goes to.
            assertTrue(wire.toString(), wire.containsKey("127.0.0.1.10000 > 255.255.255.255.10000"));
            // Equality, not containment, so an extra or a missing address fails.
            assertEquals(want, sent);
            assertNotNull(check);
            try (DatagramSocket dev = new DatagramSocket()) {
                // A one-byte echo of the check value; a value above 127 is stored as a negative
                // byte (200 as -56), yet the expected report is the plain value.
                byte[] echo = {(byte) Integer.parseInt(check)};
                dev.send(new DatagramPacket(echo, 1, InetAddress.getLoopbackAddress(), 10000));
            }
            assertEquals(Integer.valueOf(check), acks.poll(5, TimeUnit.SECONDS));
            Thread.sleep(200); // the answered wait ends; it must not report -1 later
            // Moves the start 61 s back; since the echo already answered, no -1 may follow within
            // 500 ms.
            startedAgo(61_000);
            assertNull(acks.poll(500, TimeUnit.MILLISECONDS));
            // each packet leaves to its own address before the next socket is made, none lost or sent twice
            smartConfig.stopConfig();
            Thread.sleep(200);
            InetAddress a = InetAddress.getByName("224.118.1.1"), b = InetAddress.getByName("224.118.1.2");
            for (int i = 0; i < 200; i++) {
                // Alternating two destinations 200 times each shows whether a packet goes to the
                // wrong address or is dropped; tcpdump must count exactly 200 for each.
                smartConfig.eachSocket(smartConfig.ipaddr, a);
                smartConfig.eachSocket(smartConfig.ipaddr, b);
            }
            Thread.sleep(500);
            assertEquals(Integer.valueOf(200), wire.get("127.0.0.1.20000 > 224.118.1.1.20000"));
            assertEquals(Integer.valueOf(200), wire.get("127.0.0.1.20000 > 224.118.1.2.20000"));
        } finally {
            dump.destroy();
        }
    }

    @Test
    public void reportsMinusOneWhenNoDeviceAnswersWithinAMinute() throws Exception {
        BlockingQueue<Integer> acks;
        do { // with a check value of 1 the phone's own 1-byte probe is taken for the echo: draw again
            smartConfig.stopConfig();
            acks = new LinkedBlockingQueue<>();
            smartConfig.startConfig(RuntimeEnvironment.getApplication(), "Home", "pw12", acks::add);
        } while (smartConfig.random_data == 1);
        // 59 s is still within the minute, so nothing may be reported yet.
        startedAgo(59_000);
        assertNull(acks.poll(500, TimeUnit.MILLISECONDS));
        startedAgo(61_000);
        // Past the minute, -1 must arrive within 5 s.
        assertEquals(Integer.valueOf(-1), acks.poll(5, TimeUnit.SECONDS));
    }
}
