/*
 * Tests ACTopicManager against a gateway on the shared cloud, with device, custom and class topics
 * feeding three synchronized lists. One long test subscribes, receives, unsubscribes and is
 * refused a device the user has not bound. It then checks recovery after a dropped link, a drop
 * with an expired token, sockets closed normally and a refused heartbeat. Recovery is tracked by
 * counting the loginWithSign messages that reach the gateway, so the count expected at each stage
 * builds on the one before.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ClassData;
import com.bradalin.service.Topic;
import com.bradalin.service.TopicData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStandIn;
import standin.GatewayStandIn;

public class ACTopicManagerTest extends CloudTest {
    private final List<TopicData> deviceData = Collections.synchronizedList(new ArrayList<>());
    private final List<TopicData> customData = Collections.synchronizedList(new ArrayList<>());
    private final List<ClassData> classData = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns once the answer arrives without checking it, so callers can choose get or errorCode.
     */
    private Result<Void> subscribe(ACTopicManager topics, Topic topic) {
        Result<Void> result = new Result<>();
        topics.subscribe(topic, result.voidCallback());
        return result.await();
    }

    @Test
    public void subscribesAndReceivesTopicData() throws Exception {
        long alice = signIn("alice").id;
        String deviceId = String.valueOf(bind(plug, "kitchen").getDeviceId());
        // The gateway is opened after binding, and its address is set before the manager's first
        // subscribe connects.
        GatewayStandIn gateway = GatewayStandIn.open(cloud, 0);
        System.setProperty(ACConfiguration.GATEWAY, gateway.address());
        try {
            ACTopicManager topics = new ACTopicManager();
            topics.setDeviceDataReceiver(deviceData::add);
            topics.setCustomDataReceiver(customData::add);
            topics.setClassDataReceiver(classData::add);
            Topic device = new Topic("plugs", Topic.TYPE_DEVICE, deviceId);
            subscribe(topics, device).get();
            // The first subscribe logs in and only then subscribes, and nothing else reaches the
            // gateway.
            assertEquals("sent once logged in", Arrays.asList("loginWithSign", "subscribe"), gateway.received);
            subscribe(topics, new Topic("plugs", Topic.TYPE_CUSTOM, "news")).get();
            subscribe(topics, new Topic("plugs", Topic.TYPE_CLASS, "light")).get();

            gateway.publish("plugs", "device", deviceId, new JSONObject().put("key", deviceId).put("payload", "on"));
            gateway.publish("plugs", "custom", "news", new JSONObject().put("key", "news").put("payload", "hello"));
            gateway.publish("plugs", "class", "light", new JSONObject().put("className", "light").put("opType", 4));
            // Waiting on the class publication, which was sent last, assumes the device and custom
            // publications were handled before it.
            assertTrue(Result.until(() -> classData.size() == 1));
            assertEquals("on", deviceData.get(0).getPayload());
            assertEquals("plugs", deviceData.get(0).getSubDomain());
            assertEquals("hello", customData.get(0).getPayload());
            assertEquals(4, classData.get(0).getOpType());

            Result<Void> unsubscribed = new Result<>();
            topics.unSubscribe(device, unsubscribed.voidCallback());
            unsubscribed.get();
            // With the device topic gone, only the custom publication arrives; waiting for it
            // gives the device publication time to show up if it were delivered.
            gateway.publish("plugs", "device", deviceId, new JSONObject().put("payload", "off"));
            gateway.publish("plugs", "custom", "news", new JSONObject().put("payload", "again"));
            assertTrue(Result.until(() -> customData.size() == 2));
            assertEquals(1, deviceData.size());

            // The cloud refuses a subscription to a device id the user has not bound.
            assertEquals("not the user's device", CloudStandIn.NO_DEVICE,
                    subscribe(topics, new Topic("plugs", Topic.TYPE_DEVICE, "999")).errorCode());

            // An unsubscribe sent after a drop reconnects with a second login and completes once
            // that login is done.
            gateway.drop();
            Thread.sleep(200);
            Result<Void> whileAway = new Result<>();
            topics.unSubscribe(new Topic("plugs", Topic.TYPE_CUSTOM, "old"), whileAway.voidCallback());
            assertTrue(Result.until(() -> Collections.frequency(gateway.received, "loginWithSign") == 2));
            whileAway.get();
            subscribe(topics, device).get();

            // With the token expired, the reconnect's login is refused, the token is refreshed and
            // the login repeated, which raises the count from 2 to 4.
            cloud.expireAccessToken(alice);
            gateway.drop();
            assertTrue(Result.until(() -> Collections.frequency(gateway.received, "loginWithSign") == 4));
            subscribe(topics, new Topic("plugs", Topic.TYPE_CUSTOM, "after")).get();
            gateway.publish("plugs", "custom", "after", new JSONObject().put("payload", "renewed"));
            assertTrue(Result.until(() -> customData.size() == 3));
            assertEquals("renewed", customData.get(2).getPayload());

            // Closing each socket with code 1000, a normal close, still brings a reconnect and a
            // fifth login.
            for (WebSocket socket : gateway.connections()) {
                socket.close(1000);
            }
            assertTrue(Result.until(() -> Collections.frequency(gateway.received, "loginWithSign") == 5));
            // Answered only once that login is handled, and so its heartbeat is scheduled.
            subscribe(topics, device).get();
            // The heartbeat that runs after 120 s of looper time is refused for the expired token,
            // which costs two more logins, seven in all.
            cloud.expireAccessToken(alice);
            ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
            assertTrue("a refused heartbeat logs in again",
                    Result.until(() -> Collections.frequency(gateway.received, "loginWithSign") == 7));
            subscribe(topics, new Topic("plugs", Topic.TYPE_CUSTOM, "last")).get();
        } finally {
            // Closes the gateway even when an assertion fails.
            gateway.close();
        }
    }
}
