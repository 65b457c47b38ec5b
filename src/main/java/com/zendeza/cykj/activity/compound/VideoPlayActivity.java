/*
 * Plays one video from the "path" launch extra, routed through CApp's proxy into a JzvdStdTikTok
 * player, and surrounds it with share, copy-link, download and delete actions. The start method
 * packs the extras that onCreate reads back, and onCreate wires the buttons and dialogs before
 * starting playback last. Jzvd's static playback is paused on pause, back and navigation clicks,
 * resumed in onResume, and released in onDestroy along with any running download. Downloads go
 * through downMatter, either directly or once onRequestPermissionsResult reports the storage
 * permission as granted.
 */
package com.zendeza.cykj.activity.compound;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendeza.cykj.App;
import com.zendeza.cykj.R;
import com.zendeza.cykj.base.IMBaseActivity;
import com.zendeza.cykj.dialog.LoginDialog;
import com.zendeza.cykj.dialog.ShareDialog;
import com.zendeza.cykj.listener.OnShareClickListener;
import com.zendeza.editor.BaseBean;
import com.zendeza.editor.BaseView;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.bean.UserBean;
import com.zendeza.editor.dialog.DownloadDialog;
import com.zendeza.editor.dialog.TipDialog;
import com.zendeza.editor.eventbus.DeleteEvent;
import com.zendeza.editor.eventbus.FinishEvent;
import com.zendeza.editor.eventbus.LoginEvent;
import com.zendeza.editor.eventbus.UserPageEvent;
import com.zendeza.editor.http.CPresenter;
import com.zendeza.editor.http.HttpAPI;
import com.zendeza.editor.listVideo.JzvdStdTikTok;
import com.zendeza.editor.utlis.Constants;
import com.zendeza.editor.utlis.EToastUtils;
import com.zendeza.editor.utlis.FileSizeUtil;
import com.zendeza.editor.utlis.FileUtli;
import com.zendeza.editor.utlis.ImgLoader;
import com.zendeza.editor.utlis.L;
import com.zendeza.editor.utlis.StringUtils;
import com.zendeza.editor.utlis.WXShare;
import com.zendeza.editvideo.CApp;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.hjq.toast.ToastUtils;
import com.zackratos.ultimatebarx.ultimatebarx.java.UltimateBarX;
import com.zhihu.matisse.internal.utils.SingleMediaScanner;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.DownloadProgressCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.utils.HttpLog;

import io.reactivex.disposables.Disposable;

import org.greenrobot.eventbus.EventBus;

