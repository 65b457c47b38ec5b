// Stand-in for Mp4Composer (customised fork): decodes the source video with MediaCodec into the
// app's renderer (its SurfaceTexture takes the decoded frames, its drawers add the template layers),
// draws every frame into an H.264 encoder's input surface and muxes the result, with the source's
// audio track copied as it is, into an MP4. Only the members the app calls are here.
package com.daasuu.mp4compose.composer;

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
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.FillModeCustomItem;
import com.example.cj.videoeditor.renderer.MainRenderer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Builder of one compose job: {@code new Mp4Composer(src, dst).size(w, h).setVideoDrawer(renderer)
 * ... .listener(l).start()}. start() runs the job on its own thread; the listener is called on that
 * thread. The output frame is size(w, h) (the source's size when unset) at the source's frame
 * times. For each frame the renderer gets time(ms) and onDrawFrame, after the setDeCodeTime
 * callback has had the same ms so the app can step its own layer decoders.
 */
public class Mp4Composer {
    private static final String TAG = "Mp4Composer";
    private static final String VIDEO_MIME = "video/avc";
    private static final long TIMEOUT_US = 10000;
    /** How long a decoded frame may take to reach the renderer's SurfaceTexture. */
    private static final long FRAME_WAIT_MS = 2500;
    /** How long the encoder may take to hand out its end of stream once input has ended. */
    private static final long EOS_WAIT_MS = 10000;
    private static final int DEFAULT_FPS = 25;

    private final String srcPath;
    private final String destPath;
    private int outputWidth = -1;
    private int outputHeight = -1;
    private MainRenderer videoDrawer;
    private FillMode fillMode = FillMode.CUSTOM;
    private FillModeCustomItem fillModeCustomItem;
    private DeCodeTimeListener deCodeTimeListener;
    private Listener listener;
    /** Source time in µs past which no frame is composed; -1 for the whole source. */
    private volatile long durationUs = -1;

    // State of the running job.
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private MediaFormat audioFormat;
    private int videoOutTrack = -1;
    private int audioOutTrack = -1;
    private boolean muxerStarted = false;
    private long lastVideoUs = 0;
    private final MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer size(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
        return this;
    }

    /**
     * The renderer that draws each frame: the decoded source video goes into its
     * getSurfaceTexture(), which it creates in onSurfaceCreated.
     */
    public Mp4Composer setVideoDrawer(MainRenderer videoDrawer) {
        this.videoDrawer = videoDrawer;
        return this;
    }

    public Mp4Composer fillMode(FillMode fillMode) {
        this.fillMode = fillMode;
        return this;
    }

    public Mp4Composer customFillMode(FillModeCustomItem fillModeCustomItem) {
        this.fillModeCustomItem = fillModeCustomItem;
        return this;
    }

    /**
     * Called before each frame is drawn, with the frame's time in ms.
     */
    public Mp4Composer setDeCodeTime(DeCodeTimeListener deCodeTimeListener) {
        this.deCodeTimeListener = deCodeTimeListener;
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Caps the output at this much of the source. It may be called while the job runs:
     * durationUs(0) ends it at the next frame, and the file written so far is completed as usual.
     */
    public Mp4Composer durationUs(long durationUs) {
        this.durationUs = durationUs;
        return this;
    }

    public Mp4Composer start() {
        new Thread(this::compose, "Mp4Composer").start();
        return this;
    }

    private boolean pastLimit(long timeUs) {
        long limit = durationUs;
        return limit >= 0 && timeUs > limit;
    }

    private void compose() {
        MediaExtractor extractor = null;
        MediaCodec decoder = null;
        EglWindow egl = null;
        HandlerThread frameThread = null;
        Surface decoderSurface = null;
        try {
            if (videoDrawer == null) {
                throw new IllegalStateException("no video drawer set");
            }
            Log.d(TAG, "compose " + srcPath + " -> " + destPath + " " + fillMode + " " + fillModeCustomItem);
            extractor = new MediaExtractor();
            extractor.setDataSource(srcPath);
            int videoTrack = -1;
            int audioTrack = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (videoTrack < 0 && mime.startsWith("video/")) videoTrack = i;
                if (audioTrack < 0 && mime.startsWith("audio/")) audioTrack = i;
            }
            if (videoTrack < 0) {
                throw new IOException("no video track in " + srcPath);
            }
            MediaFormat inFormat = extractor.getTrackFormat(videoTrack);
            audioFormat = audioTrack >= 0 ? extractor.getTrackFormat(audioTrack) : null;
            long sourceUs = inFormat.containsKey(MediaFormat.KEY_DURATION) ? inFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            int width = outputWidth > 0 ? outputWidth : inFormat.getInteger(MediaFormat.KEY_WIDTH);
            int height = outputHeight > 0 ? outputHeight : inFormat.getInteger(MediaFormat.KEY_HEIGHT);
            int fps = inFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ? inFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FPS;
            if (fps <= 0) fps = DEFAULT_FPS;

            MediaFormat outFormat = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            outFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            outFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 8);
            outFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            outFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(VIDEO_MIME);
            encoder.configure(outFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            egl = new EglWindow(encoder.createInputSurface());
            encoder.start();
            egl.makeCurrent();

            // The renderer builds its video texture and SurfaceTexture on this (GL) thread.
            videoDrawer.onSurfaceCreated(null, null);
            videoDrawer.onSurfaceChanged(null, width, height);
            SurfaceTexture surfaceTexture = videoDrawer.getSurfaceTexture();
            FrameWaiter waiter = new FrameWaiter();
            frameThread = new HandlerThread("Mp4ComposerFrames");
            frameThread.start();
            surfaceTexture.setOnFrameAvailableListener(waiter, new Handler(frameThread.getLooper()));
            decoderSurface = new Surface(surfaceTexture);

            extractor.selectTrack(videoTrack);
            decoder = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(inFormat, decoderSurface, null, 0);
            decoder.start();
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            while (!decoderDone) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(in);
                        int size = extractor.readSampleData(buffer, 0);
                        long sampleUs = extractor.getSampleTime();
                        if (size < 0 || pastLimit(sampleUs)) {
                            decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(in, 0, size, sampleUs, extractor.getSampleFlags());
                            extractor.advance();
                        }
                    }
                }
                drainEncoder(false);
                int out = decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US);
                if (out >= 0) {
                    long frameUs = decInfo.presentationTimeUs;
                    boolean end = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 || pastLimit(frameUs);
                    boolean render = decInfo.size > 0 && !pastLimit(frameUs);
                    decoder.releaseOutputBuffer(out, render);
                    if (render) {
                        waiter.await();
                        drawFrame(egl, frameUs, sourceUs);
                    }
                    decoderDone = end;
                }
            }
            encoder.signalEndOfInputStream();
            drainEncoder(true);
            if (!muxerStarted) {
                throw new IllegalStateException("the encoder produced no video");
            }
            if (audioFormat != null) {
                copyAudio(audioTrack);
            }
            muxer.stop();
            Log.d(TAG, "compose done, " + lastVideoUs + " us");
            if (listener != null) listener.onCompleted();
        } catch (InterruptedException e) {
            Log.d(TAG, "compose canceled");
            if (listener != null) listener.onCanceled();
        } catch (Exception e) {
            Log.e(TAG, "compose failed", e);
            if (listener != null) listener.onFailed(e);
        } finally {
            if (decoder != null) {
                try { decoder.stop(); } catch (Exception ignored) { }
                decoder.release();
            }
            if (encoder != null) {
                try { encoder.stop(); } catch (Exception ignored) { }
                encoder.release();
                encoder = null;
            }
            if (decoderSurface != null) decoderSurface.release();
            if (egl != null) egl.release();
            if (frameThread != null) frameThread.quitSafely();
            if (extractor != null) extractor.release();
            if (muxer != null) {
                try { muxer.release(); } catch (Exception ignored) { }
                muxer = null;
            }
        }
    }

    /**
     * Draws the frame at frameUs through the renderer into the encoder's surface.
     */
    private void drawFrame(EglWindow egl, long frameUs, long sourceUs) {
        long ms = frameUs / 1000;
        if (deCodeTimeListener != null) deCodeTimeListener.onDeCodeTime(ms);
        videoDrawer.time((int) ms);
        videoDrawer.onDrawFrame(null);
        egl.setPresentationTime(frameUs * 1000);
        egl.swapBuffers();
        long limit = durationUs;
        long totalUs = limit >= 0 && (sourceUs <= 0 || limit < sourceUs) ? limit : sourceUs;
        if (listener != null) {
            listener.onProgress(totalUs > 0 ? Math.min(1.0, frameUs / (double) totalUs) : 0.0);
        }
    }

    /**
     * Moves encoded video to the muxer. The muxer starts once the encoder has told its format, with
     * the source's audio track added next to the video. With endOfStream it waits for the encoder's
     * end of stream.
     */
    private void drainEncoder(boolean endOfStream) {
        long deadline = SystemClock.uptimeMillis() + EOS_WAIT_MS;
        while (true) {
            int index = encoder.dequeueOutputBuffer(encInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
                if (SystemClock.uptimeMillis() > deadline) {
                    throw new IllegalStateException("the encoder did not finish");
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new IllegalStateException("encoder format changed twice");
                }
                videoOutTrack = muxer.addTrack(encoder.getOutputFormat());
                if (audioFormat != null) {
                    audioOutTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                if ((encInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The muxer has this from the output format already.
                    encInfo.size = 0;
                }
                if (encInfo.size > 0 && muxerStarted && data != null) {
                    data.position(encInfo.offset);
                    data.limit(encInfo.offset + encInfo.size);
                    muxer.writeSampleData(videoOutTrack, data, encInfo);
                    lastVideoUs = encInfo.presentationTimeUs;
                    if (listener != null) listener.onCurrentWrittenVideoTime(lastVideoUs);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Copies the source's audio samples up to the last video frame, unchanged.
     */
    private void copyAudio(int audioTrack) throws IOException {
        MediaExtractor audio = new MediaExtractor();
        try {
            audio.setDataSource(srcPath);
            audio.selectTrack(audioTrack);
            int capacity = audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024;
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(capacity, 64 * 1024));
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                buffer.clear();
                int size = audio.readSampleData(buffer, 0);
                long sampleUs = audio.getSampleTime();
                if (size < 0 || sampleUs > lastVideoUs) break;
                int flags = (audio.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                info.set(0, size, sampleUs, flags);
                muxer.writeSampleData(audioOutTrack, buffer, info);
                audio.advance();
            }
        } finally {
            audio.release();
        }
    }

    /**
     * Progress and outcome of a compose job, called on the job's thread.
     */
    public interface Listener {
        /** 0..1 of the output duration. */
        void onProgress(double progress);

        /** Time of the last video sample written, in µs. */
        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        /** The job's thread was interrupted. */
        void onCanceled();

        void onFailed(Exception exception);
    }

    /**
     * Told the time of each frame, in ms, just before the frame is drawn.
     */
    public interface DeCodeTimeListener {
        void onDeCodeTime(long timeMs);
    }

    /**
     * Wakes the job when the decoder's frame has reached the SurfaceTexture.
     */
    private static final class FrameWaiter implements SurfaceTexture.OnFrameAvailableListener {
        private final Object lock = new Object();
        private boolean available = false;

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            synchronized (lock) {
                available = true;
                lock.notifyAll();
            }
        }

        void await() throws InterruptedException {
            synchronized (lock) {
                long deadline = SystemClock.uptimeMillis() + FRAME_WAIT_MS;
                while (!available) {
                    long left = deadline - SystemClock.uptimeMillis();
                    if (left <= 0) {
                        throw new IllegalStateException("a decoded frame did not arrive");
                    }
                    lock.wait(left);
                }
                available = false;
            }
        }
    }

    /**
     * An EGL context whose window surface is the encoder's input surface. GLES 3 when the device
     * has it (the drawers use GLES30 calls), else GLES 2.
     */
    private static final class EglWindow {
        private static final int EGL_RECORDABLE_ANDROID = 0x3142;
        private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

        private EGLDisplay display;
        private EGLContext context;
        private EGLSurface surface;
        private final Surface inputSurface;

        EglWindow(Surface inputSurface) {
            this.inputSurface = inputSurface;
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (display == EGL14.EGL_NO_DISPLAY) {
                throw new IllegalStateException("no EGL display");
            }
            int[] version = new int[2];
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
                throw new IllegalStateException("eglInitialize failed");
            }
            int glVersion = 3;
            EGLConfig config = chooseConfig(EGL_OPENGL_ES3_BIT_KHR);
            if (config == null) {
                glVersion = 2;
                config = chooseConfig(EGL14.EGL_OPENGL_ES2_BIT);
            }
            if (config == null) {
                throw new IllegalStateException("no recordable EGL config");
            }
            context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, glVersion, EGL14.EGL_NONE}, 0);
            if (context == null || context == EGL14.EGL_NO_CONTEXT) {
                throw new IllegalStateException("eglCreateContext failed");
            }
            surface = EGL14.eglCreateWindowSurface(display, config, inputSurface, new int[]{EGL14.EGL_NONE}, 0);
            if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
                throw new IllegalStateException("eglCreateWindowSurface failed");
            }
        }

        private EGLConfig chooseConfig(int renderableType) {
            int[] attribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, renderableType,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) || count[0] <= 0) {
                return null;
            }
            return configs[0];
        }

        void makeCurrent() {
            if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new IllegalStateException("eglMakeCurrent failed");
            }
        }

        void setPresentationTime(long nanos) {
            EGLExt.eglPresentationTimeANDROID(display, surface, nanos);
        }

        void swapBuffers() {
            EGL14.eglSwapBuffers(display, surface);
        }

        void release() {
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                EGL14.eglDestroySurface(display, surface);
                EGL14.eglDestroyContext(display, context);
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(display);
            }
            inputSurface.release();
            display = EGL14.EGL_NO_DISPLAY;
        }
    }
}
