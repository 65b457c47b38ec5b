/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): reply callback of GET/POST requests, called on the
 * Android main thread. T is read from the subclass's type argument: String gets the raw body, any
 * other type the body parsed from JSON.
 */
package com.zhouyou.http.callback;

import com.zhouyou.http.exception.ApiException;

public abstract class SimpleCallBack<T> {
    public abstract void onError(ApiException e);

    public abstract void onSuccess(T t);
}
