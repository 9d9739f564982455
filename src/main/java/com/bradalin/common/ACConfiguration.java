package com.bradalin.common;

import cn.galbetia.service.BuildConfig;

/**
 * Where the cloud is: the router that serves the HTTP calls and the gateway of the push
 * connections, both host[:port], by default the sandbox. The system properties ROUTER and GATEWAY
 * point them elsewhere.
 */
public class ACConfiguration {
    public static final String ROUTER = "galbetia.router";
    public static final String GATEWAY = "galbetia.gateway";

    public static String getRouterAddr() {
        return System.getProperty(ROUTER, BuildConfig.SANDBOX_ROUTER_HOST);
    }

    public static String getAppGatewayAddr() {
        return "ws://" + System.getProperty(GATEWAY, BuildConfig.SANDBOX_ROUTER_HOST) + "/";
    }
}
