package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

/**
 * Watching rows of data classes through the gateway's push connection.
 */
public interface ACPushMgr {
    void connect(VoidCallback callback);

    void watch(ACPushTable pushTable, VoidCallback callback);

    void unwatch(ACPushTable pushTable, VoidCallback callback);

    void unwatchAll();

    void onReceive(PayloadCallback<ACPushReceive> callback);

    void disconnect();

    void dispatchStatusEvent(StatusEvent statusEvent);

    /** Told when the push connection opens and when it closes. */
    interface StatusEvent {
        void onConnect();

        void onDisconnect();
    }
}
