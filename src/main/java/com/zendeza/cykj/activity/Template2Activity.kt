/*
 * Shows one template, loaded by the id in the launching Intent, as a single page in a ViewPager.
 * It also offers media pickers that lead to the preview screens. onCreate first restores the
 * shared Constants.tempData. If MainToken.agree is set, a consent dialog runs first, and accepting
 * it also configures update checks and HTTP headers before initView. initView resolves the id
 * through getTmpDataId, then getData fetches the details and installs a TemplateDetFragment.
 * openPhoto and openJianjson put the chosen TempData in Constants.tempData before the picker
 * opens, and onActivityResult reads it back to open a preview. The back key and every load failure
 * finish the screen, first starting MainActivity when MainToken.mainOpen is false.
 */
package com.zendeza.cykj.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import cn.jzvd.Jzvd

import com.zendeza.cykj.App
import com.zendeza.cykj.MainActivity
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.AgreeDialog
import com.zendeza.cykj.dialog.AgreeDialogTow
import com.zendeza.cykj.editor.PerviewActivity
import com.zendeza.cykj.editor.PerviewJianActivity
import com.zendeza.cykj.fragment.TemplateDetFragment
import com.zendeza.cykj.http.OKHttpUpdateHttpService
import com.zendeza.cykj.utli.CustomUpdateParser
import com.zendeza.cykj.utli.NetworkUtils
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.bean.SuccessBean
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.TemplateBean3
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.dialog.TipDialog
import com.zendeza.editor.eventbus.UserPageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.utils.UpdateUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.cache.converter.SerializableDiskConverter
import com.zhouyou.http.cache.model.CacheMode
import com.zhouyou.http.model.HttpHeaders
import com.zhouyou.http.model.HttpParams

import java.io.File
import java.util.ArrayList
import java.util.EnumSet
import java.util.HashMap

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.converter.gson.GsonConverterFactory

/**
 * The activity gets cPresenter from IMBaseActivity; initView must create it before getData or the
 * pickers' callers use it.
 */
class Template2Activity : IMBaseActivity() {
    /**
     * Page index passed to TemplateDetFragment; getData always resets it to 0.
     */
    var position: Int = 0
    /**
     * Fragments for the ViewPager adapter; getData clears it, then adds exactly one page.
     */
    var list: ArrayList<Fragment> = ArrayList()
    /**
     * Type filter passed to TemplateDetFragment; getData always resets it to an empty string.
     */
    var typeId = ""
    /**
     * Share id read from the Intent in initView. A missing extra becomes the text "null" through
     * the string template.
     */
    var id = ""

