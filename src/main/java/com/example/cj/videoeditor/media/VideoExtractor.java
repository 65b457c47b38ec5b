package com.example.cj.videoeditor.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The video track of a file, read sample by sample for VideoDecoder.
 */
public class VideoExtractor {

    private final MediaExtractor mExtractor = new MediaExtractor();
    private MediaFormat mFormat;

    /**
     * Throws when the file cannot be read or holds no video track.
     */
    public VideoExtractor(String path) throws IOException {
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            mExtractor.release();
            throw e;
        }
        for (int i = 0; i < mExtractor.getTrackCount(); i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                mExtractor.selectTrack(i);
                mFormat = format;
                return;
            }
        }
        mExtractor.release();
        throw new IOException("no video track in " + path);
    }

    public MediaFormat getFormat() {
        return mFormat;
    }

    /**
     * Reads the current sample into buffer and returns its size, or -1 at the end of the track.
     */
    public int readBuffer(ByteBuffer buffer) {
        return mExtractor.readSampleData(buffer, 0);
    }

    /**
     * In µs.
     */
    public long getSampleTime() {
        return mExtractor.getSampleTime();
    }

    public int getSampleFlags() {
        return mExtractor.getSampleFlags();
    }

    public void advance() {
        mExtractor.advance();
    }

    public void release() {
        mExtractor.release();
    }
}
