package com.zendeza.editor.view;

import android.graphics.Point;

/**
 * Layout of a ThumbLineBar: the bar's width on screen, the size of one thumbnail and how many
 * thumbnails cover the whole video.
 */
public class ThumbLineConfig {
    private int screenWidth;
    private Point thumbPoint;
    private int thumbnailCount;

    public int getScreenWidth() {
        return screenWidth;
    }

    public Point getThumbPoint() {
        return thumbPoint;
    }

    public int getThumbnailCount() {
        return thumbnailCount;
    }

    public static class Builder {
        private final ThumbLineConfig config = new ThumbLineConfig();

        public Builder screenWidth(int screenWidth) {
            config.screenWidth = screenWidth;
            return this;
        }

        public Builder thumbPoint(Point thumbPoint) {
            config.thumbPoint = thumbPoint;
            return this;
        }

        public Builder thumbnailCount(int thumbnailCount) {
            config.thumbnailCount = thumbnailCount;
            return this;
        }

        public ThumbLineConfig build() {
            return config;
        }
    }
}
