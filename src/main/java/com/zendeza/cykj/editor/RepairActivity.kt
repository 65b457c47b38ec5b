/*
 * Displays a chosen photo beside a processed copy returned by an upload, with a slider that splits
 * the view between them. onCreate decodes the file from the "path" extra and scales it to 75% as
 * mBitmap. It uploads the file, then loads the returned convert_photo URL through Glide into
 * mBitmap2 and imgBg. setPartialTransparent reads mBitmap, quanWidth and qianWidth, so the split
 * is only placed right once the posted layout runnables have filled in those widths. The export
 * button saves mBitmap2 and does nothing until it is set.
 */
package com.zendeza.cykj.editor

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendeza.cykj.R
import com.zendeza.cykj.base.IMBaseActivity
import com.zendeza.editor.BaseView
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.UpFileBean
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.Constants
import com.zendeza.editor.utlis.L
import com.hjq.toast.ToastUtils
import com.umeng.analytics.MobclickAgent
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

import java.io.File
import java.util.ArrayList
import java.util.HashMap

class RepairActivity : IMBaseActivity() {

    /**
     * Progress dialog shared by the upload, the image load and the export, and each of their paths
     * dismisses it.
     */
    lateinit var downloadDialog: ZIpDialog
    /**
     * Scaled original, and the source for every split redraw, so it must be non-null before
     * setPartialTransparent runs.
     */
    var mBitmap: Bitmap? = null
    /**
     * Processed image from the upload result, and null until Glide delivers it.
     */
    var mBitmap2: Bitmap? = null
    var path = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_repair)
        downloadDialog = ZIpDialog(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000")).fitWindow(true).light(false)
            .apply()
        hideView()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        val map2 = HashMap<String, Any>()
        map2["name"] = "enter"
        MobclickAgent.onEventObject(this, "RestoreOldPhotos", map2);
        // openMain always puts this extra, and the !! throws if the activity starts without it.
        path = intent!!.getStringExtra("path")!!
        cPresenter = CPresenter(this)
        mBitmap = BitmapFactory.decodeFile(path)
        // Width and height both shrink by 0.75, so the aspect ratio stays the same, for example
        // 1200x1600 becomes 900x1200.
        mBitmap = ThumbnailUtils.extractThumbnail(
            mBitmap!!, (mBitmap!!.width * 0.75).toInt(),
            (mBitmap!!.height * 0.75).toInt()
        );
        val list = ArrayList<File>()
        list.add(File(path))
        downloadDialog.show()
        downloadDialog.setMessage("时光正在倒流...")
        cPresenter?.upDataRepairFile(list, object : BaseView<UpFileBean> {
            override fun result(bean: UpFileBean) {
                if (bean.code == 0) {
                    // Only the first returned entry is used, and an empty convert_photo closes the
                    // screen.
                    if (bean.data[0].convert_photo.isEmpty()) {
                        ToastUtils.show("图片不合格，请重新选择")
                        downloadDialog.dismiss()
                        finish()
                    } else {
                        Glide.with(this@RepairActivity).asBitmap()
                            .load(bean.data[0].convert_photo)
                            .skipMemoryCache(false)
                            .into(object : SimpleTarget<Bitmap>() {
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    downloadDialog.dismiss()
                                    mBitmap2 = resource
                                    findViewById<ImageView>(R.id.imgBg).setImageBitmap(resource)
                                    showView();
                                    // Redraws the split at the middle now that imgBg holds the
                                    // processed image.
                                    setPartialTransparent(0.5F)
                                }
                            })
                    }
                } else {
                    downloadDialog.dismiss()
                    ToastUtils.show(bean.msg)
                }
            }

            override fun error() {
                downloadDialog.dismiss()
            }
        })

        MainToken.width = resources.displayMetrics.widthPixels
        // This runs before the upload returns, so the slider shows at once and the export listener
        // is attached, but export is ignored until mBitmap2 exists.
        showView()
        findViewById<ImageView>(R.id.imgBg).setImageBitmap(mBitmap)
        findViewById<ImageView>(R.id.imgShow).setImageBitmap(mBitmap)
        // The listener divides by 1000, so the range is 0 to 0.99, and the start value 495 maps to
        // 0.495.
        findViewById<SeekBar>(R.id.seekBar).setMax(990);
        findViewById<SeekBar>(R.id.seekBar).setProgress(495);
        // Posting waits until the SeekBar is laid out, so the thumb size is available.
        findViewById<SeekBar>(R.id.seekBar).post(Runnable {
            // For example, a 1080 px screen with a 40 px thumb gives a 1060 px comparison width.
            quanWidth = MainToken.width - findViewById<SeekBar>(R.id.seekBar).thumb.intrinsicWidth / 2
            findViewById<RelativeLayout>(R.id.rel_img).layoutParams.width =
                quanWidth
            findViewById<RelativeLayout>(R.id.rel_all).layoutParams.width =
                quanWidth
            findViewById<RelativeLayout>(R.id.rel_all).requestLayout()
            findViewById<RelativeLayout>(R.id.rel_img).requestLayout()
            // Shifts the area by a quarter thumb, 10 px in that example.
            findViewById<RelativeLayout>(R.id.rel_all)
                .translationX = ((findViewById<SeekBar>(R.id.seekBar).thumb.intrinsicWidth / 4).toFloat())
            L.e(
                "SeekImgBar",
                " seekBar.thumb.intrinsicWidth ==" + findViewById<SeekBar>(R.id.seekBar).thumb.intrinsicWidth
            )
            // A second post waits until tv_qian has been measured, then redraws with the real
            // label width.
            findViewById<TextView>(R.id.tv_qian).post(Runnable {
                qianWidth = findViewById<TextView>(R.id.tv_qian).measuredWidth
                setPartialTransparent(0.5F)
            })
        })
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    setPartialTransparent(progress / 1000.0F)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) {}
                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
    }

    /**
     * 控件显示
     */
    fun showView(): Unit {
        // Setting the listener again on a second showView call replaces the earlier one.
        findViewById<TextView>(R.id.tv_export).setOnClickListener {
            if (mBitmap2 == null) return@setOnClickListener
            downloadDialog.show()
            downloadDialog.setMessage("图片保存中...")
            cPresenter?.setClearButton()
            // The worker thread only sleeps, and the save itself runs back on the UI thread.
            Thread(Runnable {
                Thread.sleep(1000)
                runOnUiThread(Runnable {
                    // A timestamp prefix makes each export a new file.
                    var path2 =
                        Constants.getPath2("DCIM/Camera/", System.currentTimeMillis().toString() + "_zfm.png")
                    CodeUtils.saveBitmaptoFile2(mBitmap2, path2)
                    downloadDialog.dismiss()
                    ToastUtils.show("图片已保存在你的相册中")
                    val map = HashMap<String, Any>()
                    map["name"] = "complete"
                    MobclickAgent.onEventObject(this, "RestoreOldPhotos", map);
                })
            }).start()
        }
        findViewById<LinearLayout>(R.id.ll_text).setVisibility(View.VISIBLE)
        findViewById<View>(R.id.view_line).setVisibility(View.VISIBLE)
        findViewById<SeekBar>(R.id.seekBar).setVisibility(View.VISIBLE)
    }

    /**
     * INVISIBLE keeps the views' layout space, so positions stay the same when they reappear.
     */
    fun hideView(): Unit {
        findViewById<LinearLayout>(R.id.ll_text).setVisibility(View.INVISIBLE)
        findViewById<View>(R.id.view_line).setVisibility(View.INVISIBLE)
        findViewById<SeekBar>(R.id.seekBar).setVisibility(View.INVISIBLE)
    }

    var canvas: Canvas? = null
    /**
     * Width of the comparison area in pixels, and 0 until the posted runnable sets it.
     */
    var quanWidth = 0
    var ss = 0F
    /**
     * Measured width of tv_qian, subtracted so the label ends at the divider line.
     */
    var qianWidth = 0

    //设置图片半透明
    fun setPartialTransparent(progress: Float): Unit {
        // With quanWidth 1060, progress 0.5 and qianWidth 80, the line is at 530 and the label at
        // 450.
        findViewById<LinearLayout>(R.id.ll_text).setTranslationX(quanWidth * progress - qianWidth)
        findViewById<View>(R.id.view_line).setTranslationX(quanWidth * progress)
        // Works on a mutable copy, so mBitmap keeps its full pixels for the next slider move.
        val bitmap = mBitmap!!.copy(Bitmap.Config.ARGB_8888, true) //复制一份bitmap
        canvas = Canvas(bitmap)
        val paint = Paint() //new 一个画笔 画布
        paint.setAntiAlias(true) //抗锯齿
        // CLEAR sets the covered pixels to fully transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // For a 900 px wide bitmap at 0.5, x from 450 to 900 is cleared, and only the left half
        // stays opaque.
        canvas?.drawRect(
            bitmap.width * progress, 0F, bitmap.width * 1F, bitmap.height * 1F, paint
        )
        // Posting lets a call from any thread update the view on the UI thread.
        findViewById<ImageView>(R.id.imgShow).post(Runnable {
            findViewById<ImageView>(R.id.imgShow).setImageBitmap(bitmap)
        })
    }


    companion object {
        private val POSITION = RepairActivity::class.java.simpleName

        fun openMain(context: Context, path: String) {
            val starter = Intent(context, RepairActivity::class.java)
            starter.putExtra("path", path)
            // NEW_TASK lets a non-Activity Context start this screen.
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(starter)
        }
    }
}
