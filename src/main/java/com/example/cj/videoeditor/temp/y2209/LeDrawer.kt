/*
 * Draws one animated, masked image layer with OpenGL ES 2.0. The layer is a textured quad placed
 * in a viewport that is scaled from a 720x1280 design space. The first draw call compiles the
 * shader program and uploads the two bitmaps as textures. Every later draw places the quad with a
 * fresh model-view-projection matrix. That matrix grows the layer in, then spins it, based on the
 * frame time in the matter's window. setWorldSize must run before drawing, because doDraw reads
 * the projection and view matrices and the world size it stores.
 */
package com.example.cj.videoeditor.temp.y2209

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.L
import com.example.cj.videoeditor.drawer.IDrawer
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * mBitmap1 supplies the colour and mBitmapBg acts as a per-channel mask. Both are multiplied
 * together in the fragment shader.
 */
class LeDrawer(var mMatter: TempData.Matter,private var mBitmap1:Bitmap,private var mBitmapBg:Bitmap) :IDrawer{


    private lateinit var mVertexBuffer: FloatBuffer//顶点坐标buffer
    /**
     * 坐标
     */
    private var mVertexCoors = floatArrayOf(
        -1f, 1f,
        -1f, -1f,
        1f, 1f,
        1f, -1f)

    /**
     * translateX and translateY are added to the model matrix before rotation and scaling on every
     * frame.
     */
    var translateX=0f
    var translateY=0f

    /**
     * 纹理坐标
     */
    private val mTextureCoors = floatArrayOf( //注意，纹理坐标原点在左上方，纹理坐标和顶点坐标不一样
        0f, 0f,
        0f, 1f,
        1f, 0f,
        1f, 1f)
    private lateinit var mTextureBuffer //纹理坐标buffer
            : FloatBuffer
    private var mProgram = -1 //程序id
    private var mVertexPosHandler = -1 //顶点坐标句柄
    private var mTexturePosHandler = -1 //纹理坐标句柄
    /**
     * mTextureId[0] stays 0 until the first draw, which activateTexture uses as its "not yet
     * uploaded" signal.
     */
    private var mTextureId= IntArray(2) //纹理id
    /**
     * Sampler uniform locations for vTexture and vTexture1, filled in by createGLPrg.
     */
    private var mTextureHandle = IntArray(2)//纹理采样器句柄
    var a=0f
    var mBitmap=ArrayList<Bitmap>()
    /**
     * The list order matters: index 0 is the colour image and index 1 is the mask. Both texture
     * loops and the shader rely on that order.
     */
    init {
        mBitmap.add(mBitmap1)
        mBitmap.add(mBitmapBg)
        initPos()
    }

    /**
     * 初始化顶点坐标和纹理坐标
     */
    private fun initPos() {
        //顶点坐标
        val vbb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
        // GL reads client-side arrays in native byte order, so the direct buffer must use it.
        vbb.order(ByteOrder.nativeOrder())
        mVertexBuffer = vbb.asFloatBuffer()
        mVertexBuffer.put(mVertexCoors)
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound after
        // the put.
        mVertexBuffer.position(0)

        //纹理坐标
        val tbb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
        tbb.order(ByteOrder.nativeOrder())
        mTextureBuffer = tbb.asFloatBuffer()
        mTextureBuffer.put(mTextureCoors)
        mTextureBuffer.position(0)
    }
     /**
      * The output size in pixels, used to convert the matter's 720x1280 design coordinates.
      */
     var worldH=0
     var worldW=0

