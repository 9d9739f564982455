/*
 * Tests discovery and control over the local network. wifi marks the active network as connected
 * Wi-Fi through Robolectric's shadow, find runs a discovery and waits for it, and send posts
 * request code 70 with a chosen option. Devices are marked offline after discovery, yet their
 * answers still arrive and are recorded as LAN events. The last test steps one by one through the
 * conditions that local control needs.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class LocalControlTest extends CloudTest {

    /**
     * Without a connected Wi-Fi network, local sends fail with NO_WIFI_CONNECTED.
     */
    private void wifi() {
        ConnectivityManager manager = (ConnectivityManager) AC.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The finds are also stored in ACConstant.deviceFinds, and local sends to a device that is not
     * there fail with ENTRY_EMPTY.
     */
    private List<ACDeviceFind> find() {
        Result<List<ACDeviceFind>> found = new Result<>();
        AC.findLocalDevice(500, found.callback());
        return found.get();
    }

    /**
     * Returns once the answer arrives without checking it, so refusals can be read with errorCode.
     */
    private Result<ACDeviceMsg> send(String physicalDeviceId, int option, byte... content) {
        Result<ACDeviceMsg> answer = new Result<>();
        bindMgr.sendToDeviceWithOption("plugs", physicalDeviceId, new ACDeviceMsg(70, content), option, answer.callback());
        return answer.await();
    }

    @Test
    public void findsDevicesOnTheLocalNetwork() throws Exception {
        signIn("alice");
        bind(plug, "kitchen");
        // settle lets the bind's own search end first; then, with the plug offline, only the lamp
        // answers discovery.
        settle();
        plug.online = false;
        List<ACDeviceFind> finds = find();
        assertEquals(1, finds.size());
        assertEquals(ACConstant.deviceFinds, finds);
        assertEquals(2, finds.get(0).getLanMode());
        assertTrue(bindMgr.isDeviceLocalOnline(lamp.physicalDeviceId));
        assertFalse(bindMgr.isDeviceLocalOnline(plug.physicalDeviceId));

        plug.online = true;
        bind(lamp, "hall");
        // The lamp is bound and then taken offline while the plug is back online, which gives the
        // two different statuses below.
        settle();
        lamp.online = false;
        Result<List<ACUserDevice>> listed = new Result<>();
        bindMgr.listDevicesWithStatus(listed.callback());
        assertEquals("online and local", 3, listed.get().get(0).getStatus());
        assertEquals("local only", 2, listed.get().get(1).getStatus());
    }

    @Test
    public void controlsDevicesOnTheLocalNetwork() {
        signIn("alice");
        bind(plug, "kitchen");
        bind(lamp, "hall");
        wifi();
        find();
        // Both devices are offline after discovery, yet request 70 to the plug is answered with 71
        // and updates the plug's state.
        plug.online = false;
        lamp.online = false;
        ACDeviceMsg plugAnswer = send(plug.physicalDeviceId, 1, (byte) 1).get();
        assertEquals(71, plugAnswer.getCode());
        assertArrayEquals(new byte[]{1}, plug.state);

        // Listing caches the lamp's dynamic key, which local control needs.
        Result<List<ACUserDevice>> listed = new Result<>();
        bindMgr.listDevices(listed.callback());
        listed.get();
        ACDeviceMsg lampAnswer = send(lamp.physicalDeviceId, 0, (byte) 7, (byte) 8).get();
        assertArrayEquals(new byte[]{7, 8}, lampAnswer.getContent());
        assertEquals("LAN", AC.sEventManager.events.get(AC.sEventManager.events.size() - 1).name);

        // The lamp gets a key the client does not hold, so it cannot decrypt the request and never
        // answers.
        lamp.dynamicKey = "0123456789abcdef";
        assertEquals("a device that cannot decrypt does not answer",
                ACException.INTERNAL_ERROR, send(lamp.physicalDeviceId, 1, (byte) 0).errorCode());
    }

    @Test
    public void refusesLocalControlItCannotDo() {
        signIn("alice");
        // The checks run in this order: no Wi-Fi, Wi-Fi with nothing found, a found lamp whose key
        // is not cached yet, and an id that discovery did not return.
        assertEquals(ACException.NO_WIFI_CONNECTED, send(plug.physicalDeviceId, 1, (byte) 1).errorCode());
        wifi();
        assertEquals(ACException.ENTRY_EMPTY, send(plug.physicalDeviceId, 1, (byte) 1).errorCode());
        find();
        assertEquals("dynamic key before listDevices cached it",
                ACException.INTERNAL_ERROR, send(lamp.physicalDeviceId, 1, (byte) 1).errorCode());
        assertEquals(ACException.ENTRY_EMPTY, send("nosuchdevice", 1, (byte) 1).errorCode());
    }
}
