/*
 * Shows six bitmaps in turn, each in its own time window, as a quad that slides from right to left
 * across a perspective view. Textures are created from bitMaps on the first draw. upDataTextures
 * only records a replacement, which the next draw turns into a new texture at that index.
 * setWorldSize must run first to fill the projection and view matrices; draw then builds the model
 * matrix from translateX and angle and uploads projection times view times model as vMatrix.
 */
package com.example.cj.videoeditor.drawer

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.Matrix
import android.util.Log
import com.example.cj.videoeditor.utils.OpenGLUtil
import java.nio.FloatBuffer

/**
 * 按时间段依次平移显示图片
 */
class ImageDrawer(var bitMaps: List<Bitmap>) : IDrawer {


    override fun setWorldSize(worldW: Int, worldH: Int) {
        //处理视图比例问题
        val ratio = 1f * worldW / worldH
        // The frustum is asymmetric: x spans plus or minus ratio, but y spans -1.5 to 0.5 at the
        // near plane 8, and depths outside 8 to 14 are clipped. A worldH of 0 makes ratio
        // infinite.
        Matrix.frustumM(projectionMatrix, 0,
            -ratio, ratio, -1.5f, 0.5f, 8f, 14f)
        // The eye sits at (0.2, 0, 12) looking toward (0, 0, -1), so the quad at z = 0 is 12 units
        // away, inside the frustum's depth range.
        Matrix.setLookAtM(viewMatrix, 0,
            0.2f, 0f, 12f, 0f, 0f, -1f, 0f, 1.5f, -1f, )
    }
    var angle = 0f
    var currTime = 0L
    override fun draw(time: Long) {
        currTime = time

        // Textures are created inside draw, where the GL context is current. An empty bitMaps
        // leaves the list empty, so this runs again every frame.
        if (textures.size == 0){
            bitMaps.forEach {
                textures.add(OpenGLUtil.createTextureNormal(it))
            }
            Log.e("ssssssss", "textures " + textures.size)
        }

        // Applies a replacement queued by upDataTextures; newIndex must be a valid index into
        // textures.
        if (newIndex != -1){
            Log.e("ssssssss", "textures1 " + textures[newIndex])
           textures[newIndex] = OpenGLUtil.createTextureNormal(newBitmap)
            Log.e("ssssssss", "textures2 " + textures[newIndex])
           newIndex = -1
        }


        GLES20.glEnable(GLES20.GL_BLEND)
	//配置混合
	//这种混合算法内部算法是：(source)*(glBlendFuncsrcFactor)+(Destination)*(glBlendFunc的第二个参数)
        GLES20.glBlendFunc(
            GLES20.GL_ONE,
            GLES20.GL_ONE_MINUS_SRC_ALPHA
        )

        if (shaderProgram == -1) {
            shaderProgram =
                OpenGLUtil.createProgram(vertexShaderCode, fragmentShaderCode)
            // Get vertex attributes location
            positionHandle = GLES20.glGetAttribLocation(this.shaderProgram, "aPos")
            vertexBuffer = OpenGLUtil.createFloatBuffer(this.vertices)
            coordHandle = GLES20.glGetAttribLocation(this.shaderProgram, "aTexCoord")
            textureHandle = GLES20.glGetUniformLocation(this.shaderProgram, "ourTexture")
            mMVPMatrixHandle = GLES30.glGetUniformLocation(this.shaderProgram, "vMatrix")
        }
        GLES20.glUseProgram(shaderProgram)

        // Each vertex is 5 floats (xyz then uv), so both attributes use a 20-byte stride.
        val vertexStrike = 5 * 4
        GLES20.glEnableVertexAttribArray(positionHandle)
        vertexBuffer!!.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, vertexStrike, vertexBuffer)

        // The pointer is taken from the current position, so moving to float 3 starts the texture
        // coordinates after the first xyz; the position is reset to 0 on the next frame.
        vertexBuffer!!.position(3)
        GLES20.glEnableVertexAttribArray(coordHandle)
        GLES20.glVertexAttribPointer(coordHandle, 2, GLES20.GL_FLOAT, false, vertexStrike, vertexBuffer)

