package com.bradalin.cloudservice;

/**
 * Told of a call's result.
 */
public abstract class PayloadCallback<T> extends BaseCallback {
    public abstract void success(T result);
}
