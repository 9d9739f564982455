/*
 * Holds one command or reply exchanged with a device: a code and byte content fixed at
 * construction, plus a settable description and security mode. getSecurityMode reports
 * NO_ENCRYPTED until setSecurityMode is called.
 */
package com.bradalin.service;

/**
 * A message to or from a device: its code and its content.
 */
public class ACDeviceMsg {
    private final int code;
    private final byte[] content;
    private String description;
    private ACDeviceSecurityMode securityMode = ACDeviceSecurityMode.NO_ENCRYPTED;

    public ACDeviceMsg(int code, byte[] content) {
        this.code = code;
        // The array is kept as passed, not copied, so later changes by the caller show through
        // getContent.
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public byte[] getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ACDeviceSecurityMode getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(ACDeviceSecurityMode securityMode) {
        this.securityMode = securityMode;
    }
}
