package com.example.cj.videoeditor.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes a layer video into a surface in step with the export: makeTime(ms) puts the frame for
 * that time on the surface. Time only moves forward; after the last frame the surface keeps it.
 */
public class VideoDecoder {

    private static final long TIMEOUT_US = 10000;

    private final VideoExtractor mExtractor;
    private final Surface mSurface;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private MediaCodec mCodec;
    private boolean mInputDone = false;
    private boolean mOutputDone = false;
    private long mLastFrameUs = -1;

    public VideoDecoder(VideoExtractor extractor, Surface surface) {
        mExtractor = extractor;
        mSurface = surface;
    }

    public void initVideo() throws IOException {
        MediaFormat format = mExtractor.getFormat();
        mCodec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        mCodec.configure(format, mSurface, null, 0);
        mCodec.start();
    }

    /**
     * Decodes until the first frame at or after ms and renders it; frames skipped on the way are
     * dropped. Does nothing when the last rendered frame already covers ms. At the end of the
     * video the codec and the extractor are released.
     */
    public synchronized void makeTime(long ms) {
        long targetUs = ms * 1000;
        if (mOutputDone || mLastFrameUs >= targetUs) {
            return;
        }
        while (!mOutputDone) {
            if (!mInputDone) {
                int inIndex = mCodec.dequeueInputBuffer(TIMEOUT_US);
                if (inIndex >= 0) {
                    ByteBuffer buffer = mCodec.getInputBuffer(inIndex);
                    int size = mExtractor.readBuffer(buffer);
                    if (size < 0) {
                        mCodec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mInputDone = true;
                    } else {
                        mCodec.queueInputBuffer(inIndex, 0, size, mExtractor.getSampleTime(), mExtractor.getSampleFlags());
                        mExtractor.advance();
                    }
                }
            }
            int outIndex = mCodec.dequeueOutputBuffer(mInfo, TIMEOUT_US);
            if (outIndex >= 0) {
                boolean reached = mInfo.size > 0 && mInfo.presentationTimeUs >= targetUs;
                mCodec.releaseOutputBuffer(outIndex, reached);
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    release();
                }
                if (reached) {
                    mLastFrameUs = mInfo.presentationTimeUs;
                    return;
                }
            }
        }
    }

    /**
     * Frees the codec and the extractor, at the end of the video or when the export stops early.
     * Later calls, and makeTime after it, do nothing.
     */
    public synchronized void release() {
        if (mOutputDone) {
            return;
        }
        mOutputDone = true;
        mCodec.stop();
        mCodec.release();
        mExtractor.release();
    }
}
