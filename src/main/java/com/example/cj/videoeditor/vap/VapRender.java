package com.example.cj.videoeditor.vap;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.utils.OpenGLUtil;

/**
 * Renderer for an alpha video laid out by an AnimConfig: the layer drawers are drawn first and the
 * video, its colour multiplied by the mask from the alpha region, goes over them, so the layers
 * show through the transparent parts. setAnimConfig must come before the first frame.
 */
public class VapRender extends MainRenderer {

    private final GlFloatArray vertexArray = new GlFloatArray();
    private final GlFloatArray alphaArray = new GlFloatArray();
    private final GlFloatArray rgbArray = new GlFloatArray();

    private int shaderProgram = -1;
    private int uTextureLocation = -1;
    private int aPositionLocation = -1;
    private int aTextureAlphaLocation = -1;
    private int aTextureRgbLocation = -1;

    /**
     * The quad covers the whole frame; the texture coordinates come from the config's two
     * regions.
     */
    @Override
    public void setAnimConfig(AnimConfig animConfig) {
        super.setAnimConfig(animConfig);
        vertexArray.setArray(VertexUtil.INSTANCE.create(animConfig.getWidth(), animConfig.getHeight(),
                new PointRect(0, 0, animConfig.getWidth(), animConfig.getHeight()), vertexArray.getArray()));
        setTexCoords(animConfig, animConfig.getVideoWidth(), animConfig.getVideoHeight());
    }

    /**
     * frameWidth x frameHeight is the decoded frame that both regions are cut from.
     */
    protected void setTexCoords(AnimConfig config, int frameWidth, int frameHeight) {
        alphaArray.setArray(TexCoordsUtil.INSTANCE.create(frameWidth, frameHeight,
                config.getAlphaPointRect(), alphaArray.getArray()));
        rgbArray.setArray(TexCoordsUtil.INSTANCE.create(frameWidth, frameHeight,
                config.getRgbPointRect(), rgbArray.getArray()));
    }

    @Override
    protected void createVideoProgram() {
        shaderProgram = OpenGLUtil.INSTANCE.createProgram(
                "attribute vec4 vPosition;\n" +
                        "attribute vec4 vTexCoordinateAlpha;\n" +
                        "attribute vec4 vTexCoordinateRgb;\n" +
                        "varying vec2 v_TexCoordinateAlpha;\n" +
                        "varying vec2 v_TexCoordinateRgb;\n" +
                        "void main() {\n" +
                        "    v_TexCoordinateAlpha = vec2(vTexCoordinateAlpha.x, vTexCoordinateAlpha.y);\n" +
                        "    v_TexCoordinateRgb = vec2(vTexCoordinateRgb.x, vTexCoordinateRgb.y);\n" +
                        "    gl_Position = vPosition;\n" +
                        "}",
                // The mask's red channel is the alpha; the colour is premultiplied by it.
                "#extension GL_OES_EGL_image_external : require\n" +
                        "precision mediump float;\n" +
                        "uniform samplerExternalOES texture;\n" +
                        "varying vec2 v_TexCoordinateAlpha;\n" +
                        "varying vec2 v_TexCoordinateRgb;\n" +
                        "void main () {\n" +
                        "    vec4 alphaColor = texture2D(texture, v_TexCoordinateAlpha);\n" +
                        "    vec4 rgbColor = texture2D(texture, v_TexCoordinateRgb);\n" +
                        "    gl_FragColor = vec4(rgbColor.rgb * alphaColor.r, alphaColor.r);\n" +
                        "}");
        uTextureLocation = GLES20.glGetUniformLocation(shaderProgram, "texture");
        aPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
        aTextureAlphaLocation = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinateAlpha");
        aTextureRgbLocation = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinateRgb");
    }

    @Override
    protected void drawLayers(int time) {
        drawDrawers(time);
        drawVideo();
    }

    private void drawVideo() {
        GLES20.glViewport(0, 0, mWorldWidth, mWorldHeight);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glUseProgram(shaderProgram);
        vertexArray.setVertexAttribPointer(aPositionLocation);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mVideoTextureId);
        GLES20.glUniform1i(uTextureLocation, 0);
        alphaArray.setVertexAttribPointer(aTextureAlphaLocation);
        rgbArray.setVertexAttribPointer(aTextureRgbLocation);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPositionLocation);
        GLES20.glDisableVertexAttribArray(aTextureAlphaLocation);
        GLES20.glDisableVertexAttribArray(aTextureRgbLocation);
    }
}
