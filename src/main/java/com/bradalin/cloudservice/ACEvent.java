package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

import org.json.JSONObject;

/**
 * Something the SDK did, kept by AC.sEventManager: its type, its name, the device it concerns,
 * its details in data, and the error it ended with, if any.
 */
class ACEvent {
    final String type;
    final String name;
    final JSONObject data = new JSONObject();
    String subDomain;
    String physicalDeviceId;
    Long deviceId;
    ACException exception;

    ACEvent(String type, String name, ACException exception) {
        this.type = type;
        this.name = name;
        this.exception = exception;
    }

    @Override
    public String toString() {
        return type + "/" + name + " subDomain=" + subDomain + " physicalDeviceId=" + physicalDeviceId
                + " deviceId=" + deviceId + " data=" + data + (exception == null ? "" : " error=" + exception);
    }
}
