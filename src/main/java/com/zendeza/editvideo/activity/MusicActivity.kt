/*
 * Lets the user pick background music. It fetches music categories and builds one MusicFragment
 * per category in a pager with a tab indicator. Any MusicData returned by the local-audio or
 * search screens is passed back to this activity's caller. palyMusic previews a track: a new track
 * replaces the MediaPlayer, while the same track with a new start only seeks. A polling thread
 * loops playback between start and end and pushes the position to the visible fragment; passing
 * null or destroying the activity ends it.
 */
package com.zendeza.editvideo.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.zendeza.editor.BaseView
import com.zendeza.editor.adapter.FragmentAdapter
import com.zendeza.editor.bean.MusicData
import com.zendeza.editor.bean.TypeBean
import com.zendeza.editor.bean.TypeData
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.L
import com.zendeza.editor.view.MyViewPager
import com.zendeza.editvideo.R
import com.zendeza.editvideo.fragment.MusicFragment
import com.hjq.toast.ToastUtils
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

import java.io.IOException

import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView

class MusicActivity : AppCompatActivity() {
    /**
     * One request code serves both AudioSelectActivity and SearchMusicActivity2, so
     * onActivityResult handles a result from either screen the same way.
     */
    var SElMUSIC = 444
    var mediaPlayer: MediaPlayer? = null
    /**
     * Set true when a preview starts and false to end the polling loop.
     */
    var stop = false
    /**
     * Indexes match pager positions and the category order of the tabs; the polling loop reads the
     * entry at the pager's currentItem.
     */
    var listFragment:ArrayList<Fragment> = arrayListOf()
    var selMusicData: MusicData?=null
    /**
     * Volatile so that a running poller sees when it has been replaced or cleared, which is how an
     * older thread learns to exit.
     */
    @Volatile
    var timeThread: Thread? = null

