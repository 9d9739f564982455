/*
 * Finds devices on the local network and sends them messages directly, without the cloud.
 * findDevices broadcasts a query, collects answers until the timeout and stores them in
 * ACConstant.deviceFinds. controlDevice (TCP) and controlDeviceByHttp take one of those
 * ACDeviceFind entries and an optional AES key. Each of them encodes the message, sends it, and
 * decodes the answer. Every path runs on a shared thread pool and reports through post, on the
 * main looper, exactly once: a result or an ACException.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local network side of the devices.
 * Discovery: "find:{majorDomain}" broadcast to UDP port DISCOVERY_PORT; each device answers with
 * a JSON object of physicalDeviceId, securityMode, lanMode and the port it is controlled on.
 * Control: a message is its code (2 bytes, big endian) and its content, AES/ECB/PKCS5Padding
 * encrypted when a key is given. By TCP it goes in a frame of a 4-byte length and the message,
 * and the answer comes back in one; by HTTP it is the body of POST /control, and the answer is
 * the body of the reply.
 */
class ACDeviceLocalManager {
    static final int DISCOVERY_PORT = 9630;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    static void findDevices(final int timeout, final PayloadCallback<List<ACDeviceFind>> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                List<ACDeviceFind> finds = new ArrayList<>();
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setBroadcast(true);
                    byte[] request = ("find:" + AC.majorDomain).getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(request, request.length,
                            InetAddress.getByName("255.255.255.255"), DISCOVERY_PORT));
                    // The deadline is fixed once, so every receive waits only for the time left of
                    // the whole search.
                    long end = System.currentTimeMillis() + timeout;
                    byte[] buffer = new byte[1024];
                    // For example, with a timeout of 2000 and an answer after 600 ms, the next
                    // receive waits at most 1400 ms. The loop ends when the time left reaches 0,
                    // so setSoTimeout is never given 0, which would mean wait forever.
                    for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
                        socket.setSoTimeout((int) left);
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException e) {
                            // Reaching the deadline with no further answer is the normal end of
                            // the search, not an error.
                            break;
                        }
                        JSONObject answer = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                        ACDeviceFind find = new ACDeviceFind(answer.getString("physicalDeviceId"),
                                packet.getAddress().getHostAddress(), answer.getInt("port"),
                                answer.getInt("securityMode"), answer.getInt("lanMode"));
                        // A device that answers more than once is listed once, with its first
                        // answer.
                        if (!contains(finds, find.getPhysicalDeviceId())) {
                            finds.add(find);
                        }
                    }
                } catch (IOException | JSONException e) {
                    // A single I/O failure or unreadable answer ends the whole search with an
                    // error. The devices found so far are dropped and ACConstant.deviceFinds keeps
                    // its old value.
                    post(callback, null, new ACException(ACException.INTERNAL_ERROR, e));
                    return;
                }
                // This is replaced only after a search that finished without error, and an empty
                // list is stored as well.
                ACConstant.deviceFinds = finds;
                post(callback, finds, null);
            }
        });
    }

    private static boolean contains(List<ACDeviceFind> finds, String physicalDeviceId) {
        for (ACDeviceFind find : finds) {
            if (find.getPhysicalDeviceId().equals(physicalDeviceId)) {
                return true;
            }
        }
        return false;
    }

    static void controlDevice(final ACDeviceFind deviceFind, final String aesKey, final ACDeviceMsg msg,
                              final int timeout, final PayloadCallback<ACDeviceMsg> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // The same timeout bounds both the connect and each read of the answer.
                    socket.connect(new InetSocketAddress(deviceFind.getIp(), deviceFind.getPort()), timeout);
                    socket.setSoTimeout(timeout);
                    byte[] request = encode(aesKey, msg);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // The 4-byte length, big endian from DataOutputStream, comes first, so the
                    // device knows where the message ends on the stream.
                    out.writeInt(request.length);
                    out.write(request);
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The device's frame is read the same way: its length first, then exactly that
                    // many bytes.
                    byte[] answer = new byte[in.readInt()];
                    in.readFully(answer);
                    post(callback, decode(aesKey, answer), null);
                } catch (IOException | GeneralSecurityException e) {
                    post(callback, null, new ACException(ACException.INTERNAL_ERROR, e));
                }
            }
        });
    }

    static void controlDeviceByHttp(final ACDeviceFind deviceFind, final String aesKey, final ACDeviceMsg msg,
                                    final int timeout, final PayloadCallback<ACDeviceMsg> callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("http://" + deviceFind.getIp() + ":" + deviceFind.getPort() + "/control");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream out = connection.getOutputStream();
                    out.write(encode(aesKey, msg));
                    out.close();
                    // Any status other than 200 goes down the I/O error path and is reported as
                    // INTERNAL_ERROR.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("http status " + connection.getResponseCode());
                    }
                    post(callback, decode(aesKey, ACBaseManager.readAll(connection.getInputStream())), null);
                } catch (IOException | GeneralSecurityException e) {
                    post(callback, null, new ACException(ACException.INTERNAL_ERROR, e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    private static byte[] encode(String aesKey, ACDeviceMsg msg) throws GeneralSecurityException {
        byte[] content = msg.getContent() == null ? new byte[0] : msg.getContent();
        // For example, code 68 with content "on" gives 0x00 0x44 followed by the two bytes of
        // "on". A code above 65535 keeps only its low 16 bits.
        byte[] plain = ByteBuffer.allocate(2 + content.length).putShort((short) msg.getCode()).put(content).array();
        // With no key the bytes go as they are, and decode must then also get no key.
        return aesKey == null ? plain : cipher(Cipher.ENCRYPT_MODE, aesKey).doFinal(plain);
    }

    private static ACDeviceMsg decode(String aesKey, byte[] data) throws GeneralSecurityException {
        byte[] plain = aesKey == null ? data : cipher(Cipher.DECRYPT_MODE, aesKey).doFinal(data);
        // An answer under 2 bytes has no code, so it is rejected and reaches the callback as
        // INTERNAL_ERROR.
        if (plain.length < 2) {
            throw new GeneralSecurityException("short answer");
        }
        // Masking reads the code as unsigned, so 0xFFFF comes back as 65535 rather than -1.
        int code = ByteBuffer.wrap(plain).getShort() & 0xffff;
        return new ACDeviceMsg(code, Arrays.copyOfRange(plain, 2, plain.length));
    }

    private static Cipher cipher(int mode, String aesKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the UTF-8 bytes of the string, so it must be 16, 24 or 32 bytes long. Any
        // other length fails here with a GeneralSecurityException, which the callers report as
        // INTERNAL_ERROR.
        cipher.init(mode, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /**
     * Unlike ACBaseManager.sendReq, this never calls onFinish.
     */
    private static <T> void post(final PayloadCallback<T> callback, final T result, final ACException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (e != null) {
                    callback.error(e);
                } else {
                    callback.success(result);
                }
            }
        });
    }
}
