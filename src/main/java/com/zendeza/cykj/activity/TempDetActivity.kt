/*
 * Shows the item_temp_det layout under a transparent status bar with light-coloured icons, then
 * asks a CPresenter for one template's details through the BaseView callback interface. Jzvd
 * playback follows the lifecycle: every video is released in onPause, and playback resumes in
 * onResume.
 */
package com.zendeza.cykj.activity

import android.os.Bundle
import cn.jzvd.Jzvd
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.TemplateBean3
import com.zendeza.editor.http.CPresenter
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

class TempDetActivity: IMBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.item_temp_det)
        UltimateBarX
            .statusBar(this) //  状态栏
            .transparent()
            .fitWindow(false) // 设置是否应用系统窗口的属性（fitsSystemWindows），如果设置为 true，会在视图的顶部添加一个刚好相当于状态栏高度的 padding
            .light(true) // 设置状态栏的图标和字体的颜色
            .apply()

        // cPresenter is not declared in this class, so it comes from IMBaseActivity; it must be
        // set here before the request below uses it.
        cPresenter = CPresenter(this)
        cPresenter?.getTmpDataDet("k48oELMl", object : BaseView<TemplateBean3> {
            override fun result(bean: TemplateBean3) {
            }

            override fun error() {
            }

        })
    }

    override fun onPause() {
        // Every Jzvd player is released as the screen leaves the foreground, so no video keeps
        // playing behind another activity.
        Jzvd.releaseAllVideos()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        Jzvd.goOnPlayOnResume()
    }
}
