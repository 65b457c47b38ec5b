/*
 * Sets up process-wide state when the app starts. It loads two native libraries, opens a greenDAO
 * session on "notes-db", and initializes toasts, update checks, crash reporting, Fresco, the image
 * picker and push. It then reads the package version and configures EasyHttp with common headers.
 * The companion holds fields that other code reads, such as the DAO session, the App instance and
 * the push registration id. The activity list in the companion is created in onCreate, so
 * addActivity, the remove methods and removeAllActivity all need onCreate to have run first.
 */
package com.zendeza.cykj

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.StrictMode

import androidx.multidex.MultiDex

import cn.jpush.android.api.JPushInterface

import com.zendeza.cykj.green.DaoMaster
import com.zendeza.cykj.green.DaoSession
import com.zendeza.cykj.http.OKHttpUpdateHttpService
import com.zendeza.cykj.utli.CustomUpdateParser
import com.zendeza.cykj.utli.NetworkUtils
import com.zendeza.cykj.utli.PicassoImageLoader
import com.zendeza.editor.MainToken
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.L
import com.zendeza.editvideo.CApp
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.hjq.toast.ToastUtils
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.view.CropImageView
import com.tencent.bugly.beta.Beta
import com.tencent.bugly.crashreport.CrashReport
import com.xuexiang.xupdate.XUpdate
import com.xuexiang.xupdate.utils.UpdateUtils
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.cache.converter.SerializableDiskConverter
import com.zhouyou.http.cache.model.CacheMode
import com.zhouyou.http.model.HttpHeaders
import com.zhouyou.http.model.HttpParams

import java.io.File

import org.greenrobot.greendao.database.Database

import retrofit2.converter.gson.GsonConverterFactory

class App : CApp() {
    companion object {

        /**
         * The libraries load once, when the companion object is first initialized, before any of
         * its fields are read.
         */
        init {
            System.loadLibrary("opencv_java4")
            System.loadLibrary("native-lib")
        }
        @SuppressLint("StaticFieldLeak")
        lateinit var daoSession: DaoSession

        @SuppressLint("StaticFieldLeak")
        lateinit var application: App

        var statusbar = 0

        var navigation_bar_height = 0

        var share = 0;
        /**
         * Kept newest-first by addActivity; null until onCreate assigns a new list.
         */
        var mlist: MutableList<Activity>? = null
        //推送id
        var rid: String = ""

        var code: String = ""

        /**
         * Finishes every tracked activity but leaves them in the list; the !! throws if onCreate
         * has not yet created the list.
         */
        fun removeAllActivity() {
            for (activity in mlist!!) {
                activity.finish()
            }
        }

        var deal_with_today = ""

    }

    var imagePicker: ImagePicker? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned first so that later steps that pass application, such as initUpdate and
        // initFresco, receive this instance.
        application = this
        MainToken.application = this
        cPresenter = CPresenter(this)
        //添加了绿灯数据库
        val helper = ExampleOpenHelper(this, "notes-db")
        // Opening the writable database lets ExampleOpenHelper create the schema on first open;
        // the session below reuses this connection.
        val db = helper.writableDb
        daoSession = DaoMaster(db).newSession()
        //初始化
        ToastUtils.init(this)
        //升级框架
        initUpdate()
        //----bulg日志保存----
        CrashReport.initCrashReport(
            applicationContext,
            "YOUR_BUGLY_APP_ID",
            L.LOG_ENABLE
        )
        //初始化Fresco
        initFresco()

