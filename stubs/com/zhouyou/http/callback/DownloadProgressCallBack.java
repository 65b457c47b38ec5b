/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): download callback, every method called on the
 * Android main thread: onStart, then update as bytes arrive (done=true on the last one), then
 * onComplete with the saved file's path, or onError.
 */
package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

public abstract class DownloadProgressCallBack<T> {
    public abstract void onStart();

    public abstract void update(long bytesRead, long contentLength, boolean done);

    public abstract void onComplete(String path);

    public abstract void onError(ApiException e);
}
