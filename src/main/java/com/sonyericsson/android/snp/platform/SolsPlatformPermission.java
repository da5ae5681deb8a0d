package com.sonyericsson.android.snp.platform;

/**
 * Permissions to access to SOLS Platform.
 */
public interface SolsPlatformPermission {
    /**
     * Permission to access SOLS Platform.
     */
    static final String PERMISSION = "com.sonyericsson.android.permission.SOLS_PLATFORM_ACCESS";
}
