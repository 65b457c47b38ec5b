/*
 * Draws one timeline segment, a still bitmap or a cached video frame, through four offscreen
 * framebuffers and then blends the result onto the default framebuffer. The constructor gathers
 * keyframes, mask settings and an optional Lua effect script, and setVideoSize then sizes the
 * framebuffers, builds the matrices and compiles the programs. Each draw runs pass 0 (transform,
 * flip, mask), pass 1 (optional Lua effect), pass 2 (translation) and pass 3 (canvas blur or
 * copy), and each pass samples the texture the previous one wrote. The passes share state through
 * fields: render sets translateX and translateY for render2, and the bind methods cache shader
 * locations on first use.
 */
package com.lorritix.samples.renderer

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLES20.GL_FRAMEBUFFER
import android.opengl.GLES20.GL_TEXTURE_2D
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.CacheData
import com.zendeza.editor.bean.GLParam
import com.zendeza.editor.bean.JianJson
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
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import kotlin.math.cos
import kotlin.math.sin
import org.luaj.vm2.Globals
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.JsePlatform

/**
 * mMatter is the segment being drawn and mBitmap is the image uploaded to imageTexture each frame;
 * video segments replace it with cached frames. sceneIdLintener receives the name of the texture
 * that holds the composited frame after every drawn frame.
 */
class FrameBufferDrawer2(var mMatter: JianJson.TracksDTO.SegmentsDTO, private var mBitmap: Bitmap, var sceneIdLintener: SceneIdLintener?): IDrawer {
    /**
     * Both overrides only forward to the IDrawer defaults and touch no state of this class.
     */
    override fun getSurfaceTexture(function: (SurfaceTexture) -> Unit) {
        super.getSurfaceTexture(function)
    }
    override fun translate(x: Float, y: Float) {
        super.translate(x, y)
    }

    /**
     * There is one direct vertex buffer per geometry. vertexDataBuffer feeds pass 0 and is rebuilt
     * each frame by updateVertexCoordinates. vertexDataBuffer1 feeds pass 1 and is rebuilt by
     * updateVertexCoordinates1 when the effect rotates. vertexDataBuffer2 feeds pass 2, pass 3 and
     * the final screen pass.
     */
    private lateinit var vertexDataBuffer: FloatBuffer
    private lateinit var vertexDataBuffer1: FloatBuffer
    private lateinit var vertexDataBuffer2: FloatBuffer
    /**
     * initData fills all three texture coordinate buffers from textureCoordinateData0, so they
     * carry whichever orientation init chose for that array.
     */
    private lateinit var textureCoordinateDataBuffer0: FloatBuffer
    private lateinit var textureCoordinateDataBuffer1: FloatBuffer
    private lateinit var textureCoordinateDataBuffer2: FloatBuffer

