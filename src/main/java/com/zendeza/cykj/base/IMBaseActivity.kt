package com.zendeza.cykj.base

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.editor.MainToken
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.StringUtils
import com.zendeza.editor.utlis.WXShare
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate

/**
 * Base activity that locks the screen to portrait, records the screen size once, registers itself
 * in the App activity list, and offers image picking, permission checks and one-key phone login to
 * its subclasses.
 */
open class IMBaseActivity : AppCompatActivity() {

    private var time:Long = 0
    /**
     * Exits only on a second call within 2000 ms of the first. For example, a press at 10000 ms
     * shows the toast and stores 10000. A second press at 11500 ms gives a gap of 1500, so the
     * clipboard is cleared and every registered activity is closed.
     */
    fun exit(){
        if ((System.currentTimeMillis()-time)>2000){//System.currentTimeMillis()无论何时调用，肯定大于2000
            time=System.currentTimeMillis();
            EToastUtils.show("再点击一次退出应用程序");
        }else {
            MainToken.clearClipboard()
            removeAll()
        }
    }
    private var application: App? = null
    /**
     * Assigned in onCreate. openImageSelect, finish, addActivity and removeActivity dereference
     * it, so they need onCreate to have run first.
     */
    private var context: IMBaseActivity? = null
    var cPresenter: CPresenter? = null
    var inputManager   :InputMethodManager? = null
    var mTokenResultListener:TokenResultListener? = null
    //一键登录
    var mPhoneNumberAuthHelper:PhoneNumberAuthHelper? = null
    var page = 1
    /**
     * The picker's result comes back through onActivityResult with the IMAGE_PICKER request code.
     */
    fun openImageSelect() {
         startActivityForResult(Intent(context, ImageGridActivity::class.java), IMAGE_PICKER);
    }

    /**
     * Subclasses override this to receive the picked images. By default it only logs them as JSON.
     */
    open fun showImg(images: java.util.ArrayList<ImageItem>){
        L.e("选择图片返回","images "+GsonManager.getInstance().toJson(images)+" ");
    }


    var IMAGE_PICKER = 1111
    var message = ""

