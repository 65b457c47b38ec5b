/*
 * Handles a press on one matter item in the list. It stops playback, seeks the preview, the
 * SeekBar and every media player to the item's start, and makes this item the only selected one.
 * The popup opens only when the pressed item was already selected, so a first press selects and a
 * second press opens it.
 */
package com.zendeza.cykj.editor

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import com.zendeza.cykj.R
import com.zendeza.editor.bean.TempData
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.widget.VideoPreviewView2

internal class ConvertTouchListener(
    private val activity: PerviewJianActivity,
    private val item: TempData.Matter,
    private val position: Int,
    private val helper: BaseViewHolder,
    private val adapter: PerviewJianAdapter
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                activity.isSeekDown = true
                activity.findViewById<VideoPreviewView2>(R.id.videoView).pause()
                for (player in activity.mMediaPlayers) {
                    player.pause()
                }
                activity.findViewById<ImageView>(R.id.isPlay).isSelected = false
                // The seek target is 50 past the item's start, so a time_start of 1000 gives 1050.
                activity.startPoint = (item.time_start).toInt() + 50
                activity.findViewById<VideoPreviewView2>(R.id.videoView).seekTo(activity.startPoint, 3)
                activity.findViewById<SeekBar>(R.id.videoSeek).progress = activity.startPoint
                for (player in activity.mMediaPlayers) {
                    player.seekTo(activity.startPoint.toLong())
                }
                // This check runs before the selection reset below, so it sees the state from
                // before this press.
                if (item.isSel) {
                    activity.mPosition = position
                    activity.perviewPopup!!.showPopupWindow(helper.getView(R.id.all))
                }

                // 更新状态
                for (i in adapter.data) {
                    i.isSel = false
                }
                item.isSel = true


                adapter.notifyDataSetChanged()
            }
        }
        // Every event is consumed, including those after ACTION_DOWN, so other click handling on
        // the view does not receive them.
        return true
    }
}
