/*
 * Shows one text-editing screen in two modes chosen by the option extra: 0 edits the signature
 * with a 50-character cap, and 1 edits the nickname with a 6-character cap. Each mode fills the
 * field from MainToken, installs a LengthFilter, and adds a TextWatcher that keeps the tv_num
 * counter showing "length/cap". In each mode the right-hand button returns the text to the caller.
 * The caller starts the screen through openMain and reads the text from the "data" extra of the
 * result. An empty field is refused with a toast and the screen stays open, and every exit goes
 * through the overridden finish.
 */
package com.zendeza.cykj.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.MainToken
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.StringUtils

class EditTextActivity : IMBaseActivity() {
    /**
     * Mode read from the launching intent; a value other than 0 or 1 matches no branch, so the
     * title, counter and confirm button get no setup.
     */
    var option: Int = 0
    /**
     * Character cap for the current mode; it is assigned before the LengthFilter is built and
     * before the counter is first written, because both read it.
     */
    var txtSize: Int = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_text)
        // Defaults to 0, so an intent without this extra opens in signature mode.
        option = intent.getIntExtra(POSITION,0)
        intent.getStringExtra(POSITION+"1")
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        when(option){
            0 -> {
                //签名
                findViewById<TextView>(R.id.tvTitle).text = "设置签名"
                // Fills the field with the stored signature; the cursor is moved to its end
                // further down.
                findViewById<EditText>(R.id.et_context).setText(MainToken.getSignature())
                findViewById<TextView>(R.id.right_txt).text = "确定"
                txtSize  = 50
                findViewById<TextView>(R.id.right_txt).setOnClickListener {
                    val str = findViewById<EditText>(R.id.et_context).text.toString()
                    if (str.length ==0){
                        EToastUtils.show("请写个人签名")
                        return@setOnClickListener
                    }
                    // The edited text travels under the "data" key with result code 999, and
                    // finish then closes the screen.
                    val intent = Intent()
                    intent.putExtra("data",str)
                    setResult(999,intent)
                    finish()
                }
                //设置输入框最多可输入字符数
                findViewById<EditText>(R.id.et_context).filters = arrayOf<InputFilter>(object : InputFilter.LengthFilter(txtSize){
                })
                // The counter starts from the stored signature's length, so a 12-character
                // signature shows "12/50".
                findViewById<TextView>(R.id.tv_num)?.text = MainToken.getSignature().length.toString() + "/" + txtSize
                findViewById<EditText>(R.id.et_context).setSelection(MainToken.getSignature().length)
                findViewById<EditText>(R.id.et_context).addTextChangedListener(object :
                    TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Recomputes the counter from the whole current text on every change, so
                        // typing "hello" into an empty field shows "5/50".
                        findViewById<TextView>(R.id.tv_num)?.text = s.toString().length.toString() + "/" + txtSize
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }
                })

            }
            1 -> {
                findViewById<TextView>(R.id.tvTitle).text = "修改昵称"
                findViewById<TextView>(R.id.right_txt).text = "确定"
                findViewById<EditText>(R.id.et_context).hint = "填写昵称"
                // The nickname cap is 6 characters, set here so the filter and counter below read
                // the right value.
                txtSize = 6
                findViewById<EditText>(R.id.et_context).setText(MainToken.nickname)
                findViewById<TextView>(R.id.right_txt).setOnClickListener {
                    val str = findViewById<EditText>(R.id.et_context).text.toString()
                    if (str.length ==0){
                        EToastUtils.show("填写昵称")
                        return@setOnClickListener
                    }
                    val intent = Intent()
                    intent.putExtra("data",str)
                    // Result code 888 marks a nickname result, the same number openMain uses as
                    // the request code for option 1.
                    setResult(888,intent)
                    finish()
                }
                // Shrinks the field to 40 dp for the short nickname; because this runs in
                // onCreate, the first layout pass already uses it.
                findViewById<EditText>(R.id.et_context).layoutParams.height = StringUtils.dp2px(this@EditTextActivity,40f)
                findViewById<TextView>(R.id.tv_num)?.text = MainToken.nickname.length.toString() + "/" + txtSize
                findViewById<EditText>(R.id.et_context).setSelection(MainToken.nickname.length)
                findViewById<EditText>(R.id.et_context).filters = arrayOf<InputFilter>(object : InputFilter.LengthFilter(txtSize){
                })
                findViewById<EditText>(R.id.et_context).addTextChangedListener(object :
                    TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // Same counter rule as signature mode, but against the cap of 6, so "abc"
                        // shows "3/6".
                        findViewById<TextView>(R.id.tv_num)?.text = s.toString().length.toString() + "/" + txtSize
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }
                })

            }
        }

    }


    override fun finish() {
        // The back icon and both confirm paths all end here, so the soft keyboard is hidden
        // through the decor view's window token before closing; inputManager must be non-null or
        // the !! throws.
        inputManager!!.hideSoftInputFromWindow(window.decorView.windowToken, 0)
        super.finish()
    }


    override fun onDestroy() {

        super.onDestroy()
    }

    companion object{
        /**
         * Intent extra key for the mode; the same key with "1" appended carries the string
         * argument of openMain.
         */
        private val POSITION = "EditTextActivity"

        /**
         * 启动编辑页面. The text comes back to the caller's onActivityResult under request code
         * 999 (signature) or 888 (nickname), the codes the result carries.
         */
        fun openMain(context: Activity, option: Int,str:String) {
            val intent = Intent(context, EditTextActivity::class.java)
            intent.putExtra(POSITION,option)
            intent.putExtra(POSITION+"1",str)
            context.startActivityForResult(intent, if (option == 1) 888 else 999)
        }



    }

}
