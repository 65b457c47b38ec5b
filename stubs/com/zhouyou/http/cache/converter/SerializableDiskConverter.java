/*
 * Stand-in for RxEasyHttp (com.zhouyou.http): the converter the app registers for the response
 * cache. With NO_CACHE, the only CacheMode, nothing is written.
 */
package com.zhouyou.http.cache.converter;

public class SerializableDiskConverter implements IDiskConverter {
}
