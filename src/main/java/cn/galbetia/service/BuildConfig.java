package cn.galbetia.service;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.galbetia.service";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "main";
    public static final int VERSION_CODE = 156;
    public static final String VERSION_NAME = "1.5.6";
    public static final String SANDBOX_ROUTER_HOST = "sandbox-router.example";
    public static final String MAJOR_DOMAIN = "demo_ac";
    public static final long MAJOR_DOMAIN_ID = 995L;
}
