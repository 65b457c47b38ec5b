/*
 * Sets up a GLSurfaceView for OpenGL ES 2.0 rendering.
 */
package com.zendeza.cykj.activity

import android.opengl.GLSurfaceView
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zendeza.cykj.R
import com.example.cj.videoeditor.utils.OpenGLUtil

class GLActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glactivity)

        OpenGLUtil.getImageFromAssetsFile("images/心形.png")

        // Asks for 8 bits each of red, green, blue and alpha, with no depth or stencil buffer.
        findViewById<GLSurfaceView>(R.id.glSurfaceView).setEGLConfigChooser(8, 8, 8, 8, 0, 0)
        findViewById<GLSurfaceView>(R.id.glSurfaceView).setEGLContextClientVersion(2)

    }

}
