/*
 * Shows video playback through OpenGL, driving an android.media.MediaPlayer directly and playing
 * only the first path of the given list. Async preparation finishes on the player's callback while
 * the GL surface is created on the render thread. Two flags, guarded by the view's monitor, record
 * each event, and whichever event comes second starts playback. Each drawn frame gets the player's
 * position in milliseconds, and setting isTakePicture reads back the next frame and posts it as an
 * OpenGLImageEvent. Completion and the onVideo* methods forward to an optional IMediaCallback.
 */
package com.example.cj.videoeditor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;

import com.zendeza.editor.eventbus.OpenGLImageEvent;
import com.zendeza.editor.utlis.CodeUtils;
import com.example.cj.videoeditor.media.MediaPlayerWrapper;
import com.example.cj.videoeditor.renderer.MainRenderer;

import java.io.IOException;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

public class VideoPreviewView5 extends GLSurfaceView
        implements
        GLSurfaceView.Renderer,
        MediaPlayer.OnCompletionListener {

    private MediaPlayer mMediaPlayer;
    private MainRenderer mDrawer;
    /**
     * mPrepared and mSurfaceSet are read and written only while holding this view's monitor; start
     * is called from either path only once both are true.
     */
    private boolean mPrepared;
    private boolean mSurfaceSet;

    /**
     * Must be set before the surface is created, since onSurfaceCreated uses it without a null
     * check.
     */
    public void setmDrawer(MainRenderer mDrawer) {
        this.mDrawer = mDrawer;
    }

    public VideoPreviewView5(Context context) {
        this(context, null);
    }

    public VideoPreviewView5(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        setPreserveEGLContextOnPause(false);
        setCameraDistance(100);
    }

    private MediaPlayerWrapper.IMediaCallback callback;

    /**
     * Releases any previous player before creating a new one, and resets both flags under the
     * monitor for the new player. Only strings.get(0) is used; an empty list throws
     * IndexOutOfBoundsException out of this method.
     */
    public void setVideoPath(List<String> strings) {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        synchronized (this) {
            mPrepared = false;
            mSurfaceSet = false;
        }

        try {
            mMediaPlayer.setDataSource(strings.get(0));
            // prepareAsync returns before the player is ready; readiness is signalled through the
            // prepared listener below.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    synchronized (VideoPreviewView5.this) {
                        // Example: if preparation finishes first, mPrepared becomes true but
                        // mSurfaceSet is still false, so nothing starts here, and onSurfaceCreated
                        // later sees mPrepared and starts. If the surface came first, this branch
                        // starts playback.
                        mPrepared = true;
                        if (mSurfaceSet) {
                            mp.start();
                        }
                    }
                }
            });
            mMediaPlayer.prepareAsync();
            mMediaPlayer.setOnCompletionListener(this);
        } catch (IOException e) {
            // A failed setDataSource is printed and not rethrown; the listeners and prepareAsync
            // after it are then skipped.
            e.printStackTrace();
        }
    }

    /**
     * Callers set this to request one capture; onDrawFrame reads it on the GL thread and clears it
     * after posting.
     */
    public boolean isTakePicture = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        // mMediaPlayer must already exist here, so setVideoPath has to run before the GL surface
        // is created.
        mDrawer.onSurfaceCreated(gl, config);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        SurfaceTexture surfaceTexture = mDrawer.getSurfaceTexture();
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                requestRender();
            }
        });

        // The player renders decoded frames into this Surface, which feeds the drawer's
        // SurfaceTexture.
        Surface surface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(surface);
        surface.release();
        // Marks the surface ready under the same monitor as onPrepared, so the later of the two
        // events is the one that starts playback.
        synchronized (this) {
            mSurfaceSet = true;
            if (mPrepared) {
                mMediaPlayer.start();
            }
        }
    }

    /**
     * Last size from onSurfaceChanged, used as the read-back area for captures; both stay 0 until
     * the first size change.
     */
    int width = 0;
    int height = 0;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        mDrawer.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // getCurrentPosition returns milliseconds, which the drawer receives before drawing this
        // frame.
        int positionMs = mMediaPlayer.getCurrentPosition();
        mDrawer.time(positionMs);
        mDrawer.onDrawFrame(gl);

        // Capture runs after drawing, so the bitmap holds the frame just rendered over the full
        // surface size.
        if (isTakePicture) {
            Bitmap bmp = CodeUtils.createBitmapFromGLSurface(0, 0, width, height, gl);
            EventBus.getDefault().post(new OpenGLImageEvent(bmp));
            isTakePicture = false;
        }
    }

    /**
     * Requires setVideoPath to have created the player; it stops only a playing player, then
     * releases it.
     */
    public void onDestroy() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
    }

    /**
     * Logs and then forwards to the callback if one is set.
     */
    public void onVideoPrepare() {
        Log.e("播放器", "onVideoPrepare");
        if (callback != null) {
            callback.onVideoPrepare();
        }
    }

    public void onVideoStart() {
        Log.e("播放器", "onVideoStart");
        if (callback != null) {
            callback.onVideoStart();
        }
    }

    public void onVideoPause() {
        Log.e("播放器", "onVideoPause");
        if (callback != null) {
            callback.onVideoPause();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (callback != null) {
            callback.onCompletion(mediaPlayer);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public void start() {
        mMediaPlayer.start();
    }

    /**
     * mode goes straight to MediaPlayer.seekTo(long, int), so it should be one of the MediaPlayer
     * SEEK_* constants; that overload needs API level 26.
     */
    public void seekTo(int mesc, int mode) {
        mMediaPlayer.seekTo(mesc, mode);
    }

    /**
     * Replaces any earlier callback; passing null stops forwarding.
     */
    public void setIMediaCallback(MediaPlayerWrapper.IMediaCallback callback) {
        this.callback = callback;
    }
}
