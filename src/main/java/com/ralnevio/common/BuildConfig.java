package com.ralnevio.common;

/**
 * This is an automatically generated class. Do not modify!
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.ralnevio.common";
    public static final String BUILD_TYPE = "release";
}
