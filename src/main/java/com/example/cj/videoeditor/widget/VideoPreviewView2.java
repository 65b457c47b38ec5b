/*
 * Shows video playback through OpenGL. A MediaPlayerWrapper decodes into a Surface built on the
 * SurfaceTexture of an injected MainRenderer, and this view, as its own renderer, passes each
 * frame to that drawer with the current play time. Playback starts from the GL thread once the
 * surface exists, so setmDrawer and setVideoPath must both be called before the view's surface is
 * created. Setting isTakePicture makes the next drawn frame be read back and posted as an
 * OpenGLImageEvent. Player events go to an optional IMediaCallback, and the playback controls
 * delegate straight to the wrapper.
 */
package com.example.cj.videoeditor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.Surface;

import com.zendeza.editor.eventbus.OpenGLImageEvent;
import com.zendeza.editor.utlis.CodeUtils;
import com.zendeza.editor.utlis.L;
import com.example.cj.videoeditor.drawer.IDrawer;
import com.example.cj.videoeditor.media.MediaPlayerWrapper;
import com.example.cj.videoeditor.media.VideoInfo;
import com.example.cj.videoeditor.renderer.MainRenderer;

import java.io.IOException;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

public class VideoPreviewView2 extends GLSurfaceView
        implements GLSurfaceView.Renderer, MediaPlayerWrapper.IMediaCallback {

    /**
     * Created once in init and kept for the view's life; both onDestroy and release release it.
     */
    private MediaPlayerWrapper mMediaPlayer;
    private PointF mPrePoint = new PointF();
    private MainRenderer mDrawer;

    /**
     * Must be set before the GL thread calls onSurfaceCreated, which uses it without a null check.
     */
    public void setmDrawer(MainRenderer mDrawer) {
        this.mDrawer = mDrawer;
    }

    public VideoPreviewView2(Context context) {
        this(context, null);
    }

    public VideoPreviewView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        // With the EGL context not preserved, a pause can drop it. onSurfaceCreated then runs
        // again, rebuilding the drawer's GL state and giving the player a new Surface.
        setPreserveEGLContextOnPause(false);
        setCameraDistance(100);

        mMediaPlayer = new MediaPlayerWrapper();
        // Passes this view to the wrapper as its listener, so events the wrapper reports reach the
        // overriding methods below.
        mMediaPlayer.setOnCompletionListener(this);
    }

    private MediaPlayerWrapper.IMediaCallback callback;

    /**
     * Preparation is synchronous, so the call blocks until the wrapper is ready or throws; an
     * IOException is printed and not rethrown.
     */
    public void setVideoPath(List<String> strings) {
        mMediaPlayer.setDataSource(strings);
        try {
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    IDrawer mTDrawer;

    public void setmTDrawer(IDrawer mTDrawer) {
        this.mTDrawer = mTDrawer;

    }


    /**
     * Callers set this to request one capture; onDrawFrame reads it on the GL thread and clears it
     * after posting.
     */
    public boolean isTakePicture = false;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        mDrawer.onSurfaceCreated(gl, config);

        // Premultiplied-alpha blending: the source colour is added in full and the destination is
        // scaled by one minus the source alpha.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        SurfaceTexture surfaceTexture = mDrawer.getSurfaceTexture();
        // Each newly decoded frame requests a redraw, on top of the continuous render mode set in
        // init.
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                requestRender();
            }
        });

        // The player writes decoded frames into this Surface, which feeds the drawer's
        // SurfaceTexture. Playback starts only here, so no frame arrives before the texture
        // exists.
        Surface surface = new Surface(surfaceTexture);
        mMediaPlayer.setSurface(surface);
        mMediaPlayer.start();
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

        // The wrapper's current play time goes to the drawer before drawing, so the drawer has the
        // position for this frame.
        int sec = mMediaPlayer.getCurVideoTime();
        mDrawer.time(sec);
        mDrawer.onDrawFrame(gl);
        // Capture runs after drawing, so the bitmap holds the frame just rendered, read from (0,0)
        // over the full surface size.
        if (isTakePicture) {
            Bitmap bmp = CodeUtils.createBitmapFromGLSurface(0, 0, width, height, gl);
            EventBus.getDefault().post(new OpenGLImageEvent(bmp));
            isTakePicture = false;
        }
    }

    /**
     * Stops the player only if it is playing, then always releases it.
     */
    public void onDestroy() {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        mMediaPlayer.release();
    }

    /**
     * Each player event is logged and passed on to the callback if one is set; with none set, it
     * goes no further.
     */
    @Override
    public void onVideoPrepare() {
        L.INSTANCE.e("播放器", "onVideoPrepare");
        if (callback != null) {
            callback.onVideoPrepare();
        }
    }

    @Override
    public void onVideoStart() {
        L.INSTANCE.e("播放器", "onVideoStart");
        if (callback != null) {
            callback.onVideoStart();
        }
    }

    @Override
    public void onVideoPause() {
        L.INSTANCE.e("播放器", "onVideoPause");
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

    @Override
    public void onVideoChanged(VideoInfo info) {
        if (callback != null) {
            callback.onVideoChanged(info);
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
     * Mutes by setting the wrapper volume to 0; a later setVolume with a non-zero value restores
     * sound.
     */
    public void closeVolume() {
        mMediaPlayer.setVolume(0);
    }

    public void setVolume(float volumc) {
        L.INSTANCE.e("播放器", "volume==" + volumc);
        mMediaPlayer.setVolume(volumc);
    }

    public void seekTo(int mesc, int mode) {
        mMediaPlayer.seekTo(mesc, MediaPlayer.SEEK_CLOSEST);
    }

    public int getVideoDuration() {
        return mMediaPlayer.getVideoDuration();
    }

    public void release() {
        mMediaPlayer.release();
    }

    public int getCurVideoTime() {
        return mMediaPlayer.getCurVideoTime();
    }

    /**
     * Replaces any earlier callback; passing null stops forwarding.
     */
    public void setIMediaCallback(MediaPlayerWrapper.IMediaCallback callback) {
        this.callback = callback;
    }
}
