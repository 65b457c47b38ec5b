/*
 * Runs a phone-plus-SMS-code screen in one of two modes chosen by the option extra. Mode 0 signs
 * in with the code through postLoginCode. Mode 1 sends the phone, code and a passed-in openId
 * through postLoginWechat, and hides the bottom bar. getSms validates the number and requests a
 * code, and it starts a countdown on the send label once the server answers with code 0. A single
 * TextWatcher on both fields keeps the send and confirm states current and submits automatically
 * once the code is six characters long. The confirm button, the watcher and getResultWithToken all
 * end in loginView, which stores the token, sets EasyHttp common headers and posts LoginEvent(1)
 * so the open login screens finish.
 */
package com.zendeza.cykj.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.utli.CountDown
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.UserBean
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.StringUtils
import com.zendeza.editor.utlis.WXShare
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.model.HttpHeaders
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginCodeActivity : IMBaseActivity() {
    /**
     * Mode read from the POSITION extra in onCreate. It is 0 when the extra is absent, and only 0
     * and 1 lead to a request in goLogin.
     */
    var option = 0
    /**
     * Filled only in mode 1 and sent with postLoginWechat; it stays empty in mode 0.
     */
    var openId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_code)
        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .color(Color.WHITE)
            .light(true)
            .apply()
        option = intent.getIntExtra(POSITION, 0)
        EventBus.getDefault().register(this)
        findViewById<View>(R.id.view).layoutParams.height = App.statusbar
        cPresenter = CPresenter(this)
        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .color(Color.WHITE)
            .light(true)
            .apply()

        if (option == 0) {
            findViewById<TextView>(R.id.tvTitle).setText("验证码登录")
        }
        if (option == 1) {
            // Mode 1 requires the openId extra under POSITION + "1". The non-null assertion throws
            // if it is missing; openMain always supplies it.
            openId = intent.getStringExtra(POSITION + "1")!!
            findViewById<TextView>(R.id.tvTitle).setText("绑定手机号")
            findViewById<LinearLayout>(R.id.ll_bottom).visibility = View.GONE
        }
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_agree).isSelected = true



        findViewById<TextView>(R.id.get_sms).setOnClickListener {
            getSms()
        }

        findViewById<TextView>(R.id.login_code).setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)

        }
        // One shared watcher serves both fields, so editing either field re-evaluates both the
        // confirm button and the send label.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.et_code).addTextChangedListener(textChange)

        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            goLogin()
        }

        findViewById<ImageView>(R.id.iv_wechat).setOnClickListener {
            WXShare.getInstance(this).loginWX()
        }
        findViewById<TextView>(R.id.tv_yonghu).setOnClickListener {
            WebActivity.openMain(this,"用户协议",HttpAPI.YONGHU)
        }
        findViewById<TextView>(R.id.tv_yinsi).setOnClickListener {
            WebActivity.openMain(this,"隐私政策",HttpAPI.YINSI)
        }
    }

    /**
     * Validation order is empty number, then format, each stopping with a toast. The countdown
     * starts only after a code-0 reply, so a rejected request leaves the send label clickable for
     * another try.
     */
    private fun getSms() {
        val phone =
            findViewById<EditText>(R.id.et_phone).text.toString()
        if (phone.equals("")) {
            EToastUtils.show("请输入手机号")
            return
        }
        if (!StringUtils.isMobile(
                findViewById<EditText>(R.id
                    .et_phone).text.toString()
            )
        ) {
            EToastUtils.show("手机号输入错误")
            return
        }
        cPresenter!!.sendSMS(phone, object : BaseView<BaseBean> {
            override fun result(bean: BaseBean) {
                EToastUtils.show(bean.msg)
                if (bean.code == 0) {
                    keepTime()
                }
            }

            override fun error() {

            }

        })
    }

    /**
     * Only the phone is validated; the code field is passed on as typed. The mode picks the
     * endpoint, a mode other than 0 or 1 sends nothing, and both calls share loginView so success
     * is handled identically.
     */
    fun goLogin() {
        val phone =
            findViewById<EditText>(R.id.et_phone).text.toString()
        val code =
            findViewById<EditText>(R.id.et_code).text.toString()
        if (phone.equals("")) {
            EToastUtils.show("请输入手机号")
            return
        }
        if (!StringUtils.isMobile(
                findViewById<EditText>(R.id
                    .et_phone).text.toString()
            )
        ) {
            EToastUtils.show("手机号输入错误")
            return
        }
        inputManager!!.hideSoftInputFromWindow(
            window.decorView.windowToken,
            0
        )
        if (option == 0) {
            cPresenter!!.postLoginCode(phone, code, loginView)
        }
        if (option == 1) {
            cPresenter!!.postLoginWechat(phone, code, openId, loginView)
        }
    }

    /**
     * Runs on every keystroke in either field. When the number passes isMobile and the code has
     * exactly 6 characters, the button is selected and goLogin runs at once; for example, typing
     * the sixth digit submits without a tap, and deleting back to 5 deselects the button. Any
     * later edit that keeps both conditions true submits again. The send label's selected flag
     * follows phone validity alone.
     */
    var textChange: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int,
        ) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Only evaluates when both fields are found in the current layout.
            if (findViewById<EditText>(R.id.et_phone) != null && findViewById<EditText>(R.id
                    .et_code) != null
            ) {
                if (StringUtils.isMobile(
                        findViewById<EditText>(
                            R.id
                                .et_phone
                        ).text.toString()
                    ) && findViewById<EditText>(R.id.et_code).text.length == 6
                ) {
                    //可用
                    findViewById<Button>(R.id.confirm_btn).isSelected = true
                    goLogin()
                } else {
                    findViewById<Button>(R.id.confirm_btn).isSelected = false
                }
                if (StringUtils.isMobile(
                        findViewById<EditText>(
                            R.id
                                .et_phone
                        ).text.toString()
                    )
                ) {
                    findViewById<TextView>(R.id.get_sms).isSelected = true
                } else {
                    findViewById<TextView>(R.id.get_sms).isSelected = false
                }
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }
    /**
     * Unlike the password screen, the server message is shown only on failure. On code 0 a new
     * HttpHeaders gets the JSON content type and the token as Authorization, and is handed to
     * EasyHttp as common headers before LoginEvent(1) is posted and the screen finishes.
     */
    var loginView: BaseView<UserBean> = object : BaseView<UserBean> {
        override fun result(bean: UserBean) {
            if (bean.code == 0) {
                MainToken.token = bean.data.token
                val headers = HttpHeaders()
                headers.put("Content-Type", "application/json")
                headers.put("Authorization", MainToken.token)
                EasyHttp.getInstance().addCommonHeaders(headers)
                if (MainToken.token!!.length > 0) {
                    headers.put("Authorization", MainToken.token)
                }
                EventBus.getDefault().post(LoginEvent(1))
                finish()
            } else {
                EToastUtils.show(bean.msg)
            }
        }

        override fun error() {
        }

    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Finishes on type 1, so a success from this screen or any other login screen closes this
     * instance too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onLoginEvent(event: LoginEvent) {
        if (event.type == 1) {
            finish()
        }
    }


    companion object {
        /**
         * Key for the mode extra; POSITION + "1" is the key for openId, and onCreate reads both
         * under the same names.
         */
        val POSITION = "LoginCodeActivity"
        public fun openMain(context: Context, openId: String, option: Int) {
            val intent = Intent(context, LoginCodeActivity::class.java)
            intent.putExtra(POSITION + "1", openId)
            intent.putExtra(POSITION, option)
            // FLAG_ACTIVITY_NEW_TASK lets openMain start the screen from a Context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)


        }
    }

    /**
     * Disables the send label and starts a CountDown built with 60 and 1. Each tick writes the
     * remaining time into the label and keeps it unclickable. When it finishes, the label's text
     * is restored and it becomes clickable again. Both callbacks check that the label is still
     * found before touching it.
     */
    fun keepTime() {
        findViewById<TextView>(R.id.get_sms).setClickable(false)

        CountDown(
            60, 1,
            object : CountDown.CountDownCallback {
                override fun ongoingCallback(time: Long) {
                    if (findViewById<TextView>(R.id.get_sms) != null) {
                        findViewById<TextView>(R.id.get_sms).setText("$time 秒后重新发送")
                        findViewById<TextView>(R.id.get_sms)
                            .setClickable(false)
                    }

                }

                override fun onFinish() {
                    if (findViewById<TextView>(R.id.get_sms) != null) {
                        findViewById<TextView>(R.id.get_sms).setText("重新发送")
                        findViewById<TextView>(R.id.get_sms).setClickable(true)
                    }
                }
            }
        ).start()
    }

    /**
     * Overrides the base-class hook that receives a token. It first closes the
     * mPhoneNumberAuthHelper login page, then exchanges the token through aliLogin, reusing
     * loginView so success follows the same path as the other logins.
     */
    override fun getResultWithToken(token: String) {
        mPhoneNumberAuthHelper!!.quitLoginPage()
        cPresenter!!.aliLogin(token, loginView)
    }

}
