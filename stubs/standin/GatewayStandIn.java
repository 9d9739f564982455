/*
 * STAND-IN, not the real app gateway: a WebSocket server on 127.0.0.1 that checks the sign-in of
 * each connection against the cloud stand-in and keeps what each connection watches or subscribes
 * to. It speaks the frames of the SDK's push connection (JSON with a header, in binary frames)
 * and of its subscription connection (flat JSON text frames), answering each request by name and
 * seqId, and pushes the changes its caller reports to the connections that asked for them.
 */
package standin;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayStandIn extends WebSocketServer {
    /** What one connection asked for: its user, watched tables and subscribed topics. */
    static class Session {
        long userId;
        final List<JSONObject> tables = new ArrayList<>();
        final List<JSONObject> topics = new ArrayList<>();
    }

    private final CloudStandIn cloud;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();
    /** The names of the requests received, in order. */
    public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<>();

    public GatewayStandIn(CloudStandIn cloud, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.cloud = cloud;
    }

    /** Starts on a free port and returns once it accepts connections. */
    public static GatewayStandIn open(CloudStandIn cloud, int port) throws Exception {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        GatewayStandIn gateway = new GatewayStandIn(cloud, port);
        gateway.start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return gateway;
            } catch (Exception e) {
                Thread.sleep(10);
            }
        }
        throw new IllegalStateException("gateway did not start");
    }

    /** host:port, the value of the SDK's gateway setting. */
    public String address() {
        return "127.0.0.1:" + getPort();
    }

    /** Closes every connection normally, then stops. */
    public void close() throws Exception {
        for (WebSocket socket : sessions.keySet()) {
            socket.close(1000);
        }
        stop();
    }

    /** Ends every connection without a closing handshake, as a lost network does. */
    public void drop() {
        for (WebSocket socket : sessions.keySet()) {
            socket.closeConnection(1006, "dropped");
        }
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        sessions.put(socket, new Session());
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        sessions.remove(socket);
    }

    @Override
    public void onError(WebSocket socket, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket socket, ByteBuffer bytes) {
        try {
            byte[] data = new byte[bytes.remaining()];
            bytes.get(data);
            JSONObject msg = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONObject header = msg.getJSONObject("header");
            String name = header.getString("name");
            JSONObject answer = new JSONObject().put("name", name).put("seqId", header.optInt("seqId"));
            Session session = sessions.get(socket);
            JSONObject payload = msg.optJSONObject("payload");
            synchronized (this) {
                received.add(name);
                if (!name.equals("heartbeat")) {
                    JSONObject sign = msg.getJSONObject("verifySign");
                    int error = cloud.check(sign.getLong("userId"), sign.getLong("timestamp"), sign.getLong("timeout"),
                            sign.getString("nonce"), sign.getString("sign"));
                    answer.put("errCode", error);
                    if (error != 0) {
                        socket.send(answer.put("errMsg", "sign-in refused").toString());
                        return;
                    }
                    session.userId = sign.getLong("userId");
                }
                if (name.equals("watch")) {
                    session.tables.add(payload);
                } else if (name.equals("unwatch")) {
                    removeMatching(session.tables, payload, "className", "primaryKey");
                }
            }
            socket.send(answer.toString());
        } catch (JSONException e) {
            socket.close(1002, e.toString());
        }
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String name = msg.getString("name");
            JSONObject answer = new JSONObject().put("name", name).put("seqId", msg.getInt("seqId")).put("errCode", 0);
            Session session = sessions.get(socket);
            synchronized (this) {
                received.add(name);
                JSONObject sign = msg.getJSONObject("signature");
                int error = cloud.check(msg.getLong("userId"), sign.getLong("timestamp"), sign.getLong("timeout"),
                        sign.getString("nonce"), sign.getString("signature"));
                JSONObject topic = msg.optJSONObject("payload");
                if (error == 0 && name.equals("subscribe") && topic.getString("type").equals("device")
                        && !cloud.isBound(msg.getLong("userId"), Long.parseLong(topic.getString("key")))) {
                    error = CloudStandIn.NO_DEVICE;
                }
                if (error != 0) {
                    socket.send(answer.put("errCode", error).put("errMsg", "refused").toString());
                    return;
                }
                session.userId = msg.getLong("userId");
                if (name.equals("subscribe")) {
                    session.topics.add(topic);
                } else if (name.equals("unSubscribe")) {
                    removeMatching(session.topics, topic, "subDomain", "type", "key");
                }
            }
            socket.send(answer.toString());
        } catch (JSONException e) {
            socket.close(1002, e.toString());
        }
    }

    private static void removeMatching(List<JSONObject> list, JSONObject like, String... keys) {
        for (Iterator<JSONObject> i = list.iterator(); i.hasNext(); ) {
            JSONObject item = i.next();
            boolean same = true;
            for (String key : keys) {
                same &= String.valueOf(item.opt(key)).equals(String.valueOf(like.opt(key)));
            }
            if (same) {
                i.remove();
            }
        }
    }

    /** A row of a class changed: told to the push connections watching it for this operation. */
    public synchronized void rowChanged(String className, int opType, JSONObject row) throws JSONException {
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            for (JSONObject table : entry.getValue().tables) {
                if (table.getString("className").equals(className) && (table.getInt("opType") & opType) != 0
                        && keysMatch(table.getJSONObject("primaryKey"), row)) {
                    entry.getKey().send(new JSONObject().put("name", "data").put("payload", new JSONObject()
                            .put("className", className).put("opType", opType).put("data", row)).toString());
                    break;
                }
            }
        }
    }

    private static boolean keysMatch(JSONObject primaryKey, JSONObject row) {
        for (Iterator<String> keys = primaryKey.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(primaryKey.opt(key)).equals(String.valueOf(row.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    /** Asks every push connection to watch its tables again. */
    public void askRewatch() throws JSONException {
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            if (!entry.getValue().tables.isEmpty()) {
                entry.getKey().send(new JSONObject().put("name", "rewatch").toString());
            }
        }
    }

    /**
     * Data of a topic: sent to its subscribers as deviceData, customData or classData by the
     * topic's type; payload is the frame's payload.
     */
    public synchronized void publish(String subDomain, String type, String key, JSONObject payload) throws JSONException {
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            for (JSONObject topic : entry.getValue().topics) {
                if (subDomain.equals(topic.optString("subDomain")) && type.equals(topic.getString("type"))
                        && key.equals(topic.getString("key"))) {
                    entry.getKey().send(new JSONObject().put("name", type + "Data").put("seqId", -1)
                            .put("subDomain", subDomain).put("payload", payload).toString());
                    break;
                }
            }
        }
    }
}
