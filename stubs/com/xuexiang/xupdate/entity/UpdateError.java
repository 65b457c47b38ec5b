/*
 * Stand-in for XUpdate (com.xuexiang.xupdate): why an update check or download failed, handed to
 * the OnUpdateFailureListener. The codes are this stand-in's own.
 */
package com.xuexiang.xupdate.entity;

public class UpdateError extends Throwable {
    /** isWifiOnly(true) and the device is not on Wi-Fi. */
    public static final int CHECK_NO_WIFI = 2001;
    /** The update URL could not be fetched. */
    public static final int CHECK_NET_REQUEST = 2002;
    /** The IUpdateParser threw on the reply. */
    public static final int CHECK_PARSE = 2003;
    /** The new APK could not be downloaded. */
    public static final int DOWNLOAD_FAILED = 4000;

    private final int code;

    public UpdateError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
