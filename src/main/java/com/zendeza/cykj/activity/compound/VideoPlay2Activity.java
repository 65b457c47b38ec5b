/*
 * Plays one saved work full screen in a Jzvd TikTok-style player and offers share, delete and
 * download actions around it. start packs the path, id, cover URL, titles, list position and
 * home-button flag as extras, and onCreate reads them back to fill the views and build the share
 * URL. The static Jzvd player is paused and resumed from onPause and onResume, paused before every
 * exit path, and released in onDestroy. Other screens learn what happened through EventBus posts:
 * FinishEvent and UserPageEvent when leaving via the avatar or home, and DeleteEvent carrying the
 * position after a successful delete. Downloading runs through EasyHttp, with a DownloadDialog and
 * a Disposable that onDestroy cleans up.
 */
package com.zendeza.cykj.activity.compound;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.Jzvd;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zendeza.cykj.App;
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

public class VideoPlay2Activity extends IMBaseActivity {
    private String mVideoPath;

    private StyledPlayerView mVideoView;

    private ShareDialog shareDialog = null;
    private LoginDialog loginDialog=null;
    /**
     * Id of the work; it is sent with the delete request, used to build the share URL, and the
     * literal value "id" hides the delete control.
     */
    String videoId = "";
    private boolean isShow;

    /**
     * Index of this work in the caller's list, returned in DeleteEvent so the caller can drop that
     * entry.
     */
    int position = 0;
    /**
     * Share link built in onCreate; the copy action and WeChat sharing both send this value.
     */
    String url = "";
    private String imgUrl,template_title;



    /**
     * Every extra set here is read back under the same key in onCreate, so a renamed key must be
     * changed in both places.
     */
    public static void start(Context context,String path,String id,String imgUrl,String template_title,String music_title,int position,boolean isShow) {
        Intent starter = new Intent(context, VideoPlay2Activity.class);
        starter.putExtra("path",path);
        starter.putExtra("id",id);
        starter.putExtra("imgUrl",imgUrl);
        starter.putExtra("template_title",template_title);
        starter.putExtra("position",position);
        starter.putExtra("music_title",music_title);
        starter.putExtra("isShow",isShow);
        context.startActivity(starter);
    }

    @Override
    protected void onDestroy() {
        // Jzvd keeps its player in static state, so it is released here whether or not playback
        // ever started; errors are ignored so destruction always continues.
        try{
            Jzvd.releaseAllVideos();

        }catch (Exception e){

        }
        // Stops an active download so its callbacks do not touch a dialog that belongs to a
        // destroyed activity.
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
        try{
            Jzvd.goOnPlayOnResume();
        }catch (Exception e){

        }

    }

    @Override
    protected void onPause() {
        try{
            Jzvd.goOnPlayOnPause();
        }catch (Exception e){
            L.INSTANCE.e("视频播放报错","22 Exception " + e);
        }

        super.onPause();
    }

    TipDialog tipDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(com.zendeza.cykj.R.layout.activity_preview);
        this.setCPresenter(new CPresenter(this));
        // The status bar is made transparent and content draws underneath it; the v_statusBar
        // spacer sized further down keeps the controls below it.
        UltimateBarX.statusBar(this)
                .transparent()
                .fitWindow(false)
                .light(false)
                .apply();

        loginDialog=new LoginDialog(this);
        isShow=getIntent().getBooleanExtra("isShow",false);

