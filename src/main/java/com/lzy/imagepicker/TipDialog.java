/*
 * Builds a tip dialog from the dialog_tip layout, with a title, content text and go and close
 * buttons that dismiss it by default. The root layout is sized from constructor values. The view
 * fields are bound only in onCreate, which runs on the first show, so the text and click setters
 * must be called after show().
 */
package com.lzy.imagepicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TipDialog extends Dialog {
    Context context;
    int height;
    int option = 0;
    int width;
    TextView close;

    TextView content;

    TextView go;

    LinearLayout ll_close;

    TextView title;

    /**
     * This constructor sets width and height to wrap the content, and onCreate and show apply them as they are.
     */
    public TipDialog(Context context, int i) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.option = i;
        this.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * width and height are layout sizes in pixels or the LayoutParams MATCH_PARENT/WRAP_CONTENT
     * values.
     */
    public TipDialog(Context context, int width, int height) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dialog_tip);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.all);
        this.go = (TextView) findViewById(R.id.go);
        this.close = (TextView) findViewById(R.id.close);
        this.ll_close = (LinearLayout) findViewById(R.id.ll_close);
        this.content = (TextView) findViewById(R.id.content);
        this.title = (TextView) findViewById(R.id.title);
        // The root layout takes both stored sizes, while show applies only the width to the
        // window.
        linearLayout.getLayoutParams().width = this.width;
        linearLayout.getLayoutParams().height = this.height;
        // These default handlers only dismiss. setGoClick and setColseClick replace them, so a
        // replacement handler must call dismiss itself to close the dialog.
        findViewById(R.id.go).setOnClickListener(view -> dismiss());
        findViewById(R.id.close).setOnClickListener(view -> dismiss());
    }

    @Override
    public void show() {
        // super.show runs onCreate on the first call, so the window attributes are changed after
        // the content exists. Gravity 17 is Gravity.CENTER, and dimAmount 0.6 dims what lies
        // behind.
        super.show();
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.width = this.width;
        attributes.gravity = 17;
        attributes.dimAmount = 0.6f;
        getWindow().setAttributes(attributes);
    }

    public void setContext(String str) {
        this.content.setText(str);
    }

    /**
     * Html.fromHtml renders markup in the string as styled content text.
     */
    public void setContextHtml(String str) {
        this.content.setText(Html.fromHtml(str));
    }

    /**
     * An overload of Dialog.setTitle taking String, so a String argument sets the layout's title
     * TextView rather than the window title.
     */
    public void setTitle(String str) {
        this.title.setText(str);
    }

    public void setGoClick(View.OnClickListener onClickListener) {
        this.go.setOnClickListener(onClickListener);
    }

    /**
     * Hides the whole close row, not only the close text.
     */
    public void setColseGone() {
        this.ll_close.setVisibility(View.GONE);
    }


    public void setGoClick(String str, View.OnClickListener onClickListener) {
        this.go.setText(str);
        this.go.setOnClickListener(onClickListener);
    }

    public void setColseClick(View.OnClickListener onClickListener) {
        this.close.setOnClickListener(onClickListener);
    }

    public void setColseClick(String str, View.OnClickListener onClickListener) {
        this.close.setText(str);
        this.close.setOnClickListener(onClickListener);
    }
}
