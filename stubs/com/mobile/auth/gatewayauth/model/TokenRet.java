/*
 * Stand-in for Aliyun phone-number auth (com.mobile.auth.gatewayauth): a result as the listener
 * gets it, {"code": ..., "msg": ..., "token": ...}.
 */
package com.mobile.auth.gatewayauth.model;

import com.google.gson.Gson;

public class TokenRet {
    private String code;
    private String msg;
    private String token;

    public static TokenRet fromJson(String json) {
        return new Gson().fromJson(json, TokenRet.class);
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getToken() {
        return token;
    }
}
