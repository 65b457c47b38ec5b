/*
 * Shows a non-cancelable progress dialog: a circular percentage with its label, an optional
 * indeterminate bar, a message, a faint background bitmap and a preview image. Dialog runs
 * onCreate on the first show(), and the view fields are looked up there. Until then, the
 * null-checked setters do nothing, and setBtnclose needs show() to have run first. Text,
 * visibility and image changes are posted to their views, so they can be requested from another
 * thread. show() resets the circle to 0% and sizes, centres and dims the window.
 */
package com.zendeza.editor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.R;
import com.zendeza.editor.view.CircleBarView;

public class DownloadDialog extends Dialog {
    ProgressBar progressBar;
    ImageView btn_close;
    TextView tv_msg;
    TextView text;
    CircleBarView circleBarView;
    ImageView iv_bg;
    ImageView iv_img;
    Context context;

    /**
     * The change is posted to the view's queue and applied later on the UI thread. Successive
     * calls are applied in the order they were made.
     */
    public void setMessage(String msg) {
        if (tv_msg != null) tv_msg.post(new Runnable() {
            @Override
            public void run() {
                tv_msg.setText(msg);
            }
        });
    }

    @Override
    public void dismiss() {
        Log.e("DownloadDialog","弹窗关闭");
        super.dismiss();
    }

    public DownloadDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Example: setProgressBar(42) sets the circle to 42 and the label to "42%". The circle is
     * updated on the caller's thread; only the label text is posted.
     */
    public void setProgressBar(int progress) {
        if (circleBarView != null) {
            circleBarView.setProgressNum(progress);
            text.post(new Runnable() {
                @Override
                public void run() {
                    text.setText(progress + "%");
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_download);
        setCanceledOnTouchOutside(false);
        // With cancel disabled, neither an outside tap nor the back key closes the dialog. It
        // closes only through dismiss(), such as from the listener given to setBtnclose.
        setCancelable(false);
        LinearLayout all = findViewById(R.id.all);
        progressBar = findViewById(R.id.progressBar);
        circleBarView = findViewById(R.id.circleBarView);
        tv_msg = findViewById(R.id.tv_msg);
        text = findViewById(R.id.text);
        btn_close = findViewById(R.id.btn_close);
        iv_bg = findViewById(R.id.iv_bg);
        iv_img = findViewById(R.id.iv_img);
    }

    /**
     * Shows the horizontal bar as a running (indeterminate) bar, for work whose progress is not
     * reported through setProgressBar; false hides the bar. Like setMessage, it does nothing
     * before the first show().
     */
    public void showProgress(boolean show) {
        if (progressBar != null) progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setIndeterminate(show);
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Shows the bitmap faintly behind the dialog's content, e.g. a thumbnail of the media being
     * processed.
     */
    public void setBgUrl(Bitmap bitmap) {
        if (iv_bg != null) iv_bg.post(new Runnable() {
            @Override
            public void run() {
                iv_bg.setImageBitmap(bitmap);
                iv_bg.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the image at url (a web address or a local file; for a video, one of its frames)
     * above the progress circle.
     */
    public void setUrl(String url) {
        if (iv_img != null) iv_img.post(new Runnable() {
            @Override
            public void run() {
                iv_img.setVisibility(View.VISIBLE);
                Glide.with(context).load(url).into(iv_img);
            }
        });
    }

    /**
     * Reads btn_close without a null check, so it must be called after the first show() has run
     * onCreate.
     */
    public void setBtnclose(View.OnClickListener onClickListener) {
        btn_close.setVisibility(View.VISIBLE);
        btn_close.setOnClickListener(onClickListener);
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show(), because the first show() triggers onCreate and only then do the
        // views exist. Every later show() also resets the circle to 0%, so a reused dialog does
        // not open showing the previous value.
        if (tv_msg != null && circleBarView != null) {
            circleBarView.setProgressNum(0);
            text.post(new Runnable() {
                @Override
                public void run() {
                    text.setText("0%");
                }
            });
        }
        // Window attributes take effect here, after super.show(): the width comes from MainToken,
        // the dialog is centred, and the content behind it is dimmed by 0.6.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = MainToken.INSTANCE.getWidth();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        getWindow().setAttributes(params);
    }
}
