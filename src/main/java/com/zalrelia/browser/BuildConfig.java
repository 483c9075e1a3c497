package com.zalrelia.browser;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zalrelia.browser.smautomation";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "smAutomation";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final boolean SM_AUTOMATION_BUILD = true;
}
