/*
 * Public fields describing a video's thumbnail, type, path and frame index.
 */
package com.zhihu.matisse.ui;

import android.net.Uri;

public class VideoInfo {
    public Uri thumbnail;
    public String type;
    public String path;
    public int framesIndex;
}
