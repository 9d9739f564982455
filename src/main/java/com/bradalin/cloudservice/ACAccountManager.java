/*
 * Refreshes the signed-in user's tokens through the zc-account service, version 1 over plain HTTP,
 * reading and writing the values a sign-in stored in the preferences. isLogin guards
 * updateAccessToken, which calls the service synchronously and stores the new tokens and their
 * expiry times.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.PreferencesUtils;

/**
 * The signed-in user as a sign-in left it in the preferences: the user id, the access token and
 * the refresh token with their expiry times (ms).
 */
public class ACAccountManager extends ACBaseManager implements ACAccountMgr {
    public ACAccountManager() {
        super("zc-account", 1, false);
    }

    @Override
    public boolean isLogin() {
        // Both values are needed: a user id of 0 or a missing access token counts as signed out.
        return PreferencesUtils.getLong(AC.context, "galbetia_private_userId", 0) != 0
                && PreferencesUtils.getString(AC.context, "galbetia_private_token") != null;
    }

    @Override
    public void updateAccessToken() throws ACException {
        if (!isLogin()) {
            throw new ACException(ACException.NO_LOGIN, "no login");
        }
        ACMsg req = ACMsg.getACMsg(null);
        req.setName("updateAccessToken");
        req.put("refreshToken", PreferencesUtils.getString(AC.context, "galbetia_private_refresh_token"));
        // call blocks and throws ACException on any failure, so the stored tokens stay unchanged
        // unless the whole answer arrived.
        ACMsg resp = call(req);
        PreferencesUtils.putString(AC.context, "galbetia_private_token", resp.getString("accessToken"));
        PreferencesUtils.putLong(AC.context, "galbetia_private_token_expire", resp.getLong("accessTokenExpire"));
        PreferencesUtils.putLong(AC.context, "galbetia_private_fefresh_token_expire", resp.getLong("refreshTokenExpire"));
    }
}
