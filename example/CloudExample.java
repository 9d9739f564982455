/*
 * Drives the SDK's cloud calls on Robolectric against a local CloudStandIn that holds two devices:
 * it points ROUTER at that cloud, initialises AC, signs a user in, binds both devices, renames
 * one, prints the list with status and sends a message to plug01. Each asynchronous call gets a
 * callback from answer() or done(). That callback fills the shared answer slot, and the following
 * await() spins the main looper until the slot is set. Every call must be followed by its await
 * before the next call starts, because answer() and done() clear the slot when they build the next
 * callback.
 */
package example;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACBindManager;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;

import cn.galbetia.service.BuildConfig;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.SignInStandIn;

/** The device cloud as an app uses it, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CloudExample {
    /**
     * The one result slot shared by every call. It holds null while waiting, then a result,
     * "done", or an ACException.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();

    @Test
    public void run() throws Exception {
        CloudStandIn cloud = new CloudStandIn();
        cloud.addDevice(new DeviceStandIn("plug01", 1, 1));
        cloud.addDevice(new DeviceStandIn("lamp02", 1, 1));
        // This must be set before any call, because ACConfiguration.getRouterAddr reads the
        // property on every request; without it the requests go to the default router.
        System.setProperty(ACConfiguration.ROUTER, cloud.address());

        AC.init(RuntimeEnvironment.getApplication(), BuildConfig.MAJOR_DOMAIN, BuildConfig.MAJOR_DOMAIN_ID);
        SignInStandIn.signIn(cloud, "alice@example.com");
        ACBindManager bindMgr = new ACBindManager();
        bindMgr.bindDevice("plugs", "plug01", "kitchen", this.<ACUserDevice>answer());
        ACUserDevice plug = await();
        bindMgr.bindDevice("plugs", "lamp02", "hall", this.<ACUserDevice>answer());
        await();

        bindMgr.changeName("plugs", plug.getDeviceId(), "porch", done());
        await();
        bindMgr.listDevicesWithStatus(this.<List<ACUserDevice>>answer());
        for (ACUserDevice device : this.<List<ACUserDevice>>await()) {
            System.out.println("device " + device.getDeviceId() + " " + device.getPhysicalDeviceId() + " \"" + device.getName()
                    + "\" status " + device.getStatus());
        }
        // The message is code 68 with the two bytes of "on", and the 2 is the timeout argument.
        // The reply is read back as its code and content.
        bindMgr.sendToDeviceWithOption("plugs", "plug01", new ACDeviceMsg(68, "on".getBytes()), 2, this.<ACDeviceMsg>answer());
        ACDeviceMsg reply = await();
        System.out.println("plug01 answered code " + reply.getCode() + ": " + new String(reply.getContent()));
        cloud.stop();
    }

    private <T> PayloadCallback<T> answer() {
        answer.set(null);
        return new PayloadCallback<T>() {
            @Override
            public void success(T result) {
                answer.set(result);
            }

            @Override
            public void error(ACException e) {
                answer.set(e);
            }
        };
    }

    private VoidCallback done() {
        answer.set(null);
        return new VoidCallback() {
            @Override
            public void success() {
                // A success without a payload still needs a non-null value, or await would never
                // stop.
                answer.set("done");
            }

            @Override
            public void error(ACException e) {
                answer.set(e);
            }
        };
    }

    /** Runs the app's main looper until the answer comes. */
    @SuppressWarnings("unchecked")
    private <T> T await() throws Exception {
        // The SDK posts its callbacks to the main looper, so it has to be idled here or no
        // callback runs. If no callback ever comes, this loop does not end.
        while (answer.get() == null) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        // An error delivered through either callback is rethrown, so a failed step stops the run
        // at that point.
        if (answer.get() instanceof ACException) {
            throw (ACException) answer.get();
        }
        return (T) answer.get();
    }
}
