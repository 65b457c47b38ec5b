/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): the type of the converter EasyHttp would use to write
 * cached responses to disk. With NO_CACHE, the only CacheMode, nothing is written.
 */
package com.zhouyou.http.cache.converter;

public interface IDiskConverter {
}
