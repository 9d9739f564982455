package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Passes a call's success or failure on to the caller's callback and tracks the event with it.
 */
class VoidEventCallback extends VoidCallback {
    private final ACEvent event;
    private final VoidCallback callback;

    VoidEventCallback(ACEvent event, VoidCallback callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void success() {
        AC.sEventManager.track(event);
        callback.success();
    }

    @Override
    public void error(ACException e) {
        event.exception = e;
        AC.sEventManager.track(event);
        callback.error(e);
    }

    @Override
    public void onFinish() {
        callback.onFinish();
    }
}