    companion object {
        /**
         * Companion-level list shared by every instance. getData clears it, so it holds only the
         * latest template.
         */
        var listData = ArrayList<TemplateData>()

        fun openMain(context: Context, id: String) {
            val intent = Intent(context, Template2Activity::class.java)
            // The screen loads the template by this id, as it does for a shared link.
            intent.putExtra("id", id)
            // NEW_TASK lets callers pass a non-Activity Context such as the Application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Constants.tempData is restored from the bundle only when the static is null, for example
        // after the process was recreated. A live value is never overwritten.
        if (Constants.tempData == null) {
            Constants.tempData = savedInstanceState?.getSerializable("tempData") as? TempData
        }
        setContentView(R.layout.activity_tempalate)

        UltimateBarX.statusBar(this).transparent().fitWindow(false).light(false).apply()

        // The `!!` makes a null MainToken.agree throw. True means consent is still pending, and
        // both accept paths set it to false so the dialog is not shown again.
        if (MainToken.agree!!) {
            val dialog = AgreeDialog(this, object : AgreeDialog.OnClick {
                override fun go() {
                    MainToken.agree = false
                    initUpdate()
                    getAPPVersion()
                    initView()
                }

                override fun dismiss() {
                    // Closing the first dialog shows a second one. Declining that one calls
                    // App.removeAllActivity, and initView never runs.
                    val dialog = AgreeDialogTow(this@Template2Activity, object : AgreeDialogTow.OnClick {
                        override fun go() {
                            MainToken.agree = false
                            initUpdate()
                            getAPPVersion()
                            initView()
                        }

                        override fun dismiss() {
                            App.removeAllActivity()
                        }

                    })
                    dialog.show()
                }

            })
            dialog.show()
        } else {
            initView()
        }
    }

    fun initUpdate() {
        // Configures XUpdate for manual-mode GET checks on any network. It sends the app's version
        // code and package name as parameters and parses replies with CustomUpdateParser.
        XUpdate.get()
            .debug(L.LOG_ENABLE)
            .isWifiOnly(false)
            .isGet(true)
            .isAutoMode(false)
            .param("ver", UpdateUtils.getVersionCode(App.application))
            .param("appKey", packageName)
            .setIUpdateParser(CustomUpdateParser())
            .setOnUpdateFailureListener { error -> error.code }
            .setIUpdateHttpService(OKHttpUpdateHttpService())
            .init(App.application)
    }

    fun initView() {
        // Registration must match the unregister in onDestroy, and it is what lets onUserPageEvent
        // close this screen.
        EventBus.getDefault().register(this)
        cPresenter = CPresenter(this)
        // Clears the shared MainToken.mBitS and resets TemplateActivity.listData before a new
        // template loads. This class's own listData is reset later, in getData.
        MainToken.mBitS.clear()
        TemplateActivity.listData = ArrayList()
        id = "${intent.getStringExtra("id")}"

        cPresenter?.mLoadingDialog?.show()
        // Two-step load: the share id resolves to a template id here, and getData then fetches the
        // details. A non-zero code or an error ends the screen.
        cPresenter?.getTmpDataId(id, object : BaseView<SuccessBean> {
            override fun result(bean: SuccessBean) {
                if (bean.code == 0) {
                    // Clears MainToken.temId before the resolved id is used.
                    MainToken.temId = ""
                    getData(bean.data.id)
                } else {
                    ToastUtils.show(bean.msg)
                    // Starting MainActivity first means finishing here still leaves the main
                    // screen, when it is not already open.
                    if (!MainToken.mainOpen) {
                        startActivity(Intent(this@Template2Activity, MainActivity::class.java))
                    }
                    finish()
                }
            }

            override fun error() {
                if (!MainToken.mainOpen) {
                    startActivity(Intent(this@Template2Activity, MainActivity::class.java))
                }
                finish()
            }
        })
    }

    private fun getData(temId: String) {
        // Resets the shared list, page index, type filter and fragment list, so a reload never
        // keeps an older template's data.
        listData.clear()
        position = 0
        typeId = ""
        list.clear()
        cPresenter?.getTmpDataDet(temId, object : BaseView<TemplateBean3> {
            override fun result(bean: TemplateBean3) {
                if (bean.code == 0) {

                    // After the clear above, bean.data is always index 0, which is the item
                    // flagged to play below.
                    listData.add(bean.data)
                    val map: MutableMap<String, Any> = HashMap()
                    map["name"] = bean.data.tmp_title
                    // Records a "shareIn" analytics event with the template title as its name.
                    MobclickAgent.onEventObject(this@Template2Activity, "shareIn", map)

                    listData[0].isPlay = true
                    list.add(TemplateDetFragment().bind(listData, position, typeId))
                    // The adapter is set only after the fragment is added, and the ViewPager then
                    // shows that single page.
                    findViewById<ViewPager>(R.id.viewPager).adapter = FragmentAdapter(supportFragmentManager, list)
                } else {
                    ToastUtils.show(bean.msg)
                    if (!MainToken.mainOpen) {
                        startActivity(Intent(this@Template2Activity, MainActivity::class.java))
                    }
                    finish()
                }
            }

            override fun error() {
                if (!MainToken.mainOpen) {
                    startActivity(Intent(this@Template2Activity, MainActivity::class.java))
                }
                finish()
            }
        })
    }

    override fun onDestroy() {
        try {
            // Releases every Jzvd player before teardown; any exception is ignored so
            // unregistering still happens.
            Jzvd.releaseAllVideos()
        } catch (e: java.lang.Exception) {
        }
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPageEvent(event: UserPageEvent) {
        // Event types 0 and 1 close this screen; every other type is ignored.
        if (event.type == 1 || event.type == 0) {
            finish()
        }
    }

    override fun onPause() {
        try {
            // Pauses Jzvd playback with the activity, and onResume resumes it. Exceptions from
            // either call are ignored.
            Jzvd.goOnPlayOnPause()
        } catch (e: java.lang.Exception) {
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try {
            Jzvd.goOnPlayOnResume()
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Request code for openPhoto results; REQUEST_DYNAMIC2 (3333) is declared further down.
     */
    private val REQUEST_DYNAMIC = 4444
    fun openJianjson(tmpConfig: TempData) {
        L.e("模版暂不能使用 openJianjson ", "openJianjson")
        var types = EnumSet.of(MimeType.JPEG, MimeType.PNG)
        // Builds jianJson from the config first, because the video check below reads its config
        // flags.
        tmpConfig.jianJson = Constants.toJianJson(tmpConfig)
        tmpConfig.showVideo = false
        // Video becomes selectable only when isSelVideo is true and both koutu and ai are false,
        // on API 28 or higher. A null config makes both checks null rather than false, so no video
        // is offered.
        if (tmpConfig.isSelVideo && tmpConfig.jianJson.config?.koutu == false && tmpConfig.jianJson.config?.ai == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                tmpConfig.showVideo = true
                types = EnumSet.of(MimeType.JPEG, MimeType.MP4, MimeType.PNG)
            }
        }
        if (checkToCapture()) {
            // Stored before launch because the REQUEST_DYNAMIC2 branch of onActivityResult reads
            // Constants.tempData rather than the result Intent. onSaveInstanceState also persists
            // it.
            Constants.tempData = tmpConfig
            Matisse.from(this)
                .choose(types, false)
                .showSingleMediaType(true)
                .maxSelectable(9)
                .countable(true)
                .capture(true)
                .captureStrategy(CaptureStrategy(true, "com.zendeza.cykj.fileProvider", "test"))
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .autoHideToolbarOnSingleTap(true)
                .setShowVideo(tmpConfig.isShowVideo)
                .theme(R.style.Matisse_Dracula)
                .forResult(REQUEST_DYNAMIC2)
        } else {
            // When checkToCapture returns false, the picker is not opened. The dialog's button
            // only requests storage and camera permission with code 444, which matches neither
            // picker code.
            val dialog = TipDialog(this)
            dialog.show()
            dialog.setTitle("温馨提示")
            dialog.setContext("需要相机、存储等权限，制作视频")
            dialog.setGoClick {
                dialog.dismiss()
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    444
                )
            }
        }
    }

    fun openPhoto(tmpConfig: TempData) {
        // Unlike openJianjson, this path skips checkToCapture and always offers only JPEG and PNG,
        // up to 9 items.
        Constants.tempData = tmpConfig
        Matisse.from(this)
            .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG), false)
            .showSingleMediaType(true)
            .maxSelectable(9)
            .countable(true)
            .capture(true)
            .captureStrategy(CaptureStrategy(true, "com.zendeza.cykj.fileProvider", "test"))
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            .autoHideToolbarOnSingleTap(true)
            .theme(R.style.Matisse_Dracula)
            .forResult(REQUEST_DYNAMIC)

    }

    private val REQUEST_DYNAMIC2 = 3333

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the shared TempData so that onCreate can restore it if the static field was
        // cleared.
        Constants.tempData?.let { outState.putSerializable("tempData", it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        L.e("onActivityResult", "requestCode == $requestCode")
        L.e("onActivityResult", "resultCode == $resultCode")
        // REQUEST_DYNAMIC (4444) comes from openPhoto and REQUEST_DYNAMIC2 (3333) from
        // openJianjson. Failures, including a null Intent or a missing "tempData" extra, are
        // swallowed and nothing opens.
        if (requestCode == REQUEST_DYNAMIC && resultCode == Activity.RESULT_OK) {
            try {
                // The preview takes the TempData carried in the result Intent under "tempData".
                val tempData = data!!.getSerializableExtra("tempData") as TempData
                PerviewActivity.openMain(this, tempData, null)
            } catch (e: java.lang.Exception) {
            }
        } else if (requestCode == REQUEST_DYNAMIC2 && resultCode == Activity.RESULT_OK) {
            try {
                // The preview takes the TempData stored in the static field by openJianjson; a
                // null value throws and is caught below.
                PerviewJianActivity.openMain(this, Constants.tempData!!, null)
            } catch (e: java.lang.Exception) {
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun getAPPVersion() {
        // Creates a folder at a fixed external path. mkdir creates only the last level, and its
        // result is ignored.
        val folder = File("/mnt/sdcard/aliyun")
        if (!folder.exists()) {
            folder.mkdir()
        }

        val manager: PackageManager = packageManager
        try {
            val info = manager.getPackageInfo(packageName, 0)
            // Stores the version as text in MainToken; the name is later sent as the "Version"
            // header.
            MainToken.versionCode = "${info.versionCode}"
            MainToken.versionName = info.versionName

            // HTTP setup runs only when the package lookup succeeds, so a NameNotFoundException
            // leaves EasyHttp unconfigured here.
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
        // The `!!` makes a null token throw. An empty token just leaves out the Authorization
        // header.
        if (MainToken.token!!.isNotEmpty()) {
            headers.put("Authorization", MainToken.token)
        }
        // Shares the same HttpHeaders object through MainToken, so loadVer below adds to the very
        // headers registered here.
        MainToken.headers = headers
        // Sets a 60000 ms read timeout but 6000 ms write and connect timeouts, with 3 retries. A
        // 100 MiB disk cache is configured (100 × 1024 × 1024 = 104857600 bytes), while the mode
        // is NO_CACHE.
        EasyHttp.getInstance()
            .debug("EasyHttp", L.LOG_ENABLE)
            .setReadTimeOut(60000L)
            .setBaseUrl(HttpAPI.HOST) //设置全局URL
            .setWriteTimeOut(6000L) //设置全局写入超时时间
            .setConnectTimeout(6000L) //设置全局连接超时时间
            .setRetryCount(3) //设置全局超时重试次数
            .setRetryDelay(500) //设置全局超时重试延时
            .setRetryIncreaseDelay(500) //设置全局超时重试叠加延时
            .setCacheMode(CacheMode.NO_CACHE) //设置全局缓存模式，参考CacheMode
            .setCacheTime(-1L) //设置全局缓存过期时间
            .setCacheDiskConverter(SerializableDiskConverter()) //设置缓存的转换器
            .setCacheMaxSize(100L * 1024 * 1024) //设置缓存大小
            .setCacheVersion(1) //设置缓存版本
            .addConverterFactory(GsonConverterFactory.create())
            .addCommonHeaders(headers)
            .addCommonParams(params)
        loadVer(MainToken.versionName!!)
    }

    private fun loadVer(ver: String) {
        // Adds device details to the shared headers: network state, operator, MsgSentId from
        // App.rid, OS release, model and udid. It then registers them again as common headers, so
        // requests made after this point carry them.
        MainToken.headers.put("Content-Type", "application/json")
        MainToken.headers.put("network", NetworkUtils.getNetworkState(this))
        MainToken.headers.put("operator", NetworkUtils.getOperatorName(this))
        MainToken.headers.put("Platform", "Android")
        MainToken.headers.put("MsgSentId", App.rid)
        MainToken.headers.put("system", Build.VERSION.RELEASE)
        MainToken.headers.put("dervice", Build.MODEL)
        MainToken.headers.put("udid", NetworkUtils.getUDID(this))
        MainToken.headers.put("Version", MainToken.versionName)
        MainToken.headers.put("appid", "YOUR_WECHAT_APP_ID")
        if (MainToken.token!!.isNotEmpty()) {
            MainToken.headers.put("Authorization", MainToken.token)
        }
        EasyHttp.getInstance().addCommonHeaders(MainToken.headers)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back takes the same exit as a failed load and returns true, which consumes the key so
        // the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!MainToken.mainOpen) {
                startActivity(Intent(this@Template2Activity, MainActivity::class.java))
            }
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
