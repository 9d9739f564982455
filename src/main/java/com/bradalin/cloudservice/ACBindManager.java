/*
 * Implements the device binding interface, with cloud requests sent through the inherited sendReq:
 * most public operations check their arguments and the login state, build a named ACMsg request,
 * and turn the reply into the caller's result through an ACMsgListener. Device listings are also
 * written to a preferences cache as index-keyed entries plus a count. The status fallback, the
 * token reset and the local send path read that cache back. A message to a device can go as a
 * cloud request, or over the local network using the shared ACConstant.deviceFinds list; the local
 * path takes its AES key either from the cache or from the physical device id. Bind, unbind,
 * share, owner-change and control calls wrap the user callback together with an inner ACEvent
 * subclass that describes the operation.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACBindMgr;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceSecurityMode;
import com.bradalin.service.ACDeviceUser;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;

/**
 * Most public methods reject bad arguments and a missing login by calling the error callback and
 * returning before any request is built. Cloud traffic goes only through the inherited sendReq,
 * which these constructor arguments configure.
 */
public class ACBindManager extends ACBaseManager implements ACBindMgr {
    public ACBindManager() {
        super("zc-bind", 1, false);
    }

    @Override
    public void listDevices(final PayloadCallback<List<ACUserDevice>> callback) {
        // Listing without status sets no status on the devices and has no cache fallback: the
        // caller's callback goes to sendReq unchanged.
        listDevices(callback, false);
    }

