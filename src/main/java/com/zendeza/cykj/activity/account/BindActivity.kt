/*
 * Shows which sign-in methods are bound to the account and lets the user bind or unbind them. Each
 * row's selected state mirrors a MainToken flag. Tapping an unbound phone row opens PhoneActivity.
 * The WeChat row either starts a WeChat login or, when already bound, asks for confirmation and
 * sends an unbind request. The screen listens on the default EventBus for BindEvent and re-reads
 * both flags, so it stays registered from onCreate until onDestroy.
 */
package com.zendeza.cykj.activity.account

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.eventbus.BindEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.WXShare
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BindActivity : IMBaseActivity() {
    /**
     * Created in onCreate and reused for every unbind confirmation; the !! calls below rely on it
     * being set before any click.
     */
    var tipDialog: TipDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind)
        findViewById<TextView>(R.id.tvTitle).text = "账号绑定"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        tipDialog = TipDialog(this)
        cPresenter = CPresenter(this)
        EventBus.getDefault().register(this)
        UltimateBarX.statusBarOnly(this).fitWindow(true).color(Color.WHITE).light(true).apply()

        findViewById<LinearLayout>(R.id.ll_phone).isSelected = MainToken.getBindPhone()
        findViewById<LinearLayout>(R.id.ll_wechat).isSelected = MainToken.getBindWechat()
        // Dimming is applied only here, so it reflects the phone flag at creation time;
        // onBindEvent updates selection but not this alpha.
        if (MainToken.getBindPhone()) findViewById<ImageView>(R.id.iv_phone).alpha = 0.3f
        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener {
            if (!MainToken.getBindPhone())
                PhoneActivity.openMain(this, 0)

        }
        findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener {
            if (MainToken.getBindWechat()) {
                tipDialog!!.show()
                tipDialog!!.setContext("是否要解除微信绑定？")
                tipDialog!!.setColseClick("取消") {
                    tipDialog!!.dismiss()
                }
                tipDialog!!.setGoClick("解除绑定"){
                    // The dialog is dismissed right after the request is sent, not when it
                    // answers. On code 0 the local flag is cleared and the row is re-read from it;
                    // any other code only shows the server message.
                    cPresenter!!.cancel_account("wechat", object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            ToastUtils.show(bean.msg)
                            if (bean.code == 0) {
                                MainToken.setBindWechat(false)
                                findViewById<LinearLayout>(R.id.ll_wechat).isSelected = MainToken.getBindWechat()
                            }
                        }

                        override fun error() {

                        }

                    })
                    tipDialog!!.dismiss()
                }
            } else
                WXShare.getInstance(this).loginWX()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBindEvent(event: BindEvent) {
        findViewById<LinearLayout>(R.id.ll_phone).isSelected = MainToken.getBindPhone()
        findViewById<LinearLayout>(R.id.ll_wechat).isSelected = MainToken.getBindWechat()
    }


    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
