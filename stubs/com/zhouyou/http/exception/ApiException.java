/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): the error handed to onError.
 * code is the HTTP status for a reply outside 2xx, -1 for a failed connection or transfer, and -2
 * for a body that could not be parsed into the callback's type.
 */
package com.zhouyou.http.exception;

public class ApiException extends Exception {
    private final int code;

    public ApiException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
