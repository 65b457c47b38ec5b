/*
 * Loads images into Fresco views and builds BaseQuickAdapter factories that display lists of
 * TemplateData. The two Fresco helpers attach a new controller to a SimpleDraweeView. setImgB asks
 * for a downsampled decode. setControllerListener resizes the view once the final image arrives.
 * Each factory returns a new adapter that sizes its item views from MainToken.width, loads a
 * thumbnail and wires a click on R.id.all. Most click handlers put the adapter's data into the
 * shared TemplateActivity.listData before calling openMain with the tapped position, and that
 * order must be kept.
 */
package com.zendeza.cykj.adapter

import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.View
import com.zendeza.cykj.R
import com.zendeza.cykj.activity.TemplateActivity
import com.zendeza.cykj.activity.compound.VideoPlayActivity
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TemplateData
import com.zendeza.editor.utlis.ImgLoader
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.makeramen.roundedimageview.RoundedImageView

object AdapterUtil {

    /**
     * A null url returns at once and leaves the view's current controller and image as they are.
     * ResizeOptions(400, 400) asks the pipeline to decode the image at about that size rather than
     * at full resolution.
     */
    fun setImgB(mImg: SimpleDraweeView, url: String?) {
        if (url == null) return
        val request = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(ResizeOptions(400, 400))
                .build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setOldController(mImg.controller)
                .setControllerListener(object : BaseControllerListener<ImageInfo>() {})
                .setImageRequest(request).build()
        mImg.controller = controller
    }

    /**
     * A null path does nothing. The layout params are captured now but only changed inside the
     * callback, after the final image is decoded, so the view keeps its old size until then.
     */
    fun setControllerListener(simpleDraweeView: SimpleDraweeView, imagePath: String?, imageWidth: Int) {
        if (imagePath == null) return
        val layoutParams = simpleDraweeView.layoutParams
        val listener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                if (imageInfo == null) return
                val height = imageInfo.height
                val width = imageInfo.width
                // Scale the view to the requested width, keeping the image's aspect ratio
                layoutParams.width = imageWidth
                // The height follows the image's aspect ratio. For example, imageWidth 400 with an
                // 800x600 image gives 400*600 = 240000, then 240000 / 800 = 300.
                layoutParams.height = ((imageWidth * height).toFloat() / width).toInt()
                // Assigning the params back, rather than only mutating them, is what makes the
                // view lay itself out again with the new size.
                simpleDraweeView.layoutParams = layoutParams

            }

