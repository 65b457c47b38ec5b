/*
 * Shows a before/after comparison of a user's photo and a template-processed version, with a
 * slider that sets where the split falls. onCreate decodes and shrinks the photo, asks the
 * presenter for "wedding" templates and processes the first one through
 * Constants.handleAIProWedding; tapping another template in the horizontal list runs the
 * processing again. When the result bitmap loads, it fills the background image while
 * setPartialTransparent keeps redrawing a copy of the original with everything right of the split
 * cleared, so the result shows through. The export button saves the result bitmap under
 * DCIM/Camera and records an analytics event.
 */
package com.zendeza.cykj.tool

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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import java.io.File
import java.util.HashMap

class WeddingActivity : IMBaseActivity() {
    /**
     * Downscaled source photo; setPartialTransparent only copies it and never draws on it
     * directly.
     */
    var mBitmap: Bitmap? = null
    /**
     * Processed result, set only when Glide delivers a bitmap in selImgPro; export saves this
     * bitmap.
     */
    var mBitmap2: Bitmap? = null
    var path = ""
    var selImg = ""
    /**
     * One progress dialog shared by template loading, processing and export.
     */
    lateinit var downloadDialog: ZIpDialog
    var imgList: ArrayList<String> = arrayListOf()
    /**
     * Holds the single source file, which is passed to every processing request.
     */
    var files: ArrayList<File> = arrayListOf()

    companion object {
        private const val POSITION = "WeddingActivity"

        // NEW_TASK lets a non-Activity context start this screen; path must name a decodable
        // image, because onCreate force-unwraps both the extra and the decoded bitmap.
        fun openMain(context: Context, path: String) {
            val intent = Intent(context, WeddingActivity::class.java)
            intent.putExtra("path", path)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wedding)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        downloadDialog = ZIpDialog(this)
        UltimateBarX.statusBar(this).color(Color.parseColor("#000000"))
            .fitWindow(true).light(false).apply();
        cPresenter = CPresenter(this)

        imgList.add("https://cdn.sample-images.example/img4/3IRZWU4UN32N1DOX0JR2J7ASM.png")
        imgList.add("https://cdn.sample-images.example/img4/O7MJZCKI9XR719GQ4L5300VYY.png")
        imgList.add("http://media.example/app_hunsha/1111.jpg")
        imgList.add("http://media.example/app_hunsha/2222.jpg")
        imgList.add("http://media.example/app_hunsha/3333.jpg")
        imgList.add("http://media.example/app_hunsha/4444.jpg")
        imgList.add("http://assets.example/APP/image/BSHS5.jpg")
        hideView()
        // On success the first template is preselected and processed at once, so the list must
        // hold at least one item; on error the dialog is only dismissed.
        cPresenter!!.getToolPhotos("wedding", object : BaseView<TypeBean> {
            override fun result(t: TypeBean) {
                selImg=t.data[0].url
                selImgPro()
                findViewById<RecyclerView>(R.id.recycler).adapter =
                    getTempKou(ArrayList(t.data))
            }

            override fun error() {
                downloadDialog.dismiss()
            }
        })
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        val map = HashMap<String, Any>()
        map["name"] = "enter"
        MobclickAgent.onEventObject(this, "Wedding", map);
        path = intent!!.getStringExtra("path")!!

        mBitmap = BitmapFactory.decodeFile(path)!!
        // Scales both sides by 0.75, so a 4000x3000 photo becomes 3000x2250 with the same aspect
        // ratio.
        mBitmap = ThumbnailUtils.extractThumbnail(
            mBitmap!!,
            (mBitmap!!.width * 0.75).toInt(),
            (mBitmap!!.height * 0.75).toInt()
        )
        files.add(File(path))
        downloadDialog.show()
        downloadDialog.setMessage("照片生成中...")
        MainToken.width = this.resources.displayMetrics.widthPixels
        showView()

        findViewById<ImageView>(R.id.imgBg).setImageBitmap(mBitmap)
        findViewById<ImageView>(R.id.imgShow).setImageBitmap(mBitmap)
        // With max 990, progress/1000 stays within 0 to 0.99; the start value 495 puts the split
        // in the middle.
        findViewById<SeekBar>(R.id.seekBar).max = 990
        findViewById<SeekBar>(R.id.seekBar).progress = 990 / 2
        // Runs after the SeekBar is attached, so the layout widths below are applied once at
        // startup.
        findViewById<SeekBar>(R.id.seekBar).post {
            val seekBar = findViewById<SeekBar>(R.id.seekBar)
            // Example: a 1080 px screen with a 60 px thumb gives quanWidth 1050, and the
            // containers are shifted right by 15 px.
            quanWidth = MainToken.width - seekBar.thumb.intrinsicWidth / 2
            findViewById<RelativeLayout>(R.id.rel_img).layoutParams.width = quanWidth
            findViewById<RelativeLayout>(R.id.rel_all).layoutParams.width = quanWidth
            findViewById<RelativeLayout>(R.id.rel_all).requestLayout()
            findViewById<RelativeLayout>(R.id.rel_img).requestLayout()
            findViewById<RelativeLayout>(R.id.rel_all).translationX =
                (seekBar.thumb.intrinsicWidth / 4).toFloat()
            L.e("SeekImgBar", " seekBar.thumb.intrinsicWidth ==" + seekBar.thumb.intrinsicWidth)
            // The label's measured width is only known after its own layout, so the first split is
            // drawn only once qianWidth is set.
            findViewById<TextView>(R.id.tv_qian).post {
                qianWidth = findViewById<TextView>(R.id.tv_qian).measuredWidth
                setPartialTransparent(0.5f)
            }
        }

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // Maps progress 0..990 to a fraction 0..0.99 of the width.
                setPartialTransparent(p1 / 1000f)

            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        findViewById<RecyclerView>(R.id.recycler).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

    }

