/*
 * Draws one bitmap as a full quad, placed in a viewport taken from a TempData.Matter, and animates
 * it inside that matter's time window. setTextureID must give a texture before draw does anything,
 * and setWorldSize fills the projection and view matrices that doDraw reuses on each frame. Each
 * draw call builds the GL program on its first run, binds unit 0, uploads the current bitmap and
 * then sets the viewport, model matrix and fade uniform from the elapsed time. upDataTextures
 * swaps in a new bitmap, which the next draw uploads.
 */
package com.example.cj.videoeditor.temp.y2210

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLUtils
import android.opengl.Matrix
import android.util.Log
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.utlis.CodeUtils
import com.example.cj.videoeditor.drawer.IDrawer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Shou2Drawer(var mMatter: TempData.Matter,
                  private var mBitmap: Bitmap,
                  private var heartBit: Bitmap,
                  private var layer: java.util.ArrayList<Int>): IDrawer {



  /**
   * Quad corners in strip order (top-left, bottom-left, top-right, bottom-right), so
   * GL_TRIANGLE_STRIP with 4 vertices covers the whole square.
   */
  private val mVertexCoors = floatArrayOf(
    -1f, 1f,
    -1f, -1f,
    1f, 1f,
    1f, -1f
  )
  /**
   * The t coordinate is 0 at the top vertices, which matches bitmap rows being stored top-first,
   * so the image shows upright.
   */
  private val mTextureCoors = floatArrayOf(
    0f,0f,
    0f, 1f,
    1f, 0f,
    1f, 1f
  )

  private var mVertexBuffer: FloatBuffer? = null
  private var mTextureBuffer: FloatBuffer? = null
  private var mTextureId = -1

  private var mProgram = -1
  private var mVertexPosHandler = -1
  private var mTexturePosHandler = -1
  private var mTextureHandler = -1

  private val projectionMatrix = FloatArray(16)
  private val viewMatrix = FloatArray(16)
  private val modelMatrix = FloatArray(16)
  private val mMVPMatrix = FloatArray(16)
  private val mTempMatrix = FloatArray(16)
  var worldW = 0
  var worldH = 0
  var scale = 1f
  var angle = 60f
  var translateY = 0f
  /**
   * Fills the client-side vertex arrays at construction, with no GL context needed.
   */
  init {
    initPos()
  }

  var mMVPMatrixHandle = -1
  var mInAlphaHandle = -1
  private fun initPos() {
    // glVertexAttribPointer with a Java buffer reads native memory, so the buffers are direct and
    // in native byte order, 4 bytes per float.
    var bb = ByteBuffer.allocateDirect(mVertexCoors.size * 4)
    bb.order(ByteOrder.nativeOrder())
    mVertexBuffer = bb.asFloatBuffer()
    mVertexBuffer!!.put(mVertexCoors)
    mVertexBuffer!!.position(0)
    bb = ByteBuffer.allocateDirect(mTextureCoors.size * 4)
    bb.order(ByteOrder.nativeOrder())
    mTextureBuffer = bb.asFloatBuffer()
    mTextureBuffer!!.put(mTextureCoors)
    mTextureBuffer!!.position(0)
  }

  /**
   * The aspect ratio sets the frustum's horizontal extent; for a 720x1280 world, ratio = 0.5625.
   * mMVPMatrix ends up as projection times view, and doDraw rebuilds it with the model matrix on
   * each frame.
   */
  override fun setWorldSize(worldW: Int, worldH: Int) {
    this.worldW = worldW
    this.worldH = worldH
    val ratio: Float = worldW / worldH.toFloat()
    Matrix.frustumM(projectionMatrix, 0, -ratio, ratio, -0.56f, 0.56f, 5.7f, 20f)
    Matrix.setLookAtM(viewMatrix, 0, -0f, 0.08f, 10f, 0f, 0f, 0f, 0f,
      1.0f, 0.0f)
    Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
    // This goes to whatever program is current, so it only affects this drawer once createGLPrg
    // has run.
    GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
      mMVPMatrix, 0)
  }

  override fun setVideoSize(videoW: Int, videoH: Int) {
  }

  override fun setTextureID(id: Int, index: Int) {
    mTextureId = id
  }

  /**
   * The bitmap made by CodeUtils.bitBg from the given bitmap, heartBit and layer replaces mBitmap
   * and is uploaded on the next draw.
   */
  override fun upDataTextures(bitmap: Bitmap, index: Int) {
    this.mBitmap = CodeUtils.bitBg(bitmap, heartBit, layer)
  }

  override fun setAlpha(alpha: Float) {
  }

  /**
   * Nothing is drawn until setTextureID has replaced the -1 sentinel. The order matters: the
   * program must be in use before the uniforms are set, and the texture must be bound before
   * texImage2D.
   */
  override fun draw(time: Long) {
    if (mTextureId != -1) {
      createGLPrg()
      activateTexture()
      bindBitmapToTexture()
      doDraw(time)
    }
  }

  var a=80f
  var rotateM = 0f
    private fun createGLPrg() {
      // The program is built lazily so that it is created on the GL thread with a current context;
      // the handles are cached for later frames.
      if (mProgram == -1) {
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader())
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader())
        //创建一个OpenGLES program
        mProgram = GLES20.glCreateProgram()
        //将顶点着色器加入到程序
        GLES20.glAttachShader(mProgram, vertexShader)
        //将片元着色器加入到程序中
        GLES20.glAttachShader(mProgram, fragmentShader)
        //连接到着色器程序
        GLES20.glLinkProgram(mProgram)
        // Once linked, the program keeps what it needs, so the shader objects are only flagged for
        // deletion.
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        mVertexPosHandler = GLES20.glGetAttribLocation(mProgram, "aPosition")
        mTexturePosHandler = GLES20.glGetAttribLocation(mProgram, "aCoordinate")
        mTextureHandler = GLES20.glGetUniformLocation(mProgram, "vTexture")
        mMVPMatrixHandle = GLES30.glGetUniformLocation(mProgram, "vMatrix")
        mInAlphaHandle = GLES30.glGetUniformLocation(mProgram, "progress")
      }
      GLES20.glUseProgram(mProgram)
    }
  private fun activateTexture() {
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId)
    GLES20.glUniform1i(mTextureHandler, 0)
    GLES20.glEnable(GLES20.GL_BLEND)
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
    //设置纹理过滤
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
    //控制环绕方式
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

  /**
   * The bitmap is uploaded again on every frame, so pixels from upDataTextures appear at once. A
   * recycled bitmap leaves the texture as it was.
   */
  private fun bindBitmapToTexture() {
    try {
      if(!mBitmap.isRecycled) {
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0)
      }
    }catch (e:Exception){
        Log.e("Shou2Drawer", "texImage2D failed", e)
    }
  }

  var sTime = 400f
    private fun doDraw(time: Long) {

      // Matter geometry is scaled from a 720x1280 layout space to the world size. For example, on
      // a 1080-wide world, x = 100 maps to 150.
      if (time >= mMatter.time_start && time < mMatter.time_end) {
        val width = (mMatter.w * worldW/720)
        val height = (mMatter.h * worldH/1280)
        val x = (mMatter.x * worldW/720)
        val y = (mMatter.y * worldH/1280)
        var Rt =  (time-mMatter.time_start)
        // In the first 1400 time units, fade and scale grow together. For example, Rt = 700 gives
        // angle = scale = 0.5.
        if(Rt<=1400L){
          angle= Rt/ 1400f
          scale = angle
          rotateM = 0f
        }else if(Rt<=2400L){
          angle = 1f
          scale = 1f
          // This spins about y from 0 to -180 degrees over 1000 units; Rt = 1900 gives -90.
          rotateM =  (time-mMatter.time_start-1400)*-180f/1000f
        }else{
            angle = 1f
            scale = 1f
            // This holds at 180 degrees, which is the same orientation as the -180 reached at the
            // end of the spin.
            rotateM = 180f
        }
        GLES20.glViewport(x, y, width, height)
      }else{
        angle = 1f
        scale = 1f
        rotateM = 0f
        // A zero-size viewport makes the draw below cover no pixels outside the time window.
        GLES20.glViewport(0,0, 0, 0)
      }
      //启用顶点的句柄
      GLES20.glEnableVertexAttribArray(mVertexPosHandler)
      GLES20.glEnableVertexAttribArray(mTexturePosHandler)
      //设置着色器参数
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
      //开始绘制

      Matrix.setIdentityM(modelMatrix, 0)

      // Android's Matrix calls post-multiply, so vertices are rotated first, then scaled, then
      // translated.
      Matrix.translateM(modelMatrix, 0, 0f, translateY, 0f);
      Matrix.scaleM(modelMatrix, 0, scale, scale, 0f)   // 缩放
      Matrix.rotateM(modelMatrix, 0, rotateM, 0f, 0.1f, 0f);  // 自转

      Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);

      // The copy into mTempMatrix keeps the input separate from the result array, because
      // multiplyMM is not meant to write over its own input.
      Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix.copyInto(mTempMatrix), 0);
      // angle is passed as "progress", which the fragment shader multiplies into all four channels
      // to fade the quad.
      GLES20.glUniform1f(mInAlphaHandle, angle);

      GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false,
        mMVPMatrix, 0);

      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  override fun release() {
    GLES20.glDisableVertexAttribArray(mVertexPosHandler)
    GLES20.glDisableVertexAttribArray(mTexturePosHandler)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    // This deletes the texture id handed in through setTextureID.
    GLES20.glDeleteTextures(1, intArrayOf(mTextureId), 0)
    GLES20.glDeleteProgram(mProgram)
    GLES20.glDisable(GLES20.GL_BLEND)
  }

  private fun loadShader(type: Int, shaderCode: String): Int {

    //根据type创建顶点着色器或者片元着色器
    val shader = GLES20.glCreateShader(type)
    //将资源加入到着色器中，并编译
    GLES20.glShaderSource(shader, shaderCode)
    GLES20.glCompileShader(shader)
    return shader
  }

  private fun getFragmentShader(): String {
    // The color and alpha are all scaled by progress, so 0 gives fully transparent black and 1
    // gives the texel unchanged.
    return "precision highp float;\n" +
        "varying vec2 vCoordinate;\n" +
        "uniform sampler2D vTexture;\n" +
        "uniform float progress ;\n" +
        "\n" +
        "void main(){\n" +
        "    \n" +
        "  vec4  rgbColor=  texture2D(vTexture, vCoordinate);\n" +
        "    gl_FragColor = vec4(progress*rgbColor.r,progress* rgbColor.g,progress* rgbColor.b,  progress*rgbColor.a);\n" +
        "\n" +
        "}"
  }

  private fun getVertexShader(): String {
    // aPosition is declared vec3 but is fed 2 components per vertex, so z takes the default of 0.
    return "attribute vec3 aPosition;attribute vec2 aCoordinate;varying vec2 vCoordinate;uniform mat4 vMatrix;" +
        "void main() {" +
        "  gl_Position =  vMatrix*vec4(aPosition, 1.0);" +
        "  vCoordinate = aCoordinate;" +
        "}"
  }
}