        // Within each window translateX rises from about 0 to about 4, because the slope is 4
        // divided by the window length. For example, 4/7700 = 0.0005194805 for 700 to 8400 ms, so
        // at 8399 ms translateX is about 4.0. Times between windows set -2 but keep the previous
        // texture. textures[5] is read, so bitMaps needs six entries.
        when{
            (time in 702..8399) ->{
                translateX = (time - 700) *0.0005194805f
                texture = textures[0]
            }
            (time in 8402..14799) ->{
                translateX = (time - 8400) *0.000625f
                texture = textures[1]
            }
            (time in 15002..23299) -> {
                translateX = (time - 15000) *0.0004819277f
                texture = textures[2]
            }
            (time in 23302..29700) -> {
                translateX = (time - 23300) *0.000625f
                texture = textures[3]
            }
            (time in 30302..37999) -> {
                translateX = (time - 30300) *0.0005194805f
                texture = textures[4]
            }
            (time in 38002..44499) -> {
                translateX = (time - 38000) *0.0006153846f
                texture = textures[5]
            }
            else -> {
                translateX = -2f
            }
        }
        

        OpenGLUtil.bindTexture(textureHandle, texture,0)

        // 变化矩阵，使其旋转一个角度
        Matrix.setIdentityM(modelMatrix, 0)
        // x = 2 - translateX, so each window carries the quad from x = 2 to x = -2, and outside
        // the windows it sits at x = 4.
        Matrix.translateM(modelMatrix, 0, 2f - translateX, 0f, 0f)
        // The rotation applies to the vertices before the translation, so angle turns the quad
        // about its own vertical axis.
        Matrix.rotateM(modelMatrix, 0, angle, 0f, 1f, 0f)
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0)
        // copyInto gives multiplyMM a separate copy of view times model, which keeps the result
        // array apart from its input.
        Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0)

        // 将最终变换矩阵传入渲染管线
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0)
        // Draw the triangle facets
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.size, GLES20.GL_UNSIGNED_SHORT, OpenGLUtil.createShortBuffer(this.indices))
        // The vertices run top right, bottom right, bottom left, top left, so a fan over 4 of them
        // covers the same quad as the indexed triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4)

        GLES20.glDisableVertexAttribArray(positionHandle)

    }

    override fun setAlpha(alpha: Float) {
    }

    override fun release() {

    }

    var vertexShaderCode =
            "attribute vec4 aPos;" +      // 位置变量的属性引用
                    "attribute vec2 aTexCoord;" +      //纹理坐标
                    "varying vec2 TexCoord;" +
                    "uniform mat4 vMatrix;" +
                    "void main() {" +
                    // gl_Position是一个特殊的变量，用来存储最终的位置
                    "  gl_Position = vMatrix*aPos;" +
                    "  TexCoord = aTexCoord;" +
                    "}"
    //片元着色器，接收纹理坐标，确定并返回颜色值
    var fragmentShaderCode =
            "precision mediump float;" +
                    "uniform sampler2D ourTexture;" +   //纹理采样器
                    "varying vec2 TexCoord;" +
                    "void main() {" +
                    "  gl_FragColor = texture2D(ourTexture, TexCoord);" +
                    "}"
    private var vertices = floatArrayOf( // positions     // texture coords
        0.5f, 0.5f, 0.0f, 1f, 0f, // top right
        0.5f, -0.8f, 0.0f, 1f, 1f, // bottom right
        -0.5f, -0.8f, 0.0f, 0f, 1f, // bottom left
        -0.5f, 0.5f, 0.0f, 0f, 0f // top left
    )
    private val indices = shortArrayOf( // note that we start from 0!
            0, 1, 2, 2, 3, 0)
    var vertexBuffer: FloatBuffer? = null
    var shaderProgram = -1
    var textureHandle = -1
    var positionHandle = -1
    var coordHandle = -1
    var texture = 0
    var translateX = -2f

    private var textures = ArrayList<Int>()

    override fun setTextureID(id: Int) {
    }

    override fun setVideoSize(videoW: Int, videoH: Int) {
    }

    /**
     * Only queues the change for the next draw; a second call before then overwrites the first.
     */
    override fun upDataTextures(bitmap: Bitmap, index: Int) {
        newIndex = index
        newBitmap = bitmap
    }

    var newIndex = -1
    var newBitmap: Bitmap? = null

    // 总变换矩阵句柄
    var mMVPMatrixHandle = -1

    // 最终变换矩阵
    private val mMVPMatrix = FloatArray(16)
    private val mTempMatrix = FloatArray(16)

    // 模型变换矩阵
    private val modelMatrix = FloatArray(16)

    //摄像机6参数矩阵
    private val viewMatrix = FloatArray(16)

    //透视投影矩阵
    private val projectionMatrix = FloatArray(16)
}
