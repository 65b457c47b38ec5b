package com.zhihu.matisse.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.toast.ToastUtils;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.activity.BGASwipeActivity;
import com.zendeza.editor.bean.TempData;
import com.zendeza.editor.bean.UpFileBean;
import com.zendeza.editor.dialog.ZIpDialog;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.utlis.CodeUtils;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.FileSizeUtil;
import com.zendeza.editor.utlis.ZipFileUtil;
import com.zhihu.matisse.R;
import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.model.AlbumCollection;
import com.zhihu.matisse.internal.ui.MediaSelectionFragment;
import com.zhihu.matisse.internal.ui.adapter.SelectPic2Adapter;
import com.zhihu.matisse.internal.utils.PathUtils;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.exception.ApiException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker of a fixed template (one without a timeline JSON), or of a single photo when
 * maxSelectable is 1 or no template is set (returned as "path" and "type"): the device's photos
 * fill the slots of Constants.tempData's matter list in tap order. Confirm sets each matter's img
 * and uploads the photos (the reply's first item becomes the template's imgData), then fetches and
 * unpacks the template's archive into getExternalFilesDir("template"), builds MainToken.mBitS and
 * returns the template as "tempData".
 */
public class MatisseActivity extends BGASwipeActivity implements AlbumCollection.AlbumCallbacks {

    /**
     * The template slots of the running picker, in slot order. MatisseJIanActivity clears and
     * refills it in onCreate, as this screen does.
     */
    public static ArrayList<Item> selList = new ArrayList<>();

