/*
 * Applies one timed video effect to a shared source texture inside an OpenGL ES frame pipeline.
 * Building the drawer runs the effect's event.lua and works out the segment's time window. Each
 * call to draw inside that window renders the texture from Constants.mTextureId into a private
 * framebuffer texture. It uses the effect's own shader and a model matrix built from the Lua
 * seek() result, then copies the result to the bound default framebuffer with a passthrough
 * shader. Finally it publishes the framebuffer texture back through Constants.mTextureId, so the
 * next stage reads this effect's output.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.ArrayList
import kotlin.math.cos
import kotlin.math.sin
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * setWorldSize must run before the first draw in the window, because draw uses worldW, worldH and
 * the projection and view matrices that it fills in.
 */
class EffectDrawerFei(var mMatter: JianJson.TracksDTO.SegmentsDTO) : IDrawer {
    var mBitmap: Bitmap? = null
    private lateinit var mVertexBuffer: FloatBuffer
    /** The unrotated full-view quad from initPos, for the copy pass. */
    private lateinit var mCopyVertexBuffer: FloatBuffer
    /**
     * Output size in pixels, set by setWorldSize; it sizes the framebuffer texture, the viewport
     * and the vertex rotation math.
     */
    var worldW = 0
    var worldH = 0

    /**
     * Latest table returned by the Lua seek function; it is read for the Position, Scale and
     * Rotate entries and for the uniform values named in params.
     */
    var seekData2: LuaValue? = null
    /**
     * Each vertex is x, y, z, making 12 floats for a four-vertex triangle strip; the attribute
     * pointers read only x and y with a 12-byte stride. updateVertexCoordinates overwrites this
     * array in place.
     */
    private var mVertexCoors = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )
    private lateinit var mTextureBuffer: FloatBuffer
    /**
     * Texture coordinates in the same vertex order as mVertexCoors, two floats per vertex, read
     * with an 8-byte stride.
     */
    private val mTextureCoors = floatArrayOf(
        0f, 0f,
        1f, 0f,
        0f, 1f,
        1f, 1f
    )
    /**
     * Passthrough fragment shader for the copy pass: it samples u_texture at the interpolated
     * coordinate with no other change.
     */
    private val fragmentShaderCode2 =
        "precision mediump float;\nvarying vec2 v_textureCoordinate;\nuniform sampler2D u_texture;\nvoid main() {\n" +
                "    gl_FragColor = texture2D(u_texture, v_textureCoordinate);\n}"
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandle = -1
    private var mMVPMatrixHandle = -1
    private var programId1 = -1
    var v0 = 15.0f

    var effectId = ""
    var mTextureId = -1
    var mTextureId1 = -1
    /**
     * Uniform names taken from the values of the Lua global params table; doDraw uploads the
     * matching seek() field as a float for each one.
     */
    var params = arrayListOf<String>()
    /**
     * Stays null when event.lua is empty, which turns off all Lua-driven motion and parameter
     * uploads in doDraw.
     */
    var globals: Globals? = null

    var time_end: Long = 0
    var time_start: Long = 0

    /**
     * Lua runs once here. load() compiles the script and invoke() executes its top level, so
     * globals such as params and seek exist afterwards. A Lua error at this point is not caught,
     * so it propagates out of the constructor.
     */
    init {
        effectId = mMatter.videoEffects.effectId
        val readLuaFile = FileUtli.readLuaFile(GLAlication.getContext(), "${effectId}/event.lua")
        if (readLuaFile.isNotEmpty()) {
            globals = JsePlatform.standardGlobals()
            globals?.load(readLuaFile)?.invoke()
            globals?.get("params")?.let { luaValue ->
                if (!luaValue.isnil()) {
                    val table = luaValue.checktable()
                    val keys = table.keys()
                    keys.forEach {
                        params.add(luaValue.get(it).toString())
                    }
                }
            }
        }
        // Both bounds divide the segment's range by 1000, and doDraw divides the duration by
        // 1000000.0 to get seconds. For example, start 2000000 and duration 3000000 give
        // time_start 2000 and time_end 5000, so draw is active for 2000 <= time < 5000.
        time_end = (mMatter.targetTimerange.start + mMatter.targetTimerange.duration) / 1000
        time_start = mMatter.targetTimerange.start.toLong() / 1000
        initPos()
    }

    /**
     * Copies the coordinate arrays into native-order direct buffers, which glVertexAttribPointer
     * needs; position(0) rewinds each buffer so GL reads from the first float.
     */
    private fun initPos() {
        //初始化顶点坐标
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        // At this point both fields refer to the same buffer. They separate only when
        // updateVertexCoordinates assigns a new mVertexBuffer.
        mCopyVertexBuffer = mVertexBuffer
        val byteBuffer = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        byteBuffer.order(ByteOrder.nativeOrder())
        mTextureBuffer = byteBuffer.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    /**
     * The frustum's horizontal bounds are the aspect ratio, so at 1920x1080 left and right are
     * -1.778 and 1.778. The vertical bounds and the near and far planes are fixed values. The
     * camera sits on the +z axis and looks at the origin with +y up.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
        val final = worldW.toFloat() / worldH
        Matrix.frustumM(projectionMatrix, 0, -final, final, -0.56f, 0.56f, 5.70f, 20f)
        Matrix.setLookAtM(
            viewMatrix,
            0,
            -0.0f, 0.0f, 10.12f,
            0f, 0f, 0f,
            0f, 1.0f, 0.0f
        )
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }


    /**
     * Outside the active window nothing is drawn and Constants.mTextureId is left unchanged, so
     * the next stage receives the earlier texture.
     */
    override fun draw(time: Long) {
        if (time >= time_start && time < time_end) {
            // Read on every frame, so the effect always takes whatever texture the previous stage
            // published.
            mTextureId = Constants.mTextureId
            // The call order matters. The framebuffer texture is reallocated at the current world
            // size, the effect program binds the input to unit 0, and doDraw renders into the
            // framebuffer. The copy program then samples that framebuffer texture.
            initFrameBuffer(worldW, worldH)
            GLES20.glViewport(0, 0, worldW, worldH)
            activateTexture()
            createGLPrg()
            bindFrameBuffer(frameBuffer)
            doDraw(time)
            // The copy pass runs after framebuffer 0 is bound, so its draw call writes to the
            // default framebuffer and not back into the texture that it reads.
            bindGLProgram3(frameBufferTexture)
            bindFrameBuffer(0)
            GLES20.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            // Publishing the framebuffer texture hands this effect's output to the next stage as
            // its input.
            Constants.mTextureId = frameBufferTexture
        } else {
            GLES20.glViewport(0, 0, 0, 0)

        }
    }

    /**
     * The projection and view matrices come from setWorldSize. mMVPMatrix is rebuilt in doDraw,
     * and mTempMatrix is scratch space that keeps multiplyMM's output and input from overlapping.
     */
    private var projectionMatrix = FloatArray(16)
    private var viewMatrix = FloatArray(16)
    private var mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    private var imageWidthHandle = -1
    private var imageHeightHandle = -1
    private var progressHandle = -1
    private var timeHandle = -1

    /**
     * Both are created lazily in initFrameBuffer and stay -1 until the first active frame.
     */
    private var frameBufferTexture = -1
    private var frameBuffer = -1

    /**
     * The effect program is built once from scene.vert and scene.frag in the effect folder. Every
     * frame it is then activated, the input texture is bound to unit 0, and the segment's adjust
     * parameters are set as float uniforms.
     */
    private fun createGLPrg() {
        //渲染
        if (mProgram == -1) {
            val fragmentShaderCode =
                FileUtli.readLuaFile(GLAlication.getContext(), "${effectId}/scene.frag")
            val vertexShaderCode =
                FileUtli.readLuaFile(GLAlication.getContext(), "${effectId}/scene.vert")
            val vshaders = loadShader(GLES30.GL_VERTEX_SHADER, vertexShaderCode)
            val fshaders = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShaderCode)
            mProgram = GLES30.glCreateProgram()//创建渲染程序
            GLES30.glAttachShader(mProgram, vshaders)   //绑定顶点渲染管线
            GLES30.glAttachShader(mProgram, fshaders)   //绑定片元渲染管线
            GLES30.glLinkProgram(mProgram)
            GLES30.glDeleteShader(vshaders)
            GLES30.glDeleteShader(fshaders)

            // These are the attribute and uniform names the effect shaders must declare. A missing
            // name returns location -1, and GL ignores calls that use it.
            mVertexPosHandler = GLES30.glGetAttribLocation(mProgram, "position")
            mTexturePosHandler = GLES30.glGetAttribLocation(mProgram, "texcoord0")
            mTextureHandle = GLES30.glGetUniformLocation(mProgram, "inputImageTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "u_VP")
            // If the shader has no inputImageTexture uniform, _MainTex is used as the input
            // sampler name instead.
            if (mTextureHandle == -1) {
                mTextureHandle = GLES30.glGetUniformLocation(mProgram, "_MainTex")
            }
            imageWidthHandle = GLES30.glGetUniformLocation(mProgram, "imageWidth")
            imageHeightHandle = GLES30.glGetUniformLocation(mProgram, "imageHeight")
            progressHandle = GLES30.glGetUniformLocation(mProgram, "progress")
            timeHandle = GLES30.glGetUniformLocation(mProgram, "iTime")

        }
        GLES30.glUseProgram(mProgram)
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, mTextureId)
        GLES30.glUniform1i(mTextureHandle, 0)
        // Each adjust parameter is looked up by name on every frame and uploaded as a float. This
        // works only because mProgram is the current program at this point.
        for (i in mMatter.videoEffects.adjustParams) {
            GLES30.glUniform1f(GLES30.glGetUniformLocation(mProgram, i.name), i.value.toFloat())
        }
    }

    // 绑定 帧缓冲
    private fun bindFrameBuffer(frameBuffer: Int) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer)
    }

    var uTextureLocation3 = -1
    var aPositionLocation3 = -1
    var aTextureCoordinateLocation3 = -1

    //  绑定 第二个 片段
    private fun bindGLProgram3(frameBufferTexture: Int) {
        // Sets up the copy pass. The program and its locations are resolved on first use, the
        // attributes point at the unrotated quad and the texture coordinates, and the framebuffer
        // texture is bound to unit 0.
        if (programId1 == -1) {
            programId1 = createGLProgram(vertexShaderCode3(), fragmentShaderCode2)
        }
        //使用OpenGL程序
        GLES30.glUseProgram(programId1)
        if (uTextureLocation3 == -1) {
            uTextureLocation3 = GLES30.glGetUniformLocation(programId1, "u_texture")
            aPositionLocation3 = GLES30.glGetAttribLocation(programId1, "a_position")
            aTextureCoordinateLocation3 =
                GLES30.glGetAttribLocation(programId1, "a_textureCoordinate")
        }
        GLES30.glEnableVertexAttribArray(aPositionLocation3)
        // Reading two floats with a 12-byte stride takes x and y and skips z. Using
        // mCopyVertexBuffer keeps the copy full-screen even after a Rotate entry has moved
        // mVertexBuffer.
        GLES30.glVertexAttribPointer(aPositionLocation3, 2, GLES30.GL_FLOAT, false, 12, mCopyVertexBuffer)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation3)
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation3,
            2,
            GLES30.GL_FLOAT,
            false,
            8,
            mTextureBuffer
        )

        // 将纹理单元设置为纹理0
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        // 绑定纹理数据
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, frameBufferTexture)
        // 将此纹理单元位置传递到着色器的u_texture变量中
        GLES30.glUniform1i(uTextureLocation3, 0)
    }

    //  帧缓冲区
    private fun initFrameBuffer(width: Int, height: Int) {
        // The texture and framebuffer names are generated only once. The parameters and storage
        // below are set again on every call, so a changed world size takes effect on the next
        // frame.
        if (frameBuffer == -1) {
            val textures = IntArray(1)
            GLES30.glGenTextures(1, textures, 0)
            frameBufferTexture = textures[0]
            val frameBuffers = IntArray(1)
            GLES30.glGenFramebuffers(1, frameBuffers, 0)
            frameBuffer = frameBuffers[0]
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
        // A null data pointer allocates uninitialised RGBA storage at width x height, to be filled
        // by the render that follows.
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D,
            0,
            GLES30.GL_RGBA,
            width,
            height,
            0,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            null
        )

        // Attaching the texture as colour attachment 0 sends the next draw into
        // frameBufferTexture; the binding stays active for doDraw.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D,
            frameBufferTexture,
            0
        )
    }

    /**
     * Caches the seek() result by draw time. It is cleared before each insert, so it holds at most
     * one entry, and the Lua call is skipped only when the same time is drawn again in a row.
     */
    var dataMap = hashMapOf<Long, LuaValue>()
    private val modelMatrix = FloatArray(16)
    var MATH_PI = 3.1415927f
    /**
     * Clears the framebuffer and enables blending for premultiplied alpha (ONE,
     * ONE_MINUS_SRC_ALPHA). It then builds a model matrix from the Lua results, uploads the
     * Lua-driven uniforms and draws the quad with MVP = projection * view * model. Blending is not
     * switched off afterwards, so it is still enabled during the copy pass.
     */
    private fun doDraw(time: Long) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glClearColor(0f, 0f, 0f, 1f)//清屏
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        Matrix.setIdentityM(modelMatrix, 0)
        // draw already checks the time range, so this test mainly depends on globals. Without a
        // loaded script, the else branch leaves the model matrix as identity.
        if (time >= time_start && time < time_end && globals != null) {
            try {
                if (dataMap[time] == null) {

                    // seek receives seconds elapsed in the segment and the segment length in
                    // seconds. For example, time 3500 with time_start 2000 gives 1.5, and a
                    // duration of 3000000 gives 3.0.
                    var effectTime = (time - time_start) / 1000.0
                    val lastTimeSeconds: Double = mMatter.targetTimerange.duration / 1000000.0
                    seekData2 = globals?.get("seek")
                        ?.call(LuaValue.valueOf(effectTime), LuaValue.valueOf(lastTimeSeconds))
                    dataMap.clear()
                    if (seekData2 != null) {
                        dataMap[time] = seekData2!!
                    }
                }
                // Each transform entry needs a table under actionFunction with at least three
                // numbers. A non-table value or a shorter list throws, the catch below logs the
                // error, and any transforms not yet applied for this frame are skipped.
                if (!seekData2!!.get("Position").isnil()) {
                    val luaValue = seekData2!!.get("Position")
                    val arrayList = ArrayList<Float>()
                    val checktable = luaValue["actionFunction"].checktable()
                    val keys = checktable.keys()
                    keys.forEach {
                        val floatValue = checktable[it].tofloat()
                        arrayList.add(floatValue)
                    }
                    // Transforms are applied in the order translate, scale, rotate, each
                    // multiplied on the right. The result is T * S * R, so rotation acts on the
                    // vertices first.
                    Matrix.translateM(modelMatrix, 0, arrayList[0], arrayList[1], arrayList[2])
                }
                if (!seekData2!!.get("Scale").isnil()) {
                    val luaValue = seekData2!!.get("Scale")
                    val arrayList = ArrayList<Float>()
                    val checktable = luaValue["actionFunction"].checktable()
                    val keys = checktable.keys()
                    keys.forEach {
                        val floatValue = checktable[it].tofloat()
                        arrayList.add(floatValue)
                    }
                    Matrix.scaleM(modelMatrix, 0, arrayList[0], arrayList[1], arrayList[2])
                }
                if (!seekData2!!.get("Rotate").isnil()) {
                    val luaValue = seekData2!!.get("Rotate")
                    val arrayList = ArrayList<Float>()
                    val checktable = luaValue["actionFunction"].checktable()
                    val keys = checktable.keys()
                    keys.forEach {
                        val floatValue = checktable[it].tofloat()
                        arrayList.add(floatValue)
                    }
                    // rotateM takes degrees: the first value turns about the x axis and the second
                    // about the y axis.
                    Matrix.rotateM(modelMatrix, 0, arrayList[0], 0.1F, 0.0f, 0.0f)
                    Matrix.rotateM(modelMatrix, 0, arrayList[1], 0.0f, 0.1f, 0.0f)
                    // The third value rotates the quad within its own plane by rewriting the
                    // vertex positions, not through the model matrix.
                    updateVertexCoordinates(arrayList[2])
                }

            } catch (e: Exception) {
                // Any Lua or indexing error in the block above is logged here and drawing carries
                // on, using the model matrix as built so far.
                L.e("lua报错", "Exception $e")
            }
            // 设置参数
            params.forEach {
                // Only names present in the latest seek result are uploaded; the rest keep their
                // previous uniform values. If the Lua call failed on this frame, the values come
                // from the last seek result that succeeded.
                if (seekData2?.get(it)?.isnil() == false) {
                    val tofloat = seekData2!!.get(it).tofloat()
                    GLES30.glUniform1f(
                        GLES30.glGetUniformLocation(mProgram, it),
                        tofloat
                    )
                }
            }
        } else {
            // Scaling by 1 and translating by 0 leave the identity matrix unchanged.
            Matrix.scaleM(modelMatrix, 0, 1.0f, 1.0f, 1.0f)
            Matrix.translateM(modelMatrix, 0, 0.0F, 0F, 0f)
        }

        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        // These pointers are set again on every frame, so a buffer replaced by
        // updateVertexCoordinates during this call is the one drawn.
        GLES30.glVertexAttribPointer(
            mVertexPosHandler, 2,
            GLES30.GL_FLOAT, false,
            3 * 4, mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2,
            GLES30.GL_FLOAT, false,
            2 * 4, mTextureBuffer
        )

        GLES30.glUniform1i(imageWidthHandle, worldW)
        GLES30.glUniform1i(imageHeightHandle, worldH)
        // copyInto returns mTempMatrix, so the second multiplyMM reads view * model from a
        // separate array while writing into mMVPMatrix.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        GLES30.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)

    }

    private fun activateTexture() {
    }

    override fun setAlpha(alpha: Float) {

    }

    /**
     * Frees the GL objects this drawer created; it must be called on the thread that owns the GL
     * context.
     */
    override fun release() {
        GLES30.glDisableVertexAttribArray(mVertexPosHandler)
        GLES30.glDisableVertexAttribArray(mTexturePosHandler)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
        GLES30.glDeleteProgram(mProgram)
        GLES30.glDeleteProgram(programId1)
        GLES30.glDeleteFramebuffers(1, intArrayOf(frameBuffer), 0)
        GLES30.glDeleteTextures(1, intArrayOf(frameBufferTexture), 0)
    }


    /**
     * Compiles one shader stage and returns its handle; the caller attaches it, links the program
     * and then deletes the shader.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        //根据type创建顶点着色器或者片元着色器
        val shader = GLES30.glCreateShader(type)
        //将资源加入到着色器中，并编译
        GLES30.glShaderSource(shader, shaderCode)
        GLES30.glCompileShader(shader)
        return shader
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so 450 becomes 90 (about 1.5708 rad) and -30
     * stays -30 (about -0.5236 rad).
     */
    fun translateToRadianAngle(rotateAngle: Float): Float {
        val rotateAngleFinal = rotateAngle % 360
        return (MATH_PI / 180) * rotateAngleFinal
    }
    /**
     * Rotates the quad's corners in pixel space about the centre, then divides by the half-sizes
     * to get back to normalised coordinates. Both half-sizes come from integer division of the
     * world size. If setWorldSize has not run, they are zero and the divisions produce NaN or
     * infinity.
     */
    fun updateVertexCoordinates(rotate: Float) {
        val rotateRadianAngle = translateToRadianAngle(rotate)

        // cx is half the height, cy half the width
        val cx: Float = (worldH / 2).toFloat()
        // Rotating in pixel units rather than normalised units keeps a non-square output from
        // stretching the quad as it turns.
        val cy: Float = (worldW / 2).toFloat()

        // This is a standard 2D rotation of the corner at (-cy, -cx). At 0 degrees it gives (-cy,
        // -cx), which maps back to (-1, -1). At 90 degrees on a 1920x1080 world, the corner goes
        // to (540, -960), which divides to (0.5625, -1.778).
        val topLeft0 = -cy * cos(rotateRadianAngle) - (-cx) * sin(rotateRadianAngle)
        val topLeft1 = -cy * sin(rotateRadianAngle) + (-cx) * cos(rotateRadianAngle)

        val topRight0 =
            cy * cos(rotateRadianAngle) - (-cx) * sin(rotateRadianAngle)
        val topRight1 =
            cy * sin(rotateRadianAngle) + (-cx) * cos(rotateRadianAngle)

        val bottomLeft0 =
            (-cy) * cos(rotateRadianAngle) - (cx) * sin(rotateRadianAngle)
        val bottomLeft1 =
            (-cy) * sin(rotateRadianAngle) + (cx) * cos(rotateRadianAngle)

        val bottomRight0 =
            cy * cos(rotateRadianAngle) - cx * sin(rotateRadianAngle)
        val bottomRight1 =
            cy * sin(rotateRadianAngle) + cx * cos(rotateRadianAngle)

        // The x values are divided by cy and the y values by cx, which returns coordinates to the
        // -1..1 range when the quad is not rotated; z stays 0.
        mVertexCoors[0] = topLeft0 / cy
        mVertexCoors[1] = topLeft1 / cx
        mVertexCoors[2] = 0f

        mVertexCoors[3] = topRight0 / cy
        mVertexCoors[4] = topRight1 / cx
        mVertexCoors[5] = 0f

        mVertexCoors[6] = bottomLeft0 / cy
        mVertexCoors[7] = bottomLeft1 / cx
        mVertexCoors[8] = 0f

        mVertexCoors[9] = bottomRight0 / cy
        mVertexCoors[10] = bottomRight1 / cx
        mVertexCoors[11] = 0f
        // mVertexBuffer is replaced. bindGLProgram3 keeps the unrotated quad, so the copy pass
        // does not turn the rotated result a second time.
        val bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        // The attribute pointers are pointed at the new buffer straight away; doDraw sets them
        // again before its own draw call.
        GLES30.glEnableVertexAttribArray(mVertexPosHandler)
        GLES30.glEnableVertexAttribArray(mTexturePosHandler)
        GLES30.glVertexAttribPointer(
            mVertexPosHandler, 2,
            GLES30.GL_FLOAT, false,
            3 * 4, mVertexBuffer
        )
        GLES30.glVertexAttribPointer(
            mTexturePosHandler, 2,
            GLES20.GL_FLOAT, false,
            2 * 4, mTextureBuffer
        )

    }


    /**
     * Builds and links a program from two source strings. Deleting the shaders after linking only
     * flags them, and GL frees them when the program is deleted.
     */
    private fun createGLProgram(vertexShaderCode: String, fragmentShaderCode: String): Int {
        //创建渲染程序
        val program = GLES30.glCreateProgram()
        //根据type创建顶点着色器或者片元着色器
        val vertexShader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER)
        val fragmentShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER)
        //将资源加入到着色器中，并编译
        GLES30.glShaderSource(vertexShader, vertexShaderCode)
        GLES30.glShaderSource(fragmentShader, fragmentShaderCode)
        GLES30.glCompileShader(vertexShader)
        GLES30.glCompileShader(fragmentShader)
        //向程序中加入顶点着色器
        GLES30.glAttachShader(program, vertexShader)
        //向程序中加入片元着色器
        GLES30.glAttachShader(program, fragmentShader)
        //链接程序
        GLES30.glLinkProgram(program)
        GLES30.glDeleteShader(vertexShader)
        GLES30.glDeleteShader(fragmentShader)
        return program
    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {

    }

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(f: Float, f1: Float) {
        super.translate(f, f1)
    }

    /**
     * The vertex shader for the copy pass applies no matrix, so the quad's coordinates are used
     * directly as clip-space positions.
     */
    fun vertexShaderCode3(): String {
        val vertexShader1 =
            "precision mediump float;\nattribute vec4 a_position;\nattribute vec2 a_textureCoordinate;\nvarying vec2 v_textureCoordinate;\nvoid main() {\n" +
                    "    v_textureCoordinate = a_textureCoordinate;\n" +
                    "    gl_Position =a_position;\n}"
        return vertexShader1
    }
}
