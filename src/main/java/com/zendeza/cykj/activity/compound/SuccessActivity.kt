/*
 * Shows a result screen for an image given by URL. openMain packs a share URL and a path into the
 * intent, and onCreate reads them back. onCreate then sizes a top spacer to the status-bar height
 * and loads the image into iv_show. The back and success buttons close the screen, and each share
 * row shows the same toast.
 */
package com.zendeza.cykj.activity.compound

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.ImgLoader

class SuccessActivity : IMBaseActivity() {

    var share_url=""
    var Path=""
    companion object {
        private const val POSITION = "SuccessActivity"

        /**
         * The URL goes under POSITION and the path under POSITION + 1, that is "SuccessActivity1";
         * onCreate must read the same two keys. FLAG_ACTIVITY_NEW_TASK lets a context that is not
         * an Activity start this screen.
         */
        fun openMain(context: Context, share_url: String,Path: String) {
            val intent = Intent(context, SuccessActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(POSITION, share_url)
            intent.putExtra(POSITION + 1, Path)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_success)

        // A missing extra comes back as null, and toString turns it into the text "null" rather
        // than an empty string, so ImgLoader would receive "null" as the URL.
        share_url=intent.getStringExtra(POSITION).toString()
        Path=intent.getStringExtra(POSITION+1).toString()
        // Looks up the platform's status_bar_height dimen by name. If it is not found the id is 0
        // and App.statusbar keeps whatever value it held before, which the spacer then uses.
        val resourceId: Int = applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")

        if (resourceId > 0) {
            App.statusbar = applicationContext.resources.getDimensionPixelSize(resourceId)
        }
        findViewById<View>(R.id.view_top).layoutParams.height=App.statusbar
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.iv_success).setOnClickListener {

            finish()
        }

        ImgLoader.display(this,share_url,findViewById<ImageView>(R.id.iv_show))
        findViewById<LinearLayout>(R.id.ll_qq).setOnClickListener {
            EToastUtils.show("系统开发中")
        }
        findViewById<LinearLayout>(R.id.ll_kj).setOnClickListener {
            EToastUtils.show("系统开发中")
        }
        findViewById<LinearLayout>(R.id.weixin).setOnClickListener {
            EToastUtils.show("系统开发中")
        }
        findViewById<LinearLayout>(R.id.pen).setOnClickListener {
            EToastUtils.show("系统开发中")
        }
        findViewById<LinearLayout>(R.id.ll_copy).setOnClickListener {
            EToastUtils.show("系统开发中")
        }
        findViewById<ImageView>(R.id.iv_show).setOnClickListener {

        }
    }

}