        // An empty listener still makes the view clickable, so taps on it are consumed instead of
        // reaching views behind it.
        findViewById(com.zendeza.cykj.R.id.nest_scrol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        TextView tv_name=findViewById(com.zendeza.editor.R.id.tv_name);
        TextView tv_title=findViewById(com.zendeza.editvideo.R.id.tv_title);
        TextView tv_music=findViewById(com.zendeza.cykj.R.id.tv_music);
        LinearLayout ll_r=findViewById(com.zendeza.cykj.R.id.ll_music);
        LinearLayout ll_home=findViewById(com.zendeza.cykj.R.id.ll_home);

        ll_home.setVisibility(isShow?View.VISIBLE:View.GONE);//根据isShow显示home

        tv_name.setText("@"+MainToken.INSTANCE.getNickname());

        ImageView iv=findViewById(com.zendeza.cykj.R.id.iv_avatar);
        // Pauses playback, posts FinishEvent(2) and then UserPageEvent(1) before closing; the home
        // button below does the same but posts UserPageEvent(0).
        iv.setOnClickListener(view -> {
            Jzvd.goOnPlayOnPause();//暂停一下
            EventBus.getDefault().post(new FinishEvent(2));
            EventBus.getDefault().post(new UserPageEvent(1));
            finish();
        });

        ll_home.setOnClickListener(view -> {
            Jzvd.goOnPlayOnPause();
            EventBus.getDefault().post(new FinishEvent(2));
            EventBus.getDefault().post(new UserPageEvent(0));
            finish();
        });


        // With no cached avatar, user info is fetched and the callback reads the avatar and
        // nickname from MainToken again rather than from the returned bean.
        if (MainToken.INSTANCE.getAvatar().isEmpty()){
            getCPresenter().getUserInfo(new BaseView<UserBean>() {
                @Override
                public void result(UserBean bean) {
                    ImgLoader.displayAvatar(VideoPlay2Activity.this, MainToken.INSTANCE.getAvatar(),findViewById(com.zendeza.cykj.R.id.iv_avatar));
                    tv_name.setText("@"+MainToken.INSTANCE.getNickname());
                }

                @Override
                public void error() {

                }
            });
        }

        // Shows whatever avatar is cached right away; the request above can replace it later.
        ImgLoader.displayAvatar( this, MainToken.INSTANCE.getAvatar(), findViewById(com.zendeza.cykj.R.id.iv_avatar));


        tipDialog=new TipDialog(this);
        videoId=getIntent().getStringExtra("id");
        imgUrl=getIntent().getStringExtra("imgUrl");
        template_title=getIntent().getStringExtra("template_title");
        String music_title=getIntent().getStringExtra("music_title");
        position=getIntent().getIntExtra("position",0);
        tv_title.setText(template_title);
        // The music row is made invisible rather than gone, so it still takes up its space in the
        // layout.
        if (music_title==null||music_title.isEmpty()){
            ll_r.setVisibility(View.INVISIBLE);
        }

        tv_music.setText(music_title);

        if (videoId.equals("id")){
            findViewById(com.zendeza.cykj.R.id.ll_del).setVisibility(View.GONE);
        }
        this.mVideoPath = getIntent().getStringExtra("path");

        // Built once from videoId, so videoId must be read before this line.
        url = HttpAPI.INSTANCE.ShareUrl(videoId,2);//分享url


        findViewById(com.zendeza.cykj.R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shareDialog is assigned near the end of onCreate, which finishes before any
                // click can reach this listener.
                shareDialog.show();
            }
        });
        // This row only shows the local file path in a toast; downloading is reached from the
        // permission callback instead.
        findViewById(com.zendeza.cykj.R.id.ll_down).setOnClickListener(view -> ToastUtils.show("作品本地地址:" + mVideoPath));//点击显示一下

        L.INSTANCE.e("视频播放","mVideoPath " + mVideoPath);
        findViewById(com.zendeza.cykj.R.id.ll_del).setOnClickListener(new View.OnClickListener() {//删除作品
            @Override
            public void onClick(View v) {
                tipDialog.show();
                tipDialog.setContext("是否删除该作品？");
                tipDialog.setGoClick("确定", view -> {
                    tipDialog.dismiss();
                    // Code 0 means success: the caller is told the position and the screen closes.
                    // Codes strictly between 40000 and 50000, for example 40001, log the user out
                    // and open the login dialog. Any other code shows the server message.
                    getCPresenter().delete_works(videoId, new BaseView<BaseBean>() {
                        @Override
                        public void result(BaseBean bean) {

                            if (bean.getCode()==0){
                                ToastUtils.show("删除成功");

                                EventBus.getDefault().post(new DeleteEvent(1,position));
                                finish();
                            }else if(bean.getCode()<50000&&bean.getCode()>40000) {
                                MainToken.INSTANCE.logout();
                                EventBus.getDefault().post(new LoginEvent(0));

                                loginDialog.show();

                            }else {
                                ToastUtils.show(bean.getMsg());

                            }
                        }

                        @Override
                        public void error() {

                        }
                    });
                });
                tipDialog.setColseClick("取消",view -> {tipDialog.dismiss();});
            }
        });

        View view2=findViewById(com.zendeza.cykj.R.id.v_statusBar);

        // Matches the spacer to the status bar height, since the window no longer fits the system
        // bars.
        view2.getLayoutParams().height= App.Companion.getStatusbar();

        shareDialog = new ShareDialog(this, new OnShareClickListener() {
            @Override
            public void weixin() {
                // WeChat chat sharing passes type 1 and the moments option passes type 0 to share.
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
            public void copy() {
                L.INSTANCE.e("templateData", "templateData == " + url);
                StringUtils.setCopy(url, VideoPlay2Activity.this);

            }

            @Override
            public void zone() {

            }
        });

        JzvdStdTikTok mJzvdStd = findViewById(com.zendeza.cykj.R.id.jz_video);
        setPlay(mJzvdStd,this.mVideoPath);
    }

    public void back(View view){
        Jzvd.goOnPlayOnPause();
        overridePendingTransition(0,0);
        finish();
    }


    @Override
    public void finish() {
        super.finish();
    }

    void setPlay(JzvdStdTikTok mJzvdStd, String url){
        // A 1:1 ratio and a white background are set before setUp so they apply to this playback.
        mJzvdStd.widthRatio = 1;
        mJzvdStd.heightRatio = 1;
        mJzvdStd.setBackgroundColor(Color.WHITE);
        // Progress is not saved, so each opening starts at the beginning, and the Wi-Fi tip is
        // marked as already shown so playback starts without that prompt.
        Jzvd.SAVE_PROGRESS = false;
        Jzvd.WIFI_TIP_DIALOG_SHOWED=true;
        // The path is given as both the source and the title.
        mJzvdStd.setUp(url, url, 1);
        mJzvdStd.startVideo();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pauses before the default back handling closes the activity, as back(View) and the
        // avatar and home buttons do.
        if (KeyEvent.KEYCODE_BACK == keyCode) {//如果为返回键
            Jzvd.goOnPlayOnPause();
        }
        return super.onKeyDown(keyCode, event);
    }

    void downMatter(String url) {
        L.INSTANCE.e("sssssss", "" + Constants.INSTANCE.getVIDEO_DIR());
        String filePath = Constants.INSTANCE.getVIDEO_DIR().getPath();

        // Takes the text after the last slash, so "/storage/v/abc.mp4" gives "abc.mp4"; a string
        // with no slash is kept whole because lastIndexOf returns -1.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        L.INSTANCE.e("sssssss", "name == " + fileName);

        // A file with the same name in VIDEO_DIR counts as already downloaded, and no request is
        // made.
        if (FileSizeUtil.fileIsExists(filePath + "/" + fileName)) {
            ToastUtils.show("作品已下载");
        } else {
            // One dialog is created lazily and reused for later downloads.
            if (downloadDialog == null) {
                downloadDialog = new DownloadDialog(VideoPlay2Activity.this);
            }
            downDisposable = EasyHttp.downLoad(url)
                    .savePath(filePath + "/")
                    .saveName(fileName)
                    .execute(new DownloadProgressCallBack<String>() {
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
                            // The product is formed in long before the cast, so large files do not
                            // overflow; 512 of 2048 bytes gives 100*512/2048 = 25.
                            int progress = (int) (100 * readLength / countLength);
                            downloadDialog.setProgressBar(progress);
                            if (done)
                                downloadDialog.setMessage("作品下载完成");
                        }

                        @Override
                        public void onComplete(String path) {
                            downloadDialog.dismiss();
                            ToastUtils.show("作品保存成功： " + filePath + "/" + fileName);

                            // Scans the new file so the system media library lists it.
                            new SingleMediaScanner(VideoPlay2Activity.this,filePath+"/"+fileName, new SingleMediaScanner.ScanListener() {
                                @Override
                                public void onScanFinish() {

                                }
                            });
                        }

                    });
        }
    }

    void share(int type){

        // Sharing waits until the cover image has loaded; the bitmap is scaled with zoomImage and
        // passed as the thumbnail together with the share URL and title.
        Glide.with(this).asBitmap().load(imgUrl).skipMemoryCache(false).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                WXShare.getInstance(VideoPlay2Activity.this).shareWXWorks(type,url,template_title,FileUtli.zoomImage(resource,150));
            }
        });

    }

    /**
     * Both stay null until downMatter first runs, which is why onDestroy checks for null before
     * using them.
     */
    private DownloadDialog downloadDialog = null;
    private Disposable downDisposable = null;


    public static final int REQUEST_PERMISSION_STORAGE = 0x01;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled; the download starts when the first permission is
        // granted, and otherwise the user is told that saving is blocked.
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                //用户允许该权限
                downMatter(this.mVideoPath);
            } else {
                //用户拒绝该权限
                EToastUtils.show("权限被禁止，作品无法下载到本地");
            }
        }
    }
}
