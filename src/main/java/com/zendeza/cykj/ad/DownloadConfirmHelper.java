package com.zendeza.cykj.ad;

import com.qq.e.comm.compliance.DownloadConfirmListener;

/**
 * GDT app-download confirmation. USE_CUSTOM_DIALOG is off, so ads keep the SDK's own
 * confirmation and DOWNLOAD_CONFIRM_LISTENER is not installed.
 */
public class DownloadConfirmHelper {

    public static boolean USE_CUSTOM_DIALOG = false;

    public static final DownloadConfirmListener DOWNLOAD_CONFIRM_LISTENER = new DownloadConfirmListener() {
    };
}
