/*
 * Lets the user fill the media slots of an editing template from device albums, then checks,
 * uploads and downloads what the template needs and returns the filled template. With no template
 * data in Constants it acts as a plain picker that finishes with the picked file's path. In
 * template mode, onCreate turns replaceable non-text segments into slots, and chekMatter,
 * tempData's matter list and the adapter's items share one index order. Confirm starts a chain on
 * worker threads: face check, upFiles, cut-out downloads, zip check and unpack, effects, fonts,
 * selectPics and saveText. saveText sets isSuccess, which lets a polling thread run the bar to 100
 * and call save; dismissing downloadDialog stops the stages that test isShowing.
 */
package com.zhihu.matisse.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.ObjectDetector;
import com.zendeza.editor.activity.BGASwipeActivity;
import com.zendeza.editor.bean.FileBean;
import com.zendeza.editor.bean.JianJson;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.TemplateData;
import com.zendeza.editor.bean.TmpDetailData;
import com.zendeza.editor.bean.UpFileBean;
import com.zendeza.editor.bean.UpFileData;
import com.zendeza.editor.dialog.DownloadDialog;
import com.zendeza.editor.dialog.TipDialog;
import com.zendeza.editor.dialog.ZIpDialog;
import com.zendeza.editor.eventbus.ZanEvent;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.popou.CameraPopup;
import com.zendeza.editor.utlis.BitmapCache;
import com.zendeza.editor.utlis.CodeUtils;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.FileSizeUtil;
import com.zendeza.editor.utlis.FileUtli;
import com.zendeza.editor.utlis.GsonManager;
import com.zendeza.editor.utlis.L;
import com.zendeza.editor.utlis.MatterUtlis;
import com.zendeza.editor.utlis.OnItemListener;
import com.zendeza.editor.utlis.TextDoUtil;
import com.zendeza.editor.utlis.ZipFileUtil;
import com.zendeza.facedetect.FaceDetect;
import com.hjq.toast.ToastUtils;
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX;
import com.zhihu.matisse.PhotoEvent;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.AlbumCollection;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.BasePreviewActivity;
import com.zhihu.matisse.internal.ui.MediaSelectionFragment;
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity;
import com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter;
import com.zhihu.matisse.internal.ui.adapter.AlbumsAdapter;
import com.zhihu.matisse.internal.ui.adapter.SelectPic2Adapter;
import com.zhihu.matisse.internal.ui.widget.AlbumsSpinner;
import com.zhihu.matisse.internal.ui.widget.CheckRadioView;
import com.zhihu.matisse.internal.ui.widget.IncapableDialog;
import com.zhihu.matisse.internal.utils.MediaStoreCompat;
import com.zhihu.matisse.internal.utils.PathUtils;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;
import com.zhihu.matisse.internal.utils.SingleMediaScanner;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.body.ProgressResponseCallBack;
import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.utils.HttpLog;

import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * The activity is its own album loader callback, spinner listener, selection provider, click
 * handler and media adapter listener, so album loading, album switching, previews and camera
 * capture all come back into this class and end in onAlbumSelected rebuilding the media grid
 * fragment.
 */
