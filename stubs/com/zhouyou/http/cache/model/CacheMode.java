/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): response cache modes. The app only asks for
 * NO_CACHE, so that is the only mode, and no response is ever cached.
 */
package com.zhouyou.http.cache.model;

public enum CacheMode {
    NO_CACHE
}
