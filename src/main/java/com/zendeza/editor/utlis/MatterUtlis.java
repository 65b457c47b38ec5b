/*
 * Prepares a template's assets before editing, in a fixed chain of steps. downEffect fetches the
 * effect, transition, sticker, video-effect and mask zips that are missing, and unzipWhenAllIn
 * waits until every counted download has finished. upZipEffectFile then unpacks the zips, downFotn
 * fetches the missing fonts, and selectPics turns every chosen segment into bitmaps. jiexiBit cuts
 * video segments into frames in batches and stores them in BitmapCache under the segment key plus
 * the frame index, while one cover bitmap per segment goes into MainToken's mBitMap and cut-out
 * results go into mBitMapEff. downCheck is a separate step that deletes local zips whose MD5
 * differs from the server's. State lives in static fields, so overlapping runs share the same
 * counters, lists and maps.
 */
package com.zendeza.editor.utlis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.webkit.ValueCallback;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.R;
import com.zendeza.editor.bean.FileBean;
import com.zendeza.editor.bean.FileData;
import com.zendeza.editor.bean.JianJson;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.UpFileBean;
import com.zendeza.editor.http.CPresenter;
import com.hjq.toast.ToastUtils;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.utils.HttpLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import lombok.SneakyThrows;

/**
 * Static-only helper; all fields below are static and shared by every caller.
 */
public class MatterUtlis {
    /**
     * Retriever used by jiexiBit, which assigns a fresh one for each batch and releases it
     * afterwards; selectPics uses its own local retriever of the same name instead.
     */
    static MediaMetadataRetriever retriever;//视频截取工具
    /**
     * Created once on API 28 and later and reused for every batch, so frames come back as RGB_565,
     * which needs 2 bytes per pixel instead of 4.
     */
    static MediaMetadataRetriever.BitmapParams bitmapParams;//截取视频帧工具配置
    /**
     * Holds only the frames of the current batch; it is replaced or cleared at the start of each
     * batch and then scaled into BitmapCache.
     */
    static List<Bitmap> bits=new ArrayList<>();//视频截取帧集合
    /**
     * Batch size for jiexiBit; a segment of 120 frames is read as 50, 50 and 20.
     */
    static int numB=50;//一次截取图片帧数
    /**
     * Built on the UI thread at the start of selectPics and read later for the cut-out upload.
     */
    static CPresenter cPresenter;//网络请求工具
    /**
     * Countdown of effect downloads still expected. It starts at the number of queued downloads
     * and drops for each entry that is skipped or fails, so unzipWhenAllIn can compare it with the
     * list of completed files.
     */
    static int effectNum;//下载的效果特效数量

    /**
     * Fonts this downFotn call must download; its size is the target that the download callbacks
     * count toward.
     */
    public static ArrayList<JianJson.MaterialsDTO.TextsDTO> fontPaths = new ArrayList<>();

