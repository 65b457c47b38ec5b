/*
 * Renders one timeline segment, either a still bitmap or frames pulled from BitmapCache, through
 * four offscreen framebuffers and then into framebuffer 0. The constructor sorts the segment's
 * keyframes, reads its mask resource and runs an optional Lua transition script. setVideoSize runs
 * onSurfaceChanged, which sets framebuffer sizes and matrices, and then onSurfaceCreated, which
 * builds the shader programs; setTextureID supplies the source texture. On each draw inside the
 * segment's time range, pass 1 transforms, flips and masks the source, pass 2 copies it or applies
 * the Lua-driven effect, pass 3 adds a deferred offset, pass 4 optionally blurs the canvas, and a
 * final pass presents the result. Shared fields carry per-frame values from one pass to the next,
 * so the passes must run in this order.
 */
package com.lorritix.samples.renderer

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.CacheData
import com.zendeza.editor.bean.GLParam
import com.zendeza.editor.bean.JianJson.KeyframesDTO
import com.zendeza.editor.bean.JianJson.MaterialsDTO
import com.zendeza.editor.bean.JianJson.TracksDTO
import com.zendeza.editor.utlis.BitmapCache
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.GLAlication
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.KeyframeUtils
import com.example.cj.videoeditor.utils.OpenGLTools
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.Collections
import java.util.HashMap
import kotlin.math.cos
import kotlin.math.sin
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * mMatter is the segment model read for timing, transform, keyframes and mask data. mBitmap is the
 * current source image, later replaced by cached video frames or by upDataTextures.
 * sceneIdLintener, when set, receives the id of the fourth framebuffer's texture on each drawn
 * frame.
 */
