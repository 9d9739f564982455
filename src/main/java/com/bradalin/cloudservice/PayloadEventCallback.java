/*
 * Records the event and then forwards success or error to the wrapped callback. The event is
 * tracked only once a result or failure arrives.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * Passes a result on to the caller's callback and tracks the event with it.
 */
class PayloadEventCallback<T> extends PayloadCallback<T> {
    private final ACEvent event;
    private final PayloadCallback<T> callback;

    PayloadEventCallback(ACEvent event, PayloadCallback<T> callback) {
        this.event = event;
        this.callback = callback;
    }

    @Override
    public void success(T result) {
        // The event is tracked before the caller's success runs, so it is kept even if that
        // callback throws.
        AC.sEventManager.track(event);
        callback.success(result);
    }

    @Override
    public void error(ACException e) {
        // The failure is stored on the event before tracking, so the logged line ends with the
        // error.
        event.exception = e;
        AC.sEventManager.track(event);
        callback.error(e);
    }

    @Override
    public void onFinish() {
        callback.onFinish();
    }
}
