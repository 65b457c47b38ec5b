package com.example.cj.videoeditor.mediacodec;

/**
 * Result of VideoClipperAudio.clipVideo. Both calls come on the clipper's worker thread.
 */
public interface OnVideoCutFinishListener {

    /**
     * The output file is complete. Also called after stop(), with the file cut short.
     */
    void onFinish();

    /**
     * The clip failed; the output file may be missing or broken.
     */
    default void onStop() {
    }
}
