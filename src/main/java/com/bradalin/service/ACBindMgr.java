/*
 * Declares the operations for binding, sharing, naming and messaging the user's devices. Every
 * method except isDeviceLocalOnline returns nothing and hands its outcome to a callback.
 * PayloadCallback serves calls that yield a value, and VoidCallback serves calls that only succeed
 * or fail. Most calls name a device by subdomain plus the cloud deviceId. Some name it by the
 * physicalDeviceId, and isDeviceOnline takes both.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;

import java.util.List;

/**
 * Binding, sharing, managing and controlling the user's devices.
 */
public interface ACBindMgr {
    void listDevices(PayloadCallback<List<ACUserDevice>> callback);

    void listDevicesWithStatus(PayloadCallback<List<ACUserDevice>> callback);

    void getDeviceCount(int subDomainId, PayloadCallback<Integer> callback);

    /**
     * Pages through one subdomain's devices, with offset and limit picking the window.
     * getDeviceCount with the same subDomainId gives a count to page against.
     */
    void getDevices(int subDomainId, int offset, int limit, PayloadCallback<List<ACUserDevice>> callback);

    /**
     * The only synchronous query here: the answer is the return value, not a callback, and only
     * the physical id is needed.
     */
    boolean isDeviceLocalOnline(String physicalDeviceId);

    void listUsers(String subDomain, long deviceId, PayloadCallback<List<ACDeviceUser>> callback);

    void bindDevice(String subDomain, String physicalDeviceId, String name, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithShareCode(String shareCode, PayloadCallback<ACUserDevice> callback);

    void bindDeviceWithUser(String subDomain, long deviceId, String account, VoidCallback callback);

    void unbindDevice(String subDomain, long deviceId, VoidCallback callback);

    void unbindDeviceWithUser(String subDomain, long userId, long deviceId, VoidCallback callback);

    void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback);

    /**
     * Same as the three-argument form, but with an explicit timeout.
     */
    void getShareCode(String subDomain, long deviceId, int timeout, PayloadCallback<String> callback);

    /**
     * Unlike getShareCode, this takes no subdomain, only the cloud deviceId and a timeout.
     */
    void fetchShareCode(long deviceId, int timeout, PayloadCallback<String> callback);

    void refreshShareCode(long deviceId, int timeout, PayloadCallback<String> callback);

    void changeOwner(String subDomain, long deviceId, long userId, VoidCallback callback);

    void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback);

    void changeName(String subDomain, long deviceId, String name, VoidCallback callback);

    /**
     * Takes the cloud deviceId and the physical id together, with the answer delivered as a
     * Boolean payload.
     */
    void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void isDeviceBound(String subDomain, String physicalDeviceId, PayloadCallback<Boolean> callback);

    void resetDeviceToken(String subDomain, long deviceId, VoidCallback callback);

    void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, VoidCallback callback);

    void getDeviceProfile(String subDomain, long deviceId, PayloadCallback<ACObject> callback);

    /** option 1: local only, 2: cloud only, 4: cloud first then local, otherwise local first then cloud. */
    void sendToDeviceWithOption(String subDomain, String physicalDeviceId, ACDeviceMsg msg, int option, PayloadCallback<ACDeviceMsg> callback);
}
