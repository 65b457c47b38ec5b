/*
 * Draws one bitmap as an animated quad inside a sub-viewport of the GL surface. draw(time) builds
 * the shader program once, binds the texture id given by setTextureID, uploads the current bitmap
 * into it on every frame, and then doDraw places the viewport and passes an eased progress value
 * to the fragment shader, which spins, zooms and fades the image. Positions come from the matter
 * data in a 720x1280 design space and are scaled to the size set by setWorldSize. draw does
 * nothing until a texture id other than -1 is set, and every GL call needs a current context on
 * the GL thread.
 */
package com.example.cj.videoeditor.temp.y2209

import android.graphics.Bitmap
import android.opengl.GLES30
import android.opengl.GLUtils
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mMatter gives size, position, start time and tag for this frame's animation; lastMatter only
 * gives the start point of the glide used when the tag is not 0.
 */
class ZuiMeiDrawer(var mMatter: TempData.Matter, var lastMatter: TempData.Matter, private var mBitmap: Bitmap): IDrawer {
    /**
     * Full-screen quad in normalized device coordinates, ordered bottom-left, bottom-right,
     * top-left, top-right for GL_TRIANGLE_STRIP.
     */
    private var mVertexCoors: FloatArray = floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    /**
     * The v values are flipped against the vertices (v=1 at the bottom) so the bitmap's first row
     * shows at the top of the quad.
     */
    private val mTextureCoors = floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f)

    private var mTextureId = -1
    private var mProgram: Int = -1
    private var mVertexPosHandler: Int = -1
    private var mTexturePosHandler: Int = -1
    private var mTextureHandler: Int = -1
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle: Int = -1
    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    var mProgressHandle: Int = -1

    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer

    init {
        initPos()
    }

    /**
     * glVertexAttribPointer reads client-side buffers from native memory, so the arrays are copied
     * into direct, native-order buffers; position(0) makes GL read from the first float.
     */
    private fun initPos() {
        //顶点坐标的转化
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)

        //纹理坐标转化
        val cc = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        cc.order(ByteOrder.nativeOrder())
        mTextureBuffer = cc.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    /**
     * Only swaps the bitmap; index and time are ignored, and the new pixels reach the GPU on the
     * next draw.
     */
    fun upDataTextures(bitmap: Bitmap, index: Int, time: Long) {
        this.mBitmap = bitmap
    }


    override fun setVideoSize(videoW: Int, videoH: Int) {}

    /**
     * Until this is called worldW and worldH stay 0, so doDraw computes a zero-sized viewport.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldH = worldH
        this.worldW = worldW
        L.e("onSurfaceChanged", "img worldW== $worldW")
        L.e("onSurfaceChanged", "img worldH== $worldH")
    }

    override fun setAlpha(alpha: Float) {}

    /**
     * index is ignored; the id is later deleted by release, so this drawer takes ownership of it.
     */
    override fun setTextureID(id: Int, index:Int) {
        this.mTextureId = id
    }

    /**
     * The program must be in use before activateTexture, because glUniform1i writes to the current
     * program.
     */
    override fun draw(time: Long) {
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    private fun createGLPrg() {
        // -1 marks "not built yet", so shaders compile and link only on the first draw; deleting
        // them after linking only flags them, and they stay alive while attached.
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, getFragmentShader())
            mProgram = GLES30.glCreateProgram()
            GLES30.glAttachShader(mProgram, vertexShader)
            GLES30.glAttachShader(mProgram, fragmentShader)
            GLES30.glLinkProgram(mProgram)
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES30.glGetUniformLocation(mProgram, "uTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            mProgressHandle = GLES30.glGetUniformLocation(mProgram, "progress")
        }
        GLES30.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        // Points the sampler at texture unit 0, where mTextureId was just bound.
        GLES30.glUniform1i(mTextureHandler, 0)

        GLES30.glEnable(GLES30.GL_BLEND)
        // GL_ONE with GL_ONE_MINUS_SRC_ALPHA expects premultiplied color, which matches the shader
        // multiplying all four channels by _alpha.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        // These parameters apply to whatever texture is bound on unit 0, i.e. mTextureId.
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR.toFloat())
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
        val bitmap = mBitmap
        if (!bitmap.isRecycled) {
            // Reallocates and uploads the whole image every frame; a recycled bitmap is skipped
            // and the texture keeps its last contents.
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        }
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        this.mBitmap = bitmap
    }


    /**
     * Kept across frames: when time is outside the drawing window it is not updated, so the last
     * value is sent again.
     */
    var progress = 0f
    private fun doDraw(time: Long) {
        // Outside the window from time_start to 4120 the viewport collapses to 0x0, so the draw
        // call below still runs but covers no pixels.
        if (time < mMatter.time_start || time > 520 + 3600) {
            GLES30.glViewport(0, 0, 0, 0)
        } else {
            // All operands are Int (glViewport takes Int), so dividing first truncates: w=100
            // gives 33, then with worldW=1080 gives 33*1080/720=49. GL's viewport origin is
            // bottom-left, so y counts up from the bottom.
            val w = (mMatter.w/3*worldW/720)
            val h = (mMatter.h/3*worldH/1280)
            var x = (mMatter.x*worldW/720)
            var y = (mMatter.y*worldH/1280)
            val d = 600L
            val time2 = time - mMatter.time_start
            if (mMatter.tag == 0) {
                if (time2 < d) {
                    // Cosine ease-in-out, (1-cos(pi*t))/2: time2=300 gives t=0.5 and 0.5;
                    // time2=150 gives t=0.25 and about 0.146.
                    progress = time2 / (d * 1f)
                    progress = (-(Math.cos(Math.PI * progress) - 1) / 2).toFloat()
                } else {
                    progress = 1f
                }
            } else {
                // For a nonzero tag the shader effect is held at its end state, and only the
                // position animates, over 520 time units.
                progress = 1f
                if (time2 < d - 80) {
                    // 从上一个素材的位置缓动到当前位置
                    val f = (-(Math.cos(time2 / (d - 80f) * Math.PI) - 1) / 2).toFloat()
                    val x2 = (lastMatter.x*worldW/720)
                    val y2 = (lastMatter.y*worldH/1280)
                    // Eased interpolation between the two positions: x2=100, x=300, f=0.5 gives
                    // 200.
                    x = x2 + ((x - x2)*f).toInt()
                    y = (y2 + (y - y2)*f).toInt()
                } else {
                    // Snaps to the exact target once the glide is over.
                    x = (mMatter.x*worldW/720)
                    y = (mMatter.y*worldH/1280)
                }
            }
            GLES30.glViewport(x, y, w, h)
        }
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(mVertexPosHandler, 2, GLES30.GL_FLOAT, false, 0, mVertexBuffer)
        GLES30.glVertexAttribPointer(mTexturePosHandler, 2, GLES30.GL_FLOAT, false, 0, mTextureBuffer)

        // Drives the shader's fade, zoom and rotation; 1 means fully opaque, full size and
        // unrotated.
        GLES30.glUniform1f(mProgressHandle, progress)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes both the texture and the program, so a later draw would use deleted names; the
     * bitmap itself is not recycled here.
     */
    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES30.glDeleteProgram(mProgram)
    }




    /**
     * Returns the shader handle straight after compiling.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }

    /**
     * With control points y=0,0,1,1, getLinerValue equals 3t²-2t³, so alpha rises smoothly over
     * progress 0..0.2 (progress*5 maps it to 0..1). The rotation starts at -4π, two full turns,
     * and unwinds to 0. Coordinates are scaled to 720x1280 before rotating so the spin is not
     * skewed by the aspect ratio. They are then divided by the zoom bezier's y, which goes from 0
     * up to 1, so the image grows to full size. The step() factors turn samples outside 0..1 into
     * transparent black.
     */
    private fun getFragmentShader(): String {
        return "" +
                "precision highp float;\n" +
                "uniform sampler2D uTexture;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float progress;\n" +
                "\n" +
                "//贝塞尔曲线 三次方公式\n" +
                "vec2 lm_cubic_bezier(vec2 p0, vec2 p1, vec2 p2, vec2 p3,float t)\n" +
                "{\n" +
                "    float t_inv = 1.0-t;\n" +
                "    float t_inv_2 = pow(t_inv,2.0);\n" +
                "    float t_inv_3 = pow(t_inv,3.0);\n" +
                "    float t_2 = pow(t,2.0);\n" +
                "    float t_3 = pow(t,3.0);\n" +
                "    vec2 p = p0*t_inv_3+3.0*p1*t*t_inv_2+3.0*p2*t_2*t_inv+p3*t_3;\n" +
                "    return p;\n" +
                "}\n" +
                "\n" +
                "#define PI 3.1415926\n" +
                "//周期\n" +
                "float duration = 1.3;\n" +
                "\n" +
                "vec2 transform(vec2 texCoord,float theta,float zOffset)\n" +
                "{\n" +
                "    vec2 res = texCoord - 0.5;\n" +
                "\n" +
                "    // res.x = res.x / cos(theta) + 0.0001;\n" +
                "    // res.y = res.y / (1.0 - res.x * sin(theta));\n" +
                "    // res.x = res.x / (1.0 - res.x * sin(theta));\n" +
                "    //旋转\n" +
                "    float u_width =  720.0;\n" +
                "    float u_height = 1280.0;\n" +
                "    res = res * vec2(u_width, u_height);\n" +
                "    res = vec2(res.x * cos(theta) + res.y * (-sin(theta)), res.x * sin(theta) + res.y * cos(theta)); // 也可以写成dot的形式\n" +
                "    res = res / vec2(u_width, u_height);\n" +
                "    //缩放\n" +
                "    res = res / zOffset;\n" +
                "\n" +
                "    res = res + 0.5;\n" +
                "    return res;\n" +
                "}\n" +
                "\n" +
                "float getLinerValue(float p) {\n" +
                "    vec2 xp0 = vec2(0.0);\n" +
                "    vec2 xp3 = vec2(1.0);\n" +
                "    vec2 xp1 = vec2(0.0, 0.0);\n" +
                "    vec2 xp2 = vec2(1.0, 1.0);\n" +
                "    vec2 bezier = lm_cubic_bezier(xp0, xp1, xp2, xp3, p);\n" +
                "    return clamp(bezier.y, 0.0, 1.0);\n" +
                "}\n" +
                "\n" +
                "void main()\n" +
                "{\n" +
                "\n" +
                "    vec2 uv = vCoordinate;\n" +
                "\n" +
                "    float _alpha = 1.0;\n" +
                "    if (progress <= 0.2) {\n" +
                "        _alpha = getLinerValue(progress * 5.0);\n" +
                "    }\n" +
                "    // 放大\n" +
                "    float zOffset;\n" +
                "    vec2 xp0 = vec2(0.0);\n" +
                "    vec2 xp3 = vec2(1.0);\n" +
                "    vec2 xp1 = vec2(0.39, 0.575);\n" +
                "    vec2 xp2 = vec2(0.565, 1.0);\n" +
                "    vec2 zBezier = lm_cubic_bezier(xp0, xp1, xp2, xp3, progress);\n" +
                "\n" +
                "\n" +
                "    //旋转角度\n" +
                "    float theta = -PI * 4.0;\n" +
                "    float thetaValue = getLinerValue(progress);\n" +
                "    theta = theta * (1.0 - thetaValue);\n" +
                "    vec2 uv0 = transform(uv, theta , zBezier.y);\n" +
                "    vec4 resultColor = texture2D(uTexture, uv0) * step(uv0.x, 1.0) * step(uv0.y, 1.0) * step(0.0, uv0.x) * step(0.0, uv0.y) ;\n" +
                "    gl_FragColor = resultColor * _alpha ;\n" +
                "\n" +
                "}"
    }

    /**
     * Passes the position through unchanged; vMatrix is declared but not applied.
     */
    private fun getVertexShader(): String {
        return "" +
                "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * Surface size in pixels from setWorldSize, used to scale the design-space coordinates.
     */
    var worldW = 0
    var worldH = 0
    var PI = 3.1415926

}
