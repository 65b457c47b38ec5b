/*
 * Horizontal list of effect preview videos. It inflates text_layout, and each row's VideoView
 * plays one fixed remote clip on a loop through the shared caching proxy from CApp.getProxy.
 * getVideoDrawer separately picks a renderer: a VapRender carrying config when config is set, and
 * a VideoDrawer otherwise.
 */
package com.zendeza.editvideo.layout;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendeza.editor.utlis.L;
import com.zendeza.editvideo.CApp;
import com.zendeza.editvideo.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.cj.videoeditor.drawer.VideoDrawer;
import com.example.cj.videoeditor.renderer.MainRenderer;
import com.example.cj.videoeditor.vap.AnimConfig;
import com.example.cj.videoeditor.vap.VapRender;

import java.util.ArrayList;

public class EffectLayout extends LinearLayout {
    RecyclerView reverse;
    BaseQuickAdapter<String, BaseViewHolder> adapter;

    ArrayList<String> arrayList = new ArrayList<>();

    public EffectLayout(Context context) {
        this(context,null);
    }

    public EffectLayout(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EffectLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.text_layout, this);
        reverse = findViewById(R.id.reverse);
        reverse.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Fixed set of preview clips; each list entry becomes one row.
        arrayList.add("https://vod-ws.doupai.cc/bhb/2020/06/19/14/d8111cb3b9beeb1eb6a65fc42f091603.mp4");
        arrayList.add("https://vod-ws.doupai.cc/CQ3db1a6bdf9f74f658f8cdc0fc4b3477e.mp4");
        arrayList.add("https://vod-ws.doupai.cc/bhb/2020/10/14/15/eb41e803836aeda1ea9be9e002187840.mp4");
        arrayList.add("https://vod-ws.doupai.cc/bhb/2020/08/24/12/f39a726e0a33360bbe094d0418eca09e.mp4");
        arrayList.add("https://vod-ws.doupai.cc/bhb/2020/05/09/15/dd79363b99ae817e361bdfc2ff9b23a1.mp4");
        adapter = getAdapter(arrayList);
        reverse.setAdapter(adapter);
    }

    ValueCallback<Integer> callback;
    public void setCallback(ValueCallback<Integer> callback) {
        this.callback = callback;
    }

    private BaseQuickAdapter<String, BaseViewHolder> getAdapter(ArrayList<String> arrayList) {
        BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_effect, arrayList){
            @Override
            protected void convert(BaseViewHolder helper, String item, int adapterPosition) {
                VideoView videoView = helper.getView(R.id.videoView);
                // 通过本地缓存代理播放视频
                String proxyUrl = CApp.getProxy().getProxyUrl(item);
                videoView.setVideoPath(proxyUrl);
                videoView.start();
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Starts playback once prepared and loops it, so the preview keeps
                        // playing.
                        mp.start();
                        mp.setLooping(true);
                    }
                });
            }
        };
        return adapter;
    }

    /**
     * When non-null, getVideoDrawer returns a VapRender set up with it.
     */
    AnimConfig config = null;
    /**
     * Returns a new renderer on each call, chosen by whether config is set.
     */
    MainRenderer getVideoDrawer(String item) {
        L.INSTANCE.e("getVideoDrawer", "config == " + config);
        MainRenderer drawer;
        if (config != null) {
            drawer = new VapRender();
            drawer.setAnimConfig(config);
        } else {
            drawer = new VideoDrawer(getResources());
        }
        return drawer;
    }
}
