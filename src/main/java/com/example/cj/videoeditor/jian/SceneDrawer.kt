/*
 * Draws one timed transition effect as a full-screen quad, using GLSL shaders and an optional Lua
 * script from the effect's folder. The constructor runs event.lua, turns its params table into
 * GLParam entries and sets the time window. Each draw call inside that window builds the program
 * on first use, binds the input textures, then calls the script's seek function. seek supplies
 * per-frame uniform values and may name a blend image. Outside the window the viewport shrinks to
 * zero, so nothing visible is drawn.
 */
package com.example.cj.videoeditor.jian

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils

import com.zendeza.editor.bean.GLParam
import com.zendeza.editor.bean.JianJson
import com.zendeza.editor.utlis.FileUtli
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaValue
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseMathLib

class SceneDrawer(var mMatter: JianJson.TransitionsDTO) : IDrawer {
    var worldW = 0
    var worldH = 0
    var blendBit: Bitmap? = null
    var progress = 0f
    private lateinit var mTextureBuffer: FloatBuffer
    private lateinit var mVertexBuffer: FloatBuffer
    /**
     * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     */
    private var mVertexCoors = floatArrayOf(
            -1f, -1f,
            1f, -1f,
            -1f, 1f,
            1f, 1f
    )
    /**
     * V is flipped relative to the vertices, so the bottom-left vertex samples v=1, which suits
     * bitmap rows stored top-down.
     */
    private var mTextureCoors = floatArrayOf(
            0f, 1f,
            1f, 1f,
            0f, 0f,
            1f, 0f
    )
    /**
     * Bound to texture units 0 and 1 in createGLPrg, one entry per sampler in mTextureHandle.
     */
    var mTextureId = IntArray(2)

    /**
     * The value -1 means the program has not been built yet; createGLPrg checks it to link only
     * once.
     */
    private var mProgram = -1
    private var mVertexPosHandler = -1
    private var mTexturePosHandler = -1
    private var mTextureHandle = IntArray(2)
    var v0 = 15f
    var params = arrayListOf<GLParam>()
    var mainFile: File? = GLAlication.context.getExternalFilesDir("effect")
    /**
     * Set to null in init when event.lua is empty; later code treats null as having no script.
     */
    var globals: Globals? = createScriptGlobals()
    /**
     * Both bounds are mMatter values divided by 1000, in the same units as the time passed to
     * draw.
     */
    var time_end = 0L
    var time_start = 0L

    private var imageWidthHandle = -1
    private var imageHeightHandle = -1
    private var progressHandle = -1
    private var timeHandle = -1
    private var faceCountHandle = -1
    private var temp1Handle = -1
    private var temp2Handle = -1
    private var v1Handle = -1
    private var v2Handle = -1
    private var speedHandle = -1
    private var blendtextureHandle = -1
    /**
     * Stays -1 until a blend bitmap is first uploaded in doDraw.
     */
    private var blendTextureTextureId = -1
    var curPath: String = ""

    init {
        val luacode = FileUtli.readLuaFile(GLAlication.context, "${mMatter.effectId}/event.lua")
        if (luacode.isEmpty()) {
            globals = null
        } else {
            // Running the chunk executes the script's top level, which is where globals such as
            // params and seek get defined.
            val chunk = globals?.load(luacode)
            chunk?.invoke()
            val lp = globals!!.get("params")
            if (!(globals!!.get("params").isnil())) {
                // Each value of the Lua params table, in string form, becomes one GLParam; its
                // uniform handle is filled in later by createGLPrg.
                lp.checktable().keys().forEach {
                    params.add(GLParam(lp[it].toString()))
                }
            }
        }

        // Long division truncates. For example, start=2000 and durationX=3000 give time_start=2
        // and time_end=5, while start=2500 also gives 2.
        time_end = (mMatter.start + mMatter.durationX) / 1000
        time_start = mMatter.start / 1000
        initPos()
    }

    /**
     * Loads only the base, bit32, table, string and math libraries. LoadState and LuaC are
     * installed so that load() can compile Lua source text.
     */
    private fun createScriptGlobals(): Globals {
        val g = Globals()
        g.load(JseBaseLib())
        g.load(Bit32Lib())
        g.load(TableLib())
        g.load(StringLib())
        g.load(JseMathLib())
        LoadState.install(g)
        LuaC.install(g)
        return g
    }


    /**
     * GL reads these through a native pointer, so they use direct, native-order buffers at 4 bytes
     * per float, rewound to position 0.
     */
    private fun initPos() {
        var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        bb.order(ByteOrder.nativeOrder())
        mVertexBuffer = bb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        mVertexBuffer.position(0)
        var fbb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        fbb.order(ByteOrder.nativeOrder())
        mTextureBuffer = fbb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }

    override fun setTextureID(id: Int, index: Int) {

    }

