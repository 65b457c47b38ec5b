/*
 * Hosts the main screen: a bottom tab bar that swaps fragments inside R.id.content. onCreate reads
 * the starting Home position from the "id" extra, caches memory and screen sizes into MainToken
 * and App, and installs the auth header. It then either shows the agreement dialog, which selects
 * tab 0 only after acceptance, or checks for updates and selects tab 0 directly. selectedFragment
 * hides every fragment, then adds or shows the chosen one and records it in the companion option,
 * which onResume reselects. EventBus registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.zendeza.cykj

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.ContactsContract
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.dialog.AgreeDialog
import com.zendeza.cykj.dialog.NotificationDialog
import com.zendeza.cykj.editor.EidtVideoActivity
import com.zendeza.cykj.fragment.DynamicFragment
import com.zendeza.cykj.fragment.HomeFragment
import com.zendeza.cykj.fragment.MeFragment
import com.zendeza.cykj.fragment.MsgFragment
import com.zendeza.cykj.fragment.UserFragment
import com.zendeza.cykj.utli.NotificationAccess
import com.zendeza.editor.MainToken
import com.zendeza.editor.eventbus.DeleteWorkerEvent
import com.zendeza.editor.eventbus.UserPageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.http.HttpAPI
import com.zendeza.editor.utlis.L
import com.xuexiang.xupdate.XUpdate
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.model.HttpHeaders

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : IMBaseActivity() {
    var homeFragment: HomeFragment? = null
    var userFragment: UserFragment? = null
    var dynamicFragment: DynamicFragment? = null
    var msgFragment: MsgFragment? = null
    var myFragment: MeFragment? = null

    /**
     * Parsed from the "id" extra and handed to HomeFragment.position only when that fragment is
     * first created; later changes have no effect on an existing HomeFragment.
     */
    var option2: Int = 0

    /**
     * Timestamp of the last accepted tab click, used by onClick's 500 ms debounce.
     */
    var lastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        EventBus.getDefault().register(this)
        try {
            // A missing extra skips the block, and a non-numeric one makes toInt throw; the catch
            // swallows it, so option2 stays 0 in both cases.
            intent.getStringExtra("id")?.let { option2 = it.toInt() }
        } catch (e: Exception) {
        }
        // Zero acts as "not yet measured", so memory is queried only while MainToken.totalMem is
        // unset.
        if (MainToken.totalMem == 0L) {
            val mActivityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo()
            mActivityManager.getMemoryInfo(mi)
            val availableMegs = mi.availMem / 1000000L//可用内存 (MB)
            mi.lowMemory//是否低内存
            mi.threshold / 1000000L//低内存阀值
            // Decimal megabytes, e.g. 4,000,000,000 bytes / 1,000,000 = 4000.
            MainToken.totalMem = mi.totalMem / 1000000L
        }

        // The presenter is stored in the inherited cPresenter field, which onDeleteWorkerEvent
        // also uses.
        cPresenter = CPresenter(this@MainActivity)
        cPresenter!!.getUserInfo()

        MainToken.width = resources.displayMetrics.widthPixels;
        MainToken.height = resources.displayMetrics.heightPixels;

        //获取status_bar_height 资源的ID
        val resourceId = applicationContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource does not exist, so App keeps its previous
        // value in that case.
        if (resourceId > 0) {
            App.statusbar = applicationContext.resources.getDimensionPixelSize(resourceId)
            //根据资源ID获取响应的尺寸值
        }
        val navigationId = applicationContext.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (navigationId > 0) {
            App.navigation_bar_height = applicationContext.resources.getDimensionPixelSize(navigationId)
        }
        L.e("键盘", "App.statusbar == ${App.statusbar}")


        // token must be non-null here, or the !! throws. The Authorization header is added to
        // EasyHttp's common headers so later requests carry it, while MsgSentId goes into the
        // separate MainToken.headers map.
        if (MainToken.token!!.isNotEmpty()) {
            val headers = HttpHeaders()
            if (MainToken.token!!.isNotEmpty()) {
                MainToken.headers.put("MsgSentId", App.rid)
                headers.put("Authorization", MainToken.token)
            }
            EasyHttp.getInstance().addCommonHeaders(headers);
        }
        // agree being true means the agreement has not been accepted yet; go() clears it, and
        // onResume waits for that before selecting a tab. Declining via dismiss closes every
        // activity through App.
        if (MainToken.agree!!) {
            AgreeDialog(this@MainActivity, object : AgreeDialog.OnClick {
                override fun go() {
                    selectedFragment(0)
                    MainToken.agree = false
                    showNotif()
                    //检查更新
                    XUpdate.newBuild(this@MainActivity)
                            .updateUrl(HttpAPI.upgrade_info)
                            .supportBackgroundUpdate(true) //在后台会进行下载，下载完毕后会弹出通知栏提示安装
                            .update()
                }

                override fun dismiss() {
                    App.removeAllActivity()
                }
            }).show()
        } else {
            //检查更新
            XUpdate.newBuild(this@MainActivity)
                    .updateUrl(HttpAPI.upgrade_info)
                    .supportBackgroundUpdate(true) //在后台会进行下载，下载完毕后会弹出通知栏提示安装
                    .update()
            selectedFragment(0)
        }

    }

    /**
     * Shows the dialog only when the app's notifications are disabled; go opens the system
     * notification settings, and dismiss does nothing.
     */
    fun showNotif() {
        if (!NotificationManagerCompat.from(this)
                        .areNotificationsEnabled()
        ) {
            NotificationDialog(this@MainActivity, object : NotificationDialog.OnClick{
                override fun go() {
                    NotificationAccess.openNotificationSettingsForApp(this@MainActivity)
                }

                override fun dismiss() {

                }
            }).show()
            L.e("NotificationAccess", "通知没打开哦")
        }
    }

    fun onClick(v: View) {

        // Debounce: with a click accepted at 1000 ms, one at 1300 ms is ignored (300 ≤ 500) and
        // one at 1600 ms is accepted (600 > 500).
        if (System.currentTimeMillis() - lastClickTime > 500) {
            lastClickTime = System.currentTimeMillis()
            MeFragment.mLoginType = ""
            when (v.id) {
                R.id.tab1 -> {
                    selectedFragment(0)

                }
                R.id.tab2 -> {
                    selectedFragment(1)
                }
                R.id.tab3 -> {
                    // Launches the editor and also switches to index 2, so MsgFragment shows
                    // behind the editor.
                    EidtVideoActivity.openMain(this, "", null, null)
                    selectedFragment(2)
                }
                // tab4 and tab5 both map to index 3, and index 3 highlights tab5.
                R.id.tab4 -> {
                    selectedFragment(3)
                }
                R.id.tab5 -> {
                    selectedFragment(3)
                }

            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Opens the contacts picker with request code 66 whenever request 201 returns, without
        // checking grantResults.
        if (requestCode == 201) {
            val intent = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
            )
            startActivityForResult(intent, 66)
        }
    }

    /**
     * Hides all fragments, then lazily adds the chosen one on first use or shows the existing one,
     * all in a single transaction. Writing option first lets onResume restore this tab. Values
     * outside 0–3 only hide everything and commit.
     */
    fun selectedFragment(position: Int) {
        L.e("MainActivity", "option ==  $position")
        option = position
        val fm: FragmentManager = supportFragmentManager
        val transaction: FragmentTransaction =
                fm.beginTransaction()
        hideFragment(transaction!!)

        when (position) {
            // Light status-bar icons depend on login state, because MeFragment draws under the
            // transparent bar (fitWindow false).
            3 -> {
                if (MainToken.login) {
                    UltimateBarX.statusBar(this)
                            .transparent()
                            .fitWindow(false)
                            .light(true)
                            .apply()
                } else {
                    UltimateBarX.statusBar(this)
                            .transparent()
                            .fitWindow(false)
                            .light(false)
                            .apply()
                }
                // A failure while creating the fragment or finding tab5 is logged, and the
                // transaction still commits with every fragment hidden.
                try {
                    if (myFragment == null) {
                        myFragment = MeFragment()
                        transaction.add(R.id.content, myFragment!!)
                    } else {
                        transaction.show(myFragment!!)
                    }
                    tabSelected(findViewById(R.id.tab5))
                } catch (e: Exception) {
                    L.e("onUserInfoEvent", "Exception  == $e")
                }

            }
            0 -> {

                UltimateBarX.statusBar(this)
                        .color(Color.parseColor("#000000"))
                        .fitWindow(true)
                        .light(false)
                        .apply()

                if (homeFragment == null) {
                    homeFragment = HomeFragment()
                    homeFragment!!.position = option2
                    L.e("dfgggggg", "option2== $option2")
                    transaction.add(R.id.content, homeFragment!!)
                } else {
                    transaction.show(homeFragment!!)
                }
                tabSelected(findViewById(R.id.tab1))

            }
            1 -> {

                if (dynamicFragment == null) {
                    dynamicFragment = DynamicFragment()
                    transaction.add(R.id.content, dynamicFragment!!)
                } else {
                    transaction.show(dynamicFragment!!)
                }
                tabSelected(findViewById(R.id.tab2))

            }
            // Index 2 highlights the tab3 view, which is the same view that onClick uses to launch
            // the editor.
            2 -> {
                if (msgFragment == null) {
                    msgFragment = MsgFragment()
                    transaction.add(R.id.content, msgFragment!!)
                } else {
                    transaction.show(msgFragment!!)
                }
                tabSelected(findViewById(R.id.tab3))

            }
        }

        // Allowing state loss lets the commit run even after the activity state has been saved.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Opens the video editor with no clip (the "pian" tool of Home2Fragment), as the third tab
     * does.
     */
    fun openPian() {
        EidtVideoActivity.openMain(this, "", null, null)
    }

    /**
     * Clears all five tabs, then selects one. tab3 is read as a RelativeLayout and the others as
     * LinearLayout, so changing their layout types needs matching changes here.
     */
    private fun tabSelected(tab: ViewGroup) {
        findViewById<LinearLayout>(R.id.tab1).setSelected(false)
        findViewById<LinearLayout>(R.id.tab2).setSelected(false)
        findViewById<RelativeLayout>(R.id.tab3).setSelected(false)
        findViewById<LinearLayout>(R.id.tab4).setSelected(false)
        findViewById<LinearLayout>(R.id.tab5).setSelected(false)
        tab.setSelected(true)
    }

    /**
     * Hides every fragment that has been created, so that after selectedFragment only the chosen
     * fragment is visible.
     */
    fun hideFragment(transaction: FragmentTransaction) {
        //如果不为空，就先隐藏起来
        if (homeFragment != null) {
            transaction.hide(homeFragment!!)
        }
        if (myFragment != null) {
            transaction.hide(myFragment!!)
        }
        if (userFragment != null) {
            transaction.hide(userFragment!!)
        }
        if (msgFragment != null) {
            transaction.hide(msgFragment!!)
        }
        if (dynamicFragment != null) {
            transaction.hide(dynamicFragment!!)
        }
    }

    /**
     * Back calls exit() and is consumed; every other key reaches default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed, so the activity is never finished by the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Unregistering here balances the registration in onCreate, so the bus holds no reference
        // to a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()

    }

    protected override fun onResume() {
        super.onResume()
        // Reselecting option restores the last tab, or the one set by onUserPageEvent. This is
        // skipped while the agreement is pending, because AgreeDialog.go selects the tab itself.
        if (MainToken.agree != true) {
            selectedFragment(option)
        }
        // MainToken.mBitS is emptied on every resume.
        MainToken.mBitS.clear()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPageEvent(event: UserPageEvent) {
        // Only sets option to 3 without switching tabs; the switch happens at the next onResume
        // through selectedFragment(option).
        if (event.type == 1) {
            option = 3
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteWorkerEvent(event: DeleteWorkerEvent) {
        // Forwards the event's type to the presenter's delete_works with a null second argument.
        cPresenter?.delete_works(event.type, null)
    }

    companion object {
        /**
         * Shared across instances, so it survives activity recreation within the same process.
         */
        var option: Int = 0
        val POSITION = "MainActivity"

        fun openMain(context: Context, position: Int) {
            val intent = Intent(context, MainActivity::class.java)
            // The position is sent as a string to match the String read and toInt parse in
            // onCreate.
            intent.putExtra("id", position.toString())
            // NEW_TASK allows a start from a non-activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

    }


}
