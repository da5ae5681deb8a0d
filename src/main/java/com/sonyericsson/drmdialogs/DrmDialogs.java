package com.sonyericsson.drmdialogs;

/**
 * Represents constants for DRM Dialogs.
 */
public final class DrmDialogs {

    /**
     * An action that can be used with an intent to launch the DRM dialog related to a specific file
     * and the consumption of its rights.
     */
    public static final String ACTION_CONSUME_RIGHTS = "com.sonyericsson.drmdialogs.CONSUME_RIGHTS";
    /**
     * An action that can be used with an intent to launch the DRM dialog related to a specific file
     * and the renewal of its license.
     */
    public static final String ACTION_RENEW_LICENSE = "com.sonyericsson.drmdialogs.RENEW_LICENSE";
    /**
     * Extra used to provide the file path to the <code>Intent</code> used to tell the DRM dialog
     * what file will be used for the consumption of its rights.
     */
    public static final String EXTRA_FILE_PATH = "com.sonyericsson.drmdialogs.EXTRA_FILE_PATH";

    /**
     * Extra used to provide the <code>Bundle</code> containing the consume action for the
     * <code>Intent</code> used to tell the DRM dialog what file will be used for the rights
     * consumption.
     */
    public static final String EXTRA_CONSUME_ACTION =
            "com.sonyericsson.drmdialogs.EXTRA_CONSUME_ACTION";
}
