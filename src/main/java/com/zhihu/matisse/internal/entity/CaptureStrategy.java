package com.zhihu.matisse.internal.entity;

/**
 * Where camera captures are written. isPublic selects the shared Pictures/Movies folders instead of
 * the app's own external files; directory is a sub folder of either (may be null); authority is the
 * FileProvider authority the camera app writes through.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;
    public final String directory;

    public CaptureStrategy(boolean isPublic, String authority, String directory) {
        this.isPublic = isPublic;
        this.authority = authority;
        this.directory = directory;
    }
}
