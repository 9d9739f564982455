package com.bradalin.cloudservice;

/**
 * Told that a call succeeded.
 */
public abstract class VoidCallback extends BaseCallback {
    public abstract void success();
}
