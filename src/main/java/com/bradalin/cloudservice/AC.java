package com.bradalin.cloudservice;

import android.content.Context;

import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACDeviceFind;

import java.util.List;

/**
 * The SDK's start: AC.init with the app's context, major domain and its id comes before any other
 * call.
 */
public class AC {
    public static final int SEND_TO_LOCAL_DEVICE_DEFAULT_TIMEOUT = 2000;

    public static Context context;
    public static String majorDomain;
    public static long majorDomainId;
    static final ACEventManager sEventManager = new ACEventManager();
    private static ACAccountMgr accountMgr;

    public static void init(Context context, String majorDomain, long majorDomainId) {
        AC.context = context.getApplicationContext();
        AC.majorDomain = majorDomain;
        AC.majorDomainId = majorDomainId;
    }

    public static synchronized ACAccountMgr accountMgr() {
        if (accountMgr == null) {
            accountMgr = new ACAccountManager();
        }
        return accountMgr;
    }

    /** Looks for devices on the local network for timeout ms and keeps them in ACConstant.deviceFinds. */
    public static void findLocalDevice(int timeout, PayloadCallback<List<ACDeviceFind>> callback) {
        ACDeviceLocalManager.findDevices(timeout, callback);
    }
}
