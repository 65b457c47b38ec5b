/*
 * Lets a user reset a password by phone. The get_sms button asks CPresenter to send a verification
 * SMS, and confirm_btn posts the phone, code and new password through postForget. cPresenter is
 * created in onCreate before any click listener can run. The activity's loginView object receives
 * the reset result and closes the screen when the server code is 0. A successful SMS send starts a
 * countdown that keeps get_sms unclickable until it ends.
 */
package com.zendeza.cykj.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.utli.CountDown
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.bean.UserBean
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.EToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

class ForgetActivity : IMBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget)
        UltimateBarX.statusBarOnly(this@ForgetActivity).fitWindow(true).color(Color.WHITE)
            .light(true).apply()
        cPresenter = CPresenter(this)
        findViewById<TextView>(R.id.tvTitle).text = "忘记密码"
        // Sizes the spacer view to the status bar height kept in App.statusbar.
        findViewById<View>(R.id.view).layoutParams.height = App.statusbar
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        // Puts the button in its selected state from the start, so selected-state styling shows
        // whatever the input.
        findViewById<Button>(R.id.confirm_btn).isSelected = true
        findViewById<TextView>(R.id.get_sms).setOnClickListener {
            getSms()
        }

        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            val phone = findViewById<EditText>(R.id.et_phone).text.toString()
            val code = findViewById<EditText>(R.id.et_code).text.toString()
            val newPass = findViewById<EditText>(R.id.et_pass).text.toString()
            val confirmPass = findViewById<EditText>(R.id.et_pass2).text.toString()
            // The only local check before submitting is that both password fields match; two empty
            // fields pass it, because empty strings are equal.
            if (newPass != confirmPass) {
                EToastUtils.show("两次输入的密码不一致")
                return@setOnClickListener
            }
            // Hides the keyboard before the request goes out; the result arrives in loginView.
            inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
            cPresenter!!.postForget(phone, code, newPass, loginView)
        }

    }

    private fun getSms() {
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        // Only an empty phone number is refused here; no format check is made.
        if (phone == "") {
            EToastUtils.show("请输入手机号")
            return
        }
        cPresenter!!.sendForgetSMS(phone, object : BaseView<BaseBean> {
            override fun result(bean: BaseBean) {
                EToastUtils.show(bean.msg)
                // The server message is shown either way, but only code 0 starts the countdown, so
                // a failed send leaves get_sms clickable for another try.
                if (bean.code == 0) {
                    keepTime()
                }
            }

            // Errors are ignored: no toast is shown and no countdown starts.
            override fun error() {}
        })
    }


    fun keepTime(){
        // Disables get_sms at once. Each tick then relabels it with the seconds left, and on
        // completion it is re-enabled as a resend link. The null checks skip an update if the view
        // can't be found.
        findViewById<TextView>(R.id.get_sms).isClickable = false
        CountDown(60, 1, object : CountDown.CountDownCallback {
            override fun ongoingCallback(time: Long) {
                if (findViewById<TextView>(R.id.get_sms) != null){
                    findViewById<TextView>(R.id.get_sms).text = "$time 秒后重新发送"
                    findViewById<TextView>(R.id.get_sms).isClickable = false
                }
            }

            override fun onFinish() {
                if (findViewById<TextView>(R.id.get_sms) != null){
                    findViewById<TextView>(R.id.get_sms).text = "重新发送"
                    findViewById<TextView>(R.id.get_sms).isClickable = true
                }
            }
        }).start()
    }


    var loginView: BaseView<UserBean> = object : BaseView<UserBean> {
        override fun result(bean: UserBean) {
            EToastUtils.show(bean.msg)
            // Code 0 means the reset succeeded and the screen closes; any other code leaves it
            // open with the server's message shown.
            if (bean.code == 0) {
                finish()
            }
        }

        override fun error() {}
    }

}
