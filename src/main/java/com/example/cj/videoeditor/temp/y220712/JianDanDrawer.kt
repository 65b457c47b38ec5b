/*
 * Renders one bitmap as a textured quad under a perspective camera and animates how it appears
 * while the current time is inside the matter's start/end window. setWorldSize must run first to
 * build the projection and view matrices, and setTextureID must supply a texture before draw does
 * anything. draw then builds the shader program once, binds the texture, uploads the current
 * bitmap again and draws the quad. Each frame, doDraw turns elapsed time into two uniforms:
 * progress2, the radius of an elliptical reveal that grows over 800 ms, and progress, which eases
 * a horizontal stretch back to normal over 1440 ms. Outside the window the viewport is collapsed
 * so nothing shows, and release frees the program and the texture whose id was handed in.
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

/**
 * mMatter supplies time_start, time_end and tag, which doDraw reads every frame; mBitmap is the
 * image uploaded into the bound texture on each draw.
 */
class JianDanDrawer(var mMatter: TempData.Matter, private var mBitmap: Bitmap) : IDrawer {

    /**
     * Quad covering clip space in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right, two floats per vertex.
     */
    private val mVertexCoors = floatArrayOf(-1f, 1f, -1f, -1f, 1f, 1f, 1f, -1f)

    var worldH = 0

    var worldW = 0

    /**
     * Texture coordinates paired with the vertices above; t = 0 sits on the top vertices, so the
     * bitmap's first row, which GLUtils uploads at t = 0, appears at the top without a flip.
     */
    private val mTextureCoors = floatArrayOf(0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f)

    private lateinit var mVertexBuffer: FloatBuffer

    private lateinit var mTextureBuffer: FloatBuffer

    /**
     * -1 means no texture yet; draw skips all work until setTextureID replaces it.
     */
    private var mTextureId = -1

    /**
     * Stays -1 until createGLPrg first links the program, and that check makes the build happen
     * only once.
     */
    private var mProgram = -1

    private var mVertexPosHandler = -1

    private var mTexturePosHandler = -1

    private var mTextureHandler = -1

    var progress = 0f

    var progress2 = 0f

    init {
        initPos()
    }

