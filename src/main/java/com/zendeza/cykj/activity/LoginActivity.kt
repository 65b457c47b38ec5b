/*
 * Presents a phone-and-password sign-in screen and sends the credentials through
 * CPresenter.postLogin, with loginView as the callback that receives the UserBean reply. Text
 * watchers on both fields recompute the confirm button's selected state through btnState, while
 * the click handler runs its own empty and format checks before submitting. On a reply with code 0
 * the token is stored in MainToken and registered as common EasyHttp headers, and a LoginEvent of
 * type 1 is posted. Every login screen subscribed through EventBus finishes on that event, this
 * one included. Registration happens in onCreate and is undone in onDestroy.
 */
package com.zendeza.cykj.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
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
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginActivity : IMBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .color(Color.WHITE)
            .light(true)
            .apply()
        // cPresenter is created before any listener that uses it is attached, so the non-null
        // assertion in the confirm handler holds for every click after onCreate.
        cPresenter = CPresenter(this)
        findViewById<TextView>(R.id.tvTitle).setText("密码登录")
        // Subscribing here lets a LoginEvent posted from another login screen close this one as
        // well.
        EventBus.getDefault().register(this)

        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .color(Color.WHITE)
            .light(true)
            .apply()
        findViewById<View>(R.id.view).layoutParams.height = App.statusbar
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_agree).isSelected = true



        findViewById<TextView>(R.id.get_sms).setOnClickListener {
            val intent = Intent(this, ForgetActivity::class.java)
            startActivity(intent)

        }
        // Flips the icon's selected flag on each tap, then shows plain text while it is selected
        // and masked text while it is not.
        findViewById<ImageView>(R.id.pass_dispaly).setOnClickListener {
            findViewById<ImageView>(R.id.pass_dispaly).isSelected =
                !findViewById<ImageView>(R.id.pass_dispaly).isSelected!!

            if (findViewById<ImageView>(R.id.pass_dispaly).isSelected!!) {
                findViewById<EditText>(R.id.et_pass).setTransformationMethod(
                    HideReturnsTransformationMethod
                        .getInstance()
                )
            } else {
                findViewById<EditText>(R.id.et_pass).setTransformationMethod(
                    PasswordTransformationMethod
                        .getInstance()
                )
            }
        }

        // Both fields call btnState on every edit, so the button state always reflects the current
        // pair of values rather than only the field being edited.
        findViewById<EditText>(R.id.et_phone).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnState()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<EditText>(R.id.et_pass).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btnState()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        findViewById<TextView>(R.id.login_code).setOnClickListener {
            val intent = Intent(this, LoginCodeActivity::class.java)
            startActivity(intent)

        }

        // Checks run in a fixed order: empty phone, then empty password, then phone format. Each
        // stops at the first failure with a toast. The password is only checked for being
        // non-empty here.
        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            val phone =
                findViewById<EditText>(R.id.et_phone).text.toString()
            val pass =
                findViewById<EditText>(R.id.et_pass).text.toString()

            if (phone.equals("")) {
                EToastUtils.show("请输入手机号")
                return@setOnClickListener
            }
            if (pass.equals("")) {
                EToastUtils.show("请输入密码")
                return@setOnClickListener
            }
            if (!StringUtils.isMobile(phone)) {
                EToastUtils.show("手机号输入错误")
                return@setOnClickListener
            }
            // The keyboard is hidden before the request is sent. inputManager comes from the base
            // class and must be non-null at this point.
            inputManager!!.hideSoftInputFromWindow(
                window.decorView.windowToken,
                0
            )
            cPresenter!!.postLogin(phone, pass, loginView)
        }

        findViewById<ImageView>(R.id.iv_wechat).setOnClickListener {
           WXShare.getInstance(this).loginWX()
        }
        findViewById<ImageView>(R.id.iv_qq).setOnClickListener {
                EToastUtils.show("暂未开通")
        }
        findViewById<TextView>(R.id.tv_yonghu).setOnClickListener {
            WebActivity.openMain(this,"用户协议",HttpAPI.YONGHU)
        }
        findViewById<TextView>(R.id.tv_yinsi).setOnClickListener {
            WebActivity.openMain(this,"隐私政策",HttpAPI.YINSI)
        }
    }

    /**
     * Selects the confirm button only when the phone passes StringUtils.isMobile and the password
     * has at least 8 characters. For example, a valid number with a 7-character password leaves it
     * unselected, and typing an 8th character selects it. The click handler does not read this
     * flag.
     */
    fun btnState() {
        val phone =
            findViewById<EditText>(R.id.et_phone).text.toString()
        val pass =
            findViewById<EditText>(R.id.et_pass).text.toString()
        if (StringUtils.isMobile(phone) && pass.length >= 8) {
            findViewById<Button>(R.id.confirm_btn).isSelected = true
        } else {
            findViewById<Button>(R.id.confirm_btn).isSelected = false
        }
    }

    /**
     * Callback for postLogin. The server message is shown whatever the code, and only code 0
     * counts as success. The token is written into MainToken before the shared MainToken.headers
     * map is filled, and EasyHttp.addCommonHeaders then attaches those headers to later requests.
     * error is empty, so a failed call leaves the screen unchanged.
     */
    var loginView: BaseView<UserBean> = object : BaseView<UserBean> {
        override fun result(bean: UserBean) {
            EToastUtils.show(bean.msg)
            if (bean.code == 0) {
                MainToken.token = bean.data.token
                MainToken.headers.put("Content-Type", "application/json")
                MainToken.headers.put("Authorization", MainToken.token)
                EasyHttp.getInstance().addCommonHeaders(MainToken.headers)
                // Posting LoginEvent(1) finishes every registered login screen, including
                // LoginCodeActivity instances still in the back stack, before this one finishes
                // itself.
                EventBus.getDefault().post(LoginEvent(1))
                finish()
            }
        }

        override fun error() {

        }
    }

    /**
     * Unregisters before super.onDestroy so EventBus no longer holds or calls the destroyed
     * activity.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Only type 1 closes the screen; any other LoginEvent type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onLoginEvent(event: LoginEvent) {
        if (event.type == 1) {
            finish()
        }
    }
}
