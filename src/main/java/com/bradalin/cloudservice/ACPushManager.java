/*
 * Keeps one WebSocket to the app gateway for a logged-in user and routes push subscriptions and
 * pushed records over it. connect() builds a client with init() and opens it; onOpen may refresh
 * the access token, then posts MSG_CONNECT_SUCCESS, and the main-looper handler sends
 * loginWithSign. A successful login reply completes connectCallback and any queued syncCallbacks
 * and starts the heartbeat loop. watch, rewatch and unwatch send signed frames numbered by seqId,
 * and replies are matched back to callbacks by that number. After an unexpected close or error the
 * socket thread waits retryDelay, then posts MSG_REWATCHING, which reconnects and resubscribes the
 * stored pushTables; disconnect() resets all shared state.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

/**
 * Web Socket 推送实现类<br/>
 */
public class ACPushManager implements ACPushMgr {
    public static final String TAG = ACPushManager.class.getSimpleName();
    /**
     * Sent as "ver" in the header of every frame this class builds, including heartbeats.
     */
    private static final String VERSION = "1.1.0";
    /**
     * Guards pushTables wherever it is walked or changed by watch, unwatch, unwatchAll and the two
     * rewatch loops in the handler.
     */
    private final Object lock = new Object();
    //连接失败、登陆失败
    private static final int MSG_CONNECT_ERROR = -1;
    //socket成功
    private static final int MSG_CONNECT_SUCCESS = 0;
    //接收到信息
    private static final int MSG_DATA = 1;
    //断开过后重连，成功后重新订阅
    private static final int MSG_REWATCHING = 2;
    //心跳
    private static final int MSG_HEARTBEAT = 3;
    //上次收到心跳的时间戳
    private long timestamp = 0;

    /**
     * 心跳间隔
     */
    private static final int HEARTBEAT_PERIOD = 120000;
    /**
     * 心跳超时
     */
    private static final int HEARTBEAT_TIMEOUT = 180000;

    /**
     * This is the current reconnect wait in milliseconds. It starts at 2000 and is capped by
     * MAX_RETRY_DELAY.
     */
    private int retryDelay = 2000;
    /**
     * Cap for retryDelay; with the start of 2000 and doubling, waits run 2000, 4000, 8000, then
     * 16000.
     */
    private static final int MAX_RETRY_DELAY = 16000;
    /**
     * True from the moment connect() starts a new socket until onOpen, or until connect() finds
     * one already open; while it is true a second connect() call is queued in syncCallbacks
     * instead of opening another socket.
     */
    private boolean connecting = false;
    /**
     * Next header sequence number; loginWithSign, watch, rewatch, unwatch and unwatchAll each put
     * the current value in the header and then increment it, and disconnect() resets it to 0.
     * Heartbeat frames carry no seqId.
     */
    public int seqId = 0;
    /**
     * True between onOpen and the next onClose, onError or disconnect(); it decides whether watch
     * and unwatch send a frame and whether a heartbeat timeout closes the client.
     */
    private boolean isConnect = false;

    /**
     * Set by disconnect() so that the close it causes does not schedule a reconnect; init() clears
     * it for each new attempt.
     */
    private boolean disconnect = false;

    /**
     * Set only by MSG_REWATCHING just before it calls connect(), so that call skips the network
     * check and the duplicate-connect guard and always builds a fresh client; connect() clears it
     * again at its end.
     */
    private boolean reConnect = false;

    /**
     * True after an unexpected close or error until the next onOpen; while it is set, watch
     * accepts tables even though the socket is down, and a plain connect() reports success without
     * opening anything.
     */
    private boolean isReWatching = false;

    /**
     * Subscriptions to resend after every reconnect; watch appends, unwatch removes equal entries,
     * and unwatchAll and disconnect() empty it.
     */
    public List<ACPushTable> pushTables;
    /**
     * Callbacks for pending watch and rewatch frames, keyed by the seqId the frame was sent with;
     * entries stay until disconnect() clears the map.
     */
    Map<Integer, VoidCallback> watchCallbacks;
    Map<Integer, VoidCallback> unwatchCallbacks;
    /**
     * Single listener for "data" pushes, replaced by onReceive and set to null by disconnect().
     */
    PayloadCallback<ACPushReceive> receiver;
    /**
     * Told onConnect from onOpen and onDisconnect from onClose and onError, all on the socket
     * thread.
     */
    StatusEvent statusEvent;