public class MatisseJIanActivity extends BGASwipeActivity implements AlbumCollection.AlbumCallbacks, AdapterView.OnItemSelectedListener,
        MediaSelectionFragment.SelectionProvider, View.OnClickListener, AlbumMediaAdapter.CheckStateListener,
        AlbumMediaAdapter.OnMediaClickListener, AlbumMediaAdapter.OnPhotoCapture {

    /**
     * Bundle key under which onSaveInstanceState stores mOriginalEnable and onCreate reads it
     * back.
     */
    public static final String CHECK_STATE = "checkState";
    /**
     * Request code for the storage permission request; a grant in onRequestPermissionsResult
     * starts album loading.
     */
    public static final int REQUEST_PERMISSION_STORAGE = 0x01;
    /**
     * Request code for the camera permission request made from capture(); a grant dispatches the
     * capture intent directly.
     */
    public static final int REQUEST_PERMISSION_STORAGE_2 = 0x02;
    /**
     * Network presenter created in onCreate; it carries the appraisal uploads, template file
     * uploads, MD5 lookup, effect edge upload and the template click report.
     */
    CPresenter cPresenter;

    /**
     * Static, so it outlives any one activity instance; onCreate resets it to null on each start.
     */
    public static Item newItem;
    /**
     * Result extra keys written by the apply button; EXTRA_RESULT_ORIGINAL_ENABLE is also sent to
     * and read back from the preview screens.
     */
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_RESULT_ORIGINAL_ENABLE = "extra_result_original_enable";
    /**
     * Request code for both preview screens; the result carries the chosen item as JSON under
     * "item".
     */
    private static final int REQUEST_CODE_PREVIEW = 23;
    /**
     * Result code for photos taken through MediaStoreCompat; onActivityResult reads the saved path
     * back from mMediaStoreCompat.
     */
    public static final int REQUEST_CODE_CAPTURE = 24;
    /**
     * Result code for the system video recorder started from the camera popup.
     */
    public static final int REQUEST_VIDEO_CAPTURE = 25;
    /**
     * Result code handled in onActivityResult by reading a bitmap from the "data" extra and saving
     * it to DCIM.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 26;


    /**
     * Loads the album list and reports through onAlbumLoad and onAlbumReset; its current selection
     * is saved and restored with the instance state.
     */
    private final AlbumCollection mAlbumCollection = new AlbumCollection();
    private MediaStoreCompat mMediaStoreCompat;
    /**
     * Selection state offered to MediaSelectionFragment through provideSelectedItemCollection; the
     * bottom toolbar and the apply button read from it.
     */
    private SelectedItemCollection mSelectedCollection = new SelectedItemCollection(this);
    private SelectionSpec mSpec;

    private AlbumsSpinner mAlbumsSpinner;
    private AlbumsAdapter mAlbumsAdapter;
    private TextView mButtonPreview;
    private TextView mButtonApply;
    private View mContainer;
    private View mEmptyView;
    private TextView select_confirm_tv;
    private TextView select_count_tv;

    private LinearLayout mOriginalLayout;
    private CheckRadioView mOriginal;
    private boolean mOriginalEnable;
    CameraPopup cameraPopup;
    TmpDetailData tmpDetail;
    JianJson jianJson;
    TempData tempData;
    /**
     * Segments from "effect" tracks whose attached video effect is of type face_effect; the second
     * pass in onCreate copies these effects onto the replaceable segments whose time range
     * contains them.
     */
    ArrayList<JianJson.TracksDTO.SegmentsDTO> effectMatter;
    /**
     * One entry per slot, rebuilt on each confirm in slot order; upFiles, dowImg, done and
     * slotOfFile all index into it, so its order has to match the adapter and the matter list.
     */
    ArrayList<LikeData> likeDatas;
    /**
     * Replaceable non-text segments sorted by start time; index i is the same slot as
     * tempData.getMatter().get(i) and adapter item i, which selectPics and the violation handlers
     * rely on.
     */
    ArrayList<JianJson.TracksDTO.SegmentsDTO> chekMatter;
    ZIpDialog zIpDialog;
    RadioButton radioAll;
    RadioButton radioImage;
    RadioButton radioVideo;
    RelativeLayout showRel;
    /**
     * Frame and metadata reader for video slots; selectPics creates it, and jiexiBit releases and
     * recreates it for every batch of frames.
     */
    MediaMetadataRetriever retriever;

    TipDialog tipDialog;
    private SelectPic2Adapter selectPicAdapter;
    private RecyclerView select_rv;
    private View select_parent_rl;
    RadioGroup radioGroup;
    private DownloadDialog downloadDialog = null;
    /**
     * Media type filter passed to MediaSelectionFragment: "" for all, "image" or "video" from the
     * radio group.
     */
    String radioType = "";
    /**
     * Intent extra that shows the type radio group and makes openCamera offer a photo-or-video
     * popup instead of going straight to photo capture.
     */
    boolean showVideo = false;

    /**
     * Progress thread started on confirm; it polls isSuccess and, once set, animates the bar to
     * 100 and calls save.
     */
    Thread proThread;
    /**
     * Set by saveText's callback when text rendering ends; the progress thread waits on it and
     * clears it after calling save.
     */
    boolean isSuccess = false;
    /**
     * Checked before face detection and before upFiles; while it is true both steps are skipped.
     */
    boolean isClose = false;
    /**
     * Set on confirm when any slot holds a video; it turns off the face check and routes upFiles
     * to the video branch.
     */
    boolean isVideo = false;

    /**
     * Start time of upFiles, used to log how long the upload round took.
     */
    long curr = 0;
    /**
     * Called by the grid fragment when an item is picked; in plain picker mode it finishes at once
     * with the file path, otherwise the item goes into the next empty slot.
     */
    OnItemListener<Item> addItemListener = new OnItemListener<Item>() {
        @Override
        public void onClick(Item item) {
            if (tempData == null) {
                Intent result = new Intent();
                result.putExtra("path", PathUtils.getPath(MatisseJIanActivity.this, item.uri));
                setResult(RESULT_OK, result);
                finish();
            } else {
                addItem(item);
            }
        }
    };
    /**
     * Current grid fragment; kept so onAlbumSelected can remove it before adding a replacement.
     */
    MediaSelectionFragment fragment;

    /**
     * True while at least one slot is still empty; selBg keeps it up to date and onMediaShow
     * passes it to the preview so it can tell whether a pick is still possible.
     */
    boolean canSel = true;

    /**
     * Fills the first slot with a null uri. The new Item keeps that slot's time range and tag and
     * copies uri, id, duration, mimeType and size from the pick, then replaces every slot with the
     * same tag, so slots tagged 0, 1, 0 are both filled by one pick into the first. When no slot
     * is empty the adapter is only refreshed.
     */
    void addItem(Item item) {
        // Any successful pick makes the confirm button usable; remove() turns it off again once
        // every slot is empty.
        select_confirm_tv.setEnabled(true);
        if (true) {
            for (int i = 0; i < selectPicAdapter.getData().size(); i++) {
                Item old = selectPicAdapter.getData().get(i);
                if (old.uri == null) {
                    Item newItem = new Item(old.time_start, old.time_end);
                    newItem.uri = item.uri;
                    newItem.tag = old.tag;
                    newItem.duration = item.duration;
                    newItem.id = item.id;
                    L.INSTANCE.e("视频？", "datum.mimeType11 ==" + item.mimeType);
                    newItem.mimeType = item.mimeType;
                    newItem.size = item.size;

                    // Slots share a tag when the template marks them as the same material, so the
                    // copy goes to all of them rather than only to index i.
                    for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                        if (selectPicAdapter.getData().get(j).tag == old.tag) {
                            selectPicAdapter.change(newItem, j);
                        }
                    }
                    selectPicAdapter.notifyDataSetChanged();
                    // Keeps the filled slot visible in the horizontal strip before the highlight
                    // moves on.
                    select_rv.scrollToPosition(i);
                    // Moves the highlight to the next empty slot; the return that follows stops
                    // the search after the first fill.
                    selBg();
                    return;
                }

            }
            selectPicAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Clears every slot's highlight, then highlights the first slot without a uri and sets canSel.
     * When every slot is filled no slot is highlighted and canSel stays false.
     */
    void selBg() {
        canSel = false;
        for (int i = 0; i < selectPicAdapter.getData().size(); i++) {
            selectPicAdapter.getData().get(i).sel = false;
        }
        for (int i = 0; i < selectPicAdapter.getData().size(); i++) {
            Item old = selectPicAdapter.getData().get(i);
            if (old.uri == null) {
                old.sel = true;
                canSel = true;
                selectPicAdapter.notifyDataSetChanged();

                return;
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant starts album loading, which was held back in onCreate; a denial only
        // shows a toast, so the grid stays empty.
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mAlbumCollection.loadAlbums();
            } else {
                ToastUtils.show(getString(R.string.ip_str_no_permission));
            }
        }

        // A camera grant dispatches the capture intent with showVideo, unlike openCamera, which
        // never shows the popup on this path.
        if (requestCode == REQUEST_PERMISSION_STORAGE_2) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mMediaStoreCompat != null) {
                    mMediaStoreCompat.dispatchCaptureIntent(this, REQUEST_CODE_CAPTURE, showVideo);
                }
            } else {
                ToastUtils.show(getString(R.string.ip_str_no_camera_permission));
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The selection spec supplies the theme, which has to be set before super.onCreate and
        // setContentView inflate any views.
        mSpec = SelectionSpec.getInstance();
        setTheme(mSpec.themeId);
        super.onCreate(savedInstanceState);
        // Confirm runs long uploads, downloads and frame extraction, so the screen is kept on
        // while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        L.INSTANCE.e("模版暂不能使用 activity_matisse ", "activity_matisse");
        setContentView(R.layout.activity_matisse);
        // Clears the shared text bitmap and the static item left over from any earlier run.
        MainToken.INSTANCE.setTextBitMap(null);
        newItem = null;
        radioGroup = findViewById(R.id.radioGroup);
        radioAll = findViewById(R.id.radioAll);
        radioImage = findViewById(R.id.radioImage);
        showRel = findViewById(R.id.showRel);
        radioVideo = findViewById(R.id.radioVideo);

        radioAll.setChecked(true);
        // Switching media type stores the filter and reruns onAlbumLoad with the last cursor,
        // which rebuilds the grid fragment with the new radioType.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                if (i == R.id.radioAll)
                    radioType = "";
                if (i == R.id.radioImage)
                    radioType = "image";
                if (i == R.id.radioVideo)
                    radioType = "video";
                onAlbumLoad(mCursor);
            }
        });
        effectMatter = new ArrayList<>();
        // The bitmap cache and MatisseActivity.selList are static and shared, so they are emptied
        // before this screen builds its own slots.
        BitmapCache.getInstance().clearCache();
        MatisseActivity.selList.clear();
        UltimateBarX.statusBarOnly(this)
                .fitWindow(true)
                .color(Color.BLACK)
                .apply();
        // Any exception while reading the template or the intent leaves tempData null, which
        // switches the whole activity to plain picker mode.
        try {
            tempData = Constants.INSTANCE.getTempData();
            showVideo = getIntent().getBooleanExtra("showVideo", false);
        } catch (Exception e) {
        }
        // JSON form of the template; every later stage reads tracks, materials and config from it,
        // and it is null in picker mode.
        jianJson = tempData == null ? null : Constants.INSTANCE.toJianJson(tempData);

        if (showVideo) {
            radioGroup.setVisibility(View.VISIBLE);
        } else {
            radioGroup.setVisibility(View.GONE);
        }
        // Template mode only: build chekMatter from the template tracks, number the slots with
        // tags and copy them into tempData's matter list.
        if (tempData != null) {
        tempData.setKoutu(jianJson.getConfig().getKoutu());
        tempData.setFullImg(jianJson.getConfig().getFullImg());

        ArrayList<TempData.Matter> mat = new ArrayList<>();
        chekMatter = new ArrayList<>();
        // First pass: each segment of an "effect" track gets its video effect material by id, and
        // face_effect ones are collected for the second pass.
        for (JianJson.TracksDTO trac : jianJson.getTracks()) {
            if (trac.getType().equals("effect")) {
                for (JianJson.TracksDTO.SegmentsDTO seg : trac.getSegments()) {

                    for (JianJson.MaterialsDTO.VideoEffectsDTO vid : jianJson.getMaterials().getVideoEffects()) {
                        if (seg.getMaterialId().equals(vid.getId())) {
                            seg.setVideoEffects(vid);
                        }
                    }
                    if (seg.getVideoEffects().getType().equals("face_effect")) {

                        effectMatter.add(seg);
                    }

                }
            }
        }
        // Second pass over tracks flagged as replaceable; each of their segments becomes a slot
        // candidate after picking up contained face effects, its file path and any transition
        // overlap.
        for (JianJson.TracksDTO trac : jianJson.getTracks()) {
            if (trac.isReplace()) {
                for (JianJson.TracksDTO.SegmentsDTO seg : trac.getSegments()) {
                    // face effects lying inside this segment's time range are attached to it
                    for (JianJson.TracksDTO.SegmentsDTO vid : effectMatter) {
                        // An effect counts as contained when it starts no earlier and ends no
                        // later than the segment. With the segment at start 1000, duration 3000
                        // and the effect at start 2000, duration 1000, 3000 <= 4000 holds and the
                        // effect is attached.
                        if (vid.getVideoEffects().getType().equals("face_effect") &&
                                vid.getTargetTimerange().getStart().intValue() >= seg.getTargetTimerange().getStart().intValue() &&
                                (vid.getTargetTimerange().getStart().intValue() + vid.getTargetTimerange().getDuration()) <=
                                        (seg.getTargetTimerange().getStart().intValue() + seg.getTargetTimerange().getDuration())) {
                            seg.setVideoEffects(vid.getVideoEffects());
                        }
                    }

                    seg.setReplace(trac.isReplace());
                    // The segment's path comes from the name of the video material whose id
                    // matches its material id.
                    for (JianJson.MaterialsDTO.VideosDTO vidd : jianJson.getMaterials().getVideos()) {
                        if (vidd.getId().equals(seg.getMaterialId())) {
                            seg.setPath(vidd.getMaterialName());
                        }
                    }
                    //extra_material_refs
                    for (JianJson.TransitionsDTO trans : jianJson.getMaterials().getTransitions()) {
                        for (String sId : seg.getExtraMaterialRefs()) {
                            if (trans.getIdX().equals(sId) && trans.isIsOverlap()) {
                                seg.getTargetTimerange().setDurationX(trans.getDurationX() / 2);
                                int i = trac.getSegments().indexOf(seg);
                                trac.getSegments().get(i + 1).getTargetTimerange().setDurationX(trans.getDurationX() / 2);
                            }
                        }

                    }
                    // Text segments take no media, so they never become slots.
                    if (!seg.getType().equals("text")) {

                        chekMatter.add(seg);
                    }
                }
            }

        }
        // Ascending start time makes slot order follow the timeline, and the tags below are
        // numbered in that order.
        Collections.sort(chekMatter, new Comparator<JianJson.TracksDTO.SegmentsDTO>() {
            @Override
            public int compare(JianJson.TracksDTO.SegmentsDTO o1, JianJson.TracksDTO.SegmentsDTO o2) {
                return o1.getTargetTimerange().getStart().intValue() - o2.getTargetTimerange().getStart().intValue();
            }
        });

        // Next free tag number; it only grows when a segment gets a new tag.
        int i = 0;
        for (JianJson.TracksDTO.SegmentsDTO seg : chekMatter) {

            TempData.Matter matter = new TempData.Matter();
            matter.setPath(seg.getPath());
            matter.setRef_url(seg.getRef_url());
            matter.setApi_url(seg.getApi_url());
            // AI templates give every slot tag 0, so with addItem's tag copy a single pick fills
            // every slot.
            if (jianJson.getConfig().getAI()) {
                matter.setTag(0);
                seg.setTag(0);
            } else {

                // Without the "same" flag each slot gets its own tag in timeline order, 0, 1, 2
                // and so on.
                if (!jianJson.getConfig().getSame()) {
                    matter.setTag(i);
                    seg.setTag(i);
                    i++;

                } else {
                    // With the "same" flag, a segment whose tag is still -1 takes the next number
                    // and passes it to every segment with the same path, so paths A, B, A get tags
                    // 0, 1, 0; already tagged segments keep theirs.
                    if (seg.getTag() != -1) {
                        matter.setTag(seg.getTag());
                    } else {
                        matter.setTag(i);
                        seg.setTag(i);
                        for (JianJson.TracksDTO.SegmentsDTO segP : chekMatter) {
                            if (seg.getPath().equals(segP.getPath())) {
                                segP.setTag(i);
                            }
                        }
                        i++;
                    }
                }
            }

            matter.setSegments_id(seg.getId());
            // Timeline values are divided by 1000: a start of 2,000,000 and duration of 3,000,000
            // give time_start 2000 and time_end 5000.
            matter.setTime_start(seg.getTargetTimerange().getStart().intValue() / 1000);
            matter.setTime_end((long) matter.getTime_start() + seg.getTargetTimerange().getDuration() / 1000);
            // The slot's size comes from the segment's matter; selectPics later scales picked
            // images and video frames to these numbers.
            matter.setW((int) seg.getMatter().getWidth());
            matter.setH((int) seg.getMatter().getHeight());
            mat.add(matter);
        }
        // From here tempData.getMatter() has exactly one entry per chekMatter element, in the same
        // order.
        tempData.setMatter(mat);
        }
        // template_zip holds the downloaded template archives and template is where they are
        // unpacked and where cut-outs are saved.
        file2 = getExternalFilesDir("template_zip");
        file3 = getExternalFilesDir("template");
        cPresenter = new CPresenter(this);
        select_rv = findViewById(R.id.select_rv);
        select_count_tv = findViewById(R.id.select_count_tv);
        select_parent_rl = findViewById(R.id.select_parent_rl);
        // Builds one empty Item per matter with its time range and tag; the first is highlighted
        // so the first pick goes there.
        if (tempData != null) {

            select_count_tv.setText(tempData.getTmpDetail().getPage_second());
            for (int i2 = 0; i2 < tempData.getMatter().size(); i2++) {
                TempData.Matter psTemp = tempData.getMatter().get(i2);
                Item newItem = new Item(psTemp.getTime_start(), psTemp.getTime_end());
                newItem.tag = psTemp.getTag();
                if (i2 == 0) {
                    newItem.sel = true;
                } else {
                    newItem.sel = false;
                }
                // The adapter works on the static selList, so the slot list is shared with
                // MatisseActivity rather than copied.
                MatisseActivity.selList.add(newItem);
            }

            selectPicAdapter = new SelectPic2Adapter(this, MatisseActivity.selList);
            selectPicAdapter.setSelectPicAdapterListener(new SelectPic2Adapter.SelectPicAdapterListener() {
                @Override
                public void move(List<Item> selPicList) {

                }

                @Override
                public void setEidt(Item item, int pos) {

                }

                // Emptying a slot clears its uri and highlight, moves the highlight to the first
                // empty slot and posts a "sub" PhotoEvent so the grid can update; confirm stays
                // enabled only while some slot still has a uri.
                @Override
                public void remove(Item item, int pos, boolean selSize) {
                    selectPicAdapter.getData().get(pos).uri = null;
                    selectPicAdapter.getData().get(pos).sel = false;
                    selBg();
                    EventBus.getDefault().post(new PhotoEvent("sub", item));
                    boolean avales = false;
                    for (Item datum : selectPicAdapter.getData()) {
                        if (datum.uri != null) {
                            avales = true;
                        }
                    }
                    select_confirm_tv.setEnabled(avales);
                }

                @Override
                public void setTips(int pos) {

                }
            });
            select_rv.setAdapter(selectPicAdapter);
            select_rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            select_rv.setHasFixedSize(true);
            select_rv.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.onDraw(c, parent, state);

                }

                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // Adds 10dp to the right of every slot, converted to pixels for the current
                    // display density.
                    outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                }
            });
            // Slots can be dragged left and right to reorder them, and swiping is turned off;
            // onMove hands the positions to the adapter's moveItem.
            new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Drag directions are allowed only for a LinearLayoutManager, which is what
                    // select_rv uses; other layout managers get no movement.
                    int layoutManagerType;
                    if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        layoutManagerType = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    } else {
                        layoutManagerType = 0;
                    }
                    return makeMovementFlags(layoutManagerType, 0);

                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    int start = viewHolder.getAdapterPosition();
                    int end = target.getAdapterPosition();
                    replaceSelect(start, end);
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                }
            }).attachToRecyclerView(select_rv);

        } else {
            // Plain picker mode has no slots, so the slot strip is hidden.
            select_parent_rl.setVisibility(View.GONE);
        }

        if (mSpec.needOrientationRestriction()) {
            setRequestedOrientation(mSpec.orientation);
        }

        // Capture needs a strategy for where photos are stored; without one the activity fails at
        // start instead of later at capture time.
        if (mSpec.capture) {
            mMediaStoreCompat = new MediaStoreCompat(this);
            if (mSpec.captureStrategy == null) {
                throw new RuntimeException("Don't forget to set CaptureStrategy.");
            }
            mMediaStoreCompat.setCaptureStrategy(mSpec.captureStrategy);
        }


        findViewById(R.id.back_tv).setOnClickListener(this);
        findViewById(R.id.ll_camera).setOnClickListener(this);


        mButtonPreview = findViewById(R.id.button_preview);
        mButtonApply = findViewById(R.id.button_apply);
        mButtonPreview.setOnClickListener(this);
        mButtonApply.setOnClickListener(this);
        mContainer = findViewById(R.id.container);
        mEmptyView = findViewById(R.id.empty_view);
        mOriginalLayout = findViewById(R.id.originalLayout);
        mOriginal = findViewById(R.id.original);
        mOriginalLayout.setOnClickListener(this);

        // Restores the selection and the original-size flag before updateBottomToolbar reads them.
        mSelectedCollection.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mOriginalEnable = savedInstanceState.getBoolean(CHECK_STATE);
        }
        updateBottomToolbar();

        // The album spinner's adapter starts with no cursor; onAlbumLoad swaps one in when loading
        // finishes.
        mAlbumsAdapter = new AlbumsAdapter(this, null, false);
        mAlbumsSpinner = new AlbumsSpinner(this);
        mAlbumsSpinner.setOnItemSelectedListener(this);
        mAlbumsSpinner.setSelectedTextView((TextView) findViewById(R.id.selected_album));
        mAlbumsSpinner.setPopupAnchorView(findViewById(R.id.selected_album));

        mAlbumsSpinner.setAdapter(mAlbumsAdapter);

        // Registers the album callbacks and restores the last chosen album index before any
        // loading starts.
        mAlbumCollection.onCreate(this, this);
        mAlbumCollection.onRestoreInstanceState(savedInstanceState);
        tipDialog = new TipDialog(this);
        // With storage access granted, albums load now; otherwise the tip dialog explains why, and
        // tapping it asks for the permission, whose result arrives in onRequestPermissionsResult.
        if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mAlbumCollection.loadAlbums();
        } else {
            tipDialog.show();
            tipDialog.setTitle("温馨提示");
            tipDialog.setContext("需要访问照片、视频等权限，制作模版视频");
            tipDialog.setGoClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    ActivityCompat.requestPermissions(MatisseJIanActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
                }
            });


        }
        // Disabled until addItem fills a slot.
        select_confirm_tv = findViewById(R.id.select_confirm_tv);
        select_confirm_tv.setEnabled(false);
        // Confirm starts the processing chain: a fresh progress dialog, a ZanEvent with the
        // template id, downCheck, then a progress thread and a worker thread that prepares
        // likeDatas, runs the face check and calls upFiles.
        select_confirm_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadDialog = new DownloadDialog(MatisseJIanActivity.this);
                // persons is rebuilt by dowImg on each run, and isSuccess must be false so the
                // progress thread waits for the new saveText.
                isSuccess = false;
                persons.clear();
                downloadDialog.show();
                downloadDialog.setMessage("文件检测中...");
                // Closing the dialog also ends any loop or callback that tests isShowing; it
                // disposes only the request last stored in disposable.
                downloadDialog.setBtnclose(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadDialog.dismiss();
                        if (disposable != null) {
                            disposable.dispose();
                            disposable = null;
                        }
                    }
                });
                TemplateData template = new TemplateData();
                template.setTemplate_id(tempData.getTmpDetail().getTemplate_id());
                EventBus.getDefault().post(new ZanEvent(template));
                // Work continues only after downCheck reports back through its callback.
                MatterUtlis.downCheck(MatisseJIanActivity.this, jianJson, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        downloadDialog.setMessage("图像检测中...");
                        try {
                            // Sleeps 100ms at a time until isSuccess, then steps the bar by 1
                            // every 10ms, about one second from 0 to 100, and at 100 calls save
                            // and clears isSuccess. The loop ends when the dialog is dismissed.
                            proThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    int sd = 0;
                                    while (downloadDialog.isShowing()) {
                                        try {
                                            if (isSuccess) {
                                                Thread.sleep(10);
                                                downloadDialog.setProgressBar(sd);
                                                if (sd == 100) {
                                                    save(tempData);
                                                    isSuccess = false;
                                                } else {
                                                    sd++;
                                                }
                                            } else {
                                                Thread.sleep(100);
                                            }

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                            proThread.start();
                        } catch (Exception e) {
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs off the UI thread because path lookups, bitmap decoding and
                                // face detection can be slow.
                                likeDatas = new ArrayList<>();
                                isVideo = false;
                                for (int i = 0; i < selectPicAdapter.getData().size(); i++) {
                                    Item datum = selectPicAdapter.getData().get(i);

                                    // A filled slot's content uri is turned into a file path; if
                                    // that fails the old path is kept, and an empty slot gets "".
                                    if (datum.uri != null) {
                                        try {
                                            datum.path = PathUtils.getPath(MatisseJIanActivity.this, datum.uri);
                                        } catch (Exception e) {
                                            datum.path = datum.path;
                                        }
                                    } else {
                                        datum.path = "";
                                    }

                                    // Writes the path into the matter with the same index, relying
                                    // on the adapter and the matter list being built from the same
                                    // slots.
                                    tempData.getMatter().get(i).setPath(datum.path);
                                    L.INSTANCE.e("视频？", "datum.mimeType ==" + datum.mimeType);
                                    // A single video slot turns off face checking for the whole
                                    // template and sends upFiles to the video branch.
                                    if (datum.mimeType.startsWith("video/")) {
                                        isVideo = true;
                                        tempData.setCheckFace(false);
                                    }
                                    // Empty slots get no file, image slots get a File, and video
                                    // slots keep their uri as the thumbnail; upFiles and
                                    // slotOfFile treat only entries with a File as uploads.
                                    if (datum.path.isEmpty()) {
                                        likeDatas.add(new LikeData(datum.path, datum.mimeType));
                                    } else {
                                        if (!datum.mimeType.startsWith("video/")) {
                                            likeDatas.add(new LikeData(datum.path, datum.mimeType, new File(datum.path)));
                                        } else {
                                            likeDatas.add(new LikeData(datum.path, datum.mimeType, (datum.uri)));
                                        }

                                    }

                                }

                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // RGB_565 takes half the memory of ARGB_8888 per pixel, which is
                                // enough for face detection.
                                options.inPreferredConfig = Bitmap.Config.RGB_565;

                                // Face check for image slots: the OpenCV detector runs first and
                                // FaceDetect is tried when it finds nothing, reported as a width
                                // of 0. If both fail, that slot alone is highlighted, the toast
                                // gives its 1-based number, and the dialog is dismissed, which
                                // stops the run.
                                if ((!isClose && tempData.isCheckFace() && !isVideo)) {
                                    for (int i = 0; i < likeDatas.size(); i++) {
                                        if (likeDatas.get(i).file != null) {
                                            Bitmap bmp = BitmapFactory.decodeFile(likeDatas.get(i).url, options);
                                            org.opencv.core.Rect faceBounds = ObjectDetector.instance(MainToken.INSTANCE.getApplication()).detectFace(bmp, false);
                                            if (faceBounds.width == 0) {
                                                faceBounds = FaceDetect.getFace(MatisseJIanActivity.this, bmp);
                                            }
                                            if (faceBounds.width == 0) {
                                                ToastUtils.show("第" + (i + 1) + "未检测到人脸的图片，请重新选择");

                                                for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                                    if (j == i) {
                                                        selectPicAdapter.getData().get(j).sel = true;
                                                    } else {
                                                        selectPicAdapter.getData().get(j).sel = false;
                                                    }
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        selectPicAdapter.notifyDataSetChanged();
                                                    }
                                                });

                                                downloadDialog.dismiss();
                                                return;
                                            }
                                        }
                                    }
                                }

                                // Without a face problem the template details are cached for the
                                // download paths used later and the upload stage starts.
                                if (!isClose) {
                                    tmpDetail = tempData.getTmpDetail();
                                    upFiles(likeDatas);
                                }
                            }
                        }).start();

                    }
                });


            }
        });

    }

    Disposable disposable;

    /**
     * Keeps the drag handler short; the adapter does the actual reorder.
     */
    private void replaceSelect(int start, int end) {
        selectPicAdapter.moveItem(start, end);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the selection, the chosen album index and the original flag so onCreate can
        // restore them.
        mSelectedCollection.onSaveInstanceState(outState);
        mAlbumCollection.onSaveInstanceState(outState);
        outState.putBoolean(CHECK_STATE, mOriginalEnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Removes the frame snapshots that jiexiBit writes to videotip.
        FileUtli.deleteFile(getExternalFilesDir("videotip"));
        proThread = null;
        super.onDestroy();
        mAlbumCollection.onDestroy();

        // SelectionSpec is a singleton, so the listeners are cleared to stop it keeping references
        // into this screen.
        mSpec.onCheckedListener = null;
        mSpec.onSelectedListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Going back tells the caller that nothing was chosen.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();

    }

    /**
     * Set in onCreate to the template_zip and template directories; the zip, unpack and download
     * methods build their paths from them.
     */
    File file2 = null;
    File file3 = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Cancelled results are dropped before any branch runs, so the branches can assume data is
        // present.
        if (resultCode != RESULT_OK) {
            return;
        }
        // The photo in the "data" extra is saved to DCIM on a worker thread; the grid is rebuilt
        // on the UI thread, then rebuilt again when the media scan of the new file ends so it
        // shows up.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {

            if (zIpDialog == null) {
                zIpDialog = new ZIpDialog(MatisseJIanActivity.this, "图片保存中...");
            }
            zIpDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    String path = Constants.INSTANCE.getPath2(Environment.DIRECTORY_DCIM + "/", System.currentTimeMillis() + "_zfm.png");
                    CodeUtils.saveBitmaptoFile3(bitmap, path);
                    ToastUtils.show("图片已保存到相册，" + path);
                    zIpDialog.setMessage("相册加载中...");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            zIpDialog.dismiss();
                            onAlbumLoad(mCursor);
                            // Passing the remembered position and id back to onItemSelected
                            // rebuilds the grid fragment for the same album.
                            onItemSelected(null, null, mPosition, mId);
                        }
                    });

                    long hj = System.currentTimeMillis();
                    SingleMediaScanner singleMediaScanner = new SingleMediaScanner(getApplicationContext(), path, new SingleMediaScanner.ScanListener() {
                        @Override
                        public void onScanFinish() {

                            onAlbumLoad(mCursor);
                            onItemSelected(null, null, mPosition, mId);
                        }

                    });

                }
            }).start();

        } else if (requestCode == REQUEST_VIDEO_CAPTURE) {
            // The recorded video's uri path is passed to both the scan broadcast and
            // MediaScannerConnection so the media store picks it up.
            Uri uri = data.getData();
            String path = uri.getPath();

            if (zIpDialog == null) {
                zIpDialog = new ZIpDialog(MatisseJIanActivity.this, "相册加载中...");
            }
            zIpDialog.show();
            ToastUtils.show("视频已保存到相册，" + path);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));
            MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
            zIpDialog.dismiss();
        } else if (requestCode == REQUEST_CODE_PREVIEW) {
            String item1 = data.getStringExtra("item");
            Item item2 = null;

            mOriginalEnable = data.getBooleanExtra(EXTRA_RESULT_ORIGINAL_ENABLE, false);

            if (item1 != null) {

                item2 = GsonManager.getInstance().convertUri(item1, Item.class);

                if (tempData == null) {
                    Intent result = new Intent();
                    result.putExtra("path", PathUtils.getPath(MatisseJIanActivity.this, item2.uri));
                    setResult(RESULT_OK, result);
                    finish();
                } else
                    addItem(item2);

                onAlbumLoad(mCursor);
                onItemSelected(null, null, mPosition, mId);
            }
        } else {
            // For photos taken through MediaStoreCompat the saved path is read back from it and
            // scanned, and the grid is rebuilt so the new photo appears.
            if (requestCode == REQUEST_CODE_CAPTURE) {
                mMediaStoreCompat.getCurrentPhotoUri();

                String contentUriPath = mMediaStoreCompat.getCurrentPhotoPath();
                ToastUtils.show("图片已保存到相册，" + contentUriPath);

                if (zIpDialog == null) {
                    zIpDialog = new ZIpDialog(MatisseJIanActivity.this, "相册加载中...");
                }
                zIpDialog.show();

                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + contentUriPath)));
                MediaScannerConnection.scanFile(this, new String[]{contentUriPath}, null, null);
                zIpDialog.dismiss();
                onAlbumLoad(mCursor);
                onItemSelected(null, null, mPosition, mId);
            }
        }
        // The superclass gets the result after this class has handled it, so fragments can still
        // see it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * No selection disables preview and apply; otherwise both are enabled, and single-selection
     * mode with one pick resets the apply label. The original-size toggle is shown only when the
     * spec allows it.
     */
    private void updateBottomToolbar() {

        int selectedCount = mSelectedCollection.count();
        if (selectedCount == 0) {
            mButtonPreview.setEnabled(false);
            mButtonApply.setEnabled(false);
            mButtonApply.setText(getString(R.string.button_sure_default));
        } else if (selectedCount == 1 && mSpec.singleSelectionModeEnabled()) {
            mButtonPreview.setEnabled(true);
            mButtonApply.setText(R.string.button_sure_default);
            mButtonApply.setEnabled(true);
        } else {
            mButtonPreview.setEnabled(true);
            mButtonApply.setEnabled(true);
        }


        if (mSpec.originalable) {
            mOriginalLayout.setVisibility(View.VISIBLE);
            updateOriginalState();
        } else {
            mOriginalLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * If original size is on while some selected image is over the limit, the dialog is shown and
     * the flag is switched off.
     */
    private void updateOriginalState() {
        mOriginal.setChecked(mOriginalEnable);
        if (countOverMaxSize() > 0) {

            if (mOriginalEnable) {
                IncapableDialog incapableDialog = IncapableDialog.newInstance("",
                        getString(R.string.error_over_original_size, mSpec.originalMaxSize));
                incapableDialog.show(getSupportFragmentManager(),
                        IncapableDialog.class.getName());
                mOriginal.setChecked(false);
                mOriginalEnable = false;
            }
        }
    }

    /**
     * Counts selected images whose size in MB is above the original-size limit; with a limit of 10
     * and images of 12MB and 3MB the count is 1. Videos are not counted.
     */
    private int countOverMaxSize() {
        int count = 0;
        int selectedCount = mSelectedCollection.count();
        for (int i = 0; i < selectedCount; i++) {
            Item item = mSelectedCollection.asList().get(i);
            if (item.isImage()) {
                float size = PhotoMetadataUtils.getSizeInMB(item.size);
                if (size > mSpec.originalMaxSize) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void onClick(View v) {
        // Preview opens the selected items; apply returns their uris, paths and the original flag.
        if (v.getId() == R.id.button_preview) {
            Intent intent = new Intent(this, SelectedPreviewActivity.class);
            intent.putExtra("extra_default_bundle", mSelectedCollection.getDataWithBundle());
            intent.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, mOriginalEnable);
            startActivityForResult(intent, REQUEST_CODE_PREVIEW);
        } else if (v.getId() == R.id.button_apply) {

            Intent result = new Intent();
            result.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, (ArrayList<? extends Parcelable>) mSelectedCollection.asListOfUri());
            result.putStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH, (ArrayList<String>) mSelectedCollection.asListOfString());
            result.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, mOriginalEnable);
            setResult(RESULT_OK, result);
            finish();
        } else if (v.getId() == R.id.originalLayout) {
            int count = countOverMaxSize();
            if (count > 0) {

                IncapableDialog incapableDialog = IncapableDialog.newInstance("",
                        getString(R.string.error_over_original_count, count, mSpec.originalMaxSize));
                incapableDialog.show(getSupportFragmentManager(),
                        IncapableDialog.class.getName());

                return;
            }

            mOriginalEnable = !mOriginalEnable;
            mOriginal.setChecked(mOriginalEnable);
            if (mSpec.onCheckedListener != null) {
                mSpec.onCheckedListener.onCheck(mOriginalEnable);
            }
        } else if (v.getId() == R.id.ll_camera) {


        } else if (v.getId() == R.id.back_tv) {
            // Closing through the back view finishes without setting a result.
            finish();
        }
    }

    /**
     * Last album position, id and cursor; onResume, the radio group and onActivityResult use them
     * to rebuild the grid.
     */
    int mPosition = 0;
    long mId = 0;
    Cursor mCursor;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        mPosition = position;
        mId = id;

        mAlbumCollection.setStateCurrentSelection(position);
        mAlbumsAdapter.getCursor().moveToPosition(position);
        Album album = Album.valueOf(mAlbumsAdapter.getCursor());
        if (album.isAll() && SelectionSpec.getInstance().capture) {
            album.addCaptureCount();
        }
        onAlbumSelected(album);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Replaces the slot strip's items with the given list.
     */
    private void setChangedValue(List<Item> newItems) {
        selectPicAdapter.setData(newItems);
    }

    /**
     * Swaps in the new cursor and keeps it for later rebuilds. Selecting the default album is
     * posted to the main looper, so it runs on the UI thread after this call returns.
     */
    @Override
    public void onAlbumLoad(final Cursor cursor) {


        mAlbumsAdapter.swapCursor(cursor);
        mCursor = cursor;
        // select default album.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Restores the album chosen before a reload or rotation rather than going back to
                // the first album.
                cursor.moveToPosition(mAlbumCollection.getCurrentSelection());
                mAlbumsSpinner.setSelection(MatisseJIanActivity.this,
                        mAlbumCollection.getCurrentSelection());
                Album album = Album.valueOf(cursor);
                if (album.isAll() && SelectionSpec.getInstance().capture) {
                    album.addCaptureCount();
                }
                onAlbumSelected(album);
            }
        });


    }


    @Override
    public void onAlbumReset() {
        // Drops the adapter's cursor when the loader resets.
        mAlbumsAdapter.swapCursor(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.INSTANCE.e("模版暂不能使用 activity_matisse ", "onResume");
        // Each resume reloads from the last cursor, which rebuilds the grid fragment.
        if (mCursor != null)
            onAlbumLoad(mCursor);
    }

    /**
     * An empty "All" album shows the empty view. Otherwise the old fragment is removed and a new
     * one is created with the album, tempData and the type filter. commitAllowingStateLoss lets
     * this run from onActivityResult or onResume paths after state is saved without throwing.
     */
    private void onAlbumSelected(Album album) {
        if (album.isAll() && album.isEmpty()) {
            mContainer.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mContainer.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            if (fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
            fragment = MediaSelectionFragment.newInstance(album, tempData, radioType);
            fragment.setOnAddItemListener(addItemListener);

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment, "MediaSelectionFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onUpdate() {
        // notify bottom toolbar that check state changed.
        updateBottomToolbar();

        // Forwards the selection uris and paths to the spec's listener when one is set.
        if (mSpec.onSelectedListener != null) {
            mSpec.onSelectedListener.onSelected(
                    mSelectedCollection.asListOfUri(), mSelectedCollection.asListOfString());
        }

    }

    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {

    }

    /**
     * Album and item go to the preview as JSON; canSel tells it whether a slot is still empty, and
     * the pick comes back through REQUEST_CODE_PREVIEW.
     */
    @Override
    public void onMediaShow(Album album, Item item, int adapterPosition) {

        String albumStr = GsonManager.getInstance().toJsonUri(album);
        String newVar = GsonManager.getInstance().toJsonUri(item);
        Intent intent = new Intent(this, BasePreviewActivity.AlbumPreviewActivity.class);
        intent.putExtra("extra_album", albumStr);
        intent.putExtra("albumStr", albumStr);
        intent.putExtra("canSel", canSel);
        intent.putExtra("extra_item", newVar);
        intent.putExtra("extra_default_bundle", mSelectedCollection.getDataWithBundle());
        intent.putExtra(EXTRA_RESULT_ORIGINAL_ENABLE, mOriginalEnable);
        startActivityForResult(intent, REQUEST_CODE_PREVIEW);


    }

    @Override
    public SelectedItemCollection provideSelectedItemCollection() {
        return mSelectedCollection;
    }

    @Override
    public void capture() {
        // Missing camera permission shows the tip dialog, whose button asks for the permission;
        // the grant then dispatches the capture intent from onRequestPermissionsResult.
        if (checkPermission(Manifest.permission.CAMERA)) {
            openCamera();
        } else {
            tipDialog.show();
            tipDialog.setTitle("温馨提示");
            tipDialog.setContext("拍照需要相机权限");

            tipDialog.setGoClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                    ActivityCompat.requestPermissions(MatisseJIanActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_STORAGE_2);
                }
            });

        }
    }

    /**
     * With showVideo a popup chooses photo or video, and it is created once and reused; otherwise
     * a photo capture starts right away. Both photo paths need mMediaStoreCompat, which only
     * exists when capture is on in the spec.
     */
    void openCamera() {
        if (showVideo) {
            if (cameraPopup == null) {
                cameraPopup = new CameraPopup(MatisseJIanActivity.this, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        cameraPopup.dismiss();
                        if (s.equals("image")) {
                            if (mMediaStoreCompat != null) {
                                mMediaStoreCompat.dispatchCaptureIntent(MatisseJIanActivity.this, REQUEST_CODE_CAPTURE);
                            }
                        }
                        if (s.equals("video")) {
                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                                startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                            }
                        }
                    }
                });

            }

            cameraPopup.showPopupWindow();

        } else {
            if (mMediaStoreCompat != null) {
                mMediaStoreCompat.dispatchCaptureIntent(MatisseJIanActivity.this, REQUEST_CODE_CAPTURE);
            }
        }
    }

    /**
     * Per-slot record built on confirm: url is the local path or "", file is set only for image
     * slots, and thumbnail holds a video slot's uri. dowImg later swaps url for the downloaded
     * cut-out path.
     */
    class LikeData {

        public Uri thumbnail;

        public LikeData(String url, File file) {

            this.file = file;
            this.url = url;
        }

        public LikeData(String url, String type, File file) {

            this.file = file;
            this.url = url;
            this.type = type;
        }

        public LikeData(String url, String type) {
            this.url = url;
            this.type = type;
        }

        public LikeData(String url, String type, Uri thumbnail) {
            this.thumbnail = thumbnail;
            this.url = url;
            this.type = type;
        }

        public File file;

        public boolean isKoutu;
        public String url;
        public String koutuUrl;
        public String type;

        public String getKoutuUrl() {
            return koutuUrl;
        }

        public void setKoutuUrl(String koutuUrl) {
            this.koutuUrl = koutuUrl;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isKoutu() {
            return isKoutu;
        }

        public void setKoutu(boolean koutu) {
            isKoutu = koutu;
        }
    }


    /**
     * Paths of downloaded cut-outs, or "" when there is no cut-out, in response order; its size is
     * the next index dowImg works on, and it also appears in download file names.
     */
    ArrayList persons = new ArrayList();
    /**
     * Number of effect archives still expected in downEffect; non-http entries lower it, because
     * they are not downloaded.
     */
    int effectNum = 0;
    /**
     * Effect upload responses not yet handled; saveText waits for 0 along with chekMatterNum.
     */
    int mainNumEff = 0;
    /**
     * Counts down once per slot in selectPics, so it is 0 once the slot loop has run to the end.
     */
    int chekMatterNum = 0;

    /**
     * Last stage before saving: copies each slot's media and type onto its segment and extracts
     * frames for video slots. Then it decodes each slot into MainToken's bitmap map by segment id
     * and, once the map is complete, either calls saveText or uploads the face effect slots and
     * waits for their cut-outs.
     */
    public void selectPics(TempData tempData) {
        retriever = new MediaMetadataRetriever();
        long hj = System.currentTimeMillis();
        downloadDialog.setMessage("视频解析中...");
        chekMatterNum = chekMatter.size();
        for (int i = 0; i < chekMatter.size(); i++) {
            JianJson.TracksDTO.SegmentsDTO segmentsDTO = chekMatter.get(i);
            // Slot i and matter i are the same slot, because the matter list was built from
            // chekMatter in onCreate.
            segmentsDTO.setPath(tempData.getMatter().get(i).getImg());
            segmentsDTO.setMimeType(tempData.getMatter().get(i).getType());
            chekMatterNum--;
            if (segmentsDTO.getMimeType().startsWith("video/")) {
                try {
                    retriever.setDataSource(segmentsDTO.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show("视频解析失败，请更换视频");
                    downloadDialog.dismiss();
                    return;
                }
                // Holds the clip's duration from metadata in milliseconds, compared below with the
                // slot duration.
                String keyFrameCount = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A clip whose metadata has no frame count is rejected before any frames are read.
                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT) == null) {
                    ToastUtils.show("视频像素过低，请更换视频");
                    downloadDialog.dismiss();
                    return;
                }
                long lon = Long.parseLong(keyFrameCount);
                if (!downloadDialog.isShowing()) {
                    return;
                }
                // The slot needs durations / 40 - 1 frames at 40 fps: a 4,000,000 slot gives 4000
                // and 99 frames. A clip shorter than the slot gives lon / 40 - 10 instead, so a
                // 2000ms clip gives 40.
                Long durations = segmentsDTO.getTargetTimerange().getDuration() / 1000;
                double fps = 40;
                int framesIndex = (int) ((durations / fps) - 1);


                if (lon < durations) {

                    framesIndex = (int) ((lon / (float) fps) - 10);
                }

                // The 40 fps set here matches the 40,000µs frame step that jiexiBit uses when
                // seeking by time.
                segmentsDTO.setFramesIndex(framesIndex);
                segmentsDTO.setFramerate(40);

                // Runs synchronously, so all frames for this slot are cached before the next slot
                // is handled.
                jiexiBit(segmentsDTO, 0, framesIndex);
            }


        }


        if (!downloadDialog.isShowing()) {
            return;
        }
        // The template JSON gets the slots filled with their final media for whatever reads it
        // after saving.
        jianJson.setChekMatter(chekMatter);
        MainToken.INSTANCE.getMBitMap().clear();
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        downloadDialog.setMessage("合成效果中...");


        for (JianJson.TracksDTO.SegmentsDTO trac : chekMatter) {

            // Image slots are decoded and scaled here; video slots get a frame through Glide at
            // the slot size with center crop.
            if (!trac.getMimeType().startsWith("video")) {

                Bitmap bitmap = BitmapFactory.decodeFile(trac.getPath(), mOptions);

                bitmap = CodeUtils.zoomBitmap(bitmap, (int) trac.getMatter().getWidth(), (int) trac.getMatter().getHeight(), true);

                MainToken.INSTANCE.getMBitMap().put(trac.getId(), bitmap);
                // Ends when the map holds one bitmap per slot: the last image decoded here, or the
                // last Glide result for video slots, sees the full count.
                if (MainToken.INSTANCE.getMBitMap().size() == chekMatter.size()) {
                    if (!downloadDialog.isShowing()) {
                        return;
                    }
                    ArrayList<File> ef = new ArrayList<>();
                    ArrayList<String> strs = new ArrayList<>();
                    File file = getExternalFilesDir("videotip");
                    // Every slot with a video effect has its bitmap saved as a PNG. Effect ids go
                    // into strs in the same order as the files, so response entry i belongs to
                    // strs.get(i).
                    for (JianJson.TracksDTO.SegmentsDTO sg : chekMatter) {
                        if (sg.getVideoEffects() != null) {

                            String pathImg = file.getPath() + "/" + System.currentTimeMillis() + ".png";
                            CodeUtils.saveBitmaptoFile(MainToken.INSTANCE.getMBitMap().get(sg.getId()), pathImg);
                            strs.add(sg.getVideoEffects().getId());
                            ef.add(new File(pathImg));
                        }
                    }
                    // Without face effects nothing needs uploading, and text rendering starts at
                    // once.
                    if (ef.size() == 0) {
                        saveText();
                        continue;
                    }
                    // Bitmaps from an earlier run are recycled before the map is cleared, to free
                    // their memory.
                    for (Bitmap bmp : MainToken.INSTANCE.getMBitMapEff().values()) {
                        if (bmp != null) {
                            bmp.recycle();
                        }
                    }
                    MainToken.INSTANCE.getMBitMapEff().clear();
                    cPresenter.upDataTempFileEdge(ef, tempData.getTmpDetail().getTemplate_id(), new BaseView<UpFileBean>() {
                        @Override
                        public void error() {
                            downloadDialog.dismiss();
                        }

                        @Override
                        public void result(UpFileBean data) {
                            // Each response entry lowers mainNumEff. An empty cut-out URL stores
                            // null for that effect; otherwise Glide loads it. saveText runs when
                            // the map holds all effects and both counters are 0.
                            mainNumEff = data.getData().size();
                            if (data.getCode() == 0) {

                                for (int i = 0; i < data.getData().size(); i++) {
                                    mainNumEff--;
                                    if (data.getData().get(i).getKoutu_cut_img_url().equals("")) {
                                        MainToken.INSTANCE.getMBitMapEff().put(strs.get(i), null);
                                        if (MainToken.INSTANCE.getMBitMapEff().size() == ef.size()) {
                                            downloadDialog.setMessage("合成效果中...");
                                            if (!downloadDialog.isShowing()) {
                                                return;
                                            }
                                            if (mainNumEff == 0 && chekMatterNum == 0) {
                                                saveText();
                                            }
                                        }
                                    } else {
                                        int finalI = i;
                                        Glide.with(MainToken.INSTANCE.getApplication()).asBitmap().load(data.getData().get(i).getKoutu_cut_img_url()).into(new SimpleTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                                MainToken.INSTANCE.getMBitMapEff().put(strs.get(finalI), resource);
                                                if (MainToken.INSTANCE.getMBitMapEff().size() == ef.size()) {
                                                    downloadDialog.setMessage("合成效果中...");
                                                    if (!downloadDialog.isShowing()) {
                                                        return;
                                                    }
                                                    if (mainNumEff == 0 && chekMatterNum == 0) {
                                                        saveText();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    });
                }


            } else {
                Glide.with(MatisseJIanActivity.this).asBitmap().load(trac.getPath())
                        .apply(new RequestOptions().override((int) trac.getMatter().getWidth(), (int) trac.getMatter().getHeight()).centerCrop()).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        MainToken.INSTANCE.getMBitMap().put(trac.getId(), resource);
                        if (MainToken.INSTANCE.getMBitMap().size() == chekMatter.size()) {
                            long hjnow = System.currentTimeMillis();
                            L.INSTANCE.e("BitmapCache", " 图片解析用时 gg: " + (hjnow - hj));
                            downloadDialog.setMessage("合成效果中...");
                            if (!downloadDialog.isShowing()) {
                                return;
                            }
                            saveText();
                        }
                    }
                });


            }

        }
        // Frees the reader's native resources once every video slot is processed.
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * bits holds the current batch of frames; numB is the batch size.
     */
    List<Bitmap> bits = new ArrayList<>();
    final int numB = 50;

    // 分批取出视频帧并缓存为位图
    private void jiexiBit(JianJson.TracksDTO.SegmentsDTO page, int start, int end) {
        if (start >= end) {
            return;
        }
        // A dismissed dialog stops extraction before the next batch.
        if (!downloadDialog.isShowing()) {
            return;
        }
        int num = 0;
        // The last batch takes only what is left: start 50, end 99 gives 49.
        if (start + numB > end) {
            num = end - start;
        } else {
            num = numB;
        }

        // A new reader per batch, opened on the same clip.
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        retriever = new MediaMetadataRetriever();
        retriever.setDataSource(page.getPath());

        // API 28+ reads the batch by frame index in RGB_565. If that throws, and below API 28,
        // frames are read by time at (start + i) * 40,000µs, so frame 3 is at 120,000µs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (bitmapParams == null) {
                bitmapParams = new MediaMetadataRetriever.BitmapParams();
                bitmapParams.setPreferredConfig(Bitmap.Config.RGB_565);
            }
            try {
                bits = retriever.getFramesAtIndex(start, num, bitmapParams);
            } catch (Exception e) {
                L.INSTANCE.e("BitmapCache", " Exception " + e.toString());
                bits.clear();
                for (int i = 0; i < num; i++) {
                    bits.add(retriever.getFrameAtTime((start + i) * 40000L, MediaMetadataRetriever.OPTION_CLOSEST));
                }
            }
        } else {
            bits.clear();
            for (int i = 0; i < num; i++) {
                bits.add(retriever.getFrameAtTime((start + i) * 40000L, MediaMetadataRetriever.OPTION_CLOSEST));
            }
        }

        // The middle frame at a third of its size goes to moderation, so 1080x1920 becomes
        // 360x640; the scaled copy is recycled once saved.
        Bitmap midFrame = bits.get(bits.size() / 2);
        Bitmap tipFrame = Bitmap.createScaledBitmap(midFrame, midFrame.getWidth() / 3, midFrame.getHeight() / 3, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Saves the snapshot and uploads it with the segment key. Any entry with a
                // non-zero state finds the segment with that key, highlights its slot and
                // dismisses the dialog, which stops the stages that check isShowing.
                filesTip.clear();
                String path = getExternalFilesDir("videotip").getPath() + "/" + System.currentTimeMillis() + ".png";
                Bitmap bitmap = tipFrame;
                downloadDialog.setMessage("违规信息检测中");
                if (!bitmap.isRecycled()) {
                    CodeUtils.saveBitmaptoFile(bitmap, path);
                    bitmap.recycle();
                    filesTip.add(new File(path));

                    cPresenter.appraisal(filesTip, page.getKey(), new BaseView<UpFileBean>() {
                        @Override
                        public void error() {
                        }

                        @Override
                        public void result(UpFileBean bean) {

                            if (!downloadDialog.isShowing()) {
                                return;
                            }
                            if (bean.getCode() == 0) {
                                boolean isLv = false;
                                String key = "";
                                for (UpFileData datum : bean.getData()) {
                                    key = datum.getKey();
                                    if (datum.getState() == 0) {

                                    } else {
                                        isLv = true;
                                    }
                                }
                                if (isLv) {
                                    JianJson.TracksDTO.SegmentsDTO vv = null;
                                    for (JianJson.TracksDTO.SegmentsDTO seg : chekMatter) {
                                        if (key.equals(seg.getKey())) {
                                            vv = seg;
                                        }
                                    }
                                    int ccind = chekMatter.indexOf(vv);
                                    ToastUtils.show("第" + (ccind + 1) + "段图片违规，请重新选择");
                                    for (Item datum : selectPicAdapter.getData()) {
                                        datum.sel = false;
                                    }
                                    selectPicAdapter.getData().get(ccind).sel = true;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadDialog.dismiss();
                                            selectPicAdapter.notifyDataSetChanged();
                                        }
                                    });

                                }

                            }
                            downloadDialog.setMessage("视频解析中...");
                        }
                    });
                }

            }
        }).start();


        // Frames are cached under the segment key followed by the frame index, so frame 57 of key
        // "K" is stored as "K57".
        for (int i = 0; i < bits.size(); i++) {
            String keys = page.getKey() + (start + i);
            Bitmap bitmap2 = CodeUtils.zoomFrames(bits.get(i), (int) (1 * page.getMatter().getWidth()), (int) (1 * page.getMatter().getHeight()));
            BitmapCache.getInstance().putBitmap(keys, bitmap2);
        }

        // Recursion only comes after the batch is cached, so the cache fills in frame order.
        jiexiBit(page, start + num, end);

        filesTip.clear();
    }

    /**
     * Stores the finished template in Constants. On the UI thread TextDoUtil renders text into
     * showRel, and its callback sets isSuccess, which lets the progress thread finish and call
     * save.
     */
    void saveText() {
        Constants.INSTANCE.setTempData(tempData);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                L.INSTANCE.e("更新图片", " saveText()== tempData");
                TextDoUtil.INSTANCE.dispose(showRel, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                        L.INSTANCE.e("更新图片", " saveText()== tempData22");
                        isSuccess = true;

                        showRel.removeAllViews();
                    }
                });
            }
        });


    }

    /**
     * Records the template use, then closes with RESULT_OK and the filled template ("tempData") on
     * the UI thread.
     */
    void save(TempData tempData) {
        L.INSTANCE.e("更新图片", " save()== setTmpClick");
        cPresenter.setTmpClick(tempData.getTmpDetail().getTemplate_id());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("tempData", tempData);
                setResult(RESULT_OK, intent);
                downloadDialog.dismiss();
                finish();


                // Clearing the field does not stop the thread; its loop ends because the dialog
                // was dismissed just before.
                proThread = null;
            }
        });
    }

    /**
     * True when the permission is already granted; no request is made here.
     */
    public boolean checkPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps a position among uploaded files to its slot index by counting only entries with a File.
     * For [file, empty, file], file index 1 is slot 2. Past the last file it returns the input.
     */
    private int slotOfFile(int fileIndex) {
        int seen = 0;
        for (int k = 0; k < likeDatas.size(); k++) {
            if (likeDatas.get(k).file != null) {
                if (seen == fileIndex) {
                    return k;
                }
                seen++;
            }
        }
        return fileIndex;
    }

    /**
     * Built once on first use and reused for later batches.
     */
    MediaMetadataRetriever.BitmapParams bitmapParams;
    /**
     * Snapshot files for the current moderation upload; cleared before and after each batch.
     */
    ArrayList<File> filesTip = new ArrayList<>();
    double num = 1;
    int size = 1;

    /**
     * Uploads the files of image slots and picks a branch from the template flags in this order:
     * AIPro, AI, edge, face check, video, then plain moderation. Each stores its request in
     * disposable so the dialog's close button can cancel it.
     */
    void upFiles(ArrayList<LikeData> likeDatas
    ) {
        curr = System.currentTimeMillis();

        ArrayList<File> datum = new ArrayList<>();
        for (LikeData data : likeDatas) {
            if (data.file != null) {
                datum.add(data.file);
            }
        }

        L.INSTANCE.e("newItem", " datum files  " + datum.size());
        // AIPro: all images are moderated first; a flagged entry is mapped back to its slot with
        // slotOfFile. Otherwise handleAIPro processes the matters from index 0 on a worker thread
        // and doneAIPro downloads the results.
        if (tempData.isAIPro()) {
            L.INSTANCE.e("newItem", " datum isAIPro  " + datum.size());
            disposable = cPresenter.appraisal(datum, new BaseView<UpFileBean>() {
                @Override
                public void error() {
                    downloadDialog.dismiss();
                }

                @Override
                public void result(UpFileBean data) {
                    if (data.getCode() == 0) {

                        for (int i = 0; i < data.getData().size(); i++) {
                            if (data.getData().get(i).getState() != 0) {
                                int slot = slotOfFile(i);
                                ToastUtils.show("第" + (slot + 1) + "段图片" + data.getData().get(i).getMsg() + "，请重新选择");
                                downloadDialog.dismiss();
                                int bv = 0;
                                for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                    if (j == slot) {
                                        selectPicAdapter.getData().get(bv).sel = true;
                                    } else {
                                        selectPicAdapter.getData().get(j).sel = false;
                                    }

                                    bv++;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectPicAdapter.notifyDataSetChanged();
                                    }
                                });
                                return;
                            }
                        }

                        downloadDialog.setMessage("导入图片中...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Constants.INSTANCE.getUpFileDatas().clear();

                                Constants.INSTANCE.handleAIPro(cPresenter, downloadDialog, (ArrayList<TempData.Matter>) tempData.getMatter(), 0, new ValueCallback<ArrayList<UpFileData>>() {
                                    @Override
                                    public void onReceiveValue(ArrayList<UpFileData> upFileDatas) {
                                        L.INSTANCE.e("doneAIPro", "doneAIPro list " + upFileDatas.size());
                                        // An empty result list ends the chain here without
                                        // dismissing the dialog.
                                        if (upFileDatas.size() != 0) {
                                            doneAIPro(upFileDatas, 0);
                                        }
                                    }
                                });


                            }
                        }).start();


                    } else {
                        downloadDialog.dismiss();
                        ToastUtils.show(data.getMsg());
                    }
                }
            });
        } else if (tempData.isAI()) {
            L.INSTANCE.e("newItem", " datum isAI  " + datum.size());

            tempData.getMatter().get(0).setImg(datum.get(0).getPath());
            datum.remove(0);

            disposable = cPresenter.upDataTempFile(datum, tempData.getTmpDetail().getTemplate_id(), "yes", "", tempData.getAi_depict(), jianJson.getConfig().getPhotoMap(), new ProgressResponseCallBack() {
                @Override
                public void onResponseProgress(long bytesRead, long contentLength, boolean done) {

                }
            }, new BaseView<UpFileBean>() {
                @Override
                public void error() {
                    downloadDialog.dismiss();
                }

                @Override
                public void result(UpFileBean data) {
                    if (data.getCode() == 0) {
                        // A null first entry rejects the whole set. Otherwise dg is the 1-based
                        // position of the last entry with an empty share URL, so entries [ok,
                        // empty, ok] give dg 2 and the check looks at the second uploaded file.
                        if (data.getData().get(0) == null) {
                            downloadDialog.dismiss();
                            ToastUtils.show("图片不合格，请重新选择");
                        } else {
                            boolean z = true;

                            int dg = 0;
                            for (int i = 0; i < data.getData().size(); i++) {
                                if (data.getData().get(i).getKoutu_share_img_url().isEmpty()) {
                                    dg = i + 1;
                                    z = false;
                                }
                            }
                            if (!z) {

                                downloadDialog.dismiss();
                                for (int i = 0; i < likeDatas.size(); i++) {
                                    LikeData likeData = likeDatas.get(i);
                                    if (likeData.file != null) {


                                        if (likeData.file.getPath() == datum.get(dg - 1).getPath()) {
                                            ToastUtils.show("第" + (i + 1) + "张图片违规，请重新选择");
                                            for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                                if (j == i) {
                                                    selectPicAdapter.getData().get(j).sel = true;
                                                } else {
                                                    selectPicAdapter.getData().get(j).sel = false;
                                                }
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    selectPicAdapter.notifyDataSetChanged();
                                                }
                                            });
                                            return;
                                        }

                                    }
                                }
                                return;
                            }
                            downloadDialog.setMessage("导入图片中...");
                            // The first entry is kept on tempData before done downloads the
                            // results.
                            tempData.setImgData(data.getData().get(0));
                            L.INSTANCE.e("视频？", "done ==1111");
                            done(data.getData(), likeDatas);

                            long curr2 = System.currentTimeMillis();
                            L.INSTANCE.e("上传图用时", " " + (curr2 - curr));
                        }

                    } else {
                        downloadDialog.dismiss();
                        ToastUtils.show(data.getMsg());
                    }
                }
            });

        } else if (tempData.isIsedge()) {
            L.INSTANCE.e("newItem", " datum isIsedge  " + datum.size());
            tempData.getMatter().get(0).setImg(datum.get(0).getPath());
            datum.remove(0);

            disposable = cPresenter.upDataTempFile(datum, tempData.getTmpDetail().getTemplate_id(), "", "edge", "", null, new ProgressResponseCallBack() {
                @Override
                public void onResponseProgress(long bytesRead, long contentLength, boolean done) {

                }
            }, new BaseView<UpFileBean>() {
                @Override
                public void error() {
                    downloadDialog.dismiss();
                }

                @Override
                public void result(UpFileBean data) {
                    if (data.getCode() == 0) {
                        if (data.getData().get(0) == null) {
                            downloadDialog.dismiss();
                            ToastUtils.show("图片不合格，请重新选择");
                        } else {
                            boolean z = true;

                            int dg = 0;
                            for (int i = 0; i < data.getData().size(); i++) {
                                if (data.getData().get(i).getKoutu_share_img_url().isEmpty()) {
                                    dg = i + 1;
                                    z = false;
                                }
                            }
                            if (!z) {

                                downloadDialog.dismiss();
                                for (int i = 0; i < likeDatas.size(); i++) {
                                    LikeData likeData = likeDatas.get(i);
                                    if (likeData.file != null) {


                                        if (likeData.file.getPath() == datum.get(dg - 1).getPath()) {
                                            ToastUtils.show("第" + (i + 1) + "张图片违规，请重新选择");
                                            for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                                if (j == i) {
                                                    selectPicAdapter.getData().get(j).sel = true;
                                                } else {
                                                    selectPicAdapter.getData().get(j).sel = false;
                                                }
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    selectPicAdapter.notifyDataSetChanged();
                                                }
                                            });
                                            return;
                                        }

                                    }
                                }
                                return;
                            }
                            downloadDialog.setMessage("导入图片中...");
                            tempData.setImgData(data.getData().get(0));
                            L.INSTANCE.e("视频？", "done ==2222");
                            done(data.getData(), likeDatas);

                            long curr2 = System.currentTimeMillis();
                            L.INSTANCE.e("上传图用时", " " + (curr2 - curr));
                        }

                    } else {
                        downloadDialog.dismiss();
                        ToastUtils.show(data.getMsg());
                    }
                }
            });

        } else if (tempData.isCheckFace()) {
            L.INSTANCE.e("newItem", " datum isCheckFace  " + datum.size());
            disposable = cPresenter.upDataTempFile(datum, tempData.getTmpDetail().getTemplate_id(), "", "", "", null, new ProgressResponseCallBack() {
                @Override
                public void onResponseProgress(long bytesRead, long contentLength, boolean done) {

                }
            }, new BaseView<UpFileBean>() {
                @Override
                public void error() {
                    downloadDialog.dismiss();
                }

                @Override
                public void result(UpFileBean data) {
                    if (data.getCode() == 0) {
                        if (data.getData().get(0) == null) {
                            downloadDialog.dismiss();
                            ToastUtils.show("图片不合格，请重新选择");
                        } else {
                            boolean z = true;

                            int dg = 0;
                            for (int i = 0; i < data.getData().size(); i++) {
                                if (data.getData().get(i).getKoutu_share_img_url().isEmpty()) {
                                    dg = i + 1;
                                    z = false;

                                }
                            }
                            if (!z) {

                                downloadDialog.dismiss();
                                for (int i = 0; i < likeDatas.size(); i++) {
                                    LikeData likeData = likeDatas.get(i);
                                    if (likeData.file != null) {


                                        if (likeData.file.getPath() == datum.get(dg - 1).getPath()) {
                                            ToastUtils.show("第" + (i + 1) + "张图片违规，请重新选择");
                                            for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                                if (j == i) {
                                                    selectPicAdapter.getData().get(j).sel = true;
                                                } else {
                                                    selectPicAdapter.getData().get(j).sel = false;
                                                }
                                            }
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    selectPicAdapter.notifyDataSetChanged();
                                                }
                                            });
                                            return;
                                        }

                                    }
                                }
                                return;
                            }
                            downloadDialog.setMessage("导入图片中...");
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    tempData.setImgData(data.getData().get(0));
                                    L.INSTANCE.e("视频？", "done ==3333");
                                    done(data.getData(), likeDatas);

                                }
                            }).start();

                            long curr2 = System.currentTimeMillis();
                            L.INSTANCE.e("上传图用时", " " + (curr2 - curr));
                        }
                    } else {
                        downloadDialog.dismiss();
                        ToastUtils.show(data.getMsg());
                    }
                }
            });
        } else if (isVideo) {
            ArrayList<VideoInfo> strs = new ArrayList<>();
            for (LikeData data : likeDatas) {
                Log.e("合成效果中", "呃呃呃呃 " + data.thumbnail);
                if (!data.url.isEmpty()) {
                    VideoInfo videoInfo = new VideoInfo();
                    videoInfo.path = data.url;
                    videoInfo.thumbnail = data.thumbnail;
                    videoInfo.type = data.type;

                    strs.add(videoInfo);
                }
            }
            Log.e("合成效果中", "集合数组 " + strs.size());
            sortFile(strs, 0, new ArrayList<>());

        } else {
            L.INSTANCE.e("newItem", " datum appraisal  " + datum.size());
            disposable = cPresenter.appraisal(datum, new BaseView<UpFileBean>() {
                @Override
                public void error() {
                    downloadDialog.dismiss();
                }

                @Override
                public void result(UpFileBean data) {
                    if (data.getCode() == 0) {

                        for (int i = 0; i < data.getData().size(); i++) {
                            if (data.getData().get(i).getState() != 0) {
                                ToastUtils.show("第" + (i + 1) + "段图片" + data.getData().get(i).getMsg() + "，请重新选择");
                                downloadDialog.dismiss();
                                int bv = 0;

                                for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                    if (j == i) {
                                        selectPicAdapter.getData().get(bv).sel = true;
                                    } else {
                                        selectPicAdapter.getData().get(j).sel = false;
                                    }

                                    bv++;
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectPicAdapter.notifyDataSetChanged();
                                    }
                                });
                                return;
                            }
                        }


                        downloadDialog.setMessage("导入图片中...");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                L.INSTANCE.e("视频？", "done ==4444");
                                done(data.getData(), likeDatas);
                            }
                        }).start();

                    } else {
                        downloadDialog.dismiss();
                        ToastUtils.show(data.getMsg());
                    }

                }
            });

        }


    }

    /**
     * Handles one entry per call, in order. Images use their file; videos get a 200x200 thumbnail
     * through Glide saved to DCIM. A failed or cleared load adds null, so the list still gets one
     * entry per item and the size test can end the recursion.
     */
    void sortFile(ArrayList<VideoInfo> strs, int i, ArrayList<File> fileList) {
        if (fileList.size() == strs.size()) {
            raisalVideo(fileList, strs);
            return;
        }
        VideoInfo videoInfo = strs.get(i);
        if (videoInfo.type.startsWith("video/")) {
            // video entries are checked through a thumbnail image
            RequestBuilder<Bitmap> bm = Glide.with(MatisseJIanActivity.this).asBitmap().load(videoInfo.thumbnail).override(200, 200);
            bm.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    File file2 = null;

                    String picPath = Constants.INSTANCE.getPath(Environment.DIRECTORY_DCIM, "/") + System.currentTimeMillis() + ".png";

                    file2 = CodeUtils.saveBitmaptoFile2(resource, picPath);
                    fileList.add(file2);
                    sortFile(strs, i + 1, fileList);

                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    Log.e("合成效果中", "onLoadCleared == " + fileList.size());
                    fileList.add(null);
                    sortFile(strs, i + 1, fileList);

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    fileList.add(null);
                    sortFile(strs, i + 1, fileList);
                }
            });
        } else {
            fileList.add(new File(videoInfo.path));
            sortFile(strs, i + 1, fileList);
        }
    }

    /**
     * Nulls are removed from the end back so indexes stay valid; with nothing left moderation is
     * skipped, otherwise a flagged entry highlights its slot and stops.
     */
    private void raisalVideo(ArrayList<File> datum, ArrayList<VideoInfo> strs) {

        for (int i = datum.size() - 1; i >= 0; i--) {
            if (datum.get(i) == null) {
                datum.remove(i);
            }
        }
        if (datum.size() == 0) {
            comVideo(strs);
            return;
        }
        disposable = cPresenter.appraisal(datum, new BaseView<UpFileBean>() {
            @Override
            public void error() {
                downloadDialog.dismiss();
            }

            @Override
            public void result(UpFileBean data) {
                if (data.getCode() == 0) {

                    for (int i = 0; i < data.getData().size(); i++) {
                        if (data.getData().get(i).getState() != 0) {
                            ToastUtils.show("第" + (i + 1) + "段图片" + data.getData().get(i).getMsg() + "，请重新选择");
                            downloadDialog.dismiss();
                            for (int j = 0; j < selectPicAdapter.getData().size(); j++) {
                                L.INSTANCE.e("请重新选择", "num22== " + num);
                                if (j == i) {
                                    L.INSTANCE.e("请重新选择", "num== " + num);
                                    selectPicAdapter.getData().get(j).sel = true;
                                } else {
                                    selectPicAdapter.getData().get(j).sel = false;
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectPicAdapter.notifyDataSetChanged();
                                }
                            });
                            return;
                        }
                    }

                    downloadDialog.setMessage("导入图片中...");
                    comVideo(strs);


                } else {
                    downloadDialog.dismiss();
                    ToastUtils.show(data.getMsg());
                }

            }
        });
    }

    /**
     * Matters are filled in turn from the picks: 5 matters and 2 picks give 0, 1, 0, 1, 0. Then
     * the template archive is downloaded when missing, or checked and unpacked when present.
     */
    void comVideo(ArrayList<VideoInfo> strs) {
        for (int i = 0; i < tempData.getMatter().size(); i++) {
            TempData.Matter matter = tempData.getMatter().get(i);
            matter.setImg(strs.get(i % strs.size()).path);
            matter.setType(strs.get(i % strs.size()).type);
        }

        String ccyZip = file2.getPath() + "/" + tempData.getTmpDetail().getName() + ".zip";
        if (!FileSizeUtil.fileIsExists(ccyZip)) {
            downMatter(tempData.getTmpDetail(), file2.getPath());
        } else {
            upZipFile(file2.getPath());
        }
    }

    /**
     * Processes one matter per call: an empty cut-out URL keeps the matter's own path. Otherwise
     * the cut-out is downloaded into template/<name>/ and the next index starts when it ends. Past
     * the last index the template archive is fetched or checked.
     */
    void doneAIPro(ArrayList<UpFileData> infoDatas, int num) {
        L.INSTANCE.e("doneAIPro", "doneAIPro 111");
        if (num >= infoDatas.size()) {
            L.INSTANCE.e("doneAIPro", "下载视频");
            String ccyZip = file2.getPath() + "/" + tempData.getTmpDetail().getName() + ".zip";
            if (!FileSizeUtil.fileIsExists(ccyZip)) {
                downMatter(tempData.getTmpDetail(), file2.getPath());
            } else {
                upZipFile(file2.getPath());
            }
            return;
        }

        String img = infoDatas.get(num).getKoutu_cut_img_url();
        if (img.isEmpty()) {
            L.INSTANCE.e("doneAIPro", "没有地址");
            tempData.getMatter().get(num).setImg(tempData.getMatter().get(num).getPath());

            doneAIPro(infoDatas, num + 1);
            return;
        }

        // The extension is taken from the last dot, so ".../a.jpg" gives ".jpg". A URL without a
        // dot makes substring(-1) throw and keeps "png".
        String watermark = "png";
        try {
            watermark = img.substring(img.lastIndexOf("."));
        } catch (Exception e) {

        }
        L.INSTANCE.e("doneAIPro", "img == " + img);
        disposable = EasyHttp.downLoad(img).savePath(file3 + "/" + tmpDetail.getName() + "/").saveName(System.currentTimeMillis() + "k" + persons.size() + watermark).execute(new DownloadProgressCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                ToastUtils.show("图片下载失败，请重试");
            }

            @Override
            public void onComplete(String path) {
                L.INSTANCE.e("文件保存路径", path);
                tempData.getMatter().get(num).setImg(path);
                doneAIPro(infoDatas, num + 1);
            }

            @Override
            public void onStart() {

            }

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {

            }


        });

    }

    /**
     * Non-AI templates: dowImg gets the cut-outs, then non-empty slot urls fill the matters in
     * turn. One named template also downloads the first cut-out as MainToken's bitmap. AI, AIPro
     * and edge templates download only the first cut-out.
     */
    void done(ArrayList<UpFileData> infoDatas, ArrayList<LikeData> fileList) {
        if (!tempData.isAIPro() && !tempData.isAI() && !tempData.isIsedge()) {
            if (tempData.getTmpDetail().getName().equals("zhaopianqiang_220712")) {
                String watermark = "png";
                try {
                    watermark = infoDatas.get(0).getKoutu_cut_img_url().substring(infoDatas.get(0).getKoutu_cut_img_url().lastIndexOf("."));
                } catch (Exception e) {

                }
                disposable = EasyHttp.downLoad(infoDatas.get(0).getKoutu_cut_img_url()).savePath(file3 + "/" + tmpDetail.getName() + "/").saveName(System.currentTimeMillis() + "k" + persons.size() + watermark).execute(new DownloadProgressCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                            }

                            @Override
                            public void onComplete(String path) {
                                MainToken.INSTANCE.setMBitmap(BitmapFactory.decodeFile(path));
                                L.INSTANCE.e("视频？", "datum.mimeType ==3333");
                                dowImg(infoDatas, fileList, new OnItemListener<Integer>() {
                                    @Override
                                    public void onClick(Integer integer) {

                                        // Uses the likeDatas field, whose urls dowImg has already
                                        // swapped for cut-out paths.
                                        ArrayList<String> strs = new ArrayList<>();
                                        for (LikeData fl : likeDatas) {
                                            if (!fl.url.isEmpty()) {
                                                strs.add(fl.url);
                                            }
                                        }
                                        for (int i = 0; i < tempData.getMatter().size(); i++) {
                                            tempData.getMatter().get(i).setImg(strs.get(i % strs.size()));
                                        }

                                        String ccyZip = file2.getPath() + "/" + tempData.getTmpDetail().getName() + ".zip";
                                        if (!FileSizeUtil.fileIsExists(ccyZip)) {
                                            downMatter(tempData.getTmpDetail(), file2.getPath());
                                        } else {
                                            upZipFile(file2.getPath());
                                        }

                                    }
                                });
                            }


                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void update(long bytesRead, long contentLength, boolean done) {

                            }
                        }

                );
            } else {
                L.INSTANCE.e("视频？", "datum.mimeType ==4444");
                dowImg(infoDatas, fileList, new OnItemListener<Integer>() {
                    @Override
                    public void onClick(Integer integer) {

                        ArrayList<String> strs = new ArrayList<>();
                        for (LikeData fl : likeDatas) {
                            if (!fl.url.isEmpty()) {
                                strs.add(fl.url);
                            }
                        }
                        L.INSTANCE.eJson2("最终图片 22", tempData.getMatter());
                        for (int i = 0; i < tempData.getMatter().size(); i++) {
                            String str = strs.get(i % strs.size());
                            tempData.getMatter().get(i).setImg(str);
                        }
                        L.INSTANCE.eJson2("最终图片 33", tempData.getMatter());
                        String ccyZip = file2.getPath() + "/" + tempData.getTmpDetail().getName() + ".zip";
                        if (!FileSizeUtil.fileIsExists(ccyZip)) {
                            downMatter(tempData.getTmpDetail(), file2.getPath());
                        } else {
                            upZipFile(file2.getPath());
                        }

                    }
                });
            }
        } else {
            // AI templates: the processed image becomes the second matter
            String watermark = "png";
            try {
                watermark = infoDatas.get(0).getKoutu_cut_img_url().substring(infoDatas.get(0).getKoutu_cut_img_url().lastIndexOf("."));
            } catch (Exception e) {

            }
            disposable = EasyHttp.downLoad(infoDatas.get(0).getKoutu_cut_img_url()).savePath(file3 + "/" + tmpDetail.getName() + "/").saveName(System.currentTimeMillis() + "k" + persons.size() + watermark).execute(new DownloadProgressCallBack<String>() {
                        @Override
                        public void onError(ApiException e) {
                            L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                            ToastUtils.show("图片下载失败，请重试");
                        }

                        @Override
                        public void onComplete(String path) {
                            L.INSTANCE.e("文件保存路径", path);
                            tempData.getMatter().get(1).setImg(path);
                            String ccyZip = file2.getPath() + "/" + tempData.getTmpDetail().getName() + ".zip";
                            if (!FileSizeUtil.fileIsExists(ccyZip)) {
                                downMatter(tempData.getTmpDetail(), file2.getPath());
                            } else {
                                upZipFile(file2.getPath());
                            }
                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void update(long bytesRead, long contentLength, boolean done) {

                        }
                    }

            );
        }

    }

    /**
     * Recurses with persons.size() as the index until it reaches the response count. Cut-out
     * templates download each image, optionally fill it to the first slot's size, and write the
     * path into likeDatas at that index; other templates add "" so the count still grows.
     */
    void dowImg(List<UpFileData> infoDatas, List<LikeData> fileList, OnItemListener<Integer> listener) {
        if (persons.size() == infoDatas.size()) {
            listener.onClick(persons.size());
        } else {
            if (tempData.isKoutu()) {

                String img = infoDatas.get(persons.size()).getKoutu_cut_img_url();
                L.INSTANCE.e("文件后缀名", "list == " + GsonManager.getInstance().toJson(infoDatas));
                L.INSTANCE.e("文件后缀名", "img == " + img);
                String watermark = "png";
                try {
                    watermark = img.substring(img.lastIndexOf("."));
                } catch (Exception e) {

                }
                L.INSTANCE.e("文件后缀名:", "" + watermark);
                String finalWatermark = watermark;
                disposable = EasyHttp.downLoad(img).savePath(file3 + "/" + tmpDetail.getName() + "/").saveName(System.currentTimeMillis() + "k" + persons.size() + watermark).execute(new DownloadProgressCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                                ToastUtils.show("图片下载失败，请重试");
                            }

                            @Override
                            public void onComplete(String path) {
                                L.INSTANCE.e("文件保存路径", path);
                                if (tempData.isFullImg()) {
                                    String newPath = file3 + "/" + tmpDetail.getName() + "/" + System.currentTimeMillis() + "k" + persons.size() + finalWatermark;
                                    CodeUtils.fullBitmapToPath(newPath, path, (int) chekMatter.get(0).getMatter().getWidth(), (int) chekMatter.get(0).getMatter().getHeight());
                                    path = newPath;
                                }

                                int w = persons.size();
                                likeDatas.get(w).url = path;
                                persons.add(path);
                                dowImg(infoDatas, fileList, listener);
                            }

                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void update(long bytesRead, long contentLength, boolean done) {

                            }
                        }

                );
            } else {
                persons.add("");
                dowImg(infoDatas, fileList, listener);
            }
        }

    }

    /**
     * The parameter named tempData is a TmpDetailData and hides the field. The archive is saved as
     * <name>.zip in the given directory, then unpacked by upZipFile2 without an MD5 check.
     */
    void downMatter(TmpDetailData tempData, String file) {

        disposable = EasyHttp.downLoad(tempData.getMaterials_url()).savePath("/" + file + "/").saveName(tempData.getName() + ".zip").execute(new DownloadProgressCallBack<String>() {
            @Override
            public void onError(ApiException e) {
                HttpLog.i("======" + Thread.currentThread().getName());
                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                downloadDialog.dismiss();
                ToastUtils.show(e.getMessage());
            }

            @Override
            public void onComplete(String path) {
                L.INSTANCE.e("文件保存路径", path);
                upZipFile2(file);

            }

            @Override
            public void onStart() {

            }

            @Override
            public void update(long bytesRead, long contentLength, boolean done) {

            }
        });
    }

    /**
     * Compares the local archive's MD5 with the server's. A mismatch deletes and downloads again;
     * otherwise, or when the lookup fails, the archive is unpacked. A return of 1 from unpacking
     * sends it back to downMatter, and any other value goes on to downEffect.
     */
    void upZipFile(String file) {
        tmpDetail = tempData.getTmpDetail();
        L.INSTANCE.e("整合失败", "222222 == ");
        File file1 = new File(file2 + "/" + tmpDetail.getName() + ".zip");
        String downMd5 = FileSizeUtil.getFileMD5(file1.getPath());

        disposable = cPresenter.getMd5(tempData.getTmpDetail().getMaterials_url(), new BaseView<FileBean>() {
            @Override
            public void error() {
                try {
                    int re = ZipFileUtil.upZipFile(file1, file3 + "/");
                    L.INSTANCE.e("整合失败", "res == " + re);
                    if (re == 1) {
                        downMatter(tmpDetail, file);
                    } else {
                        downEffect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void result(FileBean data) {
                if (data.getCode() == 0) {
                    boolean isServers = false;
                    for (FileBean.DataDTO dataDTO : data.getData()) {
                        // a checksum mismatch means the local archive is stale
                        if (!downMd5.equals(dataDTO.getMd5())) {
                            new File(file).delete();
                            downMatter(tempData.getTmpDetail(), file2.getPath());
                            isServers = true;
                        }
                    }
                    if (!isServers) {
                        L.INSTANCE.e("getMd5 ", "getMd5 data2== 不删除文件");
                        try {
                            int re = ZipFileUtil.upZipFile(file1, file3 + "/");
                            L.INSTANCE.e("整合失败", "res == " + re);
                            if (re == 1) {
                                downMatter(tmpDetail, file);
                            } else {
                                downEffect();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        int re = ZipFileUtil.upZipFile(file1, file3 + "/");
                        L.INSTANCE.e("整合失败", "res == " + re);
                        if (re == 1) {
                            downMatter(tmpDetail, file);
                        } else {
                            downEffect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Unpacks a freshly downloaded archive into the template directory; the same return of 1
     * triggers another download.
     */
    void upZipFile2(String file) {
        tmpDetail = tempData.getTmpDetail();
        L.INSTANCE.e("整合失败", "222222 == ");
        try {
            int re = ZipFileUtil.upZipFile(new File(file2 + "/" + tmpDetail.getName() + ".zip"), file3 + "/");
            L.INSTANCE.e("整合失败", "res == " + re);
            if (re == 1) {
                downMatter(tmpDetail, file);
            } else {
                downEffect();
            }


        } catch (
                Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Collects effects, transitions, stickers, video effects and masks, skipping repeated remote
     * paths. Archives already in effect_zip go straight to listZip, and the rest are downloaded.
     * upZipEffectFile runs once the finished downloads match the expected count.
     */
    void downEffect() {
        L.INSTANCE.e("解压Effect", "downEffect ");
        //下载effectId
        String path = getExternalFilesDir("effect_zip").getPath();
        ArrayList downs = new ArrayList();
        ArrayList<JianJson.MaterialsDTO.EffectsDTO> listEffectsDTOs = new ArrayList<>();
        ArrayList listZip = new ArrayList();
        ArrayList listZip2 = new ArrayList();
        for (JianJson.MaterialsDTO.EffectsDTO eff : jianJson.getMaterials().getEffects()) {
            if (!listZip2.contains(eff.getPath())) {
                listZip2.add(eff.getPath());

                String z = path + "/" + eff.getEffectId() + ".zip";
                if (!FileUtli.existFile(z)) {
                    listEffectsDTOs.add(eff);
                } else {
                    listZip.add(z);
                }
            }
        }
        ArrayList<JianJson.TransitionsDTO> listTransitions = new ArrayList<>();
        for (JianJson.TransitionsDTO eff : jianJson.getMaterials().getTransitions()) {
            if (!listZip2.contains(eff.getPath())) {
                listZip2.add(eff.getPath());

                String z = path + "/" + eff.getEffectId() + ".zip";
                if (!FileUtli.existFile(z)) {
                    listTransitions.add(eff);
                } else {
                    listZip.add(z);
                }
            }
        }
        ArrayList<JianJson.MaterialsDTO.StickersDTO> listStickers = new ArrayList<>();
        for (JianJson.MaterialsDTO.StickersDTO eff : jianJson.getMaterials().getStickers()) {
            if (!listZip2.contains(eff.getPath())) {
                listZip2.add(eff.getPath());

                String z = path + "/" + (eff.getResourceId()) + ".zip";
                L.INSTANCE.e("解压Effect", "StickersDTO == " + z);
                if (!FileUtli.existFile(z)) {
                    listStickers.add(eff);
                } else {
                    listZip.add(z);
                }
            }
        }
        L.INSTANCE.e("解压Effect", "listStickers == " + listStickers.size());
        L.INSTANCE.e("解压Effect", "listZip == " + listZip.size());
        ArrayList<JianJson.MaterialsDTO.VideoEffectsDTO> listVideoEffects = new ArrayList<>();
        for (JianJson.MaterialsDTO.VideoEffectsDTO eff : jianJson.getMaterials().getVideoEffects()) {
            if (!listZip2.contains(eff.getPath())) {
                listZip2.add(eff.getPath());

                String z = path + "/" + (eff.getEffectId()) + ".zip";

                if (!FileUtli.existFile(z)) {
                    listVideoEffects.add(eff);
                } else {
                    listZip.add(z);
                }
            }
        }
        ArrayList<JianJson.MaterialsDTO.MasksDTO> listMasks = new ArrayList<>();
        for (JianJson.MaterialsDTO.MasksDTO eff : jianJson.getMaterials().getMasks()) {
            if (!listZip2.contains(eff.getPath())) {
                listZip2.add(eff.getPath());

                String z = path + "/" + (eff.getResourceId()) + ".zip";
                if (!FileUtli.existFile(z)) {
                    listMasks.add(eff);
                } else {
                    listZip.add(z);
                }
            }
        }

        for (JianJson.MaterialsDTO.EffectsDTO eff : listEffectsDTOs) {
            HashMap hashMap = new HashMap();
            hashMap.put("path", eff.getPath());
            hashMap.put("effectId", eff.getEffectId());
            downs.add(hashMap);
        }  for (JianJson.TransitionsDTO eff : listTransitions) {
            HashMap hashMap = new HashMap();
            hashMap.put("path", eff.getPath());
            hashMap.put("effectId", eff.getEffectId());
            downs.add(hashMap);
        }  for (JianJson.MaterialsDTO.StickersDTO eff : listStickers) {
            HashMap hashMap = new HashMap();
            hashMap.put("path", eff.getPath());
            hashMap.put("effectId", eff.getResourceId());
            downs.add(hashMap);
        }  for (JianJson.MaterialsDTO.VideoEffectsDTO eff : listVideoEffects) {
            HashMap hashMap = new HashMap();
            hashMap.put("path", eff.getPath());
            hashMap.put("effectId", eff.getEffectId());
            downs.add(hashMap);
        }  for (JianJson.MaterialsDTO.MasksDTO eff : listMasks) {
            HashMap hashMap = new HashMap();
            hashMap.put("path", eff.getPath());
            hashMap.put("effectId", eff.getResourceId());
            downs.add(hashMap);
        }
        ArrayList listZips = new ArrayList();
        effectNum = downs.size();
        L.INSTANCE.e("解压Effect", "downEffect2 == " + downs.size());
        for (int i = 0; i < downs.size(); i++) {
            HashMap hashMap = (HashMap) downs.get(i);

            //下载
            if (((String) hashMap.get("path")).startsWith("http")) {


                disposable = EasyHttp.downLoad(((String) hashMap.get("path")).trim()).savePath("/" + path + "/").saveName(hashMap.get("effectId") + ".zip").execute(new DownloadProgressCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        HttpLog.i("======" + Thread.currentThread().getName());
                        L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                        downloadDialog.dismiss();
                        ToastUtils.show(e.getMessage());
                    }

                    @Override
                    public void onComplete(String path2) {
                        L.INSTANCE.e("文件保存路径", path2);
                        listZips.add(path2);
                        L.INSTANCE.e("文件保存路径", "effectNum " + effectNum);
                        if (listZips.size() == effectNum) {
                            listZip.addAll(listZips);
                            upZipEffectFile(listZip);
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {

                    }
                });


            } else {
                effectNum--;
                if (listZips.size() == effectNum) {
                    listZip.addAll(listZips);
                    upZipEffectFile(listZip);
                }
            }
        }

        // Nothing to download: the known archives are unpacked at once.
        if (downs.size() == 0) {
            upZipEffectFile(listZip);
        }
    }

    /**
     * Unpacks each archive into the effect directory; a failure shows a toast and dismisses the
     * dialog but the loop goes on. After the last one downFotn runs on a new thread, and an empty
     * list calls it directly.
     */
    void upZipEffectFile(ArrayList<String> listZip) {
        L.INSTANCE.e("解压Effect", "upZipEffectFile " + listZip.size());
        File ccy = getExternalFilesDir("effect");

        if (listZip.size() == 0)
            downFotn();
        for (int i = 0; i < listZip.size(); i++) {
            try {
                ZipFileUtil.upZipFile(new File(listZip.get(i)), ccy + "/");
            } catch (Exception e) {
                downloadDialog.dismiss();
                L.INSTANCE.e("解压失败", "list == " + listZip.size());
                L.INSTANCE.e("解压失败", e.toString() + " ; " + listZip.get(i));
                ToastUtils.show("解压失败：" + listZip.get(i));
            }

            if (listZip.size() == (i + 1)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        downFotn();
                    }
                }).start();

            }
        }
    }


    ArrayList<JianJson.MaterialsDTO.TextsDTO> fontPaths = new ArrayList<>();

    /**
     * Finds text fonts not yet in the font directory. Repeated cuts after each dot leave the
     * extension, so "a.b.otf" gives "otf". Missing fonts are downloaded, and selectPics starts
     * when every download is done or none were needed.
     */
    void downFotn() {

        File ccy = getExternalFilesDir("font");
        fontPaths.clear();
        for (JianJson.MaterialsDTO.TextsDTO fontPath : jianJson.getMaterials().getTexts()) {
            if (!fontPath.getFontPath().isEmpty()) {
                // keep only the text after the last dot as the font extension
                String strs = fontPath.getFontPath();
                while (strs.indexOf(".") != -1) {
                    strs = strs.substring(strs.indexOf(".") + 1, strs.length());
                    L.INSTANCE.e("ddddfff", "strs== " + strs);
                }
                fontPath.setFontCategoryName(strs);
                if (!new File(ccy.getPath() + "/" + fontPath.getFontName() + "." + fontPath.getFontCategoryName()).exists()) {
                    fontPaths.add(fontPath);
                }

            }
        }
        L.INSTANCE.e("ddddfff", "fontPaths.size()== " + fontPaths.size());
        if (fontPaths.size() == 0) {
            selectPics(tempData);

        } else {
            ArrayList strs = new ArrayList();
            for (JianJson.MaterialsDTO.TextsDTO fontPath : fontPaths) {
                L.INSTANCE.e("ddddfffrrrr", "strs== " + fontPath.getFontPath());
                EasyHttp.downLoad(fontPath.getFontPath()).savePath("/" + ccy + "/").saveName(fontPath.getFontName() + "." + fontPath.getFontCategoryName()).execute(new DownloadProgressCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                        downloadDialog.dismiss();
                        ToastUtils.show("图片下载失败，请重试");
                    }

                    @Override
                    public void onComplete(String path2) {
                        L.INSTANCE.e("文件保存路径  ", path2);
                        strs.add(path2);
                        L.INSTANCE.e("ddddfff", "listZip2.size()== " + strs.size());
                        if (strs.size() == fontPaths.size()) {
                            selectPics(tempData);
                        }
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {

                    }
                });
            }
        }
    }

    /**
     * Shared decode options; selectPics sets RGB_565 on it before decoding the image slots.
     */
    BitmapFactory.Options mOptions = new BitmapFactory.Options();

}
