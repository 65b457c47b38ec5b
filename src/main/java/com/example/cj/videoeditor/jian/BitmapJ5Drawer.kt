/*
 * Draws one text bitmap as a moved, scaled and turned quad over the output frame during one
 * segment, blended with premultiplied alpha. The constructor reads the clip's fixed scale, alpha,
 * rotation and position, collects the matching keyframe lists, and fills the fixed
 * texture-coordinate buffer. Each visible draw first calls place, which swaps in keyframed values
 * for the time since the segment start and rewrites the vertex buffer. Then it builds the program
 * on first use, uploads the bitmap once per texture or bitmap change, and draws a triangle strip;
 * all of this needs a current GL context.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import com.example.cj.videoeditor.utils.OpenGLUtil
import android.opengl.GLES20
import android.opengl.GLUtils
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.JianJson
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.KeyframeUtils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin

/**
 * A keyframed text layer: TextDo's placement done in GL. mBitmap is the text alone, at its size in
 * preview pixels (MainToken.paster_width × paster_height is the preview frame). Its centre sits at
 * the clip position ([-1, 1], y up), scaled by 0.9 × scale and turned clockwise by rotation
 * degrees, with the clip alpha; the KFTypeScaleX, KFTypeRotation, KFTypeGlobalAlpha,
 * KFTypePositionX and KFTypePositionY keyframes animate those values from the segment start.
 * The preview frame maps onto the whole output frame.
 */
