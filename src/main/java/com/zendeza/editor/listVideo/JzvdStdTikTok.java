/*
 * Wraps the library's standard player so callers reach its poster view as thumbImageView and can
 * keep the loading spinner hidden for good. A flag set once is applied again after every
 * visibility update the parent makes.
 */
package com.zendeza.editor.listVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import cn.jzvd.JzvdStd;

/**
 * The player of the full-screen video pages. thumbImageView is the cover shown before playback;
 * setLoadingGONE keeps the loading spinner hidden in every state.
 */
public class JzvdStdTikTok extends JzvdStd {
    public ImageView thumbImageView;
    private boolean loadingGone;

    public JzvdStdTikTok(Context context) {
        super(context);
    }

    public JzvdStdTikTok(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void init(Context context) {
        super.init(context);
        // Assigned after super.init returns, so it takes whatever view the parent put in
        // posterImageView; both fields then name the same view.
        thumbImageView = posterImageView;
    }

    public void setLoadingGONE() {
        loadingGone = true;
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void setAllControlsVisiblity(int topCon, int bottomCon, int startBtn, int loadingPro,
                                        int posterImg, int bottomPro, int retryLayout) {
        super.setAllControlsVisiblity(topCon, bottomCon, startBtn, loadingPro, posterImg, bottomPro, retryLayout);
        // The parent applies loadingPro to the spinner first; once the flag is set this overrides
        // it, so no later state shows the spinner again.
        if (loadingGone) loadingProgressBar.setVisibility(View.GONE);
    }
}
