/*
 * Account-management screen that leads to the cancellation, binding, phone and password screens
 * and labels its rows from MainToken's bound-phone and password flags. The labels are set once in
 * onCreate and refreshed when EventBus delivers a BindEvent, while a LoginEvent of type 2 closes
 * the screen. The activity registers with the default EventBus in onCreate and unregisters in
 * onDestroy so the bus drops its reference.
 */
package com.zendeza.cykj.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.account.BindActivity
import com.zendeza.cykj.activity.account.PassActivity
import com.zendeza.cykj.activity.account.PhoneActivity
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.MainToken
import com.zendeza.editor.eventbus.BindEvent
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AccountActivity : IMBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        findViewById<TextView>(R.id.tvTitle).text = "账号管理"
        EventBus.getDefault().register(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        UltimateBarX.statusBarOnly(this).fitWindow(true).color(Color.WHITE).light(true).apply()

        findViewById<TextView>(R.id.btn_cancel).setOnClickListener {
            startActivity(Intent(this, CancelActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_bind).setOnClickListener {
            startActivity(Intent(this, BindActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_accout).setOnClickListener {
            // PhoneActivity receives mode 3 when a phone is already bound and 0 otherwise; the
            // same flag decides this row's label below.
            if (MainToken.getBindPhone()) {
                PhoneActivity.openMain(
                    this,
                    3
                )
            } else {
                PhoneActivity.openMain(this, 0)
            }
        }
        findViewById<TextView>(R.id.tv_pass).setOnClickListener {
            // With a password already set this opens PassActivity in mode 1; without one it goes
            // through PhoneActivity in mode 2.
            if (MainToken.setPass) {
                PassActivity.openMain(this, 1)
            } else {
                PhoneActivity.openMain(this, 2)
            }
        }

        cPresenter = CPresenter(this)
        if (MainToken.setPass) {
            findViewById<TextView>(R.id.tv_pass).text = "修改密码"
        } else {
            findViewById<TextView>(R.id.tv_pass).text = "设置密码"
        }
        // The password row and its divider are hidden while no phone is bound, so the password
        // action can only be reached after binding.
        if (!MainToken.getBindPhone()) {
            findViewById<TextView>(R.id.tv_accout).text = "绑定手机号"
            findViewById<TextView>(R.id.tv_pass).visibility = View.GONE
            findViewById<TextView>(R.id.line_pass).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_accout).text = "更改绑定手机"
            findViewById<TextView>(R.id.tv_pass).visibility = View.VISIBLE
            findViewById<TextView>(R.id.line_pass).visibility = View.VISIBLE
        }
    }

    /**
     * Runs on the main thread because it may finish the activity; type 2 is what CancelActivity
     * posts after a successful logoff, so this screen closes along with it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        L.e("ssssss", "LoginEvent")
        if (event.type == 2) {
            finish()
        }
    }

    /**
     * Only the label that matches the event type is refreshed, read again from MainToken; row
     * visibility is left as onCreate set it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBindEvent(event: BindEvent) {
        if (event.type == "phone") {
            if (!MainToken.getBindPhone()) {
                findViewById<TextView>(R.id.tv_accout).text = "绑定手机号"
            } else {
                findViewById<TextView>(R.id.tv_accout).text = "更改绑定手机"
            }
        }
        if (event.type == "pass") {
            if (MainToken.setPass) {
                findViewById<TextView>(R.id.tv_pass).text = "修改密码"
            } else {
                findViewById<TextView>(R.id.tv_pass).text = "设置密码"
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
