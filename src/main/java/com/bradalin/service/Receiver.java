package com.bradalin.service;

/**
 * Takes the data pushed for a subscription.
 */
public interface Receiver<T> {
    void onReceive(T data);
}
