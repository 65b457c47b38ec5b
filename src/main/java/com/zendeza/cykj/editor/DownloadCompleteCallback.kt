/*
 * When a download completes, passes the result string to the activity's succeed method, then
 * dismisses the download dialog if one is set.
 */
package com.zendeza.cykj.editor

import android.webkit.ValueCallback

class DownloadCompleteCallback(private val activity: EidtVideoActivity):ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        activity.succeed(value)
        if (activity.downloadDialog != null) {
            activity.downloadDialog!!.dismiss()
        }
    }
}
