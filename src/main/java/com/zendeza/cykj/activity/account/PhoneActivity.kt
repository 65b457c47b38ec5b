/*
 * One screen drives several SMS-verified phone flows, chosen by an integer mode passed through
 * openMain. onCreate sets labels and the phone field for that mode, then wires the get-code button
 * to one of three presenter requests and the confirm button to one of four. A successful code
 * request starts a countdown through keepTime, and the shared TextWatcher toggles the buttons'
 * selected look. The activity is registered with EventBus from onCreate until onDestroy, and a
 * "pass" or "phone" BindEvent closes it, so a chain of these screens can close together.
 */
package com.zendeza.cykj.activity.account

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
import android.widget.TextView

import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.utli.CountDown
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.eventbus.BindEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.StringUtils
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhoneActivity : IMBaseActivity() {

    /**
     * Reused across clicks: each confirm overwrites the "type", "phone" and "code" keys, so it
     * holds only the latest values. Only mode 0 sends it; the other modes pass fields one by one.
     */
    var params = HashMap<String, String>()
    /**
     * Mode read from the intent extra, 0 to 4 as listed in openMain's doc. Any other value keeps
     * the layout's default text, makes confirm do nothing, and sends the get-code click to the
     * sendSMS branch.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_phone)
        // With no extra present, the screen falls back to mode 0.
        type = getIntent().getIntExtra(POSITION, 0)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        // Registering here, before any request, means a BindEvent posted by this screen or by one
        // it opens will reach onBindEvent.
        EventBus.getDefault().register(this)
        UltimateBarX.statusBarOnly(this).fitWindow(true).color(Color.WHITE).light(true).apply()
        // Modes 1 to 3 fill the phone from MainToken.phone and lock the field. Mode 4 leaves it
        // empty with a new-number hint.
        when (type) {
            0 -> {
                findViewById<TextView>(R.id.tvTitle).setText("绑定手机")
                findViewById<TextView>(R.id.tv_tip).setText("为了您的账号安全请先绑定手机号")
            }

            1 -> {
                findViewById<TextView>(R.id.tvTitle).setText("安全验证")
                findViewById<TextView>(R.id.tv_tip).setText("为了您的账号安全请先验证手机号")
                findViewById<Button>(R.id.confirm_btn).setText("确定")
                findViewById<EditText>(R.id.et_phone).setText(MainToken.phone)
                findViewById<EditText>(R.id.et_phone).setFocusableInTouchMode(false)
                findViewById<EditText>(R.id.et_phone).setClickable(false)
                // The watcher is only attached after this block, so the prefilled number never
                // triggers it. That is why get_sms is marked selected by hand in modes 1 to 3.
                findViewById<TextView>(R.id.get_sms).setSelected(true)
            }

            2 -> {
                findViewById<TextView>(R.id.tvTitle).setText("设置密码")
                findViewById<EditText>(R.id.et_phone).setText(MainToken.phone)
                findViewById<EditText>(R.id.et_phone).setFocusableInTouchMode(false)
                findViewById<EditText>(R.id.et_phone).setClickable(false)
                findViewById<TextView>(R.id.get_sms).setSelected(true)
                findViewById<TextView>(R.id.tv_tip).setVisibility(View.INVISIBLE)
                findViewById<Button>(R.id.confirm_btn).setText("确定")

            }

            3 -> {
                findViewById<TextView>(R.id.tvTitle).setText("更改绑定手机")
                findViewById<TextView>(R.id.tv_tip).setVisibility(View.INVISIBLE)
                findViewById<Button>(R.id.confirm_btn).setText("确定")
                findViewById<EditText>(R.id.et_phone).setText(MainToken.phone)
                findViewById<EditText>(R.id.et_phone).setFocusableInTouchMode(false)
                findViewById<EditText>(R.id.et_phone).setClickable(false)
                findViewById<TextView>(R.id.get_sms).setSelected(true)
            }

            4 -> {
                findViewById<TextView>(R.id.tvTitle).setText("更改绑定手机")
                findViewById<TextView>(R.id.tv_tip).setVisibility(View.INVISIBLE)
                findViewById<Button>(R.id.confirm_btn).setText("确定")
                findViewById<EditText>(R.id.et_phone).setHint("请输入新手机号")
            }
        }
        // Created before the listeners below, which rely on it with !! or ?.
        cPresenter = CPresenter(this)
        // The same watcher sits on both fields, so the button states are rechecked whichever field
        // changes.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.et_code).addTextChangedListener(textChange)
        findViewById<TextView>(R.id.get_sms).setOnClickListener {
            var phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            // Mode 3 requests a code for the stored phone without reading the field. Mode 4
            // requests a change code for the typed number. All other modes call sendSMS with the
            // typed number. Modes 4 and the others first check isMobile and stop with a toast if
            // it fails.
            when (type) {
                3 -> {
                    cPresenter!!.phone_and_code(SMSView)
                }

                4 -> {
                    if (!StringUtils.isMobile(phone)) {
                        ToastUtils.show("请输入手机号")
                        return@setOnClickListener
                    }
                    cPresenter!!.modify_phone_code(phone, SMSView)
                }

                else -> {
                    if (!StringUtils.isMobile(phone)) {
                        ToastUtils.show("请输入手机号")
                        return@setOnClickListener
                    }
                    cPresenter!!.sendSMS(phone, SMSView)
                }
            }
        }


        // The click runs whatever the button's selected state is, and the server's result decides
        // the outcome.
        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            var phone = findViewById<EditText>(R.id.et_phone).text.toString().trim()
            var code = findViewById<EditText>(R.id.et_code).text.toString().trim()
            params.put("type", "phone")
            params.put("phone", phone)
            params.put("code", code)
            when (type) {
                0 -> {
                    // On code 0 it stores the new phone, marks it bound and posts
                    // BindEvent("phone"). This instance receives that event too, before or
                    // alongside its own finish call.
                    cPresenter?.bind_account(params, object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            ToastUtils.show(bean.msg)
                            if (bean.code == 0) {
                                MainToken.phone = phone
                                MainToken.setBindPhone(true)
                                EventBus.getDefault().post(BindEvent("phone"))
                                finish()
                            }
                        }

                        override fun error() {}
                    })
                }

                1 -> {
                    // Modes 1 and 2 check the code against the current phone, then open
                    // PassActivity in mode 0. This screen stays open until a "pass" or "phone"
                    // event arrives.
                    cPresenter?.validate_old_phone(code, object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            if (bean.code == 0) {
                                PassActivity.openMain(this@PhoneActivity, 0)
                            } else {
                                ToastUtils.show(bean.msg)
                            }
                        }

                        override fun error() {}
                    })
                }

                2 -> {
                    cPresenter?.validate_old_phone(code, object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            if (bean.code == 0) {
                                PassActivity.openMain(this@PhoneActivity, 0)
                            } else {
                                ToastUtils.show(bean.msg)
                            }
                        }

                        override fun error() {}
                    })
                }

                3 -> {
                    // On success a second PhoneActivity opens in mode 4 on top of this one. Both
                    // instances are registered, so mode 4's later BindEvent("phone") closes both.
                    cPresenter?.validate_old_phone(code, object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            if (bean.code == 0) {
                                PhoneActivity.openMain(this@PhoneActivity, 4)
                            } else {
                                ToastUtils.show(bean.msg)
                            }
                        }

                        override fun error() {}
                    })
                }

                4 -> {
                    // Sends the new number with its code. Only on code 0 does it update
                    // MainToken.phone and broadcast the change; otherwise it shows the server
                    // message and stays open.
                    cPresenter?.modify_phone(phone, code, object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            if (bean.code == 0) {
                                MainToken.phone = phone
                                EventBus.getDefault().post(BindEvent("phone"))
                                finish()
                            } else {
                                ToastUtils.show(bean.msg)
                            }
                        }

                        override fun error() {}
                    })
                }
            }
        }
    }

    /**
     * Locks get_sms, then runs CountDown(60, 1, ...). Each tick writes the received value i into
     * the label and keeps the button locked. onFinish restores the resend label and clickability.
     */
    fun keepTime() {
        findViewById<TextView>(R.id.get_sms).setClickable(false)
        CountDown(60, 1, object : CountDown.CountDownCallback {
            override fun ongoingCallback(i: Long) {
                // The view lookup is checked here in case the view is no longer found when a tick
                // arrives.
                if (findViewById<TextView>(R.id.get_sms) != null) {
                    findViewById<TextView>(R.id.get_sms).setText("${i} 秒后重新发送")
                    findViewById<TextView>(R.id.get_sms).setClickable(false)
                }
            }

            override fun onFinish() {
                if (findViewById<TextView>(R.id.get_sms) != null) {
                    findViewById<TextView>(R.id.get_sms).setText("重新发送")
                    findViewById<TextView>(R.id.get_sms).setClickable(true)
                }
            }

        }).start()
    }

    /**
     * One callback is shared by all three code requests. The server message is always shown, but
     * only code 0 starts the countdown, so after a failed send the button stays clickable.
     */
    var SMSView: BaseView<BaseBean> = object : BaseView<BaseBean> {
        override fun result(bean: BaseBean) {
            EToastUtils.show(bean.msg)
            if (bean.code == 0) {
                keepTime()
            }
        }

        override fun error() {}
    }

    /**
     * The event is delivered on the main thread because the handler calls finish. Either type
     * listed closes the screen, whatever mode it is in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBindEvent(event: BindEvent) {
        if (event.type == "pass") {
            finish()
        }

        if (event.type == "phone") {
            finish()
        }
    }

    var textChange: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // Confirm is selected only when the phone passes isMobile and the code is exactly 6
        // characters long. For example, a valid number with a 5-character code leaves it
        // unselected. get_sms depends on the phone check alone.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Returns early if either field is not found, so the checks below never read a missing
            // view.
            if (findViewById<EditText>(R.id.et_phone) == null) {
                return
            }

            if (findViewById<EditText>(R.id.et_code) == null) {
                return
            }
            if (StringUtils.isMobile(findViewById<EditText>(R.id.et_phone).text.toString()) && findViewById<EditText>(
                    R.id.et_code
                ).text.length == 6
            ) {
                findViewById<Button>(R.id.confirm_btn).setSelected(true)
            } else {
                findViewById<Button>(R.id.confirm_btn).setSelected(false)
            }

            if (StringUtils.isMobile(findViewById<EditText>(R.id.et_phone).text.toString())) {
                findViewById<TextView>(R.id.get_sms).setSelected(true)
            } else {
                findViewById<TextView>(R.id.get_sms).setSelected(false)
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, so events posted afterwards no longer reach this
        // finished instance.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key that carries the mode into onCreate.
         */
        private val POSITION: String = "PhoneActivity"
        /**
         * 0 绑定手机
         * 1 核对手机验证码 -》设置密码
         * 2 核对手机验证码 -》设置密码
         * 3 核对旧手机验证码 -》更换手机
         * 4 核对新手机验证码 -》更新手机
         */
        fun openMain(context: Context, type: Int) {
            var intent = Intent(context, PhoneActivity::class.java)
            intent.putExtra(POSITION, type)
            // NEW_TASK lets callers start the screen from a Context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
