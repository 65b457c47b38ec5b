/*
 * Cuts a time range out of one video by decoding it, redrawing every frame through a MainRenderer
 * and encoding the result to H.264 in an MP4, with audio samples copied unchanged. clipVideo opens
 * and checks the input on the caller's thread, then a worker thread runs clip and tells the
 * listener onFinish or onStop. clip sets up the encoder, an EGL context on the encoder's input
 * surface, the renderer, a decoder writing into the renderer's SurfaceTexture, and the muxer. It
 * then loops frame by frame, with drainEncoder feeding the muxer; writeAudio follows, and finally
 * everything is freed. stop only sets a flag that the loop checks.
 */
package com.example.cj.videoeditor.mediacodec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.vap.AnimConfig;
import com.zendeza.editor.utlis.L;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Renders a stretch of the input video through a MainRenderer into a new MP4. The input is decoded
 * into the renderer's SurfaceTexture; for each frame the renderer gets the frame's time in ms and
 * draws into the H.264 encoder's input surface. The audio track of the audio source (the input
 * video itself with the one-argument constructor) is copied into the same file, cut to the
 * rendered stretch.
 * The output is width x height of the AnimConfig when there is one (this clipper's, else the
 * renderer's), otherwise the input video's size.
 */
public class VideoClipperAudio {

    /**
     * Also the name of the worker thread.
     */
    private static final String TAG = "VideoClipper";
    private static final String VIDEO_MIME = "video/avc";
    /**
     * Used when the input does not state its frame rate; every template config here is 25 fps.
     */
    private static final int DEFAULT_FRAME_RATE = 25;
    /**
     * One key frame per second of output.
     */
    private static final int I_FRAME_INTERVAL = 1;
    /**
     * Each dequeue waits at most 10 ms, so one pass of a loop never blocks long on an idle codec.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * How long a decoded frame may take to reach the SurfaceTexture.
     */
    private static final long FRAME_WAIT_MS = 2500;
    /**
     * Holds one compressed audio sample at a time, always read in at offset 0.
     */
    private static final int AUDIO_BUFFER_SIZE = 256 * 1024;

    private String mInputVideoPath;
    private final String mAudioPath;
    private String mOutputVideoPath;
    private MainRenderer mVideoDrawer;
    private AnimConfig mAnimConfig;
    private OnVideoCutFinishListener mListener;
    /**
     * volatile because stop is called from a thread other than the worker, which reads the flag on
     * every loop pass.
     */
    private volatile boolean mStopped = false;

    /**
     * Guards mFrameAvailable, which the SurfaceTexture callback sets and awaitFrame consumes.
     */
    private final Object mFrameLock = new Object();
    private boolean mFrameAvailable = false;

    /**
     * Per-run muxer state, reset at the start of clip and shared by clip, drainEncoder and
     * writeAudio.
     */
    private MediaMuxer mMuxer;
    private int mMuxerVideoTrack = -1;
    private int mMuxerAudioTrack = -1;
    private boolean mMuxerStarted = false;
    private MediaExtractor mAudioExtractor;
    /**
     * Track index in the audio source, -1 when it has no audio; then the output has video only and
     * writeAudio returns at once.
     */
    private int mAudioTrack = -1;

    public VideoClipperAudio(String inputVideoPath) {
        // The audio comes from the input video itself.
        this(inputVideoPath, inputVideoPath);
    }

    public VideoClipperAudio(String inputVideoPath, String audioPath) {
        mInputVideoPath = inputVideoPath;
        mAudioPath = audioPath;
    }

    public void setVideoDrawer(MainRenderer videoDrawer) {
        mVideoDrawer = videoDrawer;
    }

    public AnimConfig getAnimConfig() {
        return mAnimConfig;
    }

    public void setAnimConfig(AnimConfig animConfig) {
        mAnimConfig = animConfig;
    }

    public String getInputVideoPath() {
        return mInputVideoPath;
    }

    public void setInputVideoPath(String inputVideoPath) {
        mInputVideoPath = inputVideoPath;
    }

    public String getOutputVideoPath() {
        return mOutputVideoPath;
    }

    public void setOutputVideoPath(String outputVideoPath) {
        mOutputVideoPath = outputVideoPath;
    }

    public void setOnVideoCutFinishListener(OnVideoCutFinishListener listener) {
        mListener = listener;
    }

    /**
     * Renders the input from startUs to endUs (µs of the input video). The input is opened here,
     * so a missing file or one without video throws; the rendering runs on a worker thread and
     * ends in onFinish, or onStop when it fails.
     */
    public void clipVideo(long startUs, long endUs) throws IOException {
        MediaExtractor videoExtractor = new MediaExtractor();
        try {
            videoExtractor.setDataSource(mInputVideoPath);
        } catch (IOException | RuntimeException e) {
            videoExtractor.release();
            throw e;
        }
        // The extractor is checked here so that a bad input throws to the caller instead of ending
        // in onStop.
        int videoTrack = selectTrack(videoExtractor, "video/");
        if (videoTrack < 0) {
            videoExtractor.release();
            throw new IOException("no video track in " + mInputVideoPath);
        }
        // Cleared before the worker starts, so a stop from an earlier run cannot end this one at
        // once.
        mStopped = false;
        // From here the worker owns videoExtractor; clip releases it in its finally block.
        new Thread(() -> {
            boolean done;
            try {
                clip(videoExtractor, videoTrack, startUs, endUs);
                done = true;
            } catch (Exception e) {
                L.INSTANCE.e(TAG, "clip failed: " + e);
                done = false;
            }
            if (mListener != null) {
                if (done) {
                    mListener.onFinish();
                } else {
                    mListener.onStop();
                }
            }
        }, TAG).start();
    }

    /**
     * Ends the rendering after the current frame; the file written so far is closed and
     * onFinish follows.
     */
    public void stop(int code) {
        L.INSTANCE.e(TAG, "stop " + code);
        mStopped = true;
    }

    private void clip(MediaExtractor videoExtractor, int videoTrack, long startUs, long endUs) throws IOException {
        MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);
        videoExtractor.selectTrack(videoTrack);
        // The clipper's own config wins; the renderer's is asked for only when none was set here.
        AnimConfig config = mAnimConfig != null ? mAnimConfig : mVideoDrawer.getAnimConfig();
        int width = config != null ? config.getWidth() : inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = config != null ? config.getHeight() : inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;
        L.INSTANCE.e(TAG, "clip " + mInputVideoPath + " " + startUs + ".." + endUs + " to " + width + "x" + height);

        MediaFormat outputFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // Five bits per pixel per second, whatever the frame rate: 1280x720 gives 4,608,000
        // bits/s.
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 5);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

        MediaCodec encoder = null;
        MediaCodec decoder = null;
        Surface encoderSurface = null;
        Surface decoderSurface = null;
        EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
        EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        mAudioExtractor = new MediaExtractor();
        mMuxerVideoTrack = -1;
        mMuxerAudioTrack = -1;
        mMuxerStarted = false;
        try {
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            // Configured before createInputSurface and started after it, the order MediaCodec
            // needs for surface input; KEY_COLOR_FORMAT set to COLOR_FormatSurface above selects
            // that input.
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderSurface = encoder.createInputSurface();
            encoder.start();

            // The renderer draws with the EGL context made current on this thread, into the
            // encoder's input surface.
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
            // EGL_RECORDABLE_ANDROID asks for a config whose window surfaces a video encoder can
            // read.
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] eglConfigs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Only the first matching config is asked for and used.
            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, eglConfigs, 0, 1, numConfigs, 0);
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfigs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfigs[0], encoderSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

            // The renderer sets up its GL objects against the context just made current, at the
            // output size.
            mVideoDrawer.onSurfaceCreated(null, null);
            mVideoDrawer.onSurfaceChanged(null, width, height);
            SurfaceTexture surfaceTexture = mVideoDrawer.getSurfaceTexture();
            // Fires on another thread when a decoded frame reaches the texture; it sets the flag
            // and wakes awaitFrame.
            surfaceTexture.setOnFrameAvailableListener(st -> {
                synchronized (mFrameLock) {
                    mFrameAvailable = true;
                    mFrameLock.notifyAll();
                }
            });
            decoderSurface = new Surface(surfaceTexture);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // With a surface given, decoded frames go to the SurfaceTexture, not to output buffers
            // read here.
            decoder.configure(inputFormat, decoderSurface, null, 0);
            decoder.start();

            mAudioExtractor.setDataSource(mAudioPath);
            mAudioTrack = selectTrack(mAudioExtractor, "audio/");
            mMuxer = new MediaMuxer(mOutputVideoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Decoding has to start at a sync frame, so this lands on the one at or before
            // startUs.
            videoExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            // Stays at startUs when no frame is drawn, which shrinks the audio range to startUs
            // alone.
            long lastFrameUs = startUs;
            while (!decoderDone && !mStopped) {
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer inputBuffer = decoder.getInputBuffer(inIndex);
                        int size = videoExtractor.readSampleData(inputBuffer, 0);
                        long sampleUs = videoExtractor.getSampleTime();
                        // Input ends at the end of the file or at the first sample past endUs; the
                        // end-of-stream flag lets the decoder flush the frames it still holds.
                        if (size < 0 || sampleUs > endUs) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, sampleUs, videoExtractor.getSampleFlags());
                            videoExtractor.advance();
                        }
                    }
                }
                // Negative results, such as try-again or format changes, are skipped and the loop
                // polls again.
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // Frames before startUs come from the sync frame the seek landed on; they are
                    // decoded but not drawn.
                    boolean render = info.size > 0 && info.presentationTimeUs >= startUs && info.presentationTimeUs <= endUs;
                    // true sends the frame to the SurfaceTexture, false drops it.
                    decoder.releaseOutputBuffer(outIndex, render);
                    if (render) {
                        // The renderer draws only once this frame has reached its SurfaceTexture;
                        // after 2500 ms without it awaitFrame throws, and the run ends in onStop.
                        awaitFrame();
                        // The renderer gets the input's timestamp in ms, not the output's: a frame
                        // at 12,340,000 µs gives 12340.
                        mVideoDrawer.time((int) (info.presentationTimeUs / 1000));
                        mVideoDrawer.onDrawFrame(null);
                        // Output timestamps count from the cut start, in ns: a frame 40,000 µs
                        // after startUs is stamped 40,000,000 ns.
                        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, (info.presentationTimeUs - startUs) * 1000);
                        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                        lastFrameUs = info.presentationTimeUs;
                        // Draining after each frame keeps the encoder's output queue from filling
                        // up.
                        drainEncoder(encoder, info, false);
                    }
                    // A frame past endUs also ends the loop, without waiting for the decoder's end
                    // of stream.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || info.presentationTimeUs > endUs) {
                        decoderDone = true;
                    }
                }
            }
            // Ends input on the encoder's surface, then drains until the encoder's own
            // end-of-stream sample.
            encoder.signalEndOfInputStream();
            drainEncoder(encoder, info, true);
            // The sound stops with the last picture.
            writeAudio(startUs, Math.min(endUs, lastFrameUs));
            // Finishes writing the MP4; release in the finally block follows in any case.
            mMuxer.stop();
        } finally {
            // Runs whether the clip finished, stopped or threw; the null and EGL_NO_DISPLAY checks
            // cover a failure partway through setup.
            if (decoder != null) {
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
            }
            if (decoderSurface != null) {
                decoderSurface.release();
            }
            if (encoderSurface != null) {
                encoderSurface.release();
            }
            if (mMuxer != null) {
                mMuxer.release();
                mMuxer = null;
            }
            videoExtractor.release();
            mAudioExtractor.release();
        }
    }

    /**
     * Waits until the frame just released by the decoder has reached the SurfaceTexture.
     */
    private void awaitFrame() throws IOException {
        synchronized (mFrameLock) {
            try {
                // Checked before waiting because the callback may have fired already; wait can
                // also return without a notify, so the flag is read again below.
                if (!mFrameAvailable) {
                    mFrameLock.wait(FRAME_WAIT_MS);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            if (!mFrameAvailable) {
                throw new IOException("no decoded frame after " + FRAME_WAIT_MS + " ms");
            }
            // Consumed so the next frame waits for its own callback.
            mFrameAvailable = false;
        }
    }

    /**
     * Moves the encoded samples into the muxer. The muxer starts at the encoder's format change,
     * with the audio track added beside the video. With endOfStream it waits for the encoder's
     * last sample, otherwise it returns when the encoder has nothing more for now.
     */
    private void drainEncoder(MediaCodec encoder, MediaCodec.BufferInfo info, boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
            // With endOfStream the loop keeps polling through TRY_AGAIN_LATER until the last
            // sample comes out.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Comes once, before the first encoded sample; MediaMuxer takes tracks only before
                // start, so the audio track is added here too.
                mMuxerVideoTrack = mMuxer.addTrack(encoder.getOutputFormat());
                if (mAudioTrack >= 0) {
                    mMuxerAudioTrack = mMuxer.addTrack(mAudioExtractor.getTrackFormat(mAudioTrack));
                }
                mMuxer.start();
                mMuxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // The codec config is already in the track format.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Samples that arrive before the muxer has started are dropped.
                if (!config && info.size > 0 && mMuxerStarted) {
                    // Position and limit pick out exactly this sample's bytes in the output
                    // buffer.
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mMuxerVideoTrack, data, info);
                }
                encoder.releaseOutputBuffer(index, false);
                // Only the encoder's final sample carries this flag, which ends the end-of-stream
                // drain.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Copies the audio samples from startUs to endUs, shifted so that startUs is 0.
     */
    private void writeAudio(long startUs, long endUs) {
        if (mMuxerAudioTrack < 0) {
            return;
        }
        // Selected only now; the audio extractor is not read before this point.
        mAudioExtractor.selectTrack(mAudioTrack);
        // Lands on a sync sample near startUs; any samples before startUs are read and skipped
        // below.
        mAudioExtractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        ByteBuffer buffer = ByteBuffer.allocate(AUDIO_BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int size = mAudioExtractor.readSampleData(buffer, 0);
            long sampleUs = mAudioExtractor.getSampleTime();
            // Keeps samples from startUs to endUs, both included: with startUs 2,000,000, a sample
            // at 2,023,000 is written at 23,000.
            if (size < 0 || sampleUs > endUs) {
                return;
            }
            if (sampleUs >= startUs) {
                info.set(0, size, sampleUs - startUs, mAudioExtractor.getSampleFlags());
                mMuxer.writeSampleData(mMuxerAudioTrack, buffer, info);
            }
            mAudioExtractor.advance();
        }
    }

    /**
     * Index of the first track whose MIME type starts with mimePrefix, or -1 when none does.
     */
    private static int selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }
}
