/*
 * Shows the About screen: a title, the installed version name, and an update row whose state comes
 * from the version JSON held in MainToken.verData. That JSON is parsed into UpVerBean, and its
 * data.tag is compared with MainToken.versionCode to choose between an update prompt and a
 * disabled up-to-date label. The row's final click handler hands the update check to XUpdate using
 * HttpAPI.upgrade_info.
 */
package com.zendeza.cykj.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.UpVerBean
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.L
import com.google.gson.Gson
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.entity.UpdateEntity

class AboutActivity : IMBaseActivity() {

    companion object {
        private const val POSITION = "AboutActivity"
        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a non-Activity Context such
         * as the application.
         */
        fun openMain(context: Context) {
            context.startActivity(Intent(context, AboutActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tvTitle).text = "关于"
        cPresenter = CPresenter(this)

        // Sizes the placeholder view to App.statusbar so the content starts below the status bar.
        findViewById<View>(R.id.view).layoutParams.height = App.statusbar

        findViewById<TextView>(R.id.tv_ver).text = "版本号：${MainToken.versionName}"

        L.eJson("发现新版", MainToken.verData!!)
        // verData is dereferenced with !!, so null throws; an empty string skips the whole check,
        // and the row keeps its layout text and stays enabled.
        if (MainToken.verData!!.isNotEmpty()) {
            var bean = Gson().fromJson(MainToken.verData!!, UpVerBean::class.java);
            // versionCode is a string parsed with toInt, so non-numeric text throws; for example,
            // tag 12 against "11" shows the update prompt, while tag 11 falls to the up-to-date
            // branch.
            if (bean.data.tag > MainToken.versionCode!!.toInt()) {
                findViewById<TextView>(R.id.tv_updata).text = "发现新版，点击更新"
                var upVerData = bean.data
                findViewById<TextView>(R.id.tv_updata).setOnClickListener {
                    UpdateEntity()
                        .setHasUpdate(upVerData.tag > MainToken.versionCode!!.toInt())
                        .setIsIgnorable(upVerData.is_force == "0")
                        .setForce(upVerData.is_force == "1")
                        .setVersionCode(upVerData.tag)
                        .setVersionName(upVerData.version)
                        .setUpdateContent(upVerData.description)
                        .setDownloadUrl(upVerData.path)
                        .setSize(upVerData.file_size.toLong())
                        .setMd5(upVerData.file_md5)
                }
            } else {
                findViewById<TextView>(R.id.tv_updata).text = "已是最新版本"
                // A disabled view gets no taps, so the XUpdate handler below cannot fire on this
                // branch.
                findViewById<TextView>(R.id.tv_updata).isEnabled = false
            }
        }

        // Registered after the version branch, so this is the handler the row keeps; it checks
        // HttpAPI.upgrade_info with background download allowed.
        findViewById<TextView>(R.id.tv_updata).setOnClickListener {
            XUpdate.newBuild(this)
                .updateUrl(HttpAPI.upgrade_info)
                .supportBackgroundUpdate(true)
                .update();
        }

    }
}
