/*
 * Hosts a ViewPager holding one TemplateDetFragment, which is bound to the shared companion list
 * listData, a start position and a type id. When an "id" extra is present, onCreate first fetches
 * that single template and builds the pager in the callback; otherwise it uses whatever listData
 * already holds. Callers start it through openMain. The screen closes itself on a UserPageEvent
 * from EventBus and keeps Jzvd playback in step with pause and resume. It can also open a Matisse
 * image picker, whose result is handed to PerviewActivity.
 */
package com.zendeza.cykj.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import cn.jzvd.Jzvd
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.editor.PerviewActivity
import com.zendeza.cykj.fragment.TemplateDetFragment
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.TemplateBean3
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.eventbus.UserPageEvent
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.FileUtli
import com.zendeza.editor.utlis.L
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.util.EnumSet
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TemplateActivity : IMBaseActivity() {
    companion object {
        /**
         * POSITION is the extra key for the start index; the type id travels under the same key
         * with "1" appended.
         */
        val POSITION = "TemplateActivity"
        /**
         * Shared by all instances through the companion object; onCreate replaces it when an id
         * extra arrives and otherwise builds the pager from its current contents.
         */
        var listData = ArrayList<TemplateData>()
        fun openMain(context: Context, position: Int, typeId: String) {
            val intent = Intent(context, TemplateActivity::class.java)
            intent.putExtra(POSITION, position)
            intent.putExtra(POSITION + "1", typeId)
            // FLAG_ACTIVITY_NEW_TASK lets the caller pass a non-activity Context, such as the
            // application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    /**
     * Request code that ties the picker launched in openPhoto to its answer in onActivityResult.
     */
    private val REQUEST_DYNAMIC = 21
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tempalate)
        cPresenter = CPresenter(this)
        UltimateBarX
            .statusBar(this) //  状态栏
            .transparent()
            .fitWindow(false) // 设置是否应用系统窗口的属性（fitsSystemWindows），如果设置为 true，会在视图的顶部添加一个刚好相当于状态栏高度的 padding
            .light(false) // 设置状态栏的图标和字体的颜色
            .apply()
        var position = 0
        var typeId = ""
        val list = ArrayList<Fragment>()
        L.e("空文件","Exception == 1111")
        MainToken.mBitS.clear()
        try {
            position = intent.getIntExtra(POSITION, 0)
            // The string template turns a missing extra into the text "null" rather than a Kotlin
            // null; the id check below relies on that.
            typeId="${intent.getStringExtra(POSITION+"1")}"
            val id="${intent.getStringExtra("id")}"
            // Example: opened with id extra "abc", listData is reset and the pager is built only
            // inside the callback, and only when code is 0. Opened without the extra, id is "null"
            // and the later code uses the list already in listData.
            if (id!="null"){
                listData= ArrayList<TemplateData>()
                cPresenter?.getTmpDataDet(id,object : BaseView<TemplateBean3> {
                    override fun result(bean: TemplateBean3) {
                        if (bean.code==0){
                            listData.add(bean.data)
                            // The fetched template is the only item, at index 0, so it is marked
                            // to play whatever position was passed.
                            listData[0].isPlay=true
                            list.add(TemplateDetFragment().bind(listData,position,typeId))
                            findViewById<ViewPager>(R.id.viewPager).adapter =
                                FragmentAdapter(supportFragmentManager,list)
                        }
                    }

                    override fun error() {

                    }

                })
            }
        }catch (e:Exception){
            L.e("空文件","Exception == 4444")
        }

        EventBus.getDefault().register(this)
        // Clears the app's external "template" files directory each time this screen is created.
        FileUtli.deleteFile(getExternalFilesDir("template"))
        L.e("空文件","Exception == 5555")
        // If the fetch answers after onCreate has got this far, listData is still empty here, so
        // this returns and the callback sets the pager instead.
        if (listData.size==0){
            return
        }
        // The bounds check keeps an out-of-range position from throwing; for example, position 3
        // with 3 items marks nothing as playing.
        if (listData.size>position) listData[position].isPlay = true
        list.add(TemplateDetFragment().bind(listData,position,typeId))
        findViewById<ViewPager>(R.id.viewPager).adapter =
            FragmentAdapter(supportFragmentManager,list)
        L.e("空文件","Exception == 6666")
    }

    override fun onDestroy() {
        // Each Jzvd call in the lifecycle methods is wrapped so that a player exception cannot
        // stop the rest of the method or the super call.
        try{
            Jzvd.releaseAllVideos()
        }catch (e:Exception){}
        // Pairs with the register call in onCreate so the destroyed activity stops receiving
        // UserPageEvent.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread; types 0 and 1 both close the screen, and other types are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun onUserPageEvent(event:UserPageEvent){
        if (event.type==1){
            finish()
        }else if (event.type==0){
            finish()
        }
    }

    override fun onPause() {
        try{
            Jzvd.goOnPlayOnPause()
        }catch (e:Exception){}
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        try{
            Jzvd.goOnPlayOnResume()
        }catch (e:Exception){}
    }

    /**
     * Opens the picker for up to nine JPEG or PNG images, with camera capture through the given
     * FileProvider authority, and passes tmpConfig along via setTempData. The result comes back to
     * onActivityResult under REQUEST_DYNAMIC.
     */
    fun openPhoto(tmpConfig:TempData){
        Matisse.from(this)
            .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG), false) //加载资源
            .showSingleMediaType(true)
            .maxSelectable(9) //最大选择图片数
            .countable(true)  //是否显示选中顺序
            .capture(true) //开启摄像
            .captureStrategy(CaptureStrategy(true, "com.zendeza.cykj.fileProvider", "test")) //图片保存目录
            .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) //方向
            .autoHideToolbarOnSingleTap(true)
            .setTempData(tmpConfig)
            .theme(R.style.Matisse_Dracula) //主题样式
            .forResult(REQUEST_DYNAMIC) //请求码
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        L.e("onActivityResult", "requestCode == $requestCode")
        L.e("onActivityResult", "resultCode == $resultCode")
        // Only an OK answer to the picker request is handled here: it reads the TempData
        // serialized under "tempData" and opens PerviewActivity with it, and any exception on the
        // way, such as missing data or a wrong type, is swallowed. All other results go to the
        // superclass.
        if (requestCode == REQUEST_DYNAMIC && resultCode == Activity.RESULT_OK) {
            try {
                val tempData = data!!.getSerializableExtra("tempData") as TempData
                PerviewActivity.openMain(this, tempData, null)
            } catch (e: Exception) {
            }
        } else super.onActivityResult(requestCode, resultCode, data)
    }
}