class BitmapJ5Drawer(var mMatter: JianJson.TracksDTO.SegmentsDTO, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Texture coordinates in strip order bottom-left, bottom-right, top-left, top-right; the
     * bitmap's first row goes to the top vertices.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    /**
     * Rebuilt every frame from the placement, same order as mTextureCoors.
     */
    private val mVertexCoors = FloatArray(8)
    /**
     * mVertexBuffer starts empty and place refills it before each draw; mTextureBuffer never
     * changes.
     */
    private lateinit var mVertexBuffer: FloatBuffer
    private lateinit var mTextureBuffer: FloatBuffer
    private var mTextureId = -1
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandler = -1
    private var mAlphaHandler = -1
    private var isUploaded = false

    var worldW = 0
    var worldH = 0
    var startTime: Long = 0
    var endTime: Long = 0
    /**
     * Clip values: scale 1 means the bitmap's own size times 0.9, rotation is in degrees, and the
     * translations run from -1 to 1 with y up and 0 at the centre.
     */
    var scaleX = 1f
    /**
     * Clamped to [0, 1] only when passed to the shader, so a keyframed value past either end still
     * gives a valid blend factor.
     */
    private var alpha = 1f
    var rotate = 0f
    var translateFX = 0f
    var translateFY = 0f

    /**
     * One list per animated property; an empty list keeps the clip's fixed value in force.
     */
    var KFTypeScaleX = ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeRotation = ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeGlobalAlpha = ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypePositionX = ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypePositionY = ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()

    init {
        // µs to ms by integer division, as draw's time is in ms.
        startTime = mMatter.targetTimerange.start.toLong() / 1000
        endTime = (mMatter.targetTimerange.start.toLong() + mMatter.targetTimerange.duration) / 1000
        scaleX = mMatter.clip.scale.x
        alpha = mMatter.clip.alpha
        rotate = mMatter.clip.rotation
        translateFX = mMatter.clip.transform.x
        translateFY = mMatter.clip.transform.y
        // Other property types do not apply to text.
        mMatter.commonKeyframes.forEach {
            // Every matching group is appended, so two groups of one type join into a single list
            // in their order.
            when (it.propertyType) {
                "KFTypeScaleX" -> KFTypeScaleX.addAll(it.keyframeList)
                "KFTypeRotation" -> KFTypeRotation.addAll(it.keyframeList)
                "KFTypeGlobalAlpha" -> KFTypeGlobalAlpha.addAll(it.keyframeList)
                "KFTypePositionX" -> KFTypePositionX.addAll(it.keyframeList)
                "KFTypePositionY" -> KFTypePositionY.addAll(it.keyframeList)
            }
        }
        mVertexBuffer = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {}

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
        isUploaded = false
    }

    /**
     * This value holds only until place overwrites it from a non-empty KFTypeGlobalAlpha list.
     */
    override fun setAlpha(alpha: Float) {
        this.alpha = alpha
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
        isUploaded = false
    }

    /**
     * Works out the values at time (ms) and the quad's corners in GL coordinates.
     */
    private fun place(time: Long) {
        // t is ms since the segment start, the time base passed to KeyframeUtils; at time ==
        // startTime it is 0.
        val t = time - startTime
        if (KFTypeScaleX.size > 0) {
            scaleX = KeyframeUtils.keyframeValue(KFTypeScaleX, t)
        }
        if (KFTypeRotation.size > 0) {
            rotate = KeyframeUtils.keyframeValue(KFTypeRotation, t)
        }
        if (KFTypeGlobalAlpha.size > 0) {
            alpha = KeyframeUtils.keyframeValue(KFTypeGlobalAlpha, t)
        }
        if (KFTypePositionX.size > 0) {
            translateFX = KeyframeUtils.keyframeValue(KFTypePositionX, t)
        }
        if (KFTypePositionY.size > 0) {
            translateFY = KeyframeUtils.keyframeValue(KFTypePositionY, t)
        }
        // Preview frame in pixels, y down; the output frame stands in when no preview was laid out.
        val pw = (if (MainToken.paster_width > 0) MainToken.paster_width else worldW).toFloat()
        val ph = (if (MainToken.paster_height > 0) MainToken.paster_height else worldH).toFloat()
        // Maps [-1, 1] to preview pixels with y flipped: on a 1080x1920 preview, translate (0.5,
        // 0.5) gives cx = 1080 × 1.5 / 2 = 810 and cy = 1920 × (1 - 0.75) = 480, right of and
        // above the centre.
        val cx = pw * (translateFX + 1) / 2f
        val cy = ph * (1f - (translateFY + 1) / 2f)
        // The 0.9 factor sits on top of the clip scale: a 400x100 bitmap at scale 1 gets half
        // sizes of 180 and 45 pixels.
        val k = scaleX * 0.9f
        val hw = mBitmap.width / 2f * k
        val hh = mBitmap.height / 2f * k
        // Clockwise on screen, which with y down is the usual rotation formula.
        val a = Math.toRadians(rotate.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        // Offsets from the centre in mTextureCoors' order; a positive dy points down in pixels, so
        // the first pair is the bottom-left corner.
        val corners = floatArrayOf(
            -hw, hh,
            hw, hh,
            -hw, -hh,
            hw, -hh
        )
        for (i in 0 until 4) {
            val dx = corners[i * 2]
            val dy = corners[i * 2 + 1]
            // At 90 degrees the bottom-left offset (-hw, hh) becomes (-hh, -hw), up and to the
            // left of the centre, so the text turns clockwise on screen.
            val px = cx + dx * c - dy * s
            val py = cy + dx * s + dy * c
            // Pixels back to GL: x = 0 gives -1 and x = pw gives 1, and y flips so py = 0, the top
            // edge, gives 1; the preview frame therefore stretches over the whole output frame.
            mVertexCoors[i * 2] = px / pw * 2f - 1f
            mVertexCoors[i * 2 + 1] = 1f - py / ph * 2f
        }
        // Rewinding before put makes the write start at index 0, and rewinding after it lets GL
        // read from index 0.
        mVertexBuffer.position(0)
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
    }

    override fun draw(time: Long) {
        if (mTextureId == -1) return
        // Both ends are included, as in TextDo.
        if (time < startTime || time > endTime) return
        // Runs before the attribute pointers are set and the strip is drawn, so the quad matches
        // this frame's time.
        place(time)
        createGLPrg()
        GLES20.glViewport(0, 0, worldW, worldH)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        GLES20.glUniform1i(mTextureHandler, 0)
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        if (!isUploaded && !mBitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            isUploaded = true
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        // Blending for premultiplied colour: the texel, already scaled by alpha in the shader, is
        // added to the frame beneath times one minus its alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUniform1f(mAlphaHandler, alpha.coerceIn(0f, 1f))
        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun createGLPrg() {
        // Built once, on the first visible draw, so construction needs no GL context; the handles
        // are valid only for this program.
        if (mProgram == -1) {
            mProgram = OpenGLUtil.createProgram(getVertexShader(), getFragmentShader())
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "uTexture")
            mAlphaHandler = GLES20.glGetUniformLocation(mProgram, "uAlpha")
        }
        GLES20.glUseProgram(mProgram)
    }

    /**
     * Must run on the thread whose GL context created the texture and program.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    private fun getVertexShader() =
        "attribute vec4 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_Position = aPosition;" +
                "  vCoordinate = aCoordinate;" +
                "}"

    /**
     * GLUtils uploads the bitmap premultiplied, so all four channels scale with the alpha.
     */
    private fun getFragmentShader() =
        "precision mediump float;" +
                "uniform sampler2D uTexture;" +
                "uniform float uAlpha;" +
                "varying vec2 vCoordinate;" +
                "void main() {" +
                "  gl_FragColor = texture2D(uTexture, vCoordinate) * uAlpha;" +
                "}"
}
