/*
 * Shows a non-cancelable message dialog. Its text starts as the title passed to the constructor,
 * or the layout's own text when the title is empty, and setMessage can replace it. setMessage does
 * nothing before the first show() runs onCreate. Unlike DownloadDialog, it sets the text directly,
 * so it must be called on the UI thread.
 */
package com.zendeza.editor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.editor.R;

public class ZIpDialog extends Dialog {
    String title = "";
    TextView tv_msg;
    Context context=null;

    public void setMessage(String msg) {
        if (tv_msg != null) tv_msg.setText(msg);
    }

    public ZIpDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context=context;
    }

    public ZIpDialog(Context context, String title) {
        super(context, R.style.MyDialog);
        this.context=context;
        this.title = title;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_zip);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        LinearLayout all = findViewById(R.id.all);
        tv_msg = findViewById(R.id.tv_msg);
        // A null title would throw a NullPointerException here; the one-argument constructor keeps
        // the "" default.
        if (!title.equals("")) {
            tv_msg.setText(title);
        }
    }
}
