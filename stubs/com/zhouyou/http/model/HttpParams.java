/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): common request parameters. EasyHttp appends each one
 * to the query of every request URL.
 */
package com.zhouyou.http.model;

import java.util.LinkedHashMap;

public class HttpParams {
    /** Parameter names to values, in the order they were first put. */
    public final LinkedHashMap<String, String> urlParamsMap = new LinkedHashMap<>();
}
