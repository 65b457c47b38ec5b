/*
 * Account-cancellation screen showing the user's avatar and nickname, with a button that asks for
 * confirmation in a TipDialog before calling cPresenter.logoff. On success it clears the local
 * session, broadcasts LoginEvent(2) so listening screens such as the account screen close, and
 * finishes.
 */
package com.zendeza.cykj.activity

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.BaseBean
import com.zendeza.editor.MainToken
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.ImgLoader
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import org.greenrobot.eventbus.EventBus

class CancelActivity : IMBaseActivity() {
    /**
     * Created once in onCreate and given its text and both buttons again on every button press.
     */
    var dialog: TipDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel)
        findViewById<TextView>(R.id.tvTitle).text = "账号注销"
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        UltimateBarX.statusBarOnly(this).fitWindow(true).color(Color.WHITE).light(true).apply()
        cPresenter = CPresenter(this)
        ImgLoader.displayAvatar(this, MainToken.avatar, findViewById(R.id.iv_face))
        findViewById<TextView>(R.id.tv_name).text = MainToken.nickname
        dialog = TipDialog(this)
        findViewById<TextView>(R.id.btn).setOnClickListener {
            dialog!!.show()
            dialog!!.setContext("注销将会禁用账号并强制退出，且不可恢复，确认吗？")
            dialog!!.setGoClick("确定") {
                cPresenter!!.logoff(object : BaseView<BaseBean> {
                    override fun result(bean: BaseBean) {
                        // The server message is shown for every response; only code 0 dismisses
                        // the dialog, logs out locally and closes the screen, so a non-zero code
                        // leaves the dialog open for another try.
                        ToastUtils.show(bean.msg)
                        if (bean.code == 0) {
                            dialog!!.dismiss()
                            MainToken.logout()
                            EventBus.getDefault().post(LoginEvent(2))
                            finish()
                        }
                    }

                    // Request failures are ignored here, and the dialog stays showing.
                    override fun error() {

                    }
                })
            }
            dialog!!.setColseClick(
                "取消"
            ) {
                dialog!!.dismiss()
            }
        }


    }

}
