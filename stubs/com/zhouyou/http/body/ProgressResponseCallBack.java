/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): upload progress of a multipart request, called on the
 * thread that writes the request body.
 */
package com.zhouyou.http.body;

public interface ProgressResponseCallBack {
    void onResponseProgress(long bytesWritten, long contentLength, boolean done);
}
