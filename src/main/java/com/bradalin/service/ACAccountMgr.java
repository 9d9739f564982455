package com.bradalin.service;

/**
 * The signed-in user, as a sign-in left it on this device.
 */
public interface ACAccountMgr {
    boolean isLogin();

    /** Gets a new access token with the refresh token and keeps it. */
    void updateAccessToken() throws ACException;
}