    fun showView() {
        // Export shows the dialog, waits one second on a background thread, then saves and reports
        // on the UI thread.
        findViewById<TextView>(R.id.tv_export).setOnClickListener {
            downloadDialog.show()
            downloadDialog.setMessage("图片保存中...")
            cPresenter?.setClearButton()
            Thread {
                Thread.sleep(1000)
                runOnUiThread {
                    CodeUtils.saveBitmaptoFile2(
                        mBitmap2,
                        Constants.getPath2("DCIM/Camera/", System.currentTimeMillis()
                            .toString() + "_zfm.png")
                    )
                    downloadDialog.dismiss()
                    ToastUtils.show("图片已保存在你的相册中")
                    val map = HashMap<String, Any>()
                    map["name"] = "complete"
                    MobclickAgent.onEventObject(this, "Wedding", map);
                }
            }.start()


        }
        // Reveals the label, divider line and slider that hideView hid.
        findViewById<LinearLayout>(R.id.ll_text).visibility = View.VISIBLE

        findViewById<View>(R.id.view_line).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.VISIBLE
    }

    fun hideView() {
        findViewById<LinearLayout>(R.id.ll_text).visibility = View.INVISIBLE
        findViewById<View>(R.id.view_line).visibility = View.INVISIBLE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.INVISIBLE
    }

    /**
     * 当前选中AI
     */
    fun selImgPro() {
        // Each call starts a new processing request for the current selImg and shows the dialog
        // until a bitmap arrives or the helper dismisses it.
        downloadDialog.show()
        downloadDialog.setMessage("照片生成中...")
        Constants.handleAIProWedding(
            cPresenter!!, downloadDialog,
            files, selImg, "handle_task_photo"
        ) { list ->
            L.e("doneAIPro", "doneAIPro list " + list)
            // Loads whatever reference the helper returned as a bitmap.
            Glide.with(this)
                .asBitmap()
                .load(list)
                .skipMemoryCache(false)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        downloadDialog.dismiss()
                        mBitmap2 = resource
                        findViewById<ImageView>(R.id.imgBg).setImageBitmap(resource)
                        showView()
                        // Recentres the slider; the direct call below redraws the split even when
                        // progress was already 495 and no change event fires.
                        findViewById<SeekBar>(R.id.seekBar).progress = 990 / 2
                        setPartialTransparent(0.5f)
                    }
                })

        }
    }

    var ss = 0f
    var qianWidth = 0
    var quanWidth = 0

    fun getTempKou(list: ArrayList<TypeData>): BaseQuickAdapter<TypeData, BaseViewHolder> {
        return object : BaseQuickAdapter<TypeData, BaseViewHolder>(
            R.layout.item_temp_kou, list
        ) {
            override fun convert(holder: BaseViewHolder, item: TypeData, position: Int) {
                val img = holder.getView<RoundedImageView>(R.id.iv_img)
                // Example: on a 1080 px screen, 1080 / 4.1 gives 263 px wide, and 263.4 * 120 / 72
                // gives 439 px high.
                holder.getView<View>(R.id.all).layoutParams.width = (MainToken.width / 4.1).toInt()
                img.layoutParams.width = (MainToken.width / 4.1).toInt()
                img.layoutParams.height = (MainToken.width / 4.1 * 120 / 72).toInt()
                ImgLoader.displayTemp(mContext, item.url, holder.getView(R.id.iv_img))
                holder.getView<View>(com.zendeza.editvideo.R.id.tv_title).visibility = View.GONE
                holder.getView<View>(R.id.ll_num).visibility = View.GONE
                // Highlights only the cell whose url matches the current selection.
                holder.setSelected(R.id.selRel, selImg == item.url)
                holder.setOnClickListener(R.id.all) {
                    // Tapping the selected template again does nothing, so the same template is
                    // not processed twice.
                    if (selImg == item.url) {
                        return@setOnClickListener
                    }
                    var map = HashMap<String, Any>()
                    map["Wedding"] = item.id
                    MobclickAgent.onEventObject(mContext, "photos", map);
                    selImg = item.url
                    selImgPro()

                    // Rebinds every cell so the old highlight clears and the new one shows.
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Progress is a 0..1 fraction; it positions the label and divider line and cuts the original
     * photo at that fraction of its width.
     */
    fun setPartialTransparent(progress: Float) {
        // Places the label so its right edge sits at the split, for example 1050 * 0.5 - 120 = 405
        // px.
        findViewById<LinearLayout>(R.id.ll_text).translationX =
            quanWidth * progress - qianWidth
        findViewById<View>(R.id.view_line).translationX = (quanWidth) * progress
        // A fresh mutable copy is made on every call, so earlier cuts never build up on mBitmap;
        // each slider move allocates a full bitmap.
        val bitmap = mBitmap!!.copy(Bitmap.Config.ARGB_8888, true)
        canvas = Canvas(bitmap)
        val paint = Paint()
        paint.isAntiAlias = true
        // CLEAR mode makes every drawn pixel fully transparent instead of painting a colour.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas?.let {
            // Example: for a 3000 px wide bitmap at 0.5, columns 1500 to 3000 are cleared, showing
            // the processed image behind on the right.
            it.drawRect(
                bitmap.width * progress,
                0f,
                bitmap.width.toFloat(),
                bitmap.height.toFloat(),
                paint
            )
        }
        // Posting sets the new bitmap on the next UI pass, after the current layout work.
        findViewById<ImageView>(R.id.imgShow).post {
            findViewById<ImageView>(R.id.imgShow).setImageBitmap(bitmap)
        }

    }

    /**
     * Keeps only the canvas from the latest setPartialTransparent call.
     */
    var canvas: Canvas? = null


}
