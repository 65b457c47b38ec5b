/*
 * Lists saved draft rows of one type and reopens a tapped row: type 0 rows follow a template path,
 * type 1 rows reopen their saved video in the editor. On the template path decodeTem parses the
 * row's JSON into TempData, downMatter fetches the template zip if it is not yet stored, upZipFile
 * unpacks it on a worker thread, and selectPics fills the shared MainToken bitmap holders before
 * opening a preview. One progress dialog spans each path and closes when a screen opens or a step
 * fails. Row changes made elsewhere arrive as DraftsEvent posts and are patched into the list.
 */
package com.zendeza.cykj.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendeza.cykj.App
import com.zendeza.cykj.R
import com.zendeza.cykj.db.Animals
import com.zendeza.cykj.dialog.DraftsMoreDialog
import com.zendeza.cykj.editor.EidtVideoActivity
import com.zendeza.cykj.editor.PerviewActivity
import com.zendeza.cykj.editor.PerviewJianActivity
import com.zendeza.cykj.eventbus.DraftsEvent
import com.zendeza.editor.MainToken
import com.zendeza.editor.bean.TempData
import com.zendeza.editor.bean.TmpDetailData
import com.zendeza.editor.dialog.ZIpDialog
import com.zendeza.editor.http.CPresenter
import com.zendeza.editor.utlis.CodeUtils
import com.zendeza.editor.utlis.FileSizeUtil
import com.zendeza.editor.utlis.GsonManager
import com.zendeza.editor.utlis.ImgLoader
import com.zendeza.editor.utlis.L
import com.zendeza.editor.utlis.ZipFileUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.example.cj.videoeditor.utils.DateUtils
import com.hjq.toast.ToastUtils
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.callback.DownloadProgressCallBack
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.utils.HttpLog
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DraftsFragment :BaseFragment() {
    /**
     * Draft type that is both matched against the type column and used on tap; 0 selects the
     * template path, 1 the video-edit path, and any other value neither.
     */
    var option = 0
    var workAdapter: BaseQuickAdapter<Animals, BaseViewHolder>? =null
    /**
     * Folder where template zips are saved and looked up by name; file3 is the folder they are
     * unpacked into.
     */
    var file2: File? = null
    var file3: File? = null
    var zIpDialog: ZIpDialog? = null
    var tempData: TempData? = null
    var tmpDetail: TmpDetailData? = null
    /**
     * Row last tapped, handed to the preview activities in selectPics after the download and unzip
     * steps.
     */
    var animals: Animals? = null
    var typeId =""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_drafts, container, false)
    }


    /**
     * Builder-style setter where the label 模版 yields option 0 and any other label yields option 1;
     * it must run before onViewCreated, since the database query reads option there.
     */
    fun bind( type:String):DraftsFragment{
        if (type == "模版"){
            option = 0
        }else{
            option = 1
        }
        return this
    }


    fun bind( option:Int,typeId:String):DraftsFragment{
        this.option = option
        this.typeId = typeId
        return this
    }




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Guarded because onViewCreated can run again for a new view while the fragment,
        // unregistered only in onDestroy, is still registered, and EventBus throws on a second
        // register of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        file2 = requireContext().getExternalFilesDir("template_zip")
        file3 = requireContext().getExternalFilesDir("template")
        cPresenter = CPresenter(requireActivity())
        val layoutManager = LinearLayoutManager(requireContext())
        // reverseLayout draws the rows in the opposite order to the query result.
        layoutManager.stackFromEnd = true
        layoutManager.reverseLayout = true
        view.findViewById<RecyclerView>(R.id.review).layoutManager = layoutManager
        // The option is bound as a string parameter, so a fragment built with bind(1, ...) lists
        // only rows whose type is 1.
        val queryRaw: List<Animals> = App.daoSession.animalsDao.queryRaw("where type = ?", "$option")
        L.e("获取到的数据","$option == ${queryRaw.size}")
        workAdapter = workAdapter(queryRaw)
        view.findViewById<RecyclerView>(R.id.review).adapter = workAdapter
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDraftsEvent(event: DraftsEvent) {
        if (event.animals!=null){
            // Replaces every row whose id matches the event's row, not just the first, then
            // redraws the whole list; an event for an id not in the list changes nothing but still
            // triggers a redraw.
            for (i in 0 until workAdapter?.data?.size!!){
                if (workAdapter?.data!![i].id == event.animals?.id){
                    workAdapter?.data!![i] = event.animals!!
                }
            }
            workAdapter?.notifyDataSetChanged()
        }
    }

    fun workAdapter(list: List<Animals>): BaseQuickAdapter<Animals, BaseViewHolder> {
        return object :
            BaseQuickAdapter<Animals, BaseViewHolder>(R.layout.item_drafts, list) {
            override fun convert(helper: BaseViewHolder, item: Animals, position: Int) {
                L.eJson2("模版数据",item)
                ImgLoader.display(mContext, item.imgUrl, helper.getImageView(R.id.iv_bg1))
                helper.setText(com.zendeza.editvideo.R.id.tv_title, item.text)
                    .setText(R.id.tv_update_time, "更新于 ${DateUtils.covertToDate2(item.time)}")
                    .setText(R.id.tv_time, "${DateUtils.getTime(item.duration)}")
                helper.setOnClickListener(R.id.iv_more) {
                    showDialog(item)
                }
                helper.setOnClickListener(R.id.all){
                    // Stored before branching because the template path reads this field only
                    // later, when selectPics opens the preview.
                    animals = item
                    if (option == 0){
                        decodeTem(item)
                    }
                    if (option == 1){
                        decodeEdit(item)
                    }
                }
            }
        }
    }

    fun decodeTem(item: Animals){
        if (zIpDialog==null){
            // Created once and reused by both the template and edit paths.
            zIpDialog = ZIpDialog(requireContext(),"数据解析中...")
        }
        zIpDialog?.show()
        tempData = GsonManager.getInstance().convert(item.data, TempData::class.java)
        // The zip is looked up as template_zip/<name>.zip, the same name downMatter saves under,
        // so a template downloaded once is unpacked from disk on later taps.
        if (!FileSizeUtil.fileIsExists("${file2!!.path}/" + tempData!!.tmpDetail.name + ".zip")) {
            //需要去下载
            downMatter(tempData!!.tmpDetail,file2!!.path)
        } else {
            //去解压
            upZipFile(file2!!.path)
        }
    }

    fun decodeEdit(item: Animals){
        if (zIpDialog==null){
            zIpDialog = ZIpDialog(requireContext(),"数据解析中...")
        }
        zIpDialog?.show()
        // The draft opens only when its video path is non-empty and the file still exists;
        // otherwise the dialog closes and a failure toast is shown.
        if (item.videoUrl.length>0){
            if (File(item.videoUrl).exists()){
                EidtVideoActivity.openMain(requireContext(),item.videoUrl,null,item)
                zIpDialog?.dismiss()
                return
            }
        }
        zIpDialog?.dismiss()
        ToastUtils.show("数据解析失败")
    }

    fun upData(){
        // Reloads from the database instead of patching the list, so rows inserted elsewhere, such
        // as a copy, also appear.
        workAdapter!!.setNull()
        val typeList: List<Animals> = App.daoSession.animalsDao.queryRaw("where type = ?", "$option")
        workAdapter!!.addAll(typeList)
        workAdapter!!.notifyLoadMoreToLoading()
    }

    fun showDialog(
        animals: Animals
    ) {
        DraftsMoreDialog(
            requireActivity(),
            "更新于 ${DateUtils.covertToDate2(animals.time)}"
        ){
            if (it == "del"){
                // Deletes from both the database and the adapter list so the two stay in step
                // without a reload.
                App.daoSession.animalsDao.delete(animals)
                workAdapter!!.remove(animals)
                workAdapter!!.notifyLoadMoreToLoading()
            }
            if (it == "copy"){
                    // A JSON round trip gives an independent copy; clearing the id makes the DAO
                    // assign a new key on insert, and the fresh time marks it as the newest.
                    val data = GsonManager.getInstance().toJson(animals)
                    val convert = GsonManager.getInstance().convert(data, Animals::class.java)
                    convert.time = System.currentTimeMillis()
                    convert.id = null
                    App.daoSession.animalsDao.insert(convert)
                    upData()
            }

        }.show()

    }



    /**
     * 素材下载
     */
    fun downMatter(templateData: TmpDetailData, file: String){
        L.e("sssssss", "\${fileMain!!.path}")
        EasyHttp.downLoad(
            templateData.materials_url)
            .savePath("/$file/")
            .saveName("${templateData.name}.zip")
            .execute(object : DownloadProgressCallBack<String>() {
                override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {

                }

                override fun onStart() {

                }

                override fun onComplete(path: String) {
                    L.e("文件保存路径", path)
                    upZipFile(file)
                }

                override fun onError(e: ApiException) {
                    HttpLog.i("======" + Thread.currentThread().name)
                    L.e("文件保存路径 onError ", e.message)
                    zIpDialog?.dismiss()
                    ToastUtils.show("数据解析失败")
                }
            })
    }



    /**解压*/
    fun upZipFile(file: String) {
        // Set before the thread starts; the worker reads tmpDetail and tempData, takes the zip
        // path from file2 and uses the file argument only for a re-download.
        tmpDetail = tempData!!.tmpDetail
        L.e("整合失败", "222222 == ")
        Thread {
            L.e("整合失败", "11111 == ")
            try { //调用解压方法  传入压缩包和解压的地址
                val res = ZipFileUtil.upZipFile(File("$file2/"+"${tmpDetail!!.name}.zip"), "$file3/")
                L.e("整合失败", "res == $res")
                // A result of 1 sends control back to downMatter, which fetches the archive again
                // and calls this method once more on completion; any other result goes on to
                // selectPics on this worker thread.
                if (res == 1) {
                    downMatter(tmpDetail!!,file)
                } else {
                    selectPics(tempData!!)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Dialog and toast are UI work, so they are posted to the UI thread; if the
                // fragment is detached, activity is null and nothing is shown.
                activity?.runOnUiThread {
                    zIpDialog?.dismiss()
                    ToastUtils.show("数据解析失败")
                }
            }
        }.start()
    }


    /**
     * Builds MainToken.mBitS with exactly one bitmap per matter entry, in matter order, or for a
     * JSON template MainToken.mBitMap by segment id.
     */
    fun selectPics(tempData: TempData){
            // A JSON template's slots go into MainToken.mBitMap by segment id, as its picker
            // leaves them, and the draft reopens in its own preview.
            if (tempData.jianjson.isNotEmpty()) {
                // Cleared first so slots from a previously opened template do not remain.
                MainToken.mBitMap.clear()
                for (matter in tempData.matter) {
                    MainToken.mBitMap[matter.segments_id] =
                        CodeUtils.zoomBitmap(BitmapFactory.decodeFile(matter.img), matter.w, matter.h, true)
                }
                PerviewJianActivity.openMain(requireContext(), tempData, animals)
                zIpDialog?.dismiss()
                return
            }
            MainToken.mBitS.clear()
            val options = BitmapFactory.Options()
            // RGB_565 stores 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory
            // of each decoded image at the cost of alpha.
            options.inPreferredConfig = Bitmap.Config.RGB_565
            for (i in tempData.getMatter().indices) {
                // A missing image file falls back to the pic_none placeholder, so this entry still
                // contributes a bitmap.
                var bitmap = if (File(
                        tempData.getMatter().get(
                            i
                        ).img
                    ).exists()
                ) BitmapFactory.decodeFile(
                    tempData.getMatter().get(i).img, options
                ) else BitmapFactory.decodeResource(resources, R.mipmap.pic_none)
                // Full templates keep each bitmap at its decoded size.
                if (tempData.isFull()) {
                    MainToken.mBitS.add(bitmap)
                    // The preview opens only after the last entry is added, for example at i == 2
                    // with 3 entries; with no entries it never opens and the dialog stays shown.
                    if (i == tempData.getMatter().size-1) {
                        PerviewActivity.openMain(requireContext(),tempData,animals)
                        zIpDialog?.dismiss()
                    }
                } else {
                    // Only real images are scaled to the entry's w and h, and the placeholder is
                    // added as decoded; isKoutu is passed as the last zoom flag.
                    if (File(tempData.getMatter().get(i).img).exists()) bitmap =
                        CodeUtils.zoomBitmap(
                            bitmap,
                            tempData.getMatter().get(i).w,
                            tempData.getMatter().get(i).h,
                            tempData.isKoutu()
                        )
                    // Feathered entries are added as the transparent-alpha version produced by
                    // CodeUtils.
                    if (tempData.getMatter().get(i).feather) MainToken.mBitS.add(
                        CodeUtils.getTransAlphaBitmap(
                            bitmap
                        )
                    ) else MainToken.mBitS.add(bitmap)
                    if (i == tempData.getMatter().size-1) {
                        PerviewActivity.openMain(requireContext(),tempData,animals)
                        zIpDialog?.dismiss()
                    }
                }
            }
    }


}
