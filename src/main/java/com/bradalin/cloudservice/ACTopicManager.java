/*
 * Gives each ACTopicManager access to one push connection shared by all of them. Subscribing,
 * unsubscribing and the receivers for class, device and custom data are all handed to that
 * connection.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ClassData;
import com.bradalin.service.Receiver;
import com.bradalin.service.Topic;
import com.bradalin.service.TopicData;

/**
 * Subscriptions to device, custom and class topics through the gateway, over the one
 * ACSocketManager, which connects when the first ACTopicManager is made.
 */
public class ACTopicManager {
    /**
     * Receivers set through any instance replace those set through another, because they all reach
     * the same connection.
     */
    private static ACSocketManager socketManager;

    public ACTopicManager() {
        synchronized (ACTopicManager.class) {
            // Locking on the class ensures that two managers made at once still create only one
            // connection.
            if (socketManager == null) {
                socketManager = new ACSocketManager();
            }
        }
        // This runs on every construction, not only the first.
        socketManager.tryConnect();
    }

    public void subscribe(Topic topic, VoidCallback callback) {
        socketManager.subscribe(topic, callback);
    }

    public void unSubscribe(Topic topic, VoidCallback callback) {
        socketManager.unSubscribe(topic, callback);
    }

    public void setClassDataReceiver(Receiver<ClassData> receiver) {
        socketManager.setClassDataReceiver(receiver);
    }

    public void setDeviceDataReceiver(Receiver<TopicData> receiver) {
        socketManager.setDeviceDataReceiver(receiver);
    }

    public void setCustomDataReceiver(Receiver<TopicData> receiver) {
        socketManager.setCustomDataReceiver(receiver);
    }
}
