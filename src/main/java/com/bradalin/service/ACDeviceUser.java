/*
 * Immutable record of one user's binding to one device, the element type of listUsers results.
 * Every field is set by the constructor and only read afterwards.
 */
package com.bradalin.service;

/**
 * A user bound to a device. userType: 0 the owner, 1 a user the device was shared with.
 */
public class ACDeviceUser {
    private final long userId;
    private final long deviceId;
    /**
     * Held as a long, though the class comment names only 0 and 1.
     */
    private final long userType;
    private final String phone;
    private final String email;
    private final String nickName;
    private final ACObject profile;

    /**
     * No argument is checked, so phone, email, nickName and profile may be null.
     */
    public ACDeviceUser(long userId, long deviceId, long userType, String phone, String email,
                        String nickName, ACObject profile) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.userType = userType;
        this.phone = phone;
        this.email = email;
        this.nickName = nickName;
        this.profile = profile;
    }

    public long getUserId() {
        return userId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public long getUserType() {
        return userType;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getNickName() {
        return nickName;
    }

    public ACObject getProfile() {
        return profile;
    }
}
