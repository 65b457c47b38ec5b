/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): a GET request made by EasyHttp.get(url).
 */
package com.zhouyou.http;

import okhttp3.Request;

public class GetRequest extends BaseRequest<GetRequest> {
    GetRequest(String url) {
        super(url);
    }

    @Override
    Request build() {
        return EasyHttp.getInstance().newRequest(url, baseUrl, headers).get().build();
    }
}
