/*
 * Shows a crop screen for the bitmap placed in the companion's static mBitmap and hands the
 * cropped result to the static listener. Callers set mBitmap and listener, then call openMain with
 * a target width and height. onCreate turns that ratio into a crop frame 90% of the screen width
 * wide. The confirm button crops, notifies the listener and finishes. onDestroy clears both
 * statics once the activity is really finishing.
 */
package com.zendeza.editor.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zendeza.editor.R
import com.zendeza.editor.utlis.EToastUtils
import com.zendeza.editor.utlis.OnItemListener
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.lzy.imagepicker.ui.ImageGridActivity
import com.lzy.imagepicker.view.CropImageView2
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX

class ImageCropwActivity : AppCompatActivity() {
    private lateinit var imagePicker: ImagePicker
    var  width = 331

    var height = 436

    var IMAGE_PICKER = 1111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_crop2)
        UltimateBarX.statusBar(this)
            .color(Color.parseColor("#000000"))
            .fitWindow(true)
            .light(false)
            .apply()

        // If the extras are absent, the current field values 331 and 436 are kept.
        this.width = intent.getIntExtra("width",this.width)
        this.height = intent.getIntExtra("height",this.height)
        val widthPixels = resources.displayMetrics.widthPixels
        val heightPixels = resources.displayMetrics.heightPixels
        imagePicker = ImagePicker.getInstance()
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        var outputX = (widthPixels * 0.9).toInt()
        // The frame height keeps the height-to-width ratio and is computed in floating point
        // before truncating. With widthPixels 1080 and 331x436, outputX is 972 and outputY is
        // 972*436/331, truncated to 1280.
        var outputY = (widthPixels * 0.9 * (height) / width).toInt()
        findViewById<TextView>(R.id.btn).setOnClickListener {
            val bitmap = findViewById<CropImageView2>(R.id.mCropImageView).getCropBitmap(outputX, outputY, true)
            listener?.onClick(bitmap)
            EToastUtils.show("裁剪完成")
            finish()
        }
        findViewById<CropImageView2>(R.id.mCropImageView).setFocusWidth(outputX)
        findViewById<CropImageView2>(R.id.mCropImageView).setFocusHeight(outputY)
        findViewById<CropImageView2>(R.id.mCropImageView).setImageBitmap(mBitmap)
    }

    /**
     * Returns an integer downscale factor, using the ratio along the longer side. For 4000x3000
     * with a 1000x1000 request, width is longer, so 4000/1000 gives 4. When neither side exceeds
     * the request, it returns 1.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // 源图片的高度和宽度
        val width = options.outWidth
        val height = options.outHeight
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            val widthRatio = width / reqWidth
            val heightRatio = height / reqHeight
            inSampleSize = if (width > height) widthRatio else heightRatio
        }
        return inSampleSize
    }

    fun openImageSelect(){
        startActivityForResult(
            Intent(this, ImageGridActivity::class.java),
            IMAGE_PICKER
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null && requestCode == IMAGE_PICKER) {
            val images: ArrayList<ImageItem> =
                data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS) as ArrayList<ImageItem>
        }
    }

    override fun onDestroy() {
        // Configuration changes also destroy the activity, but with isFinishing false. The statics
        // are kept so the recreated instance still has its bitmap and callback.
        if (isFinishing) {
            listener = null
            mBitmap = null
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Static fields outlive any single instance and are shared by every launch.
         */
        var listener: OnItemListener<Bitmap>? = null
        var mBitmap: Bitmap? = null

        fun openMain(context: Context,width:Int,height:Int) {
            val intent = Intent(context, ImageCropwActivity::class.java)
            intent.putExtra("width", width)
            intent.putExtra("height", height)
            // This flag lets openMain start the activity from a non-activity Context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }


}
