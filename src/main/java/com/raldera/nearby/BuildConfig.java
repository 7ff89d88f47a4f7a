package com.raldera.nearby;

/**
 * Build-time constants for this application.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.raldera.nearby";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.10.0";

    // Base URL of the relay server.
    public static final String RELAY_BASE_URL = "https://relay.offgrid.example";

    // Short git commit hash of the build.
    public static final String GIT_COMMIT = "7cdbfcab";
}
