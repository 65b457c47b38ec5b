/*
 * Draws the video's external OES texture over the whole world viewport as the bottom layer, then
 * passes the time to the inherited drawDrawers. createVideoProgram compiles a pass-through program
 * and stores the attribute and uniform locations that drawVideo reads later. The strip buffers are
 * built once in the constructor from the coordinate arrays. drawVideo takes its viewport size and
 * texture id from the inherited mWorldWidth, mWorldHeight and mVideoTextureId.
 */
package com.example.cj.videoeditor.drawer;

import android.content.res.Resources;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.utils.OpenGLUtil;

import java.nio.FloatBuffer;

/**
 * Renderer for an opaque video: the video fills the frame first and the layer drawers are drawn
 * over it.
 */
public class VideoDrawer extends MainRenderer {

    /**
     * Strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private final float[] mVertexCoors = {
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    };

    /**
     * t = 0 goes to the top vertices: the decoder's first row is the top of the picture.
     */
    private final float[] mTextureCoors = {
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    };

    /**
     * Built once from the arrays above and read again on every video draw.
     */
    private final FloatBuffer mVertexBuffer;
    private final FloatBuffer mTextureBuffer;
    private int mProgram = -1;
    private int mVertexPosHandler = -1;
    private int mTexturePosHandler = -1;
    private int mTextureHandler = -1;

    /**
     * The shaders are inline, so resources is not read.
     */
    public VideoDrawer(Resources resources) {
        mVertexBuffer = OpenGLUtil.INSTANCE.createFloatBuffer(mVertexCoors);
        mTextureBuffer = OpenGLUtil.INSTANCE.createFloatBuffer(mTextureCoors);
    }

    @Override
    protected void createVideoProgram() {
        // The vertex shader applies no matrix, so the quad fills whatever viewport is set. The
        // newline after the extension line is needed because a GLSL directive runs to the end of
        // its line; without it the declarations after it would become part of the directive.
        mProgram = OpenGLUtil.INSTANCE.createProgram(
                "attribute vec4 aPosition;" +
                        "attribute vec2 aCoordinate;" +
                        "varying vec2 vCoordinate;" +
                        "void main() {" +
                        "  gl_Position = aPosition;" +
                        "  vCoordinate = aCoordinate;" +
                        "}",
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;" +
                        "uniform samplerExternalOES uTexture;" +
                        "varying vec2 vCoordinate;" +
                        "void main() {" +
                        "  gl_FragColor = texture2D(uTexture, vCoordinate);" +
                        "}");
        // A location is -1 if the program has no active variable of that name.
        mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate");
        mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture");
    }

    @Override
    protected void drawLayers(int time) {
        // The video goes first so that everything drawn after it lands on top.
        drawVideo();
        drawDrawers(time);
    }

    private void drawVideo() {
        // The viewport is reset to the full world on each frame because layer drawers such as
        // BitmapSDrawer leave their own smaller viewport behind.
        GLES20.glViewport(0, 0, mWorldWidth, mWorldHeight);
        // The video is opaque and lies under everything, so it is drawn without blending.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The video must be bound to the external OES target that the samplerExternalOES reads; a
        // TEXTURE_2D binding would not reach that sampler.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTextureId);
        GLES20.glUniform1i(mTextureHandler, 0);
        GLES20.glEnableVertexAttribArray(mVertexPosHandler);
        GLES20.glEnableVertexAttribArray(mTexturePosHandler);
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attributes are switched off again so that this program's arrays stay out of the next
        // drawer's state.
        GLES20.glDisableVertexAttribArray(mVertexPosHandler);
        GLES20.glDisableVertexAttribArray(mTexturePosHandler);
    }
}
