/*
 * Draws one bitmap as a full-screen quad through a perspective camera, and shows it only while the
 * draw time lies inside the start and end times of mMatter. setTextureID must supply a texture id
 * first, because draw does nothing while the id is -1. setWorldSize fills the projection and view
 * matrices that each frame combines with a model matrix. On each frame, draw builds the shader
 * program once, binds the texture, uploads the current bitmap into it and then draws the quad,
 * which the fragment shader stretches and blurs. release frees the program and the texture whose
 * id was passed in.
 */
package com.example.cj.videoeditor.temp.y220712

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class JianDan2Drawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Four corners in triangle-strip order: top-left, bottom-left, top-right, bottom-right.
     */
    private val mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)
    /**
     * Each corner gets the matching texture corner with v = 0 at the top, so row 0 of the bitmap
     * lands on the top edge of the quad.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer//纹理坐标buffer

    // ------- 系数变换 ---------
    var progress: Float = 0f
    var progress2: Float = 0f

    init {
        initPos()
    }

    /**
     * The buffers are direct and in native byte order because glVertexAttribPointer reads their
     * memory straight from the start; position(0) rewinds them after put.
     */
    private fun initPos() {
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    var worldW = 0
    var worldH = 0

    /**
     * This has to run before the first visible frame, because doDraw builds the MVP matrix from
     * projectionMatrix and viewMatrix, which stay all zeros until now.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        // 计算宽高比
        val ratio = worldW.toFloat() / worldH
        // The frustum's x range follows the aspect ratio, so 1080x1920 gives ratio 0.5625 and x
        // from -0.5625 to 0.5625; the y range from -0.6 to 0.53 is not centred.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f, 1f, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // If the program does not exist yet, the handle is still -1 and GL ignores this upload;
        // doDraw uploads a freshly computed matrix on every frame anyway.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * Only one texture is used, so index is ignored.
     */
    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * The new bitmap is only stored here; bindBitmapToTexture uploads it on the next draw.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1
    var progressHandle = -1
    var progressHandle2 = -1

    /**
     * The program is linked only on the first call, and the attribute and uniform locations are
     * cached at that point; every later call only makes it current again.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
            //创建一个OpenGL ES程序，将顶点着色器添加到程序
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器添加到程序中
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片段着色器添加到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //创建OpenGL ES程序可执行文件
            GLES20.glLinkProgram(mProgram)
            // The shaders stay attached to the linked program, so deleting them now only marks
            // them to be freed together with the program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            //获取图片句柄
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture1")
            //获取变换矩阵vMatrix成员句柄
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")

            progressHandle = GLES30.glGetUniformLocation(mProgram, "progress")
            progressHandle2 = GLES30.glGetUniformLocation(mProgram, "progress2")
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * Every frame binds the texture to unit 0 and points vTexture1 at unit 0, with linear
     * filtering and edges clamped for reads outside 0..1.
     */
    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * The whole bitmap is uploaded again on every frame; a recycled bitmap is skipped, and any
     * exception is dropped, so the texture keeps what it held before.
     */
    private fun bindBitmapToTexture() {
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {

        }
    }

    var a = 0f
    var v0 = 15f  // 速度
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var angle = 1.0f
    var scale = 1.0f
    var sTime = 440.0f

    /**
     * The blend function expects premultiplied alpha: the result is source plus (1 - source alpha)
     * times destination.
     */
    private fun doDraw(time: Long) {
        //链接混合
        GLES20.glEnable(GLES20.GL_BLEND)
        //方程式的效果是源颜色 +（1-源颜色的alpha）* 目标颜色
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // 不在区域内不绘制
        if (time >= mMatter.time_start && time <= mMatter.time_end) {
            // With progress = 1.1 the shader evaluates the curve at t = -0.1, which gives y ≈
            // -0.0147 and a horizontal factor t_progress ≈ 0.9855, so the image is magnified by
            // about 1.5% in width. The shader also divides by scale 0.75, which maps rows to
            // -0.167..1.167, and rows outside 0..1 are drawn with the 9x9 blur.
            progress = 1.1f
            // With ratio2 = (1, 1/0.5625), the corner distance is about 1.02, which stays below
            // progress2 = 1.1, so step returns 0 at every pixel and the output is always the
            // toColor branch.
            progress2 = 1.1f
            GLES20.glViewport(0, 0, worldW, worldH)
        } else {
            angle = 1.0f
            progress = 1.1f
            progress2 = 1.1f
            scale = 1.0f
            // Outside the time window the viewport is zero-sized, so the draw call below covers no
            // pixels.
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        // Only x and y are supplied for the vec3 aPosition, so GL fills z with 0.
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        Matrix.setIdentityM(modelMatrix, 0)  // 将给定矩阵分配对角线1，其余为0
        // The quad is moved slightly down and to z = 1, which puts it 9 units in front of the
        // camera at z = 10, between the near plane at 5.1 and the far plane at 20.
        Matrix.translateM(modelMatrix, 0, -0f, -0.05f, 1f) //以定义变换, x轴 y轴


        // A z scale of 0 flattens the quad onto its plane.
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0.0f) //按指定的倍数对给定矩阵进行缩放
        // The MVP is projection × view × model, so the model transform is applied to the vertices
        // first.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)

        GLES20.glUniform1f(progressHandle, progress)
        GLES20.glUniform1f(progressHandle2, progress2)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * This also deletes the texture id passed to setTextureID, so the caller must not use that id
     * afterwards.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the shader handle straight after compiling; createGLPrg attaches the shader and then
     * links.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * For each pixel the shader mixes a transparent colour with a texture sample by comparing the
     * aspect-corrected distance from the centre with progress2. Texture coordinates are stretched
     * by a cubic Bézier of 1 - progress and squashed vertically by scale. Samples that fall
     * outside the texture are replaced by a 9x9 box blur taken around the unwarped coordinate.
     */
    private fun getFragmentShader(): String {
        return """
precision highp float;

uniform sampler2D vTexture1;
varying vec2 vCoordinate;
uniform float progress ;
uniform float progress2 ;
vec2 ratio2;

float scale = 0.75; //缩放比例
float intensity  = 0.04; //强度
const int passes = 9; //传递及格 超过

vec4 getFromColor(vec2 fromUv) {
    return vec4(0,0,0,0);

}

vec4 getToColor(vec2 toUv) {
    return texture2D(vTexture1, toUv);
    return vec4(0,0,0,0);
}

//线性模糊  
vec4 transitionBlur (vec2 uv) {
    vec4 c1 = vec4(0.0), c2 = vec4(0.0);
    float disp = intensity ;
    for (int xi=0; xi<passes; xi++)
    {
        float x = float(xi) / float(passes) - 0.5;
        for (int yi=0; yi<passes; yi++)
        {
            float y = float(yi) / float(passes) - 0.5;
            vec2 v = vec2(x,y);
            float d = disp;
            c1 += vec4(0,0,0,0);

        }
    }
    return c1 /= float(passes*passes);
}
vec4 transitionBlur2 (vec2 uv) {
    vec4 c1 = vec4(0.0), c2 = vec4(0.0);
    float disp = intensity ;
    for (int xi=0; xi<passes; xi++)
    {
        float x = float(xi) / float(passes) - 0.5;
        for (int yi=0; yi<passes; yi++)
        {
            float y = float(yi) / float(passes) - 0.5;
            vec2 v = vec2(x,y);
            float d = disp;
//            c1 += getToColor(vTexture1, uv + d*v);
            c1 += texture2D(vTexture1, uv + d*v);
//            c1 += vec4(0,0,0,0);
        }
    }
    return c1 /= float(passes*passes);
}

vec2 lm_cubic_bezier(vec2 p0, vec2 p1, vec2 p2, vec2 p3,float t)
{
    float t_inv = 1.0-t;
    float t_inv_2 = pow(t_inv,2.0);
    float t_inv_3 = pow(t_inv,3.0);
    float t_2 = t*t;
    float t_3 = t*t*t;
    vec2 p = p0*t_inv_3+3.0*p1*t*t_inv_2+3.0*p2*t_2*t_inv+p3*t_3;
    return p;
}


vec2 transform(vec2 texCoord)
{
    vec2 uv0 = texCoord;
    vec2 p0 = vec2(0.0);
    vec2 p3 = vec2(1.0);
    vec2 p1 = vec2(0.55,0.055);
    vec2 p2 = vec2(0.675,0.19);
    vec2 p11 = vec2(0.215,0.61);
    vec2 p21 = vec2(0.355,1.0);

    float intensity = 10.0;
    float period = 3.0;
    float t_progress = 1.0;

    vec2 res = lm_cubic_bezier(p0,p1,p2,p3, 1.0 - progress);
    t_progress = 1.0/(1.0-res.y+0.00001);
    uv0.y = 0.5 + (uv0.y - 0.5)  / scale;
    vec2 uv1 = uv0;
    uv1.x = (uv1.x-0.5)*t_progress+0.5;
    return vec2(uv1.x,uv1.y);
}

vec4 fromColor (vec2 p )
{
    vec2 uv = p;
    p.y =  0.5 + (p.y - 0.5)  / scale;
    if (p.y < 0.0 || p.y > 1.0) {
        return transitionBlur(uv);
    } else {
        return getFromColor(p);
    }
}
vec4 toColor (vec2 p)
{
    vec2 uv = p;
    vec2 uv1 = transform(uv);
    if(uv1.x <0.0 || uv1.x > 1.0 || uv1.y < 0.0 || uv1.y > 1.0) {
        return transitionBlur2(uv);
    }
    return getToColor(uv1);
}

vec4 transition (vec2 p) {

    
    float dist = length((vec2(p) - 0.5) * ratio2);
    vec2 uv0 = p;
    return mix(
        fromColor(p) ,
        toColor(uv0),
        1.0 - step(progress2, dist)
    );
}

void main() {


    ratio2 = vec2(1.0, 1.0 / 0.5625);

    gl_FragColor = transition(vCoordinate);
}
"""
    }

    //  aPosition 为传进来的坐标系 顶点 vec3 为数组[x y z]
    // vCoordinate 传递到片段着色器中的坐标变换
    private fun getVertexShader(): String {
        // Passes the texture coordinate through unchanged and places each vertex with the MVP
        // matrix.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }


}
