package com.zhihu.matisse.internal.utils;

/**
 * Size helpers of the picker.
 */
public class PhotoMetadataUtils {

    public static float getSizeInMB(long sizeInBytes) {
        return sizeInBytes / 1024f / 1024f;
    }
}
