/*
 * Holds one pushed message for a device or custom topic. Only subDomain has a setter; key and
 * payload stay null unless filled from outside this class's methods.
 */
package com.bradalin.service;

/**
 * Data pushed for a device or custom topic.
 */
public class TopicData {
    private String subDomain;
    private String key;
    private String payload;

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public String getKey() {
        return key;
    }

    public String getPayload() {
        return payload;
    }
}
