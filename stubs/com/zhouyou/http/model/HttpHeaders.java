/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): the header set that EasyHttp adds to requests.
 * Written from the app's callers: put(key, value) with null values dropped, put(headers) to merge.
 */
package com.zhouyou.http.model;

import java.util.LinkedHashMap;

public class HttpHeaders {
    /** Header names to values, in the order they were first put. */
    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            headersMap.put(key, value);
        }
    }

    public void put(HttpHeaders headers) {
        if (headers != null) {
            headersMap.putAll(headers.headersMap);
        }
    }
}
