/*
 * Offers copy and delete for a draft whose title is shown at the top, passing "copy" or "del" to
 * the ValueCallback. Copy dismisses before the callback runs; delete calls back first and then
 * dismisses.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.zendeza.editvideo.R;

public class DraftsMoreDialog extends BaseDialog{

    ValueCallback<String> listener;
    String title;

    public DraftsMoreDialog(Activity context, String title, ValueCallback<String> listener) {
        super(context);
        this.title = title;
        this.listener = listener;
    }

    @Override
    protected void initView() {
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(title);
        
        // tv_title and copy resolve through com.zendeza.editvideo.R, while ll_det and the layout
        // use com.zendeza.cykj.R.
        findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onReceiveValue("copy");
            }
        });

        findViewById(com.zendeza.cykj.R.id.ll_det).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReceiveValue("del");
                dismiss();
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return com.zendeza.cykj.R.layout.dialog_drafts_more;
    }
}