    /**
     * Filled by setWorldSize; until then they hold zeros, so doDraw would produce an all-zero
     * matrix and nothing visible.
     */
    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)

    var mMVPMatrixHandle = -1

    var progressHandle = -1
    var progressHandle2 = -1
    private val modelMatrix = FloatArray(16)

    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW = worldW
        this.worldH = worldH

        // Float division, e.g. a 1080 x 1920 world gives 0.5625, used as the frustum's half width
        // so the horizontal extent follows the aspect.
        val ratio: Float = worldW.toFloat() / worldH

        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.6f, 0.53f, 5.1f, 20f)
        // Eye at z = 10 looking at the origin; the quad, moved to z = 1 in doDraw, is 9 units
        // away, inside the 5.1 to 20 depth range.
        Matrix.setLookAtM(viewMatrix, 0, -0.0f, 0.08f, 10.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f)

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // Before the first draw the handle is still -1, which GL ignores; doDraw recomputes and
        // uploads the full matrix every frame anyway.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setTextureID(id: Int, index: Int) {
        mTextureId = id
    }

    /**
     * index is ignored; the new bitmap reaches the GPU on the next draw through
     * bindBitmapToTexture.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap = bitmap
    }

    override fun draw(time: Long) {

        // Order matters: the program must be in use before activateTexture sets the sampler
        // uniform, and the texture must be bound before texImage2D uploads into it.
        if (mTextureId != -1) {
            createGLPrg()
            activateTexture()
            bindBitmapToTexture()
            doDraw(time)
        }
    }

    override fun setAlpha(alpha: Float) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    private fun initPos() {
        // Direct, native-order buffers are needed because GL reads them through a native pointer;
        // 8 floats take 32 bytes, and position(0) rewinds after put so GL starts at the first
        // coordinate.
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

    private fun createGLPrg() {
        if (mProgram == -1) {
            val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
            val fragmentShader = loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                getFragmentShader()
            )
            mProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(mProgram, vertexShader)
            GLES20.glAttachShader(mProgram, fragmentShader)
            GLES20.glLinkProgram(mProgram)
            // Deleting the shaders right after linking only marks them; they stay alive while
            // attached to the program.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            // Locations are looked up once and cached, and the names must match the shader sources
            // below.
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture1")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
            progressHandle = GLES30.glGetUniformLocation(mProgram, "progress");
            progressHandle2 = GLES30.glGetUniformLocation(mProgram, "progress2");
        }
        GLES20.glUseProgram(mProgram)
    }

    private fun activateTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
        // Points the sampler at texture unit 0, the unit activated above.
        GLES20.glUniform1i(mTextureHandler, 0)
        // Linear filtering needs no mipmaps, and clamp-to-edge makes the blur's samples that step
        // slightly past [0,1] repeat the border texels.
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameterf(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR.toFloat()
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE
        )
    }

    private fun bindBitmapToTexture() {
        // The bitmap is uploaded on every frame so an image swapped in by upDataTextures shows up;
        // a recycled bitmap is skipped, and any upload exception is discarded, leaving the
        // previous texture contents.
        try {
            if (!mBitmap.isRecycled) {
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
            }
        } catch (e: Exception) {

        }
    }

    var a = 0.0f

    var v0 = 15f

    var angle = 1f

    var scale = 1f

    var sTime = 440f

    private fun doDraw(time: Long) {
        GLES20.glEnable(GLES20.GL_BLEND)
        // Premultiplied-alpha blending: fragments the shader leaves as vec4(0) add nothing to what
        // is already in the framebuffer.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        if (time >= mMatter.time_start && time <= mMatter.time_end) {

            // progress2 drives the circular reveal radius, progress the horizontal stretch
            if (time - mMatter.time_start <= 800) {
                // Tag 0 skips the reveal: progress2 starts at 1.1, which already covers the whole
                // quad (see the shader's distance check).
                if (mMatter.tag == 0){
                    progress2 = 1.1f

                }else{
                    // Example: time_start 1000 and time 1400 give 1.1 * 400 / 800 = 0.55.
                    progress2 = 1.1f * (time - mMatter.time_start) / 800f
                }
            } else {
                progress2 = 1.1f
            }

            if (time - mMatter.time_start <= 1440f) {
                // The same example gives 1.1 * 400 / 1440 ≈ 0.31; from 1440 ms on it stays 1.1,
                // where the shader's stretch becomes identity.
                progress = 1.1f * (time - mMatter.time_start) / 1440f
            } else {
                progress = 1.1f
            }


            GLES20.glViewport(0, 0, worldW, worldH)
        } else {
            angle = 1f
            scale = 1f
            progress = 1.1f
            progress2 = 1.1f
            // A zero-size viewport makes the draw below rasterize nothing, so the matter is
            // invisible outside its time range, while the reset values are ready for its next
            // window.
            GLES20.glViewport(0, 0, 0, 0)
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        GLES20.glVertexAttribPointer(
            mVertexPosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mVertexBuffer
        )
        GLES20.glVertexAttribPointer(
            mTexturePosHandler,
            2,
            GLES20.GL_FLOAT,
            false,
            0,
            mTextureBuffer
        )


        Matrix.setIdentityM(modelMatrix, 0)
        // Translate then scale composes as T * S, so vertices are scaled first; the z scale of 0
        // flattens them, and the translation then places the quad at z = 1.
        Matrix.translateM(modelMatrix, 0, -0.0f, -0.05f, 1.0f)

        //缩放
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)


        // MVP = projection * view * model, recomputed each frame because scale may change.
        Matrix.multiplyMM(mTempMatrix, 0, viewMatrix, 0, modelMatrix, 0)

        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mTempMatrix, 0)
        GLES20.glUniform1f(progressHandle, progress)
        GLES20.glUniform1f(progressHandle2, progress2)

        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)

        // Four vertices as a triangle strip form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)
    override fun release() {
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        // The drawer deletes the texture it was given through setTextureID, so the caller must not
        // use that id after release.
        GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * Returns the new shader id after compiling; createGLPrg attaches it and deletes it once
     * linked.
     */
    private fun loadShader(type: Int, shaderCode: String): Int {

        val shader = GLES20.glCreateShader(type)

        GLES20.glShaderSource(shader, shaderCode)

        GLES20.glCompileShader(shader)

        return shader
    }

    /**
     * 获取片段着色器
     * @return 着色脚本
     */
    private fun getFragmentShader(): String {
        // Per fragment, transition measures the distance from the centre with y scaled by 1/0.5625
        // ≈ 1.78 and shows toColor where that distance is below progress2, otherwise fromColor. At
        // 1.1 even a corner, about length(0.5, 0.89) ≈ 1.02, is inside. toColor stretches x by
        // 1/(1 - bezier(1 - progress).y): at progress 1.1 the curve input clamps to 0, res.y is 0
        // and x is unchanged, while smaller progress gives larger factors. y is also expanded by
        // 1/0.75, so samples landing outside [0,1] take the 9 x 9 averaged blur instead.
        return "\n" +
                "precision highp float;\n" +
                "\n" +
                "uniform sampler2D vTexture1;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float progress ;\n" +
                "uniform float progress2 ;\n" +
                "vec2 ratio2;\n" +
                "\n" +
                "float scale = 0.75; //\u7f29\u653e\u6bd4\u4f8b\n" +
                "float intensity  = 0.04; //\u5f3a\u5ea6\n" +
                "const int passes = 9; //\u4f20\u9012\u53ca\u683c \u8d85\u8fc7\n" +
                "\n" +
                "vec4 getFromColor(vec2 fromUv) {\n" +
                "    return vec4(0,0,0,0);\n" +
                "\n" +
                "}\n" +
                "\n" +
                "vec4 getToColor(vec2 toUv) {\n" +
                "    return texture2D(vTexture1, toUv);\n" +
                "    return vec4(0,0,0,0);\n" +
                "}\n" +
                "\n" +
                "//\u7ebf\u6027\u6a21\u7cca  \n" +
                "vec4 transitionBlur (vec2 uv) {\n" +
                "    vec4 c1 = vec4(0.0), c2 = vec4(0.0);\n" +
                "    float disp = intensity ;\n" +
                "    for (int xi=0; xi<passes; xi++)\n" +
                "    {\n" +
                "        float x = float(xi) / float(passes) - 0.5;\n" +
                "        for (int yi=0; yi<passes; yi++)\n" +
                "        {\n" +
                "            float y = float(yi) / float(passes) - 0.5;\n" +
                "            vec2 v = vec2(x,y);\n" +
                "            float d = disp;\n" +
                "            c1 += vec4(0,0,0,0);\n" +
                "\n" +
                "        }\n" +
                "    }\n" +
                "    return c1 /= float(passes*passes);\n" +
                "}\n" +
                "vec4 transitionBlur2 (vec2 uv) {\n" +
                "    vec4 c1 = vec4(0.0), c2 = vec4(0.0);\n" +
                "    float disp = intensity ;\n" +
                "    for (int xi=0; xi<passes; xi++)\n" +
                "    {\n" +
                "        float x = float(xi) / float(passes) - 0.5;\n" +
                "        for (int yi=0; yi<passes; yi++)\n" +
                "        {\n" +
                "            float y = float(yi) / float(passes) - 0.5;\n" +
                "            vec2 v = vec2(x,y);\n" +
                "            float d = disp;\n" +
                "//            c1 += getToColor(vTexture1, uv + d*v);\n" +
                "            c1 += texture2D(vTexture1, uv + d*v);\n" +
                "//            c1 += vec4(0,0,0,0);\n" +
                "        }\n" +
                "    }\n" +
                "    return c1 /= float(passes*passes);\n" +
                "}\n" +
                "\n" +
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
                "\n" +
                "vec2 transform(vec2 texCoord)\n" +
                "{\n" +
                "    vec2 uv0 = texCoord;\n" +
                "    vec2 p0 = vec2(0.0);\n" +
                "    vec2 p3 = vec2(1.0);\n" +
                "    vec2 p1 = vec2(0.55,0.055);\n" +
                "    vec2 p2 = vec2(0.675,0.19);\n" +
                "    vec2 p11 = vec2(0.215,0.61);\n" +
                "    vec2 p21 = vec2(0.355,1.0);\n" +
                "\n" +
                "    float intensity = 10.0;\n" +
                "    float period = 3.0;\n" +
                "    float t_progress = 1.0;\n" +
                "\n" +
                "    vec2 res = lm_cubic_bezier(p0,p1,p2,p3, clamp(1.0 - progress, 0.0, 1.0));\n" +
                "    t_progress = 1.0/(1.0-res.y+0.00001);\n" +
                "    uv0.y = 0.5 + (uv0.y - 0.5)  / scale;\n" +
                "    vec2 uv1 = uv0;\n" +
                "    uv1.x = (uv1.x-0.5)*t_progress+0.5;\n" +
                "    return vec2(uv1.x,uv1.y);\n" +
                "}\n" +
                "\n" +
                "vec4 fromColor (vec2 p )\n" +
                "{\n" +
                "    vec2 uv = p;\n" +
                "    p.y =  0.5 + (p.y - 0.5)  / scale;\n" +
                "    if (p.y < 0.0 || p.y > 1.0) {\n" +
                "        return transitionBlur(uv);\n" +
                "    } else {\n" +
                "        return getFromColor(p);\n" +
                "    }\n" +
                "}\n" +
                "vec4 toColor (vec2 p)\n" +
                "{\n" +
                "    vec2 uv = p;\n" +
                "    vec2 uv1 = transform(uv);\n" +
                "    if(uv1.x <0.0 || uv1.x > 1.0 || uv1.y < 0.0 || uv1.y > 1.0) {\n" +
                "        return transitionBlur2(uv);\n" +
                "    }\n" +
                "    return getToColor(uv1);\n" +
                "}\n" +
                "\n" +
                "vec4 transition (vec2 p) {\n" +
                "\n" +
                "    \n" +
                "    float dist = length((vec2(p) - 0.5) * ratio2);\n" +
                "    vec2 uv0 = p;\n" +
                "    return mix(\n" +
                "        fromColor(p) ,\n" +
                "        toColor(uv0),\n" +
                "        1.0 - step(progress2, dist)\n" +
                "    );\n" +
                "}\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "\n" +
                "    ratio2 = vec2(1.0, 1.0 / 0.5625);\n" +
                "\n" +
                "    gl_FragColor = transition(vCoordinate);\n" +
                "}\n"
    }

    private fun getVertexShader(): String {
        // aPosition is declared vec3 while only two floats per vertex are supplied, so z defaults
        // to 0 before vMatrix is applied.
        return ("attribute vec3 aPosition;"
                + "attribute vec2 aCoordinate;"
                + "varying vec2 vCoordinate;"
                + "uniform mat4 vMatrix;"
                + "void main() {"
                + "  gl_Position =  vMatrix*vec4(aPosition, 1.0);"
                + "  vCoordinate = aCoordinate;}")
    }
}
