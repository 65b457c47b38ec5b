/*
 * Shows a photo next to a server-processed background version of it, split by a draggable divider,
 * and lets the user pick background styles and save the result. onCreate loads and scales the
 * photo into mBitmap and fetches the style list. Picking a style (the first one at start, later a
 * list tap) calls selImgPro, which sends files and selImg for processing and loads the returned
 * image into mBitmap2 and imgBg. setPartialTransparent draws a copy of mBitmap over it in imgShow
 * with everything right of the divider cleared, so the original shows on the left and the
 * processed image on the right.
 */
package com.zendeza.cykj.tool

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.media.ThumbnailUtils
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TypeBean
import com.zendeza.editor.bean.TypeData
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.hjq.toast.ToastUtils
import com.makeramen.roundedimageview.RoundedImageView
import com.umeng.analytics.MobclickAgent
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX
import kotlinx.android.synthetic.main.activity_wedding.*
import java.io.File

class BackActivity : IMBaseActivity() {

    lateinit var downloadDialog: ZIpDialog
    var mBitmap: Bitmap?=null
    var mBitmap2: Bitmap?=null
    var path: String = ""
    var selImg: String = ""
    var imgList = ArrayList<String>()
    var files = ArrayList<File>()

    var ss: Float = 0f
    var qianWidth: Int = 0
    var quanWidth: Int = 0
    var canvas: Canvas?=null
    companion object {
        private val POSITION = "BackActivity"

        /**
         * Adds FLAG_ACTIVITY_NEW_TASK so the screen can be started from a non-Activity context;
         * path must point to a decodable image file, because onCreate force-unwraps the extra and
         * the decoded bitmap.
         */
        fun openMain(context: Context, path: String) {
            val intent = Intent(context, BackActivity::class.java)
            intent.putExtra(
                "path",
                path
            )
            intent. addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    @SuppressLint("Recycle")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wedding)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        downloadDialog = ZIpDialog(this)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000")) //状态栏颜色
            .fitWindow(true) //是否让内容显示在状态栏下方，true 表示不显示，false 表示显示
            .light(false).apply()
        cPresenter = CPresenter(this)
        hideView()
        // The first returned entry becomes the initial selection and starts processing at once;
        // the same list then backs the style picker.
        cPresenter!!.getToolPhotos("back", object : BaseView<TypeBean> {
            override fun result(bean: TypeBean) {
                selImg = bean.data[0].url
                selImgPro()
                recycler.adapter=getTempKou(ArrayList(bean.data))
            }

            override fun error() {
                downloadDialog.dismiss()
            }
        })
        iv_back.setOnClickListener {
            finish()
        }
        val map = HashMap<String, Any>()
        map["name"] = "enter"
        MobclickAgent.onEventObject(this, "home_back", map)
        path = intent!!.getStringExtra("path")!!
        val bitmap = BitmapFactory.decodeFile(path)
        mBitmap = bitmap
        // Shrinks the photo to 75 percent on each side before any drawing, e.g. 4000x3000 becomes
        // 3000x2250; every divider redraw copies this scaled bitmap.
        mBitmap = ThumbnailUtils.extractThumbnail(
            mBitmap,
            (mBitmap!!.width * 0.75).toInt(),
            (mBitmap!!.height * 0.75).toInt()
        )
        files.add(File(path))
        downloadDialog.show()
        downloadDialog.setMessage("背景图片生成中...")
        MainToken.width = resources.displayMetrics.widthPixels
        showView()
        imgBg.setImageBitmap(mBitmap)
        imgShow.setImageBitmap(mBitmap)
        // Progress is divided by 1000, so the range 0..990 maps the divider to 0..0.99 of the
        // width, and 495 starts it near the middle.
        seekBar.max = 990
        seekBar.progress = 495

        // Posted so the thumb and views have been measured. quanWidth is the screen width minus
        // half a thumb, e.g. 1080 - 40/2 = 1060, and the image area is shifted right by a quarter
        // thumb (10) so it lines up with the thumb's travel.
        seekBar.post {
            quanWidth = MainToken.width - seekBar.thumb.intrinsicWidth / 2
            rel_img.layoutParams.width = quanWidth
            rel_all.layoutParams.width = quanWidth
            rel_all.requestLayout()
            rel_img.requestLayout()
            rel_all.translationX=(seekBar.thumb.intrinsicWidth / 4).toFloat()
            L.e("SeekImgBar", " seekBar.thumb.intrinsicWidth ==" + seekBar.thumb.intrinsicWidth)
            // qianWidth is only known after tv_qian is laid out, so the first divider draw waits
            // for it; before that the label offset is computed with 0.
            tv_qian.post {
                qianWidth = tv_qian.measuredWidth
                setPartialTransparent(0.5f)
            }
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                setPartialTransparent(progress / 1000f)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        recycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }


    /**
     * Only makes the export button and divider controls usable; it runs again after every finished
     * processing step and sets the same listener each time.
     */
    fun showView() {
        tv_export.setOnClickListener {
            downloadDialog.show()
            downloadDialog.setMessage("图片保存中...")
            cPresenter?.setClearButton()
            // Waits one second off the main thread, then writes mBitmap2 (the processed image, not
            // the split view) to a timestamped PNG on the UI thread.
            Thread {
                Thread.sleep(1000)
                runOnUiThread {
                    kotlin.run {
                        val path2 = Constants
                            .getPath2("DCIM/Camera/", System.currentTimeMillis().toString() + "_zfm.png")
                        CodeUtils.saveBitmaptoFile2(mBitmap2, path2)
                        downloadDialog.dismiss()
                        ToastUtils.show("图片已保存在你的相册中")
                        val map = HashMap<String, Any>()
                        map["name"] = "complete"
                        MobclickAgent.onEventObject(this, "Wedding", map)
                    }
                }
            }.start()
        }
        ll_text.visibility = View.VISIBLE
        view_line.visibility = View.VISIBLE
        seekBar.visibility = View.VISIBLE
    }

    fun hideView() {
        ll_text.visibility = View.INVISIBLE
        view_line.visibility = View.INVISIBLE
        seekBar.visibility = View.INVISIBLE
    }

    /**
     * Each call starts a new processing job for the current selImg; the dialog stays up until the
     * Glide target receives the result.
     */
    fun selImgPro() {
        downloadDialog.show()
        downloadDialog.setMessage("背景图片生成中...")
        Constants.handleAIProWedding(cPresenter!!, downloadDialog, files, selImg,"handle_task_photo_bg"){list->
            L.e("doneAIPro","doneAIPro list "+list)
            Glide.with(this)
                .asBitmap()
                .load(list)
                .skipMemoryCache(false)
                .into(object : SimpleTarget<Bitmap>(){
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        downloadDialog.dismiss()
                        // Keeps the processed bitmap for export, puts it underneath imgShow, and
                        // resets the divider to the middle for the new result.
                        mBitmap2=resource
                        imgBg.setImageBitmap(resource)
                        showView()
                        seekBar.progress = 495
                        setPartialTransparent(0.5f)
                    }
                })
        }
    }

