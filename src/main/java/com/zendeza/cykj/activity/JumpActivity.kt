/*
 * Acts as the launch screen. It gates startup on a consent dialog, then configures app-update
 * checks, reads the app version, sets up the shared EasyHttp client and opens MainActivity. The
 * order matters because getAPPVersion fills MainToken.versionName before initHttp and loadVer put
 * it into headers. loadVer also needs the MainToken.headers object that initHttp creates.
 */
package com.zendeza.cykj.activity

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.zendeza.cykj.App
import com.zendeza.cykj.MainActivity
import com.zendeza.cykj.R
import com.zendeza.cykj.dialog.AgreeDialog
import com.zendeza.cykj.dialog.AgreeDialogTow
import com.zendeza.cykj.http.OKHttpUpdateHttpService
import com.zendeza.cykj.utli.CustomUpdateParser
import com.zendeza.cykj.utli.NetworkUtils
import com.zendeza.editor.MainToken
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.L
import com.tencent.bugly.beta.Beta
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.utils.UpdateUtils
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.cache.converter.SerializableDiskConverter
import com.zhouyou.http.cache.model.CacheMode
import com.zhouyou.http.model.HttpHeaders
import com.zhouyou.http.model.HttpParams

import java.io.File

import retrofit2.converter.gson.GsonConverterFactory

class JumpActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jump)
        L.e("UMLinkListener", "handleUMLinkURI 22");
        // While MainToken.agree is true, consent is still pending. Accepting either dialog clears
        // it and runs the same startup sequence as the else branch.
        if (MainToken.agree!!) {
            AgreeDialog(this, object : AgreeDialog.OnClick {
                override fun go() {
                    MainToken.agree = false
                    initUpdate()
                    getAPPVersion()
                    initView()
                }

                override fun dismiss() {
                    // Dismissing the first dialog opens a second one. Declining that one calls
                    // App.removeAllActivity, and startup never runs.
                    AgreeDialogTow(this@JumpActivity, object : AgreeDialogTow.OnClick {
                        override fun go() {
                            MainToken.agree = false
                            initUpdate()
                            getAPPVersion()
                            initView()
                        }

                        override fun dismiss() {
                            App.removeAllActivity()
                        }
                    }).show();
                }
            }).show()
        } else {
            initUpdate()
            getAPPVersion()
            initView()
        }
    }


    fun initView() {
        startActivity(Intent(this, MainActivity::class.java));
    }

    internal fun initUpdate() {
        // Bugly Beta may show its upgrade dialog on MainActivity, using the custom layout, and it
        // checks for upgrades automatically after initialising.
        Beta.canShowUpgradeActs.add(MainActivity::class.java);
        Beta.upgradeDialogLayoutId = R.layout.xupdate_dialog_app1;
        Beta.autoInit = true
        Beta.autoCheckUpgrade = true
        XUpdate.get()
            .debug(L.LOG_ENABLE) //是否开启debug日志
            .isWifiOnly(false) //是否只在wifi下检查版本更新
            .isGet(true) //默认设置使用get请求检查版本
            .isAutoMode(false) //默认设置非自动模式，可根据具体使用配置
            .param("ver", UpdateUtils.getVersionCode(App.application)) //设置默认公共请求参数
            .param("appKey", packageName)
            .setIUpdateParser(CustomUpdateParser())
            .setOnUpdateFailureListener { error -> error.code }
            .setIUpdateHttpService(OKHttpUpdateHttpService())
            .init(App.application)
    }

    internal fun getAPPVersion() {
        // File.mkdir creates only this last directory and returns false without throwing if it
        // cannot.
        val file = File("/mnt/sdcard/aliyun")
        if (!file.exists()) {
            file.mkdir()
        }
        val mPackageManager = packageManager
        try {
            val mPackageInfo = mPackageManager.getPackageInfo(packageName, 0)
            MainToken.versionCode = mPackageInfo.versionCode.toString() // 获取当前版本号
            MainToken.versionName = mPackageInfo.versionName // 获取当前版本名
            // initHttp runs only when the package info was found, so a NameNotFoundException skips
            // all HTTP setup.
            initHttp()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

    }

    private fun initHttp() {
        val params = HttpParams()
        val headers = HttpHeaders()
        headers.put("Content-Type", "application/json")
        headers.put("Platform", "Android")
        headers.put("Version", MainToken.versionName)
        headers.put("appid", "YOUR_WECHAT_APP_ID")
        // MainToken.token must be non-null here. An empty token sends no Authorization header.
        if (MainToken.token!!.length > 0)
            headers.put("Authorization", MainToken.token!!)
        MainToken.headers = headers
        // Reads time out at 60000 ms, and writes and connects at 6000 ms. Failed requests are
        // retried up to 3 times, starting at a 500 ms delay that grows by 500 ms. Caching is off,
        // although its limit is set to 100 * 1024 * 1024 = 104857600 bytes.
        EasyHttp.getInstance().debug("EasyHttp", L.LOG_ENABLE).setReadTimeOut(60000)
            .setBaseUrl(HttpAPI.HOST).setWriteTimeOut(6000).setConnectTimeout(6000)
            .setRetryCount(3).setRetryDelay(500).setRetryIncreaseDelay(500)
            .setCacheMode(CacheMode.NO_CACHE).setCacheTime(-1L)
            .setCacheDiskConverter(SerializableDiskConverter()).setCacheMaxSize(100 * 1024 * 1024)
            .setCacheVersion(1)
            .addConverterFactory(GsonConverterFactory.create())
            .addCommonHeaders(headers).addCommonParams(params)
        // versionName must be non-null here, or the force-unwrap throws.
        loadVer(MainToken.versionName!!)
    }

    private fun loadVer(ver: String) {
        // These calls add to the same header object initHttp already registered, adding device,
        // network, operator, push id and channel values to the earlier ones.
        MainToken.headers!!.put("Content-Type", "application/json")
        MainToken.headers!!.put("network", NetworkUtils.getNetworkState(this))
        MainToken.headers!!.put("operator", NetworkUtils.getOperatorName(this))
        MainToken.headers!!.put("Platform", "Android")
        MainToken.headers!!.put("MsgSentId", App.rid)
        MainToken.headers!!.put("system", Build.VERSION.RELEASE)
        MainToken.headers!!.put("dervice", Build.MODEL)
        MainToken.headers!!.put("udid", NetworkUtils.getUDID(this))
        MainToken.headers!!.put("Version", MainToken.versionName)
        MainToken.headers!!.put("appid", "YOUR_WECHAT_APP_ID")
        if (MainToken.token!!.length > 0)
            MainToken.headers!!.put("Authorization", MainToken.token!!)
        MainToken.headers!!.put("CHANNEL", MainToken.CHANNEL)
        // The enlarged header set is registered again as common headers for every later EasyHttp
        // request.
        EasyHttp.getInstance().addCommonHeaders(MainToken.headers)
    }
}