    /**
     * 解析素材图片及视频帧
     */
    @SneakyThrows
    public static void selectPics(Activity mImgChe, TempData mTempData, ValueCallback<String> valueCallback) {
        // Runs two loops over the segments from getChekMatter. The first pairs each segment with
        // its picked material and cuts videos into frames. The second gives every segment one
        // bitmap and sends the segments that have a video effect for cut-out. The callback
        // receives "saveText" when all bitmaps, and any cut-outs, are in, or "视频像素过低" when a video
        // reports no frame count. @SneakyThrows lets checked exceptions from frame extraction
        // escape without a throws clause.
        L.INSTANCE.e("ddddfff","selectPics selectPics == ");
        // Builds the shared presenter on the UI thread; the upload further down reads it from the
        // static field.
        mImgChe.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cPresenter=new CPresenter(mImgChe);
            }
        });
        // Start time for the timing logs written at each completion point.
        long curr=System.currentTimeMillis();
        JianJson jianJson = mTempData.getJianJson();
        ArrayList<JianJson.TracksDTO.SegmentsDTO> mChekMatter = mTempData.getJianJson().getChekMatter();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Count of segments dropped so far, so that segment i pairs with material i + removed.
        // Example: if segment 1 throws, it is removed and i steps back, and the segment that moves
        // into index 1 is paired with material 2.
        int removed = 0;
        for (int i = 0; i < mChekMatter.size(); i++) {
            try {
                //视频替换视频帧数获取
                mChekMatter.get(i).setPath(mTempData.getMatter().get(i + removed).getImg());
                // The material's path and MIME type are copied onto the segment, and both loops
                // read them from there.
                mChekMatter.get(i).setMimeType(mTempData.getMatter().get(i + removed).getType());
                L.INSTANCE.e("坐标计算", i + " chekMatter : " + mChekMatter.get(i).getPath());
                //判断文件是否存在
                File file = new File(mChekMatter.get(i).getPath());
                L.INSTANCE.e("视频失效", "视频失效视频失效 = = " + file.exists());
                // A file that is missing takes the placeholder branch below; an existing file goes
                // on only if it is a video.
                if (new File(mChekMatter.get(i).getPath()).exists()) {
                    // Existing images need nothing here; the second loop decodes them.
                    if (!mChekMatter.get(i).getMimeType().startsWith("video/")) {
                        //图片在后面统一解析
                        continue;
                    }
                } else {
                    //文件加载失败 用占位图做特殊处理
                    JianJson.TracksDTO.SegmentsDTO segmentsDTO = mChekMatter.get(i);
                    // A missing file gets a fixed 40-frame placeholder. framesIndex and framerate
                    // are set to 40, and the same scaled pic_none bitmap is stored under key+0
                    // through key+39, so every frame index finds a bitmap.
                    segmentsDTO.setFramesIndex(40);
                    segmentsDTO.setFramerate(40f);
                    L.INSTANCE.e("视频失效", "视频失效视频失效");
                    //加载位图
                    Bitmap decodeResource = BitmapFactory.decodeResource(mImgChe.getResources(), R.mipmap.pic_none);
                    Bitmap bitmap8 = CodeUtils.zoomFrames(decodeResource, (int) (segmentsDTO.getMatter().getWidth() * 1), (int) (segmentsDTO.getMatter().getHeight() * 1));
                    for (int j = 0; j < 40; j++) {
                        String str7 = segmentsDTO.getKey() + j;
                        BitmapCache.getInstance().putBitmap(str7, bitmap8);
                    }
                    continue;
                }
                // A file that exists but cannot be opened ends selectPics at once: the retriever
                // is released, and neither the second loop nor the callback runs.
                try {
                    retriever.setDataSource(mChekMatter.get(i).getPath());
                } catch (Exception e) {
                    L.INSTANCE.e("Exception", "视频失效视频失效== " + e);
                    retriever.release();
                    return;
                }
                String count = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); // 播放时长单位为毫秒
                String count_s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT);
                L.INSTANCE.e("坐标计算", "durationStr == " + count);
                L.INSTANCE.e("坐标计算", "count_s == " + count_s);
                // A missing frame-count value is treated as an unusable video: a toast is shown
                // and the callback gets the error text instead of "saveText".
                if (count_s == null) {
                    ToastUtils.show("视频像素过低，请更换视频");
                    valueCallback.onReceiveValue("视频像素过低");
                    retriever.release();
                    return;
                }
                // A fixed 40 is used as milliseconds per frame, which matches the 40,000 µs step
                // in jiexiBit; the clip's own frame rate is not read.
                float framerate = 40.0F;
                L.INSTANCE.e("坐标计算", "framerate == " + framerate);
                // Frame count from the target time range. Example: a range duration of 4,000,000
                // becomes 4000, 4000 / 40 = 100, and min is 99. If the source is only 3000 ms
                // long, min becomes 3000 / 40 − 10 = 65, stopping 10 frames short of the clip's
                // 75.
                long duration = Long.parseLong(count);
                Long timerange = mChekMatter.get(i).getTargetTimerange().getDuration() / 1000;
                int mint_r = (int) (timerange / framerate);
                int min = mint_r - 1;
                L.INSTANCE.e("坐标计算", "index == " + min);
                if (duration < timerange) {
                    min = (int) (duration / framerate) - 10;
                }
                L.INSTANCE.e("坐标计算", "index == " + min);
                // framesIndex is the number of frames jiexiBit stores for this segment, under
                // key+0 to key+(min−1). That extraction runs synchronously in batches of numB
                // before the loop moves on.
                mChekMatter.get(i).setFramesIndex(min);
                mChekMatter.get(i).setFramerate((float) framerate);
                //分批解析视频帧
                jiexiBit(mChekMatter.get(i), 0, min, valueCallback);
            } catch (Exception e) {
                // Any failure for this segment removes it from the list; removed keeps the
                // material pairing aligned for the segments that follow.
                mChekMatter.remove(i);
                i--;
                removed++;
            }
        }
        long j = curr;
        // Writes the possibly shortened list back, so later readers see only the segments that
        // remain.
        jianJson.setChekMatter(mChekMatter);
        // Cleared before refilling, because completion is detected by this map's size reaching the
        // segment count; leftover entries would reach that count early.
        MainToken.INSTANCE.getMBitMap().clear();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 halves the memory per pixel of the decoded image materials.
        options.inPreferredConfig=Bitmap.Config.RGB_565;
        for (JianJson.TracksDTO.SegmentsDTO element : mChekMatter) {
            // A video segment gets one bitmap loaded through Glide, scaled and centre-cropped to
            // the material size; it arrives later on Glide's callback.
            if (element.getMimeType().startsWith("video")){
                Glide.with(mImgChe).asBitmap().load(element.getPath()).apply(new RequestOptions()
                        .override((int)element.getMatter().getWidth(), (int) element.getMatter().getHeight())
                        .centerCrop()).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        MainToken.INSTANCE.getMBitMap().put(element.getId(), resource);
                        // The bitmap that arrives last triggers completion. On this video path
                        // completion sends "saveText" directly and does not run the cut-out upload
                        // below.
                        if (MainToken.INSTANCE.getMBitMap().size() == mChekMatter.size()) {
                            L.INSTANCE.e("BitmapCache", " 图片解析用时 gg: "+(System.currentTimeMillis()-j));
                            valueCallback.onReceiveValue("saveText");
                        }
                    }
                });
            }else {
                L.INSTANCE.e("坐标计算", "合成效果中 == " + element.getPath());
                Bitmap bitmap;
                // Images that exist are decoded with the RGB_565 options; missing ones fall back
                // to the pic_none resource, so every segment still gets an entry.
                if (new File(element.getPath()).exists()) {
                    bitmap = BitmapFactory.decodeFile(element.getPath(),options);
                } else {
                    //图片加载失败 图片做特殊处理
                    bitmap = BitmapFactory.decodeResource(mImgChe.getResources(), R.mipmap.pic_none);
                }
                // Scaled to the material's width and height and stored under the segment id, so
                // entries with the same id count once.
                Bitmap bitmap1 = CodeUtils.zoomBitmap(bitmap, (int) element.getMatter().getWidth(), (int) element.getMatter().getHeight(), true);
                MainToken.INSTANCE.getMBitMap().put(element.getId(), bitmap1);
                // This check runs synchronously, so when an image is the last segment to fill the
                // map, it starts the cut-out step for all segments.
                if (MainToken.INSTANCE.getMBitMap().size() == mChekMatter.size()) {
                    L.INSTANCE.e("坐标计算", " 图片解析用时 aa: "+(System.currentTimeMillis()-j));
                    //调用抠图接口
                    ArrayList<File> files = new ArrayList<>();
                    // files and fileUrl are filled in step, so position i in the upload response
                    // maps back to effect id fileUrl.get(i).
                    ArrayList<String> fileUrl = new ArrayList<>();
                    File file1 = mImgChe.getExternalFilesDir("videotip");
                    for (JianJson.TracksDTO.SegmentsDTO segmentsDTO : mChekMatter) {
                        if (segmentsDTO.getVideoEffects() != null) {
                            // Each segment with a video effect has its cover bitmap from mBitMap
                            // written as a PNG, named by the current time in milliseconds, in the
                            // external videotip directory.
                            String path = file1.getPath() + "/" + System.currentTimeMillis() + ".png";
                            CodeUtils.saveBitmaptoFile(MainToken.INSTANCE.getMBitMap().get(segmentsDTO.getId()), path);
                            fileUrl.add(segmentsDTO.getVideoEffects().getId());
                            files.add(new File(path));
                        }

                    }
                    // No segment has a video effect, so the bitmaps are complete and the chain
                    // ends here.
                    if (files.size() == 0) {
                        valueCallback.onReceiveValue("saveText");
                    } else {
                        //清空原来的图片
                        for (Bitmap value : MainToken.INSTANCE.getMBitMapEff().values()) {
                            if (value != null) {
                                value.recycle();
                            }
                        }
                        MainToken.INSTANCE.getMBitMapEff().clear();
                        L.INSTANCE.e("ddddfff","upDataTempFileEdge == ");
                        // Uploads the saved PNGs with the template id; the response list is read
                        // by position against fileUrl.
                        cPresenter.upDataTempFileEdge(files, mTempData.getTmpDetail().getTemplate_id(), new BaseView<UpFileBean>() {
                            @Override
                            public void result(UpFileBean data) {
                                // Only a code of 0 is handled; any other code sends nothing on the
                                // callback.
                                if (data.getCode() == 0) {
                                    for (int i = 0; i < data.getData().size(); i++) {
                                        // An empty cut-out URL stores null for that effect id. The
                                        // null still counts toward files.size(), so completion can
                                        // be reached without an image for it, and this path sends
                                        // the progress text and then "saveText".
                                        if (data.getData().get(i).getKoutu_cut_img_url().equals("")){
                                            MainToken.INSTANCE.getMBitMapEff().put(fileUrl.get(i), null);
                                            if (MainToken.INSTANCE.getMBitMapEff().size() == files.size()) {
                                                L.INSTANCE.e("BitmapCache", " 图片解析用时 bb : "+(System.currentTimeMillis()-j));
                                                valueCallback.onReceiveValue("合成效果中...");
                                                valueCallback.onReceiveValue("saveText");
                                            }
                                            continue;
                                        }
                                        // Copied into a final local because the Glide callback
                                        // runs later and needs the index to find its effect id.
                                        int finalI = i;
                                        Glide.with((Activity) mImgChe).asBitmap().load(data.getData().get(i).getKoutu_cut_img_url()).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                L.INSTANCE.e("更新图片", "GlideGlideGlide Glide 22== " + fileUrl.get(finalI));
                                                // Each loaded cut-out is stored under its effect id;
                                                // the one that brings the map to files.size() sends
                                                // "saveText".
                                                MainToken.INSTANCE.getMBitMapEff().put(fileUrl.get(finalI), resource);
                                                if (MainToken.INSTANCE.getMBitMapEff().size() == files.size()) {
                                                    L.INSTANCE.e("BitmapCache", " 图片解析用时 cc : "+(System.currentTimeMillis()-j));
                                                    valueCallback.onReceiveValue("saveText");
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void error() {
                                // A failed upload still ends the chain with "saveText", leaving
                                // mBitMapEff empty.
                                valueCallback.onReceiveValue("saveText");
                            }
                        });

                    }
                }
            }

        }
        // Releases the local retriever that the first loop used for setDataSource and metadata.
        retriever.release();

    }

    /**
     * Reads frames start to min−1 of the segment's video, numB at a time, recursing once per
     * batch. Example with min = 120: batches (0, 50), (50, 50) and (100, 20) are read, then the
     * call with start 120 returns. valueCallback is only passed along.
     */
    private static void jiexiBit(JianJson.TracksDTO.SegmentsDTO segmentsDTO, int start, int min, ValueCallback<String> valueCallback) {
        long cuu=System.currentTimeMillis();
        // A min of zero or less, as from a short clip where duration / 40 − 10 is below 1, stores
        // no frames.
        if (start>=min){
            return;
        }
        int ed=numB;
        // The last batch is cut to what remains; start 100 with min 120 gives ed = 20.
        if (start+numB>min){
            ed=min-start;
        }
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(segmentsDTO.getPath());
        // getFramesAtIndex and BitmapParams exist from API 28 and read a run of frames in one
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (bitmapParams == null) {
                bitmapParams = new MediaMetadataRetriever.BitmapParams();
                bitmapParams.setPreferredConfig(Bitmap.Config.RGB_565);
            }
            L.INSTANCE.e("坐标计算", " 图片解析用时 :end " + ed);
            L.INSTANCE.e("坐标计算", " 图片解析用时 :start " + start);
            try {
                bits = retriever.getFramesAtIndex(start, ed, bitmapParams);
                L.INSTANCE.e("BitmapCache", " 图片解析用时 :22 " + (System.currentTimeMillis()-cuu));
            }catch (Exception e){
                L.INSTANCE.e("BitmapCache", " Exception "+e.toString());
                // If index-based reading throws, bits is cleared, since it still holds the
                // previous batch, and this batch is read frame by frame by time instead.
                bits.clear();
                for (int i = 0; i <ed ; i++) {
                    // Frame n is taken at n × 40,000 µs, that is 40 ms per frame; frame 3 is the
                    // closest frame to 120,000 µs.
                    Bitmap bitmap=retriever.getFrameAtTime((start+i)*40000L, MediaMetadataRetriever.OPTION_CLOSEST);
                    bits.add(bitmap);
                }
                L.INSTANCE.e("BitmapCache", " bits "+bits.size());
                L.INSTANCE.e("BitmapCache", " 图片解析用时 :33 " + (System.currentTimeMillis()-cuu));
            }
        } else {
            // Before API 28, every batch is read by time in the same way.
            bits.clear();
            for (int i = 0; i <ed ; i++) {
                bits.add(retriever.getFrameAtTime((start+i)*40000L, MediaMetadataRetriever.OPTION_CLOSEST));
            }
        }
        for (int i = 0; i < bits.size(); i++) {
            // Keys use the absolute frame index, so segment key k stores k50 onward in its second
            // batch, matching framesIndex set in selectPics.
            String str7 = segmentsDTO.getKey() + (start + i);
            Bitmap bitmap8 = CodeUtils.zoomFrames(bits.get(i), (int) (segmentsDTO.getMatter().getWidth() * 1), (int) (segmentsDTO.getMatter().getHeight() * 1));
            BitmapCache.getInstance().putBitmap(str7, bitmap8);
        }
        try {
            // Released before recursing, so each batch opens and closes its own retriever.
            retriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        // Recursion depth is one call per batch plus one, e.g. four calls for min = 120.
        jiexiBit(segmentsDTO,start+ed,min,valueCallback);
    }

    /**
     * True only if name, resolved against dir as canonical paths, lands strictly below dir. For
     * example, "a.zip" passes, while "../a.zip" or a name that resolves to dir itself fails. An
     * IOException during resolution counts as outside. Downloads and the MD5 check use it to keep
     * saved names under their directory.
     */
    private static boolean isInsideDir(File dir, String name) {
        try {
            String base = dir.getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Linear scan that returns true if any entry already has this URL; it keeps each URL from
     * being hashed and sent twice.
     */
    static Boolean includeUrl(ArrayList<FileData> files, String url) {
        Boolean b = false;
        for (FileData data : files) {
            if (data.getUrl().equals(url)) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Collects the zips already in effect_zip for every category, hashes each with
     * FileSizeUtil.getFileMD5, and asks the server for the MD5 of the same URLs. A local zip whose
     * hash differs from the server's for its URL is deleted, so downEffect sees it as missing and
     * fetches it again. The callback gets an empty string in every outcome, including errors.
     */
    public static void downCheck(Activity mImgChe, final JianJson jianJson, final ValueCallback<String> callback) {
        ArrayList<FileData> listFile = new ArrayList<>();
        L.INSTANCE.e("解压Effect", "downEffect ");
        //特效压缩包目录
        String StoragePath = mImgChe.getExternalFilesDir("effect_zip").getPath();
        for (JianJson.MaterialsDTO.EffectsDTO str : jianJson.getMaterials().getEffects()) {
            String savePath = StoragePath + "/" + str.getEffectId() + ".zip";
            // Kept only if the URL is new to the list, the name stays inside the zip directory and
            // the file exists; a zip not yet on disk has nothing to compare.
            if (!includeUrl(listFile, str.getPath()) && isInsideDir(new File(StoragePath), str.getEffectId() + ".zip") && FileUtli.existFile(savePath)) {
                FileData data1 = new FileData();
                data1.setMd5(FileSizeUtil.getFileMD5(savePath));
                data1.setUrl(str.getPath());
                data1.setFilePath(savePath);
                listFile.add(data1);
            }
        }
        // Transitions, stickers, video effects and masks follow the same rule; stickers and masks
        // are named by resource id instead of effect id.
        for (JianJson.TransitionsDTO str : jianJson.getMaterials().getTransitions()) {
            String savePath = StoragePath + "/" + str.getEffectId() + ".zip";
            if (!includeUrl(listFile, str.getPath()) && isInsideDir(new File(StoragePath), str.getEffectId() + ".zip") && FileUtli.existFile(savePath)) {
                FileData data = new FileData();
                data.setFilePath(savePath);
                data.setMd5(FileSizeUtil.getFileMD5(savePath));
                data.setUrl(str.getPath());
                listFile.add(data);
            }
        }
        for (JianJson.MaterialsDTO.StickersDTO str : jianJson.getMaterials().getStickers()) {
            String savePath = StoragePath + "/" + str.getResourceId() + ".zip";
            if (!includeUrl(listFile, str.getPath()) && isInsideDir(new File(StoragePath), str.getResourceId() + ".zip") && FileUtli.existFile(savePath)) {
                FileData data2 = new FileData();
                data2.setFilePath(savePath);
                data2.setMd5(FileSizeUtil.getFileMD5(savePath));
                data2.setUrl(str.getPath());
                listFile.add(data2);
            }
        }
        for (JianJson.MaterialsDTO.VideoEffectsDTO str : jianJson.getMaterials().getVideoEffects()) {
            String savePath = StoragePath + "/" + str.getEffectId() + ".zip";
            if (!includeUrl(listFile, str.getPath()) && isInsideDir(new File(StoragePath), str.getEffectId() + ".zip") && FileUtli.existFile(savePath)) {
                FileData data = new FileData();
                data.setFilePath(savePath);
                data.setMd5(FileSizeUtil.getFileMD5(savePath));
                data.setUrl(str.getPath());
                listFile.add(data);
            }
        }
        for (JianJson.MaterialsDTO.MasksDTO str : jianJson.getMaterials().getMasks()) {
            String savePath = StoragePath + "/" + str.getResourceId() + ".zip";
            if (!includeUrl(listFile, str.getPath()) && isInsideDir(new File(StoragePath), str.getResourceId() + ".zip") && FileUtli.existFile(savePath)) {
                FileData data2 = new FileData();
                data2.setFilePath(savePath);
                data2.setMd5(FileSizeUtil.getFileMD5(savePath));
                data2.setUrl(str.getPath());
                listFile.add(data2);
            }
        }
        // With nothing local to check, the step completes at once without a request.
        if (listFile.size() == 0) {
            callback.onReceiveValue("");
        } else {
            // URLs are joined with a trailing comma, e.g. "u1,u2,".
            String urlStr = "";
            for (FileData data11 : listFile) {
                urlStr += data11.getUrl() + ",";
            }
            L.INSTANCE.e("ddddfff","getMd5 == ");
            CPresenter cPresenter=new CPresenter(mImgChe);
            cPresenter.getMd5(urlStr, new BaseView<FileBean>() {
                @Override
                public void result(FileBean data) {
                    if (data.getCode() == 0) {
                        for (FileData data1 : listFile) {
                            for (FileBean.DataDTO data2 : data.getData()) {
                                // Only entries that match by URL are compared; a URL the server
                                // does not return keeps its file.
                                if (data1.getUrl().equals(data2.getUrl()) && !data1.getMd5().equals(data2.getMd5())) {
                                    new File(data1.getFilePath()).delete();
                                    L.INSTANCE.e("getMd5 ", "getMd5 data2== 删除文件");
                                }
                            }
                        }
                        callback.onReceiveValue("");
                    } else {
                        callback.onReceiveValue("");
                    }
                }

                @Override
                public void error() {
                    callback.onReceiveValue("");
                }
            });

        }


    }
    /**
     * 下载特效模板
     */
    public static void downEffect(Activity mImgChe, TempData mTempData, ValueCallback<String> callback) {
        //特效压缩包目录
        String StoragePath = mImgChe.getExternalFilesDir("effect_zip").getPath();
        //下载列表
        ArrayList<HashMap> paths = new ArrayList<>();
        // Lists the zips this template needs that are not yet in effect_zip, downloads them, and
        // goes on to unzipping and fonts once all have finished or been written off. Zips already
        // present go straight into filePath so they are unpacked too.
        ArrayList<JianJson.MaterialsDTO.EffectsDTO> upData = new ArrayList<>();
        ArrayList<JianJson.TransitionsDTO> upData2 = new ArrayList<>();
        ArrayList<String> filePath = new ArrayList<>();
        // Effects and transitions share one set of ids, so an id that appears in both is queued or
        // listed once.
        HashSet<String> queued = new HashSet<>();
        for (JianJson.MaterialsDTO.EffectsDTO str : mTempData.getJianJson().getMaterials().getEffects()) {
            if (queued.add(str.getEffectId())) {
                String savePath = StoragePath + "/" + str.getEffectId() + ".zip";
                if (!FileUtli.existFile(savePath)) {//文件不存在的
                    upData.add(str);
                } else {
                    filePath.add(savePath);
                }
            }
        }

        for (JianJson.TransitionsDTO str : mTempData.getJianJson().getMaterials().getTransitions()) {
            if (queued.add(str.getEffectId())) {
                String savePath = StoragePath + "/" + str.getEffectId() + ".zip";
                if (!FileUtli.existFile(savePath)) {//文件不存在的
                    upData2.add(str);
                } else {
                    filePath.add(savePath);
                }
            }
        }
        //贴纸 特效等信息
        ArrayList<JianJson.MaterialsDTO.StickersDTO> upStic = new ArrayList<>();
        for (JianJson.MaterialsDTO.StickersDTO str : mTempData.getJianJson().getMaterials().getStickers()) {
            // Stickers are deduplicated with indexOf, which relies on StickersDTO.equals, and only
            // against those already queued for download.
            if (upStic.indexOf(str) == -1) {//贴纸特效去重
                String savePath = StoragePath + "/" + str.getResourceId() + ".zip";
                L.INSTANCE.e("解压Effect", "StickersDTO == " + savePath);
                if (!FileUtli.existFile(savePath)) {//文件不存在的
                    upStic.add(str);
                } else {
                    filePath.add(savePath);
                }
            }
        }

        ArrayList<JianJson.MaterialsDTO.VideoEffectsDTO> upVideoEf = new ArrayList<>();
        // Video effects and masks are checked without deduplication.
        for (JianJson.MaterialsDTO.VideoEffectsDTO str : mTempData.getJianJson().getMaterials().getVideoEffects()) {
            String savePath = StoragePath + "/" + str.getEffectId() + ".zip";
            if (!FileUtli.existFile(savePath)) {//文件不存在的
                upVideoEf.add(str);
            } else {
                filePath.add(savePath);
            }
        }

        ArrayList<JianJson.MaterialsDTO.MasksDTO> upMa = new ArrayList<>();
        for (JianJson.MaterialsDTO.MasksDTO str : mTempData.getJianJson().getMaterials().getMasks()) {
            String savePath = StoragePath + "/" + str.getResourceId() + ".zip";
            if (!FileUtli.existFile(savePath)) {//文件不存在的
                upMa.add(str);
            } else {
                filePath.add(savePath);
            }
        }
        //塞入下载列表
        for (JianJson.MaterialsDTO.EffectsDTO str : upData) {
            // Each download entry maps the source URL and the id used for the saved name <id>.zip;
            // stickers and masks use their resource id.
            HashMap<String, String> is = new HashMap<>();
            is.put("path", str.getPath());
            is.put("effectId", str.getEffectId());
            paths.add(is);
        }
        for (JianJson.TransitionsDTO str : upData2) {
            HashMap<String, String> is = new HashMap<>();
            is.put("path", str.getPath());
            is.put("effectId", str.getEffectId());
            paths.add(is);
        }
        for (JianJson.MaterialsDTO.StickersDTO str : upStic) {
            HashMap<String, String> is = new HashMap<>();
            is.put("path", str.getPath());
            is.put("effectId", str.getResourceId());
            paths.add(is);
        }

        for (JianJson.MaterialsDTO.VideoEffectsDTO str : upVideoEf) {
            HashMap<String, String> is = new HashMap<>();
            is.put("path", str.getPath());
            is.put("effectId", str.getEffectId());
            paths.add(is);
        }
        for (JianJson.MaterialsDTO.MasksDTO str : upMa) {
            HashMap<String, String> is = new HashMap<>();
            is.put("path", str.getPath());
            is.put("effectId", str.getResourceId());
            paths.add(is);
        }
        //已下载完成的文件
        ArrayList<String> fileS = new ArrayList<>();
        // Example: with 3 queued entries, one of them not an http URL, effectNum drops to 2, and
        // unzipping starts when the second download completes.
        effectNum = paths.size();
        for (HashMap str : paths) {
            // Only http(s) URLs whose saved name stays inside the zip directory are fetched; any
            // other entry is taken off the count at once.
            if (((String) str.get("path")).startsWith("http") && isInsideDir(new File(StoragePath), str.get("effectId") + ".zip")) {
                EasyHttp.downLoad(((String) str.get("path")).trim())
                        .savePath("/" + StoragePath + "/")
                        .saveName(str.get("effectId") + ".zip")
                        .execute(new DownloadProgressCallBack<String>() {
                            @Override
                            public void update(long bytesRead, long contentLength, boolean done) {
                            }

                            @Override
                            public void onStart() {
                            }

                            public void onComplete(String path) {
                                L.INSTANCE.e("文件保存路径", path);
                                // fileS grows from the download callbacks, and unzipWhenAllIn runs
                                // after each one, so the last download to finish triggers the
                                // unpack.
                                fileS.add(path);
                                L.INSTANCE.e("文件保存路径", "effectNum " + effectNum);
                                unzipWhenAllIn(mImgChe, mTempData, callback, fileS, filePath);

                            }

                            @Override
                            public void onError(ApiException e) {
                                HttpLog.i("======" + Thread.currentThread().getName());
                                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                                // A failed download is not added to fileS and is taken off
                                // effectNum, so unzip and the font step still run.
                                ToastUtils.show(e.getMessage());
                                effectNum--;
                                unzipWhenAllIn(mImgChe, mTempData, callback, fileS, filePath);
                            }
                        });
            } else {
                // A skipped entry may be the last one outstanding, so the check runs here too; if
                // every entry is skipped, effectNum reaches 0 and matches the empty fileS.
                effectNum--;
                unzipWhenAllIn(mImgChe, mTempData, callback, fileS, filePath);
            }
        }

        // With nothing to download the counting path never runs, so the zips already on disk are
        // unpacked and fonts fetched directly.
        if (paths.size() == 0) {
            upZipEffectFile(mImgChe, filePath, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    downFotn(mImgChe, mTempData, callback);
                }
            });
        }

    }

    /**
     * 解压效果特效
     */
    public static void upZipEffectFile(Activity mImgChe, ArrayList<String> listZip, ValueCallback<String> callback) {
        //解压临时的zip
        //特效解压目录
        File file = mImgChe.getExternalFilesDir("effect");
        // Unpacks each zip into the external effect directory and calls the callback once: at once
        // for an empty list, otherwise after the last zip.
        if (listZip.size() == 0) {
            callback.onReceiveValue("");
        }
        for (int i = 0; i < listZip.size(); i++) {
            try {
                File zipSrc = new File(listZip.get(i));

                String path = file + "/";
                // A zip that fails to unpack only shows a toast; the remaining zips still run.
                ZipFileUtil.upZipFile(zipSrc, path);
            } catch (Exception e) {
                ToastUtils.show("解压失败：" + listZip.get(i));
            }
            // The callback is tied to the last index, so it fires after the final zip whether that
            // zip succeeded or not.
            if (listZip.size() == i + 1) {
                callback.onReceiveValue("");
            }

        }

    }

    /**
     * Once every queued effect that is still counted in effectNum is in fileS, the zips are
     * unpacked and the font step runs.
     */
    private static void unzipWhenAllIn(Activity mImgChe, TempData mTempData, ValueCallback<String> callback,
                                       ArrayList<String> fileS, ArrayList<String> filePath) {
        // The downloaded zips are appended to the ones already present, so one unpack pass covers
        // both.
        if (fileS.size() == effectNum) {
            //解压
            filePath.addAll(fileS);
            upZipEffectFile(mImgChe, filePath, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    downFotn(mImgChe, mTempData, callback);
                }
            });
        }
    }

    /**
     * 下载字体
     */
    public static void downFotn(Activity mImgChe, TempData mTempData, ValueCallback<String> valueCallback) {
        //字体目录
        File path = mImgChe.getExternalFilesDir("font");
        // fontPaths is rebuilt from the template's text entries, and fonts already in the font
        // directory are skipped.
        fontPaths.clear();
        for (JianJson.MaterialsDTO.TextsDTO textsDTO : mTempData.getJianJson().getMaterials().getTexts()) {
            // Text entries with an empty font path are skipped entirely.
            if (!textsDTO.getFontPath().isEmpty()) {
                //取最后一个点之后的扩展名
                String p = textsDTO.getFontPath();
                // Keeps only the text after the last dot: "x/y.v2.ttf" becomes "v2.ttf", then
                // "ttf". A path without a dot stays whole.
                while (p.indexOf(".") != -1) {
                    p = p.substring(p.indexOf(".") + 1, p.length());
                }
                // The extension is stored on the text entry, so the font file is named
                // <fontName>.<extension> here and in the download below.
                textsDTO.setFontCategoryName(p);
                File file = new File(path.getPath() + "/" + textsDTO.getFontName() + "." + textsDTO.getFontCategoryName());
                // fontPaths is static and is cleared at the start of each call, so it holds only
                // this call's fonts. The completion check below counts against its full size.
                if (!file.exists() && isInsideDir(path, textsDTO.getFontName() + "." + textsDTO.getFontCategoryName())) {
                    fontPaths.add(textsDTO);
                }
            }

        }
       L.INSTANCE.e("ddddfff","fontPaths.size()== " + fontPaths.size());
        // No font to fetch, so decoding the segments starts directly.
        if (fontPaths.size() == 0) {
            selectPics(mImgChe, mTempData, valueCallback);
        } else {
            // Gets one entry per download that returns, success or failure, so the count reaches
            // fontPaths.size() when all have returned.
            ArrayList<String> listZip = new ArrayList<>();
            for (JianJson.MaterialsDTO.TextsDTO str : fontPaths) {
                EasyHttp.downLoad(str.getFontPath())
                        .savePath("/" + path + "/")
                        .saveName(str.getFontName() + "." + str.getFontCategoryName())
                        .execute(new DownloadProgressCallBack<String>() {
                            @Override
                            public void update(long bytesRead, long contentLength, boolean done) {
                            }

                            @Override
                            public void onStart() {
                            }

                            public void onComplete(String fontPath) {
                                L.INSTANCE.e("文件保存路径  ", fontPath);
                                // The last download to return calls selectPics.
                                listZip.add(fontPath);
                               L.INSTANCE.e("ddddfff","listZip2.size()== " + listZip.size());
                                if (listZip.size() == fontPaths.size()){
                                    selectPics(mImgChe, mTempData, valueCallback);
                                }
                            }

                            @Override
                            public void onError(ApiException e) {
                                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                                ToastUtils.show("图片下载失败，请重试");
                                // A failed font is counted with its URL in place of a saved path,
                                // so selectPics still runs after the toast, and that font file
                                // stays absent.
                                listZip.add(str.getFontPath());
                                if (listZip.size() == fontPaths.size()){
                                    selectPics(mImgChe, mTempData, valueCallback);
                                }
                            }
                        });
            }


        }

    }
}