    override fun upDataTextures(bitmap: Bitmap, index: Int) {

    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    /**
     * The world size later serves both as the viewport and as the imageWidth and imageHeight
     * uniforms.
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH
    }

    override fun release() {

    }

    override fun setAlpha(alpha: Float) {

    }

    override fun draw(time: Long) {
        // The window is half-open, [time_start, time_end), so a time equal to time_end is already
        // outside it.
        if (time < time_start || time >= time_end) {
            GLES20.glViewport(0, 0, 0, 0)
        } else {
            GLES20.glViewport(0, 0, worldW, worldH)
            createGLPrg()
            doDraw(time)
        }
    }

    /**
     * Must run on the thread that owns the GL context. The shader sources are read from the effect
     * folder only on the first call.
     */
    private fun createGLPrg() {
        if (mProgram == -1) {
            val fragmentShader = FileUtli.readLuaFile(GLAlication.context, "${mMatter.effectId}/scene.frag")
            val vextexShader = FileUtli.readLuaFile(GLAlication.context, "${mMatter.effectId}/scene.vert")
            val vertex: Int = loadShader(GLES20.GL_VERTEX_SHADER, vextexShader)
            val fragment: Int = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)

            mProgram = GLES20.glCreateProgram()  //生成OpenGL ES Program
            GLES20.glAttachShader(mProgram, vertex)
            GLES20.glAttachShader(mProgram, fragment)
            GLES20.glLinkProgram(mProgram)

            // These names must match the shader files. A missing name yields -1, and GL ignores
            // glUniform calls made with location -1.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "attPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "attUV")
            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "inputImageTexture")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "inputImageTexture2")
            blendtextureHandle = GLES20.glGetUniformLocation(mProgram, "blendTexture")
            imageWidthHandle = GLES20.glGetUniformLocation(mProgram, "imageWidth")
            imageHeightHandle = GLES20.glGetUniformLocation(mProgram, "imageHeight")
            progressHandle = GLES20.glGetUniformLocation(mProgram, "progress")
            speedHandle = GLES20.glGetUniformLocation(mProgram, "speed")
            timeHandle = GLES20.glGetUniformLocation(mProgram, "iTime")
            faceCountHandle = GLES20.glGetUniformLocation(mProgram, "faceCount")
            temp1Handle = GLES20.glGetUniformLocation(mProgram, "temp1")

            temp2Handle = GLES20.glGetUniformLocation(mProgram, "temp2")
            v1Handle = GLES20.glGetUniformLocation(mProgram, "v1")
            v2Handle = GLES20.glGetUniformLocation(mProgram, "v2")
            // Each script parameter looks up its uniform by its own name, so the script can drive
            // extra shader inputs.
            params.forEach {
                it.handle = GLES30.glGetUniformLocation(mProgram, it.name)
            }
        }

        GLES20.glUseProgram(mProgram)

        // Inputs take units 0 and 1; doDraw puts the blend texture on unit 2.
        mTextureHandle.forEachIndexed { index, _ ->
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[index]);
            GLES20.glUniform1i(mTextureHandle[index], index)
        }

    }

    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader: Int = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }


    private fun doDraw(time: Long) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // The source is treated as premultiplied alpha and composited over what is already drawn.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // For example, time_start=2, time_end=5 and time=3 give progress (3-2)/3 ≈ 0.33.
        progress = if (time >= time_start && time < time_end) {
            (time - time_start) / (time_end - time_start).toFloat()
        } else {
            0f
        }

        // seek is optional; when it is absent, only the fixed uniforms below are set.
        val seek = globals?.let { if (!it.get("seek").isnil()) it.get("seek") else null }
        if (seek != null) {
            // seek is called with (time, time_start, durationX/1000). checktable throws a LuaError
            // if it does not return a table.
            val res = seek.call(
                LuaValue.valueOf(time.toInt()),
                LuaValue.valueOf(time_start.toInt()),
                LuaValue.valueOf(mMatter.durationX / 1000)!!
            ).checktable()
            // Only keys present in the returned table are set; other uniforms keep their last
            // values in the program.
            params.forEach {
                if (!res.get(it.name).isnil()) {
                    var value = res.get(it.name).tofloat()
                    GLES20.glUniform1f(it.handle, value)
                }
            }

            if (!res.get("temp2").isnil()) {
                GLES20.glUniform1f(temp2Handle, res.get("temp2").tofloat())
            }

            if (!res.get("v1").isnil()) {
                GLES20.glUniform1f(v1Handle, res.get("v1").tofloat())
            }

            if (!res.get("v2").isnil()) {
                GLES20.glUniform1f(v2Handle, res.get("v2").tofloat())
            }

            // A script-returned curPath is resolved under the external "effect" directory inside
            // this effect's folder. The bitmap is decoded only if the file exists.
            if (!res.get("curPath").isnil() && curPath != res.get("curPath").tostring().toString()) {
                curPath = res.get("curPath").tostring().toString()
                curPath = "${mainFile?.path}/${mMatter.effectId}/${curPath}"
                if (File(curPath).exists()) {
                    blendBit = BitmapFactory.decodeFile(curPath)
                }
            }

            blendBit?.let {
                // The texture object is created once from the first bitmap; texImage2D then
                // re-uploads the current bitmap into it on every frame.
                if (blendTextureTextureId == -1)
                    blendTextureTextureId = OpenGLUtil.createTexture(it)

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 2)
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, blendTextureTextureId);
                GLES20.glUniform1i(blendtextureHandle, 2)
                if (!blendBit!!.isRecycled) {
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, blendBit, 0)
                }
            }
        }

        // Fixed values that no script output overrides.
        GLES20.glUniform1f(speedHandle, 2f)
        GLES20.glUniform1i(faceCountHandle, 0)

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)

        GLES20.glVertexAttribPointer(
            mVertexPosHandler, 2,
            GLES20.GL_FLOAT, false,
            0, mVertexBuffer
        )

        GLES20.glVertexAttribPointer(
            mTexturePosHandler, 2,
            GLES20.GL_FLOAT, false,
            0, mTextureBuffer
        )

        GLES20.glUniform1f(progressHandle, progress)
        // iTime is given the normalized progress, not the raw time.
        GLES20.glUniform1f(timeHandle, progress)
        GLES20.glUniform1i(imageWidthHandle, worldW)
        GLES20.glUniform1i(imageHeightHandle, worldH)
        // Four strip vertices form two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

}
