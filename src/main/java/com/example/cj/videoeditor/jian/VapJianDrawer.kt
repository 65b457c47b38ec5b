/*
 * Draws one timeline segment from video frames that hold an alpha mask and a colour image in two
 * regions of the same frame. The constructor turns the segment's time range into start and end
 * values. It also parses the segment's alphaConfig JSON into an AnimConfig, which fills the quad
 * and two texture-coordinate arrays. The first draw compiles the shaders, creates an external
 * texture with a SurfaceTexture over it, and hands that SurfaceTexture to the callback registered
 * through getSurfaceTexture. Each draw then latches the newest frame and renders the quad,
 * shrinking the viewport to nothing outside the segment's time window.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.vap.AnimConfig
import com.example.cj.videoeditor.vap.GlFloatArray
import com.example.cj.videoeditor.vap.PointRect
import com.example.cj.videoeditor.vap.TexCoordsUtil
import com.example.cj.videoeditor.vap.VertexUtil
import javax.microedition.khronos.opengles.GL10

class VapJianDrawer(var mMatter: JianJson.TracksDTO.SegmentsDTO) : IDrawer {

    companion object {
        private const val TAG = "VapJianDrawer"
    }

    private var aPositionLocation = 0
    private var aTextureAlphaLocation = 0
    private var aTextureRgbLocation = 0
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var surfaceSizeChanged = false
    private var textureID = 0
    private var mSurfaceTexture: SurfaceTexture? = null
    private var uTextureLocation = 0

    private val vertexArray = GlFloatArray()
    private val alphaArray = GlFloatArray()
    private val rgbArray = GlFloatArray()

    var viewWidth: Int = 0
    var viewHeight: Int = 0

    private var shaderProgram: Int = -1

    var endTime: Float = 0F
    var startTime: Float = 0F
    var alpha: Double = 0.0

    /**
     * Receives the SurfaceTexture only when initRender creates it, so it has to be set before the
     * first draw or it is never invoked.
     */
    private var mSftCb: ((SurfaceTexture) -> Unit)? = null

    init {
        // Both bounds are divided by 1000; e.g. start 2000000 and duration 3000000 give startTime
        // 2000 and endTime 5000.
        val endTimeM = mMatter.targetTimerange.start.toLong() + mMatter.targetTimerange.duration
        endTime = endTimeM / 1000.0f
        startTime = mMatter.targetTimerange.start.toFloat() / 1000.0F
        // The segment's alphaConfig string becomes an AnimConfig whose sizes and rects set up the
        // quad and both coordinate arrays before any GL work happens.
        val animConfig = GsonManager.getInstance()
            .convert(mMatter.matter.alphaConfig, AnimConfig::class.java)
        setAnimConfig(animConfig)
        alpha = 1.0

    }



    override fun translate(dx: Float, dy: Float) {
        super.translate(dx, dy)
    }

    private fun setVertexBuf(config: AnimConfig) {
        L.e("onSurfaceChanged", "Vap mWidth== " + config)
        // A rect from the origin spanning the full config width and height is turned into quad
        // positions, and the result replaces vertexArray's array.
        val pointRect = PointRect(0, 0, config.width, config.height)
        vertexArray.array = VertexUtil.create(config.width, config.height, pointRect, vertexArray.array)
    }

    private fun setTexCoords(config: AnimConfig) {
        // Both coordinate sets index into the same videoWidth × videoHeight frame: alphaPointRect
        // picks the region read as the mask and rgbPointRect the region read as colour; the arrays
        // are replaced only after both are built.
        val empty1 = TexCoordsUtil.create(
            config.videoWidth, config.videoHeight,
            config.alphaPointRect, alphaArray.array
        )
        val empty2 = TexCoordsUtil.create(
            config.videoWidth, config.videoHeight,
            config.rgbPointRect, rgbArray.array
        )
        alphaArray.array = empty1
        rgbArray.array = empty2
    }

    fun initRender() {
        val args = IntArray(1)
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
            """attribute vec4 vPosition;
attribute vec4 vTexCoordinateAlpha;
attribute vec4 vTexCoordinateRgb;
varying vec2 v_TexCoordinateAlpha;
varying vec2 v_TexCoordinateRgb;

void main() {
    v_TexCoordinateAlpha = vec2(vTexCoordinateAlpha.x, vTexCoordinateAlpha.y);
    v_TexCoordinateRgb = vec2(vTexCoordinateRgb.x, vTexCoordinateRgb.y);
    gl_Position = vPosition;
}""")

        // Samples the one external texture twice, multiplies the colour by the mask's red channel
        // and uses that red channel as output alpha; e.g. mask red 0.5 on colour (1, 0.8, 0.2)
        // gives (0.5, 0.4, 0.1, 0.5).
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
            """#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES texture;
varying vec2 v_TexCoordinateAlpha;
varying vec2 v_TexCoordinateRgb;

void main () {
    vec4 alphaColor = texture2D(texture, v_TexCoordinateAlpha);
    vec4 rgbColor = texture2D(texture, v_TexCoordinateRgb);
    gl_FragColor = vec4(rgbColor.r*alphaColor.r, rgbColor.g*alphaColor.g, rgbColor.b*alphaColor.b, alphaColor.r);
}""")



        shaderProgram = GLES20.glCreateProgram()
        // 把顶点着色器加入到程序
        GLES20.glAttachShader(shaderProgram, vertexShader)
        // 把片段着色器加入到程序
        GLES20.glAttachShader(shaderProgram, fragmentShader)
        // 创建可执行的 OpenGL ES 程序
        GLES20.glLinkProgram(shaderProgram)
        // Locations are looked up by the names declared in the two shader strings above, so
        // renaming one side means renaming the other.
        uTextureLocation = GLES20.glGetUniformLocation(shaderProgram, "texture")
        aPositionLocation = GLES20.glGetAttribLocation(shaderProgram, "vPosition")
        aTextureAlphaLocation = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinateAlpha")
        aTextureRgbLocation = GLES20.glGetAttribLocation(shaderProgram, "vTexCoordinateRgb")

        GLES20.glGenTextures(1, args, 0)
        textureID = args[0]


        // The external OES target is what SurfaceTexture fills; minification uses nearest
        // sampling, magnification linear, and both axes clamp so coordinates at a region's edge
        // don't wrap into the other region.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID)
        checkGlError("glBindTexture textureID")
        GLES20.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL10.GL_TEXTURE_MIN_FILTER,
            GL10.GL_NEAREST.toFloat()
        )
        GLES20.glTexParameterf(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL10.GL_TEXTURE_MAG_FILTER,
            GL10.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL10.GL_TEXTURE_WRAP_S,
            GL10.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GL10.GL_TEXTURE_WRAP_T,
            GL10.GL_CLAMP_TO_EDGE
        )
        // The SurfaceTexture is created once per drawer, and the callback is fired at that moment
        // so the frame producer can render into it.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = SurfaceTexture(textureID)
            L.i("deCodedeCode", "initRender $textureID")
            mSftCb?.invoke(mSurfaceTexture!!)
        }
    }

    override fun getSurfaceTexture(cb: (SurfaceTexture) -> Unit) {
        mSftCb = cb

    }

    fun setAnimConfig(config: AnimConfig) {
        setVertexBuf(config)
        setTexCoords(config)
    }

    /**
     * Non-positive sizes are ignored here, while setWorldSize still stores them in viewWidth and
     * viewHeight, which are what draw uses for the viewport.
     */
    fun updateViewPort(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            surfaceSizeChanged = true
            surfaceWidth = width
            surfaceHeight = height
        }
    }

    override fun setWorldSize(width: Int, height: Int) {
        updateViewPort(width, height)
        viewWidth = width
        viewHeight = height
    }

    override fun release() {}

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun setAlpha(alpha: Float) {}

    override fun setTextureID(id: Int, index: Int) {}


    override fun upDataTextures(bitmap: Bitmap, index: Int) {}

    override fun draw(time: Long) {
        // The first call builds the program and texture, later calls reuse them; updateTexImage
        // latches the newest frame into textureID before it is sampled.
        if (shaderProgram == -1) initRender()
        mSurfaceTexture?.updateTexImage()


        val f = time.toFloat()
        // Inside [startTime, endTime) the quad fills viewWidth × viewHeight, otherwise the
        // viewport is 0×0 and no pixels are produced; with a 2000 to 5000 window, time 4999 draws
        // and 5000 does not.
        if(f >= startTime && f < endTime){
            GLES20.glViewport(0, 0, viewWidth, viewHeight)
        }else{
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES20.glUseProgram(shaderProgram)

        // Position, then the texture on unit 0, then both coordinate arrays are bound before the
        // four vertices are drawn as a triangle strip.
        vertexArray.setVertexAttribPointer(aPositionLocation)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureID)
        GLES20.glUniform1i(uTextureLocation, 0)
        alphaArray.setVertexAttribPointer(aTextureAlphaLocation)
        rgbArray.setVertexAttribPointer(aTextureRgbLocation)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Returns the shader handle right after compiling, without querying the compile status.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = GLES20.glCreateShader(type)
        // 添加着色器代码并编译它
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }


    private fun checkGlError(op: String) {

    }
}