    private val projectionMatrix = FloatArray(16)
    private val viewMatrix = FloatArray(16)
    var mMVPMatrixHandle = -1
    /**
     * 传进来透视投影的宽高
     */
    override fun setWorldSize(worldW: Int, worldH: Int) {
        this.worldW=worldW
        this.worldH=worldH
        // For example, a 1080x1920 world gives ratio 0.5625, so the frustum spans -0.5625..0.5625
        // horizontally and -0.55..0.55 vertically.
        val ratio: Float = worldW / worldH.toFloat()
        // this projection matrix is used to scale to landscape
        Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.55f, 0.55f, 5.1f, 20f)
        // Set the camera position (View matrix)
        Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 10f, 0f, 0f, 0.0f, 0f, 0.0001f, 0.0f)
        // Calculate the projection and view transformation
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
        // doDraw recomputes and uploads its own matrix on every frame, so the value sent here is
        // replaced on the next draw.
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {

    }

    override fun setAlpha(alpha: Float) {

    }

    override fun setTextureID(id: Int, index: Int) {

    }

    /**
     * The index argument is ignored: the new bitmap always replaces slot 0. Both textures are then
     * deleted and recreated from the current bitmaps.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        mBitmap[0]=bitmap
        for(i in mTextureId.indices) {
            L.e("activateTexture","mTextureId == ${mTextureId[i]}")
                // This deletes one name at offset i. A zero entry (before the first draw) is
                // ignored by glDeleteTextures.
                GLES20.glDeleteTextures(1, mTextureId, i)
                mTextureId[i] = OpenGLUtil.createTexture(mBitmap[i])
        }
        for(i in mTextureHandle.indices) {
            // These use the same units as activateTexture, i+(tag+1)*10.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i+(mMatter.tag+1)*10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i+(mMatter.tag+1)*10)
        }

    }

    /**
     * The order is required. The program must be in use before the texture setup calls
     * glUniform1i, and before doDraw sets its uniforms.
     */
    override fun draw(time: Long) {
        createGLPrg()
        activateTexture()
        bindBitmapToTexture()
        doDraw(time)
    }

    private fun createGLPrg() {
        // mProgram starts at -1, so compiling and linking happen only on the first draw.
        if (mProgram == -1) {
            val vertexShader: Int = loadShader(
                GLES20.GL_VERTEX_SHADER,
                getVertexShader()
            )
            val fragmentShader: Int = loadShader(
                GLES20.GL_FRAGMENT_SHADER,
                getFragmentShader()
            )
            mProgram = GLES20.glCreateProgram()
            //将顶点着色器加入到程序
            GLES20.glAttachShader(mProgram, vertexShader)
            //将片元着色器加入到程序中
            GLES20.glAttachShader(mProgram, fragmentShader)
            //连接着色器程序
            GLES20.glLinkProgram(mProgram)
            // The shaders stay attached to the linked program, so flagging them for deletion here
            // only frees them once the program is deleted.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
            mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix");
            mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "iTime");

            mTextureHandle[0] = GLES20.glGetUniformLocation(mProgram, "vTexture")
            mTextureHandle[1] = GLES20.glGetUniformLocation(mProgram, "vTexture1")

        }
        //使用创建的程序
        GLES20.glUseProgram(mProgram)

    }
    var mInAlphaHandle = -1

    /**
     * This runs its body once: as soon as the first texture id is non-zero, it returns
     * immediately.
     */
    private fun activateTexture() {
        if(mTextureId[0]!=0){
            return
        }
        for(i in mTextureId.indices) {
            L.e("activateTexture","mTextureId == ${mTextureId[i]}")
            mTextureId[i] = OpenGLUtil.createTexture2(mBitmap[i])
        }
        for(i in mTextureHandle.indices) {
            // Units are offset by the matter's tag, so drawers with different tags use separate
            // units. For example, tag 0 uses units 10 and 11, and tag 2 uses 30 and 31.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i+(mMatter.tag+1)*10)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i])
            GLES20.glUniform1i(mTextureHandle[i], i+(mMatter.tag+1)*10)
        }

        //设置纹理参数
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR.toFloat())
        // Like the MIN_FILTER call above, these parameters apply to the texture bound on the
        // active unit, which after the loop is mTextureId[1].
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR.toFloat())
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    private fun bindBitmapToTexture() {
    }

    private val modelMatrix = FloatArray(16)
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    var sTime=400f
    var angle = 1f
    var scale=1.1f
    var mScale=0.7f
    var rotateM=0f
    var v0=15f
    var layer= arrayListOf(230,405,230,405)
    private fun doDraw(time:Long) {
        GLES20.glEnable(GLES20.GL_BLEND)
        // Source ONE with ONE_MINUS_SRC_ALPHA is blending for premultiplied-alpha colour.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Outside time_start..time_end the method returns before any attribute setup or draw call,
        // so nothing is drawn.
        if(time in mMatter.time_start..mMatter.time_end) {
            // Integer math: with matter.w = 360 and worldW = 1080, w = 360*1080/720 = 540 pixels.
            val w= (mMatter.w * worldW / 720)
            val h= (mMatter.h * worldH / 1280)

            // The GL viewport origin is the bottom-left corner, so mMatter.y is measured upward
            // from the bottom.
            GLES20.glViewport(mMatter.x * worldW / 720, mMatter.y * worldH / 1280,w,h)

            angle = 1.0f
            rotateM=0f
           // The layer grows linearly up to time 3120: at 1560 the scale is 0.7*1560/3120 = 0.35.
           // Between 3120 and 5000 no branch matches, so scale keeps its value from the previous
           // frame.
           if(time <= 3120) {
               scale = mScale * (time ) / 3120.0f
                    GLES20.glUniform1f(mInAlphaHandle, 0f)


            }else if(time>5000 && time <= 13000){
               scale=mScale
               GLES20.glUniform1f(mInAlphaHandle, 0.0f)
               // Two full turns over 8 seconds: at 9000 the angle is 4000*720/8000 = 360 degrees.
               // rotateM is reset to 0 each frame, so no rotation happens outside 5000..13000.
               rotateM=(time-5000)*720f/(8000)

           }else if(time > 13000 && time <= mMatter.time_end){
                scale=mScale
           }
        }else{
           // Signals that the layer is hidden for this frame.
           angle=0f
           return
        }

        GLES20.glEnableVertexAttribArray(mVertexPosHandler)
        GLES20.glEnableVertexAttribArray(mTexturePosHandler)
        //给顶点位置赋值
        GLES20.glVertexAttribPointer(mVertexPosHandler, 2, GLES20.GL_FLOAT, false, 0, mVertexBuffer)
        //给纹理位置赋值
        GLES20.glVertexAttribPointer(mTexturePosHandler, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer)

        // The model matrix is rebuilt from identity each frame: translate, then rotate about Y
        // (rotateM normalises the axis), then scale. The z scale of 0 flattens the quad.
        Matrix.setIdentityM(modelMatrix, 0)
//添加平移操作
        Matrix.translateM(modelMatrix, 0, translateX, translateY, 0f)
//添加旋转操作
        Matrix.rotateM(modelMatrix, 0, rotateM, 0f,0.1f,0f)
//添加缩放操作
        Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)


        // view*model comes first, then projection on the left, giving projection*view*model.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)

        // copyInto returns mTempMatrix, so the right-hand operand is a copy. Android's multiplyMM
        // does not allow the result to share storage with an input.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        GLES20.glUniform1f(mInAlphaHandle, 0.0f)
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        // Four vertices as a triangle strip make two triangles covering the full quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * 释放资源
     */
    override fun release() {
        // This undoes the attribute, texture and program state created by draw. It must run on the
        // thread that owns the GL context.
        GLES20.glDisableVertexAttribArray(mVertexPosHandler)
        GLES20.glDisableVertexAttribArray(mTexturePosHandler)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glDeleteTextures(mTextureId.size, mTextureId, 0)
        GLES20.glDeleteProgram(mProgram)
    }

    /**
     * 加载着色器
     */
    private fun loadShader(type: Int, shaderCode: String): Int {
        // No compile status is read here. The shader id is returned whether or not compilation
        // succeeded.
        val shader: Int = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, shaderCode)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * 顶点着色器
     */
    private fun getVertexShader(): String {
        // aPosition is declared vec3 but fed two floats, so GL supplies z = 0 for each vertex.
        return "attribute vec3 aPosition;" +
                "attribute vec2 aCoordinate;" +
                "varying vec2 vCoordinate;" +
                "uniform mat4 vMatrix;" +
                "void main() {" +
                "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
                "  vCoordinate = aCoordinate;" +
                "}"
    }

    /**
     * 片段着色器
     */
    private fun getFragmentShader(): String {
        // Dividing the offset from centre by 0.9 expands the sampling range, so the image fills
        // the central 90% of the quad. For example, coordinate 0 maps to about -0.056 and
        // coordinate 1 to about 1.056. The output is the channel-wise product of the colour and
        // mask samples, including alpha.
        return "precision mediump float;" +
                "uniform sampler2D vTexture;\n" +
                "uniform sampler2D vTexture1;\n" +
                "varying vec2 vCoordinate;\n" +
                "uniform float inAlpha;\n" +
                "\n" +
                "void main() {\n" +
                "\n" +
                "    float weakX3 = 0.5 + (vCoordinate.x - 0.5) / 0.9;\n" +
                "    float weakY3 = 0.5 + (vCoordinate.y - 0.5) / 0.9;\n" +
                "    vec2 mCoords = vec2(weakX3, weakY3);\n" +
                "  vec4 alphaColor = texture2D(vTexture1, mCoords);\n" +
                "      vec4 rgbColor = texture2D(vTexture, mCoords);\n" +
                "  vec4 fragColor = vec4(alphaColor.r*rgbColor.r, alphaColor.g*rgbColor.g, alphaColor.b*rgbColor.b, rgbColor.a*alphaColor.a);\n" +
                "gl_FragColor=fragColor;\n"+
                "}"
    }

}