    /**
     * Replaced by init() on each connect attempt and set to null by disconnect().
     */
    WebSocketClient client;

    public ACPushManager() {
        super();
        watchCallbacks = new HashMap<Integer, VoidCallback>();
        unwatchCallbacks = new HashMap<Integer, VoidCallback>();
        pushTables = new ArrayList<ACPushTable>();
    }

    /**
     * Caller of the connect attempt now in progress; it is completed by the login reply or by
     * MSG_CONNECT_ERROR and then set to null, so each caller hears at most once.
     */
    VoidCallback connectCallback;
    /**
     * Callers who asked to connect while another attempt was running; created on first use and all
     * told success, then emptied, when a login succeeds.
     */
    List<VoidCallback> syncCallbacks;

    /**
     * Bound to the main looper, so the socket callbacks, which run on the library's own thread,
     * only post messages here, and all replies, login, reconnects and heartbeats are handled one
     * at a time on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted when a token refresh fails in onOpen or after a login reply; the pending
                // caller hears the error and disconnect() tears everything down, which also
                // prevents the automatic reconnect.
                case MSG_CONNECT_ERROR:
                    if (connectCallback != null) {
                        connectCallback.error((ACException) msg.obj);
                    }
                    connectCallback = null;
                    disconnect();
                    break;
                // Reached once the socket is open and the token check in onOpen has passed, or
                // after a token refresh for a rejected login; both paths resend the login.
                case MSG_CONNECT_SUCCESS:
                    LogUtil.d(TAG, "onConnect");
                    loginWithSign();
                    break;
                case MSG_DATA:
                    // Both onMessage overloads post the frame as bytes, so text and binary frames
                    // are parsed the same way here.
                    byte[] message = (byte[]) msg.obj;
                    ACObject resp = new ACObject();
                    try {
                        ACObjectMarshaller.unmarshal(resp, message);
                    } catch (IOException e) {
                        // A frame that can't be read is dropped.
                        LogUtil.d(TAG, "unreadable frame:" + e.getMessage());
                        break;
                    }
                    // Every reply carries name, errCode, errMsg, errDesc and seqId; a name
                    // matching no case below is ignored.
                    String name = resp.getString("name");
                    long errCode = resp.getLong("errCode");
                    String errMsg = resp.getString("errMsg");
                    String errDesc = resp.getString("errDesc");
                    long seqId = resp.getLong("seqId");
                    switch (name) {
                        case "loginWithSign":
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":loginWithSign success");
                                if (connectCallback != null) {
                                    connectCallback.success();
                                }
                                connectCallback = null;
                                // Queued callers are told only here, on success; a failed login
                                // completes connectCallback alone.
                                if (syncCallbacks != null && syncCallbacks.size() > 0) {
                                    for (VoidCallback callback : syncCallbacks) {
                                        callback.success();
                                    }
                                    syncCallbacks.clear();
                                }
                                // The login time is the heartbeat baseline; the first
                                // MSG_HEARTBEAT check runs HEARTBEAT_PERIOD later and compares
                                // against it.
                                timestamp = System.currentTimeMillis();
                                handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD);
                            } else {
                                // For error code 3515 the token is refreshed on a new thread,
                                // because the handler runs on the main looper. connectCallback
                                // stays pending: a refreshed token logs in again, and only a failed
                                // refresh reaches the caller, through MSG_CONNECT_ERROR.
                                if (errCode == 3515) {
                                    LogUtil.d(TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LogUtil.d(TAG, "updateAccessToken");
                                                AC.accountMgr().updateAccessToken();
                                                handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                                            } catch (ACException e1) {
                                                handler.obtainMessage(MSG_CONNECT_ERROR, e1).sendToTarget();
                                            }
                                        }
                                    }).start();
                                } else {
                                    // Any other login error is final: the caller hears it and
                                    // disconnect() stops further reconnect attempts.
                                    LogUtil.d(TAG, seqId + ":loginWithSign failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                    if (connectCallback != null) {
                                        connectCallback.error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                    connectCallback = null;
                                    disconnect();
                                }
                            }
                            break;
                        case "watch":
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":watch success");
                                // The reply's seqId is matched against the stored keys, for
                                // example a watch sent with seqId 4 completes the callback stored
                                // under 4; the entry itself is left in the map.
                                for (int key : watchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        watchCallbacks.get(key).success();
                                    }
                                }
                            } else {
                                LogUtil.d(TAG, seqId + ":watch failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                for (int key : watchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        watchCallbacks.get(key).error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                }
                            }
                            break;
                        case "unwatch":
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":unwatch success");
                                // Matched the same way as watch replies, against callbacks stored
                                // by unwatch.
                                for (int key : unwatchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        unwatchCallbacks.get(key).success();
                                    }
                                }
                            } else {
                                LogUtil.d(TAG, seqId + ":unwatch failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                for (int key : unwatchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        unwatchCallbacks.get(key).error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                }
                            }
                            break;
                        case "rewatch":
                            // 这个接口通知app，调用rewatch接口重新订阅
                            LogUtil.d(TAG, seqId + ":cloud call me to rewatch");
                            // Each stored table is sent again as a "watch" frame with a fresh
                            // seqId; the outcome is only logged, and holding lock keeps the list
                            // from changing during the loop.
                            synchronized (lock) {
                                for (ACPushTable pushTable : pushTables) {
                                    rewatch(pushTable, new VoidCallback() {
                                        @Override
                                        public void success() {
                                            LogUtil.d(TAG, "rewatch success");
                                        }

                                        @Override
                                        public void error(ACException exception) {
                                            LogUtil.d(TAG, "rewatch failed:" + exception.toString());
                                        }
                                    });
                                }
                            }
                            break;
                        case "data":
                            //收到数据
                            ACObject payload = resp.getACObject("payload");
                            LogUtil.d(TAG, "receive:\n" + resp.toString());
                            String className = payload.getString("className");
                            int opType = payload.getInt("opType");
                            ACObject data = payload.getACObject("data");
                            AC.sEventManager.track(new ReceiveEvent(className, opType, data.toString()));
                            if (receiver != null) {
                                receiver.success(new ACPushReceive(className, opType, data));
                            }
                            break;
                        case "heartbeat":
                            LogUtil.d(TAG, "receive heartbeat");
                            // Refreshing the timestamp is what keeps the MSG_HEARTBEAT check from
                            // closing the socket.
                            timestamp = System.currentTimeMillis();
                            break;
                    }
                    break;
                case MSG_REWATCHING:
                    LogUtil.d(TAG, "rewatching");
                    // Forces connect() past its network and duplicate checks so it builds a new
                    // client; connect() clears the flag again.
                    reConnect = true;
                    // When a caller's connect is still pending, the reconnect completes that
                    // caller and the stored tables are not resent on this path; otherwise the
                    // callback below resends every stored table once login succeeds.
                    if (connectCallback != null) {
                        connect(connectCallback);
                    } else {
                        connect(new VoidCallback() {
                            @Override
                            public void success() {
                                synchronized (lock) {
                                    for (ACPushTable pushTable : pushTables) {
                                        rewatch(pushTable, new VoidCallback() {
                                            @Override
                                            public void success() {
                                                LogUtil.d(TAG, "rewatch success");
                                            }

                                            @Override
                                            public void error(ACException exception) {
                                                LogUtil.d(TAG, "rewatch failed:" + exception.toString());
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void error(ACException exception) {
                                LogUtil.d(TAG, "connect failed:" + exception.toString());
                            }
                        });
                    }
                    break;
                case MSG_HEARTBEAT:
                    // With login at t=0, the check at 120000 sees a gap below 180000, sends a
                    // heartbeat and reschedules; if no heartbeat reply arrives, the check at
                    // 240000 sees 240000 and closes the client, after which onClose schedules a
                    // reconnect. This chain is not rescheduled after a timeout; the next
                    // successful login starts a new one.
                    if (System.currentTimeMillis() - timestamp >= HEARTBEAT_TIMEOUT) {
                        LogUtil.d(TAG, "no receive heartbeat, close client[" + isConnect + "] to reconnect...");
                        if (isConnect) {
                            client.close();
                        }
                    } else {
                        heartbeat();
                        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD);
                    }
                    break;
            }
        }
    };

    @Override
    public synchronized void connect(VoidCallback callback) {
        VoidEventCallback voidCallback = new VoidEventCallback(new ConnectEvent(), callback);
        if (!AC.accountMgr().isLogin()) {
            if (voidCallback != null) {
                voidCallback.error(new ACException(ACException.NO_LOGIN, "no login"));
            }
            return;
        }
        // A reconnect skips the network check so a retry is still attempted, and a failure only
        // leads to another wait in onClose or onError.
        if (!reConnect && !ACUtils.isNetworkConnected()) {
            if (voidCallback != null) {
                voidCallback.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
            }
            return;
        }
        //防止重复连接
        if (connecting && !reConnect) {
            // A duplicate caller is not told anything now; it is answered only if the running
            // attempt logs in successfully.
            LogUtil.d(TAG, "socket now is connecting, wait until socket connected");
            if (syncCallbacks == null) {
                syncCallbacks = new ArrayList<VoidCallback>();
            }
            if (voidCallback != null) {
                syncCallbacks.add(voidCallback);
            }
            return;
        }
        connecting = true;
        LogUtil.d(TAG, "isConnect:" + isConnect + " isRewatching:" + isReWatching + " reconnect:" + reConnect);
        // isReWatching counts as connected here because MSG_REWATCHING will reconnect on its own;
        // only that reconnect, with reConnect set, opens a new socket in this branch.
        if (isConnect || isReWatching) {
            if (reConnect) {
                LogUtil.d(TAG, "connecting");
                init();
                // The library opens the socket on its own thread, so onOpen runs later and
                // connectCallback is set before any reply can arrive on the handler.
                client.connect();
                connectCallback = voidCallback;
            } else {
                LogUtil.d(TAG, "socket has been connected, return");
                connecting = false;
                if (voidCallback != null) {
                    voidCallback.success();
                }
            }
        } else {
            LogUtil.d(TAG, "connecting");
            init();
            client.connect();
            connectCallback = voidCallback;
        }
        // Clears the flag for the next caller; the early returns above leave it as it was.
        reConnect = false;
    }

    /**
     * 初始化连接
     */
    private void init() {
        try {
            // A new attempt re-enables automatic reconnects that disconnect() had turned off.
            disconnect = false;
            LogUtil.d(TAG, ACConfiguration.getAppGatewayAddr());
            // Draft_17 selects the library's RFC 6455 handshake; the address comes from
            // ACConfiguration on every attempt.
            client = new WebSocketClient(new URI(ACConfiguration.getAppGatewayAddr()), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    LogUtil.d(TAG, "onOpen");
                    if (statusEvent != null) {
                        statusEvent.onConnect();
                    }
                    // A successful open resets the backoff and marks the socket live before the
                    // login frame is sent.
                    retryDelay = 2000;
                    connecting = false;
                    isConnect = true;
                    isReWatching = false;
                    try {
                        // The token is refreshed when it expires within the next 5 seconds but the
                        // refresh token is still valid then; for example with now at 1000000,
                        // current is 1005000, so a token expiring at 1003000 and a refresh token
                        // at 2000000 cause a refresh. A stored expiry of 0 skips the refresh, and
                        // it runs here on the socket thread rather than on the main thread.
                        long current = System.currentTimeMillis() + 1000 * 5;
                        long tokenExpire = PreferencesUtils.getLong(AC.context, "galbetia_private_token_expire", 0);
                        long refreshTokenExpire = PreferencesUtils.getLong(AC.context, "galbetia_private_fefresh_token_expire", 0);
                        if (tokenExpire != 0 && tokenExpire < current && refreshTokenExpire > current) {
                            AC.accountMgr().updateAccessToken();
                        }
                        handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                    } catch (ACException exception) {
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_CONNECT_ERROR;
                        msg.obj = exception;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onMessage(final String message) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DATA;
                    // String.getBytes() encodes with the platform default charset before the frame
                    // is unmarshalled on the main thread.
                    msg.obj = message.getBytes();
                    handler.sendMessage(msg);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DATA;
                    msg.obj = bytes.array();
                    handler.sendMessage(msg);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    LogUtil.d(TAG, "onClose:" + reason);
                    if (statusEvent != null) {
                        statusEvent.onDisconnect();
                    }
                    if (isConnect) {
                        // A DisconnectEvent is tracked only if the socket had been open; it
                        // carries no error only for a normal closure code 1000 started locally,
                        // and INTERNAL_ERROR otherwise.
                        boolean ok = code == 1000 && !remote;
                        AC.sEventManager.track(new DisconnectEvent(ok ? null : new ACException(ACException.INTERNAL_ERROR)));
                    }
                    isConnect = false;
                    // A close caused by disconnect() leaves isReWatching false, so watch keeps
                    // rejecting calls until the next connect().
                    if (!disconnect) {
                        isReWatching = true;
                    }
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {

                    }
                    if (!disconnect) {
                        // The wait doubles only while it is below MAX_RETRY_DELAY. After 8000 it
                        // becomes 16000 and stays there until onOpen or disconnect() resets it to
                        // 2000.
                        if (retryDelay < MAX_RETRY_DELAY) {
                            retryDelay = retryDelay * 2;
                        }
                        handler.sendEmptyMessage(MSG_REWATCHING);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    LogUtil.d(TAG, "onError:" + ex.getMessage());
                    if (statusEvent != null) {
                        statusEvent.onDisconnect();
                    }
                    isConnect = false;
                    isReWatching = true;
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {

                    }
                    if (!disconnect) {
                        if (retryDelay < MAX_RETRY_DELAY) {
                            retryDelay = retryDelay * 2;
                        }
                        handler.sendEmptyMessage(MSG_REWATCHING);
                    }
                }
            };
        } catch (URISyntaxException e) {
        }
    }

    /**
     * Sends the signed login frame on the current client; the server's "loginWithSign" reply is
     * handled in MSG_DATA. keepAlive is given in seconds, 120000 / 1000 = 120, and a failed send
     * is dropped without telling connectCallback.
     */
    public void loginWithSign() {
        LogUtil.d(TAG, seqId + ":loginWithSign");
        ACObject msg = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "loginWithSign");
        header.put("type", "json");
        header.put("ver", VERSION);
        // Post-increment: the first login after disconnect() carries 0 and leaves the field at 1.
        header.put("seqId", seqId++);
        ACObject verifySign = new ACObject();

        // A new signature is generated for every frame; userId is read from preferences and is 0
        // when none is stored.
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        ACObject payload = new ACObject();

        payload.put("keepAlive", HEARTBEAT_PERIOD / 1000);
        msg.put("header", header);
        msg.put("verifySign", verifySign);
        msg.put("payload", payload);
        try {
            client.send(ACObjectMarshaller.marshal(msg));
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void watch(ACPushTable pushTable, VoidCallback callback) {
        if (!isConnect && !isReWatching) {
            callback.error(new ACException(ACException.CONNECTED_FIRST, "you should use connect first"));
            return;
        }
        LogUtil.d(TAG, seqId + ":watch" + "---className[" + pushTable.getClassName() + "], primaryKey[" + pushTable.getPrimaryKey().toString() + "]");
        synchronized (lock) {
            pushTables.add(pushTable);
        }
        VoidEventCallback callbackWrapper = new VoidEventCallback(new WatchEvent(pushTable), callback);
        // With no open socket nothing is sent: the stored table is resubscribed after login, and
        // the caller hears success now, as unwatch reports its local removal.
        if (!isConnect) {
            callbackWrapper.success();
            return;
        }
        // For example with seqId 4 the callback is stored under 4, the frame carries 4 and the
        // field becomes 5.
        watchCallbacks.put(seqId, callbackWrapper);
        ACObject msg = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);
        msg.put("header", header);
        ACObject payload = new ACObject();
        payload.put("className", pushTable.getClassName());
        payload.put("primaryKey", pushTable.getPrimaryKey());
        payload.put("opType", pushTable.getOpType());
        msg.put("payload", payload);
        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());
        msg.put("verifySign", verifySign);
        try {
            client.send(ACObjectMarshaller.marshal(msg));
        } catch (Exception e) {
            // Not sent, as while the socket is closing: the caller hears so, and the stored table
            // is still resubscribed after login.
            callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR, e));
        }
    }

    /**
     * Builds the same "watch" frame as watch but neither checks the connection nor adds the table
     * to pushTables, since callers are already walking that list under lock; send failures are
     * ignored.
     */
    public void rewatch(ACPushTable pushTable, VoidCallback callback) {
        LogUtil.d(TAG, seqId + ":rewatch");
        VoidEventCallback callbackWrapper = new VoidEventCallback(new WatchEvent(pushTable), callback);
        watchCallbacks.put(seqId, callbackWrapper);
        ACObject msg = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);
        msg.put("header", header);
        ACObject payload = new ACObject();
        payload.put("className", pushTable.getClassName());
        payload.put("primaryKey", pushTable.getPrimaryKey());
        payload.put("opType", pushTable.getOpType());
        msg.put("payload", payload);
        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());
        msg.put("verifySign", verifySign);
        try {
            client.send(ACObjectMarshaller.marshal(msg));
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void unwatch(ACPushTable pushTable, VoidCallback callback) {
        // All entries equal to pushTable are removed, under lock as in the rewatch loops. i--
        // keeps the index on the element that shifted into the removed slot.
        synchronized (lock) {
            for (int i = 0; i < pushTables.size(); i++) {
                ACPushTable table = pushTables.get(i);
                if (table.equals(pushTable)) {
                    LogUtil.d(TAG, "remove className[" + pushTable.getClassName() + "], payload[" + pushTable.getPrimaryKey().toString() + "]");
                    pushTables.remove(table);
                    i--;
                }
            }
        }
        if (!ACUtils.isNetworkConnected() || !isConnect) {
            callback.success();
        } else {
            LogUtil.d(TAG, seqId + ":unwatch");
            VoidEventCallback callbackWrapper = new VoidEventCallback(new UnwatchEvent(pushTable), callback);
            unwatchCallbacks.put(seqId, callbackWrapper);
            ACObject msg = new ACObject();
            ACObject header = new ACObject();
            header.put("name", "unwatch");
            header.put("type", "json");
            header.put("ver", VERSION);
            header.put("seqId", seqId++);
            msg.put("header", header);
            ACObject payload = new ACObject();
            payload.put("className", pushTable.getClassName());
            payload.put("primaryKey", pushTable.getPrimaryKey());
            msg.put("payload", payload);
            ACObject verifySign = new ACObject();
            ACSignature signature = new ACHelper().genSignature();
            verifySign.put("domain", AC.majorDomain);
            verifySign.put("userId", PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0));
            verifySign.put("timestamp", signature.getTimestamp());
            verifySign.put("timeout", signature.getTimeout());
            verifySign.put("nonce", signature.getNonce());
            verifySign.put("sign", signature.getSignature());
            msg.put("verifySign", verifySign);
            try {
                client.send(ACObjectMarshaller.marshal(msg));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void unwatchAll() {
        LogUtil.d(TAG, "unwatchAll");
        synchronized (lock) {
            for (ACPushTable pushTable : pushTables) {
                if (!ACUtils.isNetworkConnected() || !isConnect) {
                    break;
                }
                LogUtil.d(TAG, seqId + ":" + "unwatch, remove className[" + pushTable.getClassName() + "], payload[" + pushTable.getPrimaryKey().toString() + "]");
                ACObject msg = new ACObject();
                ACObject header = new ACObject();
                header.put("name", "unwatch");
                header.put("type", "json");
                header.put("ver", VERSION);
                header.put("seqId", seqId++);
                msg.put("header", header);
                ACObject payload = new ACObject();
                payload.put("className", pushTable.getClassName());
                payload.put("primaryKey", pushTable.getPrimaryKey());
                msg.put("payload", payload);
                ACObject verifySign = new ACObject();
                ACSignature signature = new ACHelper().genSignature();
                verifySign.put("domain", AC.majorDomain);
                verifySign.put("userId", PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0));
                verifySign.put("timestamp", signature.getTimestamp());
                verifySign.put("timeout", signature.getTimeout());
                verifySign.put("nonce", signature.getNonce());
                verifySign.put("sign", signature.getSignature());
                msg.put("verifySign", verifySign);
                try {
                    client.send(ACObjectMarshaller.marshal(msg));
                } catch (Exception e) {
                }
            }
            pushTables.clear();
        }
    }

    /**
     * Carries only a header, with no seqId and no signature; the server's "heartbeat" reply
     * refreshes timestamp.
     */
    public void heartbeat() {
        LogUtil.d(TAG, "heartbeat");
        ACObject msg = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "heartbeat");
        header.put("type", "json");
        header.put("ver", VERSION);
        msg.put("header", header);
        try {
            client.send(ACObjectMarshaller.marshal(msg));
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(PayloadCallback<ACPushReceive> callback) {
        this.receiver = callback;
    }

    @Override
    public void disconnect() {
        seqId = 0;
        pushTables.clear();
        watchCallbacks.clear();
        unwatchCallbacks.clear();
        receiver = null;
        disconnect = true;
        reConnect = false;
        if (isConnect) {
            // Tracked only when a socket had been open, with no error since the close was
            // requested.
            AC.sEventManager.track(new DisconnectEvent(null));
        }
        isConnect = false;
        isReWatching = false;
        //恢复重连等待时间的初始值
        retryDelay = 2000;
        if (client != null) {
            client.close();
            client = null;
        }
        timestamp = 0;
    }

    @Override
    public void dispatchStatusEvent(StatusEvent statusEvent) {
        this.statusEvent = statusEvent;
    }

    /**
     * All these events share the "apm_app_push_table" category and differ by action name;
     * ConnectEvent wraps each connect() callback.
     */
    private class ConnectEvent extends ACEvent {
        private ConnectEvent() {
            super("apm_app_push_table", "connect", null);
        }
    }

    private class DisconnectEvent extends ACEvent {
        private DisconnectEvent(ACException exception) {
            super("apm_app_push_table", "disconnect", exception);
        }
    }

    /**
     * Fills the inherited data with the class name, the primary key as text and the description of
     * the op type from ACPushTable.getOpDescription.
     */
    private class WatchEvent extends ACEvent {
        private WatchEvent(ACPushTable pushTable) {
            super("apm_app_push_table", "watch", null);
            try {
                data.put("class_name", pushTable.getClassName());
                data.put("primary_keys", pushTable.getPrimaryKey().toString());
                data.put("operation_type", ACPushTable.getOpDescription(pushTable.getOpType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same fields as WatchEvent, for the table passed to unwatch.
     */
    private class UnwatchEvent extends ACEvent {
        private UnwatchEvent(ACPushTable pushTable) {
            super("apm_app_push_table", "unwatch", null);
            try {
                data.put("class_name", pushTable.getClassName());
                data.put("primary_keys", pushTable.getPrimaryKey().toString());
                data.put("operation_type", ACPushTable.getOpDescription(pushTable.getOpType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Built from a "data" push, with payload as the text form of the pushed data object.
     */
    private class ReceiveEvent extends ACEvent {
        private ReceiveEvent(String className, int opType, String payload) {
            super("apm_app_push_table", "recv", null);
            try {
                data.put("class_name", className);
                data.put("operation_type", ACPushTable.getOpDescription(opType));
                data.put("payload", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