    @Override
    public void listDevicesWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        // Asks the server for each device's status and, for some failures, answers from the cached
        // list instead; see the private listDevices.
        listDevices(callback, true);
    }

    @Override
    public void getDeviceCount(int subDomainId, final PayloadCallback<Integer> callback) {
        // The login check comes before the request is built, so a logged-out caller gets NO_LOGIN
        // and nothing is sent.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(null);
        req.setName("getDeviceCountOfUser");
        // Zero or a negative id leaves subDomainId out of the request, so no sub-domain filter is
        // sent.
        if (subDomainId > 0) {
            req.put("subDomainId", String.valueOf(subDomainId));
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The reply's count field is handed over as an Integer; no cache entry is touched
                // here.
                callback.success(resp.getInt("count"));
            }
        });
    }

    @Override
    public void getDevices(int subDomainId, int offset, int limit, final PayloadCallback<List<ACUserDevice>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("getDevicesOfUserExt");
        if (subDomainId > 0) {
            req.put("subDomainId", String.valueOf(subDomainId));
        }
        // offset and limit are sent exactly as given, with no range check on this side.
        req.put("offset", offset);
        req.put("limit", limit);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // Unlike listDevices, this paged listing always copies the status and never writes
                // the preferences cache. Devices fetched here are therefore invisible to the local
                // send path and to the cache fallback.
                List<ACObject> objects = resp.getList("devices");
                List<ACUserDevice> devices = new ArrayList<>();
                for (ACObject object : objects) {
                    ACUserDevice userDevice = new ACUserDevice(object.getLong("deviceId"),
                            object.getLong("owner"),
                            object.getString("name"),
                            object.getLong("subDomainId"),
                            object.getString("subDomainName"),
                            object.getString("aesKey"),
                            object.getString("physicalDeviceId"));

                    userDevice.setAttributes(object.getACObject("attributes"));
                    userDevice.setProfiles(object.getACObject("profiles"));
                    // The status arrives as a long and is narrowed to int, taken as is without the
                    // local-network adjustment that listDevices applies.
                    userDevice.setStatus((int) object.getLong("status"));
                    devices.add(userDevice);
                }
                callback.success(devices);
            }
        });
    }

    /**
     * Shared body of listDevices and listDevicesWithStatus. withStatus decides whether the server
     * is asked for status and whether errors fall back to the cache.
     */
    private void listDevices(final PayloadCallback<List<ACUserDevice>> callback, final boolean withStatus) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listDevicesExt");
        req.put("status", withStatus);
        // Without status, errors reach the caller's callback directly; with status, a wrapper
        // intercepts them first.
        BaseCallback baseCallback = callback;
        if (withStatus) {
            baseCallback = new BaseCallback() {
                @Override
                public void error(ACException e) {
                    // Error codes from 3000 through 10000 inclusive are passed on to the caller.
                    // Any other code, for example 2001 or 10001, is answered from the cached
                    // device list, so the caller sees success with the last stored devices.
                    if (e.getErrorCode() >= 3000 && e.getErrorCode() <= 10000) {
                        callback.error(e);
                    } else {
                        listDevicesFromCacheWithStatus(callback);
                    }
                }

                @Override
                public void onFinish() {
                    // onFinish is forwarded so the caller still gets its completion notice when
                    // the cache answers in place of an error.
                    callback.onFinish();
                }
            };
        }
        sendReq(req, baseCallback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                List<ACObject> userDevices = resp.getList("devices");
                List<ACUserDevice> devices = new ArrayList<>();
                int deviceNum = userDevices.size();
                // The count is stored before the entries, which are written under indexes 0 to
                // count minus one. Older entries at higher indexes stay in preferences, but every
                // reader in this class stops at the stored count.
                PreferencesUtils.putInt(AC.context, "galbetia_privatedevices_num", deviceNum);
                for (int i = 0; i < deviceNum; i++) {
                    ACObject device = userDevices.get(i);
                    ACUserDevice userDevice = new ACUserDevice(device.getLong("deviceId"),
                            device.getLong("owner"),
                            device.getString("name"),
                            device.getLong("subDomainId"),
                            device.getString("subDomainName"),
                            device.getString("aesKey"),
                            device.getString("physicalDeviceId"));
                    userDevice.setAttributes(device.getACObject("attributes"));
                    userDevice.setProfiles(device.getACObject("profiles"));
                    if (withStatus) {
                        long status = device.getLong("status");
                        // When the device also appears in ACConstant.deviceFinds, the cloud status
                        // is replaced: 0 becomes 2 and any other value becomes 3. For example, a
                        // cloud status of 1 for a device found locally ends as 3, while a device
                        // not found locally keeps its cloud value.
                        if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                            for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                                if (deviceFind.getPhysicalDeviceId().equals(userDevice.getPhysicalDeviceId())) {
                                    status = (status == 0 ? 2 : 3);
                                }
                            }
                        }
                        userDevice.setStatus((int) status);
                    }
                    devices.add(userDevice);
                    // Each device is cached under its position i in the reply. restoreUserDevice,
                    // resetDeviceToken and sendToLocalDevice look entries up by the same indexes.
                    saveUserDevice(userDevice, i);
                }
                callback.success(devices);
            }
        });
    }

    /**
     * Stores the seven constructor fields only. Attributes, profiles and status are not cached, so
     * a device rebuilt by restoreUserDevice lacks them.
     */
    private void saveUserDevice(ACUserDevice acUserDevice, int i) {
        PreferencesUtils.putString(AC.context, "galbetia_privatedevice" + i + "_aesKey", acUserDevice.getAesKey());
        PreferencesUtils.putLong(AC.context, "galbetia_privatedevice" + i + "_deviceId", acUserDevice.getDeviceId());
        PreferencesUtils.putLong(AC.context, "galbetia_privatedevice" + i + "_owner", acUserDevice.getOwner());
        PreferencesUtils.putString(AC.context, "galbetia_privatedevice" + i + "_physicalDeviceId", acUserDevice.getPhysicalDeviceId());
        PreferencesUtils.putLong(AC.context, "galbetia_privatedevice" + i + "_subDomainId", acUserDevice.getSubDomainId());
        PreferencesUtils.putString(AC.context, "galbetia_privatedevice" + i + "_subDomain", acUserDevice.getSubDomain());
        PreferencesUtils.putString(AC.context, "galbetia_privatedevice" + i + "_deviceName", acUserDevice.getName());
    }

    /**
     * Reads back the entry that saveUserDevice wrote at index i. The long fields fall back to 0
     * when their keys are absent; the string fields get whatever PreferencesUtils.getString
     * returns for a missing key.
     */
    private ACUserDevice restoreUserDevice(int i) {
        long deviceId = PreferencesUtils.getLong(AC.context, "galbetia_privatedevice" + i + "_deviceId", 0);
        long owner = PreferencesUtils.getLong(AC.context, "galbetia_privatedevice" + i + "_owner", 0);
        String name = PreferencesUtils.getString(AC.context, "galbetia_privatedevice" + i + "_deviceName");
        long subDomainId = PreferencesUtils.getLong(AC.context, "galbetia_privatedevice" + i + "_subDomainId", 0);
        String subDomain = PreferencesUtils.getString(AC.context, "galbetia_privatedevice" + i + "_subDomain");
        String aesKey = PreferencesUtils.getString(AC.context, "galbetia_privatedevice" + i + "_aesKey");
        String physicalDeviceId = PreferencesUtils.getString(AC.context, "galbetia_privatedevice" + i + "_physicalDeviceId");
        return new ACUserDevice(deviceId, owner, name, subDomainId, subDomain, aesKey, physicalDeviceId);
    }

    /**
     * Rebuilds the list from the cache written by listDevices, so it returns an empty list when no
     * count was ever stored. It is public and is also called by the listDevices error wrapper.
     */
    public void listDevicesFromCacheWithStatus(final PayloadCallback<List<ACUserDevice>> callback) {
        List<ACUserDevice> devices = new ArrayList<>();
        int number = PreferencesUtils.getInt(AC.context, "galbetia_privatedevices_num", 0);
        for (int i = 0; i < number; i++) {
            ACUserDevice userDevice = restoreUserDevice(i);
            if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
                for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                    // Cached devices that appear on the local network are marked 2. The others
                    // keep the status ACUserDevice starts with, since cached entries carry no
                    // cloud status.
                    if (userDevice.getPhysicalDeviceId().equals(deviceFind.getPhysicalDeviceId())) {
                        userDevice.setStatus(2);
                    }

                }
            }
            devices.add(userDevice);
        }
        callback.success(devices);
    }

    @Override
    public boolean isDeviceLocalOnline(String physicalDeviceId) {
        // An empty id returns false at once; a null id throws here at length().
        if (physicalDeviceId.length() <= 0) {
            return false;
        }
        // Online locally means present in ACConstant.deviceFinds with an equal physical device id;
        // no network call is made.
        if (ACConstant.deviceFinds != null && ACConstant.deviceFinds.size() > 0) {
            for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
                if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void listUsers(String subDomain, long deviceId, final PayloadCallback<List<ACDeviceUser>> callback) {
        // The deviceId check runs before the login check, so a logged-out caller passing 0 gets
        // INVALID_PARAMETERS rather than NO_LOGIN.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("listUsers");
        req.put("deviceId", deviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                List<ACObject> acObjects = resp.getList("users");
                List<ACDeviceUser> acDeviceUsers = new ArrayList<>();
                // Each entry in the users list becomes one ACDeviceUser. The inner deviceId
                // shadows the method parameter and comes from the reply entry.
                for (ACObject binding : acObjects) {
                    long userId = binding.getLong("userId");
                    long deviceId = binding.getLong("deviceId");
                    long userType = binding.getLong("userType");
                    String phone = binding.getString("phone");
                    String email = binding.getString("email");
                    String nickName = binding.getString("nickName");
                    ACObject profile = binding.getACObject("profile");
                    ACDeviceUser deviceUser = new ACDeviceUser(userId,
                            deviceId,
                            userType,
                            phone,
                            email,
                            nickName,
                            profile);
                    acDeviceUsers.add(deviceUser);
                }
                callback.success(acDeviceUsers);
            }
        });
    }

    @Override
    public void bindDevice(String subDomain, String physicalDeviceId, String name, final PayloadCallback<ACUserDevice> callback) {
        // The wrapper is built before validation, so argument and login errors pass through it
        // just as server replies do, together with a BindEvent for this sub-domain and physical
        // id. The deviceId is not known yet and is left null.
        final PayloadEventCallback<ACUserDevice> callbackWrapper = new PayloadEventCallback<>(
                new BindEvent(subDomain, physicalDeviceId, null), callback
        );
        // physicalDeviceId must be non-empty; a null value throws at length().
        if (physicalDeviceId.length() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("bindDevice");
        req.put("physicalDeviceId", physicalDeviceId);
        // A null name leaves the field out of the request; an empty string is still sent.
        if (name != null) {
            req.put("name", name);
        }
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                ACObject device = (ACObject) resp.get("device");
                // A reply without a device object is reported as INTERNAL_ERROR, even though the
                // request itself came back without error.
                if (device == null) {
                    callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR));
                } else {
                    long deviceId = device.getLong("deviceId");
                    long owner = device.getLong("owner");
                    String name = device.getString("name");
                    long subDomainId = device.getLong("subDomainId");
                    String subDomain = device.getString("subDomainName");
                    String aesKey = device.getString("aesKey");
                    String physicalDeviceId = device.getString("physicalDeviceId");
                    // The bound device is built from the reply, not from the arguments, so its
                    // name and sub-domain are the ones the server returned.
                    callbackWrapper.success(new ACUserDevice(deviceId, owner, name, subDomainId, subDomain, aesKey, physicalDeviceId));
                    // A local device search starts only after success has been delivered, with
                    // 1500 as its first argument. Both of its callbacks are empty, so its outcome
                    // never reaches the caller.
                    AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                        @Override
                        public void success(List<ACDeviceFind> deviceFinds) {
                        }

                        @Override
                        public void error(ACException e) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindDeviceWithShareCode(String shareCode, final PayloadCallback<ACUserDevice> callback) {
        // The share-code form of BindEvent carries no sub-domain, device id or physical id, and
        // marks the user type as normal instead of master.
        final PayloadEventCallback<ACUserDevice> callbackWrapper = new PayloadEventCallback<>(
                new BindEvent(shareCode), callback
        );
        if (shareCode.length() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // The request is built with an empty sub-domain; only the share code is put into it.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("bindDeviceWithShareCode");
        req.put("shareCode", shareCode);
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                ACObject device = (ACObject) resp.get("device");
                if (device == null) {
                    callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR));
                } else {
                    long deviceId = device.getLong("deviceId");
                    long owner = device.getLong("owner");
                    String name = device.getString("name");
                    long subDomainId = device.getLong("subDomainId");
                    String subDomain = device.getString("subDomainName");
                    String aesKey = device.getString("aesKey");
                    String physicalDeviceId = device.getString("physicalDeviceId");
                    // Reply handling mirrors bindDevice: the device fields come from the reply,
                    // and a local search runs afterwards with its result ignored.
                    callbackWrapper.success(new ACUserDevice(deviceId, owner, name, subDomainId, subDomain, aesKey, physicalDeviceId));
                    AC.findLocalDevice(1500, new PayloadCallback<List<ACDeviceFind>>() {
                        @Override
                        public void success(List<ACDeviceFind> deviceFinds) {
                        }

                        @Override
                        public void error(ACException e) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bindDeviceWithUser(String subDomain, long deviceId, String account, final VoidCallback callback) {
        final VoidEventCallback callbackWrapper = new VoidEventCallback(
                new ShareEvent(subDomain, deviceId, account), callback
        );
        // A positive deviceId and a non-empty account are both required; a null account throws at
        // length().
        if (deviceId <= 0 || account.length() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("bindDeviceWithUser");
        req.put("deviceId", deviceId);
        req.put("account", account);
        // This sendReq overload takes no listener, so no reply field is read here; completion is
        // left to sendReq and the event wrapper.
        sendReq(req, callbackWrapper);
    }

    @Override
    public void unbindDevice(String subDomain, long deviceId, final VoidCallback callback) {
        // Removing one's own binding is logged with user type normal. unbindDeviceWithUser logs
        // the same unbind event name with user type master and the removed user id.
        final VoidEventCallback callbackWrapper = new VoidEventCallback(
                new UnbindEvent(subDomain, deviceId, "normal"), callback
        );
        if (deviceId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("unbindDevice");
        req.put("deviceId", deviceId);
        sendReq(req, callbackWrapper);
    }

    @Override
    public void unbindDeviceWithUser(String subDomain, long userId, long deviceId, final VoidCallback callback) {
        final VoidEventCallback callbackWrapper = new VoidEventCallback(
                new UnshareEvent(subDomain, deviceId, userId), callback
        );
        if (deviceId <= 0 || userId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("unbindDeviceWithUser");
        req.put("deviceId", deviceId);
        req.put("userId", userId);
        sendReq(req, callbackWrapper);
    }

    @Override
    public void getShareCode(String subDomain, long deviceId, PayloadCallback<String> callback) {
        // A timeout of 0 means the timeout field is left out of the request.
        getShareCode(subDomain, deviceId, 0, callback);
    }

    @Override
    public void getShareCode(String subDomain, long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("getShareCode");
        req.put("deviceId", deviceId);
        // Only a positive timeout is sent; 0 or a negative value omits it.
        if (timeout > 0) {
            req.put("timeout", timeout);
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                String shareCode = resp.getString("shareCode");
                callback.success(shareCode);
            }
        });
    }

    /**
     * Unlike getShareCode, this passes null to getACMsg, not a sub-domain, and always includes the
     * timeout, even when it is 0 or negative.
     */
    @Override
    public void fetchShareCode(long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("fetchDeviceShareCode");
        req.put("deviceId", deviceId);
        req.put("timeout", timeout);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp.getString("shareCode"));
            }
        });
    }

    /**
     * Same request shape as fetchShareCode but under the name refreshDeviceShareCode; the new code
     * is read from the same shareCode field.
     */
    @Override
    public void refreshShareCode(long deviceId, int timeout, final PayloadCallback<String> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("refreshDeviceShareCode");
        req.put("deviceId", deviceId);
        req.put("timeout", timeout);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                callback.success(resp.getString("shareCode"));
            }
        });
    }

    @Override
    public void changeOwner(String subDomain, long deviceId, long userId, final VoidCallback callback) {
        // The ChangeEvent records the target user id under change_to. Because it is built before
        // validation, rejected arguments also pass through the wrapper.
        final VoidEventCallback callbackWrapper = new VoidEventCallback(
                new ChangeEvent(subDomain, deviceId, userId), callback);
        if (deviceId <= 0 || userId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("changeOwner");
        req.put("deviceId", deviceId);
        req.put("userId", userId);
        sendReq(req, callbackWrapper);
    }

    @Override
    public void changeDevice(String subDomain, String physicalDeviceId, long deviceId, VoidCallback callback) {
        // A non-empty physical id and a positive deviceId are both required. Errors go straight to
        // the caller's callback, with no event wrapper.
        if (physicalDeviceId.length() <= 0 || deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("changeDevice");
        req.put("physicalDeviceId", physicalDeviceId);
        req.put("deviceId", deviceId);
        sendReq(req, callback);
    }

    @Override
    public void changeName(String subDomain, long deviceId, String name, VoidCallback callback) {
        // The request is named modifyDevice and carries only deviceId and name. An empty name is
        // rejected; a null name throws at length().
        if (deviceId <= 0 || name.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("modifyDevice");
        req.put("deviceId", deviceId);
        req.put("name", name);
        sendReq(req, callback);
    }

    @Override
    public void isDeviceOnline(String subDomain, long deviceId, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // One identifier is enough: the call fails only when deviceId is not positive and
        // physicalDeviceId is empty. For example, deviceId 0 with physical id "A1" sends just
        // physicalDeviceId, and deviceId 7 with "" sends just deviceId.
        if (deviceId <= 0 && physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("isDeviceOnline");
        if (deviceId > 0) {
            req.put("deviceId", deviceId);
        }
        if (physicalDeviceId.length() > 0) {
            req.put("physicalDeviceId", physicalDeviceId);
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                boolean online = resp.getBoolean("online");
                callback.success(online);
            }
        });
    }

    @Override
    public void isDeviceBound(String subDomain, String physicalDeviceId, final PayloadCallback<Boolean> callback) {
        // The check fails only when both strings are empty. A non-empty sub-domain with an empty
        // physical id still sends a request whose physicalDeviceId is empty.
        if (subDomain.length() <= 0 && physicalDeviceId.length() <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("isDeviceBound");
        req.put("physicalDeviceId", physicalDeviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                boolean isBound = resp.getBoolean("bound");
                callback.success(isBound);
            }
        });
    }

    @Override
    public void resetDeviceToken(String subDomain, long deviceId, final VoidCallback callback) {
        // Rejected only when the sub-domain is empty and deviceId is not positive. Otherwise
        // deviceId is sent as given, even when it is 0.
        if (subDomain.length() <= 0 && deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("updateAccessKey");
        req.put("deviceId", deviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The deviceId read from the reply, not the argument, selects which cache entries
                // are updated.
                long deviceId = resp.getLong("deviceId");
                String aesKey = resp.getString("aesKey");
                // Every cached entry whose deviceId matches gets the new aesKey, so a later
                // dynamic-key send through sendToLocalDevice uses it. With no stored count the
                // default 0 skips the loop.
                int number = PreferencesUtils.getInt(AC.context, "galbetia_privatedevices_num", 0);
                for (int i = 0; i < number; i++) {
                    if (deviceId == PreferencesUtils.getLong(AC.context, "galbetia_privatedevice" + i + "_deviceId", 0)) {
                        PreferencesUtils.putString(AC.context, "galbetia_privatedevice" + i + "_aesKey", aesKey);
                    }
                }
                callback.success();
            }
        });
    }

    @Override
    public void setDeviceProfile(String subDomain, long deviceId, ACObject deviceProfile, VoidCallback callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("setDeviceProfile");
        req.put("deviceId", deviceId);
        // The profile object is put into the request as given; null is not checked here.
        req.put("deviceProfile", deviceProfile);
        sendReq(req, callback);
    }

    @Override
    public void getDeviceProfile(String subDomain, long deviceId, final PayloadCallback<ACObject> callback) {
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }

        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("getDeviceProfile");
        req.put("deviceId", deviceId);
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // The deviceProfile object from the reply is handed over without conversion.
                ACObject deviceProfile = resp.getACObject("deviceProfile");
                callback.success(deviceProfile);
            }
        });
    }

    @Override
    public void sendToDeviceWithOption(String subDomain, final String physicalDeviceId, final ACDeviceMsg msg, int option, final PayloadCallback<ACDeviceMsg> callback) {
        // A null message is rejected before any option is looked at, so the private send paths
        // read msg without a null check of their own.
        if (physicalDeviceId.length() <= 0 || msg == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }

        // 1: local only, 2: cloud only, 4: cloud first then local, otherwise local first then cloud
        if (option == 1) {
            // Local only: the local result or error is passed through unchanged, and the cloud is
            // never tried.
            sendToLocalDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            });
        } else if (option == 2) {
            sendToDevice(subDomain, physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    callback.error(e);
                }
            });
        } else if (option == 4) {
            // Cloud first: a cloud failure triggers a local attempt, and if that also fails the
            // caller gets the cloud error, not the local one.
            sendToDevice(subDomain, physicalDeviceId, msg, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(final ACException ex) {
                    sendToLocalDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                        @Override
                        public void success(ACDeviceMsg deviceMsg) {
                            callback.success(deviceMsg);
                        }

                        @Override
                        public void error(ACException e) {
                            // The outer cloud exception ex is reported; the local exception e is
                            // dropped.
                            callback.error(ex);
                        }
                    });
                }
            });
        } else {
            // Local first: a local failure can fall through to the cloud path with the caller's
            // own callback, so a cloud result or error goes straight to the caller.
            sendToLocalDevice(physicalDeviceId, msg, AC.SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    callback.success(deviceMsg);
                }

                @Override
                public void error(ACException e) {
                    // The cloud attempt runs only when a network connection is reported; otherwise
                    // the local error is final.
                    if (ACUtils.isNetworkConnected()) {
                        sendToDevice(subDomain, physicalDeviceId, msg, callback);
                    } else {
                        callback.error(e);
                    }
                }
            });
        }
    }

    /**
     * Builds the cloud request for a device message. The message code must lie in [64,200), so 64
     * and 199 are accepted while 63 and 200 are rejected.
     */
    private void sendToDevice(String subDomain, String physicalDeviceId, final ACDeviceMsg msg, final PayloadCallback<ACDeviceMsg> callback) {
        final PayloadEventCallback<ACDeviceMsg> callbackWrapper = new PayloadEventCallback<>(
                new ControlEvent(ControlEvent.CLOUD, subDomain, physicalDeviceId, msg), callback
        );
        if (msg.getCode() < 64 || msg.getCode() >= 200) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid code, range should be in [64,200)"));
            return;
        }

        ACMsg req = ACMsg.getACMsg(subDomain);
        req.setName("sendToDevice");
        // The sub-domain goes both into the message envelope through getACMsg and into an explicit
        // subDomain field.
        req.put("subDomain", subDomain);
        req.put("physicalDeviceId", physicalDeviceId);
        req.put("messageCode", msg.getCode());
        if (msg.getDescription() != null) {
            req.put("description", msg.getDescription());
        }
        // The content bytes travel as a stream payload of their exact length; null content sends a
        // null stream with length 0.
        byte[] payload = msg.getContent();
        if (payload != null) {
            req.setStreamPayload(new ByteArrayInputStream(payload), payload.length);
        } else {
            req.setStreamPayload(null, 0);
        }
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                try {
                    // The reply carries the message code as a string. A value that does not parse
                    // as an int, such as an empty string, becomes INTERNAL_ERROR instead of an
                    // exception thrown to the caller.
                    int msgCode = Integer.parseInt(resp.getString("code"));
                    callbackWrapper.success(new ACDeviceMsg(msgCode, resp.getPayload()));
                } catch (NumberFormatException e) {
                    callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR, e.toString()));
                }
            }
        });
    }

    /**
     * Sends a message directly to a device on the local network, choosing the AES key by the
     * device's security mode. It needs Wi-Fi and a non-empty ACConstant.deviceFinds, and fails
     * with ENTRY_EMPTY when the physical id is not among them.
     */
    private void sendToLocalDevice(String physicalDeviceId, final ACDeviceMsg deviceMsg, final int timeout, final PayloadCallback<ACDeviceMsg> callback) {
        final PayloadEventCallback<ACDeviceMsg> callbackWrapper = new PayloadEventCallback<>(
                new ControlEvent(ControlEvent.LOCAL, null, physicalDeviceId, deviceMsg), callback
        );
        if (!ACUtils.isWifiConnected()) {
            callbackWrapper.error(new ACException(ACException.NO_WIFI_CONNECTED, "no wifi connected"));
            return;
        }
        if (ACConstant.deviceFinds == null || ACConstant.deviceFinds.size() == 0) {
            callbackWrapper.error(new ACException(ACException.ENTRY_EMPTY, "device not found on local network"));
            return;
        }

        // Only the first entry with a matching physical id is used; the method returns after
        // handing it to ACDeviceLocalManager.
        for (ACDeviceFind deviceFind : ACConstant.deviceFinds) {
            if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)) {
                String aesKey = null;
                // device security mode: 2 dynamic key, 1 static key, -1 decided by the message
                if ((deviceFind.getSecurityMode() == 2) ||
                        (deviceFind.getSecurityMode() == -1 &&
                                deviceMsg.getSecurityMode() == ACDeviceSecurityMode.DYNAMIC_ENCRYPTED)) {
                    // -1 is the default when no count was ever stored, that is, before any device
                    // list was cached. A stored count of 0 skips the loop and reaches the
                    // bound-device error below.
                    int num = PreferencesUtils.getInt(AC.context, "galbetia_privatedevices_num", -1);
                    if (num == -1) {
                        callbackWrapper.error(new ACException(ACException.INTERNAL_ERROR, "please call listDevice or listDevicesWithStatus first"));
                        return;
                    }
                    // The key comes from the cached entry with the same physical id, as written by
                    // listDevices or updated by resetDeviceToken.
                    for (int i = 0; i < num; i++) {
                        if (physicalDeviceId.equals(PreferencesUtils.getString(AC.context, "galbetia_privatedevice" + i + "_physicalDeviceId"))) {
                            aesKey = PreferencesUtils.getString(AC.context, "galbetia_privatedevice" + i + "_aesKey");
                            break;
                        }
                    }
                    if (aesKey == null) {
                        callbackWrapper.error(new ACException(ACException.ENTRY_EMPTY, "please make sure you have bound this device first"));
                        return;
                    }
                } else if (deviceFind.getSecurityMode() == 1 ||
                        (deviceFind.getSecurityMode() == -1 &&
                                deviceMsg.getSecurityMode() == ACDeviceSecurityMode.STATIC_ENCRYPTED)) {
                    // static key: physical device id left-padded with '0' or cut to 16 chars
                    if (physicalDeviceId.length() < 16) {
                        // For example, a 6-character id "ABC123" gets 10 zeros in front, giving 16
                        // characters; a 20-character id keeps its first 16.
                        aesKey = "0000000000000000".substring(0, 16 - physicalDeviceId.length()) + physicalDeviceId;
                    } else if (physicalDeviceId.length() == 16) {
                        aesKey = physicalDeviceId;
                    } else {
                        aesKey = physicalDeviceId.substring(0, 16);
                    }
                }
                // If the security mode matches neither branch above, aesKey stays null and is
                // passed on as null. lanMode 2 selects the HTTP control path and any other value
                // selects controlDevice; both receive the wrapper, so the control event sees the
                // outcome.
                if (deviceFind.getLanMode() == 2) {
                    ACDeviceLocalManager.controlDeviceByHttp(deviceFind, aesKey, deviceMsg, timeout, callbackWrapper);
                } else {
                    ACDeviceLocalManager.controlDevice(deviceFind, aesKey, deviceMsg, timeout, callbackWrapper);
                }
                return;
            }
        }
        // Reached only when no entry in ACConstant.deviceFinds has this physical id; the id is
        // echoed in the error message.
        callbackWrapper.error(new ACException(ACException.ENTRY_EMPTY, "physicalDeviceId[" + physicalDeviceId + "] not found on local network"));
    }

    /**
     * Describes a bind operation for the event wrapper; the fields assigned here are inherited
     * from ACEvent.
     */
    private class BindEvent extends ACEvent {
        private BindEvent(String subDomain, String physicalDeviceId, Long deviceId) {
            super("apm_app_device_manage", "bind", null);
            try {
                this.subDomain = subDomain;
                this.physicalDeviceId = physicalDeviceId;
                this.deviceId = deviceId;
                // data.put can throw JSONException, which is only printed: the event then lacks
                // this entry, and the bind itself still goes ahead.
                data.put("user_type", "master");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private BindEvent(String shareCode) {
            super("apm_app_device_manage", "bind", null);
            try {
                data.put("user_type", "normal");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The user type comes from the caller; unbindDevice passes normal.
     */
    private class UnbindEvent extends ACEvent {
        private UnbindEvent(String subDomain, Long deviceId, String userType) {
            super("apm_app_device_manage", "unbind", null);
            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", userType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ShareEvent extends ACEvent {
        private ShareEvent(String subDomain, Long deviceId, String account) {
            super("apm_app_device_manage", "share", null);
            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", "master");
                data.put("share_to", account);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class UnshareEvent extends ACEvent {
        private UnshareEvent(String subDomain, long deviceId, Long userId) {
            // Shares the unbind event name with UnbindEvent; the two differ in user_type master
            // and the unbind_uid entry naming the removed user.
            super("apm_app_device_manage", "unbind", null);
            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", "master");
                data.put("unbind_uid", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ChangeEvent extends ACEvent {
        private ChangeEvent(String subDomain, long deviceId, long userId) {
            // Records an owner change, with the new owner's user id stored under change_to.
            super("apm_app_device_manage", "change_owner", null);
            try {
                this.subDomain = subDomain;
                this.deviceId = deviceId;
                data.put("user_type", "master");
                data.put("change_to", userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Describes a device message sent over the cloud or the local network; the event name is one
     * of the two constants below.
     */
    private class ControlEvent extends ACEvent {
        private static final String LOCAL = "LAN";
        private static final String CLOUD = "cloud";

        private ControlEvent(String eventName, String subDomain, String physicalDeviceId, ACDeviceMsg msg) {
            super("apm_app_device_control", eventName, null);
            try {
                this.subDomain = subDomain;
                this.physicalDeviceId = physicalDeviceId;
                data.put("msg_code", msg.getCode());
                // The content is recorded as hex text, for example the bytes 0x01 and 0xAB become
                // "01ab"; null content is recorded as an empty string.
                data.put("value", msg.getContent() == null ? "" : new String(Hex.encodeHex(msg.getContent())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
