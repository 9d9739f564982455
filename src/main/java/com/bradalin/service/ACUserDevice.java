/*
 * Describes one bound device. The identity fields are fixed by the constructor, while attributes,
 * profiles and status stay unset until their setters run. A fresh instance therefore has null
 * attributes and profiles and status 0, which reads as offline.
 */
package com.bradalin.service;

/**
 * A device bound to the user. Status: 0 offline, 1 online in the cloud, 2 found on the local
 * network only, 3 both.
 */
public class ACUserDevice {
    private final long deviceId;
    private final long owner;
    private final String name;
    private final long subDomainId;
    private final String subDomain;
    /**
     * Kept as the text given; this class neither checks nor decodes it.
     */
    private final String aesKey;
    private final String physicalDeviceId;
    private ACObject attributes;
    private ACObject profiles;
    /**
     * Per the class comment 3 is 1 and 2 together, so the value reads as bits: bit 0 is online in
     * the cloud, and bit 1 is found locally.
     */
    private int status;

    public ACUserDevice(long deviceId, long owner, String name, long subDomainId, String subDomain,
                        String aesKey, String physicalDeviceId) {
        this.deviceId = deviceId;
        this.owner = owner;
        this.name = name;
        this.subDomainId = subDomainId;
        this.subDomain = subDomain;
        this.aesKey = aesKey;
        this.physicalDeviceId = physicalDeviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getOwner() {
        return owner;
    }

    public String getName() {
        return name;
    }

    public long getSubDomainId() {
        return subDomainId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getAesKey() {
        return aesKey;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public ACObject getAttributes() {
        return attributes;
    }

    public void setAttributes(ACObject attributes) {
        this.attributes = attributes;
    }

    public ACObject getProfiles() {
        return profiles;
    }

    public void setProfiles(ACObject profiles) {
        this.profiles = profiles;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        // Stores any int without a range check.
        this.status = status;
    }
}
