package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.List;

public class ACConstant {
    /** The devices the last AC.findLocalDevice found on the local network. */
    public static List<ACDeviceFind> deviceFinds;
}