public class VideoPlayActivity extends IMBaseActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it only
     * needs to differ from this activity's other request codes.
     */
    public static final int REQUEST_PERMISSION_STORAGE = 0x01;

    private StyledPlayerView mVideoView;
    /**
     * Holds the "path" extra; it is the playback source (through the proxy), the download URL in
     * downMatter, and the text shown when isShow is true.
     */
    private String mVideoPath;

    private String imgUrl;
    private String template_title;

    /**
     * Key names here must match the getXxxExtra calls in onCreate. Position is echoed back in
     * DeleteEvent, and isShow both reveals the home button and turns the download button into a
     * toast showing the path.
     */
    public static void start(Context context, String path, String id, String imgUrl, String template_title, String music_title, int position, boolean isShow) {
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("id", id);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("template_title", template_title);
        intent.putExtra("position", position);
        intent.putExtra("music_title", music_title);
        intent.putExtra("isShow", isShow);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Jzvd keeps static player state, so it is released here; exceptions are swallowed so the
        // download is still disposed and the dialog dismissed before super.onDestroy.
        try {
            Jzvd.releaseAllVideos();
        } catch (Exception e) {
        }
        // Disposing stops further progress callbacks from reaching a dialog whose activity is
        // gone.
        if (downDisposable != null) {
            downDisposable.dispose();
        }
        if (downloadDialog != null) {
            downloadDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Counterpart of goOnPlayOnPause in onPause; failures are ignored so resuming the
            // activity never stops on the player.
            Jzvd.goOnPlayOnResume();
        } catch (Exception e) {
        }
    }


    TipDialog tipDialog;
    /**
     * Overwritten from the "id" extra in onCreate and used for both the share URL and the delete
     * request.
     */
    String videoId = "";
    int position = 0;
    /**
     * Share link built in onCreate from videoId; copied by the copy action and passed to share.
     */
    String url = "";
    private boolean isShow;

    @Override
    protected void onPause() {
        try {
            Jzvd.goOnPlayOnPause();
        } catch (Exception e) {
            L.INSTANCE.e("视频播放报错", "22 Exception " + e);
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        setCPresenter(new CPresenter(this));
        // The status bar is made transparent without fitting the window, which is why fl_top is
        // later given the status bar height.
        UltimateBarX.statusBar(this).transparent().fitWindow(false).light(false).apply();
        loginDialog = new LoginDialog(this);
        isShow = getIntent().getBooleanExtra("isShow", false);
        // consumes clicks so they don't reach the views underneath
        findViewById(com.zendeza.editor.R.id.ll_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView tv_name = findViewById(com.zendeza.editor.R.id.tv_name);
        TextView tv_title = findViewById(com.zendeza.editvideo.R.id.tv_title);
        TextView tv_music = findViewById(R.id.tv_music);
        LinearLayout ll_music = findViewById(R.id.ll_music);
        LinearLayout home = findViewById(R.id.ll_home);

        if (isShow) {
            home.setVisibility(View.VISIBLE);
        } else {
            home.setVisibility(View.GONE);
        }
        // Shows the cached nickname at once; it is set again after getUserInfo returns when the
        // avatar was empty.
        tv_name.setText("@" + MainToken.INSTANCE.getNickname());

        // Both navigation buttons pause playback and post FinishEvent(2) before finishing; they
        // differ only in the UserPageEvent index, 1 here and 0 for home.
        findViewById(com.zendeza.editor.R.id.ll_user).setOnClickListener(view -> {
            Jzvd.goOnPlayOnPause();
            EventBus.getDefault().post(new FinishEvent(2));
            EventBus.getDefault().post(new UserPageEvent(1));
            finish();
        });

        home.setOnClickListener(view -> {
            Jzvd.goOnPlayOnPause();
            EventBus.getDefault().post(new FinishEvent(2));
            EventBus.getDefault().post(new UserPageEvent(0));
            finish();
        });

        // An empty cached avatar triggers a profile fetch, after which avatar and nickname are
        // redrawn from MainToken; the display call below still runs immediately with whatever is
        // cached.
        if (MainToken.INSTANCE.getAvatar().isEmpty()) {
            getCPresenter().getUserInfo(new BaseView<UserBean>() {
                @Override
                public void result(UserBean o) {
                    ImgLoader.displayAvatar(VideoPlayActivity.this, MainToken.INSTANCE.getAvatar(), findViewById(com.zendeza.editor.R.id.ll_user));
                    tv_name.setText("@" + MainToken.INSTANCE.getNickname());
                }

                @Override
                public void error() {
                }
            });
        }
        ImgLoader.displayAvatar(this, MainToken.INSTANCE.getAvatar(), findViewById(com.zendeza.editor.R.id.ll_user));
        tipDialog = new TipDialog(this);
        videoId = getIntent().getStringExtra("id");
        imgUrl = getIntent().getStringExtra("imgUrl");
        template_title = getIntent().getStringExtra("template_title");
        String music_title = getIntent().getStringExtra("music_title");
        position = getIntent().getIntExtra("position", 0);
        tv_title.setText(template_title);
        // A null or empty music title hides the row with INVISIBLE, so its space in the layout is
        // kept.
        if (music_title == null || music_title.isEmpty()) {
            ll_music.setVisibility(View.INVISIBLE);
        }
        tv_music.setText(music_title);

        // The literal value "id" hides the delete button.
        if (videoId.equals("id")) {
            findViewById(R.id.ll_del).setVisibility(View.GONE);
        }

        mVideoPath = getIntent().getStringExtra("path");
        url = HttpAPI.INSTANCE.ShareUrl(videoId, 2);
        findViewById(com.zendeza.editor.R.id.ll_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.show();
            }
        });
        // With isShow the file is not downloaded; the path is shown in a toast instead.
        findViewById(R.id.ll_down).setOnClickListener(view -> {
            if (isShow) {
                ToastUtils.show("作品本地地址:" + mVideoPath);
            } else {
                // Without the permission the request is made, and downMatter runs later from
                // onRequestPermissionsResult when it is granted.
                if (checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    downMatter(mVideoPath);
                } else {
                    ActivityCompat.requestPermissions(VideoPlayActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
                }
            }
        });

        L.INSTANCE.e("视频播放报错", "mVideoPath " + mVideoPath);


        findViewById(R.id.ll_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.show();
                // The text and buttons are set after show, each time the delete button is clicked.
                tipDialog.setContext("是否删除该作品？");
                tipDialog.setGoClick("确定", v1 -> {
                    tipDialog.dismiss();
                    getCPresenter().delete_works(videoId, new BaseView<BaseBean>() {
                        @Override
                        public void result(BaseBean baseBean) {
                            // Code 0 posts DeleteEvent with the list position and closes; codes
                            // strictly between 40000 and 50000, e.g. 40001 to 49999, log out,
                            // broadcast LoginEvent(0) and open the login dialog; any other code
                            // shows the server message.
                            if (baseBean.getCode() == 0) {
                                ToastUtils.show("删除成功");
                                EventBus.getDefault().post(new DeleteEvent(1, position));
                                finish();
                            } else if (baseBean.getCode() < 50000 && baseBean.getCode() > 40000) {
                                MainToken.INSTANCE.logout();
                                EventBus.getDefault().post(new LoginEvent(0));
                                loginDialog.show();
                            } else {
                                ToastUtils.show(baseBean.getMsg());
                            }
                        }

                        @Override
                        public void error() {

                        }
                    });
                });
                tipDialog.setColseClick("取消", v1 -> {
                    tipDialog.dismiss();
                });
            }
        });

        // Sizes the top strip to the status bar height so the controls under it are not covered by
        // the transparent bar.
        findViewById(R.id.fl_top).getLayoutParams().height = App.Companion.getStatusbar();
        // weixin shares with scene 1 and pengyou with scene 0; qq and zone do nothing, and copy
        // places the share url on the clipboard.
        shareDialog = new ShareDialog(this, new OnShareClickListener() {
            @Override
            public void weixin() {
                share(1);
            }

            @Override
            public void pengyou() {
                share(0);
            }

            @Override
            public void qq() {

            }

            @Override
            public void zone() {

            }

            @Override
            public void copy() {
                L.INSTANCE.e("templateData", "templateData == " + url);
                StringUtils.setCopy(url, VideoPlayActivity.this);
            }
        });

        JzvdStdTikTok jzVideo = findViewById(R.id.jz_video);

        // Playback uses the proxy URL, while downloads use the raw mVideoPath.
        String proxyUrl = CApp.getProxy().getProxyUrl(mVideoPath);
        L.INSTANCE.e("视频播放报错", "proxyUrl== " + proxyUrl);
        setPlay(jzVideo, proxyUrl);
    }

    public void back(View v) {
        Jzvd.goOnPlayOnPause();
        // Zero animation resources make the activity close without an exit transition.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Sets a 1:1 ratio and white background, then turns off saved progress and marks the network
     * tip as shown; those two flags are static, so they apply to every Jzvd player in the process.
     * The uri is passed as both source and title, with screen mode 1, and playback starts right
     * away.
     */
    void setPlay(JzvdStdTikTok jzVideo, String uri) {
        jzVideo.widthRatio = 1;
        jzVideo.heightRatio = 1;
        jzVideo.setBackgroundColor(0xffffffff);
        Jzvd.SAVE_PROGRESS = false;
        Jzvd.WIFI_TIP_DIALOG_SHOWED = true;

        jzVideo.setUp(uri, uri, 1);
        jzVideo.startVideo();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pauses playback before the default back handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Jzvd.goOnPlayOnPause();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The file name is the text after the last '/', e.g. ".../v/abc.mp4" gives "abc.mp4"; with no
     * '/' lastIndexOf returns -1, so the whole string is used. A file of that name already in
     * VIDEO_DIR ends the call with a toast, and the dialog is created once and reused.
     */
    void downMatter(String url) {
        L.INSTANCE.e("sssssss", "" + Constants.INSTANCE.getVIDEO_DIR());
        String path = Constants.INSTANCE.getVIDEO_DIR().getPath();
        int currentIndex = url.lastIndexOf("/") + 1;
        String name = url.substring(currentIndex);
        L.INSTANCE.e("sssssss", "name == " + name);
        if (FileSizeUtil.fileIsExists(path + "/" + name)) {
            ToastUtils.show("作品已下载");
            return;
        } else {
            if (downloadDialog == null) {
                downloadDialog = new DownloadDialog(VideoPlayActivity.this);
            }
        }
        // The disposable is kept so onDestroy can cancel a download still in progress.
        downDisposable = EasyHttp.downLoad(url).savePath(path + "/").saveName(name).execute(new DownloadProgressCallBack<String>() {
            @Override
            public void onStart() {
                downloadDialog.show();
                downloadDialog.setMessage("作品下载中...");
                downloadDialog.setProgressBar(0);
            }

            @Override
            public void onError(ApiException e) {
                HttpLog.i("======" + Thread.currentThread().getName());
                L.INSTANCE.e("文件保存路径 onError ", e.getMessage());
                ToastUtils.show(e.getMessage());
                downloadDialog.dismiss();
            }

            @Override
            public void update(long readLength, long countLength, boolean done) {
                // The multiplication is done in long before dividing, e.g. 512 read of 2048 gives
                // 51200 / 2048 = 25 percent.
                int progress = (int) (readLength * 100 / countLength);
                downloadDialog.setProgressBar(progress);
                if (done) {

                    downloadDialog.setMessage("作品下载完成");
                }
            }


            @Override
            public void onComplete(String savedPath) {
                downloadDialog.dismiss();
                ToastUtils.show("作品保存成功： " + path + "/" + name);
                // Scans the saved file so it appears in the device's media collections; the finish
                // listener does nothing.
                new SingleMediaScanner(VideoPlayActivity.this, path + "/" + name, new SingleMediaScanner.ScanListener() {
                    @Override
                    public void onScanFinish() {

                    }
                });
            }
        });
    }

    private ShareDialog shareDialog = null;

    void share(int i) {
        // Loads the cover at imgUrl as a bitmap and, once it is ready, passes scene i, the share
        // url, the title and the image run through FileUtli.zoomImage with 150 to shareWXWorks. If
        // the image never loads, nothing is shared.
        Glide.with(this).asBitmap().load(imgUrl).skipMemoryCache(false).into(new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {


                WXShare.getInstance(VideoPlayActivity.this).
                        shareWXWorks(i, url, template_title, FileUtli.zoomImage(resource, 150D));

            }
        });
    }

    private LoginDialog loginDialog = null;
    private DownloadDialog downloadDialog = null;
    private Disposable downDisposable = null;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE:
                // grantResults can be empty when the request is interrupted; only index 0 is
                // checked because one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downMatter(mVideoPath);
                } else {
                    EToastUtils.show("权限被禁止，作品无法下载到本地");
                }
                break;
        }
    }

}
