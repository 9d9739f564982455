package com.bradalin.service;

/**
 * How a message to a device on the local network is encrypted, when the device leaves it to the
 * message: not at all, with the key the device id gives, or with the key the cloud keeps.
 */
public enum ACDeviceSecurityMode {
    NO_ENCRYPTED, STATIC_ENCRYPTED, DYNAMIC_ENCRYPTED
}