    fun getTempKou(list: ArrayList<TypeData>): BaseQuickAdapter<TypeData, BaseViewHolder> {
        return object : BaseQuickAdapter<TypeData, BaseViewHolder>(
            R.layout.item_temp_kou,
            list
        ) {
            @SuppressLint("NotifyDataSetChanged")
            override fun convert(
                helper: BaseViewHolder,
                item: TypeData,
                position: Int
            ) {
                val view = helper.getView<RoundedImageView>(R.id.iv_img)
                // Item size follows screen width, e.g. 1080 / 4.1 gives 263 px wide and 263 * 120
                // / 72 gives 439 px tall.
                helper.getView<View>(R.id.all).layoutParams.width = (MainToken.width / 4.1).toInt()
                view.layoutParams.width = (MainToken.width / 4.1).toInt()
                view.layoutParams.height = (MainToken.width / 4.1 * 120 / 72).toInt()
                ImgLoader.displayTemp(mContext, item.url, helper.getView(R.id.iv_img))
                helper.getView<View>(com.zendeza.editvideo.R.id.tv_title).visibility = View.GONE
                helper.getView<View>(R.id.ll_num).visibility = View.GONE
                // Selection state is derived from selImg on each bind, so a tap must rebind all
                // rows to move the highlight.
                helper.setSelected(R.id.selRel, selImg == item.url)
                helper.setOnClickListener(
                    R.id.all
                ) {
                    // Taps on the item already selected are ignored, so the same style is never
                    // reprocessed.
                    if (selImg != item.url) {
                        val map = HashMap<String, Any>()
                        map["home_back"] = item.id
                        MobclickAgent.onEventObject(mContext, "photos", map)
                        selImg = item.url
                        selImgPro()
                        notifyDataSetChanged()
                    }
                }

            }
        }
    }

    /**
     * progress is the divider position as a fraction of the width. The text block ends at the
     * divider, e.g. quanWidth 1060, qianWidth 120 and progress 0.5 put the line at 530 and the
     * text at 410.
     */
    fun setPartialTransparent(progress: Float) {
        ll_text.translationX = quanWidth * progress - qianWidth
        view_line.translationX = quanWidth * progress
        // A fresh mutable copy is needed on every call: drawing on mBitmap itself would make the
        // cleared regions add up, so dragging back left would never restore the original.
        val bitmap: Bitmap =
            mBitmap!!.copy(Bitmap.Config.ARGB_8888, true) // 使用原始bitmap的副本
        canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // CLEAR makes the area from the divider to the right edge fully transparent, e.g. for a
        // 3000 px wide bitmap at 0.5 it clears x 1500..3000, letting imgBg show through there.
        canvas?.drawRect(
            (bitmap.width * progress), 0f,
            bitmap.width
                .toFloat(),
            bitmap.height.toFloat(), paint
        )
        imgShow.post{
            imgShow.setImageBitmap(bitmap)
        }
    }


}
