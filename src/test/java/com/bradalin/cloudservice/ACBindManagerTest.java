/*
 * Exercises ACBindManager against the cloud and the plug and lamp devices that CloudTest prepares,
 * with each call made through a Result that blocks while the main looper runs. Most tests sign in
 * first, and signIn switches the current user, so the sharing and ownership checks move between
 * accounts from call to call. Several assertions read the newest entry of AC.sEventManager.events,
 * so they also show which calls record an event and which leave the list as it was. The last test
 * stops the cloud and checks that listDevicesWithStatus falls back to cached devices only when the
 * server cannot be reached.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.utils.PreferencesUtils;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.CloudStandIn;

public class ACBindManagerTest extends CloudTest {

    @Test
    public void bindsAndListsDevices() {
        // The signed-in user's id is the owner that each device bound in this session must report.
        long me = signIn("alice").id;
        ACUserDevice plugDevice = bind(plug, "kitchen");
        assertEquals(me, plugDevice.getOwner());
        bind(lamp, "hall");

        Result<List<ACUserDevice>> listed = new Result<>();
        bindMgr.listDevices(listed.callback());
        // Devices come back in binding order: the plug named kitchen first, then the lamp.
        List<ACUserDevice> devices = listed.get();
        assertEquals(2, devices.size());
        assertEquals("kitchen", devices.get(0).getName());
        assertEquals(lamp.physicalDeviceId, devices.get(1).getPhysicalDeviceId());
        // Listing also caches the devices in preferences, and the stored count must equal the two
        // devices just listed.
        assertEquals(2, PreferencesUtils.getInt(AC.context, "galbetia_privatedevices_num", 0));

        Result<Integer> count = new Result<>();
        bindMgr.getDeviceCount(0, count.callback());
        assertEquals(2, (int) count.get());
        Result<List<ACUserDevice>> page = new Result<>();
        // With the arguments 0, 1, 1 the returned page must begin with hall, the second device
        // bound.
        bindMgr.getDevices(0, 1, 1, page.callback());
        assertEquals("hall", page.get().get(0).getName());
        Result<Boolean> bound = new Result<>();
        bindMgr.isDeviceBound("plugs", plug.physicalDeviceId, bound.callback());
        assertTrue(bound.get());

        // The newest event is still the lamp's bind, which shows that listing, counting and the
        // bound check record no event.
        ACEvent event = AC.sEventManager.events.get(AC.sEventManager.events.size() - 1);
        assertEquals("bind", event.name);
        assertEquals(lamp.physicalDeviceId, event.physicalDeviceId);
    }

    @Test
    public void sharesDevicesWithOtherUsers() {
        // Bob and carol sign in once so that their accounts exist before alice, who signs in last,
        // binds and shares the plug.
        signIn("bob");
        signIn("carol");
        long alice = signIn("alice").id;
        long deviceId = bind(plug, "kitchen").getDeviceId();
        Result<String> code = new Result<>();
        bindMgr.getShareCode("plugs", deviceId, code.callback());
        // Waiting here makes sure the code exists before fetchShareCode asks for it, and fetching
        // must hand back that same code rather than a new one.
        code.get();
        Result<String> fetched = new Result<>();
        bindMgr.fetchShareCode(deviceId, 60, fetched.callback());
        assertEquals(code.get(), fetched.get());
        Result<Void> shared = new Result<>();
        // Shares by account name with no code involved, which makes carol the third user.
        bindMgr.bindDeviceWithUser("plugs", deviceId, "carol", shared.voidCallback());
        shared.get();

        // From here the calls run as bob, who joins with the code while the owner stays alice.
        long bob = signIn("bob").id;
        Result<ACUserDevice> byCode = new Result<>();
        bindMgr.bindDeviceWithShareCode(code.get(), byCode.callback());
        assertEquals(alice, byCode.get().getOwner());
        Result<List<ACDeviceUser>> users = new Result<>();
        bindMgr.listUsers("plugs", deviceId, users.callback());
        // Alice, carol and bob make three users.
        assertEquals(3, users.get().size());
        assertEquals(1, users.get().get(1).getUserType());
        Result<String> notOwner = new Result<>();
        // Bob is not the owner, so his refresh is refused.
        bindMgr.refreshShareCode(deviceId, 60, notOwner.callback());
        assertEquals(CloudStandIn.NOT_OWNER, notOwner.errorCode());

        signIn("alice");
        Result<String> refreshed = new Result<>();
        // Back as alice, the refresh succeeds and yields a code different from the first one.
        bindMgr.refreshShareCode(deviceId, 60, refreshed.callback());
        assertNotEquals(code.get(), refreshed.get());
        Result<Void> unshared = new Result<>();
        // Removing bob leaves alice and carol.
        bindMgr.unbindDeviceWithUser("plugs", bob, deviceId, unshared.voidCallback());
        unshared.get();
        Result<List<ACDeviceUser>> left = new Result<>();
        bindMgr.listUsers("plugs", deviceId, left.callback());
        assertEquals(2, left.get().size());

        signIn("bob");
        Result<ACUserDevice> oldCode = new Result<>();
        // The code replaced by the refresh no longer binds, and the refusal is also recorded as
        // the newest event's exception.
        bindMgr.bindDeviceWithShareCode(code.get(), oldCode.callback());
        assertEquals(CloudStandIn.BAD_SHARE_CODE, oldCode.errorCode());
        assertEquals(CloudStandIn.BAD_SHARE_CODE, AC.sEventManager.events.get(AC.sEventManager.events.size() - 1).exception.getErrorCode());
    }

    @Test
    public void managesDevices() {
        // Bob signs in first only to get his id; alice, who signs in after him, binds the plug and
        // later hands it to him.
        long bob = signIn("bob").id;
        signIn("alice");
        long deviceId = bind(plug, "kitchen").getDeviceId();
        Result<List<ACUserDevice>> listed = new Result<>();
        bindMgr.listDevices(listed.callback());
        // The key as listed before the reset, kept to compare with the new one.
        String oldKey = listed.get().get(0).getAesKey();

        Result<Void> renamed = new Result<>();
        bindMgr.changeName("plugs", deviceId, "porch", renamed.voidCallback());
        renamed.get();
        Result<Void> reset = new Result<>();
        bindMgr.resetDeviceToken("plugs", deviceId, reset.voidCallback());
        reset.get();
        // The new key is read from the cached entry of the first device: it must differ from the
        // old key and equal the key the plug now holds.
        String newKey = PreferencesUtils.getString(AC.context, "galbetia_privatedevice0_aesKey");
        assertNotEquals(oldKey, newKey);
        assertEquals(newKey, plug.dynamicKey);
        Result<Void> swapped = new Result<>();
        // Points the same logical deviceId at the lamp's physical id.
        bindMgr.changeDevice("plugs", lamp.physicalDeviceId, deviceId, swapped.voidCallback());
        swapped.get();
        // The plug is online and the lamp is not, so a false answer shows that the id now resolves
        // to the lamp.
        plug.online = true;
        lamp.online = false;
        Result<Boolean> online = new Result<>();
        bindMgr.isDeviceOnline("plugs", deviceId, "", online.callback());
        assertFalse(online.get());
        Result<List<ACUserDevice>> after = new Result<>();
        bindMgr.listDevices(after.callback());
        assertEquals("porch", after.get().get(0).getName());
        assertEquals(lamp.physicalDeviceId, after.get().get(0).getPhysicalDeviceId());

        Result<Void> given = new Result<>();
        // Once ownership passes to bob, alice's unbind removes only her own binding, so bob still
        // lists the device as its owner.
        bindMgr.changeOwner("plugs", deviceId, bob, given.voidCallback());
        given.get();
        Result<Void> gone = new Result<>();
        bindMgr.unbindDevice("plugs", deviceId, gone.voidCallback());
        gone.get();
        signIn("bob");
        Result<List<ACUserDevice>> bobs = new Result<>();
        bindMgr.listDevices(bobs.callback());
        assertEquals(bob, bobs.get().get(0).getOwner());
        // Bob's sign-in and listing record no event, so unbind is still the newest one.
        assertEquals("unbind", AC.sEventManager.events.get(AC.sEventManager.events.size() - 1).name);
    }

    @Test
    public void keepsDeviceProfiles() {
        signIn("alice");
        long deviceId = bind(plug, "kitchen").getDeviceId();
        Result<Void> set = new Result<>();
        // One string field and one integer field, each read back with its own type.
        bindMgr.setDeviceProfile("plugs", deviceId, new ACObject().put("room", "kitchen").put("watts", 1200), set.voidCallback());
        set.get();
        Result<ACObject> profile = new Result<>();
        bindMgr.getDeviceProfile("plugs", deviceId, profile.callback());
        assertEquals("kitchen", profile.get().getString("room"));
        assertEquals(1200, profile.get().getInt("watts"));
    }

    @Test
    public void sendsToDevicesThroughTheCloud() {
        signIn("alice");
        bind(plug, "kitchen");
        Result<ACDeviceMsg> answer = new Result<>();
        // Sent with option 2 through the cloud: request 68 must get answer 69 with its content
        // echoed, and the plug's state must take the byte that was sent.
        bindMgr.sendToDeviceWithOption("plugs", plug.physicalDeviceId, new ACDeviceMsg(68, new byte[]{1}), 2, answer.callback());
        assertEquals(69, answer.get().getCode());
        assertArrayEquals(new byte[]{1}, answer.get().getContent());
        assertArrayEquals(new byte[]{1}, plug.state);
        assertEquals("cloud", AC.sEventManager.events.get(AC.sEventManager.events.size() - 1).name);
        Result<ACDeviceMsg> codeOnly = new Result<>();
        // A message with null content must leave the plug with an empty state and draw answer 73.
        bindMgr.sendToDeviceWithOption("plugs", plug.physicalDeviceId, new ACDeviceMsg(72, null), 2, codeOnly.callback());
        assertEquals(73, codeOnly.get().getCode());
        assertEquals(0, plug.state.length);
        assertEquals("cloud", AC.sEventManager.events.get(AC.sEventManager.events.size() - 1).name);

        Result<ACDeviceMsg> badCode = new Result<>();
        bindMgr.sendToDeviceWithOption("plugs", plug.physicalDeviceId, new ACDeviceMsg(200, new byte[]{0}), 2, badCode.callback());
        assertEquals(ACException.INVALID_PARAMETERS, badCode.errorCode());
        plug.online = false;
        Result<ACDeviceMsg> offline = new Result<>();
        bindMgr.sendToDeviceWithOption("plugs", plug.physicalDeviceId, new ACDeviceMsg(68, new byte[]{0}), 4, offline.callback());
        assertEquals("the cloud's error, after the local try fails", CloudStandIn.DEVICE_OFFLINE, offline.errorCode());
    }

    @Test
    public void refusesCallsWithoutSignInOrWithBadParameters() {
        Result<List<ACUserDevice>> noLogin = new Result<>();
        // No user has signed in yet, so even listing is refused.
        bindMgr.listDevices(noLogin.callback());
        assertEquals(ACException.NO_LOGIN, noLogin.errorCode());
        signIn("alice");
        Result<Void> noDevice = new Result<>();
        // The user is signed in now, so the refusal for device id 0 comes from the parameter check
        // and not from a missing login.
        bindMgr.unbindDevice("plugs", 0, noDevice.voidCallback());
        assertEquals(ACException.INVALID_PARAMETERS, noDevice.errorCode());
        Result<ACUserDevice> unknown = new Result<>();
        // The cloud refuses an unknown physical id with NO_DEVICE, and that error is also recorded
        // as the newest event.
        bindMgr.bindDevice("plugs", "nosuchdevice", null, unknown.callback());
        assertEquals(CloudStandIn.NO_DEVICE, unknown.errorCode());
        assertEquals(CloudStandIn.NO_DEVICE, AC.sEventManager.events.get(AC.sEventManager.events.size() - 1).exception.getErrorCode());
    }

    @Test
    public void listsCachedDevicesWhenTheCloudCannotBeReached() throws Exception {
        long me = signIn("alice").id;
        bind(plug, "kitchen");
        bind(lamp, "hall");
        // Waits until the local search started by the binds is over, so that it cannot refill
        // deviceFinds after the next line clears it.
        settle();
        ACConstant.deviceFinds = null;
        Result<List<ACUserDevice>> online = new Result<>();
        // With the cloud reachable and no local finds, the first device reports status 1.
        bindMgr.listDevicesWithStatus(online.callback());
        assertEquals(1, online.get().get(0).getStatus());

        // An expired token makes the server refuse the listing, and that error must reach the
        // callback instead of the cached devices.
        cloud.expireAccessToken(me);
        Result<List<ACUserDevice>> refused = new Result<>();
        bindMgr.listDevicesWithStatus(refused.callback());
        assertEquals("a server error is not hidden by the cache", CloudStandIn.TOKEN_EXPIRED, refused.errorCode());

        // With the cloud stopped and only the lamp found locally, the cached list comes back with
        // the plug at status 0 and the lamp at status 2.
        cloud.stop();
        ACConstant.deviceFinds = Collections.singletonList(new ACDeviceFind(lamp.physicalDeviceId, "127.0.0.1", 1, 2, 2));
        Result<List<ACUserDevice>> cached = new Result<>();
        bindMgr.listDevicesWithStatus(cached.callback());
        assertEquals("kitchen", cached.get().get(0).getName());
        assertEquals(0, cached.get().get(0).getStatus());
        assertEquals(2, cached.get().get(1).getStatus());
    }
}
