package com.pelrovia.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnifferTest {

    // the device listens to 224.header.value.(header^value^0x77)
    static MulticastSocket slot(int header, int value) throws Exception {
        InetAddress g = InetAddress.getByAddress(new byte[] {(byte) 224, (byte) header, (byte) value, (byte) (header ^ value ^ 0x77)});
        MulticastSocket s = new MulticastSocket(new InetSocketAddress(g, 8000));
        s.joinGroup(new InetSocketAddress(g, 0), NetworkInterface.getByName("lo"));
        s.setSoTimeout(3000);
        return s;
    }

    // runs the main looper, where the phone's receiver posts what it hears, until online holds an entry or ms pass;
    // other tests' threads may post there too, so any message alone ends nothing
    static void handlePosted(List<String> online, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (online.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void sendsSsidAndPasswordAndReportsTheDeviceThatEchoesTheMessageId() throws Exception {
        String pwd = "pw9";
        byte[] ssid = "Café".getBytes(StandardCharsets.UTF_8); // the device gets the UTF-8 bytes
        List<MulticastSocket> slots = new ArrayList<>();
        slots.add(slot(0, ssid.length));
        for (int i = 0; i < ssid.length; i++) slots.add(slot(0x20 | i, ssid[i]));
        slots.add(slot(0x40, pwd.length()));
        for (int i = 0; i < pwd.length(); i++) slots.add(slot(0x60 | i, pwd.charAt(i)));
        List<String> online = new ArrayList<>();
        Sniffer sniffer = Sniffer.getInstance();
        sniffer.setListener(online::add);
        sniffer.startSniffer("x", "y");
        Thread.sleep(100);
        sniffer.stopSniffer();
        sniffer.startSniffer("Café", pwd); // right after a stop, while the old threads still end
        try (DatagramSocket dev = new DatagramSocket()) {
            DatagramPacket p = new DatagramPacket(new byte[100], 100);
            int id = 0;
            for (MulticastSocket s : slots) {
                s.receive(p);
                s.close();
                if (id == 0) id = p.getLength() - 40; // the preamble's length carries the id
                else assertEquals(40, p.getLength());
            }
            assertTrue(id >= 1 && id <= 50);
            InetSocketAddress phone = new InetSocketAddress("127.0.0.1", 6001);
            dev.send(new DatagramPacket(new byte[] {(byte) (id + 1)}, 1, phone));
            handlePosted(online, 500); // the wrong id reports nothing
            assertEquals(List.of(), online);
            dev.send(new DatagramPacket(new byte[] {(byte) id}, 1, phone));
            handlePosted(online, 15000);
            assertEquals(List.of("/127.0.0.1"), online);
        } finally {
            sniffer.stopSniffer();
        }
    }
}
