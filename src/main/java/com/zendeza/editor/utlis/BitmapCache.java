/*
 * Process-wide singleton that keeps two in-memory LRU caches keyed by lower-cased strings: one
 * holds Bitmaps and the other holds BitmapDrawables wrapping bitmaps. Both caches measure entries
 * in KB against the same capacity. Every public method except size2 is synchronized on the
 * instance, and getInstance creates the instance lazily under the class lock.
 */
package com.zendeza.editor.utlis;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import java.util.Locale;
import java.util.Map;

public class BitmapCache {

    private static BitmapCache sInstance;

    private LruCache<String, Bitmap> mMemoryCache;

    private LruCache<String, Drawable> mMemoryCache2;

    //单例模式
    private BitmapCache() {
        // 初始化内存缓存
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Capacity is in KB to match sizeOf. For example, a 256 MB heap gives maxMemory 262144 and
        // a cap of 26,214,400 KB, which is 100 times the heap.
        final int cacheSize = maxMemory * 100; // 最大内存(KB)的 100 倍
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Integer division means a bitmap under 1024 bytes counts as 0 KB.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // 返回每个缓存对象的大小
                return bitmap.getByteCount() / 1024;
            }
        };

        mMemoryCache2 = new LruCache<String, Drawable>(cacheSize) {
            // The cast holds because putDrawable, the only writer of this cache, always stores a
            // BitmapDrawable.
            @Override
            protected int sizeOf(String key, Drawable bitmap) {
                // 返回每个缓存对象的大小
                return ((BitmapDrawable) bitmap).getBitmap().getByteCount() / 1024;
            }
        };
    }

    public synchronized static BitmapCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    // 添加 Bitmap 到缓存中
    public synchronized void putBitmap(String key, Bitmap bitmap) {
        // Lower-casing makes keys case-insensitive, so "A.png" and "a.png" share one entry. A null
        // key throws here.
        mMemoryCache.put(key.toLowerCase(Locale.ROOT), bitmap);
    }

    // 添加 Bitmap 到缓存中
    public synchronized void putDrawable(String key, Bitmap bitmap) {
        Drawable drawable = new BitmapDrawable(bitmap);
        mMemoryCache2.put(key.toLowerCase(Locale.ROOT), drawable);
    }

    // Bitmap drawable
    public synchronized Bitmap getDrawableBit(String key) {
        // Returns null on a miss; otherwise returns the bitmap wrapped by the stored drawable.
        BitmapDrawable drawable = (BitmapDrawable) mMemoryCache2.get(key.toLowerCase(Locale.ROOT));
        return drawable == null ? null : drawable.getBitmap();
    }

    // 从缓存中获取 Bitmap
    public synchronized Bitmap getBitmap(String key) {
        return mMemoryCache.get(key.toLowerCase(Locale.ROOT));
    }

    // 从缓存中移除 Bitmap
    public synchronized void removeBitmap(String key) {
        mMemoryCache.remove(key.toLowerCase(Locale.ROOT));
    }

    // 获取缓存中的 Bitmap 数量
    public synchronized int size() {
        // LruCache.size() returns the sum of sizeOf values, so this is the Bitmap cache's total in
        // KB, not the number of entries.
        return mMemoryCache.size();
    }

    // 遍历缓存计算 Bitmap 的总大小(MB)
    public float size2() {
        float totalSizeInBytes = 0;
        // snapshot() copies the entries, so the loop works without holding this object's lock.
        // Only the Bitmap cache is counted. For example, two 4,194,304-byte bitmaps give 8.0.
        Map<String, Bitmap> cacheMap = mMemoryCache.snapshot();

        for (Bitmap video : cacheMap.values()) {
            totalSizeInBytes += video.getByteCount();
        }

        float totalSizeInMB = totalSizeInBytes / 1024.0F / 1024.0F;

        return totalSizeInMB;
    }

    // 清空缓存
    public synchronized void clearCache() {
        // Empties both caches.
        try {//全部删除
            mMemoryCache.evictAll();
            mMemoryCache2.evictAll();
        } catch (Exception e) {
        }
    }
}
