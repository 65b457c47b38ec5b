/*
 * Persists bitmaps as PNG bytes in a DiskLruCache stored in a "bitmap_cache" folder, with keys
 * lower-cased. putBitmap compresses the bitmap, writes it to entry stream 0, commits, and then
 * recycles the caller's bitmap. getBitmap reads the same stream back and decodes it. If opening
 * the cache fails in the constructor, diskLruCache stays null.
 */
package com.zendeza.editor.utlis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class BitmapDiskCache {
    private static final String TAG = "BitmapDiskCache";
    private static final String CACHE_DIR_NAME = "bitmap_cache";
    /**
     * DiskLruCache clears existing entries when this version number differs from the one it
     * stored.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, which is why reads and writes always use index 0.
     */
    private static final int VALUE_COUNT = 1;
    /**
     * 524,288,000 bytes. Once the total exceeds this, least recently used files are removed.
     */
    private static final int MAX_SIZE = 1024 * 1024 * 500; // 设置最大缓存大小为 500MB

    private DiskLruCache diskLruCache;
    public BitmapDiskCache(Context context) {
        try {
            File cacheDir = getDiskCacheDir(context, CACHE_DIR_NAME);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            diskLruCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, MAX_SIZE);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create disk cache", e);
        }
    }

    public void putBitmap(String key, Bitmap bitmap) {
        long time =System.currentTimeMillis();
        L.INSTANCE.e("坐标计算","putBitmap == "+key.toLowerCase(Locale.ROOT));
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another editor is open on the same key.
            editor = diskLruCache.edit(key.toLowerCase(Locale.ROOT));
            if (editor == null) {
                // This early return skips the recycle below, so the caller's bitmap stays usable
                // in that case.
                return; // 该条目正在被编辑时直接返回
            }

            OutputStream os = editor.newOutputStream(0);
            os.write(bitmapToByteArray(bitmap));

            os.close();
            // commit makes the entry visible to get. On IOException the editor is aborted so the
            // key is not left locked.
            editor.commit();
        } catch (IOException e) {
            Log.e(TAG, "Failed to put bitmap to disk cache", e);
            if (editor != null) {
                try {
                    editor.abort();
                } catch (IOException ex) {
                    Log.e(TAG, "Failed to abort editor", ex);
                }
            }
        }
        // Runs after both success and logged failure, so callers must not draw or reuse the bitmap
        // after putting it.
        bitmap.recycle();

        long toc =System.currentTimeMillis() - time;
        L.INSTANCE.e("坐标计算","putBitmap == "+toc);
    }

    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskLruCache.get(key.toLowerCase(Locale.ROOT));
            if (snapshot == null) {
                // A missing key returns null rather than throwing.
                return null; // 处理 snapshot 为 null 的情况
            }

            InputStream is = snapshot.getInputStream(0);
            byte[] bytes = inputStreamToByteArray(is);
            is.close();
            bitmap = byteArrayToBitmap(bytes);
        } catch (IOException e) {
            Log.e(TAG, "Failed to get bitmap from disk cache", e);
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return bitmap;
    }

    private byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 50.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            byteArrayOutputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Failed to close output stream", e);
        }
        return byteArray;
    }

    private byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1024-byte chunks until read returns -1 at end of stream.
        while ((length = is.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, length);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return byteArray;
    }

    private Bitmap byteArrayToBitmap(byte[] byteArray) {
        // BitmapFactory returns null when the bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath;
        // Uses the external cache directory when media is mounted or external storage is not
        // removable; otherwise uses the internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        File cacheDir = new File(cachePath + File.separator + uniqueName);
        return cacheDir;
    }



    /**
     * The body is empty, so the DiskLruCache remains open after this call.
     */
    public void close() {
    }

}
