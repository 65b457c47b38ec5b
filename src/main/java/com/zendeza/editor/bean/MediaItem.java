package com.zendeza.editor.bean;

/**
 * A video given to the thumbnail bar: its path, a second path ("" when none), its size in pixels
 * and its duration.
 */
public class MediaItem {
    String path;
    String thumbPath;
    int width;
    int height;
    int duration = 0;

    public MediaItem(String path, String thumbPath, int width, int height) {
        this.path = path;
        this.thumbPath = thumbPath;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
