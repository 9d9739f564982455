/*
 * Keeps one WebSocket connection to the app gateway, logs in over it, and carries subscribe and
 * unsubscribe frames and pushed data frames. connectInternal opens the socket, and onOpen triggers
 * login. A successful login reply starts the heartbeat loop, sends requests that were parked while
 * not logged in, and notifies connection listeners. Each outgoing frame gets a sequence id and
 * waits in mRequestQueue until a reply with the same id picks its callback. Socket callbacks run
 * on the client's thread, while heartbeats, reconnects and most result delivery run on the main
 * looper, and mState gates each step under the object lock.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ClassData;
import com.bradalin.service.Receiver;
import com.bradalin.service.Topic;
import com.bradalin.service.TopicData;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class ACSocketManager {

    private static final String TAG = "ACSocketManager";

    private static final int NO_ERROR = 0;

    private static final long HEARTBEAT_PERIOD_MS = TimeUnit.MINUTES.toMillis(2); // 2 minutes
    /**
     * Heartbeat frames go out every 120000 ms, and the link counts as dead once no good reply has
     * come for 1.5 times that, which is 180000 ms.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = (long) (HEARTBEAT_PERIOD_MS * 1.5);
    /**
     * Reconnect backoff starts at 2000 ms and doubles up to 16000 ms; reconnect walks this
     * sequence.
     */
    private static final long BASE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2); // 2 seconds
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(16); // 16 seconds

    private static final String FRAME_LOGIN = "loginWithSign";
    private static final String FRAME_HEARTBEAT = "heartbeat";
    private static final String FRAME_SUBSCRIBE = "subscribe";
    private static final String FRAME_UNSUBSCRIBE = "unSubscribe";

    private static final int MSG_HEARTBEAT = 0;

    private static final int MSG_RECONNECT = 1;

    private WebSocketClient mSocketClient;

    private VoidCallback mConnectionCallback;

    /**
     * Delay for the next queued reconnect; it is reset to 0 on open and on disconnect, so the
     * first retry after either runs at once.
     */
    private long mRetryDelay = 0l;

    /**
     * Lifecycle runs Disconnected, Connecting, Connected (socket open), then Logined (login reply
     * with no error); it is only touched through the synchronized setState and getState.
     */
    private State mState = State.Disconnected;

    interface ConnectionListener {
        void onLogin();
    }

    private enum State {
        Connecting, Connected, Disconnected, Logined
    }

    /**
     * Only incremented inside synchronized sendRequest, so each frame from this manager gets a
     * distinct id.
     */
    private int mFrameSeqId = 0;

    /**
     * Sent frames stay here until the reply with their id removes them; the pending map holds
     * subscribe and unsubscribe frames built while not logged in, keyed 0, 1, 2 by insertion
     * count, and is sent and cleared after login.
     */
    private Map<Integer, SocketRequest> mRequestQueue = new ConcurrentHashMap<>();
    private Map<Integer, SocketRequest> mPendingRequestQueue = new ConcurrentHashMap<>();

    /**
     * Main-looper handler that runs the heartbeat and delayed reconnect steps one at a time on the
     * main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HEARTBEAT:
                    // Example: last good reply at t=0 and this check at t=240000 gives 240000 >
                    // 180000, so the link is dropped and retried instead of sending another
                    // heartbeat.
                    if (System.currentTimeMillis() - mLastHeartBeatResponse > HEARTBEAT_TIMEOUT_MS) {
                        setState(State.Disconnected);
                        reconnect();
                    } else {
                        sendRequest(buildRequest(FRAME_HEARTBEAT, null, null, null));
                        // Each tick reschedules itself, so the loop only stops when
                        // resetConnection removes MSG_HEARTBEAT or the timeout branch skips
                        // rescheduling.
                        mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
                    }
                    break;
                case MSG_RECONNECT:
                    // A connect may have started since this message was queued, so only a socket
                    // that is still Disconnected is reopened.
                    if (getState() == State.Disconnected) {
                        connectInternal();
                    }
                    break;
            }
        }
    };

    /**
     * Time of the last good heartbeat or login reply, written on the socket thread and read by the
     * heartbeat check.
     */
    private long mLastHeartBeatResponse;

    private Receiver<ClassData> mClassDataReceiver;
    private Receiver<TopicData> mDeviceDataReceiver;
    private Receiver<TopicData> mCustomDataReceiver;
    private List<ConnectionListener> mConnectionListeners = new ArrayList<ConnectionListener>();

    private String getGatewayAddress() {
        return ACConfiguration.getAppGatewayAddr();
    }

    /**
     * Each frame carries the stored user id (0 when none is saved) and a signature made at build
     * time, so a parked frame keeps the signature it was built with.
     */
    private SocketRequest buildRequest(String api, String subDomain, Object payload, VoidCallback callback) {
        SocketRequest socketRequest = new SocketRequest(api);
        if (subDomain != null) {
            socketRequest.setSubDomain(subDomain);
        }
        long userId = PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0);
        ACSignature signature = new ACHelper().genSignature();
        socketRequest.setSignature(userId, signature);
        socketRequest.setPayload(payload);
        socketRequest.setCallback(callback);
        return socketRequest;
    }

    private synchronized void sendRequest(SocketRequest socketRequest) {
        // The request is registered before it is sent so a quick reply still finds it;
        // synchronized keeps id allocation and registration together.
        int seqId = mFrameSeqId++;
        socketRequest.setSeqId(seqId);
        mRequestQueue.put(seqId, socketRequest);

        String msg = socketRequest.toJson();
        LogUtil.d(TAG, "send request: " + msg);
        mSocketClient.send(msg);
    }

    /**
     * Removes and returns the request for a reply's id, or null when no sent frame has that id.
     */
    private SocketRequest pollRequest(int seqId) {
        SocketRequest socketRequest = mRequestQueue.get(seqId);
        mRequestQueue.remove(seqId);
        return socketRequest;
    }

    /**
     * Does nothing unless the state is Disconnected.
     */
    void tryConnect() {
        if (getState() == State.Disconnected) {
            connectInternal();
        }
    }

    private void connectInternal() {
        // setState returns false when the state is already Connecting, so a second call stops
        // here.
        if (!setState(State.Connecting)) return;

        LogUtil.d(TAG, "connect");
        // close the existing connection if any
        resetConnection();
        // A malformed gateway address ends in disconnect, which reports the error and leaves no
        // retry queued.
        URI serverUri = null;
        try {
            serverUri = new URI(getGatewayAddress());
        } catch (URISyntaxException e) {
            disconnect(e);
            return;
        }

        // These callbacks run on the WebSocket client's own thread, not on the main looper.
        mSocketClient = new WebSocketClient(serverUri, new Draft_17()) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                LogUtil.d(TAG, toString());
                LogUtil.d(TAG, "onOpen: " + handshakedata.getContent());
                setState(State.Connected);
                // A successful open resets backoff so a later drop retries immediately.
                mRetryDelay = 0l;
                login();
            }

            @Override
            public void onMessage(String message) {
                LogUtil.d(TAG, toString());
                LogUtil.d(TAG, "onMessage: " + message);
                handleMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                LogUtil.d(TAG, toString());
                LogUtil.d(TAG, "onClose: code(" + code + ") reason(" + reason + ") remote(" + remote + ")");
                // A close by the server, or one with a code other than 1000, marks the socket
                // Disconnected and schedules a reconnect. Our own normal closes do not.
                if (code != 1000 || remote) { // Normal Closure
                    setState(State.Disconnected);
                    reconnect();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Only an error while the client is still in ordinal 0, the first constant of its
                // ready-state enum, forces Disconnected and a retry.
                final int readyState = getReadyState().ordinal();
                LogUtil.d(TAG, toString());
                LogUtil.d(TAG, "onError: readyState(" + readyState + ") exception(" + ex.getClass() +
                        ") message(" + ex.getMessage() + ")");
                if (readyState == 0) {
                    setState(State.Disconnected);
                    reconnect();
                }
            }
        };
        mSocketClient.connect();
    }

    private void reconnect() {
        // Only one reconnect can be queued at a time. Delay trace across repeated failures: 0,
        // then 2000, 4000, 8000, 16000, and 16000 from then on, since 16000 is not below the cap.
        if (mHandler.hasMessages(MSG_RECONNECT)) return;

        mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, mRetryDelay);
        if (mRetryDelay == 0l) {
            mRetryDelay = BASE_RETRY_DELAY_MS;
        } else if (mRetryDelay < MAX_RETRY_DELAY_MS) {
            mRetryDelay *= 2;
        }
    }

    /**
     * Stops the heartbeat loop, closes the current socket and drops any queued reconnect;
     * connectInternal and disconnect both call it.
     */
    private void resetConnection() {
        mHandler.removeMessages(MSG_HEARTBEAT);
        if (mSocketClient != null) {
            mSocketClient.close();
        }
        mHandler.removeMessages(MSG_RECONNECT);
    }

    private void handleMessage(String message) {
        Gson gson = new Gson();
        final SocketMessage socketMessage = gson.fromJson(message, SocketMessage.class);
        // The reply's sequence id picks the callback of the frame that caused it; an unmatched id
        // yields a null callback.
        SocketRequest socketRequest = pollRequest(socketMessage.getSeqId());
        final BaseCallback callback = socketRequest != null ? socketRequest.getCallback() : null;
        String name = socketMessage.getName();
        final int errCode = socketMessage.getErrCode();
        LogUtil.d(TAG, "handleMessage: name(" + name + ") errCode(" + errCode + ") callback(" + callback + ")");

        switch (name) {
            case FRAME_LOGIN:
                // Login replies are handled directly on the socket thread; login() builds its
                // frame with a null callback.
                handleLogin(socketMessage, (VoidCallback) callback);
                break;
            case FRAME_HEARTBEAT:
                handleHeartbeat(socketMessage);
                break;
            case "classData":
                if (errCode == NO_ERROR) {
                    // The receiver field is read inside the posted runnable, so whichever receiver
                    // is set when it runs gets the data.
                    final ClassData classData = gson.fromJson(socketMessage.getPayload(), ClassData.class);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mClassDataReceiver != null) {
                                mClassDataReceiver.onReceive(classData);
                            }
                        }
                    });
                }
                break;
            case "deviceData":
                if (errCode == NO_ERROR) {
                    final TopicData topicData = gson.fromJson(socketMessage.getPayload(), TopicData.class);
                    // The sub-domain comes from the frame envelope, not from the payload.
                    topicData.setSubDomain(socketMessage.getSubDomain());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDeviceDataReceiver != null) {
                                mDeviceDataReceiver.onReceive(topicData);
                            }
                        }
                    });
                }
                break;
            case "customData":
                if (errCode == NO_ERROR) {
                    final TopicData topicData = gson.fromJson(socketMessage.getPayload(), TopicData.class);
                    topicData.setSubDomain(socketMessage.getSubDomain());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomDataReceiver != null) {
                                mCustomDataReceiver.onReceive(topicData);
                            }
                        }
                    });
                }
                break;
            case FRAME_SUBSCRIBE:
            case FRAME_UNSUBSCRIBE:
            // Subscribe and unsubscribe replies and any other name finish the matched callback on
            // the main looper; a callback that is not a VoidCallback is cast to PayloadCallback
            // and given null.
            default:
                if (callback != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errCode == NO_ERROR) {
                                if (callback instanceof VoidCallback) {
                                    ((VoidCallback) callback).success();
                                } else {
                                    ((PayloadCallback) callback).success(null);
                                }
                            } else {
                                callback.error(socketMessage.getError());
                            }
                        }
                    });
                }
                break;
        }
    }

    private void handleHeartbeat(SocketMessage socketMessage) {
        // A heartbeat reply with an error is treated like a timeout: drop to Disconnected and
        // queue a retry at the current backoff.
        if (socketMessage.getErrCode() == NO_ERROR) {
            mLastHeartBeatResponse = System.currentTimeMillis();
        } else {
            setState(State.Disconnected);
            reconnect();
        }
    }

    private void handleLogin(SocketMessage socketMessage, VoidCallback callback) {
        switch (socketMessage.getErrCode()) {
            case NO_ERROR:
                // State becomes Logined before the flush, so subscribe calls from now on send
                // directly, and the heartbeat baseline is set before the first tick 120000 ms
                // later.
                setState(State.Logined);
                if (callback != null) {
                    callback.success();
                }
                mLastHeartBeatResponse = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
                // subscribe and unSubscribe hold this lock for their state check and queue put, so
                // a request parked before the state changed is sent here.
                synchronized (this) {
                    for (SocketRequest socketRequest : mPendingRequestQueue.values()) {
                        sendRequest(socketRequest);
                    }
                    mPendingRequestQueue.clear();
                }
                // Listeners run on the socket thread after the pending frames have been sent.
                for (ConnectionListener listener : mConnectionListeners) {
                    listener.onLogin();
                }
                break;
            // 3515 triggers an access token update, and a new login with the refreshed token. If
            // the update throws, the connection is dropped and the error is reported.
            case 3515:
                try {
                    LogUtil.d(TAG, "updateAccessToken");
                    AC.accountMgr().updateAccessToken();
                    login();
                } catch (ACException e) {
                    disconnect(e);
                }
                break;
            default:
                // Any other error code ends the connection with no retry, because disconnect
                // removes queued reconnects.
                disconnect(socketMessage.getError());
                break;
        }
    }

    private void login() {
        // Only an open socket that is not yet logged in sends this; the 3515 path relies on the
        // state still being Connected.
        if (getState() != State.Connected) return;

        Map<String, Object> map = new HashMap<>();
        // keepAlive is the heartbeat period in seconds, 120.
        map.put("keepAlive", TimeUnit.MILLISECONDS.toSeconds(HEARTBEAT_PERIOD_MS));
        sendRequest(buildRequest(FRAME_LOGIN, null, map, null));
    }

    private void disconnect(Exception e) {
        // Does nothing when the state is already Disconnected.
        if (!setState(State.Disconnected)) return;

        String detail = e == null ? "exception(null)" :
                "exception(" + e.getClass() + ") message(" + e.getMessage() + ")";
        LogUtil.d(TAG, "disconnect " + detail);
        // Clearing backoff and queued reconnects leaves the manager idle until tryConnect is
        // called again.
        mRetryDelay = 0l;
        resetConnection();

        if (mConnectionCallback != null && e != null) {
            // Errors that are not ACException are wrapped as INTERNAL_ERROR; the callback is
            // cleared afterwards so it fires at most once.
            ACException exception = e instanceof ACException ? (ACException) e : new ACException(ACException.INTERNAL_ERROR, e);
            mConnectionCallback.error(exception);
        }
        mConnectionCallback = null;
    }

    void setClassDataReceiver(Receiver<ClassData> receiver) {
        mClassDataReceiver = receiver;
    }

    void setDeviceDataReceiver(Receiver<TopicData> receiver) {
        mDeviceDataReceiver = receiver;
    }

    void setCustomDataReceiver(Receiver<TopicData> receiver) {
        mCustomDataReceiver = receiver;
    }

    synchronized void subscribe(Topic topic, VoidCallback callback) {
        SocketRequest socketRequest = buildRequest(FRAME_SUBSCRIBE, topic.subDomain, topic, callback);
        if (getState() != State.Logined) {
            // Parked until login; because the map is cleared after each flush, keys count up from
            // 0 again.
            mPendingRequestQueue.put(mPendingRequestQueue.size(), socketRequest);
        } else {
            sendRequest(socketRequest);
        }
    }

    synchronized void unSubscribe(Topic topic, VoidCallback callback) {
        SocketRequest socketRequest = buildRequest(FRAME_UNSUBSCRIBE, topic.subDomain, topic, callback);
        // As with subscribe, this is parked until login when the socket is not logged in.
        if (getState() != State.Logined) {
            mPendingRequestQueue.put(mPendingRequestQueue.size(), socketRequest);
        } else {
            sendRequest(socketRequest);
        }
    }

    boolean isLogined() {
        return getState() == State.Logined;
    }

    /**
     * Returns whether the state actually changed, which lets connectInternal and disconnect ignore
     * repeat calls.
     */
    private synchronized boolean setState(State state) {
        boolean changed = mState != state;
        mState = state;
        return changed;
    }

    private synchronized State getState() {
        return mState;
    }

    /**
     * Listeners are kept for the manager's life and run after each successful login, including
     * logins after a reconnect.
     */
    void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }
}
