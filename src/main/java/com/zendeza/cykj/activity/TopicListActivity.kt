/*
 * Shows one topic, passed in as a serialized TypeData. The header has a blurred background image,
 * a rounded cover, the title and the description, and below it a pager holds one RecyFragment
 * bound with 2 and the topic id. As the AppBarLayout collapses past 150 pixels of offset, the info
 * block is hidden and a compact title takes its place, and this reverses when the bar expands
 * again.
 */
package com.zendeza.cykj.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.cykj.fragment.RecyFragment
import com.zendeza.editor.MainToken
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.bean.TypeData
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.MyViewPager
import com.google.android.material.appbar.AppBarLayout
import com.makeramen.roundedimageview.RoundedImageView
import kotlin.math.abs

class TopicListActivity : IMBaseActivity() {
    var topicType: TypeData? = null

    companion object {
        private const val POSITION = "TopicListActivity"
        fun openMain(context: Context, topicType: TypeData) {
            val intent = Intent(context, TopicListActivity::class.java)
            intent.putExtra(POSITION, topicType)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_topic_list)
        // The screen must be launched through openMain, since topicType!! below throws if this
        // extra is missing.
        topicType = intent.getSerializableExtra(POSITION) as TypeData?
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.iv_bg).layoutParams.width = MainToken.width
        // The header keeps a 446:271 width-to-height ratio at full screen width; for example, a
        // width of 1080 gives 1080*271/446 = 656 after integer division.
        findViewById<ImageView>(R.id.iv_bg).layoutParams.height = MainToken.width * 271 / 446
        // rel_area is given exactly the background image's size, so its content overlays the
        // header.
        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.width =
            findViewById<ImageView>(R.id.iv_bg).layoutParams.width
        findViewById<RelativeLayout>(R.id.rel_area).layoutParams.height =
            findViewById<ImageView>(R.id.iv_bg).layoutParams.height

        // This local copy shadows the nullable field, so the rest of onCreate works with a
        // non-null value.
        val topicType = topicType!!
        findViewById<TextView>(R.id.tv_name).text = topicType.topic_title
        findViewById<TextView>(R.id.tv_title).text = topicType.topic_title
        findViewById<TextView>(R.id.tv_content).text = topicType.topic_desc

        ImgLoader.displayBlur(this,topicType.topic_image,findViewById<ImageView>(R.id.iv_bg))
        ImgLoader.display(this,topicType.topic_image,findViewById<RoundedImageView>(R.id.iv_face))


        val list = ArrayList<Fragment>()
        list.add(RecyFragment().bind(2, topicType.id))

        findViewById<MyViewPager>(R.id.viewPager).adapter =FragmentAdapter(supportFragmentManager, list)
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener{
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                L.e("onOffsetChanged", "scrollY == $verticalOffset")
                // verticalOffset is 0 when the bar is fully expanded and grows negative as it
                // collapses, so abs is taken. For example, -200 hides ll_info and shows tv_title,
                // and -100 shows ll_info again.
                if (abs(verticalOffset) > 150) {
                    findViewById<LinearLayout>(R.id.ll_info).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.ll_info).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_title).visibility = View.INVISIBLE
                }
            }

        })
    }

}