    /**
     * Matrix-driven pass-through vertex shader used by programs 1 and 2; when an effect is
     * present, program 1 swaps it for the filter shaders from assets.
     */
    private val vertexShaderCode = """
            precision mediump float;
            attribute vec4 a_position;
            attribute vec2 a_textureCoordinate;
            varying vec2 v_textureCoordinate;
            uniform mat4 vMatrix;
            void main() {
                v_textureCoordinate = a_textureCoordinate;
                gl_Position =vMatrix*a_position;
            }""".trimIndent()
    /**
     * Default vertex shader of pass 0. The horizontal and vertical uniforms mirror the texture
     * coordinates, so with horizontal set to 1 an x of 0.25 samples at 0.75. bindGLProgram sets
     * both from the segment's clip flip flags on every frame.
     */
    private val vertexShaderCode0 = """
            precision mediump float;
            attribute vec4 a_position;
            uniform int horizontal;
            uniform int vertical;
            attribute vec2 a_textureCoordinate;
            varying vec2 v_textureCoordinate;
            uniform mat4 vMatrix;
            void main() {
                v_textureCoordinate = a_textureCoordinate;
                if(horizontal==1){
                    v_textureCoordinate.x=1.0-v_textureCoordinate.x;
                }
                if(vertical==1){
                    v_textureCoordinate.y=1.0-v_textureCoordinate.y;
                }
                gl_Position =vMatrix*a_position;
            }""".trimIndent()
    /**
     * Default fragment shader of pass 0 copies the bitmap colour unchanged; masking only happens
     * when a mask resource supplies its own picture.frag in onSurfaceCreated.
     */
    private val fragmentShaderCode0 = """
            precision mediump float;
            varying vec2 v_textureCoordinate;
            uniform sampler2D u_texture;
            uniform sampler2D u_texture2;
            void main() {
                  vec4 rgbColor = texture2D(u_texture, v_textureCoordinate);
                gl_FragColor = rgbColor;
            }""".trimIndent()
    /**
     * Plain texture copy used by program 1 when there is no effect.
     */
    private val fragmentShaderCode1 = """
            precision mediump float;
            varying vec2 v_textureCoordinate;
            uniform sampler2D u_texture;
            void main() {
                gl_FragColor = texture2D(u_texture, v_textureCoordinate);
            }""".trimIndent()
    /**
     * Plain texture copy used by programs 2 and 4, and by program 3 when the canvas type is not
     * canvas_blur.
     */
    private val fragmentShaderCode2 = """
            precision mediump float;
            varying vec2 v_textureCoordinate;
            uniform sampler2D u_texture;
            void main() {
                gl_FragColor = texture2D(u_texture, v_textureCoordinate);
            }""".trimIndent()
    /**
     * Full-screen quad in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * Each vertex stores x, y and z, but the attribute pointers read two floats with a 12-byte
     * stride, so z is skipped.
     */
    private var vertexData = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )
    /**
     * vertexData1 and vertexData2 start as the same quad; updateVertexCoordinates1 and
     * updateVertexCoordinates2 overwrite them with rotated corners.
     */
    private var vertexData1 = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )
    private var vertexData2 = floatArrayOf(
        -1f, -1f, 0f,
        1f, -1f, 0f,
        -1f, 1f, 0f,
        1f, 1f, 0f
    )
    /**
     * Texture coordinates in strip order with v running downward, so the bottom-left vertex
     * samples v = 1. init swaps this to the upward order when an effect exists. vertexShaderCode3
     * flips v only when there is none, so pass 3 and the final pass see v = 0 at the bottom vertex
     * either way.
     */
    private var textureCoordinateData0 = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f,
    )
    private var textureCoordinateData10 = floatArrayOf(
        0f, 1f,
        1f, 1f,
        0f, 0f,
        1f, 0f,
    )

    /**
     * Framebuffer and texture names stay -1 until the matching initFrameBuffer call generates
     * them. Each init method tests only the framebuffer name, so a texture and its framebuffer are
     * created together, once.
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
     * Pixel size of the drawing target, set by onSurfaceChanged. It sizes every framebuffer
     * texture and viewport and gives the aspect used when rotating vertices. Both values stay 0
     * until setVideoSize runs.
     */
    private var glSurfaceViewWidth = 0// 视图宽高
    private var glSurfaceViewHeight = 0


    /**
     * onSurfaceChanged must come first: it records the size and allocates the framebuffers that
     * onDrawFrame renders into. onSurfaceCreated then fills the vertex buffers and compiles the
     * programs. Both issue GL calls, so this needs a current GL context.
     */
    override fun setVideoSize(videoW: Int, videoH: Int) {
        onSurfaceChanged(videoW, videoH)//绘制窗口尺寸
        onSurfaceCreated()
    }

    /**
     * Alpha is accepted and dropped; no pass applies it.
     */
    override  fun setAlpha(alpha:Float) {

    }


    /**
     * World size is ignored; all sizing comes from setVideoSize.
     */
    override fun setWorldSize(worldW:Int, worldH:Int) {
    }


    /**
     * time is compared with startTime and endTime, which init scaled down by 1000 from the
     * segment's time range.
     */
    override fun draw(time: Long) {
        onDrawFrame(time)
    }

    /**
     * Frees every GL object this drawer made, plus imageTexture, which it received through
     * setTextureID, so that texture belongs to the drawer once handed over. This must run on the
     * thread that owns the GL context, after the last draw.
     */
    override fun release() {
        //取消顶点数据绑定
        GLES20.glDisableVertexAttribArray(aPositionLocation)
        GLES20.glDisableVertexAttribArray(aPositionLocation1)
        GLES20.glDisableVertexAttribArray(aPositionLocation2)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation1)
        GLES20.glDisableVertexAttribArray(aTextureCoordinateLocation2)
        //取消纹理绑定
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        //删除frame_buffer和纹理
        val frame_buffer = intArrayOf(frameBufferTexture)
        GLES20.glDeleteTextures(1, frame_buffer, 0)
        val frame_buffer2 = intArrayOf(frameBufferTexture2)
        GLES20.glDeleteTextures(1, frame_buffer2, 0)
        // GL ignores 0 and names that refer to no existing object, so entries still at their
        // initial value do nothing. An example is imageTexture2 when no mask image exists.
        val frame_buffer34 = intArrayOf(frameBufferTexture3, frameBufferTexture4, imageTexture2)
        GLES20.glDeleteTextures(3, frame_buffer34, 0)
        val frame_buffers = intArrayOf(frameBuffer, frameBuffer2, frameBuffer3, frameBuffer4)
        GLES20.glDeleteFramebuffers(4, frame_buffers, 0)
        //释放图片纹理
        val bitmap_texture = intArrayOf(imageTexture)
        GLES20.glDeleteTextures(1, bitmap_texture, 0)
        //销毁program
        GLES20.glDeleteProgram(programId0)
        GLES20.glDeleteProgram(programId1)
        GLES20.glDeleteProgram(programId2)
        GLES20.glDeleteProgram(programId3)
        GLES20.glDeleteProgram(programId4)
    }

    /**
     * Latest frame fetched from BitmapCache for video segments; it is copied into mBitmap only
     * when it exists and is not recycled.
     */
    var bitmap: Bitmap? = null
    var bitmapNull: Bitmap? = null
    /**
     * Current mask parameters. These defaults hold until render overwrites them from the mask
     * config, the mask keyframes or the KFTypeMask lists. render then hands them to the mask
     * script's seek function.
     */
    var centerX = 0.0
    var centerY = 0.0
    var feather = 0.496484375
    var height = 0.610351125525242
    var width = 0.5
    var roundCorner = 0.0
    var rotation = 360.0
    var invert = false

    /**
     * Per-frame transform results from render. translateFX and translateFY go into pass 0's model
     * matrix, and translateX and translateY go into pass 2's. scaleY falls back to scaleX when no
     * scale-Y keyframes exist.
     */
    var scaleY = 0f
    var rotate = 0f
    var translateX = 0f
    var translateY = 0f
    var translateFX = 0f
    var translateFY = 0f
    var angle = 0f

    /**
     * Holds the effect script's source text as returned by loadFromAssetsFile, which init passes
     * straight to globals.load.
     */
    var luaPath = ""
    /**
     * Both comparators order by ascending timeOffset, so render's keyframe search can assume
     * sorted lists.
     */
    private val sizeComparator: Comparator<JianJson.KeyframesDTO.VideosDTO> = SizeComparator()
    private val sizeComparator2: Comparator<JianJson.KeyframesDTO.VideosDTO.MaskConfigDTO> =
        SizeComparator2()
    /**
     * Numbers read from the effect script's frustumM and LookAtM tables. onSurfaceChanged uses
     * entries 0 to 3 as the frustum's bottom, top, near and far, and entries 0 to 8 as the look-at
     * arguments. The script must therefore supply at least four and nine values.
     */
    var frustumM: ArrayList<Double> = ArrayList()
    var LookAtM: ArrayList<Double> = ArrayList()
    /**
     * Mask configs taken from the segment's keyframes; init stamps each with its keyframe's
     * timeOffset and sorts them by it.
     */
    var maskConfigs: ArrayList<JianJson.KeyframesDTO.VideosDTO.MaskConfigDTO> =
        ArrayList<JianJson.KeyframesDTO.VideosDTO.MaskConfigDTO>()
    /**
     * Extra float uniforms named by the effect script's params table. bindGLProgramEff resolves
     * each handle once, and renderEff sets each one whose name appears in the seek result.
     */
    var params: ArrayList<GLParam> = ArrayList<GLParam>()
    /**
     * Keyframe lists keyed by property type and filled in init. When a list is non-empty, render
     * replaces the matching value each frame with KeyframeUtils.keyframeValue at the time since
     * startTime. This happens after the clip and per-keyframe values are applied, so these lists
     * take priority.
     */
    var KFTypeMaskPostionX: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeMaskPostionY: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeMaskRotation: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeMaskSizeX: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeMaskSizeY: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeMaskFeather: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeScaleX: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeScaleY: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypePositionX: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypePositionY: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()
    var KFTypeRotation: ArrayList<JianJson.TracksDTO.CommonKeyframesDTO.KeyframeListDTO> = ArrayList()

    /**
     * Only the first effect of the segment is used. Its presence switches program 1 to the filter
     * shaders, flips textureCoordinateData0, picks the non-flipping vertexShaderCode3 and lets
     * render1 call renderEff.
     */
    var effectsDTO: JianJson.MaterialsDTO.EffectsDTO? = null

    /**
     * Segment bounds in the time passed to draw: the target start, and start plus duration, each
     * divided by 1000 with Long truncation. A start of 2,000,000 and a duration of 3,000,000 give
     * startTime 2000 and endTime 5000.
     */
    var endTime: Long = 0
    var startTime: Long = 0
    /**
     * Custom mask image read from the mask resource. When present, render skips the mask config
     * values and the mask script's seek call, and bindGLProgram binds the image as u_texture2.
     */
    var maskBitmap: Bitmap? = null

    /**
     * Lua state of the effect script; init runs the script once and renderEff calls its seek
     * function.
     */
    var globals: Globals? = null;

    init {
        // Property types not listed here are ignored. Repeated entries of one type are appended to
        // the same list in the order they appear.
        for (commonKeyframesDTO in mMatter.commonKeyframes) {
            when (commonKeyframesDTO.propertyType) {
                "KFTypeRotation" -> KFTypeRotation.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeMaskPostionX" -> KFTypeMaskPostionX.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeMaskPostionY" -> KFTypeMaskPostionY.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeMaskSizeX" -> KFTypeMaskSizeX.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeMaskSizeY" -> KFTypeMaskSizeY.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeScaleX" -> KFTypeScaleX.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeScaleY" -> KFTypeScaleY.addAll(commonKeyframesDTO.keyframeList)
                "KFTypePositionX" -> KFTypePositionX.addAll(commonKeyframesDTO.keyframeList)
                "KFTypePositionY" -> KFTypePositionY.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeMaskFeather" -> KFTypeMaskFeather.addAll(commonKeyframesDTO.keyframeList)
                "KFTypeMaskRotation" -> KFTypeMaskRotation.addAll(commonKeyframesDTO.keyframeList)
            }
        }
        // Only the first effect matters; later ones are dropped.
        if (mMatter.effectsDTO.size > 0) {
            effectsDTO = mMatter.effectsDTO.first()
        }

        // A video segment starts from its first cached frame, stored under the segment key
        // followed by 0; onDrawFrame fetches later frames the same way.
        if (mMatter.mimeType.startsWith("video/")) {
            mBitmap = BitmapCache.getInstance()
                .getBitmap(mMatter.key + "0")
        }
        // endTime starts as the segment end; onDrawFrame may widen it to Constants.videoTime for
        // the segment that ends the main track.
        endTime = (mMatter.targetTimerange.start + mMatter.targetTimerange.duration) / 1000
        L.e("添加自定义蒙层","endTime $endTime")
        L.e("添加自定义蒙层","videoTime ${Constants.videoTime}")
        L.e("添加自定义蒙层","mainTracksTime ${Constants.mainTracksTime}")
        L.e("添加自定义蒙层","mainTracksTime22 ${mMatter.targetTimerange.start + mMatter.targetTimerange.duration}")

        L.e("添加自定义蒙层","endTime $endTime")
        startTime = mMatter.targetTimerange.start / 1000L
        // Mask resources live in a folder named by resourceId, and cache.json decides whether the
        // mask is a custom image. If conversion yields null, reading data.isCustom in the log line
        // throws. The catch then runs, and the later check sees no custom mask.
        if(mMatter.masksDTO != null){
            val cacheJson = FileUtli.readLuaFile(
                GLAlication.context,
                mMatter.masksDTO!!.resourceId+ "/" + "cache.json"
            )
            L.e("添加自定义蒙层","data.isCustom $cacheJson")
            val data = GsonManager.getInstance().convert(cacheJson, CacheData::class.java)
            try{
                L.e("添加自定义蒙层","data.isCustom ${data.isCustom}")
            }catch (e:Exception){
                data?.isCustom = false
            }

            if(data?.isCustom == true){
                // mask.png becomes the mask texture in bindGLProgram. Without a custom image, the
                // mask is driven by config values and Process.lua.
                maskBitmap = FileUtli.readImageFile(
                    GLAlication.context,
                    mMatter.masksDTO!!.resourceId+ "/" + "mask.png"
                )
            }
        }

        L.eJson2("keyframes333 11", effectsDTO)
        // Sorting mutates the segment's own keyframes list, which render reads directly and whose
        // interpolation needs ascending offsets. Each maskConfig takes its keyframe's timeOffset,
        // so mask values interpolate on the same clock.
        Collections.sort(mMatter.keyframes, sizeComparator)
        for (keyframe in mMatter.keyframes) {
            if (keyframe.maskConfig != null) {
                keyframe.maskConfig.timeOffset = keyframe.timeOffset
                maskConfigs.add(keyframe.maskConfig)
            }
        }
        Collections.sort(maskConfigs, sizeComparator2)
        // This order puts v = 0 at the bottom vertex. It must be set before initData copies
        // textureCoordinateData0 into the buffers, which holds because init runs before
        // setVideoSize or setTextureID can be called.
        if(effectsDTO!=null){
            textureCoordinateData0 = floatArrayOf(
                0f, 0f,
                1f, 0f,
                0f, 1f,
                1f, 1f,
            )
            // Running the script defines its globals. checktable throws a LuaError if frustumM or
            // LookAtM is missing, which fails construction; params is optional.
            globals = JsePlatform.standardGlobals()
            luaPath=  OpenGLTools.loadFromAssetsFile("jian/1测试.lua")
            globals!!.load(luaPath).invoke()
            val table = globals!!.get(LuaValue.valueOf("frustumM")).checktable()
            for (tableKey in table.keys()) {
                frustumM.add(  table.get(tableKey).todouble())
            }
            val table2 = globals!!.get(LuaValue.valueOf("LookAtM")).checktable()
            for (tableKey in table2.keys()) {
                LookAtM.add(  table2.get(tableKey).todouble())
            }
            val paramsAll=globals!!.get("params")
            if(!paramsAll.isnil()){
                for (tableKey in paramsAll.checktable().keys()) {
                    // Each params entry becomes a GLParam built from its string form; its handle
                    // is filled later in bindGLProgramEff.
                    params.add(   GLParam(paramsAll.get(tableKey).toString()))
                }
            }
        }
    }

    /**
     * Returns the signed difference of the offsets, so the earlier keyframe sorts first. Equal
     * offsets keep their relative order because Collections.sort is stable.
     */
    private class SizeComparator : Comparator<JianJson.KeyframesDTO.VideosDTO> {
        override fun compare(s1: JianJson.KeyframesDTO.VideosDTO, s2: JianJson.KeyframesDTO.VideosDTO): Int {
            return s1.timeOffset - s2.timeOffset // 升序
        }
    }
    /**
     * Same ordering for mask configs, except that any exception during the comparison, such as an
     * unset offset, makes the pair compare equal.
     */
    private class SizeComparator2 : Comparator<JianJson.KeyframesDTO.VideosDTO.MaskConfigDTO> {
        override fun compare(
            s1: JianJson.KeyframesDTO.VideosDTO.MaskConfigDTO,
            s2: JianJson.KeyframesDTO.VideosDTO.MaskConfigDTO
        ): Int {
            try {
                return s1.timeOffset - s2.timeOffset // 升序
            } catch (e: Exception) {
                return 0
            }


        }
    }

    /**
     * Uploads the bitmap into whatever texture is bound to GL_TEXTURE_2D on the active unit, so
     * the caller must bind the target first. Clearing mimeType marks the segment as a still, so
     * onDrawFrame stops replacing mBitmap with cached video frames. index is not used.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        L.e("luaContext444", "upDataTextures== 图片" + mMatter.key)
        mMatter.mimeType = ""
        mBitmap = bitmap
        if (!bitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        }
    }

    /**
     * Switches to another segment and marks it as video, so onDrawFrame pulls its frames from
     * BitmapCache. The keyframe lists, mask data and time bounds that init built from the earlier
     * segment are kept.
     */
    fun upDataTexturesVideo( matter: JianJson.TracksDTO.SegmentsDTO) {
        this.mMatter = matter
        mMatter.mimeType = "video/"
        L.e("luaContext444", "upDataTextures==视频  " + (mMatter.framesIndex)+mMatter.key)
    }

    /**
     * Stores the image texture that pass 0 samples and rebuilds the vertex and texture buffers.
     * The program ids are set to 0 and only onSurfaceCreated compiles them, so setVideoSize has to
     * run after this for the passes to draw. index is not used.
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
     * Runs the four offscreen passes and the screen pass for one time value. Nothing is drawn
     * outside the segment's time range, so the earlier frame stays on screen unless other code
     * clears it.
     */
    fun onDrawFrame( time: Long) {
        // The segment that ends exactly at the main track's end is stretched to the full video
        // length and keeps drawing until Constants.videoTime.
        if (mMatter.targetTimerange.start + mMatter.targetTimerange.duration == Constants.mainTracksTime && endTime != Constants.videoTime) {
             endTime  = Constants.videoTime
        }
        if (time < startTime || time >= endTime) {
            return
        }
        if (mMatter.mimeType.startsWith("video/")) {
            // framerate is used as time per frame. An elapsed time of 1000 with framerate 40 gives
            // index 25, and with framesIndex 20 it wraps to 25 % 20 = 5. An index equal to
            // framesIndex is not wrapped.
            var frameIndex = ((time - startTime) / mMatter.framerate).toInt()
            if (frameIndex > mMatter.framesIndex) {
                frameIndex %= mMatter.framesIndex
            }
            // A missing or recycled cached frame is logged, and the previous bitmap is drawn
            // again.
            bitmap = BitmapCache.getInstance().getBitmap(mMatter.key + frameIndex)
            if (bitmap == null || bitmap!!.isRecycled) {
                L.e("onDrawFrame", mMatter.key + "  不可用 bitmap == $bitmap ")
            } else {
                mBitmap = bitmap!!
            }
        }
        //初始化FBO和相关的texture
        initFrameBuffer(glSurfaceViewWidth, glSurfaceViewHeight)
        // These calls run on every frame. The names are created only once, but each call
        // re-specifies its texture's storage at the current size, which discards the contents
        // before the passes redraw them. Each call leaves its framebuffer bound, so
        // bindFrameBuffer follows below.
        initFrameBuffer2(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer3(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer4(glSurfaceViewWidth, glSurfaceViewHeight)
        //绑定第一个GLProgram，使用离屏渲染的FrameBuffer
        bindGLProgram(programId0)
        // Pass 0 draws the transformed bitmap into frameBuffer. Each later bind samples the
        // texture that the previous pass wrote.
        bindFrameBuffer(frameBuffer)
        render(time)
        bindGLProgram1(programId1, frameBufferTexture)
        bindFrameBuffer(frameBuffer2)
        render1(time)
        bindGLProgram2(programId2, frameBufferTexture2)
        bindFrameBuffer(frameBuffer3)
        render2(time)
        // Pass 3 has no render method. Its program uses vertexShaderCode3, which has no matrix, so
        // the full-screen quad in vertexDataBuffer2 maps straight onto the viewport that render2
        // left set.
        bindGLProgram3(programId3, frameBufferTexture3)
        bindFrameBuffer(frameBuffer4)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        GLES20.glClearColor(0f, 0f, 0f, 0.0f)
        // The ONE and ONE_MINUS_SRC_ALPHA blend is the rule for colours already multiplied by
        // alpha, and it matches the transparent clears of the earlier passes.
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        if (time >= startTime && time < endTime) {
            // frameBufferTexture4 holds this segment's finished frame. Publishing it lets the
            // listener, or any code reading Constants.mTextureId, sample that frame.
            sceneIdLintener?.onId(frameBufferTexture4)
            Constants.mTextureId = frameBufferTexture4
        }
        // Final pass: program 4 copies frameBufferTexture4 to framebuffer 0, since GL_NONE equals
        // 0.
        bindGLProgram2(programId4, frameBufferTexture4)
        bindFrameBuffer(GLES20.GL_NONE)
        if (time >= startTime && time < endTime) {
        // The screen is cleared only on the frame at time 0, and only for a segment scaled below 1
        // whose isCOLOR_BUFFER flag is set. Otherwise this segment blends over what is already
        // there, which lets several drawers layer.
        if (time == 0L&&scaleX<1&&mMatter.isCOLOR_BUFFER) {
            //清屏颜色
            GLES20.glClear(GLES30.GL_COLOR_BUFFER_BIT)
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        }}
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Matrix sets by pass: no suffix for pass 0, 1 for the effect pass and 2 for pass 2.
     * mTempMatrix is a scratch copy so that multiplyMM never writes into one of its own inputs.
     */
    private var mViewMatrix = FloatArray(16)
    private var mViewMatrix1 = FloatArray(16)
    private var mViewMatrix2 = FloatArray(16)
    private var mProjectMatrix = FloatArray(16)
    private var mProjectMatrix1 = FloatArray(16)
    private var mProjectMatrix2 = FloatArray(16)
    private var mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    private var mMVPMatrix1 = FloatArray(16)
    private var mMVPMatrix2 = FloatArray(16)
    /**
     * Records the target size, allocates the framebuffers and builds the projection and view
     * matrices of passes 0 to 2; the render methods add the model part on each frame.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        glSurfaceViewWidth = width
        glSurfaceViewHeight = height
        initFrameBuffer(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer2(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer3(glSurfaceViewWidth, glSurfaceViewHeight)
        initFrameBuffer4(glSurfaceViewWidth, glSurfaceViewHeight)
        var mViewWidth = width
        var mViewHeight = height
        // ratio and ratio1 are both the view's width over its height; ratio2 is the bitmap's width
        // over its height.
        var ratio = mViewWidth / mViewHeight.toFloat()
        var ratio1 = glSurfaceViewWidth / glSurfaceViewHeight.toFloat()
        var ratio2 = mBitmap.width / mBitmap.height.toFloat()

        // Pass 0 uses near 6.75 with the eye 12 units away, so x shows ±ratio1 × 12 / 6.75 at the
        // quad's depth. A 1080×1920 view gives ratio1 0.5625, hence ±1.0 and 540 pixels per unit
        // of x. A 1920×1080 bitmap gives ratio2 about 1.78, so y shows ±3.16 at about 304 pixels
        // per unit. The unrotated quad is then drawn about 1080×607, the bitmap's shape.
        Matrix.frustumM(mProjectMatrix, 0, -ratio1, ratio1, -ratio2, ratio2, 6.75f, 20f)
        // Passes 1 and 2 use near 5.7 with the eye 10.12 away, so both axes show ±ratio × 10.12 /
        // 5.7. For a 9:16 view that is about ±0.999, so the quad fills the viewport almost
        // exactly.
        Matrix.frustumM(mProjectMatrix1, 0, -ratio, ratio, -ratio, ratio, 5.7f, 20f)
        Matrix.frustumM(mProjectMatrix2, 0, -ratio, ratio, -ratio, ratio, 5.7f, 20f)

        // Pass 0's eye sits at z 12 and pass 2's at z 10.12, both looking at the origin with y up.
        // Only the up vector's direction matters, not its length.
        Matrix.setLookAtM(mViewMatrix, 0, -0.0f, 0.0f, 12.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)
        Matrix.setLookAtM(mViewMatrix2, 0, -0.0f, 0.0f, 10.12f, 0f, 0f, 0f, 0f, 0.1f, 0.0f)
        // With an effect, pass 1's frustum and camera come from the script's numbers, keeping the
        // view's ratio for left and right. Otherwise mProjectMatrix1 and mViewMatrix1 become the
        // same array objects as pass 2's, so a later write to either pair changes both.
        if(effectsDTO!=null){
            Matrix.frustumM(mProjectMatrix1, 0, -ratio, ratio, frustumM[0].toFloat(), frustumM[1].toFloat(), frustumM[2].toFloat(), frustumM[3].toFloat())
            Matrix.setLookAtM(mViewMatrix1, 0, LookAtM[0].toFloat(), LookAtM[1].toFloat(), LookAtM[2].toFloat(), LookAtM[3].toFloat(), LookAtM[4].toFloat(), LookAtM[5].toFloat(), LookAtM[6].toFloat(), LookAtM[7].toFloat(), LookAtM[8].toFloat())
        }else{
            mProjectMatrix1=mProjectMatrix2
            mViewMatrix1=mViewMatrix2
        }

        // These products have no model part; render, render1 and render2 recompute their own
        // products each frame.
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectMatrix, 0, mViewMatrix, 0)
        GLES30.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix1, 0, mProjectMatrix1, 0, mViewMatrix1, 0)
        Matrix.multiplyMM(mMVPMatrix2, 0, mProjectMatrix2, 0, mViewMatrix2, 0)
    }

    /**
     * Deletes the previous programs (GL ignores ids of 0) and compiles all five again. Locations
     * already cached by bindGLProgram, bindGLProgram2, bindGLProgram3 and bindGLProgramEff are not
     * looked up again.
     */
    fun onSurfaceCreated(){
        initData()
        GLES30.glDeleteProgram(programId0)
        GLES30.glDeleteProgram(programId1)
        GLES30.glDeleteProgram(programId2)
        GLES30.glDeleteProgram(programId3)
        GLES30.glDeleteProgram(programId4)
        programId0 = createGLProgram(vertexShaderCode0, fragmentShaderCode0)
        // A mask resource replaces program 0 with its picture.vert and picture.frag. A non-empty
        // Process.lua is run into globalsMask, which render calls on each frame unless a custom
        // mask image exists.
        if(mMatter.masksDTO!=null){

           val vertexCode= FileUtli.readLuaFile(
                GLAlication.context,
                mMatter.masksDTO!!.resourceId+"/picture.vert"
            )
            val fragmentCode= FileUtli.readLuaFile(
                GLAlication.context,
                mMatter.masksDTO!!.resourceId+"/picture.frag"
            )
            GLES30.glDeleteProgram(programId0)
            programId0 = createGLProgram(vertexCode, fragmentCode)
            val Process= FileUtli.readLuaFile(
                 GLAlication.context,
                mMatter.masksDTO!!.resourceId+"/Process.lua"
            )
            if(Process.length>0){
                globalsMask = JsePlatform.standardGlobals()
                globalsMask!!.load(Process).invoke()
            }

        }
        programId1 = createGLProgram(vertexShaderCode,fragmentShaderCode1)
        programId2 = createGLProgram(vertexShaderCode, fragmentShaderCode2)
        // canvas_blur picks the blur_color shader from assets for pass 3, and bindGLProgram3 feeds
        // its scale, intensity and u_texture3 uniforms; other canvas types just copy.
        if (mMatter.canvases_type == "canvas_blur") {
            programId3 = createGLProgram(vertexShaderCode3(), OpenGLTools.loadFromAssetsFile("shader/blur_color.glsl"))
        }else{
            programId3 = createGLProgram(vertexShaderCode3(), fragmentShaderCode2)
        }
        programId4 = createGLProgram(vertexShaderCode3(), fragmentShaderCode2)

        // With an effect, program 1 uses the filter shaders from assets, whose attribute and
        // uniform names bindGLProgramEff looks up.
        if (effectsDTO != null) {
            GLES30.glDeleteProgram(programId1)
            programId1 = createGLProgram(
                OpenGLTools.loadFromAssetsFile("jian/gles2_filter.vert"),
                OpenGLTools.loadFromAssetsFile("jian/gles2_filter.frag")
            )
        }

    }
    /**
     * 0 means no program; setTextureID resets these and onSurfaceCreated fills them.
     */
    private var programId0 = 0
    private var programId1 = 0
    private var programId2 = 0
    private var programId3 = 0
    private var programId4 = 0
    /**
     * Builds direct, native-order float buffers, which GL needs in order to read vertex data from
     * outside the Java heap. size × 32 / 8 is the byte count: 12 floats take 48 bytes and 8
     * texture floats take 32. position(0) rewinds each buffer after put, so glVertexAttribPointer
     * reads from the first value.
     */
    private fun initData() {
        vertexDataBuffer = ByteBuffer.allocateDirect(vertexData.size *  32 / 8).let {
            it.order(ByteOrder.nativeOrder())//ByteOrder.nativeOrder()利用本地原始字节顺序
            it.asFloatBuffer().apply {
                put(vertexData)
            }
        }
        vertexDataBuffer.position(0)
        //顶点坐标数据
        vertexDataBuffer1 = ByteBuffer.allocateDirect(vertexData1.size *  32 / 8).let {
            it.order(ByteOrder.nativeOrder())//ByteOrder.nativeOrder()利用本地原始字节顺序
            it.asFloatBuffer().apply {
                put(vertexData1)
            }
        }
        vertexDataBuffer1.position(0)


        vertexDataBuffer2 = ByteBuffer.allocateDirect(vertexData2.size *  32 / 8).let {
            it.order(ByteOrder.nativeOrder())//ByteOrder.nativeOrder()利用本地原始字节顺序
            it.asFloatBuffer().apply {
                put(vertexData2)
            }
        }
        vertexDataBuffer2.position(0)
        //纹理坐标数据
        textureCoordinateDataBuffer0 = ByteBuffer.allocateDirect(textureCoordinateData0.size * 32 / 8).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        textureCoordinateDataBuffer0.put(textureCoordinateData0)
        textureCoordinateDataBuffer0.position(0)
        //纹理坐标数据
        textureCoordinateDataBuffer1 = ByteBuffer.allocateDirect(textureCoordinateData0.size * 32 / 8).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        textureCoordinateDataBuffer1.put(textureCoordinateData0)
        textureCoordinateDataBuffer1.position(0)
        //纹理坐标数据
        textureCoordinateDataBuffer2 = ByteBuffer.allocateDirect(textureCoordinateData0.size * 32 / 8).order(
            ByteOrder.nativeOrder()
        ).asFloatBuffer()
        textureCoordinateDataBuffer2.put(textureCoordinateData0)
        textureCoordinateDataBuffer2.position(0)
    }
    /*
    离屏渲染过程主要分为三步：
    1.创建FrameBuffer和Texture
    2.在第一个GLProgram的渲染中，绑定FrameBuffer，使用离屏渲染。
    3.将第一个GLProgram渲染的Texture作为第二个GLProgram的输入，接着渲染出最终效果。看到最终效果。
     */
    private fun initFrameBuffer(width: Int, height: Int) {
        //初始化FBO和Texture
        if (frameBuffer == -1) {
            // Generates the texture and framebuffer names once; later calls only re-specify the
            // storage.
            val texture = IntArray(1)
            GLES30.glGenTextures(1, texture, 0)
            frameBufferTexture = texture[0]
            val frame = IntArray(1)//创建离屏FBO
            GLES30.glGenFramebuffers(1, frame, 0)
            frameBuffer = frame[0]
        }

        //配置FBO，关联Texture
        //初始化离屏FBO纹理，设置大小和纹理格式等参数
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture)
        // Linear filtering with no mipmaps, plus edge clamping. Only level 0 exists, and a
        // minification filter that needs mipmaps would leave the texture incomplete.
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )
        // Passing null allocates RGBA storage of width × height without data; before
        // onSurfaceChanged both sizes are 0.
        GLES30.glTexImage2D(
            GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width,
            height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
        )
        // Attaches the texture as colour attachment 0 and leaves this framebuffer bound on return.
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D, frameBufferTexture, 0
        )
    }
    /**
     * Same steps as initFrameBuffer, for the framebuffer that pass 1 renders into.
     */
    private fun initFrameBuffer2(width: Int, height: Int) {
        //初始化FBO和Texture
        if (frameBuffer2 == -1) {
            val texture = IntArray(1)
            GLES30.glGenTextures(1, texture, 0)
            frameBufferTexture2 = texture[0]
            val frame = IntArray(1)//创建离屏FBO
            GLES30.glGenFramebuffers(1, frame, 0)
            frameBuffer2 = frame[0]
        }
        //配置FBO，关联Texture
        //初始化离屏FBO纹理，设置大小和纹理格式等参数
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture2)
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexImage2D(
            GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width,
            height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer2)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D, frameBufferTexture2, 0
        )
    }
    /**
     * Same steps as initFrameBuffer, for the framebuffer that pass 2 renders into.
     */
    private fun initFrameBuffer3(width: Int, height: Int) {
        //初始化FBO和Texture
        if (frameBuffer3 == -1) {
            val texture = IntArray(1)
            GLES30.glGenTextures(1, texture, 0)
            frameBufferTexture3 = texture[0]
            val frame = IntArray(1)//创建离屏FBO
            GLES30.glGenFramebuffers(1, frame, 0)
            frameBuffer3 = frame[0]
        }
        //配置FBO，关联Texture
        //初始化离屏FBO纹理，设置大小和纹理格式等参数
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture3)
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexImage2D(
            GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width,
            height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer3)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D, frameBufferTexture3, 0
        )
    }
    /**
     * Same steps as initFrameBuffer, for the framebuffer that pass 3 renders into; its texture is
     * what the listener receives.
     */
    private fun initFrameBuffer4(width: Int, height: Int) {
        //初始化FBO和Texture
        if (frameBuffer4 == -1) {
            val texture = IntArray(1)
            GLES30.glGenTextures(1, texture, 0)
            frameBufferTexture4 = texture[0]
            val frame = IntArray(1)//创建离屏FBO
            GLES30.glGenFramebuffers(1, frame, 0)
            frameBuffer4 = frame[0]
        }
        //配置FBO，关联Texture
        //初始化离屏FBO纹理，设置大小和纹理格式等参数
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture4)
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
            GLES30.GL_LINEAR
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexParameteri(
            GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T,
            GLES30.GL_CLAMP_TO_EDGE
        )
        GLES30.glTexImage2D(
            GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width,
            height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer4)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GL_TEXTURE_2D, frameBufferTexture4, 0
        )
    }
    /**
     * 创建GLProgram，
     */
    private fun createGLProgram(vertexShaderCode: String, fragmentShaderCode: String): Int {
        //create OpenGL ES Program
        val program: Int = GLES30.glCreateProgram()
        // Creates both shader stages from source, compiles them, attaches them and links them into
        // a fresh program whose name is returned.
        val vertexSharder = GLES30.glCreateShader(GLES30.GL_VERTEX_SHADER)
        val fragmentShader = GLES30.glCreateShader(GLES30.GL_FRAGMENT_SHADER)
        GLES30.glShaderSource(vertexSharder, vertexShaderCode)
        GLES30.glShaderSource(fragmentShader, fragmentShaderCode)
        GLES30.glCompileShader(vertexSharder)
        GLES30.glCompileShader(fragmentShader)
        GLES30.glAttachShader(program, vertexSharder)
        GLES30.glAttachShader(program, fragmentShader)
        GLES30.glLinkProgram(program)
        // Deleting the shaders right after linking only flags them. GL keeps them while they are
        // attached and frees them when the program is deleted.
        GLES30.glDeleteShader(vertexSharder)
        GLES30.glDeleteShader(fragmentShader)
        return program
    }
    /**
     * Attribute locations per pass, -1 until looked up; release disables all six.
     */
    var aPositionLocation = -1
    var aPositionLocation1 = -1
    var aPositionLocation2 = -1
    var aTextureCoordinateLocation = -1
    var aTextureCoordinateLocation1 = -1
    var aTextureCoordinateLocation2 = -1

    /**
     * Uniform handles of the effect filter shaders, set by bindGLProgramEff. A uniform the shader
     * lacks stays -1, and GL ignores glUniform calls on location -1, so renderEff can set each one
     * without checks.
     */
    private var mblurStepHandle = -1
    private var inputHeightHandle = -1
    private var inputWidthHandle = -1
    private var inputRatioHandle = -1
    private var texscaleHandle = -1
    private var offsetHandle = -1
    private var radiusHandle = -1
    private var angleHandle = -1
    private var rorateHandle = -1
    private var blurDirectionHandle = -1
    /**
     * imageTexture is the bitmap texture from setTextureID. imageTexture2 is the mask texture,
     * created on first use from maskBitmap.
     */
    var imageTexture = -1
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
    var imageTexture2 = -1
    var uTextureLocation1 = -1
    var uTextureLocation2 = -1
    var uTextureLocation22 = -1

    /**
     * Uniform and attribute handles of program 3, looked up once in bindGLProgram3.
     */
    var scaleHandle2 = -1
    var intensityHandle2 = -1
    var ieffHandle2 = -1
    var tx = -1
    var uTextureLocation3 = -1
    var aPositionLocation3 = -1
    var aTextureCoordinateLocation3 = -1

    /**
     * Binds pass 0. Locations are looked up only while aPositionLocation is -1, so they come from
     * the first program passed. The flip flags are set on every frame, the bitmap is re-uploaded
     * into imageTexture on unit 0, and any mask image is bound on unit 1.
     */
    private fun bindGLProgram(programId: Int) {
        GLES30.glUseProgram(programId)
        if (aPositionLocation == -1) {
            aPositionLocation = GLES30.glGetAttribLocation(programId, "a_position")
            mMatrixHandle = GLES30.glGetUniformLocation(programId, "vMatrix")
            horizontalHandle = GLES30.glGetUniformLocation(programId, "horizontal")
            verticallHandle = GLES30.glGetUniformLocation(programId, "vertical")
            centerHandle = GLES30.glGetUniformLocation(programId, "u_center")
            aspectRatioHandle =  GLES30.glGetUniformLocation(programId, "u_aspect")
            featherHandle =  GLES30.glGetUniformLocation(programId, "u_diff")
            u_sizeHandle =  GLES30.glGetUniformLocation(programId, "u_size")
            u_rotateHandle =  GLES30.glGetUniformLocation(programId, "u_rotate")
            u_scaleHandle =  GLES30.glGetUniformLocation(programId, "u_scale")
            u_orientHandle =  GLES30.glGetUniformLocation(programId, "u_orient")
            u_circleCenterHandle =  GLES30.glGetUniformLocation(programId, "u_circleCenter")
            u_circleRadiusHandle =  GLES30.glGetUniformLocation(programId, "u_circleRadius")
            u_rightTopHandle =  GLES30.glGetUniformLocation(programId, "u_rightTop")
            invertHandle =  GLES30.glGetUniformLocation(programId, "u_invert")
        }
        val horizontalbool: Boolean = mMatter.clip.flip.horizontal
        if (horizontalbool) {
            GLES30.glUniform1i(horizontalHandle, 1)
        } else {
            GLES30.glUniform1i(horizontalHandle, 0)
        }
        val verticalbool: Boolean = mMatter.clip.flip.vertical
        if (verticalbool) {
            GLES30.glUniform1i(verticallHandle, 1)
        } else {
            GLES30.glUniform1i(verticallHandle, 0)
        }
        //顶点坐标
        GLES30.glEnableVertexAttribArray(aPositionLocation)
        // Two floats per vertex with a stride of three floats, skipping the z value.
        GLES30.glVertexAttribPointer(
            aPositionLocation, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer
        )
        //纹理坐标
        aTextureCoordinateLocation = GLES30.glGetAttribLocation(programId, "a_textureCoordinate")
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation)
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer0
        )

        // Unlike the cached locations, the texture-coordinate location above and this sampler
        // location are read on every call.
        uTextureLocation0 = GLES30.glGetUniformLocation(programId0, "u_texture")

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GL_TEXTURE_2D, imageTexture)
        GLES30.glUniform1i(uTextureLocation0, 0)
        // Uploading on every frame is what gets a newly chosen video frame onto the GPU. A
        // recycled bitmap is skipped, and the texture keeps its previous content.
        if (!mBitmap.isRecycled) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
        }
        // The mask texture is created once and kept, so later changes to maskBitmap do not reach
        // it. u_texture2 is pointed at unit 1.
        if (maskBitmap != null ) {
            val maskMatrix = GLES30.glGetUniformLocation (programId, "u_texture2")
            if (imageTexture2 == -1) {
                    imageTexture2 = OpenGLUtil.createTexture2(maskBitmap!!)
            }
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1)
            GLES30.glBindTexture(GL_TEXTURE_2D, imageTexture2)
            GLES30.glUniform1i(maskMatrix, 1)
        }
    }
    /**
     * Binds pass 1 to sample the given texture on unit 0. Without an effect, the locations are
     * looked up on every call. With one, bindGLProgramEff reads them once under the filter
     * shaders' names.
     */
    private fun bindGLProgram1(programId: Int, frameBufferTexture: Int) {
        GLES30.glUseProgram(programId)
        if (effectsDTO==null) {
            aPositionLocation1 = GLES30.glGetAttribLocation(programId, "a_position")
            mMatrixHandle1 = GLES30.glGetUniformLocation(programId, "vMatrix")
            aTextureCoordinateLocation1 = GLES30.glGetAttribLocation(programId, "a_textureCoordinate")
            uTextureLocation1 = GLES30.glGetUniformLocation(programId, "u_texture")
        } else {
            bindGLProgramEff(programId)
        }
        //顶点坐标
        GLES30.glEnableVertexAttribArray(aPositionLocation1)
        GLES30.glVertexAttribPointer(
            aPositionLocation1, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer1
        )
        //纹理坐标
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation1)
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation1, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer1
        )
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture)
        GLES30.glUniform1i(uTextureLocation1, 0)
    }
    /**
     * Binds a copy pass. Locations are cached on the first call, which comes with programId2, and
     * are reused when the final pass passes programId4.
     */
    private fun bindGLProgram2(programId: Int, frameBufferTexture: Int) {
        GLES30.glUseProgram(programId)
        if (uTextureLocation2 == -1) {
            uTextureLocation2 = GLES30.glGetUniformLocation(programId, "u_texture")
            aPositionLocation2 = GLES30.glGetAttribLocation(programId, "a_position")
            mMatrixHandle2 = GLES30.glGetUniformLocation(programId, "vMatrix")
            aTextureCoordinateLocation2 = GLES30.glGetAttribLocation(programId, "a_textureCoordinate")

        }
        //顶点坐标
        GLES30.glEnableVertexAttribArray(aPositionLocation2)
        GLES30.glVertexAttribPointer(
            aPositionLocation2, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer2
        )
        //纹理坐标
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation2)
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation2, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer2
        )
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture)
        GLES30.glUniform1i(uTextureLocation2, 0)
    }
    /**
     * Binds pass 3. The eff uniform is 1 with an effect and 0 without. The input goes on unit 30,
     * within the 32 combined units that OpenGL ES 3.0 guarantees, which keeps it apart from units
     * 0 and 1.
     */
    private fun bindGLProgram3(programId: Int, frameBufferTexture: Int) {
        GLES30.glUseProgram(programId)
        if (uTextureLocation3 == -1) {
            uTextureLocation3 = GLES30.glGetUniformLocation(programId, "u_texture")
            aPositionLocation3 = GLES30.glGetAttribLocation(programId, "a_position")
            aTextureCoordinateLocation3 = GLES30.glGetAttribLocation(programId, "a_textureCoordinate")
            scaleHandle2 =  GLES30.glGetUniformLocation(programId, "scale")
            uTextureLocation22 =  GLES30.glGetUniformLocation(programId, "u_texture3")
            ieffHandle2 =  GLES30.glGetUniformLocation(programId, "eff")
            intensityHandle2 =  GLES30.glGetUniformLocation(programId, "intensity")
        }
        if (effectsDTO==null) {
            GLES30.glUniform1f(ieffHandle2, 0.0f)
        }else{
            GLES30.glUniform1f(ieffHandle2, 1.0f)
        }
        //顶点坐标
        GLES30.glEnableVertexAttribArray(aPositionLocation3)
        GLES30.glVertexAttribPointer(
            aPositionLocation3, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer2
        )
        //纹理坐标
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation3)
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation3, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer2
        )
        GLES30.glActiveTexture( GLES30.GL_TEXTURE30)
        GLES30.glBindTexture(GL_TEXTURE_2D, frameBufferTexture)
        GLES30.glUniform1i(uTextureLocation3, 30)
        // Canvas blur feeds the blur shader. scale is the bitmap height over 1280, so 1920 gives
        // 1.5. intensity is canvases_value × 0.06, so 10 gives 0.6. The original bitmap is
        // re-uploaded on unit 1 as u_texture3.
        if (mMatter.canvases_type == "canvas_blur") {
            GLES30.glUniform1f( scaleHandle2,mBitmap.height / 1280f)
            GLES30.glUniform1f(
                intensityHandle2,
                (mMatter.canvases_value * 0.06f).toFloat()
            )//intensity
            GLES30.glActiveTexture( GLES30.GL_TEXTURE1)
            GLES30.glBindTexture(GL_TEXTURE_2D, imageTexture)
            GLES30.glUniform1i(uTextureLocation22, 1)
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        }
    }
    /**
     * Looks up the filter shaders' names once, keyed on aPositionLocation1. The texture uniform is
     * tried as inputImageTexture and then as _MainTex, so either naming works. Each script param
     * gets its handle here.
     */
    private fun bindGLProgramEff(programId: Int) {
        if (aPositionLocation1 == -1) {
            aPositionLocation1 = GLES30.glGetAttribLocation(programId, "position")
            mMatrixHandle1 = GLES30.glGetUniformLocation(programId, "u_VP")
            aTextureCoordinateLocation1 = GLES30.glGetAttribLocation(programId, "texcoord0")
            uTextureLocation1 = GLES30.glGetUniformLocation(programId, "inputImageTexture")
            if (uTextureLocation1 == -1) {
                uTextureLocation1 = GLES30.glGetUniformLocation(programId, "_MainTex")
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
            inputRatioHandle= GLES30.glGetUniformLocation(programId, "inputRatio")
            for (param in params) {
                param.handle=GLES30.glGetUniformLocation(programId, param.name)
            }
        }
    }
    /**
     * Passing 0 targets the default framebuffer.
     */
    private fun bindFrameBuffer(frameBuffer: Int) {
        GLES30.glBindFramebuffer(GL_FRAMEBUFFER, frameBuffer)
    }

    /**
     * Matrix uniform handles of passes 0, 1 and 2. With the filter shaders, mMatrixHandle1 refers
     * to u_VP.
     */
    private var mMatrixHandle = 0
    private var mMatrixHandle1 = 0
    private var mMatrixHandle2 = 0
    private val modelMatrix = FloatArray(16)
    private val modelMatrix1 = FloatArray(16)
    private val modelMatrix2 = FloatArray(16)
    /**
     * onDrawFrame reads scaleX at time 0 to decide the screen clear, so it sees the value render
     * computed on that frame.
     */
    var scaleX = 1f
    var aspectRatio=1.0;
    /**
     * Draws pass 0 into frameBuffer. Values are layered in order: clip settings, then per-keyframe
     * values, then KFType lists, each overriding the last when present. The result feeds the mask
     * uniforms, the model matrix and the split of translation with render2.
     */
    private fun render(time: Long) {
        //清屏颜色
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        scaleX = mMatter.clip.scale.x
        translateFX = mMatter.clip.transform.x
        translateFY = mMatter.clip.transform.y
        // Clip rotation is negated, and so are KFTypeRotation values, but per-keyframe rotation is
        // used as stored.
        rotate = -mMatter.clip.rotation
        val currentTime = time - startTime

        GLES30.glViewport(0, 0, glSurfaceViewWidth, glSurfaceViewHeight)

        // Without a custom mask image, the mask starts from the resource's config; the mask
        // keyframes and KFTypeMask lists below override it.
        if(mMatter.masksDTO != null){
            if(maskBitmap == null){
                centerX = mMatter.masksDTO!!.config.centerX
                centerY = mMatter.masksDTO!!.config.centerY
                feather = mMatter.masksDTO!!.config.feather
                height = mMatter.masksDTO!!.config.height
                width = mMatter.masksDTO!!.config.width
                roundCorner = mMatter.masksDTO!!.config.roundCorner
                rotation = mMatter.masksDTO!!.config.rotation
                invert =mMatter.masksDTO!!.config.isInvert
            }

        }

        // Mask configs hold their values before the first offset and after the last; between them,
        // the two configs around currentTime are blended linearly. With offsets 0, 1000 and 3000
        // and currentTime 2000, index 1 is picked with weight (2000 − 1000)/(3000 − 1000) = 0.5,
        // so a centerX going from 0.2 to 0.6 gives 0.4. invert is not blended and keeps its
        // earlier value.
        if (maskConfigs.size > 0) {
            if (currentTime < maskConfigs[0].timeOffset!!) {
                val maskConfig = maskConfigs[0]
                centerX = maskConfig.centerX
                centerY = maskConfig.centerY
                feather = maskConfig.feather
                height = maskConfig.height
                width = maskConfig.width
                roundCorner = maskConfig.roundCorner
                rotation = maskConfig.rotation
                invert = maskConfig.isInvert
            } else if (currentTime >= maskConfigs[maskConfigs.size - 1].timeOffset!!) {
                val maskConfig = maskConfigs[maskConfigs.size - 1]
                centerX = maskConfig.centerX
                centerY = maskConfig.centerY
                feather = maskConfig.feather
                height = maskConfig.height
                width = maskConfig.width
                roundCorner = maskConfig.roundCorner
                rotation = maskConfig.rotation
                invert = maskConfig.isInvert
            } else {
                var index = 0
                // index ends as the last entry with an offset strictly below currentTime. In this
                // branch the next entry's offset is at least currentTime, so index + 1 exists and
                // the two offsets differ, keeping the divisor above zero. A currentTime equal to
                // an offset yields the later entry's values at weight 1.
                for (i in maskConfigs.indices) {
                    if (currentTime > maskConfigs[i].timeOffset!!) {
                        index = i //在当前序列区间
                    }
                }
                val maskConfig0 = maskConfigs[index]
                val maskConfig1 = maskConfigs[index + 1]
                val time0 = maskConfigs[index].timeOffset!!
                val time1 = maskConfigs[index + 1].timeOffset!!
                val questStart = maskConfigs[index].timeOffset!!
                val time = currentTime - questStart
                val time2 = time1 - questStart
                centerX = maskConfig0.centerX + (maskConfig1.centerX - maskConfig0.centerX) * time / (time1 - time0)

                Log.e("蒙层", "333centerX==  $centerX  centerY== $centerY ")
                centerY = maskConfig0.centerY + (maskConfig1.centerY - maskConfig0.centerY) * time / (time2)
                feather = maskConfig0.feather + (maskConfig1.feather - maskConfig0.feather) * time / time2
                height = maskConfig0.height + (maskConfig1.height - maskConfig0.height) * time / time2
                width = maskConfig0.width + (maskConfig1.width - maskConfig0.width) * time / time2
                roundCorner = maskConfig0.roundCorner + (maskConfig1.roundCorner - maskConfig0.roundCorner) * time / time2
                rotation = maskConfig0.rotation + (maskConfig1.rotation - maskConfig0.rotation) * time / time2
            }
        }
        // Same hold-or-blend search over the segment's keyframes, which init sorted, applied to
        // scale x, position and rotation.
        if (mMatter.keyframes.size > 0) {
            if (currentTime < mMatter.keyframes[0].timeOffset!!) {
                val keyframe = mMatter.keyframes[0]
                scaleX = keyframe.scale.x
                translateFX = keyframe.position.x
                translateFY = keyframe.position.y
                rotate = keyframe.rotation
            } else if (currentTime >= mMatter.keyframes[mMatter.keyframes.size - 1].timeOffset!!) {
                val keyframe = mMatter.keyframes[mMatter.keyframes.size - 1]
                scaleX = keyframe.scale.x
                translateFX = keyframe.position.x
                translateFY = keyframe.position.y
                rotate = keyframe.rotation
            } else {
                var index = 0
                for (i in mMatter.keyframes.indices) {
                    if (currentTime > mMatter.keyframes[i].timeOffset!!) {
                        index = i //在当前序列区间
                    }
                }
                val keyframe0 = mMatter.keyframes[index]
                val keyframe1 = mMatter.keyframes[index + 1]
                val time1 = keyframe1.timeOffset!! - keyframe0.timeOffset!!
                val time2 = currentTime - keyframe0.timeOffset!!
                scaleX = keyframe0.scale.x + (keyframe1.scale.x - keyframe0.scale.x) * time2 / time1
                translateFX = keyframe0.position.x + (keyframe1.position.x - keyframe0.position.x) * time2 / time1
                translateFY = keyframe0.position.y + (keyframe1.position.y - keyframe0.position.y) * time2 / time1
                rotate = keyframe0.rotation + (keyframe1.rotation - keyframe0.rotation) * time2 / time1
            }
        }

        // KFType lists take priority; scaleY follows scaleX unless it has its own keyframes.
        if (KFTypeScaleX.size > 0) {
            scaleX = (KeyframeUtils.keyframeValue(KFTypeScaleX, time - startTime)).toFloat()
        }
        if (KFTypeScaleY.size > 0) {
            scaleY =  (KeyframeUtils.keyframeValue(KFTypeScaleY, time - startTime)).toFloat()
        }else{
            scaleY = scaleX
        }
        if (KFTypePositionX.size > 0) {
            translateFX =  (KeyframeUtils.keyframeValue(KFTypePositionX, time - startTime)).toFloat()
        }
        if (KFTypePositionY.size > 0) {
            translateFY =  (KeyframeUtils.keyframeValue(KFTypePositionY, time - startTime)).toFloat()
        }
        if (KFTypeRotation.size > 0) {
            rotate =  (-KeyframeUtils.keyframeValue(KFTypeRotation, time - startTime)).toFloat()
        }
        //蒙版关键帧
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


        // Runs only with a mask script and no custom image. The current mask values go to the
        // script's seek function, with centerY's sign flipped. Each entry of the result that is
        // present is uploaded to program 0, which bindGLProgram left in use, and vector results
        // are read at Lua indices 1 and 2.
        if (globalsMask != null&&maskBitmap == null) {
            aspectRatio=(mMatter.matter.width/mMatter.matter.height).toDouble()
            sendTable= LuaValue.tableOf()
            sendTable.set("centerX", centerX)
            sendTable.set("centerY", -centerY)
            sendTable.set("feather", feather)
            sendTable.set("height", height)
            sendTable.set("width", width)
            sendTable.set("roundCorner", roundCorner)
            sendTable.set("rotation", rotation)
            sendTable.set("u_aspect", aspectRatio)
            sendTable.set("invert", if(invert) 1 else 0)
            resTable = globalsMask!!.get("seek").call(sendTable).checktable()

            val u_center=resTable.get("u_center")
            if (!u_center.isnil()) {
                GLES30.glUniform2f(centerHandle, u_center.get(1).tofloat(), u_center.get(2).tofloat())
            }
            val u_circleCenter=resTable.get("u_circleCenter")
            if (!u_circleCenter.isnil()) {
                GLES30.glUniform2f(u_circleCenterHandle, u_circleCenter.get(1).tofloat(), u_circleCenter.get(2).tofloat())
            }

            val u_circleRadius=resTable.get("u_circleRadius")
            if (!u_circleRadius.isnil()) {
                GLES30.glUniform1f(u_circleRadiusHandle, u_circleRadius.tofloat())
            }
            val u_rightTop=resTable.get("u_rightTop")
            if (!u_rightTop.isnil()) {
                GLES30.glUniform2f(u_rightTopHandle, u_rightTop.get(1).tofloat(), u_rightTop.get(2).tofloat())
            }
            val u_size=resTable.get("u_size")
            if (!u_size.isnil()) {
                GLES30.glUniform2f(u_sizeHandle, u_size.get(1).tofloat(), u_size.get(2).tofloat())
            }
            val u_diff=resTable.get("u_diff")
            if (!u_diff.isnil()) {
                GLES30.glUniform1f(featherHandle, u_diff.tofloat())
            }
            val u_orient=resTable.get("u_orient")
            if (!u_orient.isnil()) {
                GLES30.glUniform2f(u_orientHandle, u_orient.get(1).tofloat(), u_orient.get(2).tofloat())
            }
            val u_rotate=resTable.get("u_rotate")
            if (!u_rotate.isnil()) {
                GLES30.glUniform1f(u_rotateHandle, u_rotate.tofloat())
            }
            val u_scale=resTable.get("u_scale")
            if (!u_scale.isnil()) {
                GLES30.glUniform1f(u_scaleHandle, u_scale.tofloat())
            }
            val aspectRatio=resTable.get("aspectRatio")
            if (!aspectRatio.isnil()) {
                GLES30.glUniform1f(aspectRatioHandle, aspectRatio.tofloat())
            }
            val u_invert=resTable.get("u_invert")
            if (!u_invert.isnil()) {
                GLES30.glUniform1f(invertHandle, u_invert.tofloat())
            }


        }
        // Above scale 1, the translation splits between pass 0 and pass 2 depending on whether the
        // scaled content overflows the view. heightNow is the content height when fitted to the
        // view width: a 1080-wide view with 1920×1080 content gives about 607. At scale 2, 1214
        // fits a 1920-high view, so translateFY is zeroed and render2 moves the whole frame. At
        // scale 4, 2428 overflows, so the offset stays in pass 0. At scale 1 or below, all
        // translation goes to pass 2.
        Matrix.setIdentityM(modelMatrix, 0)
        if (scaleX > 1.0f) {
            if (mMatter.matter.width.toFloat() / mMatter.matter.height > 0f) {
                translateX = 0f
                translateY = translateFY
                val heightNow=  (glSurfaceViewWidth)*(mMatter.matter.height)/(mMatter.matter.width )
                if(heightNow*scaleX>glSurfaceViewHeight){
                    translateY = 0f
                }else{
                    translateFY = 0f
                }
            }

            if (mMatter.matter.width.toFloat() / mMatter.matter.height < 0f) {
                translateY = 0f
                translateX = translateFX

                val widthNow=  (glSurfaceViewHeight )*(mMatter.matter.width)/(mMatter.matter.height  )
                if(widthNow*scaleX>glSurfaceViewWidth){
                    translateX = 0f
                }else{
                    translateFX = 0f
                }
            }

        } else {
            translateX = translateFX
            translateY = translateFY
            translateFX = 0f
            translateFY = 0f
        }

        // Rebuilds and binds the rotated quad for pass 0 before the draw below.
        updateVertexCoordinates(rotate)
        if(mMatter.id.startsWith("C13DE0B8")){
            L.e("位移计算","translateFX=${translateFX} translateFY=$translateFY ")
            L.e("位移计算","positionL=${positionL} ")
        }
        // translateM followed by scaleM gives model = T × S, so vertices are scaled before they
        // are moved, and the MVP is projection × view × model. copyInto returns mTempMatrix, so
        // the second multiply reads a copy instead of its own output array.
        Matrix.translateM(modelMatrix, 0, translateFX, translateFY, 0.0f)
        Matrix.scaleM(modelMatrix, 0,  scaleX, scaleY, 1.0f)
        Matrix.multiplyMM(mMVPMatrix, 0, mViewMatrix, 0, modelMatrix, 0)
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)
        GLES30.glUniformMatrix4fv(mMatrixHandle, 1, false, mMVPMatrix, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4)
    }
    var resTable:LuaTable = LuaValue.tableOf()
    var sendTable:LuaTable = LuaValue.tableOf()
    var globalsMask: Globals? = null
    /**
     * Draws pass 1 into frameBuffer2. Inside the segment with an effect, renderEff sets the
     * uniforms and the matrix. Otherwise pass 1 uses only view and projection, which alias pass
     * 2's when no effect exists.
     */
    private fun render1(time: Long) {
        //清屏颜色
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES30.glViewport(0, 0, glSurfaceViewWidth, glSurfaceViewHeight)
        if ( time >= startTime && time < endTime && effectsDTO != null) {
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
     * Draws pass 2 into frameBuffer3, moving the frame by translateX and translateY. It must run
     * after render on the same frame, because render computes those values.
     */
    private fun render2(time: Long) {
        //清屏颜色
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT)
        GLES30.glClearColor(0.0f, 0.0f, 0.0f, 0.0f)

        GLES30.glEnable(GLES30.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        GLES30.glViewport(0, 0, glSurfaceViewWidth, glSurfaceViewHeight)
        Matrix.setIdentityM(modelMatrix2, 0)
        //平移
        Matrix.translateM(modelMatrix2, 0, translateX, translateY, 0.0f)
        Matrix.multiplyMM(mMVPMatrix2, 0, mViewMatrix2, 0, modelMatrix2, 0)
        Matrix.multiplyMM(mMVPMatrix2, 0, mProjectMatrix2, 0, mMVPMatrix2.copyInto(mTempMatrix), 0)
        GLES30.glUniformMatrix4fv(mMatrixHandle2, 1, false, mMVPMatrix2, 0)
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }
    /**
     * Memo of the last seek result, keyed by draw time. The map is cleared after each lookup and
     * keeps only the current time, so a repeated draw at the same time reuses the result instead
     * of calling the script again.
     */
    var seekData2: LuaValue?=null
    var dataMap: HashMap<Long, LuaValue> = HashMap()


    /**
     * Sets pass 1's effect uniforms and model matrix from the script's seek result for the given
     * time.
     */
    private fun renderEff(time: Long) {
        //平移/旋转/缩放
        Matrix.setIdentityM(modelMatrix1, 0)
        if (effectsDTO != null) {
            // Passes the target size and its width-to-height ratio to the filter shaders.
            GLES30.glUniform1f(inputHeightHandle, glSurfaceViewHeight.toFloat())//inputHeight
            GLES30.glUniform1f(inputWidthHandle, glSurfaceViewWidth.toFloat())//inputWidth
            GLES30.glUniform1f(inputRatioHandle, (glSurfaceViewWidth / glSurfaceViewHeight.toFloat()))//inputRatio
            var currentTime = time - startTime
            var fadeInDuration: Double
            // Before the effect's start, scaled down by 1000 to match draw time, neutral values
            // are set, and seek is given a duration of 3,000,000.
            if (currentTime < effectsDTO!!.start!! / 1000) {
                GLES30.glUniform1f(angleHandle, 1.0f)//透明
                GLES30.glUniform1f(texscaleHandle, 1f)//缩放
                GLES30.glUniform1f(offsetHandle, 0f)//位移
                GLES30.glUniform1f(radiusHandle, 0.0f)//半径
                Matrix.scaleM(modelMatrix1, 0, 1f, 1f, 1f)
                Matrix.translateM(modelMatrix1, 0, 0f,  0f, 0f)
                GLES30.glUniform1f(rorateHandle, 0.0f)//扭曲力度
                Matrix.rotateM(modelMatrix1, 0, 0f, 0.0f, 0.0f, 0.0f)
                updateVertexCoordinates1(0f)
                GLES30.glUniform2f(blurDirectionHandle, 0.5f, 0.5f)//模糊方向
                GLES30.glUniform1f(mblurStepHandle, 0f)//模糊进度

                fadeInDuration = 3000000.0//持续时间
            } else {
                // After the start, currentTime counts from the effect start. For category out, it
                // instead counts how far time plus the duration over 1000 runs past endTime. With
                // endTime 5000 and value 1,000,000 that amount is 1000, so time 4500 yields 500
                // and time 3000 yields 0.
                currentTime -= effectsDTO!!.start!! / 1000
                fadeInDuration = effectsDTO!!.value!!//持续时间
                if (effectsDTO!!.categoryName == "out") {
                    val videoTime=  time.toDouble()
                    if (endTime < videoTime+fadeInDuration/1000f) {
                        currentTime =(videoTime+fadeInDuration/1000 - endTime).toLong()
                    } else {
                        currentTime = 0
                    }
                }
            }

            try {
                if(dataMap[time]==null){
                    // seek receives currentTime / 1000 and the duration / 1,000,000, so 500 and
                    // 1,000,000 become 0.5 and 1.0. A Lua error is logged, and seekData2 keeps its
                    // last value. If nothing was ever computed, the method returns before
                    // uploading a matrix.
                    seekData2= globals!!["seek"].call(LuaValue.valueOf(currentTime / 1000.0),LuaValue.valueOf(fadeInDuration/(1000*1000.0)) )
                    dataMap[time]=seekData2!!
                 }else{
                     seekData2= dataMap[time]
                 }
            }catch (e:Exception){
                L.e("lua报错", "Exception $e")
            }
            if(seekData2 == null){
                return
            }
            dataMap.clear()
            dataMap[time]=seekData2!!
            // Each named entry is optional, and its current value sits in actionFunction.
            if(  !seekData2!!.get("Alpha").isnil()){
                val Alpha=seekData2!!.get("Alpha")
                GLES30.glUniform1f(angleHandle, Alpha.get("actionFunction").tofloat())
            }
            if(  !seekData2!!.get("positionL").isnil()){
                positionL=seekData2!!.get("positionL").toboolean()
            }
            if(!seekData2!!.get("Texscale").isnil()){
                val texscale=seekData2!!.get("Texscale")
                GLES30.glUniform1f(texscaleHandle, texscale.get("actionFunction").tofloat())
            }
            if(!seekData2!!.get("Offset").isnil()){
                val texscale=seekData2!!.get("Offset")
                GLES30.glUniform1f(offsetHandle, texscale.get("actionFunction").tofloat())
            }
            if(!seekData2!!.get("Radius").isnil()){
                val texscale=seekData2!!.get("Radius")
                GLES30.glUniform1f(radiusHandle, texscale.get("actionFunction").tofloat())
            }
            for (param in params) {
                if(!seekData2!!.get(param.name).isnil()){
                    GLES30.glUniform1f(param.handle, seekData2!!.get(param.name).tofloat())
                }
            }

            //缩放
            if(!seekData2!!.get("Scale").isnil()){
                // Scale and Position read three numbers from actionFunction in key order and need
                // all three. The position is applied as three single-axis translations, which
                // equals one combined move.
                val Scale=seekData2!!.get("Scale")
                var Scaledata = ArrayList<Float>()
                for (tableKey in Scale.get("actionFunction").checktable().keys()) {
                    Scaledata.add( Scale.get("actionFunction").checktable().get(tableKey).tofloat() )
                }
                Matrix.scaleM(modelMatrix1, 0, Scaledata[0], Scaledata[1], Scaledata[2])
            }
            //平移
            if(!seekData2!!.get("Position").isnil()){
                val Position=seekData2!!.get("Position")
                var Positiondata = ArrayList<Float>()
                for (tableKey in Position.get("actionFunction").checktable().keys()) {
                    Positiondata.add( Position.get("actionFunction").checktable().get(tableKey).tofloat() )
                }

                Matrix.translateM(modelMatrix1, 0, Positiondata[0], 0f,  0f)
                Matrix.translateM(modelMatrix1, 0, 0f,  Positiondata[1], 0f)
                Matrix.translateM(modelMatrix1, 0, 0f,  0f, Positiondata[2])
            }
            //扭曲
            if(!seekData2!!.get("Rorate").isnil()){
                val Rorate=seekData2!!.get("Rorate")
                var Rorate0=Rorate.get("actionFunction")
                    GLES30.glUniform1f(rorateHandle, Rorate0.tofloat())
            }
            //旋转
            if(!seekData2!!.get("Rotate").isnil()){
                // Roatedata holds startRotate, startData holds endRotate, and endRotate holds the
                // current actionFunction values. The first two current values rotate the model
                // about x and y; rotateM normalises the axis, so 0.1 acts as 1. The third value
                // rotates the quad's vertices, and only when start and end differ on that axis.
                val Rotate=seekData2!!.get("Rotate")
                var Roatedata = ArrayList<Float>()
                var startData = ArrayList<Float>()
                var endRotate = ArrayList<Float>()

                for (tableKey in Rotate.get("startRotate").checktable().keys()) {
                    Roatedata.add( Rotate.get("startRotate").checktable().get(tableKey).tofloat() )
                }
                for (tableKey in Rotate.get("endRotate").checktable().keys()) {
                    startData.add( Rotate.get("endRotate").checktable().get(tableKey).tofloat() )
                }
                for (tableKey in Rotate.get("actionFunction").checktable().keys()) {
                    endRotate.add( Rotate.get("actionFunction").checktable().get(tableKey).tofloat())
                }
                Matrix.rotateM(modelMatrix1, 0,endRotate[0] , 0.1f, 0.0f, 0.0f)
                Matrix.rotateM(modelMatrix1, 0, endRotate[1], 0.0f, 0.1f, 0.0f)
                if(Roatedata[2]-startData[2]!=0f){
                    updateVertexCoordinates1(endRotate[2])
                }
            }
            //模糊
            if(!seekData2!!.get("Blur").isnil()){
                // Blur sets the direction when one is given, and sets the blur step from
                // actionFunction.
                val Blur=seekData2!!.get("Blur")
                var  blurDirection = Blur.get("blurDirection")
                var  actionFunction = Blur.get("actionFunction")
                if(!blurDirection.isnil()){
                    GLES30.glUniform2f(blurDirectionHandle, blurDirection.get(1).tofloat(), blurDirection.get(2).tofloat())//模糊方向
                }
                if(actionFunction!=null){
                    L.e("blurAction","blurAction ${actionFunction.tofloat()} ")
                    GLES30.glUniform1f(mblurStepHandle, actionFunction.tofloat())//模糊进度
                }
            }
        }
                // Uploads projection × view × model for pass 1, whether the values are neutral or
                // scripted.
                Matrix.multiplyMM(mMVPMatrix1, 0, mViewMatrix1, 0, modelMatrix1, 0)
                Matrix.multiplyMM(mMVPMatrix1, 0, mProjectMatrix1, 0, mMVPMatrix1.copyInto(mTempMatrix), 0)
                GLES30.glUniformMatrix4fv(mMatrixHandle1, 1, false, mMVPMatrix1, 0)
    }

    var MATH_PI = 3.1415927f
    /**
     * Converts degrees to radians after reducing modulo 360: 450 becomes 90, about 1.5708.
     * Kotlin's % keeps the sign, so −90 stays −90.
     */
    fun translateToRadianAngle(rotateAngle: Float): Float {
        return MATH_PI / 180f * (rotateAngle % 360)
    }
    var positionL=false
    /**
     * Rotates pass 0's quad in pixel space so that rotation keeps the content's shape. The
     * rectangle is the view width by heightNow, the content height fitted to that width, and the
     * rotated corners are divided by the half sizes. With halfWidth 540, halfHeight 303 and 90°,
     * corner (−540, −303) turns to (303, −540) and is stored as about (0.56, −1.78). Pass 0's
     * projection then places it about 303 and 540 pixels from the centre. It uses program 0's
     * locations, so program 0 must be in use.
     */
    fun updateVertexCoordinates(rotate:Float) {
        var angle=translateToRadianAngle(rotate)
        // 绕中心旋转四边形的四个顶点
        val heightNow=  ((glSurfaceViewWidth)*(mMatter.matter.height)/(mMatter.matter.width )).toInt()
        val halfWidth = glSurfaceViewWidth/2
        val halfHeight = heightNow/2
        val x0 = -halfWidth
        val y0 = -halfHeight
        val x1 = halfWidth
        val y1 = -halfHeight
        val x2 = -halfWidth
        val y2 = halfHeight
        val x3 = halfWidth
        val y3 = halfHeight

        // 旋转后的坐标
        val rx0 = x0 * cos(angle) - y0 * sin(angle)
        val ry0 = x0 * sin(angle) + y0 * cos(angle)
        val rx1 = x1 * cos(angle) - y1 * sin(angle)
        val ry1 = x1 * sin(angle) + y1 * cos(angle)
        val rx2 = x2 * cos(angle) - y2 * sin(angle)
        val ry2 = x2 * sin(angle) + y2 * cos(angle)
        val rx3 = x3 * cos(angle) - y3 * sin(angle)
        val ry3 = x3 * sin(angle) + y3 * cos(angle)

        vertexData[0] = rx0 / halfWidth
        vertexData[1] = ry0 / halfHeight
        vertexData[2] = 0f

        vertexData[3] = (rx1) / halfWidth
        vertexData[4] = (ry1 ) / halfHeight
        vertexData[5] = 0f

        vertexData[6] =  rx2 / halfWidth
        vertexData[7] =  ry2 / halfHeight
        vertexData[8] = 0f

        vertexData[9] = (rx3) / halfWidth
        vertexData[10] = (ry3) / halfHeight
        vertexData[11] = 0f

        vertexDataBuffer = ByteBuffer.allocateDirect(vertexData.size *  32 / 8).let {
            it.order(ByteOrder.nativeOrder())//ByteOrder.nativeOrder()利用本地原始字节顺序
            it.asFloatBuffer().apply {
                put(vertexData)
            }
        }
        vertexDataBuffer.position(0)
        //绑定顶点坐标数据
        GLES30.glEnableVertexAttribArray(aPositionLocation)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation)
        GLES30.glVertexAttribPointer(
            aPositionLocation, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer
        )
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer0
        )
    }


    /**
     * Last angle applied to vertexData1. Its start value of 0 matches the unrotated quad, and an
     * unchanged angle skips the rebuild.
     */
    var dinates1 = 0f
    /**
     * Same rotation for pass 1's full-view quad, using the view's half height. It rebinds pass 1's
     * attributes, so it must run while program 1 is in use.
     */
    fun updateVertexCoordinates1(angle: Float) {
        if(dinates1 == angle){
            return
        }
        dinates1 = angle
        var angle=translateToRadianAngle(angle)

        // 绕中心旋转四边形的四个顶点
        val halfWidth = glSurfaceViewWidth/2
        val heightNow=  (glSurfaceViewHeight/2)
        val x0 = -halfWidth
        val y0 = -heightNow
        val x1 = halfWidth
        val y1 = -heightNow
        val x2 = -halfWidth
        val y2 = heightNow
        val x3 = halfWidth
        val y3 = heightNow
        // 旋转后的坐标
        val rx0 = x0 * cos(angle) - y0 * sin(angle)
        val ry0 = x0 * sin(angle) + y0 * cos(angle)
        val rx1 = x1 * cos(angle) - y1 * sin(angle)
        val ry1 = x1 * sin(angle) + y1 * cos(angle)
        val rx2 = x2 * cos(angle) - y2 * sin(angle)
        val ry2 = x2 * sin(angle) + y2 * cos(angle)
        val rx3 = x3 * cos(angle) - y3 * sin(angle)
        val ry3 = x3 * sin(angle) + y3 * cos(angle)

        vertexData1[0] = rx0 / halfWidth
        vertexData1[1] = ry0 /  heightNow
        vertexData1[2] = 0f
        vertexData1[3] = (rx1) / halfWidth
        vertexData1[4] = (ry1 ) / heightNow
        vertexData1[5] = 0f
        vertexData1[6] =  rx2 / halfWidth
        vertexData1[7] =  ry2 / heightNow
        vertexData1[8] = 0f
        vertexData1[9] = (rx3) / halfWidth
        vertexData1[10] = (ry3) / heightNow
        vertexData1[11] = 0f
        GLES30.glEnableVertexAttribArray(aPositionLocation1)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation1)
        vertexDataBuffer1 = ByteBuffer.allocateDirect(vertexData1.size *  32 / 8).let {
            it.order(ByteOrder.nativeOrder())//ByteOrder.nativeOrder()利用本地原始字节顺序
            it.asFloatBuffer().apply {
                put(vertexData1)
            }
        }
        vertexDataBuffer1.position(0)
        //绑定顶点坐标数据
        GLES30.glVertexAttribPointer(
            aPositionLocation1, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer1
        )
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation1, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer1
        )
    }
    /**
     * Same rotation for vertexData2 with pass 2's attributes; it rebuilds on every call, with no
     * cached angle.
     */
    fun updateVertexCoordinates2(angle: Float) {
        var angle=translateToRadianAngle(angle)
        // 绕中心旋转四边形的四个顶点
        val halfWidth = glSurfaceViewWidth/2
        val heightNow=  (glSurfaceViewHeight/2)
        val x0 = -halfWidth
        val y0 = -heightNow
        val x1 = halfWidth
        val y1 = -heightNow
        val x2 = -halfWidth
        val y2 = heightNow
        val x3 = halfWidth
        val y3 = heightNow
        // 旋转后的坐标
        val rx0 = x0 * cos(angle) - y0 * sin(angle)
        val ry0 = x0 * sin(angle) + y0 * cos(angle)
        val rx1 = x1 * cos(angle) - y1 * sin(angle)
        val ry1 = x1 * sin(angle) + y1 * cos(angle)
        val rx2 = x2 * cos(angle) - y2 * sin(angle)
        val ry2 = x2 * sin(angle) + y2 * cos(angle)
        val rx3 = x3 * cos(angle) - y3 * sin(angle)
        val ry3 = x3 * sin(angle) + y3 * cos(angle)
        vertexData2[0] = rx0 / halfWidth
        vertexData2[1] = ry0 /  heightNow
        vertexData2[2] = 0f

        vertexData2[3] = (rx1) / halfWidth
        vertexData2[4] = (ry1 ) / heightNow
        vertexData2[5] = 0f

        vertexData2[6] =  rx2 / halfWidth
        vertexData2[7] =  ry2 / heightNow
        vertexData2[8] = 0f

        vertexData2[9] = (rx3) / halfWidth
        vertexData2[10] = (ry3) / heightNow
        vertexData2[11] = 0f
        GLES30.glEnableVertexAttribArray(aPositionLocation2)
        GLES30.glEnableVertexAttribArray(aTextureCoordinateLocation2)
        vertexDataBuffer2 = ByteBuffer.allocateDirect(vertexData2.size *  32 / 8).let {
            it.order(ByteOrder.nativeOrder())//ByteOrder.nativeOrder()利用本地原始字节顺序
            it.asFloatBuffer().apply {
                put(vertexData2)
            }
        }
        vertexDataBuffer2.position(0)
        //绑定顶点坐标数据
        GLES30.glVertexAttribPointer(
            aPositionLocation2, 2, GLES30.GL_FLOAT, false,
            3 * 4, vertexDataBuffer2
        )
        GLES30.glVertexAttribPointer(
            aTextureCoordinateLocation2, 2, GLES30.GL_FLOAT, false,
            2 * 4, textureCoordinateDataBuffer2
        )
    }
    /**
     * Vertex shader for pass 3 and the final pass. Positions pass through without a matrix, and v
     * is flipped only when there is no effect, so with either texture coordinate order the bottom
     * vertex samples v = 0.
     */
    fun vertexShaderCode3(): String {
        return (if (effectsDTO == null) {
            "precision mediump float;\nattribute vec4 a_position;\nattribute vec2 a_textureCoordinate;\nvarying vec2 v_textureCoordinate;\nvoid main() {\n    v_textureCoordinate = a_textureCoordinate;\n    gl_Position =a_position;\n" + "    v_textureCoordinate.y =1.0-v_textureCoordinate.y;\n"
        } else {
            "precision mediump float;\nattribute vec4 a_position;\nattribute vec2 a_textureCoordinate;\nvarying vec2 v_textureCoordinate;\nvoid main() {\n    v_textureCoordinate = a_textureCoordinate;\n    gl_Position =a_position;\n"
        }) + "}"
    }

    /**
     * Receives the name of frameBufferTexture4 on each drawn frame; the texture's content is
     * overwritten on the next draw.
     */
    interface SceneIdLintener {
        fun onId(formId: Int)
    }
}
