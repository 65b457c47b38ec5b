/*
 * Renders one timeline segment's video effect with OpenGL ES in two passes. Shaders named by the
 * effect id first draw the input texture into an offscreen framebuffer texture, and a passthrough
 * program then copies that texture onto the default framebuffer. An optional Lua script from the
 * same effect folder runs once at construction: its params table names float uniforms, and its
 * seek function is called per frame time to return translation, scale, rotation and uniform
 * values. setWorldSize must run before draw, which relies on the stored world size and on the
 * projection and view matrices built there. Programs and the framebuffer are created lazily on the
 * first in-range draw and freed by release.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.GLParam
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.cos
import kotlin.math.sin
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * The segment supplies the effect id and type, the adjust params sent again every frame, and the
 * target time range that limits drawing.
 */
class EffectDrawer(var mMatter: JianJson.TracksDTO.SegmentsDTO) : IDrawer {

    /**
     * 顶点坐标
     */
    private var mVertexCoors = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )

    /**
     * 纹理坐标
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )

    /**
     * Passthrough fragment shader for the output pass; it samples the framebuffer texture
     * unchanged.
     */
    private val fragmentShaderCode2 = "precision mediump float;\n" +
            "varying vec2 v_textureCoordinate;\n" +
            "uniform sampler2D u_texture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(u_texture, v_textureCoordinate);\n" +
            "}"

    /**
     * Quad fed to the effect program. initPos fills it from mVertexCoors, and
     * updateVertexCoordinates replaces it with a fresh buffer of rotated corners, so
     * mCopyVertexBuffer keeps the first object.
     */
    private lateinit var mVertexBuffer: FloatBuffer
    /** The unrotated full-view quad from initPos, for the output pass. */
    private lateinit var mCopyVertexBuffer: FloatBuffer
    /**
     * Shared by both passes; each read takes two floats per vertex with an 8-byte stride.
     */
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Effect program built from scene.vert and scene.frag; -1 means not built yet, which
     * createGLPrg uses as its lazy-init flag.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandle = -1
    /**
     * Location of inputImageTexture2; when the effect shader lacks it, no second texture is bound
     * and mBitmap is never uploaded.
     */
    private var mTextureHandle1 = -1
    /**
     * Location of u_VP in the effect program; stays -1 until createGLPrg runs.
     */
    private var mMVPMatrixHandle = -1

    /**
     * Passthrough program for the output pass, built on the first bindGLProgram3 call.
     */
    private var programId1 = -1

    var v0: Float = 15.0f

    /**
     * Folder name under which event.lua, scene.vert and scene.frag are read.
     */
    var effectId: String = ""
    /**
     * Set through setTextureID and bound to texture unit 1 for inputImageTexture2.
     */
    var mTextureId: Int = -1
    /**
     * Main input texture for unit 0; draw refreshes it from Constants.mTextureId.
     */
    var mTextureId1: Int = -1
    /**
     * One entry per value of the Lua params table; createGLPrg fills each handle from the uniform
     * of the same name, and doDraw sets it from seek results.
     */
    var params: ArrayList<GLParam> = ArrayList()

    /**
     * True when the segment type is face_effect; such effects use mBitmap and skip the clear
     * before the output draw.
     */
    private var face_effect: Boolean = false
    /**
     * Uploaded into the texture bound on unit 1 every frame, but only when the effect shader has a
     * second sampler.
     */
    var mBitmap: Bitmap? = null

    /**
     * 屏幕宽度
     */
    var worldW: Int = 0
    /**
     * Output size in pixels, used for the framebuffer texture, the viewport, the imageWidth and
     * imageHeight uniforms and the rotated corners.
     */
    var worldH: Int = 0
    /**
     * Lua state from event.lua; null when the read content is empty, which makes doDraw skip every
     * Lua-driven transform and param.
     */
    var globals: Globals? = null

    /**
     * Exclusive end: a draw time equal to it is not drawn.
     */
    var time_end: Long = 0
    /**
     * Inclusive start, in the same unit as draw's time argument, which is the targetTimerange unit
     * divided by 1000.
     */
    var time_start: Long = 0

    /**
     * The script runs once here, so later seek calls share its globals; createGLPrg adds the
     * adjust params to these globals every frame.
     */
    init {
        effectId = mMatter.videoEffects.effectId
        face_effect = mMatter.videoEffects.type == "face_effect"
        if (face_effect) {
            // Looked up by the effect material id; upDataTextures may replace it later.
            mBitmap = MainToken.mBitMapEff.get(mMatter.videoEffects.id)
        }

        var load = FileUtli.readLuaFile(GLAlication.context, "$effectId/event.lua")
        L.e(TAG, "$effectId == $load")
        if (load.isNotEmpty()) {

            globals = JsePlatform.standardGlobals()
            // load compiles the chunk and invoke runs it, which defines globals such as params and
            // seek.
            globals?.load(load)?.invoke()

            var params1 = globals!!.get("params")
            if (!params1.isnil()) {
                // Only the values are used; the string form of each becomes a GLParam and the keys
                // are dropped.
                var values = params1.checktable().keys()
                values.forEach {
                    params.add(GLParam(params1.get(it).toString()))
                }
            }
        }
        // Example: start 2,000,000 and duration 3,000,000 give time_start 2000 and time_end 5000.
        time_end = (mMatter.targetTimerange.start.toLong() + mMatter.targetTimerange.duration) / 1000
        time_start = mMatter.targetTimerange.start.toLong() / 1000
        initPos()
    }

    /**
     * Stores the size and rebuilds projectionMatrix and viewMatrix, which doDraw multiplies into
     * the MVP matrix every frame.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        //MVP矩阵 进行坐标变换。
        val ratio: Float = worldW.toFloat() / worldH
        // With 1920×1080, ratio is about 1.778, so the frustum spans ±1.778 horizontally and ±0.56
        // vertically, with the eye at z 10.12 looking at the origin.
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20.0f)
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.0f, 10.12f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // doDraw overwrites mMVPMatrix each frame, so what this call leaves behind that matters is
        // the two source matrices.
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * index is ignored; only one texture id is stored.
     */
    override fun setTextureID(id: Int, index: Int) {
        this.mTextureId = id
    }
    /**
     * Ignored unless face_effect; the stored bitmap is uploaded in the next createGLPrg call.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        if (face_effect) {
            mBitmap = bitmap
        }
    }

    override fun draw(time: Long) {
        // Half-open range: with time_start 2000 and time_end 5000, time 4999 is drawn and 5000 is
        // not. The zero viewport makes later draws cover no pixels.
        if ( time < time_start || time >= time_end) {
            // 不在时间范围内不绘制
            GLES30.glViewport(
                0, 0, 0, 0
            )

        } else {

            // Takes the shared id on first use and whenever the shared id is not -1, so the last
            // valid id is kept if the shared one goes back to -1.
            if (mTextureId1 == -1 || Constants.mTextureId!= -1) {
                mTextureId1 = Constants.mTextureId
            }
            // Reallocates the offscreen texture at the current world size on every frame and
            // leaves the framebuffer bound.
            initFrameBuffer(worldW, worldH)
            GLES30.glViewport(
                0, 0, worldW, worldH
            )
            activateTexture()
            // Binds the effect program, its input textures and uniforms, which doDraw then draws
            // with.
            createGLPrg()
            bindFrameBuffer(frameBuffer)
            // Renders the effect into frameBufferTexture.
            doDraw(time)
            // Switches to the passthrough program and binds frameBufferTexture on unit 0; the draw
            // below then goes to the default framebuffer.
            bindGLProgram3(frameBufferTexture)
            bindFrameBuffer(0)
            if (!face_effect) {
                // Blending enabled in doDraw stays on, so for face effects the copied texture is
                // blended over what the default framebuffer already holds.
                GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            }
            GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        }

    }

    private fun bindFrameBuffer(framebuffer: Int) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer)
    }

    var uTextureLocation3 = -1
    var aPositionLocation3 = -1
    var aTextureCoordinateLocation3 = -1

    /**
     * 绑定用于输出帧缓冲纹理的program
     */
    private fun bindGLProgram3(FrameTexture: Int) {
        if (programId1 == -1) {
            programId1 = createGLProgram(
                vertexShaderCode3(),
                fragmentShaderCode2
            )
        }
        GLES30.glUseProgram(programId1)
        // Locations are cached once because the program is built once.
        if (uTextureLocation3 == -1) {
            uTextureLocation3 = GLES30.glGetUniformLocation(programId1, "u_texture")
            aPositionLocation3 = GLES30.glGetAttribLocation(programId1, "a_position")
            aTextureCoordinateLocation3 =
                GLES30.glGetAttribLocation(programId1, "a_textureCoordinate")
        }
        // 顶点坐标
        GLES30.glEnableVertexAttribArray(aPositionLocation3)
        // Two floats per vertex with a 12-byte stride read x and y and skip the z of each
        // three-float vertex.
        GLES30.glVertexAttribPointer(
            aPositionLocation3, 2, GLES30.GL_FLOAT,
            false, 12, mCopyVertexBuffer
        )

        // 纹理坐标
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation3)
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation3, 2, GLES30.GL_FLOAT,
            false, 8, mTextureBuffer
        )

        // Reuses unit 0, replacing the effect input bound there earlier in the frame.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, FrameTexture)
        GLES30.glUniform1i(uTextureLocation3, 0)
    }

    private var frameBufferTexture = -1
    private var frameBuffer = -1
    /**
     * The texture and framebuffer names are generated once, but storage and attachment are redone
     * on every call, so a new world size takes effect on the next draw.
     */
    private fun initFrameBuffer(w: Int, h: Int) {
        if (frameBuffer == -1) {
            val textures = IntArray(1)
            GLES30.glGenTextures(1, textures, 0)
            frameBufferTexture = textures[0]

            val framebuffers = IntArray(1)
            GLES30.glGenFramebuffers(1, framebuffers, 0)
            frameBuffer = framebuffers[0]
        }
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, frameBufferTexture)
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GLES30.GL_TEXTURE_2D,
            GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )

        // Null data allocates w×h RGBA storage without uploading pixels.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_RGBA,
            w,
            h,
            0,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            null
        )
        // Leaves frameBuffer bound on return.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D, frameBufferTexture, 0
        )
    }

    /**
     * No matrix is applied here. The passthrough pass reads the unrotated mCopyVertexBuffer, so a
     * Lua z-rotation baked into the corners applies once, in the effect pass.
     */
    fun vertexShaderCode3(): String {
        return "precision mediump float;\n" +
                "attribute vec4 a_position;\n" +
                "attribute vec2 a_textureCoordinate;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "void main() {\n" +
                "    v_textureCoordinate = a_textureCoordinate;\n" +
                "    gl_Position =a_position;\n" +
                "}"
    }

    private fun createGLPrg() {
        if (mProgram == -1) {

            // The shader sources are read only while mProgram is -1, so at most once per drawer
            // unless linking returns 0.
            var load = FileUtli.readLuaFile(GLAlication.context, "$effectId/scene.frag")
            var vert = FileUtli.readLuaFile(GLAlication.context, "$effectId/scene.vert")

            val vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vert)
            val fragmentShader = loadShader(GLES30.GL_FRAGMENT_SHADER, load)
            mProgram = GLES30.glCreateProgram() // 创建 OpenGL ES 程序

            // 将顶点着色器加入到程序
            GLES30.glAttachShader(mProgram, vertexShader)
            // 将片元着色器加入到程序中
            GLES30.glAttachShader(mProgram, fragmentShader)
            // 连接 to an OpenGL ES 程序
            GLES30.glLinkProgram(mProgram)
            // Shaders are flagged for deletion after linking; GL keeps them while they are still
            // attached to the program.
            GLES30.glDeleteShader(vertexShader)
            GLES30.glDeleteShader(fragmentShader)

            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "position")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "texcoord0")
            mTextureHandle = GLES30.glGetUniformLocation(mProgram, "inputImageTexture")

            // Falls back to _MainTex for shaders that name their input that way.
            if (mTextureHandle == -1) {
                mTextureHandle = GLES30.glGetUniformLocation(mProgram, "_MainTex")
            }
            mTextureHandle1 = GLES20.glGetUniformLocation(mProgram, "inputImageTexture2")

            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "u_VP")
            imageWidthHandle = GLES30.glGetUniformLocation(mProgram, "imageWidth")
            imageHeightHandle = GLES30.glGetUniformLocation(mProgram, "imageHeight")

            // A param with no matching uniform gets -1, and GL ignores uniform calls at location
            // -1.
            for (param in params) {
                param.handle = GLES30.glGetUniformLocation(mProgram, param.name)
            }
        }
        GLES30.glUseProgram(mProgram)

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId1)
        GLES30.glUniform1i(mTextureHandle, 0)
        L.e(TAG, "$effectId mTextureId1 == $mTextureId1")
        if (mTextureHandle1 != -1) {

            GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
            GLES30.glUniform1i(mTextureHandle1, 1)

            // texImage2D uploads to the texture bound on the active unit, here mTextureId on unit
            // 1, replacing its contents every frame.
            if (mBitmap != null) {
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }

        // Each adjust param goes to the uniform of the same name, looked up again every frame, and
        // into the Lua globals, so seek sees current values in the same frame.
        var adjustParams: MutableList<JianJson.MaterialsDTO.VideoEffectsDTO.AdjustParamsDTO> =
            mMatter.videoEffects.adjustParams
        adjustParams.forEach {
            GLES30.glUniform1f(
                GLES30.glGetUniformLocation(mProgram, it.name),
                it.value.toFloat()
            )
            globals?.set(it.name, LuaValue.valueOf(it.value.toDouble()))
        }
    }

    /**
     * Last seek result, kept across frames and reused when seek throws.
     */
    var seekData2: LuaValue? = null
    /**
     * Holds at most one entry, keyed by draw time, because it is cleared before each insert.
     */
    var dataMap = HashMap<Long, LuaValue>()
    private var imageWidthHandle = -1

    private var imageHeightHandle = -1

    private var projectionMatrix = FloatArray(16)
    private var viewMatrix = FloatArray(16)
    private var mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)
    /**
     * Pi as used by translateToRadianAngle.
     */
    var MATH_PI = 3.1415926535898f
    private fun doDraw(time: Long) {
        // The clear uses the color set earlier; the color set next applies to later clears,
        // including draw's clear of the default framebuffer.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        if (!face_effect) {
            GLES30.glClearColor(0f, 0f, 0f, 1f)
        }

        // 启用透明度通道
        GLES30.glEnable(GLES30.GL_BLEND)
        // Premultiplied-alpha blending; it stays enabled after doDraw returns.
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        // The model matrix restarts from identity each frame, so seek transforms never accumulate.
        Matrix.setIdentityM(modelMatrix, 0)

        // draw calls doDraw only inside the range, so from there only a null globals selects this
        // branch, which applies no Lua transform or param.
        if (time < time_start || time >= time_end || globals == null) {
            // 不在时间范围内不绘制
            Matrix.scaleM(modelMatrix, 0, 1f, 1f, 1f)
            Matrix.translateM(modelMatrix, 0, 0f, 0f, 0f)
            Matrix.rotateM(modelMatrix, 0, 0f, 0f, 0f, 0f)
        } else {
            try {
                // seek runs only for a new time; drawing the same time twice reuses the cached
                // table.
                if (dataMap[time] == null) {
                    // Example with time_start 2000 and duration 3,000,000: time 3500 gives t1 1.5
                    // and t3 3.0, both in the same unit.
                    var t1 = (time - time_start) / 1000.0
                    var t3 = (mMatter.targetTimerange.duration / 1_000_000.0)
                    seekData2 =
                        globals!!.get("seek").call(LuaValue.valueOf(t1), LuaValue.valueOf(t3))
                    dataMap.clear()
                    dataMap[time] = seekData2!!
                } else {
                    seekData2 = dataMap[time]
                }
            } catch (e: Exception) {
                // When seek throws, seekData2 keeps the result from the previous call, or stays
                // null on the first frame, and then no transform or param is applied.
                L.e("lua报错", "Exception " + e)
            }
            // actionFunction needs at least three numbers; arr follows the order in which keys()
            // yields them.
            if (seekData2?.get("Position")?.isnil() == false) {
                val values1: LuaTable =
                    seekData2!!.get("Position").get("actionFunction").checktable()
                val arr = ArrayList<Float>()
                values1.keys().forEach {
                    arr.add(values1.get(it).tofloat())
                }
                Matrix.translateM(modelMatrix, 0, arr[0], arr[1], arr[2])
            }
            if (seekData2?.get("Scale")?.isnil() == false) {
                val values1: LuaTable =
                    seekData2!!.get("Scale").get("actionFunction").checktable()
                val arr = ArrayList<Float>()
                values1.keys().forEach {
                    arr.add(values1.get(it).tofloat())
                }
                Matrix.scaleM(modelMatrix, 0, arr[0], arr[1], arr[2])
            }
            if (seekData2?.get("Rotate")?.isnil() == false) {
                val values1: LuaTable =
                    seekData2!!.get("Rotate").get("actionFunction").checktable()
                val arr = ArrayList<Float>()
                values1.keys().forEach {
                    arr.add(values1.get(it).tofloat())
                }
                // rotateM takes angles in degrees: arr[0] is applied about x and arr[1] about y.
                Matrix.rotateM(modelMatrix, 0, arr[0], 0.1f, 0.0f, 0.0f)
                Matrix.rotateM(modelMatrix, 0, arr[1], 0f, 0.1f, 0.0f)
                // The z angle is not put into the matrix. The corners are rotated in pixel space
                // instead, and the rotated mVertexBuffer stays in use until a later Rotate result
                // replaces it.
                updateVertexCoordinates(arr[2])
            }
            // Only params named in the seek result are updated; the others keep their last value
            // in the program.
            params.forEach {
                if (seekData2?.get(it.name)?.isnil() == false) {
                    var a = seekData2!!.get(it.name).tofloat()
                    L.e("param.name", "param.name == ${it.name}")
                    L.e("param.name", "param.tofloat == $a")
                    GLES30.glUniform1f(it.handle, a)
                }
            }
        }

        // 启动顶点
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        // 设置顶点坐标
        GLES30.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES30.GL_FLOAT,
            false, 12, mVertexBuffer
        )
        // 设置纹理坐标
        GLES30.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES30.GL_FLOAT,
            false, 8, mTextureBuffer
        )
        GLES30.glUniform1i(imageWidthHandle, worldW)
        GLES30.glUniform1i(imageHeightHandle, worldH)
        // Together with the next line this gives MVP = projection × view × model.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto writes mMVPMatrix into mTempMatrix and returns it, so multiplyMM reads from a
        // different array than it writes.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        // 使用矩阵。
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // 进行绘制 GL_TRIANGLE_STRIP:复用坐标
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)

    }

    private fun activateTexture() {
    }

    override fun release() {

        // Only GL objects this drawer created are deleted; mTextureId and mTextureId1 are not
        // deleted here.
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDeleteProgram(programId1)
        GLES30.glDeleteFramebuffers(1, intArrayOf(frameBuffer), 0)
        GLES30.glDeleteTextures(1, intArrayOf(frameBufferTexture), 0)
    }

    /**
     * 创建program
     */
    private fun createGLProgram(vertexSource: String, fragmentSource: String): Int {
        // Compiles both shader strings, links them and returns the program name; used for the
        // passthrough pass.
        var program = GLES30.glCreateProgram()
        val vertexShader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER)
        val fragmentShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER)

        GLES30.glShaderSource(vertexShader, vertexSource)
        GLES30.glShaderSource(fragmentShader, fragmentSource)

        GLES30.glCompileShader(vertexShader)
        GLES30.glCompileShader(fragmentShader)

        GLES30.glAttachShader(program, vertexShader)
        GLES30.glAttachShader(program, fragmentShader)

        GLES30.glLinkProgram(program)
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        return program
    }


    /**
     * Creates and compiles one shader; the caller attaches and later deletes it.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        var shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)

        return shader
    }

    /**
     * Example: 450 becomes 90, about 1.5708 radians; -90 stays -90 because Kotlin's % keeps the
     * sign, giving -π/2.
     */
    fun translateToRadianAngle(rotateAngle: Float): Float {
        return MATH_PI / 180 * (rotateAngle % 360)
    }

    /**
     * 按旋转角度重新计算四个顶点并更新顶点缓冲
     */
    fun updateVertexCoordinates(rotate: Float) {
        val angle: Float = translateToRadianAngle(rotate)
        val w = worldW
        val h = worldH
        // Integer halves of the world size; a world size below 2 makes them zero, and the
        // divisions below then give non-finite coordinates.
        val width = w / 2
        val height = h / 2
        // Each corner (±width, ±height) is rotated as x' = x·cos − y·sin and y' = x·sin + y·cos,
        // then divided by the half sizes. For 1920×1080 at 90°, (-960, -540) becomes (540, -960),
        // stored as 0.5625 and about -1.778.
        mVertexCoors[0] =
            (width * -1 * cos(angle.toDouble()).toFloat() - sin(angle.toDouble()).toFloat() * height * -1) / width

        mVertexCoors[1] =
            (sin(angle.toDouble()).toFloat() * width * -1 + height * -1 * cos(angle.toDouble()).toFloat()) / height
        mVertexCoors[2] = 0f

        mVertexCoors[3] = (width * 1 * cos(angle.toDouble()).toFloat() - sin(angle.toDouble()).toFloat()
                * height * -1) / width

        mVertexCoors[4] = (sin(angle.toDouble()).toFloat() * width * 1 + height * -1 * cos(angle.toDouble()).toFloat()) / height
        mVertexCoors[5] = 0f

        mVertexCoors[6] = (width * -1 * cos(angle.toDouble()).toFloat() - sin(angle.toDouble()).toFloat()
                * height * 1) / width

        mVertexCoors[7] = (sin(angle.toDouble()).toFloat() * width * -1 + height * 1 * cos(angle.toDouble()).toFloat()) / height
        mVertexCoors[8] = 0f

        mVertexCoors[9] = (width * 1 * cos(angle.toDouble()).toFloat() - sin(angle.toDouble()).toFloat()
                * height * 1) / width

        mVertexCoors[10] =
            (sin(angle.toDouble()).toFloat() * width * 1 + height * 1 * cos(angle.toDouble()).toFloat()) / height
        mVertexCoors[11] = 0f

        // A new direct native-order buffer is made on each call; mCopyVertexBuffer still refers to
        // the one from initPos.
        var mVBB = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        mVBB.order(ByteOrder.nativeOrder())
        mVertexBuffer = mVBB.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors) // 添加坐标
        mVertexBuffer.position(0) // 设置初始位置

        //启动顶点
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)

        // 设置顶点坐标
        GLES30.glVertexAttribPointer(
            mVertexPosHandler, 2, GLES30.GL_FLOAT,
            false, 12, mVertexBuffer
        )
        // 设置纹理坐标
        GLES30.glVertexAttribPointer(
            mTexturePosHandler, 2, GLES30.GL_FLOAT,
            false, 8, mTextureBuffer
        )
    }

    /**
     * Called from init; it builds direct native-order buffers, the form glVertexAttribPointer
     * reads from the Kotlin side.
     */
    private fun initPos() {
        var mVBB = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        mVBB.order(ByteOrder.nativeOrder())
        mVertexBuffer = mVBB.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors) // 添加坐标
        mVertexBuffer.position(0) // 设置初始位置
        // Aliases the same buffer; it stays unrotated because updateVertexCoordinates assigns a
        // new buffer instead of writing into this one.
        mCopyVertexBuffer = mVertexBuffer

        var mTBB = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        mTBB.order(ByteOrder.nativeOrder())
        mTextureBuffer = mTBB.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors) // 添加坐标
        mTextureBuffer.position(0) // 设置初始位置
    }

    companion object {

        private val TAG = "EffectDrawer"
    }
}
