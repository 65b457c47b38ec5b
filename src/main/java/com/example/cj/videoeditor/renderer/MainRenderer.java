package com.example.cj.videoeditor.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.example.cj.videoeditor.drawer.IDrawer;
import com.example.cj.videoeditor.drawer.WaterDrawer;
import com.example.cj.videoeditor.vap.AnimConfig;
import com.zendeza.editor.utlis.L;
import com.zendeza.editor.utlis.OnItemListener;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * One frame of a template: the video that the player or decoder writes into getSurfaceTexture(),
 * the layer drawers, the front ("before") drawers and the watermark. time(ms) sets the frame time
 * that every drawer gets in draw(). The subclass draws the video and decides whether it lies under
 * or over the layer drawers; the front drawers and then the watermark always come last.
 * The GL calls need the thread that holds the GL context.
 */
public abstract class MainRenderer implements GLSurfaceView.Renderer {

    private final List<IDrawer> drawers = new ArrayList<>();
    private final List<IDrawer> beforeDrawers = new ArrayList<>();
    private WaterDrawer waterDrawer;
    /**
     * ExportUtils turns it off for exports without a watermark; ExportJianUtils leaves it on and
     * always sets a watermark drawer.
     */
    private boolean isWater = true;
    protected AnimConfig animConfig;
    private OnItemListener<Long> proListener;
    /**
     * Frame time in ms, the same clock as the matters' time_start and time_end.
     */
    private int time = 0;

    /**
     * OES texture the video frames arrive in.
     */
    protected int mVideoTextureId = -1;
    private SurfaceTexture mSurfaceTexture;
    protected int mWorldWidth = 0;
    protected int mWorldHeight = 0;

    public void addIDrawer(IDrawer drawer) {
        drawers.add(drawer);
    }

    /**
     * Inserts at index, so index 0 draws first and ends up under the others.
     */
    public void addIDrawer(int index, IDrawer drawer) {
        drawers.add(index, drawer);
    }

    public void addbeforeIDrawer(IDrawer drawer) {
        beforeDrawers.add(drawer);
    }

    public List<IDrawer> getDrawers() {
        return drawers;
    }

    public List<IDrawer> getBeforeDrawers() {
        return beforeDrawers;
    }

    public WaterDrawer getWaterDrawer() {
        return waterDrawer;
    }

    public void setWaterDrawer(WaterDrawer waterDrawer) {
        this.waterDrawer = waterDrawer;
    }

    public void setWater(boolean water) {
        isWater = water;
    }

    public AnimConfig getAnimConfig() {
        return animConfig;
    }

    public void setAnimConfig(AnimConfig animConfig) {
        this.animConfig = animConfig;
    }

    /**
     * Called with the frame time in ms after each drawn frame.
     */
    public void setProListener(OnItemListener<Long> proListener) {
        this.proListener = proListener;
    }

    public void time(int time) {
        this.time = time;
    }

    /**
     * Null until onSurfaceCreated has run.
     */
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * Builds the video texture and its SurfaceTexture, then gives every drawer a 2D texture of
     * its own.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mVideoTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mSurfaceTexture = new SurfaceTexture(mVideoTextureId);
        createVideoProgram();

        giveTextures(drawers);
        giveTextures(beforeDrawers);
        if (waterDrawer != null) {
            waterDrawer.setTextureID(newTexture(), 0);
        }
        L.INSTANCE.e("MainRenderer", "onSurfaceCreated drawers == " + drawers.size() + " before == " + beforeDrawers.size());
    }

    private void giveTextures(List<IDrawer> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setTextureID(newTexture(), i);
        }
    }

    private int newTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        return textures[0];
    }

    /**
     * The frame size goes to every drawer as both its world size and its video size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mWorldWidth = width;
        mWorldHeight = height;
        GLES20.glViewport(0, 0, width, height);
        sizeDrawers(drawers, width, height);
        sizeDrawers(beforeDrawers, width, height);
        if (waterDrawer != null) {
            waterDrawer.setWorldSize(width, height);
            waterDrawer.setVideoSize(width, height);
        }
    }

    private void sizeDrawers(List<IDrawer> list, int width, int height) {
        for (IDrawer drawer : list) {
            drawer.setWorldSize(width, height);
            drawer.setVideoSize(width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glViewport(0, 0, mWorldWidth, mWorldHeight);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
        drawLayers(time);
        drawList(beforeDrawers, time);
        if (isWater && waterDrawer != null) {
            waterDrawer.draw(time);
        }
        if (proListener != null) {
            proListener.onClick((long) time);
        }
    }

    /**
     * Draws the layer drawers in list order.
     */
    protected void drawDrawers(int time) {
        drawList(drawers, time);
    }

    private void drawList(List<IDrawer> list, int time) {
        for (IDrawer drawer : list) {
            drawer.draw(time);
        }
    }

    /**
     * Builds the program that draws the video texture. Runs once per surface.
     */
    protected abstract void createVideoProgram();

    /**
     * Draws the video and the layer drawers (drawDrawers) in the order this renderer needs.
     */
    protected abstract void drawLayers(int time);
}
