/*
 * STAND-IN, not the real device cloud: a small HTTP server on 127.0.0.1 that keeps in memory the
 * users, their tokens and the devices bound to them, and answers the calls the SDK's managers
 * send through the router (POST /{service}/v{version}/{name}, JSON in and out, errors as a
 * status 400 with errorCode and error). sendToDevice is handed to the registered DeviceStandIn.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {
    public static final int BAD_SIGNATURE = 3502;
    public static final int TOKEN_EXPIRED = 3515;
    public static final int UNKNOWN_CALL = 3001;
    public static final int NO_DEVICE = 3801;
    public static final int BAD_SHARE_CODE = 3802;
    public static final int NOT_OWNER = 3803;
    public static final int BOUND_ELSEWHERE = 3804;
    public static final int DEVICE_OFFLINE = 3805;
    public static final int NO_USER = 3806;

    /** A user: the account signed in with, and the tokens the cloud issued. */
    public static class User {
        public final long id;
        public final String account;
        public String accessToken;
        public String refreshToken;
        public long accessTokenExpire;
        public long refreshTokenExpire;

        User(long id, String account) {
            this.id = id;
            this.account = account;
        }
    }

    static class Device {
        long id;
        String physicalDeviceId;
        String subDomain;
        String name;
        long owner;
        final Set<Long> users = new LinkedHashSet<>();
        String aesKey;
        JSONObject profile = new JSONObject();
        String shareCode;
        long shareCodeExpire;
    }

    private static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    private final Map<String, DeviceStandIn> hardware = new LinkedHashMap<>();
    private final Map<String, Integer> subDomainIds = new LinkedHashMap<>();
    private long nextUserId = 1001;
    private long nextDeviceId = 1;

    public CloudStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, the value of the SDK's router setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A device that left the factory: it can be bound, and sendToDevice reaches it while online. */
    public synchronized void addDevice(DeviceStandIn device) {
        hardware.put(device.physicalDeviceId, device);
    }

    /** Issues new tokens to the user of this account, made on first sign-in. */
    public synchronized User signIn(String account) {
        User user = null;
        for (User u : users.values()) {
            if (u.account.equals(account)) {
                user = u;
            }
        }
        if (user == null) {
            user = new User(nextUserId++, account);
            users.put(user.id, user);
        }
        user.accessToken = token();
        user.refreshToken = token();
        user.accessTokenExpire = System.currentTimeMillis() + 3600_000;
        user.refreshTokenExpire = System.currentTimeMillis() + 30L * 24 * 3600_000;
        return user;
    }

    public synchronized void expireAccessToken(long userId) {
        users.get(userId).accessTokenExpire = System.currentTimeMillis() - 1;
    }

    /** The user whose signature this is: HMAC-SHA1 of timeout, timestamp, nonce and user id, keyed with the access token. */
    synchronized User verify(long userId, long timestamp, long timeout, String nonce, String sign) throws Failure {
        User user = users.get(userId);
        if (user == null || timestamp + timeout < System.currentTimeMillis() / 1000
                || !hmac(user.accessToken, timeout + "" + timestamp + nonce + userId).equals(sign)) {
            throw new Failure(BAD_SIGNATURE, "invalid signature");
        }
        if (user.accessTokenExpire < System.currentTimeMillis()) {
            throw new Failure(TOKEN_EXPIRED, "access token expired");
        }
        return user;
    }

    /** The error code the signature gets, 0 when it holds. */
    int check(long userId, long timestamp, long timeout, String nonce, String sign) {
        try {
            verify(userId, timestamp, timeout, nonce, sign);
            return 0;
        } catch (Failure failure) {
            return failure.code;
        }
    }

    synchronized boolean isBound(long userId, long deviceId) {
        Device device = devices.get(deviceId);
        return device != null && device.users.contains(userId);
    }

    private static String hmac(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Hex.encodeHexString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        return String.format("%016x", random.nextLong());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String name = path[path.length - 1];
        int status = 200;
        JSONObject answer;
        try {
            JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            long userId = Long.parseLong(exchange.getRequestHeaders().getFirst("X-User-Id"));
            synchronized (this) {
                if (name.equals("updateAccessToken")) {
                    answer = updateAccessToken(users.get(userId), req);
                } else {
                    User user = verify(userId, Long.parseLong(exchange.getRequestHeaders().getFirst("X-Timestamp")),
                            Long.parseLong(exchange.getRequestHeaders().getFirst("X-Timeout")),
                            exchange.getRequestHeaders().getFirst("X-Nonce"),
                            exchange.getRequestHeaders().getFirst("X-Signature"));
                    answer = call(name, user, exchange.getRequestHeaders().getFirst("X-Sub-Domain"), req);
                }
            }
        } catch (Failure failure) {
            status = 400;
            answer = error(failure.code, failure.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = error(UNKNOWN_CALL, e.toString());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("errorCode", code).put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject updateAccessToken(User user, JSONObject req) throws Failure, JSONException {
        if (user == null || !user.refreshToken.equals(req.optString("refreshToken"))
                || user.refreshTokenExpire < System.currentTimeMillis()) {
            throw new Failure(BAD_SIGNATURE, "invalid refresh token");
        }
        user.accessToken = token();
        user.accessTokenExpire = System.currentTimeMillis() + 3600_000;
        return new JSONObject().put("accessToken", user.accessToken)
                .put("accessTokenExpire", user.accessTokenExpire).put("refreshTokenExpire", user.refreshTokenExpire);
    }

    private JSONObject call(String name, User user, String subDomain, JSONObject req) throws Failure, JSONException {
        JSONObject answer = new JSONObject();
        switch (name) {
            case "listDevicesExt":
            case "getDevicesOfUserExt":
            case "getDeviceCountOfUser": {
                JSONArray list = new JSONArray();
                for (Device device : devices.values()) {
                    if (device.users.contains(user.id) && (!req.has("subDomainId")
                            || req.getString("subDomainId").equals(String.valueOf(subDomainId(device.subDomain))))) {
                        list.put(json(device));
                    }
                }
                if (name.equals("getDeviceCountOfUser")) {
                    return answer.put("count", list.length());
                }
                JSONArray page = new JSONArray();
                int offset = req.optInt("offset", 0);
                for (int i = offset; i < list.length() && i < offset + req.optInt("limit", list.length()); i++) {
                    page.put(list.get(i));
                }
                return answer.put("devices", page);
            }
            case "listUsers": {
                Device device = bound(user, req);
                JSONArray list = new JSONArray();
                for (long id : device.users) {
                    list.put(new JSONObject().put("userId", id).put("deviceId", device.id)
                            .put("userType", id == device.owner ? 0 : 1).put("phone", users.get(id).account)
                            .put("nickName", users.get(id).account).put("profile", new JSONObject()));
                }
                return answer.put("users", list);
            }
            case "bindDevice": {
                String physicalDeviceId = req.getString("physicalDeviceId");
                if (!hardware.containsKey(physicalDeviceId)) {
                    throw new Failure(NO_DEVICE, "unknown device " + physicalDeviceId);
                }
                Device device = byPhysicalId(physicalDeviceId);
                if (device != null && device.owner != user.id) {
                    throw new Failure(BOUND_ELSEWHERE, "device is bound by another user");
                }
                if (device == null) {
                    device = new Device();
                    device.id = nextDeviceId++;
                    device.physicalDeviceId = physicalDeviceId;
                    device.subDomain = subDomain;
                    device.owner = user.id;
                    device.users.add(user.id);
                    device.aesKey = token();
                    devices.put(device.id, device);
                    hardware.get(physicalDeviceId).dynamicKey = device.aesKey;
                }
                device.name = req.optString("name", physicalDeviceId);
                return answer.put("device", json(device));
            }
            case "bindDeviceWithShareCode": {
                for (Device device : devices.values()) {
                    if (req.getString("shareCode").equals(device.shareCode) && device.shareCodeExpire > System.currentTimeMillis()) {
                        device.users.add(user.id);
                        return answer.put("device", json(device));
                    }
                }
                throw new Failure(BAD_SHARE_CODE, "invalid share code");
            }
            case "bindDeviceWithUser": {
                Device device = owned(user, req);
                for (User other : users.values()) {
                    if (other.account.equals(req.getString("account"))) {
                        device.users.add(other.id);
                        return answer;
                    }
                }
                throw new Failure(NO_USER, "unknown account");
            }
            case "unbindDevice": {
                Device device = bound(user, req);
                if (device.owner == user.id) {
                    devices.remove(device.id);
                } else {
                    device.users.remove(user.id);
                }
                return answer;
            }
            case "unbindDeviceWithUser":
                owned(user, req).users.remove(req.getLong("userId"));
                return answer;
            case "getShareCode":
            case "refreshDeviceShareCode":
            case "fetchDeviceShareCode": {
                Device device = owned(user, req);
                if (!name.equals("fetchDeviceShareCode") || device.shareCodeExpire < System.currentTimeMillis()) {
                    device.shareCode = token();
                    device.shareCodeExpire = System.currentTimeMillis() + 1000L * req.optInt("timeout", 3600);
                }
                return answer.put("shareCode", device.shareCode);
            }
            case "changeOwner": {
                Device device = owned(user, req);
                long owner = req.getLong("userId");
                if (!users.containsKey(owner)) {
                    throw new Failure(NO_USER, "unknown user");
                }
                device.users.add(owner);
                device.owner = owner;
                return answer;
            }
            case "changeDevice": {
                Device device = owned(user, req);
                String physicalDeviceId = req.getString("physicalDeviceId");
                if (!hardware.containsKey(physicalDeviceId) || byPhysicalId(physicalDeviceId) != null) {
                    throw new Failure(NO_DEVICE, "no free device " + physicalDeviceId);
                }
                device.physicalDeviceId = physicalDeviceId;
                hardware.get(physicalDeviceId).dynamicKey = device.aesKey;
                return answer;
            }
            case "modifyDevice":
                bound(user, req).name = req.getString("name");
                return answer;
            case "isDeviceOnline": {
                Device device = req.has("deviceId") ? bound(user, req) : byPhysicalId(req.getString("physicalDeviceId"));
                if (device == null) {
                    throw new Failure(NO_DEVICE, "unknown device");
                }
                return answer.put("online", hardware.get(device.physicalDeviceId).online);
            }
            case "isDeviceBound":
                return answer.put("bound", byPhysicalId(req.getString("physicalDeviceId")) != null);
            case "updateAccessKey": {
                Device device = owned(user, req);
                device.aesKey = token();
                hardware.get(device.physicalDeviceId).dynamicKey = device.aesKey;
                return answer.put("deviceId", device.id).put("aesKey", device.aesKey);
            }
            case "setDeviceProfile":
                bound(user, req).profile = req.getJSONObject("deviceProfile");
                return answer;
            case "getDeviceProfile":
                return answer.put("deviceProfile", bound(user, req).profile);
            case "sendToDevice": {
                Device device = byPhysicalId(req.getString("physicalDeviceId"));
                if (device == null || !device.users.contains(user.id)) {
                    throw new Failure(NO_DEVICE, "device not bound");
                }
                DeviceStandIn hw = hardware.get(device.physicalDeviceId);
                if (!hw.online) {
                    throw new Failure(DEVICE_OFFLINE, "device offline");
                }
                byte[] content = req.has("payload") ? Base64.getDecoder().decode(req.getString("payload")) : new byte[0];
                DeviceStandIn.Message reply = hw.handle(req.getInt("messageCode"), content);
                return answer.put("code", reply.code).put("payload", Base64.getEncoder().encodeToString(reply.content));
            }
            default:
                throw new Failure(UNKNOWN_CALL, "unknown call " + name);
        }
    }

    private int subDomainId(String subDomain) {
        if (!subDomainIds.containsKey(subDomain)) {
            subDomainIds.put(subDomain, subDomainIds.size() + 1);
        }
        return subDomainIds.get(subDomain);
    }

    private Device byPhysicalId(String physicalDeviceId) {
        for (Device device : devices.values()) {
            if (device.physicalDeviceId.equals(physicalDeviceId)) {
                return device;
            }
        }
        return null;
    }

    private Device bound(User user, JSONObject req) throws Failure, JSONException {
        Device device = devices.get(req.getLong("deviceId"));
        if (device == null || !device.users.contains(user.id)) {
            throw new Failure(NO_DEVICE, "device not bound");
        }
        return device;
    }

    private Device owned(User user, JSONObject req) throws Failure, JSONException {
        Device device = bound(user, req);
        if (device.owner != user.id) {
            throw new Failure(NOT_OWNER, "not the owner");
        }
        return device;
    }

    private JSONObject json(Device device) throws JSONException {
        return new JSONObject().put("deviceId", device.id).put("owner", device.owner).put("name", device.name)
                .put("subDomainId", subDomainId(device.subDomain)).put("subDomainName", device.subDomain)
                .put("aesKey", device.aesKey).put("physicalDeviceId", device.physicalDeviceId)
                .put("attributes", new JSONObject()).put("profiles", device.profile)
                .put("status", hardware.get(device.physicalDeviceId).online ? 1 : 0);
    }
}
