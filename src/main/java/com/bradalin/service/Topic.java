package com.bradalin.service;

/**
 * What a subscription listens to: the data of one device (type "device"), a custom topic
 * ("custom") or the rows of a data class ("class"), named by key.
 */
public class Topic {
    public static final String TYPE_DEVICE = "device";
    public static final String TYPE_CUSTOM = "custom";
    public static final String TYPE_CLASS = "class";

    public String subDomain;
    public String type;
    public String key;

    public Topic(String subDomain, String type, String key) {
        this.subDomain = subDomain;
        this.type = type;
        this.key = key;
    }
}