            // A failed load is only logged, and the view's size is left unchanged.
            override fun onFailure(id: String?, throwable: Throwable) {
                throwable.printStackTrace()
            }

            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
            }

        }
        val draweeController = Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setUri(Uri.parse(imagePath))
                .setAutoPlayAnimations(true) //自动播放gif动画
                .build()
        simpleDraweeView.controller = draweeController


    }

    /**
     * The item shows share_url as its picture with a visible play icon. A tap opens
     * VideoPlayActivity with the item's fields and its adapter position.
     */
    fun workAdapter(): BaseQuickAdapter<TemplateData, BaseViewHolder> {
        return object : BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_works) {
            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {
                val imageView = helper.getImageView(R.id.iv_bg)
                imageView.layoutParams.width = (MainToken.width / 3.1).toInt()
                // The width is the screen width divided by 3.1, and the height keeps a 120:150
                // ratio. With MainToken.width 1080: 1080 / 3.1 = 348.4, which truncates to 348,
                // then 348 * 150 / 120 = 435 in integer math.
                imageView.layoutParams.height = (MainToken.width / 3.1).toInt() * 150 / 120
                imageView.visibility = View.VISIBLE
                val imageView1 = helper.getImageView(R.id.iv_bg1)
                imageView1.visibility = View.VISIBLE
                ImgLoader.display(mContext, item.share_url, helper.getImageView(R.id.iv_bg))
                helper.getView<View>(R.id.iv_play).also { it.visibility = View.VISIBLE }
                helper.setOnClickListener(R.id.all) {
                    VideoPlayActivity.start(mContext, item.path, item.id, item.share_url, item.template_title, item.music_title, position, false)

                }
            }
        }
    }

    /**
     * Same layout and sizing as workAdapter, but it shows thumb_img and no play icon, and a tap
     * hands the whole list to TemplateActivity.
     */
    fun likesAdapter(): BaseQuickAdapter<TemplateData, BaseViewHolder> {
        return object : BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_works) {
            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {
                val imageView = helper.getImageView(R.id.iv_bg)
                imageView.layoutParams.width = (MainToken.width / 3.1).toInt()
                imageView.layoutParams.height = (MainToken.width / 3.1).toInt() * 150 / 120
                imageView.visibility = View.VISIBLE
                val imageView1 = helper.getImageView(R.id.iv_bg1)
                imageView1.visibility = View.VISIBLE
                ImgLoader.display(mContext, item.thumb_img, helper.getImageView(R.id.iv_bg))

                helper.setOnClickListener(R.id.all) {
                    // Clearing and then adding every item gives listData a copy in the same order,
                    // so position still points at the tapped item. An empty string is passed as
                    // the type.
                    TemplateActivity.listData.clear()
                    for (item in data) {
                        TemplateActivity.listData.add(item)
                    }
                    TemplateActivity.openMain(mContext, position, "")

                }
            }
        }
    }

    fun getTemp(typeId: String): BaseQuickAdapter<TemplateData, BaseViewHolder> {
        return object : BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_template) {
            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {

                val imageView = helper.getView<RoundedImageView>(R.id.iv_img)
                val view1 = helper.getView<View>(R.id.all)
                // The root takes half the screen width and the image slightly less. With a width
                // of 1080 the root is 540 and the image is 514 wide, with height 1080 / 2.1 * 670
                // / 400, about 861.
                view1.layoutParams.width = MainToken.width / 2
                imageView.layoutParams.width = (MainToken.width / 2.1).toInt()
                imageView.layoutParams.height = (MainToken.width / 2.1 * 670 / 400).toInt()
                ImgLoader.display(mContext, item.thumb_img, imageView)
                helper.setText(R.id.tv_name, item.tmp_title)
                        .setText(R.id.tv_desc, item.share_title)
                        .setOnClickListener(R.id.all) {
                            helper.getView<View>(R.id.all).setClickable(false)
                            TemplateActivity.listData.clear()
                            for (item in data) {
                                TemplateActivity.listData.add(item)
                            }
                            TemplateActivity.openMain(mContext, position, typeId)
                            helper.getView<View>(R.id.all).setClickable(true)


                        }

            }
        }
    }

    /**
     * A tap assigns the adapter's own data list to listData instead of copying it, so both refer
     * to the same list object. The type passed on is prefixed with "topic_".
     */
    fun likesAdapter2(typeId: String): BaseQuickAdapter<TemplateData, BaseViewHolder> {
        return object : BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_topic) {

            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {
                val imageView = helper.getImageView(R.id.iv_bg)
                ImgLoader.display(mContext, item.thumb_img, imageView)
                helper
                        .setText(R.id.tv_title, item.tmp_title)
                        .setText(R.id.tv_desc, item.share_title)
                        .setOnClickListener(R.id.all) {
                            TemplateActivity.listData = data as ArrayList<TemplateData>
                            TemplateActivity.openMain(mContext, position, "topic_$typeId")

                        }
            }
        }
    }

    fun topicAdapter(): BaseQuickAdapter<TemplateData, BaseViewHolder> {
        return object : BaseQuickAdapter<TemplateData, BaseViewHolder>(R.layout.item_topic) {


            override fun convert(helper: BaseViewHolder, item: TemplateData, position: Int) {


                val img = helper.getView<SimpleDraweeView>(R.id.iv_bg)

                // The width is the screen width divided by 2.2, which is 490 for a width of 1080.
                // setControllerListener then sets the height from the image's own aspect ratio, so
                // rows can differ in height.
                AdapterUtil.setControllerListener(img, item.thumb_img, (MainToken.width / 2.2).toInt())

                helper
                        .setText(R.id.tv_title, item.tmp_title)
                        .setText(R.id.tv_desc, item.share_title)
                        .setOnClickListener(R.id.all) {
                            // As in likesAdapter2, the adapter's list object itself is shared
                            // rather than copied, and the fixed string "999" is passed as the
                            // type.
                            TemplateActivity.listData = data as ArrayList<TemplateData>
                            TemplateActivity.openMain(mContext, position, "999")

                        }

            }
        }
    }


}
