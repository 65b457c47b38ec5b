/*
 * Stand-in for Aliyun phone-number auth (com.mobile.auth.gatewayauth): receives each result as a
 * JSON string that TokenRet.fromJson reads.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}