    /**
     * Only a non-null result for IMAGE_PICKER reaches showImg. Anything else, including a
     * cancelled pick with null data or the 444 request from checkIsAndroidO, falls through to
     * closeActivity.
     */
    open override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null&&requestCode == IMAGE_PICKER){
            showImg(data.getSerializableExtra("extra_result_items") as java.util.ArrayList<ImageItem>)
        }else{
            closeActivity()
        }
    }

    /**
     * Hook for subclasses that does nothing by default. onActivityResult calls it for every result
     * that is not an image pick.
     */
    open fun closeActivity(){

    }

    /**
     * Hook for subclasses that does nothing by default.
     */
    open fun getResultWithToken(token:String){

    }

    val REQUEST_PERMISSION_STORAGE = 1
    /**
     * context must be set before addActivity, because addActivity dereferences it. inputManager
     * must be set here because onDestroy uses it without a null check.
     */
    open override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // A width of 0 means no activity has stored the size yet. The first activity to be created
        // records it, and later ones keep that value.
        if (MainToken.width == 0){
            MainToken.width = resources.displayMetrics.widthPixels
            MainToken.height = resources.displayMetrics.heightPixels
        }
        if (application == null) {
            application = getApplication() as App
        }
        context = this
        inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Lays content out behind the status bar and asks for dark status-bar icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        addActivity()
    }

    /**
     * Sets how many images the picker lets the user select at once.
     */
    fun initImagePicker(limit: Int) {
        ImagePicker.getInstance().selectLimit = limit
    }

    /**
     * True when both permissions the photo picker's capture needs, storage and camera, are
     * granted.
     */
    fun checkToCapture(): Boolean {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && checkPermission(Manifest.permission.CAMERA)
    }

    open fun checkPermission(permission: String): Boolean {
        val permissionCheck = ActivityCompat.checkSelfPermission(this, permission)
        return permissionCheck == PackageManager.PERMISSION_GRANTED
    }

    /**
     * From Android O on, if the app may not install unknown packages, this opens that settings
     * page with request code 444. The return lands in the else branch of onActivityResult.
     */
    fun checkIsAndroidO(): Unit {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!packageManager.canRequestPackageInstalls()) {
                startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + packageName)),444);

            }
        }
    }
    open override fun onResume() {
        super.onResume()
    }

    /**
     * Reads the copied text through StringUtils and logs it.
     */
    private fun getInfo() {
        var copy = StringUtils.getCopy(this)
        L.e("getInfo","copy =="+copy)
    }


    /**
     * The keyboard is hidden while the window token still exists, before super.onDestroy. The
     * activity is then dropped from the App list, which needs onCreate to have set application.
     */
    open override fun onDestroy() {
        inputManager!!.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        super.onDestroy()
        application!!.removeActivity(this)
    }


    override fun finish() {
        L.e("IMBaseActivity", "关闭Activity== " + context!!.localClassName)
        super.finish()
    }

    /**
     * Registering here lets removeAll and App.removeAllActivity close this activity later.
     */
    private fun addActivity() {

        L.e("IMBaseActivity", "addActivity== " + context!!.localClassName)
        application!!.addActivity(context!!)
    }

    // Activity 关闭时，删除Activity列表中的Activity对象
    fun removeActivity() {
        application!!.removeActivity(context!!)
    }

    // Activity 关闭时，删除Activity列表中的Activity对象
    fun removeActivity(activity: Activity) {
        application!!.removeActivity(activity)
    }

    // 关闭所有Activity，清空缓存的Activity列表
    fun removeAll() {
        App.removeAllActivity()
    }

    /**
     * 隐藏手机底部的虚拟导航按键
     */
    protected fun hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        val v = this.getWindow().getDecorView()
        // On API 12 to 18 only the navigation bar is hidden. On 19 and above the status bar is
        // hidden too, and sticky immersive mode lets the bars reappear briefly on a swipe.
        if (Build.VERSION.SDK_INT > 11 && Build.VERSION.SDK_INT < 19) {
            // lower api
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        } else if (Build.VERSION.SDK_INT >= 19) {
            //for new api versions.
            v.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }
    /**
     * Creates the token listener and a login helper configured with the SDK secret. oneKeyLogin
     * passes mTokenResultListener on, so sdkInit must run first or that listener is null.
     */
    public fun sdkInit() {
        //获取鉴权回调接口 按需实现
        mTokenResultListener = object : TokenResultListener {
            override fun onTokenSuccess(ret: String) {
            }

            override fun onTokenFailed(ret: String) {
                L.e("一键登录", "获取token失败：$ret")
                try {
                    val tokenRet = TokenRet.fromJson(ret)
                    if ("700000" == tokenRet.code) {
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Detaching the listener after a failure stops further callbacks from this
                // attempt.
                mPhoneNumberAuthHelper!!.setAuthListener(null)
            }
        }
        //获取默认控件实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(this,mTokenResultListener).apply {
            reporter.setLoggerEnable(true)
            setAuthSDKInfo(Constants.AUTH_SECRET)
        }

    }




    fun oneKeyLogin() {
        // Fetches the helper again with the application context and the listener from sdkInit.
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(applicationContext, mTokenResultListener)

        val config = AuthUIConfig.Builder()
            .setNavColor(0xffffffff.toInt())
            .setNavReturnImgDrawable(getDrawable(R.mipmap.btn_title_return_icon))
            .setLogoImgDrawable(getDrawable(R.mipmap.ic_launcher))
            .setLogBtnBackgroundDrawable(getDrawable(R.drawable.bg_btn_y))
            .setLogBtnTextColor(0xfffed700.toInt())
            .create()
        mPhoneNumberAuthHelper!!.setAuthUIConfig(config)
        L.e("登录设置", config.toString())
        val xmlConfig = AuthRegisterXmlConfig.Builder().setLayout(R.layout.other_login, object :
            AbstractPnsViewDelegate() {
            override fun onViewCreated(view: View) {
                // Places the extra-login icon row at 70% of the screen height recorded in
                // onCreate. For example, a height of 2000 px gives a topMargin of 1400 px, and the
                // row spans the full recorded width.
                val containIcon: View = findViewById(R.id.container_icon)
                val layOut =  containIcon.layoutParams as RelativeLayout.LayoutParams
                layOut.topMargin = (MainToken.height*0.7).toInt()
                layOut.width = MainToken.width
                view.findViewById<View>(R.id.wchat_btn).setOnClickListener(View.OnClickListener {
                    WXShare.getInstance(this@IMBaseActivity).loginWX()
                })
                // This button only shows a toast; the WeChat button above starts a WeChat login.
                view.findViewById<View>(R.id.ali_btn).setOnClickListener(View.OnClickListener {
                    EToastUtils.show("暂未开通")
                })

            }
        }).build()
        mPhoneNumberAuthHelper!!.addAuthRegisterXmlConfig(xmlConfig)
        //拉起loading
        mPhoneNumberAuthHelper!!.getLoginToken(this, 5000)
    }
}
