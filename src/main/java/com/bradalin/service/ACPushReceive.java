package com.bradalin.service;

/**
 * A change to a watched row: its class, the operation and the row.
 */
public class ACPushReceive {
    private final String className;
    private final int opType;
    private final ACObject payload;

    public ACPushReceive(String className, int opType, ACObject payload) {
        this.className = className;
        this.opType = opType;
        this.payload = payload;
    }

    public String getClassName() {
        return className;
    }

    public int getOpType() {
        return opType;
    }

    public ACObject getPayload() {
        return payload;
    }
}