        // The mkdir result is ignored, and mkdir creates only the last path segment, not missing
        // parents.
        val file = File("/mnt/sdcard/aliyun")
        if (!file.exists()) {
            file.mkdir()
        }
        val builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()
        mlist = ArrayList<Activity>()
        //初始化图片选择器
        initImagePicker()
        //极光推送
        JPushInterface.setDebugMode(true)    // 设置开启日志
        JPushInterface.init(applicationContext)    // 初始化 JPush
        // getAPPVersion runs after this line and calls initHttp, so the value read here is what
        // goes out as the MsgSentId header.
        rid = JPushInterface.getRegistrationID(applicationContext)
        L.e("dffffffffff", "getRegistrationID == $rid")
        // Must stay after rid is set, because it builds the HTTP headers from rid and the version
        // fields it fills in.
        getAPPVersion()
    }

    /**
     * Builds common headers from network, device, version and token data and also stores them in
     * MainToken.headers for reuse elsewhere; versionName must already be set by getAPPVersion.
     */
    private fun initHttp() {
        EasyHttp.init(this)
        //可以全局统一设置全局参数
        val params = HttpParams()
        //可以全局统一设置全局头
        val headers = HttpHeaders()
        headers.put("Content-Type", "application/json")
        headers.put("network", NetworkUtils.getNetworkState(this))
        headers.put("operator", NetworkUtils.getOperatorName(this))
        headers.put("Platform", "Android")
        headers.put("MsgSentId", App.rid)
        headers.put("system", Build.VERSION.RELEASE)
        headers.put("dervice", Build.MODEL)
        headers.put("udid", NetworkUtils.getUDID(this))
        headers.put("Version", MainToken.versionName)
        headers.put("appid", "YOUR_WECHAT_APP_ID")
        // The !! throws if token is null; Authorization is added only for a non-empty token.
        if (MainToken.token!!.isNotEmpty()) {
            headers.put("Authorization",MainToken.token)
        }
        MainToken.headers=headers
        // Times are in milliseconds: a 60 s read timeout, 6 s write and connect timeouts, and 3
        // retries whose delay starts at 500 ms and grows by 500 each time; 104857600 bytes is 100
        // MiB.
        EasyHttp.getInstance() //开启调试模式
            .debug("EasyHttp", L.LOG_ENABLE)
            .setReadTimeOut(60000L)
            .setBaseUrl(HttpAPI.HOST)
            .setWriteTimeOut(6000L)
            .setConnectTimeout(6000L)
            .setRetryCount(3)
            .setRetryDelay(500)
            .setRetryIncreaseDelay(500)
            .setCacheMode(CacheMode.NO_CACHE)
            .setCacheTime(-1L)
            .setCacheDiskConverter(SerializableDiskConverter())
            .setCacheMaxSize(104857600L)
            .setCacheVersion(1)
            .addConverterFactory(GsonConverterFactory.create())
            .addCommonHeaders(headers)
            .addCommonParams(params)
    }

    /**
     * On API 28 and above it uses longVersionCode, otherwise the int versionCode, and stores both
     * as strings. When the package lookup throws, the version fields stay as they were, and
     * initHttp still runs from the call after the try.
     */
    private fun getAPPVersion() {
        val packageManager: PackageManager = getPackageManager()
        try {
            val packageInfo: PackageInfo = packageManager.getPackageInfo(getPackageName(), 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                MainToken.versionCode = packageInfo.longVersionCode.toString()
            } else {
                MainToken.versionCode = packageInfo.versionCode.toString()
            }
            MainToken.versionName = packageInfo.versionName
            initHttp()
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        initHttp()
    }

    fun initImagePicker() {
        // These settings change the shared ImagePicker singleton, so they apply to every screen
        // that later uses getInstance.
        imagePicker =ImagePicker.getInstance()
        imagePicker?.imageLoader = PicassoImageLoader()   //设置图片加载器
        imagePicker?.setShowCamera(true)  //显示拍照按钮
        imagePicker?.setCrop(false)        //允许裁剪（单选才有效）
        imagePicker?.setSaveRectangle( true) //是否按矩形区域保存
        imagePicker?.setSelectLimit(1)    //选中数量限制
        imagePicker?.setStyle(CropImageView.Style.RECTANGLE)  //裁剪框的形状
        imagePicker?.setFocusWidth(1000)                            //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker?.setFocusHeight(1000)        //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker?.setOutPutX(800)                         //保存文件的宽度。单位像素
        imagePicker?.setOutPutY(800)                         //保存文件的高度。单位像素
    }

    /**
     * Configures two updaters: Beta shows its upgrade dialog only over MainActivity, using a
     * custom layout. XUpdate sends ver and appKey as GET parameters, parses replies with
     * CustomUpdateParser and fetches through OKHttpUpdateHttpService. It reads application, so it
     * must run after onCreate assigns it.
     */
    private fun initUpdate() { //检查更新
        Beta.canShowUpgradeActs.add(MainActivity::class.java)
        Beta.upgradeDialogLayoutId = R.layout.xupdate_dialog_app1
        // 设置自动初始化
        Beta.autoInit = true
        // 设置自动检查更新
        Beta.autoCheckUpgrade = true
        XUpdate.get() //设置是否开启debug
            .debug(L.LOG_ENABLE) //设置是否仅wifi下检查更新
            .isWifiOnly(false) //设置默认的http请求方式是否为get
            .isGet(true) //设置是否自动模式
            .isAutoMode(false) //设置请求版本更新请求的版本号的可以传的版本标识参数
            .param("ver", UpdateUtils.getVersionCode(application)) //设置请求版本更新请求的可以传的应用标识参数
            .param("appKey", packageName)
            //设置版本更新的解析器
            .setIUpdateParser(CustomUpdateParser()) //设置版本更新出错的监听
            .setOnUpdateFailureListener { error ->
                error.code
            }
            //设置版本更新的网络请求具体实现（这里是自己实现的）
            .setIUpdateHttpService(OKHttpUpdateHttpService())
            .init(application)
    }

    //Fresco初始化
    fun initFresco() {
        // Downsampling lets the pipeline decode large images at a reduced size instead of full
        // resolution.
        val config = ImagePipelineConfig.newBuilder(application)
            .setDownsampleEnabled(true)
            .build()
        Fresco.initialize(application, config)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs before onCreate, so classes in secondary dex files can be loaded by the time
        // onCreate executes.
        MultiDex.install(this)
    }

    /**
     * An activity already in the list is ignored; a new one goes to index 0, so the first element
     * is always the most recently added.
     */
    fun addActivity(activity: Activity) {
        if (mlist!!.contains(activity)) {
            return
        } else {
            mlist!!.add(0, activity) //每新第一层，放在第一个位置
        }
    }

    /**
     * Finishes the activity even when it was not tracked.
     */
    fun removeActivity(activity: Activity) {
        if (mlist!!.contains(activity)) {
            mlist!!.remove(activity)
        }
        activity.finish()
    }

    /**
     * Unlike removeActivity, an activity that is not in the list is left running.
     */
    fun removeActivitys(activity: Activity) {
        if (mlist!!.contains(activity)) {
            mlist!!.remove(activity)
            activity.finish()
        }
    }

    /**
     * Only calls through to DaoMaster.OpenHelper, which handles creating the tables on first open.
     */
    class ExampleOpenHelper(context: Context?, name: String?) :
        DaoMaster.OpenHelper(context, name) {
        override fun onCreate(db: Database) {
            super.onCreate(db)
        }
    }

    /**
     * Created in onCreate with this App as its argument; null before that.
     */
    var cPresenter: CPresenter? = null


}
