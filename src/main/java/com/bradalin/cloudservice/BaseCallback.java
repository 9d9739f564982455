package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Told of a call's failure, and when the call is over.
 */
public abstract class BaseCallback {
    public abstract void error(ACException e);

    public void onFinish() {
    }
}
