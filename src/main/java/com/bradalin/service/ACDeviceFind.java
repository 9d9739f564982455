package com.bradalin.service;

/**
 * A device that answered on the local network. securityMode: 1 static key, 2 dynamic key, -1 the
 * message decides, 0 none. lanMode: 2 controlled by HTTP, otherwise by TCP.
 */
public class ACDeviceFind {
    private final String physicalDeviceId;
    private final String ip;
    private final int port;
    private final int securityMode;
    private final int lanMode;

    public ACDeviceFind(String physicalDeviceId, String ip, int port, int securityMode, int lanMode) {
        this.physicalDeviceId = physicalDeviceId;
        this.ip = ip;
        this.port = port;
        this.securityMode = securityMode;
        this.lanMode = lanMode;
    }

    public String getPhysicalDeviceId() {
        return physicalDeviceId;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public int getSecurityMode() {
        return securityMode;
    }

    public int getLanMode() {
        return lanMode;
    }
}