    /**
     * Loop bounds, compared with MediaPlayer.currentPosition; end is taken from every call, start
     * only for a new track or a changed stat.
     */
    var start =0
    var end = 0
    /**
     * Read from the launching intent's "time" extra, 0 if absent, and passed on to each fragment
     * and to both selector screens.
     */
    var needTime:Int=0



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000")).fitWindow(true).light(false).apply()

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }


        needTime = intent.getIntExtra("time",0)
        findViewById<TextView>(R.id.tv_native).setOnClickListener {
            val intent = Intent(this, AudioSelectActivity::class.java)
            intent.putExtra("time", this.needTime)
            this.startActivityForResult(intent, SElMUSIC)
        }






        // Tabs are built only when the response code is 0; any other code shows the server
        // message, and error() leaves the pager empty.
        CPresenter(this).getMusicType(object : BaseView<TypeBean> {
            override fun result(bean: TypeBean) {
                if (bean.code == 0) {
                    initMagicIndicator(bean.data)
                } else {
                    ToastUtils.show(bean.msg)
                }
            }

            override fun error() {}
        })

    }


    private fun initMagicIndicator(listData: List<TypeData>) {
        L.e("get_music_list", "get_music_list listData " + listData.size)
        L.e("get_music_list", "get_music_list listData " + GsonManager.getInstance().toJson(listData))
        // One fragment per category, in the same order as the tabs, bound to the category value as
        // Int and to needTime.
        for (data in listData){
            val musicFragment: MusicFragment = MusicFragment().bind(data.value.toInt(),needTime)
            listFragment.add(musicFragment)
        }
        findViewById<MyViewPager>(R.id.viewPager).adapter = FragmentAdapter(supportFragmentManager, listFragment)

        val commonNavigator = CommonNavigator(this)
        // With adjust mode off, tabs keep their own widths and the strip scrolls instead of
        // stretching them to fill the width.
        commonNavigator.isAdjustMode = false
        commonNavigator.adapter = object : CommonNavigatorAdapter() {
            override fun getCount(): Int {
                return listData.size
            }

            override fun getTitleView(context: Context, index: Int): IPagerTitleView {
                val commonPagerTitleView = CommonPagerTitleView(context)
                val contentView = LayoutInflater.from(context).inflate(R.layout.item_home_tab, null)
                val name = contentView.findViewById<TextView>(R.id.name)
                name.text = listData[index].label
                commonPagerTitleView.setContentView(contentView)
                commonPagerTitleView.onPagerTitleChangeListener = object : CommonPagerTitleView.OnPagerTitleChangeListener {
                    // Selection only changes the colour: red when selected, grey otherwise, with
                    // the size 15 in both states.
                    override fun onSelected(index: Int, totalCount: Int) {
                        name.setTextColor(Color.parseColor("#E9405D"))
                        name.textSize = 15f
                    }

                    override fun onDeselected(index: Int, totalCount: Int) {
                        name.setTextColor(Color.parseColor("#898989"))
                        name.textSize = 15f
                    }

                    override fun onEnter(index: Int, totalCount: Int, enterPercent: Float, leftToRight: Boolean) {}
                    override fun onLeave(index: Int, totalCount: Int, leavePercent: Float, leftToRight: Boolean) {}
                }
                // A tab tap switches the pager page; ViewPagerHelper.bind below keeps the
                // indicator in step with swipes.
                commonPagerTitleView.setOnClickListener { findViewById<MyViewPager>(R.id.viewPager).currentItem = index }
                return commonPagerTitleView
            }

            override fun getIndicator(context: Context): IPagerIndicator {
                val linePagerIndicator = LinePagerIndicator(context)
                // MODE_EXACTLY draws the line at the fixed 20dp lineWidth instead of the title's
                // width.
                linePagerIndicator.mode = LinePagerIndicator.MODE_EXACTLY
                linePagerIndicator.lineHeight = UIUtil.dip2px(context, 3.0).toFloat()
                linePagerIndicator.lineWidth = UIUtil.dip2px(context, 20.0).toFloat()
                linePagerIndicator.roundRadius = UIUtil.dip2px(context, 3.0).toFloat()
                linePagerIndicator.startInterpolator = AccelerateInterpolator()
                linePagerIndicator.endInterpolator = DecelerateInterpolator(2.0f)
                linePagerIndicator.setColors(Color.parseColor("#E9405D"))
                return linePagerIndicator
            }
        }
        findViewById<MagicIndicator>(R.id.magicIndicator).navigator = commonNavigator
        ViewPagerHelper.bind(findViewById<MagicIndicator>(R.id.magicIndicator), findViewById<MyViewPager>(R.id.viewPager))

    }





    /**
     * Uses the same request code as the local picker, so a track chosen in search is forwarded
     * through onActivityResult too.
     */
    fun openSearch(){
        //跳转搜索
        val intent = Intent(this@MusicActivity, SearchMusicActivity2::class.java)
        intent.putExtra("time", this.needTime)
        this@MusicActivity.startActivityForResult(intent, this.SElMUSIC)
    }



    @Throws(IOException::class)
    fun palyMusic(value: MusicData?){
        // A null track stops the preview: the loop flag and thread are cleared, and selMusicData
        // is reset so the next track counts as new. The player is stopped but kept.
        if (null==value){
            stop =false
            selMusicData =value
            timeThread =null
            L.e("MusicData", "\u5f53\u524d\u64ad\u653e\u65f6\u95f4  \u5173\u95ed\u8ba1\u65f6")
            mediaPlayer?.stop()
        }else{
            // end is updated before branching, so both a new track and a repeated one loop to the
            // latest end.
            end = value.end

            L.e("MusicData", "\${selMusicData!=value}")
            L.eJson2("MusicData == ",value)
            // Compared with equals, so whether another instance counts as a new track depends on
            // MusicData's equals.
            if (selMusicData!=value){
            // Every page except the visible one has its isShow flags cleared and its list
            // refreshed; pages whose adapter is null are skipped.
            for (i in listFragment.indices) {
                if (i != findViewById<MyViewPager>(R.id.viewPager).currentItem) {
                    val music = (listFragment[i] as MusicFragment).adapter
                    if (music != null) {
                        val list: MutableList<MusicData>? = music.getmData()
                        if (list != null) {
                            for (musicData in list) {
                                musicData.isShow = false
                            }
                        }
                    }
                    music?.notifyDataSetChanged()
                }
            }

                selMusicData = value
                start = value.stat
                // The old player is stopped and released before a new one is made, so only one
                // track plays at a time.
                val mediaPlayer_ = mediaPlayer
                mediaPlayer_?.stop()
                mediaPlayer_?.release()

                mediaPlayer = MediaPlayer()
                mediaPlayer!!.isLooping = true
                mediaPlayer!!.setDataSource(value.music_path)
                mediaPlayer!!.prepareAsync()
                // Playback starts in the prepared callback, not here; setting the listener after
                // prepareAsync works because the callback is delivered on this thread's looper
                // later.
                mediaPlayer!!.setOnPreparedListener { mp -> mp.start() }


            }else {
                // Same track: end is copied onto the stored selection, and the player is only
                // touched if the start moved.
                selMusicData!!.end = value.end

                // For example, moving the start from 0 to 30000 pauses, seeks to 30000 and
                // resumes, and the loop then runs from 30000 to end.
                if (start!=value.stat){
                    start = value.stat
                    mediaPlayer!!.pause()
                    // The two-argument seekTo exists only from API 26. stat is already in
                    // milliseconds, as seekTo expects.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mediaPlayer!!.seekTo(selMusicData!!.stat)
                    } else {
                        mediaPlayer!!.seekTo(selMusicData!!.stat.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
                    }
                    mediaPlayer!!.start()
                }
            }



            // The loop below keeps running while stop is true and it is still the current
            // timeThread; a null call or onDestroy clears both.
            stop = true
            // Replacing the reference is enough to retire the previous poller: it fails the
            // identity check on its next pass and exits.
            if (timeThread != null) {
                timeThread = null
            }
            timeThread = Thread(Runnable {
                while (stop == true && Thread.currentThread() === timeThread) {
                    try {
                        // A 40 ms poll gives about 25 position updates per second.
                        Thread.sleep(40L)
                        if (mediaPlayer != null) {
                            var selPosition = 0
                            try {
                                // With start 30000 and end 45000, once the position passes 45000
                                // it seeks back to 30000, so the preview repeats that slice;
                                // isLooping covers the end of the file.
                                if (mediaPlayer!!.currentPosition > end) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                        mediaPlayer!!.seekTo(start)
                                    } else {
                                        mediaPlayer!!.seekTo(start.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
                                    }
                                    mediaPlayer!!.start()
                                }
                                // Any exception here, such as from a player that onDestroy already
                                // released, is logged, and the loop goes on to the next pass.
                                val fragment = listFragment[findViewById<MyViewPager>(R.id.viewPager).currentItem] as MusicFragment
                                selPosition = mediaPlayer!!.currentPosition
                                fragment.setProgress(selPosition)
                            }catch (e:Exception){
                                L.e("MusicData", "\u5f53\u524d\u64ad\u653e\u65f6\u95f4 Exception $e")
                            }
                        }
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            })
            timeThread!!.start()
        }

    }


    override fun onPause() {
        // onResume does not restart playback, so the preview stays paused until palyMusic starts a
        // new track or a new start.
        mediaPlayer?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The loop is stopped before the player is released; the mediaPlayer reference itself is
        // kept.
        stop = false
        timeThread =null
        mediaPlayer?.release()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK && requestCode == this.SElMUSIC) {
            // The chosen MusicData is passed back under the same "data" key and the activity
            // closes, so the caller gets the same result from either selector screen.
            val data1 = data!!.getSerializableExtra("data") as MusicData
            val intent = Intent()
            intent.putExtra("data", data1)
            setResult(RESULT_OK, intent)
            finish()
        }

    }
}
