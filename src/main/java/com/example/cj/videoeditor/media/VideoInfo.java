package com.example.cj.videoeditor.media;

/**
 * The video MediaPlayerWrapper has moved on to.
 */
public class VideoInfo {
    public String path;
    /**
     * In ms.
     */
    public int duration;
}
