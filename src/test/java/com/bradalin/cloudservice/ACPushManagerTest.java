/*
 * Checks ACPushManager against a gateway opened on the shared cloud for each test, whose address
 * goes into a system property before the manager connects. Pushes and connect or disconnect
 * notices land in synchronized lists, which Result.until polls while the callbacks fill them. The
 * tests cover connecting, watching and unwatching rows, heartbeats, a login retried after a token
 * refresh, and watches restored after the gateway asks for them or the connection drops.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.PreferencesUtils;

import java.util.function.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.GatewayStandIn;

public class ACPushManagerTest extends CloudTest {
    private GatewayStandIn gateway;
    /**
     * Each test gets a fresh manager, since JUnit builds a new test instance for every test
     * method.
     */
    private final ACPushManager push = new ACPushManager();
    private final List<ACPushReceive> received = Collections.synchronizedList(new ArrayList<>());
    private final List<String> status = Collections.synchronizedList(new ArrayList<>());
    /**
     * Watches the light table's row with id 1 for updates, so changes to other rows must not be
     * delivered.
     */
    private final ACPushTable light = new ACPushTable("light", new ACObject().put("id", 1), ACPushTable.OPTYPE_UPDATE);

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayStandIn.open(cloud, 0);
        System.setProperty(ACConfiguration.GATEWAY, gateway.address());
        // Both listeners are set before any connect, so the first connect notice is caught.
        push.onReceive(receiver());
        push.dispatchStatusEvent(new ACPushMgr.StatusEvent() {
            @Override
            public void onConnect() {
                status.add("connect");
            }

            @Override
            public void onDisconnect() {
                status.add("disconnect");
            }
        });
    }

    private PayloadCallback<ACPushReceive> receiver() {
        return new PayloadCallback<ACPushReceive>() {
            @Override
            public void success(ACPushReceive result) {
                received.add(result);
            }

            // Receive errors are ignored, because the tests check only what arrives.
            @Override
            public void error(ACException e) {
            }
        };
    }

    @After
    public void stopGateway() throws Exception {
        push.disconnect();
        gateway.close();
    }

    /**
     * Runs one asynchronous call and waits for it; get turns an error into an AssertionError.
     */
    private void call(Consumer<VoidCallback> call) {
        Result<Void> result = new Result<>();
        call.accept(result.voidCallback());
        result.get();
    }

    private void change(int id, boolean on) throws Exception {
        // Reports to the gateway a change of the light row with this id and on flag.
        gateway.rowChanged("light", ACPushTable.OPTYPE_UPDATE, new JSONObject().put("id", id).put("on", on));
    }

    @Test
    public void connectsWatchesAndReceivesChanges() throws Exception {
        signIn("alice");
        call(push::connect);
        assertEquals("connect", status.get(0));
        call(cb -> push.watch(light, cb));
        // Sends a text that is not a valid frame on each connection; the deliveries that follow
        // show it is skipped without breaking the link.
        for (WebSocket socket : gateway.connections()) {
            socket.send("not a frame");
        }
        // Of the three changes only the two on row 1 match the watch, so two arrive, the on=true
        // one first.
        change(1, true);
        change(2, true);
        change(1, false);
        assertTrue(Result.until(() -> received.size() == 2));
        assertEquals("light", received.get(0).getClassName());
        assertEquals(ACPushTable.OPTYPE_UPDATE, received.get(0).getOpType());
        assertTrue(received.get(0).getPayload().getBoolean("on"));
        assertEquals("row 2 is not watched", 1, received.get(1).getPayload().getInt("id"));

        // Advancing the main looper by 120 s runs the scheduled heartbeat.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertTrue(Result.until(() -> gateway.received.contains("heartbeat")));

        // Two unwatch messages must reach the gateway, one for unwatch and one for unwatchAll;
        // after unwatchAll only the fan watch remains, so the light change is dropped and the fan
        // change is the third delivery.
        call(cb -> push.unwatch(light, cb));
        call(cb -> push.watch(light, cb));
        push.unwatchAll();
        call(cb -> push.watch(new ACPushTable("fan", new ACObject().put("id", 1), ACPushTable.OPTYPE_UPDATE), cb));
        assertEquals(2, Collections.frequency(gateway.received, "unwatch"));
        change(1, true);
        gateway.rowChanged("fan", ACPushTable.OPTYPE_UPDATE, new JSONObject().put("id", 1));
        assertTrue(Result.until(() -> received.size() == 3));
        assertEquals("fan", received.get(2).getClassName());

        push.disconnect();
        assertTrue(Result.until(() -> status.contains("disconnect")));
    }

    @Test
    public void refusesWithoutSignInOrConnection() {
        Result<Void> noLogin = new Result<>();
        // No user has signed in yet, so connect is refused.
        push.connect(noLogin.voidCallback());
        assertEquals(ACException.NO_LOGIN, noLogin.errorCode());
        signIn("alice");
        Result<Void> notConnected = new Result<>();
        // Signed in but not connected, so watch is refused.
        push.watch(light, notConnected.voidCallback());
        assertEquals(ACException.CONNECTED_FIRST, notConnected.errorCode());
    }

    @Test
    public void refreshesAnExpiredTokenAndLogsInAgain() {
        long me = signIn("alice").id;
        // The token stored at sign-in, kept to compare after the refresh.
        String token = PreferencesUtils.getString(AC.context, "galbetia_private_token");
        cloud.expireAccessToken(me);
        // Connect still succeeds with the expired token; the stored token must change, and the
        // gateway sees two logins, the refused one and the one after the refresh.
        call(push::connect);
        assertNotEquals(token, PreferencesUtils.getString(AC.context, "galbetia_private_token"));
        assertEquals(2, Collections.frequency(gateway.received, "loginWithSign"));
    }

    @Test
    public void reconnectsAndWatchesAgain() throws Exception {
        signIn("alice");
        call(push::connect);
        call(cb -> push.watch(light, cb));
        // The gateway asks for the watches again, so the light watch is sent a second time.
        gateway.askRewatch();
        assertTrue(Result.until(() -> Collections.frequency(gateway.received, "watch") == 2));

        // After the drop, a short pause lets the disconnect settle; the next watch then reconnects
        // with one new login and resends light as well as adding fan, four watches in all.
        gateway.drop();
        assertTrue(Result.until(() -> status.contains("disconnect")));
        Thread.sleep(200);
        call(cb -> push.watch(new ACPushTable("fan", new ACObject().put("id", 1), ACPushTable.OPTYPE_UPDATE), cb));
        assertTrue(Result.until(() -> Collections.frequency(gateway.received, "watch") == 4));
        assertEquals(2, Collections.frequency(gateway.received, "loginWithSign"));
        // Both the restored light watch and the new fan watch deliver.
        change(1, true);
        gateway.rowChanged("fan", ACPushTable.OPTYPE_UPDATE, new JSONObject().put("id", 1));
        assertTrue(Result.until(() -> received.size() == 2));
    }
}
