package com.example.cj.videoeditor.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * VideoPreviewView2 that also reports the video's duration once the player is prepared, for the
 * screens that size their seek bar from it. Set the listener before setVideoPath, which prepares
 * the player.
 */
public class VideoPreviewView extends VideoPreviewView2 {

    private VideoViewInterface viewInterface;

    public VideoPreviewView(Context context) {
        super(context);
    }

    public VideoPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewInterface(VideoViewInterface viewInterface) {
        this.viewInterface = viewInterface;
    }

    @Override
    public void onVideoPrepare() {
        super.onVideoPrepare();
        if (viewInterface != null) {
            viewInterface.onDuration(getVideoDuration());
        }
    }

    public interface VideoViewInterface {
        /**
         * The duration in ms.
         */
        void onDuration(long time);
    }
}