    private final AlbumCollection mAlbumCollection = new AlbumCollection();
    private TempData tempData;
    private SelectPic2Adapter selectPicAdapter;
    private TextView select_confirm_tv;
    private ZIpDialog zIpDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(SelectionSpec.getInstance().themeId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matisse_fixed);
        tempData = Constants.INSTANCE.getTempData();
        selList.clear();
        for (TempData.Matter matter : tempData == null ? new ArrayList<TempData.Matter>() : tempData.getMatter()) {
            Item item = new Item(matter.getTime_start(), matter.getTime_end());
            item.tag = matter.getTag();
            item.sel = selList.isEmpty();
            selList.add(item);
        }
        selectPicAdapter = new SelectPic2Adapter(this, selList);
        selectPicAdapter.setSelectPicAdapterListener(new SelectPic2Adapter.SelectPicAdapterListener() {
            @Override
            public void remove(Item item, int pos, boolean isRemainOne) {
                selList.get(pos).uri = null;
                selBg();
            }

            @Override
            public void setTips(int size) {
            }

            @Override
            public void move(List<Item> mData) {
            }

            @Override
            public void setEidt(Item item, int pos) {
            }
        });
        RecyclerView select_rv = findViewById(R.id.select_rv);
        select_rv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        select_rv.setAdapter(selectPicAdapter);
        select_confirm_tv = findViewById(R.id.select_confirm_tv);
        select_confirm_tv.setEnabled(false);
        select_confirm_tv.setOnClickListener(v -> upload());
        findViewById(R.id.back_tv).setOnClickListener(v -> finish());
        zIpDialog = new ZIpDialog(this, "数据解析中...");
        mAlbumCollection.onCreate(this, this);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mAlbumCollection.loadAlbums();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MatisseJIanActivity.REQUEST_PERMISSION_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mAlbumCollection.loadAlbums();
        } else {
            ToastUtils.show(getString(R.string.ip_str_no_permission));
        }
    }

    /**
     * The picked photo fills the first empty slot and every slot sharing its tag.
     */
    void addItem(Item item) {
        // A single pick (a photo swapped in a preview, or one without a template) goes straight back as "path" and "type".
        if (SelectionSpec.getInstance().maxSelectable == 1 || tempData == null) {
            setResult(RESULT_OK, new Intent().putExtra("path", PathUtils.getPath(this, item.uri))
                    .putExtra("type", item.isVideo() ? "video" : ""));
            finish();
            return;
        }
        for (Item old : selList) {
            if (old.uri == null) {
                for (Item same : selList) {
                    if (same.tag == old.tag) {
                        same.uri = item.uri;
                        same.id = item.id;
                        same.mimeType = item.mimeType;
                    }
                }
                break;
            }
        }
        selBg();
    }

    /**
     * Highlights the first empty slot; confirm is on only when there is none.
     */
    void selBg() {
        boolean first = true;
        for (Item item : selList) {
            item.sel = item.uri == null && first;
            if (item.uri == null) first = false;
        }
        select_confirm_tv.setEnabled(first);
        selectPicAdapter.notifyDataSetChanged();
    }

    /**
     * Uploads the picked photos as the JSON picker does; the reply's first item becomes the
     * template's imgData, which the export reads. A refused upload keeps the picker.
     */
    void upload() {
        zIpDialog.show();
        ArrayList<File> files = new ArrayList<>();
        for (int i = 0; i < selList.size(); i++) {
            tempData.getMatter().get(i).setImg(PathUtils.getPath(this, selList.get(i).uri));
            files.add(new File(tempData.getMatter().get(i).getImg()));
        }
        new CPresenter(this).upDataTempFile(files, tempData.getTmpDetail().getTemplate_id(), (bytesRead, contentLength, done) -> {
        }, new BaseView<UpFileBean>() {
            @Override
            public void result(UpFileBean bean) {
                if (bean.getCode() == 0 && !bean.getData().isEmpty()) {
                    tempData.setImgData(bean.getData().get(0));
                    prepare();
                } else {
                    zIpDialog.dismiss();
                    ToastUtils.show(bean.getMsg());
                }
            }

            @Override
            public void error() {
                zIpDialog.dismiss();
            }
        });
    }

    /**
     * The archive is kept in template_zip as <name>.zip and downloaded only when it is missing.
     */
    void prepare() {
        zIpDialog.show();
        String zipDir = getExternalFilesDir("template_zip").getPath();
        if (FileSizeUtil.fileIsExists(zipDir + "/" + tempData.getTmpDetail().getName() + ".zip")) {
            upZipFile(zipDir);
            return;
        }
        EasyHttp.downLoad(tempData.getTmpDetail().getMaterials_url()).savePath("/" + zipDir + "/")
                .saveName(tempData.getTmpDetail().getName() + ".zip").execute(new DownloadProgressCallBack<String>() {
                    @Override
                    public void update(long bytesRead, long contentLength, boolean done) {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(String path) {
                        upZipFile(zipDir);
                    }

                    @Override
                    public void onError(ApiException e) {
                        zIpDialog.dismiss();
                        ToastUtils.show("数据解析失败");
                    }
                });
    }

    /**
     * Unpacks the archive into the template folder and decodes the photos as the preview draws
     * them, off the main thread; a broken archive is downloaded again.
     */
    void upZipFile(String zipDir) {
        File zip = new File(zipDir + "/" + tempData.getTmpDetail().getName() + ".zip");
        new Thread(() -> {
            try {
                if (ZipFileUtil.upZipFile(zip, getExternalFilesDir("template") + "/") == 1) {
                    zip.delete();
                    runOnUiThread(this::prepare);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                zip.delete();
                runOnUiThread(this::prepare);
                return;
            }
            MainToken.INSTANCE.getMBitS().clear();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            for (TempData.Matter matter : tempData.getMatter()) {
                Bitmap bitmap = BitmapFactory.decodeFile(matter.getImg(), options);
                if (!tempData.isFull()) {
                    bitmap = CodeUtils.zoomBitmap(bitmap, matter.getW(), matter.getH(), tempData.isKoutu());
                    if (matter.getFeather()) bitmap = CodeUtils.getTransAlphaBitmap(bitmap);
                }
                MainToken.INSTANCE.getMBitS().add(bitmap);
            }
            runOnUiThread(() -> {
                zIpDialog.dismiss();
                setResult(RESULT_OK, new Intent().putExtra("tempData", tempData));
                finish();
            });
        }).start();
    }

    /**
     * Lists the "All" album, the first row of the album list.
     */
    @Override
    public void onAlbumLoad(Cursor cursor) {
        if (!cursor.moveToFirst() || getSupportFragmentManager().findFragmentById(R.id.container) != null) return;
        MediaSelectionFragment fragment = MediaSelectionFragment.newInstance(Album.valueOf(cursor), tempData, "");
        fragment.setOnAddItemListener(this::addItem);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onAlbumReset() {
    }

    @Override
    protected void onDestroy() {
        mAlbumCollection.onDestroy();
        super.onDestroy();
    }
}
