/*
 * STAND-IN, not a real device: a switch on 127.0.0.1 that answers the SDK's discovery broadcast
 * on UDP port 9630 with its physical id, security mode, LAN mode and control port, and is
 * controlled by TCP (lanMode 1) or HTTP (lanMode 2). A message (2-byte code, content) is
 * decrypted with its key (none, the static key its id gives, or the dynamic key the cloud gave
 * it); the switch takes the content as its state and answers code + 1 with that state, encrypted
 * the same way. A message it cannot decrypt gets no answer.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class DeviceStandIn {
    public static final int DISCOVERY_PORT = 9630;

    /** A message: its code and content. */
    public static class Message {
        public final int code;
        public final byte[] content;

        Message(int code, byte[] content) {
            this.code = code;
            this.content = content;
        }
    }

    public final String physicalDeviceId;
    public final int securityMode;
    public final int lanMode;
    public volatile boolean online = true;
    /** The key the cloud gave the device when it was bound. */
    public volatile String dynamicKey;
    /** The state the last message set. */
    public volatile byte[] state;

    private final DatagramSocket discovery;
    private ServerSocket tcp;
    private HttpServer http;
    private int port;

    public DeviceStandIn(String physicalDeviceId, int securityMode, int lanMode) throws IOException {
        this.physicalDeviceId = physicalDeviceId;
        this.securityMode = securityMode;
        this.lanMode = lanMode;
        if (lanMode == 2) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/control", exchange -> {
                byte[] answer = answer(exchange.getRequestBody().readAllBytes());
                exchange.sendResponseHeaders(answer == null ? 400 : 200, answer == null ? -1 : answer.length);
                OutputStream out = exchange.getResponseBody();
                if (answer != null) {
                    out.write(answer);
                }
                out.close();
            });
            http.start();
            port = http.getAddress().getPort();
        } else {
            tcp = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
            port = tcp.getLocalPort();
            start(this::serveTcp);
        }
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(DISCOVERY_PORT));
        start(this::serveDiscovery);
    }

    public void stop() throws IOException {
        discovery.close();
        if (tcp != null) {
            tcp.close();
        } else {
            http.stop(0);
        }
    }

    private static void start(Runnable loop) {
        Thread thread = new Thread(loop);
        thread.setDaemon(true);
        thread.start();
    }

    private void serveDiscovery() {
        byte[] buffer = new byte[512];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                discovery.receive(packet);
                if (!online || !new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8).startsWith("find:")) {
                    continue;
                }
                byte[] answer = new JSONObject().put("physicalDeviceId", physicalDeviceId).put("securityMode", securityMode)
                        .put("lanMode", lanMode).put("port", port).toString().getBytes(StandardCharsets.UTF_8);
                discovery.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad datagram: go on while open
            }
        }
    }

    private void serveTcp() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request = new byte[in.readInt()];
                in.readFully(request);
                byte[] answer = answer(request);
                if (answer != null) {
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeInt(answer.length);
                    out.write(answer);
                    out.flush();
                }
            } catch (IOException e) {
                // closed, or the peer went away
            }
        }
    }

    /** Handles a message as it came from the cloud, already decrypted. */
    public Message handle(int code, byte[] content) {
        state = content;
        return new Message(code + 1, content);
    }

    private byte[] answer(byte[] request) {
        try {
            byte[] plain = crypt(Cipher.DECRYPT_MODE, request);
            ByteBuffer buffer = ByteBuffer.wrap(plain);
            Message reply = handle(buffer.getShort() & 0xffff, Arrays.copyOfRange(plain, 2, plain.length));
            return crypt(Cipher.ENCRYPT_MODE, ByteBuffer.allocate(2 + reply.content.length)
                    .putShort((short) reply.code).put(reply.content).array());
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    private byte[] crypt(int mode, byte[] data) throws GeneralSecurityException {
        String key = securityMode == 2 ? dynamicKey : securityMode == 1 ? staticKey() : null;
        if (key == null) {
            return data;
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }

    /** The physical id padded on the left with '0' to 16 characters, or its first 16. */
    private String staticKey() {
        String padded = "0000000000000000" + physicalDeviceId;
        return physicalDeviceId.length() >= 16 ? physicalDeviceId.substring(0, 16) : padded.substring(padded.length() - 16);
    }
}
