/*
 * A settings screen that shows and clears the cache size, opens the account, about, agreement and
 * privacy pages, and toggles between login and logout. It registers with EventBus in onCreate and
 * unregisters in onDestroy. While registered, every LoginEvent dismisses the login dialog,
 * refetches the account data and relabels the login button. getData sends requests only when
 * MainToken.login is true, and it copies the phone and WeChat bindings and the password-set flag
 * into MainToken.
 */
package com.zendeza.cykj.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.LoginDialog
import com.zendeza.cykj.utli.CacheManager
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.eventbus.LoginEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.L
import com.zendeza.editor.bean.UpVerBean
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_set.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SetActivity : IMBaseActivity() {
    /**
     * Created in onCreate. It is shown when a logged-out user taps the account or login button,
     * and dismissed on any LoginEvent.
     */
    var loginDialog : LoginDialog ?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set)
        UltimateBarX.statusBarOnly(this)
            .fitWindow(true)
            .color(Color.WHITE)
            .light(true)
            .apply()
        ivBack.setOnClickListener { finish() }
        tvTitle.text = "设置"
        // Registering before any event is posted is what lets onLoginEvent receive logins made
        // from this screen's dialog.
        EventBus.getDefault().register(this)
        loginDialog = LoginDialog(this)
        // Must be assigned before getData on the next line, which calls into it.
        cPresenter = CPresenter(this)
        getData()
        // The label is recomputed after clearing, so it shows whatever size remains.
        val cacheSize: String = CacheManager.getTotalCacheSize(this)
        tv_cache.text = "清理缓存$cacheSize"
        tv_cache.setOnClickListener {
            CacheManager.clearAllCache(this)
            val cacheSize: String = CacheManager.getTotalCacheSize(this)
            tv_cache.text = "清理缓存$cacheSize"
        }
        tv_accout.setOnClickListener {
            // This check uses MainToken.login, while initview decides by the token's length.
            if (MainToken.login){
                startActivity(Intent(this,AccountActivity::class.java))
            }else{
                loginDialog!!.show()
            }
        }
        tv_guanyu.setOnClickListener {
            startActivity(Intent(this,AboutActivity::class.java))
        }
        tv_xieyi.setOnClickListener {
            WebActivity.openMain(this,"用户协议",HttpAPI.YONGHU)
        }
        tv_zhengce.setOnClickListener {
            WebActivity.openMain(this,"隐私政策",HttpAPI.YINSI)
        }
        initview()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun initview(){
        // An empty token means logged out, so the button offers login. Any other token offers
        // logout.
        if (MainToken.token!!.length == 0){
            tv_logout.text = "登录注册"
        }else{
            tv_logout.text = "退出登录"
        }
        // The token is checked again when tapped, not when the listener is set. Each initview call
        // replaces the earlier listener.
        tv_logout.setOnClickListener {
            if (MainToken.token!!.length == 0){
                loginDialog!!.show()
            }else{
                val dialog = TipDialog(this)
                dialog.show()
                dialog.setTitle("提示")
                dialog.setContext("确定要退出吗")
                // The server is told with the token still set, then local state is cleared before
                // LoginEvent(0) is posted. This screen is subscribed too, so onLoginEvent runs for this post before
                // finish.
                dialog.setGoClick {
                    dialog.dismiss()
                    cPresenter?.logout()
                    MainToken.logout()
                    EventBus.getDefault().post(LoginEvent(0))
                    finish()
                }
            }
        }
    }

    fun getData(){
        // Both requests run only when logged in. Their error callbacks do nothing, so the
        // MainToken values stay as they were.
        if (MainToken.login){
            cPresenter?.bindAccountList(object : BaseView<UpVerBean> {
                override fun result(bean: UpVerBean) {
                    MainToken.setBindPhone(bean.data.phone)
                    MainToken.setBindWechat(bean.data.wechat)
                }
                override fun error() {
                }
            })
            cPresenter?.is_set_pwd(object : BaseView<UpVerBean> {
                override fun result(bean: UpVerBean) {
                    MainToken.setPass = bean.data.is_set_pwd
                }

                override fun error() {

                }
            })
        }
    }

    /**
     * Runs on the main thread for every LoginEvent while registered, including the LoginEvent(0)
     * posted by this screen's own logout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginEvent(event: LoginEvent) {
        L.e("ssssss","LoginEvent")
        loginDialog?.dismiss()
        getData()
        initview()
    }
}
