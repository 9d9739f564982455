package com.bradalin.service;

/**
 * A change to a row of a subscribed data class.
 */
public class ClassData {
    private String className;
    private int opType;
    private String payload;

    public String getClassName() {
        return className;
    }

    public int getOpType() {
        return opType;
    }

    public String getPayload() {
        return payload;
    }
}
