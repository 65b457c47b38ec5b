/*
 * Works as a splash screen. It finishes at once when it was only brought to the front or is not
 * the root of its task. Otherwise it starts a user-info request, waits one second on a background
 * thread, then opens MainActivity and finishes. A location-permission step and a header-setup step
 * also end in the same delayed hand-off. Every key press, including back, is consumed while it is
 * showing.
 */
package com.zendeza.cykj.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.KeyEvent
import androidx.core.app.ActivityCompat
import com.zendeza.cykj.App
import com.zendeza.cykj.MainActivity
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.utli.NetworkUtils
import com.zendeza.editor.MainToken
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.L
import com.zhouyou.http.EasyHttp

class WelcomeActivity : IMBaseActivity() {
    private var first = false
    private var list: List<String>? = null
    private var compel = false

    override fun onResume() {
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the app is already running, launching it again brings this activity forward with
        // this flag; finishing here returns the user to the existing task instead of replaying the
        // splash.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        if (!isTaskRoot) {
            finish()
            return
        }
        if (!isTaskRoot) {
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action == "android.intent.action.MAIN") {
                finish()
                return
            }
        }
        // Stored in the companion so that initPermission can reach the activity through
        // activity!!.
        activity = this
        CPresenter(this).getUserInfo()
        getAPPVersion()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 201 opens the contacts picker with ACTION_PICK and expects its answer under
        // code 66. Code 1 is the location request from initPermission, and it continues to
        // getAPPVersion whatever the user chose.
        if (requestCode == 201) {
            val i = Intent(
                Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI
            )
            startActivityForResult(i, 66)
        }
        L.e("ssssss", "requestCode == $requestCode")
        if (requestCode == 1) {
            L.e("ssssss", "xxxxxxxxx111")
            getAPPVersion()
        }
    }

    private fun initPermission() {
        // Below API 23 permissions are granted at install, so the flow goes straight to
        // getAPPVersion. On newer versions both location permissions are requested if either is
        // missing, and the reply arrives in onRequestPermissionsResult with code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    activity!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    activity!!,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ), 1
                )
            } else {
                L.e("ssssss", "xxxxxxxxx222")
                getAPPVersion()
            }
        } else {
            L.e("ssssss", "xxxxxxxxx3333")
            getAPPVersion()
        }
    }

    private fun getAPPVersion() {
        // versionName!! requires MainToken.versionName to be set before this runs.
        first = MainToken.isVersion(MainToken.versionName!!)
        // The one-second delay sleeps on a separate thread so the UI thread stays free, and start
        // is then called from that worker thread.
        Thread {
            Thread.sleep(1000)
            start()
        }.start()
    }

    private fun loadVer(ver: String) {
        // Fills the shared MainToken.headers map with device, network and app details, then
        // registers it as EasyHttp's common headers so later EasyHttp requests carry them.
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
        // Authorization is added only for a non-empty token, and token!! requires the token to be
        // non-null.
        if (MainToken.token!!.length > 0) {
            MainToken.headers.put("Authorization", MainToken.token)
        }
        EasyHttp.getInstance().addCommonHeaders(MainToken.headers)
        first = MainToken.isVersion(ver)
        Thread {
            Thread.sleep(1000)
            start()
        }.start()
    }

    internal var url = ""
    /**
     * Finishing after starting MainActivity means pressing back there does not return to the
     * splash.
     */
    internal fun start() {
        startActivity(Intent(this@WelcomeActivity, MainActivity::class.java))
        finish()
    }

    // 拦截所有按键（包括返回键）
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return true
    }

    companion object {
        /**
         * Holds the most recently created instance; it is set in onCreate.
         */
        var activity: Activity? = null
    }
}
