/*
 * Lets the user set a first password or change an existing one, chosen by an integer mode passed
 * in the launch Intent. Mode 0 asks for a new password twice, and mode 1 also reveals the
 * old-password row. A shared TextWatcher highlights the confirm button once both new fields are
 * long enough, and three eye icons toggle masking of their fields. Confirming validates locally
 * and then calls the presenter. A successful first set updates MainToken and posts BindEvent, so
 * subscribers such as BindActivity refresh.
 */
package com.zendeza.cykj.activity.account

import android.content.Context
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
import android.widget.LinearLayout
import android.widget.TextView
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseBean
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.eventbus.BindEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.StringUtils
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import org.greenrobot.eventbus.EventBus

class PassActivity : IMBaseActivity() {
    companion object {

        /**
         * Key for the mode extra read in onCreate; it is private, so callers go through openMain.
         */
        private val POSITION = "PassActivity"

        fun openMain(context: Context, type: Int) {
            val intent = Intent(context, PassActivity::class.java)
            intent.putExtra(POSITION, type)
            // Needed so the activity can be started from a non-Activity Context, such as the
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }

    /**
     * 0 means set and 1 means modify. Any other value leaves the title and hidden rows as
     * inflated, and confirm does nothing after validation.
     */
    var type: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass)
        type = intent.getIntExtra(POSITION, 0)
        when (type) {
            0 -> {
                findViewById<TextView>(R.id.tvTitle).text = "设置密码"
            }
            1 -> {
                findViewById<TextView>(R.id.tvTitle).text = "修改密码"
                findViewById<LinearLayout>(R.id.ll_pass).visibility = View.VISIBLE
                findViewById<View>(R.id.line_pass).visibility = View.VISIBLE
            }
        }
        findViewById<EditText>(R.id.et_pass).addTextChangedListener(textChange)
        findViewById<EditText>(R.id.et_pass2).addTextChangedListener(textChange)

        cPresenter = CPresenter(this)
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        UltimateBarX.statusBarOnly(this).fitWindow(true).color(Color.WHITE).light(true).apply()
        findViewById<ImageView>(R.id.pass_dispaly).setOnClickListener {
            // Each eye icon's selected state doubles as its visibility flag: selected shows plain
            // text, and unselected masks it.
            findViewById<ImageView>(R.id.pass_dispaly).isSelected = !findViewById<ImageView>(R.id.pass_dispaly).isSelected()
            if (findViewById<ImageView>(R.id.pass_dispaly).isSelected())
                findViewById<EditText>(R.id.et_pass).transformationMethod =  HideReturnsTransformationMethod.getInstance()
            else
                findViewById<EditText>(R.id.et_pass).transformationMethod = PasswordTransformationMethod.getInstance()
        }
        findViewById<ImageView>(R.id.pass_old).setOnClickListener {
            findViewById<ImageView>(R.id.pass_old).isSelected = !findViewById<ImageView>(R.id.pass_old).isSelected()
            if (findViewById<ImageView>(R.id. pass_old).isSelected())
                findViewById<EditText>(R.id.et_passOld).transformationMethod =  HideReturnsTransformationMethod.getInstance()
            else
                findViewById<EditText>(R.id.et_passOld).transformationMethod = PasswordTransformationMethod.getInstance()
        }
        findViewById<ImageView>(R.id. pass_dispaly2).setOnClickListener {
            findViewById<ImageView>(R.id. pass_dispaly2).isSelected = !findViewById<ImageView>(R.id. pass_dispaly2).isSelected()
            if (findViewById<ImageView>(R.id. pass_dispaly2).isSelected())
                findViewById<EditText>(R.id.et_pass2).transformationMethod =  HideReturnsTransformationMethod.getInstance()
            else
                findViewById<EditText>(R.id.et_pass2).transformationMethod = PasswordTransformationMethod.getInstance()
        }


        findViewById<Button>(R.id.confirm_btn).setOnClickListener {
            val pass = findViewById<EditText>(R.id.et_pass).text.toString().trim()
            val pass2 = findViewById<EditText>(R.id.et_pass2).text.toString().trim()
            // Validation runs on the untrimmed text, while the equality check and the request use
            // trimmed values.
            if (!StringUtils.isPass(findViewById<EditText>(R.id.et_pass).text.toString())) {
                ToastUtils.show("密码为8-16位,同时包含字母数字,不包含特殊字符")
                return@setOnClickListener
            } else if (pass != pass2) {
                ToastUtils.show("两次输入密码不一致")
                return@setOnClickListener
            }
            when (type) {
                0 -> {
                    cPresenter?.setPass(pass, object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            ToastUtils.show(bean.msg)
                            if (bean.code == 0) {
                                // The local flag is set before posting, so a BindEvent subscriber
                                // that reads MainToken sees the new value.
                                MainToken.setPass = true
                                EventBus.getDefault().post(BindEvent("pass"))
                                finish() }
                        }

                        override fun error() {

                        }

                    })
                }
                1->{
                    // The old password is only checked for emptiness; it is not format-checked
                    // like the new one.
                    var pass_old=findViewById<EditText>(R.id.et_passOld).text.toString().trim()
                    if (pass_old.isEmpty()){
                        ToastUtils.show("请输入原密码")
                        return@setOnClickListener
                    }
                    // Modify does not touch MainToken or post an event; it just finishes on code
                    // 0.
                    cPresenter?.modify_pwd(pass_old,pass,object : BaseView<BaseBean> {
                        override fun result(bean: BaseBean) {
                            ToastUtils.show(bean.msg)
                            if(bean.code==0)
                                finish()
                        }
                        override fun error() { }
                    })
                }
            }

        }
    }

    /**
     * Initialised with the activity, but its callbacks only fire after onCreate has inflated the
     * layout and attached the watcher, so the findViewById calls here resolve.
     */
    var textChange: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Both fields need at least 8 characters. For example, lengths 8 and 9 select the
            // button, but 8 and 7 do not. Selection only changes its look, since the click handler
            // runs and validates either way.
            if (findViewById<EditText>(R.id.et_pass).text.toString().length > 7 && findViewById<EditText>(R.id.et_pass2).text.toString().length > 7)
                findViewById<Button>(R.id.confirm_btn).isSelected = true
            else findViewById<Button>(R.id.confirm_btn).isSelected = false
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }

}
