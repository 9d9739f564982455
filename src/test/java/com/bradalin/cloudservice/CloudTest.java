/*
 * Base class for the cloud tests under Robolectric. Before each test it starts a fresh cloud,
 * registers the plug and the lamp, clears the static local finds and initialises AC against the
 * cloud's address; after each test it stops all three. Subclasses sign in and bind through the
 * shared bindMgr and the helpers here.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACConstant;
import com.bradalin.service.ACUserDevice;

import cn.galbetia.service.BuildConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudStandIn;
import standin.DeviceStandIn;
import standin.SignInStandIn;

/** The cloud stand-in with two devices: a static-key one controlled by TCP, a dynamic-key one by HTTP. */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTest {
    CloudStandIn cloud;
    DeviceStandIn plug;
    DeviceStandIn lamp;
    final ACBindManager bindMgr = new ACBindManager();

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn();
        // Set before AC.init, so the SDK reaches this cloud.
        System.setProperty(ACConfiguration.ROUTER, cloud.address());
        plug = new DeviceStandIn("plug01", 1, 1);
        lamp = new DeviceStandIn("lamp0000000000000002", 2, 2);
        cloud.addDevice(plug);
        cloud.addDevice(lamp);
        // deviceFinds is static, so finds left by an earlier test are cleared.
        ACConstant.deviceFinds = null;
        AC.init(RuntimeEnvironment.getApplication(), BuildConfig.MAJOR_DOMAIN, BuildConfig.MAJOR_DOMAIN_ID);
    }

    @After
    public void stopCloud() throws Exception {
        plug.stop();
        lamp.stop();
        cloud.stop();
    }

    CloudStandIn.User signIn(String account) {
        return SignInStandIn.signIn(cloud, account);
    }

    /** bindDevice looks for local devices for 1.5 s afterwards: waits until that is over. */
    void settle() throws InterruptedException {
        Thread.sleep(2000);
    }

    /**
     * Binds under the plugs subdomain and waits; a refused bind fails the test through Result.get.
     */
    ACUserDevice bind(DeviceStandIn device, String name) {
        Result<ACUserDevice> bound = new Result<>();
        bindMgr.bindDevice("plugs", device.physicalDeviceId, name, bound.callback());
        return bound.get();
    }
}
