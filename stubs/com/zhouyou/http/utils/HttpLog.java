/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): the library's log helper.
 */
package com.zhouyou.http.utils;

import android.util.Log;

public final class HttpLog {
    private HttpLog() {
    }

    public static void i(String message) {
        Log.i("EasyHttp", message);
    }
}