class FrameBufferDrawer(
    var mMatter: TracksDTO.SegmentsDTO,
    private var mBitmap: Bitmap,
    var sceneIdLintener: SceneIdLintener?
) :
    IDrawer {
    /**
     * Vertex shader for pass 2, unless an effect replaces that program, and for pass 3. It passes
     * texture coordinates through unchanged and places each vertex by vMatrix, which render1 and
     * render2 fill with projection × view × model.
     */
    private val vertexShaderCode =
        "" +
                "precision mediump float;\n" +
                "attribute vec4 a_position;\n" +
                "attribute vec2 a_textureCoordinate;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "uniform mat4 vMatrix;\n" +
                "void main() {\n" +
                "    v_textureCoordinate = a_textureCoordinate;\n" +
                "    gl_Position =vMatrix*a_position;\n" +
                "}"
    /**
     * Default vertex shader for pass 1. The horizontal and vertical ints, set from the clip's flip
     * flags in bindGLProgram, mirror the texture coordinate: horizontal = 1 turns x = 0.2 into
     * 0.8, so the image flips while the quad stays in place.
     */
    private val vertexShaderCode0 =
        "" +
                "precision mediump float;\n" +
                "attribute vec4 a_position;\n" +
                "uniform int horizontal;\n" +
                "uniform int vertical;\n" +
                "attribute vec2 a_textureCoordinate;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "uniform mat4 vMatrix;\n" +
                "void main() {\n" +
                "    v_textureCoordinate = a_textureCoordinate;\n" +
                "    if(horizontal==1){\n" +
                "        v_textureCoordinate.x=1.0-v_textureCoordinate.x;\n" +
                "    }\n" +
                "    if(vertical==1){\n" +
                "        v_textureCoordinate.y=1.0-v_textureCoordinate.y;\n" +
                "    }\n" +
                "    gl_Position =vMatrix*a_position;\n" +
                "}"
    /**
     * Default fragment shader for pass 1; it outputs the source texel unchanged. A mask resource
     * replaces the whole pass 1 program in onSurfaceCreated.
     */
    private val fragmentShaderCode0 =
        "" +
                "precision mediump float;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "uniform sampler2D u_texture;\n" +
                "uniform sampler2D u_texture2;\n" +
                "void main() {\n" +
                "      vec4 rgbColor = texture2D(u_texture, v_textureCoordinate);\n" +
                "    gl_FragColor = rgbColor;\n" +
                "}"
    /**
     * Pass-through fragment shader for pass 2, used when no effect shader replaces it.
     */
    private val fragmentShaderCode1 =
        "" +
                "precision mediump float;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "uniform sampler2D u_texture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(u_texture, v_textureCoordinate);\n" +
                "}"
    /**
     * Pass-through fragment shader shared by pass 3, by pass 4 when the canvas is not blurred, and
     * by the final pass.
     */
    private val fragmentShaderCode2 =
        "" +
                "precision mediump float;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "uniform sampler2D u_texture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(u_texture, v_textureCoordinate);\n" +
                "}"

    /**
     * Full-viewport quad as a triangle strip in the order bottom-left, bottom-right, top-left,
     * top-right, with three floats per vertex. The attribute pointers read only x and y (size 2,
     * stride 12 bytes). updateVertexCoordinates rewrites this array with pass 1's rotated corners.
     */
    private var vertexData = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )
    /**
     * Quad for pass 2; updateVertexCoordinates1 rewrites it when the effect script asks for a
     * rotation about z.
     */
    private var vertexData1 = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )


    /**
     * Quad for passes 3, 4 and the final pass; only updateVertexCoordinates2 rewrites it.
     */
    private var vertexData2 = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )
    /**
     * Bottom vertices take t = 1 and top vertices t = 0. GLUtils uploads a Bitmap's top row at t =
     * 0, so this pairing keeps the picture upright. init swaps in an unflipped table when an
     * effect is present, and initData fills all three texture coordinate buffers from whichever
     * table is current at that moment.
     */
    private var textureCoordinateData0 = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    /**
     * vMatrix uniform locations for the pass 1, pass 2 and pass 3 programs. With an effect, the
     * pass 2 location comes from u_VP instead.
     */
    private var mMatrixHandle = 0
    private var mMatrixHandle1 = 0
    private var mMatrixHandle2 = 0
    /**
     * Program ids for pass 1 through pass 4 and for the final pass, in that order. 0 means none
     * has been built, and glDeleteProgram silently ignores 0.
     */
    private var programId0 = 0
    private var programId1 = 0
    private var programId2 = 0
    private var programId3 = 0
    private var programId4 = 0
    private var textureCoordinateData10 = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f
    )

    /**
     * Framebuffer ids and their colour texture ids for passes 1 to 4. -1 means not generated yet;
     * the initFrameBuffer methods check this and generate each pair only once.
     */
    private var frameBuffer = -1
    private var frameBuffer2 = -1
    private var frameBuffer3 = -1
    private var frameBuffer4 = -1
    private var frameBufferTexture = -1
    private var frameBufferTexture2 = -1
    private var frameBufferTexture3 = -1
    private var frameBufferTexture4 = -1
    /**
     * Drawing size set by onSurfaceChanged. It sizes framebuffer storage and viewports and sets
     * the aspect used by the vertex rotation.
     */
    private var glSurfaceViewWidth = 0
    private var glSurfaceViewHeight = 0
    /**
     * Receives the text that FileUtli.readLuaFile returns for the effect's Transform.lua, which
     * init then runs through globals.load.
     */
    var luaPath = ""
    /**
     * Last frame fetched from BitmapCache in onDrawFrame. It is copied into mBitmap only when it
     * is non-null and not recycled.
     */
    var bitmap: Bitmap? = null
    var bitmapNull: Bitmap? = null

    // Orders keyframes by their time offset
    private val sizeComparator: Comparator<KeyframesDTO.VideosDTO> =
        object : Comparator<KeyframesDTO.VideosDTO> {
            override fun compare(o1: KeyframesDTO.VideosDTO, o2: KeyframesDTO.VideosDTO): Int =
                compareValues(o1.timeOffset, o2.timeOffset)
        }

    // Orders mask configs by their time offset
    private val sizeComparator2: Comparator<KeyframesDTO.VideosDTO.MaskConfigDTO> =
        object : Comparator<KeyframesDTO.VideosDTO.MaskConfigDTO> {
            override fun compare(
                o1: KeyframesDTO.VideosDTO.MaskConfigDTO,
                o2: KeyframesDTO.VideosDTO.MaskConfigDTO
            ): Int = compareValues(o1.timeOffset, o2.timeOffset)
        }
    /**
     * Numbers read from the effect script's frustumM and LookAtM tables in init. onSurfaceChanged
     * uses frustumM entries 0 to 3 as bottom, top, near and far, and LookAtM entries 0 to 8 as
     * eye, centre and up vector, so the script must supply at least 4 and 9 values.
     */
    var frustumM = ArrayList<Double>()
    var LookAtM = ArrayList<Double>()
    /**
     * Mask settings taken from the segment's keyframes. Each one is stamped with its keyframe's
     * timeOffset and sorted by it in init, and render interpolates between neighbouring entries.
     */
    var maskConfigs = ArrayList<KeyframesDTO.VideosDTO.MaskConfigDTO>()
    /**
     * Extra uniforms named by the effect script's params table. bindGLProgramEff fills each
     * handle, and renderEff uploads the value of the same name from the script's per-frame result.
     */
    var params = ArrayList<GLParam>()
    /**
     * Source texture id given by setTextureID. bindGLProgram uploads mBitmap into it each frame,
     * and pass 4 also binds it on unit 1 when the canvas is blurred.
     */
    var imageTexture = -1


    /**
     * Per-property keyframe lists filled in init from commonKeyframes. When a list is non-empty,
     * render takes that property from KeyframeUtils.keyframeValue, overriding both the clip value
     * and the segment keyframes.
     */
    var KFTypeMaskPostionX =
        ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeMaskPostionY =
        ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeMaskRotation =
        ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeMaskSizeX = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeMaskSizeY = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeMaskFeather =
        ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeScaleX = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeScaleY = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypePositionX =
        ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypePositionY =
        ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()
    var KFTypeRotation = ArrayList<TracksDTO.CommonKeyframesDTO.KeyframeListDTO>()

    /**
     * The segment's first effect, kept only when its type is not "filter". A non-null value
     * switches on the Lua-driven pass 2, the unflipped texture coordinates and eff = 1.0 in pass
     * 4.
     */
    var effectsDTO: MaterialsDTO.EffectsDTO? = null
    /**
     * Lua state that has run the effect's Transform.lua; renderEff calls its seek function once
     * per new frame time.
     */
    var globals: Globals? = null
    /**
     * Segment bounds in the units of the time passed to draw: the timerange start, and start plus
     * duration, each divided by 1000. For example, start 2,000,000 and duration 3,000,000 give
     * 2000 and 5000. onDrawFrame draws only when startTime ≤ time < endTime.
     */
    var startTime: Long = 0
    var endTime: Long = 0
    /**
     * Custom mask image read from the mask resource's mask.png, loaded only when cache.json marks
     * the mask as custom. When present, it is bound as u_texture2 on unit 1, and render skips the
     * Lua mask parameters.
     */
    var maskBitmap: Bitmap? = null

    init {
        // Sorts each common keyframe group into the list for its propertyType. Unknown types are
        // ignored, and repeated groups of the same type are appended to one list.
        mMatter.commonKeyframes.forEach {
            when (it.propertyType) {
                "KFTypeRotation" ->
                    this.KFTypeRotation.addAll(it.keyframeList)

                "KFTypePositionY" ->
                    this.KFTypePositionY.addAll(it.keyframeList)

                "KFTypePositionX" ->
                    this.KFTypePositionX.addAll(it.keyframeList)

                "KFTypeScaleY" ->
                    this.KFTypeScaleY.addAll(it.keyframeList)

                "KFTypeScaleX" ->
                    this.KFTypeScaleX.addAll(it.keyframeList)


                "KFTypeMaskSizeY" ->
                    this.KFTypeMaskSizeY.addAll(it.keyframeList)

                "KFTypeMaskSizeX" ->
                    this.KFTypeMaskSizeX.addAll(it.keyframeList)


                "KFTypeMaskPostionY" ->
                    this.KFTypeMaskPostionY.addAll(it.keyframeList)

                "KFTypeMaskPostionX" ->
                    this.KFTypeMaskPostionX.addAll(it.keyframeList)

                "KFTypeMaskFeather" ->
                    this.KFTypeMaskFeather.addAll(it.keyframeList)

                "KFTypeMaskRotation" ->
                    this.KFTypeMaskRotation.addAll(it.keyframeList)

            }
        }
        // Only the first effect is considered. A "filter" type leaves effectsDTO null, so the
        // segment renders without an effect.
        if(mMatter.effectsDTO.size>0)
        {
            effectsDTO= mMatter.effectsDTO.first()
            if( effectsDTO!=null && effectsDTO!!.type.equals("filter")){
                effectsDTO=null
            }
        }

        // For a video segment, the starting image is the cache entry for key + 0. This follows the
        // same key scheme onDrawFrame uses for frame indices.
        if (mMatter.mimeType.startsWith("video/")) {
            this.mBitmap = BitmapCache.getInstance().getBitmap(mMatter.key + 0)
        }
        endTime = (mMatter.targetTimerange.start.toLong() + mMatter.targetTimerange.duration
            .toLong()) / 1000
        startTime = mMatter.targetTimerange.start.toLong() / 1000L

        // With a mask resource, cache.json decides whether a custom mask image is loaded.
        if (mMatter.masksDTO != null) {
            val cacheStr = FileUtli.readLuaFile(
                GLAlication.getContext(),
                mMatter.masksDTO.resourceId + "/cache.json"
            )
            L.e(
                "添加自定义蒙层",
                mMatter.masksDTO.resourceId + " data.cache " + cacheStr
            )
            val cacheData = GsonManager.getInstance().convert(cacheStr, CacheData::class.java)
            // If reading isCustom throws, for example because convert returned null, the catch
            // sets it to false where it can. The check below then treats the mask as not custom.
            try {
                L.e(
                    "添加自定义蒙层", "data.isCustom " + cacheData.isCustom
                )
            } catch (e: Exception) {
                cacheData?.isCustom = false
            }

            if (cacheData?.isCustom() == true) {
                maskBitmap = FileUtli.readImageFile(
                    GLAlication.getContext(),
                    mMatter.masksDTO.resourceId + "/mask.png"
                )
            }
        }

        // Sorting keyframes by timeOffset gives render an ordered list to search and interpolate.
        // The mask configs copy those offsets and are sorted again by them.
        Collections.sort(mMatter.keyframes, sizeComparator)
        mMatter.keyframes.forEach {
            if (it.maskConfig != null) {
                it.maskConfig.setTimeOffset(it.timeOffset)
                maskConfigs.add(it.maskConfig)
            }
        }
        Collections.sort(maskConfigs, sizeComparator2)
        // With an effect, the texture coordinates become the unflipped table, with t = 0 at the
        // bottom. vertexShaderCode3 then skips its own flip, so passes 4 and 5 still map the
        // bottom-left vertex to t = 0.
        if(effectsDTO!=null) {
            textureCoordinateData0 = floatArrayOf(
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f

            )
            // Runs Transform.lua once, at construction. Its globals frustumM, LookAtM and the
            // optional params are read here, while seek is called per frame.
            globals = JsePlatform.standardGlobals()
            luaPath =
                FileUtli.readLuaFile(GLAlication.getContext(), effectsDTO!!.effectId + "/Transform.lua")
            globals!!.load(luaPath).invoke()
            globals!!["frustumM"].checktable().keys().forEach {
                frustumM.add(globals!!["frustumM"].checktable()[it].todouble())
            }
            globals!!["LookAtM"].checktable().keys().forEach {

                LookAtM.add(globals!!["LookAtM"].checktable()[it].todouble())
            }
            // params is optional. Each entry is converted to a string and wrapped in a GLParam,
            // whose name bindGLProgramEff and renderEff use later.
            val params1 = globals!!["params"]
            if (!params1.isnil()) {
                params1.checktable().keys().forEach {
                    params.add(GLParam(params1[it].toString()))
                }
            }

        }

    }

    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }

    override fun translate(dx: Float, dy: Float) {
        super.translate(dx, dy)
    }

    /**
     * Builds the vertex shader for pass 4 and the final pass; it applies no matrix, so the quad
     * fills the viewport. Without an effect it flips y, which undoes the flipped
     * textureCoordinateData0. With an effect the table is already unflipped, so in both cases the
     * bottom-left vertex samples t = 0.
     */
    fun vertexShaderCode3(): String {
        var str: String
        str = if(effectsDTO==null)
        "" +
                "precision mediump float;\n" +
                "attribute vec4 a_position;\n" +
                "attribute vec2 a_textureCoordinate;\n" +
                "varying vec2 v_textureCoordinate;\n" +
                "void main() {\n" +
                "    v_textureCoordinate = a_textureCoordinate;\n" +
                "    gl_Position =a_position;\n"+
                "    v_textureCoordinate.y =1.0-v_textureCoordinate.y;\n"
        else
            "" +
                    "precision mediump float;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec2 a_textureCoordinate;\n" +
                    "varying vec2 v_textureCoordinate;\n" +
                    "void main() {\n" +
                    "    v_textureCoordinate = a_textureCoordinate;\n" +
                    "    gl_Position =a_position;\n"
        str += "}"
        return str
    }

    /**
     * Draws one frame when time lies in the segment. It picks the video frame, resizes the four
     * framebuffers, runs passes 1 to 4 into them, and then draws the fourth result into
     * framebuffer 0. Outside the segment nothing is drawn.
     */
    fun onDrawFrame(time: Long) {
        // A segment whose raw end equals Constants.mainTracksTime is stretched to
        // Constants.videoTime, which keeps it visible to the end. The raw start plus duration is
        // compared here, not the scaled endTime.
        if (mMatter.targetTimerange.start.toLong() + mMatter.targetTimerange.duration
                .toLong() == Constants.mainTracksTime
        ) {
            if (endTime != Constants.videoTime) {
                endTime = Constants.videoTime

            }
        }
        if (time in startTime..(endTime - 1)) {
            if (mMatter.mimeType.startsWith("video/")) {
                // The frame index is elapsed time divided by framerate, wrapped once it passes
                // getFramesIndex. For example, with getFramesIndex 100, an index of 250 becomes
                // 50, while an index of exactly 100 is used as is.
                val time1 = ((time - startTime) / mMatter.framerate).toInt()
                val size = if (time1 > mMatter.getFramesIndex()) {
                    time1 % mMatter.getFramesIndex()
                } else {
                    time1
                }

                bitmap = BitmapCache.getInstance().getBitmap(mMatter.key + size)
                // A missing or recycled frame is logged and the previous mBitmap is kept, so the
                // picture holds on the last good frame instead of going blank.
                if (bitmap == null || bitmap?.isRecycled()!!) {
                    L.e("onDrawFrame", mMatter.key + "  不可用 bitmap == ${bitmap} ")
                } else {
                    mBitmap = bitmap!!
                }
            }

            // Running the framebuffer setup every frame reallocates each colour texture at the
            // current size, so a size change from onSurfaceChanged takes effect without recreating
            // objects. Each call leaves its own framebuffer bound.
            initFrameBuffer(glSurfaceViewWidth, glSurfaceViewHeight)
            initFrameBuffer2(glSurfaceViewWidth, glSurfaceViewHeight)
            initFrameBuffer3(glSurfaceViewWidth, glSurfaceViewHeight)
            initFrameBuffer4(glSurfaceViewWidth, glSurfaceViewHeight)
            // Each program is bound before its render call because the render methods set uniforms
            // on whichever program is current. Pass 1 draws into frameBuffer, pass 2 reads
            // frameBufferTexture into frameBuffer2, and pass 3 reads frameBufferTexture2 into
            // frameBuffer3.
            bindGLProgram(programId0)
            bindFrameBuffer(frameBuffer)
            render(time )
            bindGLProgram1(programId1, frameBufferTexture)
            bindFrameBuffer(frameBuffer2)
            render1(time )

            bindGLProgram2(programId2, frameBufferTexture2)
            bindFrameBuffer(frameBuffer3)
            render2(time)


            // Pass 4 copies or canvas-blurs frameBufferTexture3 into frameBuffer4. It is drawn
            // inline, using the same clear and blend setup as the render methods.
            bindGLProgram3(programId3, frameBufferTexture3)
            bindFrameBuffer(frameBuffer4)
            // glClearColor takes effect on the next glClear, so this clear uses the transparent
            // black set by the previous pass.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glEnable(GLES20.GL_BLEND)
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA composites colours that are already premultiplied
            // by alpha.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            GLES20.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
            if (time >= startTime && time < endTime)  {
                // frameBufferTexture4 holds the finished segment image. It is handed to the
                // listener and stored in Constants.mTextureId for other code to sample.
                sceneIdLintener?.onId(frameBufferTexture4)
                Constants.mTextureId=frameBufferTexture4
            }
            // The final pass draws frameBufferTexture4 to framebuffer 0 with programId4.
            // bindGLProgram2 is reused here, so its attribute and uniform locations are the ones
            // cached on its first call.
            bindGLProgram2(programId4, frameBufferTexture4)
            bindFrameBuffer(0)
            // Framebuffer 0 is cleared only at time 0, for a segment scaled below 1 with
            // isCOLOR_BUFFER set. Otherwise the quad blends over whatever is already there.
            if (time >= startTime && time < endTime && time == 0L&&scaleX<1.0f&&mMatter.isCOLOR_BUFFER()) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
                GLES20.glClearColor(0f, 0f, 0f, 0f)
            }

            GLES20.glEnable(GLES20.GL_BLEND)
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

            GLES20.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
        }


    }

    /**
     * Projection, view and combined matrices for pass 1, pass 2 and pass 3. mTempMatrix takes a
     * copy of one operand so that multiplyMM never writes into one of its own inputs.
     */
    private var mProjectMatrix = FloatArray(16)
    private var mProjectMatrix1 = FloatArray(16)
    private var mProjectMatrix2 = FloatArray(16)
    private var mViewMatrix = FloatArray(16)
    private var mViewMatrix1 = FloatArray(16)
    private var mViewMatrix2 = FloatArray(16)
    private var mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private var mMVPMatrix1 = FloatArray(16)
    private var mMVPMatrix2 = FloatArray(16)
    /**
     * Attribute locations for the pass 1, pass 2 and pass 3 programs. -1 means not looked up yet,
     * which bindGLProgram and bindGLProgramEff use as their first-call guards.
     */
    var aPositionLocation = -1
    var aPositionLocation1 = -1
    var aPositionLocation2 = -1
    var aTextureCoordinateLocation = -1
    var aTextureCoordinateLocation1 = -1
    var aTextureCoordinateLocation2 = -1
    /**
     * Uniform locations in the effect program, looked up once by bindGLProgramEff and written by
     * renderEff. Each one is named after its shader uniform; for example, rorateHandle is
     * "rorate".
     */
    private var mblurStepHandle = -1
    private var inputHeightHandle = -1
    private var inputWidthHandle = -1
    private var blurDirectionHandle = -1
    private var texscaleHandle = -1
    private var offsetHandle = -1
    private var radiusHandle = -1
    private var angleHandle = -1
    private var rorateHandle = -1
    private var inputRatioHandle = -1
    /**
     * Pass 1 uniform locations for the texture, the flip flags and the mask parameters taken from
     * the Lua mask script's result. A location of -1 makes the matching glUniform call do nothing.
     */
    var uTextureLocation0 = -1
    var horizontalHandle = -1
    var verticallHandle = -1
    var centerHandle = -1
    var aspectRatioHandle = -1
    var featherHandle = -1
    var u_circleCenterHandle = -1
    var u_circleRadiusHandle = -1
    var u_rightTopHandle = -1
    var invertHandle = -1
    var u_sizeHandle = -1
    var u_rotateHandle = -1
    var u_orientHandle = -1
    var u_scaleHandle = -1
    /**
     * Texture made from maskBitmap on first use in bindGLProgram; it stays -1 until then.
     */
    var imageTexture2 = -1

    /**
     * Records the drawing size, allocates the framebuffers at that size, and builds the projection
     * and view matrices for passes 1 to 3.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        glSurfaceViewWidth = width
        glSurfaceViewHeight = height
        L.e("设置顶点坐标", "glSurfaceViewWidth == $glSurfaceViewWidth  glSurfaceViewHeight == ${glSurfaceViewHeight}")
        initFrameBuffer(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer2(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer3(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer4(glSurfaceViewWidth, glSurfaceViewHeight)
        // ratio and ratioView are both width over height, so 1080 × 1920 gives 0.5625. ratioBit is
        // the source bitmap's own aspect.
        val ratio: Float = (width.toFloat() / height).toFloat()
        val ratioView = glSurfaceViewWidth.toFloat() / glSurfaceViewHeight.toFloat()
        val ratioBit = mBitmap.width.toFloat() / mBitmap.height.toFloat()
        // The pass 1 frustum spans ± the view aspect horizontally and ± the bitmap aspect
        // vertically, viewed from z = 12. Passes 2 and 3 use a ± ratio frustum on both axes,
        // viewed from z = 10.12.
        Matrix.frustumM(mProjectMatrix, 0, -ratioView, ratioView, -ratioBit, ratioBit, 6.75f, 20f)
        Matrix.frustumM(mProjectMatrix1, 0, -ratio, ratio, -ratio, ratio, 5.7f, 20f)
        Matrix.frustumM(mProjectMatrix2, 0, -ratio, ratio, -ratio, ratio, 5.7f, 20f)
        Matrix.setLookAtM(mViewMatrix, 0, -0.0f, 0.0f, 12f, 0f, 0.0f, 0.0f, 0f, 1.0f, 0.0f)
        Matrix.setLookAtM(mViewMatrix2, 0, -0.0f, 0.0f, 10.12f, 0f, 0.0f, 0.0f, 0f, 0.1f, 0.0f)
        // An effect supplies its own pass 2 vertical bounds, near and far planes, and camera from
        // the Lua tables; the horizontal bounds stay ± ratio.
        if(effectsDTO!=null) {
            Matrix.frustumM(
                mProjectMatrix1,
                0,
                -ratio,
                ratio,
                frustumM[0].toFloat(),
                frustumM[1].toFloat(),
                frustumM[2].toFloat(),
                frustumM[3].toFloat()
            )
            Matrix.setLookAtM(
                mViewMatrix1,
                0,
                LookAtM[0].toFloat(),
                LookAtM[1].toFloat(),
                LookAtM[2].toFloat(),
                LookAtM[3].toFloat(),
                LookAtM[4].toFloat(),
                LookAtM[5].toFloat(),
                LookAtM[6].toFloat(),
                LookAtM[7].toFloat(),
                LookAtM[8].toFloat()
            )

        }
        else{
            // Without an effect, pass 2 shares pass 3's arrays rather than copies of them. From
            // here on both fields refer to the same objects, so both passes use the same
            // projection and view.
            mProjectMatrix1=mProjectMatrix2
            mViewMatrix1=mViewMatrix2
        }
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectMatrix, 0, mViewMatrix, 0)
        GLES30.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0)
        // These products are only initial values; render1 and render2 rebuild them with their
        // model matrices on every frame.
        Matrix.multiplyMM(mMVPMatrix1, 0, mProjectMatrix1, 0, mViewMatrix1, 0)
        Matrix.multiplyMM(mMVPMatrix2, 0, mProjectMatrix2, 0, mViewMatrix2, 0)
    }

    /**
     * Rebuilds the vertex buffers and every shader program. It needs a current GL context and
     * should follow onSurfaceChanged so the framebuffers exist before drawing.
     */
    fun onSurfaceCreated() {
        initData()
        // Old programs are deleted before rebuilding. Ids of 0, as left by setTextureID, are
        // ignored by glDeleteProgram.
        GLES20.glDeleteProgram(programId0)
        GLES20.glDeleteProgram(programId1)
        GLES20.glDeleteProgram(programId2)
        GLES20.glDeleteProgram(programId3)
        GLES20.glDeleteProgram(programId4)
        programId0 = createGLProgram(vertexShaderCode0, fragmentShaderCode0)
        // A mask resource replaces the default pass 1 program with its own picture.vert and
        // picture.frag. Its Process.lua, when non-empty, is loaded into globalsMask for render to
        // call seek on.
        if (mMatter.masksDTO != null) {
            GLES20.glDeleteProgram(programId0)
            programId0 = createGLProgram(
                FileUtli.readLuaFile(
                    GLAlication.getContext(),
                    mMatter.masksDTO.resourceId + "/picture.vert"
                ),
                FileUtli.readLuaFile(
                    GLAlication.getContext(),
                    mMatter.masksDTO.resourceId + "/picture.frag"
                )
            )
            var str =
                FileUtli.readLuaFile(GLAlication.getContext(), mMatter.masksDTO.resourceId + "/Process.lua")
            if(str.length>0){
                globalsMask = JsePlatform.standardGlobals()
                globalsMask!!.load(str).invoke()
            }

        }
        programId1 = createGLProgram(vertexShaderCode, fragmentShaderCode1)
        programId2 = createGLProgram(vertexShaderCode, fragmentShaderCode2)
        // A blurred canvas makes pass 4 use the blur_color.glsl asset as its fragment shader;
        // otherwise pass 4 is a plain copy.
        if (mMatter.getCanvases_type().equals("canvas_blur")) {
            programId3 = createGLProgram(
                vertexShaderCode3(),
                OpenGLTools.loadFromAssetsFile("shader/blur_color.glsl")
            )
        } else {
            programId3 = createGLProgram(vertexShaderCode3(), fragmentShaderCode2)
        }

        programId4 = createGLProgram(vertexShaderCode3(), fragmentShaderCode2)
        // With an effect, pass 2 runs the effect's gles2_filter shaders, whose attribute and
        // uniform names bindGLProgramEff looks up.
        if (effectsDTO!=null) {
            GLES20.glDeleteProgram(programId1)
            programId1 =
                createGLProgram(
                    FileUtli.readLuaFile(GLAlication.getContext(), effectsDTO!!.effectId + "/gles2_filter.vert"),
                FileUtli.readLuaFile(GLAlication.getContext(), effectsDTO!!.effectId + "/gles2_filter.frag")
                )
        }

    }

    /**
     * Copies the vertex and texture coordinate arrays into direct, native-order float buffers,
     * which glVertexAttribPointer reads from client memory at draw time. position(0) rewinds each
     * buffer after put so reading starts at the first float.
     */
    private fun initData() {


        vertexDataBuffer = ByteBuffer.allocateDirect(vertexData.size * 4)
            .apply {
                order(ByteOrder.nativeOrder())
            }
            .asFloatBuffer()
            .apply {
                put(vertexData)
                position(0)
            }
        vertexDataBuffer1 = ByteBuffer.allocateDirect(vertexData1.size * 4)
            .apply {
                order(ByteOrder.nativeOrder())
            }
            .asFloatBuffer()
            .apply {
                put(vertexData1)
                position(0)
            }

        vertexDataBuffer2 = ByteBuffer.allocateDirect(vertexData2.size * 4)
            .apply {
                order(ByteOrder.nativeOrder())
            }
            .asFloatBuffer()
            .apply {
                put(vertexData2)
                position(0)
            }

        // 创建纹理坐标 buffer
        textureCoordinateDataBuffer0 = ByteBuffer.allocateDirect(textureCoordinateData0.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(textureCoordinateData0)
                position(0)
            }
        textureCoordinateDataBuffer1 = ByteBuffer.allocateDirect(textureCoordinateData0.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(textureCoordinateData0)
                position(0)
            }
        textureCoordinateDataBuffer2 = ByteBuffer.allocateDirect(textureCoordinateData0.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(textureCoordinateData0)
                position(0)
            }


    }

    /**
     * These are assigned by initData; touching them before initData has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var textureCoordinateDataBuffer0: FloatBuffer
    private lateinit var textureCoordinateDataBuffer1: FloatBuffer
    private lateinit var textureCoordinateDataBuffer2: FloatBuffer
    var uTextureLocation1 = -1
    var uTextureLocation2 = -1
    var uTextureLocation22 = -1
    /**
     * Pass 4 locations: uTextureLocation22 is u_texture3, scaleHandle2 is scale, intensityHandle2
     * is intensity and ieffHandle2 is eff. All are looked up once in bindGLProgram3.
     */
    var scaleHandle2 = -1
    var intensityHandle2 = -1
    var ieffHandle2 = -1
    var tx = -1
    /**
     * uTextureLocation3 stays -1 until bindGLProgram3's first call and serves as that method's
     * guard.
     */
    var uTextureLocation3 = -1
    var aPositionLocation3 = -1
    var aTextureCoordinateLocation3 = -1

    /**
     * 创建帧缓存对象
     */
    private fun initFrameBuffer(width: Int, height: Int) {
        // Ids are generated only once; later calls reuse them and just reallocate storage.
        // glTexImage2D with null data resizes the texture and leaves its contents undefined until
        // the pass draws into it.
        if (frameBuffer == -1) {
            val buffers = IntArray(1)
            GLES20.glGenTextures(1, buffers, 0)
            frameBufferTexture = buffers[0]
            val frameBuffers = IntArray(1)
            GLES20.glGenFramebuffers(1, frameBuffers, 0)
            frameBuffer = frameBuffers[0]
        }
        // 绑定帧缓存对象的纹理，并为其分配空间
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture)
        // The default minification filter uses mipmaps, which this texture never gets. Without
        // GL_LINEAR here, the next pass would sample an incomplete texture.
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置放大过滤
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置水平平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 设置垂直平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 分配纹理空间，传入的数据为空，需要后面通过渲染数据
        // RGBA格式
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            width,
            height,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
        //**重要** 将帧缓存对象绑定到FBO中,绑定到GL_FRAMEBUFFER，不要绑定到GL_RENDERBUFFER里了
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer)
        // 为FBO绑定指定的纹理
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, frameBufferTexture, 0
        )
    }

    /**
     * 创建帧缓存对象
     */
    private fun initFrameBuffer2(width: Int, height: Int) {
        // Same setup as initFrameBuffer, for pass 2's target; the call leaves frameBuffer2 bound.
        if (frameBuffer2 == -1) {
            val buffers = IntArray(1)
            GLES20.glGenTextures(1, buffers, 0)
            frameBufferTexture2 = buffers[0]
            val frameBuffers = IntArray(1)
            GLES20.glGenFramebuffers(1, frameBuffers, 0)
            frameBuffer2 = frameBuffers[0]
        }
        // 绑定帧缓存对象的纹理，并为其分配空间
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture2)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置放大过滤
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置水平平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 设置垂直平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 分配纹理空间，传入的数据为空，需要后面通过渲染数据
        // RGBA格式
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            width,
            height,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
        //**重要** 将帧缓存对象绑定到FBO中,绑定到GL_FRAMEBUFFER，不要绑定到GL_RENDERBUFFER里了
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer2)
        // 为FBO绑定指定的纹理
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, frameBufferTexture2, 0
        )
    }


    /**
     * 创建帧缓存对象
     */
    private fun initFrameBuffer3(width: Int, height: Int) {
        // Same setup for pass 3's target; the call leaves frameBuffer3 bound.
        if (frameBuffer3 == -1) {

            val buffers = IntArray(1)
            GLES20.glGenTextures(1, buffers, 0)
            frameBufferTexture3 = buffers[0]
            val frameBuffers = IntArray(1)
            GLES20.glGenFramebuffers(1, frameBuffers, 0)
            frameBuffer3 = frameBuffers[0]
        }
        // 绑定帧缓存对象的纹理，并为其分配空间
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture3)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置放大过滤
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置水平平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 设置垂直平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 分配纹理空间，传入的数据为空，需要后面通过渲染数据
        // RGBA格式
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            width,
            height,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
        // 将帧缓存对象绑定到FBO中,绑定到 GL_FRAMEBUFFER，不要绑定到 GL_RENDERBUFFER 里了
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer3)
        // 为 FBO 绑定指定的纹理
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, frameBufferTexture3, 0
        )
    }

    /**
     * 创建帧缓存对象
     */
    private fun initFrameBuffer4(width: Int, height: Int) {
        // Same setup for pass 4's target, whose texture becomes the segment's output; the call
        // leaves frameBuffer4 bound.
        if (frameBuffer4 == -1) {
            val buffers = IntArray(1)
            GLES20.glGenTextures(1, buffers, 0)
            frameBufferTexture4 = buffers[0]
            val frameBuffers = IntArray(1)
            GLES20.glGenFramebuffers(1, frameBuffers, 0)
            frameBuffer4 = frameBuffers[0]
        }
        // 绑定帧缓存对象的纹理，并为其分配空间
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture4)
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置放大过滤
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR
        )
        // 设置水平平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 设置垂直平铺
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
        // 分配纹理空间，传入的数据为空，需要后面通过渲染数据
        // RGBA格式
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D,
            0,
            GLES20.GL_RGBA,
            width,
            height,
            0,
            GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE,
            null
        )
        // 将帧缓存对象绑定到FBO中,绑定到 GL_FRAMEBUFFER，不要绑定到 GL_RENDERBUFFER 里了
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer4)
        // 为 FBO 绑定指定的纹理
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, frameBufferTexture4, 0
        )
    }

    /**
     * 创建 OpenGL 程序
     */
    private fun createGLProgram(vertexShaderCode: String, fragmentShaderCode: String): Int {
        // Compiles both shaders, links them and returns the program id. The shaders can be deleted
        // straight after linking because attached shaders are only flagged for deletion and are
        // freed together with the program.
        val program = GLES30.glCreateProgram()
        val vShader = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER)
        val fShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER)
        GLES30.glShaderSource(vShader, vertexShaderCode)
        GLES30.glShaderSource(fShader, fragmentShaderCode)
        GLES30.glCompileShader(vShader)
        GLES30.glCompileShader(fShader)
        GLES30.glAttachShader(program, vShader)
        GLES30.glAttachShader(program, fShader)
        GLES30.glLinkProgram(program)
        GLES30.glDeleteShader(vShader)
        GLES30.glDeleteShader(fShader)
        return program
    }

    /**
     * Makes the pass 1 program current and points its attributes at the pass 1 quad and texture
     * coordinates. It binds imageTexture on unit 0 and uploads mBitmap into it on every call, so
     * each new video frame reaches the GPU. Locations are looked up only on the first call.
     */
    private fun bindGLProgram(programId: Int) {
        GLES30.glUseProgram(programId)
        if (aPositionLocation == -1) {
            aPositionLocation =
                GLES20.glGetAttribLocation(programId, "a_position")
            mMatrixHandle = GLES20.glGetUniformLocation(programId, "vMatrix")
            horizontalHandle = GLES20.glGetUniformLocation(programId, "horizontal")
            verticallHandle = GLES20.glGetUniformLocation(programId, "vertical")
            centerHandle = GLES30.glGetUniformLocation(programId, "u_center")
            aspectRatioHandle = GLES30.glGetUniformLocation(programId, "u_aspect")
            featherHandle = GLES30.glGetUniformLocation(programId, "u_diff")
            u_sizeHandle = GLES30.glGetUniformLocation(programId, "u_size")
            u_rotateHandle = GLES30.glGetUniformLocation(programId, "u_rotate")
            u_scaleHandle = GLES30.glGetUniformLocation(programId, "u_scale")
            u_orientHandle = GLES30.glGetUniformLocation(programId, "u_orient")
            u_circleCenterHandle = GLES30.glGetUniformLocation(programId, "u_circleCenter")
            u_circleRadiusHandle = GLES30.glGetUniformLocation(programId, "u_circleRadius")
            u_rightTopHandle = GLES30.glGetUniformLocation(programId, "u_rightTop")
            invertHandle = GLES30.glGetUniformLocation(programId, "u_invert")
        }
        if (mMatter.clip.flip.horizontal) {
            GLES20.glUniform1i(horizontalHandle, 1)
        } else {
            GLES20.glUniform1i(horizontalHandle, 0)
        }
        if (mMatter.clip.flip.vertical) {
            GLES20.glUniform1i(verticallHandle, 1)
        } else {
            GLES20.glUniform1i(verticallHandle, 0)
        }
        // 启用顶点的句柄
        GLES30.glEnableVertexAttribArray(aPositionLocation)
        // 准备坐标数据
        GLES30.glVertexAttribPointer(
            aPositionLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer
        )
        // 获取片元着色器的纹理坐标变量
        aTextureCoordinateLocation = GLES20.glGetAttribLocation(programId, "a_textureCoordinate")

        // 启用顶点的句柄
        GLES20.glEnableVertexAttribArray(aTextureCoordinateLocation)

        // 准备坐标数据
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            8,
            textureCoordinateDataBuffer0
        )
        uTextureLocation0 = GLES20.glGetUniformLocation(programId0, "u_texture")
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture)

        GLES20.glUniform1i(uTextureLocation0, 0)
        // A recycled bitmap is not uploaded, so the texture keeps its previous contents.
        if (!mBitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        }

        // A custom mask image goes on unit 1 as u_texture2. Its texture is created once and reused
        // on every later frame.
        if ( maskBitmap!=null) {
            val location = GLES20.glGetUniformLocation(programId, "u_texture2")
            if ( imageTexture2 == -1) {
                imageTexture2 = OpenGLUtil.createTexture2(maskBitmap)
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture2)
            GLES20.glUniform1i(location, 1)


        }

    }

    /**
     * Makes the pass 2 program current and binds frameBufferTexture, pass 1's output, on unit 0.
     * Without an effect, the default names are looked up on every call; with one, bindGLProgramEff
     * supplies the effect shader's names once.
     */
    private fun bindGLProgram1(programId: Int, frameBufferTexture: Int) {
        GLES20.glUseProgram(programId)
        if ( effectsDTO==null ) {
            // 获取顶点着色器的位置的句柄
            aPositionLocation1 =
                GLES20.glGetAttribLocation(programId, "a_position")
            mMatrixHandle1 = GLES20.glGetUniformLocation(programId, "vMatrix")
            // 获取片元着色器的纹理坐标变量
            aTextureCoordinateLocation1 =
                GLES20.glGetAttribLocation(programId, "a_textureCoordinate")
            uTextureLocation1 = GLES20.glGetUniformLocation(programId, "u_texture")
        } else {
            bindGLProgramEff(programId)
        }
        // 启用顶点的句柄
        GLES20.glEnableVertexAttribArray(aPositionLocation1)

        // 准备坐标数据
        GLES30.glVertexAttribPointer(
            aPositionLocation1,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer1
        )
        GLES20.glEnableVertexAttribArray(aTextureCoordinateLocation1)
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation1, 2, GLES20.GL_FLOAT, false,
            8, textureCoordinateDataBuffer1
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture)
        GLES20.glUniform1i(uTextureLocation1, 0)
    }

    /**
     * Shared by pass 3 and the final pass: it binds the given texture on unit 0 and uses the
     * unrotated quad in vertexDataBuffer2. Locations are cached from the first program passed in,
     * guarded by uTextureLocation2, and reused for later programs.
     */
    private fun bindGLProgram2(programId: Int, frameBufferTexture: Int) {
        GLES20.glUseProgram(programId)
        if (uTextureLocation2==-1) {
            uTextureLocation2 = GLES20.glGetUniformLocation(programId, "u_texture")
            aPositionLocation2 =
                GLES20.glGetAttribLocation(programId, "a_position")
            mMatrixHandle2 = GLES20.glGetUniformLocation(programId, "vMatrix")
            aTextureCoordinateLocation2 =
                GLES20.glGetAttribLocation(programId, "a_textureCoordinate")
        }
        // 启用顶点的句柄
        GLES20.glEnableVertexAttribArray(aPositionLocation2)
        // 准备坐标数据
        GLES30.glVertexAttribPointer(
            aPositionLocation2,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer2
        )


        GLES20.glEnableVertexAttribArray(aTextureCoordinateLocation2)
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation2, 2, GLES20.GL_FLOAT, false,
            8, textureCoordinateDataBuffer2
        )
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture)
        GLES20.glUniform1i(uTextureLocation2, 0)
    }

    /**
     * Pass 4 binds its input on texture unit 30. Locations, and the ratio uniform for a blurred
     * canvas, are set only on the first call while that program is current. eff is set every call:
     * 1.0 with an effect, 0.0 without.
     */
    private fun bindGLProgram3(programId: Int, frameBufferTexture: Int) {
        GLES20.glUseProgram(programId)

        if (uTextureLocation3==-1) {
            uTextureLocation3 = GLES20.glGetUniformLocation(programId, "u_texture")
            aPositionLocation3 =
                GLES20.glGetAttribLocation(programId, "a_position")
            val ratioHandle = GLES20.glGetUniformLocation(programId, "ratio")
            if (mMatter.getCanvases_type().equals("canvas_blur")) {
                Log.e("canvas_blur", "canvas_blur " + (mBitmap.height / 1280f))
                GLES30.glUniform1f(ratioHandle, (mBitmap.height / 1280f))
            }
            mBitmap.height
            aTextureCoordinateLocation3 =
                GLES20.glGetAttribLocation(programId, "a_textureCoordinate")
            scaleHandle2 = GLES20.glGetUniformLocation(programId, "scale")
            uTextureLocation22 = GLES20.glGetUniformLocation(programId, "u_texture3")
            ieffHandle2 = GLES20.glGetUniformLocation(programId, "eff")
            intensityHandle2 = GLES20.glGetUniformLocation(programId, "intensity")
        }
        if(  effectsDTO==null) {
            GLES30.glUniform1f(ieffHandle2, 0.0f)
        }
        else{
            GLES30.glUniform1f(ieffHandle2, 1.0f)
        }
        GLES20.glEnableVertexAttribArray(aPositionLocation3)
        // 准备坐标数据
        GLES30.glVertexAttribPointer(
            aPositionLocation3,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer2
        )


        GLES20.glEnableVertexAttribArray(aTextureCoordinateLocation3)
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation3, 2, GLES20.GL_FLOAT, false,
            8, textureCoordinateDataBuffer2
        )

        GLES20.glActiveTexture(GLES20.GL_TEXTURE30)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameBufferTexture)
        GLES20.glUniform1i(uTextureLocation3, 30)
        // For a blurred canvas, scale is the bitmap height over 1280, so 1920 gives 1.5. Intensity
        // is the canvas value times 0.06, so 50 gives 3.0. The source bitmap is uploaded again
        // into imageTexture on unit 1 as u_texture3.
        if (mMatter.getCanvases_type().equals("canvas_blur")) {
            GLES30.glUniform1f(scaleHandle2, mBitmap.height / 1280f)
            GLES30.glUniform1f(intensityHandle2, (mMatter.getCanvases_value() * 0.06f).toFloat())
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + 1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture)
            GLES20.glUniform1i(uTextureLocation22, 1)
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }
    }

    /**
     * Looks up the effect shader's names once, guarded by aPositionLocation1: the attributes
     * position and texcoord0, the matrix u_VP, and the input texture inputImageTexture or, if that
     * is absent, _MainTex. It also looks up the fixed effect uniforms and each script param's
     * handle.
     */
    private fun bindGLProgramEff(programId: Int) {
        if (aPositionLocation1 == -1) {
            // 获取顶点着色器的位置的句柄
            aPositionLocation1 = GLES20.glGetAttribLocation(programId, "position")
            mMatrixHandle1 = GLES20.glGetUniformLocation(programId, "u_VP")
            // 获取片元着色器的纹理坐标变量
            aTextureCoordinateLocation1 = GLES20.glGetAttribLocation(programId, "texcoord0")
            uTextureLocation1 = GLES20.glGetUniformLocation(programId, "inputImageTexture")
            if (uTextureLocation1 == -1) {
                uTextureLocation1 = GLES20.glGetUniformLocation(programId, "_MainTex")
            }

            mblurStepHandle = GLES30.glGetUniformLocation(programId, "blurStep")
            inputHeightHandle = GLES30.glGetUniformLocation(programId, "inputHeight")
            inputWidthHandle = GLES30.glGetUniformLocation(programId, "inputWidth")
            blurDirectionHandle = GLES30.glGetUniformLocation(programId, "blurDirection")
            texscaleHandle = GLES30.glGetUniformLocation(programId, "texscale")
            offsetHandle = GLES30.glGetUniformLocation(programId, "offset")
            radiusHandle = GLES30.glGetUniformLocation(programId, "radius")
            angleHandle = GLES30.glGetUniformLocation(programId, "angle")
            rorateHandle = GLES30.glGetUniformLocation(programId, "rorate")
            inputRatioHandle = GLES30.glGetUniformLocation(programId, "inputRatio")
            params.forEach {
                it.handle = GLES30.glGetUniformLocation(programId, it.name)
            }
        }
    }

    private fun bindFrameBuffer(frameBuffer: Int) {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer)
    }

    var MATH_PI = 3.1415927f
    /**
     * Converts degrees to radians after reducing modulo 360. Kotlin's % keeps the sign, so -450
     * becomes -90 and then about -1.5708.
     */
    fun translateToRadianAngle(rotateAngle: Float): Float {
        return MATH_PI / 180.0f * (rotateAngle % 360)
    }

    /**
     * translateFX/FY is the offset applied inside pass 1's model matrix, and translateX/Y is
     * applied later in pass 3. render decides on each frame which pair carries the offset.
     */
    var translateFX = 0f
    var translateFY = 0f
    var translateX = 0f
    var translateY = 0f

    /**
     * Pass 1 drawing. It takes transform and mask values from the clip, then from the segment
     * keyframes, then from the per-property keyframe lists, each later source overriding the
     * earlier one. It then sends the mask values through the Lua mask script, splits the offset
     * between pass 1 and pass 3, and draws the rotated quad.
     */
    private fun render(time: Long) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        scaleX = (mMatter.clip.scale.x)

        translateFX = mMatter.clip.transform.x
        translateFY = mMatter.clip.transform.y
        rotate = -mMatter.clip.rotation
        val time1 = time - startTime

        GLES20.glViewport(0, 0, glSurfaceViewWidth, glSurfaceViewHeight)
        // A mask resource without a custom image starts from its static config; the maskConfigs
        // keyframes below override it.
        if (mMatter.masksDTO != null) {
            if (maskBitmap == null) {
                val config = mMatter.masksDTO.config
                centerX = config.centerX
                centerY = config.centerY
                feather = config.feather
                height = config.height
                width = config.width
                roundCorner = config.roundCorner
                rotation = config.rotation
                invert = config.isInvert
            }
        }
        // Before the first mask keyframe, or at or after the last one, that entry's values are
        // held unchanged.
        if (maskConfigs.size > 0) {
            if (time1 < maskConfigs.get(0).timeOffset!!) {

                maskConfigs[0].let {
                    centerX = it.centerX
                    centerY = it.centerY
                    feather = it.feather
                    height = it.height
                    width = it.width
                    roundCorner = it.roundCorner
                    rotation = it.rotation
                    invert = it.isInvert
                }
            } else if (time1 >= maskConfigs.last().timeOffset!!) {
                maskConfigs.last().let {
                    centerX = it.centerX
                    centerY = it.centerY
                    feather = it.feather
                    height = it.height
                    width = it.width
                    roundCorner = it.roundCorner
                    rotation = it.rotation
                    invert = it.isInvert
                }
            } else {
                // index ends as the last entry whose offset is strictly below time1, so entries
                // index and index + 1 bracket time1. With offsets 0, 1000 and 2000 and time1 =
                // 1500, index is 1 and each value lands halfway between entries 1 and 2. When
                // time1 equals the last offset, the branch above takes the last entry. This
                // relies on maskConfigs being sorted in init.
                var index = 0
                maskConfigs.indices.forEach {
                    if (time1 > maskConfigs[it].timeOffset?.toLong()!!) {
                        index = it
                    }
                }
                val b = maskConfigs[index]
                val c = maskConfigs[index + 1]
                centerX = b.centerX + (c.centerX - b.centerX) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
                Log.e(
                    "蒙层",
                    "333centerX==  $centerX  centerY== ${centerY} "
                )
                centerY =
                    b.centerY + (c.centerY - b.centerY) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
                feather =
                    b.feather + (c.feather - b.feather) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
                height =
                    b.height + (c.height - b.height) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
                width =
                    b.width + (c.width - b.width) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
                roundCorner =
                    b.roundCorner + (c.roundCorner - b.roundCorner) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
                rotation =
                    b.rotation + (c.rotation - b.rotation) * (time1 - b.timeOffset!!.toLong()) / (c.timeOffset!! - b.timeOffset!!.toInt())
            }
        }
        if (mMatter.keyframes.size > 0) {

            // Segment keyframes follow the mask rule. The first entry is held before it starts,
            // the last is held from its offset on, and in between the two bracketing entries are
            // interpolated linearly. For example, offsets 0 and 1000 with scales 1 and 2 give 1.25
            // at time1 = 250.
            if (time1 < mMatter.keyframes.get(0).timeOffset?.toLong()!!) {

                mMatter.keyframes[0].let {
                    scaleX = it.scale.x
                    translateFX = it.position.x
                    translateFY = it.position.y
                    rotate = it.rotation
                }
            } else if (time1 >= mMatter.keyframes.get(mMatter.keyframes.size - 1).timeOffset?.toLong()!!) {
                mMatter.keyframes.last().let {
                    scaleX = it.scale.x
                    translateFX = it.position.x
                    translateFY = it.position.y
                    rotate = it.rotation
                }
            } else {
                var index = 0
                mMatter.keyframes.indices.forEach {
                    if (time1 > mMatter.keyframes.get(it).timeOffset?.toLong()!!) {
                        index = it
                    }
                }
                val b = mMatter.keyframes[index]
                val c = mMatter.keyframes[index + 1]
                scaleX =
                    b.scale.x + (c.scale.x - b.scale.x) * (time1 - b.timeOffset?.toLong()!!) / (c.timeOffset?.toInt()!! - b.timeOffset?.toInt()!!)
                translateFX =
                    b.position.x + (c.position.x - b.position.x) * (time1 - b.timeOffset?.toLong()!!) / (c.timeOffset?.toInt()!! - b.timeOffset?.toInt()!!)
                translateFY =
                    b.position.y + (c.position.y - b.position.y) * (time1 - b.timeOffset?.toLong()!!) / (c.timeOffset?.toInt()!! - b.timeOffset?.toInt()!!)
                rotate =
                    b.rotation + (c.rotation - b.rotation) * (time1 - b.timeOffset?.toLong()!!) / (c.timeOffset?.toInt()!! - b.timeOffset?.toInt()!!)
            }
        }
        // Property keyframe lists override both sources above. scaleY copies scaleX unless it has
        // its own list, so scaling stays uniform by default.
        if (KFTypeScaleX.size > 0) {
            scaleX = KeyframeUtils.keyframeValue(KFTypeScaleX, time - startTime)
        }
        if (KFTypeScaleY.size > 0) {
            scaleY = KeyframeUtils.keyframeValue(KFTypeScaleY, time - startTime)
        } else {
            scaleY = scaleX
        }
        if (KFTypePositionX.size > 0) {

            translateFX = KeyframeUtils.keyframeValue(KFTypePositionX, time - startTime)
        }

        if (KFTypePositionY.size > 0) {
            translateFY = KeyframeUtils.keyframeValue(KFTypePositionY, time - startTime)
        }
        // KFTypeRotation values are negated, the same way the clip rotation is negated above.
        if (KFTypeRotation.size > 0) {
            rotate = -KeyframeUtils.keyframeValue(KFTypeRotation, time - startTime)
        }

        if (KFTypeMaskPostionX.size > 0) {
            centerX = KeyframeUtils.keyframeValue(KFTypeMaskPostionX, time - startTime).toDouble()
        }
        if (KFTypeMaskPostionY.size > 0) {
            centerY = KeyframeUtils.keyframeValue(KFTypeMaskPostionY, time - startTime).toDouble()
        }
        if (KFTypeMaskRotation.size > 0) {
            rotation = KeyframeUtils.keyframeValue(KFTypeMaskRotation, time - startTime).toDouble()
        }
        if (KFTypeMaskSizeX.size > 0) {
            width = KeyframeUtils.keyframeValue(KFTypeMaskSizeX, time - startTime).toDouble()
        }
        if (KFTypeMaskSizeY.size > 0) {
            height = KeyframeUtils.keyframeValue(KFTypeMaskSizeY, time - startTime).toDouble()
        }
        if (KFTypeMaskFeather.size > 0) {
            feather = KeyframeUtils.keyframeValue(KFTypeMaskFeather, time - startTime).toDouble()
        }

        // The Lua mask script turns the mask values into shader uniforms. render passes them in a
        // table, with centerY negated and invert as 1 or 0. seek returns a table whose non-nil
        // entries are uploaded, with two-component entries read from Lua indices 1 and 2.
        if (globalsMask != null&&maskBitmap==null) {
            aspectRatio = (mMatter.matter.width / mMatter.matter.height).toDouble()

            sendTable = LuaValue.tableOf()
            sendTable.set("centerX", centerX)
            sendTable.set("centerY", -centerY)
            sendTable.set("feather", feather)
            sendTable.set("height", height)
            sendTable.set("width", width)
            sendTable.set("roundCorner", roundCorner)
            sendTable.set("rotation", rotation)
            sendTable.set("u_aspect", aspectRatio)
            sendTable.set("invert", if (invert) 1 else 0)
            resTable = globalsMask!!["seek"].call(sendTable).checktable()
            if (!resTable["u_center"].isnil()) {
                GLES30.glUniform2f(
                    centerHandle,
                    resTable["u_center"][1].tofloat(),
                    resTable["u_center"][2].tofloat()
                )
            }
            if (!resTable["u_circleCenter"].isnil()) {
                GLES30.glUniform2f(
                    u_circleCenterHandle,
                    resTable["u_circleCenter"][1].tofloat(),
                    resTable["u_circleCenter"][2].tofloat()
                )
            }
            if (!resTable["u_circleRadius"].isnil()) {
                GLES30.glUniform1f(u_circleRadiusHandle, resTable["u_circleRadius"].tofloat())
            }
            if (!resTable["u_rightTop"].isnil()) {
                GLES30.glUniform2f(
                    u_rightTopHandle,
                    resTable["u_rightTop"][1].tofloat(),
                    resTable["u_rightTop"][2].tofloat()
                )
            }
            if (!resTable["u_size"].isnil()) {
                GLES30.glUniform2f(
                    u_sizeHandle,
                    resTable["u_size"][1].tofloat(),
                    resTable["u_size"][2].tofloat()
                )
            }
            if (!resTable["u_diff"].isnil()) {
                GLES30.glUniform1f(featherHandle, resTable["u_diff"].tofloat())
            }
            if (!resTable["u_orient"].isnil()) {
                GLES30.glUniform2f(
                    u_orientHandle,
                    resTable["u_orient"][1].tofloat(),
                    resTable["u_orient"][2].tofloat()
                )
            }
            if (!resTable["u_rotate"].isnil()) {
                GLES30.glUniform1f(u_rotateHandle, resTable["u_rotate"].tofloat())
            }
            if (!resTable["u_scale"].isnil()) {
                GLES30.glUniform1f(u_scaleHandle, resTable["u_scale"].tofloat())
            }
            if (!resTable["aspectRatio"].isnil()) {
                GLES30.glUniform1f(aspectRatioHandle, resTable["aspectRatio"].tofloat())
            }
            if (!resTable["u_invert"].isnil()) {
                GLES30.glUniform1f(invertHandle, resTable["u_invert"].tofloat())
            }

        }
        // With scale above 1, the offset on the axis where the scaled content overflows the view
        // stays in pass 1 through translateFX/FY, and otherwise moves to pass 3. With scale at
        // most 1, the whole offset moves to pass 3 unless the effect script set positionL.
        Matrix.setIdentityM(modelMatrix, 0)
        var widthRatio = mMatter.matter.width / mMatter.matter.height
        if (scaleX > 1.0f) {
            if (widthRatio > 0) {
                translateX = 0f
                translateY = translateFY
                // Example: a 1080-wide view showing 1080 × 1080 content at scale 1.5 has a scaled
                // height of 1620. In a 1920-high view that fits, so the vertical offset moves to
                // pass 3 and translateFY becomes 0.
                if (glSurfaceViewWidth * mMatter.matter.height / mMatter.matter.width * scaleX > glSurfaceViewHeight) {
                    // 上下贴
                    translateY = 0f
                } else {
                    translateFY = 0f
                }

            }
            if (widthRatio < 0) {
                translateY = 0f
                translateX = translateFX

                // 左右贴

                if (mMatter.matter.width * glSurfaceViewHeight / mMatter.matter.height * scaleX > glSurfaceViewWidth) {
                    translateX = 0f
                } else {

                    translateFX = 0f
                }

            }
        } else {
            // With positionL set by the effect script, pass 3 gets no offset. The pass 1 vertical
            // offset is negated and scaled by 1220 over the bitmap height.
            if (positionL) {
                translateX = 0f
                translateY = 0f
                translateFY =
                    -translateFY * 1220 / mBitmap.height
            } else {
                translateX = translateFX
                translateY = translateFY
                translateFX = 0f
                translateFY = 0f
            }

        }

        // 更新顶点的坐标
        updateVertexCoordinates(rotate)

        // translateM followed by scaleM makes the model matrix T·S, so vertices are scaled about
        // the centre before they move. The MVP is then projection · view · model.
        Matrix.translateM(modelMatrix, 0, translateFX, translateFY, 0f)
        Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, 1f)

        // 变换矩阵的使用
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, modelMatrix, 0)
        // copyInto puts the intermediate product in mTempMatrix because multiplyMM's result must
        // not share storage with an operand.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        GLES30.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * 将原图绘制到离屏缓冲区中
     */
    private fun render1(time: Long) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glViewport(0, 0, glSurfaceViewWidth, glSurfaceViewHeight)
        // Inside the segment with an effect, renderEff sets the uniforms and the model matrix.
        // Otherwise pass 2 draws an untransformed copy using its own projection and view.
        if (time >= startTime && time < endTime && effectsDTO != null) {
            renderEff(time)
        } else {
            Matrix.setIdentityM(modelMatrix1, 0)
            Matrix.multiplyMM(mMVPMatrix1, 0, mViewMatrix1, 0, modelMatrix1, 0)
            Matrix.multiplyMM(mMVPMatrix1, 0, mProjectMatrix1, 0, mMVPMatrix1.copyInto(mTempMatrix), 0)

            GLES30.glUniformMatrix4fv(mMatrixHandle1, 1, false, mMVPMatrix1, 0)
        }

        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * 将原图绘制到离屏缓冲区中
     */
    private fun render2(time: Long) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glClearColor(0f, 0f, 0f, 0f)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glViewport(0, 0, glSurfaceViewWidth, glSurfaceViewHeight)
        // Pass 3 applies only the offset that render moved into translateX/Y, using pass 3's own
        // projection and view.
        Matrix.setIdentityM(modelMatrix2, 0)
        Matrix.translateM(modelMatrix2, 0, translateX, translateY, 0f)

        Matrix.multiplyMM(mMVPMatrix2, 0, mViewMatrix2, 0, modelMatrix2, 0)
        Matrix.multiplyMM(mMVPMatrix2, 0, mProjectMatrix2, 0, mMVPMatrix2.copyInto(mTempMatrix), 0)

        GLES30.glUniformMatrix4fv(mMatrixHandle2, 1, false, mMVPMatrix2, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Caches the script's seek result by frame time. After each successful lookup it is cut down
     * to the current entry, so only a repeat draw at the same time reuses a result.
     */
    var dataMap = HashMap<Long, LuaValue>()
    var seekData2: LuaValue? = null

    /**
     * Drives the effect program for pass 2. It uploads the input size and aspect, works out the
     * script's local time and value, calls seek, maps each returned entry onto a uniform or onto
     * modelMatrix1, and then uploads pass 2's matrix.
     */
    private fun renderEff(time: Long) {
        Matrix.setIdentityM(modelMatrix1, 0)
        if(effectsDTO!=null) {
            GLES30.glUniform1f(inputHeightHandle, glSurfaceViewHeight.toFloat())
            GLES30.glUniform1f(inputWidthHandle, glSurfaceViewWidth.toFloat())
            GLES30.glUniform1f(
                inputRatioHandle,
                glSurfaceViewWidth.toFloat() / glSurfaceViewHeight.toFloat()
            )
            var time1 = time - startTime
            var start = effectsDTO!!.start!!
            var value: Double

            // Before the effect's start, neutral uniforms are uploaded and the script gets a fixed
            // value. From the start on, time1 counts from the effect start and value is the
            // effect's own value.
            if (time1 < start.toLong() / 1000) {
                GLES30.glUniform1f(angleHandle, 1.0f)
                GLES30.glUniform1f(texscaleHandle, 1.0f)
                GLES30.glUniform1f(offsetHandle, 0.0f)
                GLES30.glUniform1f(radiusHandle, 0.0f)
                Matrix.scaleM(modelMatrix1, 0, 1f, 1f, 1f)
                Matrix.translateM(modelMatrix1, 0, 0.0f, 0.0f, 0.0f)
                GLES30.glUniform1f(rorateHandle, 0.0f)
                Matrix.rotateM(modelMatrix1, 0, 0f, 0.0f, 0.0f, 0.0f)
                updateVertexCoordinates1(0.0f)
                GLES30.glUniform2f(blurDirectionHandle, 0.5f, 0.5f)
                GLES30.glUniform1f(mblurStepHandle, 0.00f)
                value = 3000000.0
            } else {
                time1 -= effectsDTO!!.start!!.toInt() / 1000
                value = effectsDTO!!.value
                // For an "out" effect, time1 is how far time plus value/1000 passes endTime. With
                // endTime 10000 and value 2,000,000, time 9000 gives 1000, while time 7000 gives 0
                // because 9000 does not pass 10000.
                if (effectsDTO!!.categoryName.equals("out")) {
                    if ((time.toDouble() + ((value / 1000.0f))) > (endTime.toDouble())) {
                        time1 = (time.toDouble() + ((value / 1000)) - endTime.toDouble()).toLong()
                    } else {
                        time1 = 0
                    }
                }

            }
            try {

                // seek receives time1 / 1000.0 and value / 1000000.0, so 1000 and 2,000,000 become
                // 1.0 and 2.0.
                if (dataMap.get(time) == null) {
                    seekData2 = globals!!["seek"].call(
                        LuaValue.valueOf(time1 / 1000.0),
                        LuaValue.valueOf(value / 1000000.0)
                    )
                    dataMap.put(time, seekData2!!)
                } else {
                    seekData2 = dataMap.get(time)

                }

            } catch (e: Exception) {
                // A script error is only logged, and seekData2 keeps the previous frame's result.
                // If there is no result at all, the method returns below before setting the
                // matrix.
                L.e("lua报错", "Exception $e")
            }
            if (seekData2 == null) {
                return
            } else {
                dataMap.clear()
                dataMap.put(time, seekData2!!)
            }
            if (!seekData2!!["Alpha"].isnil()) {
                val Alpha = seekData2!!["Alpha"]
                val actionFunction = Alpha["actionFunction"].tofloat()
                GLES30.glUniform1f(angleHandle, actionFunction)
            }
            // positionL is read by render, which runs before render1 in onDrawFrame, so a change
            // here takes effect on the next frame.
            if (!seekData2!!["positionL"].isnil()) {
                positionL = seekData2!!["positionL"].toboolean()
            }
            if (!seekData2!!["Texscale"].isnil()) {
                val rorate = seekData2!!["Texscale"]
                val actionFunction = rorate["actionFunction"].tofloat()
                GLES30.glUniform1f(texscaleHandle, actionFunction)
            }
            if (!seekData2!!["Offset"].isnil()) {
                val rorate = seekData2!!["Offset"]
                val actionFunction = rorate["actionFunction"].tofloat()
                GLES30.glUniform1f(offsetHandle, actionFunction)
            }
            if (!seekData2!!["Radius"].isnil()) {
                val rorate = seekData2!!["Radius"]
                val actionFunction = rorate["actionFunction"].tofloat()
                GLES30.glUniform1f(radiusHandle, actionFunction)
            }
            params.forEach {
                if (!seekData2!![it.name].isnil()) {

                    GLES20.glUniform1f(
                        it.handle,
                        seekData2!![it.name].tofloat()
                    )
                }
            }

            // Scale and Position each read a three-value actionFunction table in key order. Scale
            // uses the values as x, y and z scale factors on modelMatrix1; Position uses them as
            // translations along x, y and z.
            if (!seekData2!!["Scale"].isnil()) {
                val rorate = seekData2!!["Scale"]
                val actionFunction = rorate["actionFunction"]
                val dinates = ArrayList<Float>()
                actionFunction.checktable().keys().forEach {
                    dinates.add(actionFunction.checktable()[it].tofloat())
                }
                Matrix.scaleM(modelMatrix1, 0, dinates[0], dinates[1], dinates[2])
            }
            if (!seekData2!!["Position"].isnil()) {
                val rorate = seekData2!!["Position"]
                val actionFunction = rorate["actionFunction"]
                val startRotate = ArrayList<Float>()
                val endRotate = ArrayList<Float>()
                val dinates = ArrayList<Float>()
                actionFunction.checktable().keys().forEach {
                    dinates.add(actionFunction.checktable()[it].tofloat())
                }


                Matrix.translateM(modelMatrix1, 0, dinates[0], 0f, 0f)
                Matrix.translateM(modelMatrix1, 0, 0f, dinates[1], 0f)
                Matrix.translateM(modelMatrix1, 0, 0f, 0f, dinates[2])
            }
            if (!seekData2!!["Rorate"].isnil()) {
                val rorate = seekData2!!["Rorate"]
                val actionFunction = rorate["actionFunction"].tofloat()
                GLES30.glUniform1f(rorateHandle, actionFunction)
            }
            // Rotate turns modelMatrix1 about x and then y by the first two values; rotateM
            // normalises the 0.1 axes to unit length. The third value rotates pass 2's quad
            // vertices instead, and only when startRotate and endRotate differ in z.
            if (!seekData2!!["Rotate"].isnil()) {
                val rorate = seekData2!!["Rotate"]
                val actionFunction = rorate["actionFunction"]
                val startRotate = ArrayList<Float>()
                val endRotate = ArrayList<Float>()
                val dinates = ArrayList<Float>()
                rorate["startRotate"].checktable().keys().forEach {
                    startRotate.add(rorate["startRotate"].checktable()[it].tofloat())
                }
                rorate["endRotate"].checktable().keys().forEach {
                    endRotate.add(rorate["endRotate"].checktable()[it].tofloat())
                }
                actionFunction.checktable().keys().forEach {
                    dinates.add(actionFunction.checktable()[it].tofloat())
                }


                Matrix.rotateM(modelMatrix1, 0, dinates[0], 0.1f, 0.0f, 0.0f)
                Matrix.rotateM(modelMatrix1, 0, dinates[1], 0.0f, 0.1f, 0.0f)
                if ((startRotate[2] - endRotate[2]) != 0f) {
                    updateVertexCoordinates1(dinates[2])
                }

            }
            // Blur sets blurDirection from Lua indices 1 and 2 when present, and sets blurStep
            // from actionFunction.
            if (!seekData2!!["Blur"].isnil()) {
                val blur = seekData2!!["Blur"]
                val blurDirection = blur["blurDirection"]
                val actionFunction = blur["actionFunction"]
                if (!blurDirection.isnil()) {
                    GLES30.glUniform2f(
                        blurDirectionHandle,
                        blurDirection.get(1).tofloat(),
                        blurDirection.get(2).tofloat()
                    )
                }

                if (actionFunction != null) {
                    GLES30.glUniform1f(mblurStepHandle, actionFunction.tofloat())
                }
            }
        }

        // Each Matrix call above post-multiplies modelMatrix1, so a vertex is rotated first, then
        // translated, then scaled.
        Matrix.multiplyMM(mMVPMatrix1, 0, mViewMatrix1, 0, modelMatrix1, 0)
        Matrix.multiplyMM(mMVPMatrix1, 0, mProjectMatrix1, 0, mMVPMatrix1.copyInto(mTempMatrix), 0)

        GLES30.glUniformMatrix4fv(mMatrixHandle1, 1, false, mMVPMatrix1, 0)
    }

    /**
     * Tables exchanged with the mask script's seek in render; sendTable is rebuilt on every frame.
     */
    var resTable: LuaTable = LuaValue.tableOf()
    var sendTable: LuaTable = LuaValue.tableOf()
    /**
     * Mask parameters sent to the mask script. These defaults apply until a mask config, a mask
     * keyframe or a mask property list sets them.
     */
    var centerX: Double = 0.0
    var centerY: Double = 0.0
    var feather: Double = 0.496484375
    var height: Double = 0.610351125525242
    var width: Double = 0.5
    var roundCorner: Double = 0.0
    var rotation: Double = 360.0


    /**
     * Pass 1 rotation in degrees and its scale, recomputed by render each frame. scaleY starts at
     * 0, but render assigns it before every draw.
     */
    var rotate = 0f
    var scaleX = 1f
    var scaleY = 0f

    var aspectRatio = 1.0

    private lateinit var vertexDataBuffer: FloatBuffer
    private lateinit var vertexDataBuffer1: FloatBuffer
    private lateinit var vertexDataBuffer2: FloatBuffer
    private val modelMatrix = FloatArray(16)
    private val modelMatrix1 = FloatArray(16)
    private val modelMatrix2 = FloatArray(16)
    var angle = 0f

    /**
     * 更新顶点的坐标
     */
    fun updateVertexCoordinates(rotate: Float) {
        // Rotates pass 1's corners by rotate degrees inside a box shaped like the content: view
        // width by view width × content height / content width. It then divides by the half
        // extents so the unrotated quad stays at ±1. With view width 1080 and 1080 × 1920 content,
        // the half extents are 540 and 960, and at 90° the first corner becomes x ≈ 1.78, y ≈
        // −0.56. It must run while the pass 1 program is current.
        val rotateAngle: Float = translateToRadianAngle(rotate)
        var heihgt = (glSurfaceViewWidth * mMatter.matter.height / mMatter.matter.width).toInt()
        val halfWidth = (glSurfaceViewWidth / 2).toFloat()
        val halfHeight = (heihgt / 2).toFloat()
        val cosAngle = cos(rotateAngle)
        val sinAngle = sin(rotateAngle)

        // Rotate the quad corners around the centre, then scale back by the half extents
        vertexData = floatArrayOf(
            (cosAngle * -halfWidth - sinAngle * -halfHeight) / halfWidth,
            (cosAngle * -halfHeight + sinAngle * -halfWidth) / halfHeight,
            0.0f,
            (cosAngle * halfWidth - sinAngle * -halfHeight) / halfWidth,
            (-halfHeight * cosAngle + sinAngle * halfWidth) / halfHeight,
            0.0f,
            (cosAngle * -halfWidth - sinAngle * halfHeight) / halfWidth,
            (cosAngle * halfHeight + -halfWidth * sinAngle) / halfHeight,
            0.0f,
            (cosAngle * halfWidth - sinAngle * halfHeight) / halfWidth,
            (cosAngle * halfHeight + sinAngle * halfWidth) / halfHeight,
            0.0f
        )

        // A new direct buffer is allocated on every call, replacing the one built by initData.
        vertexDataBuffer =
            ByteBuffer.allocateDirect(vertexData.size * 4)
                .apply {
                    order(ByteOrder.nativeOrder())
                }
                .asFloatBuffer()
                .apply {
                    put(vertexData)
                    position(0)
                }
        GLES30.glEnableVertexAttribArray(aPositionLocation)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation)
        GLES30.glVertexAttribPointer(
            aPositionLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer
        )
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation,
            2,
            GLES20.GL_FLOAT,
            false,
            8,
            textureCoordinateDataBuffer0
        )
    }


    var dinates1 =0f
    /**
     * Applies the same rotation to pass 2's quad, using the view's own half extents. It returns
     * early when angle equals the last angle applied; dinates1 starts at 0, which matches the
     * unrotated vertexData1.
     */
    fun updateVertexCoordinates1(angle: Float) {
        if(dinates1==angle){
            return
        }
        dinates1=angle
        val rotateAngle: Float = translateToRadianAngle(angle)
        val halfWidth = (glSurfaceViewWidth / 2).toFloat()
        val halfHeight = (glSurfaceViewHeight / 2).toFloat()
        val cosAngle = cos(rotateAngle)
        val sinAngle = sin(rotateAngle)
        vertexData1 = floatArrayOf(
            (cosAngle * -halfWidth - sinAngle * -halfHeight) / halfWidth,
            (cosAngle * -halfHeight + sinAngle * -halfWidth) / halfHeight,
            0.0f,
            (cosAngle * halfWidth - sinAngle * -halfHeight) / halfWidth,
            (-halfHeight * cosAngle + sinAngle * halfWidth) / halfHeight,
            0.0f,
            (cosAngle * -halfWidth - sinAngle * halfHeight) / halfWidth,
            (cosAngle * halfHeight + -halfWidth * sinAngle) / halfHeight,
            0.0f,
            (cosAngle * halfWidth - sinAngle * halfHeight) / halfWidth,
            (cosAngle * halfHeight + sinAngle * halfWidth) / halfHeight,
            0.0f
        )

        GLES30.glEnableVertexAttribArray(aPositionLocation1)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation1)
        vertexDataBuffer1 = ByteBuffer.allocateDirect(vertexData1.size * 4)
            .apply {
                order(ByteOrder.nativeOrder())
            }
            .asFloatBuffer()
            .apply {
                put(vertexData1)
                position(0)
            }
        GLES30.glVertexAttribPointer(
            aPositionLocation1,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer1
        )
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation1, 2, GLES20.GL_FLOAT, false,
            8, textureCoordinateDataBuffer1
        )
    }

    /**
     * 更新顶点的坐标
     */
    fun updateVertexCoordinates2(angle: Float) {
        // Applies the same rotation to the pass 3 quad in vertexData2, using the view's half
        // extents and pass 3's attribute locations.
        val rotateAngle: Float = translateToRadianAngle(angle)
        val halfWidth = (glSurfaceViewWidth / 2).toFloat()
        val halfHeight = (glSurfaceViewHeight / 2).toFloat()
        val cosAngle = cos(rotateAngle)
        val sinAngle = sin(rotateAngle)

        vertexData2 = floatArrayOf(
            (cosAngle * -halfWidth - sinAngle * -halfHeight) / halfWidth,
            (cosAngle * -halfHeight + sinAngle * -halfWidth) / halfHeight,
            0.0f,
            (cosAngle * halfWidth - sinAngle * -halfHeight) / halfWidth,
            (-halfHeight * cosAngle + sinAngle * halfWidth) / halfHeight,
            0.0f,
            (cosAngle * -halfWidth - sinAngle * halfHeight) / halfWidth,
            (cosAngle * halfHeight + -halfWidth * sinAngle) / halfHeight,
            0.0f,
            (cosAngle * halfWidth - sinAngle * halfHeight) / halfWidth,
            (cosAngle * halfHeight + sinAngle * halfWidth) / halfHeight,
            0.0f
        )
        GLES30.glEnableVertexAttribArray(aPositionLocation2)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation2)
        vertexDataBuffer2 = ByteBuffer.allocateDirect(vertexData2.size * 4)
            .apply {
                order(ByteOrder.nativeOrder())
            }
            .asFloatBuffer()
            .apply {
                put(vertexData2)
                position(0)
            }
        GLES30.glVertexAttribPointer(
            aPositionLocation2,
            2,
            GLES20.GL_FLOAT,
            false,
            3 * 4,
            vertexDataBuffer2
        )
        GLES20.glVertexAttribPointer(
            aTextureCoordinateLocation2, 2, GLES20.GL_FLOAT, false,
            8, textureCoordinateDataBuffer2
        )
    }

    /**
     * Sizes the framebuffers and matrices first, then builds the programs. Both steps issue GL
     * calls, so this needs the GL context current.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
        onSurfaceChanged(videoW, videoH)
        onSurfaceCreated()
    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setWorldSize(worldW: Int, worldH: Int) {
    }

    override fun draw(time: Long) {
        onDrawFrame(time)
    }

    /**
     * Takes the source texture, zeroes the program ids and rebuilds the vertex buffers; new
     * programs come from the next onSurfaceCreated.
     */
    override fun setTextureID(id: Int, index: Int) {
        imageTexture = id
        programId0 = 0
        programId1 = 0
        programId2 = 0
        programId3 = 0
        programId4 = 0
        initData()
    }

    /**
     * Switches the segment to a still image. Clearing the mime type stops onDrawFrame from
     * fetching video frames, and the bitmap is uploaded into whatever texture is bound to the
     * active unit's 2D target.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        L.e("luaContext444", "upDataTextures== 图片" + mMatter.key)
        mMatter.setMimeType("")
        mBitmap = bitmap
        if (!mBitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    /**
     * Replaces the segment and marks it as video so onDrawFrame fetches frames for its key. Times,
     * keyframe lists and mask data computed in init are not recomputed.
     */
    fun upDataTexturesVideo(matter: TracksDTO.SegmentsDTO) {
        mMatter = matter;
        matter.setMimeType("video/")
        L.e("luaContext444", "upDataTextures==视频  " + mMatter.getFramesIndex() + mMatter.key)
    }

    /**
     * Frees the GL objects this drawer created, plus imageTexture from setTextureID. It needs the
     * same GL context still current.
     */
    override fun release() {
        GLES20.glDisableVertexAttribArray(aPositionLocation)
        GLES20.glDisableVertexAttribArray(aPositionLocation1)
        GLES20.glDisableVertexAttribArray(aPositionLocation2)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation1)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation2)

        // 解绑纹理 ID
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)

        // 删除 FBO 纹理 ID
        GLES20.glDeleteTextures(1, intArrayOf(frameBufferTexture), 0)
        GLES20.glDeleteTextures(1, intArrayOf(frameBufferTexture2), 0)
        GLES20.glDeleteTextures(1, intArrayOf(frameBufferTexture3), 0)
        GLES20.glDeleteTextures(1, intArrayOf(frameBufferTexture4), 0)
        GLES20.glDeleteTextures(1, intArrayOf(imageTexture2), 0)
        GLES20.glDeleteFramebuffers(4, intArrayOf(frameBuffer, frameBuffer2, frameBuffer3, frameBuffer4), 0)

        GLES20.glDeleteTextures(1, intArrayOf(imageTexture), 0)
        // 删除 OpenGL 程序 ID
        GLES20.glDeleteProgram(programId0)
        GLES20.glDeleteProgram(programId1)
        GLES20.glDeleteProgram(programId2)
        GLES20.glDeleteProgram(programId3)
        GLES20.glDeleteProgram(programId4)
    }

    /**
     * Callback that receives the finished texture id on each drawn frame.
     */
    interface SceneIdLintener {
        fun onId(formId: Int)
    }

    /**
     * Lua state for the mask resource's Process.lua, null when there is none. invert is the mask's
     * invert flag, and positionL is set from the effect script's result.
     */
    var globalsMask:Globals? = null
    var invert = false
    var positionL = false;
}
