/*
 * Shows a confirm dialog with a title, content text and two buttons, go and close, both of which
 * dismiss by default. onCreate, run on the first show(), looks up the views and stretches the root
 * layout to MainToken's width and height. The setters use those views directly without null
 * checks, so they must be called after show() and on the UI thread. Passing a listener to
 * setGoClick or setColseClick replaces the default dismiss, so that listener must close the dialog
 * itself when needed.
 */
package com.zendeza.editor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.editor.MainToken;
import com.zendeza.editor.R;

public class TipDialog extends Dialog {
    TextView go;
    TextView close;
    LinearLayout ll_close;
    TextView content;
    TextView title;

    int option = 0;
    Context context = null;

    public TipDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }

    public TipDialog(Context context, int option) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.option = option;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_tip);
        LinearLayout all = findViewById(R.id.all);
        go = findViewById(R.id.go);
        close = findViewById(R.id.close);
        ll_close = findViewById(R.id.ll_close);
        content = findViewById(R.id.content);
        title = findViewById(R.id.title);
        all.getLayoutParams().width = MainToken.INSTANCE.getWidth();
        all.getLayoutParams().height = MainToken.INSTANCE.getHeight();


        // These default handlers only dismiss; any listener set later replaces them.
        findViewById(R.id.go).setOnClickListener(v -> {
            dismiss();
        });
        findViewById(R.id.close).setOnClickListener(v -> {
            dismiss();
        });

    }


    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = MainToken.INSTANCE.getWidth();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        getWindow().setAttributes(params);
    }


    /**
     * Sets the content text as plain text; setContextHtml renders HTML markup instead.
     */
    public void setContext(String c) {
        content.setText(c);
    }

    public void setContextHtml(String c) {
        content.setText(Html.fromHtml(c));
    }

    public void setTitle(String t) {
        title.setText(t);
    }

    public void setGoClick(View.OnClickListener onClickListener) {
        go.setOnClickListener(onClickListener);
    }

    /**
     * Hides the whole row holding the close button, not just the button.
     */
    public void setColseGone() {
        ll_close.setVisibility(View.GONE);
    }

    public void setGoClick(String t, View.OnClickListener onClickListener) {
        go.setText(t);
        go.setOnClickListener(onClickListener);
    }

    public void setColseClick(View.OnClickListener onClickListener) {
        close.setOnClickListener(onClickListener);
    }

    public void setColseClick(String t, View.OnClickListener onClickListener) {
        close.setText(t);
        close.setOnClickListener(onClickListener);
    }


}
