/*
 * Asks whether to keep a draft, reusing the dialog_notification layout with txt4 hidden and the
 * title and buttons relabelled. The window is sized from MainToken, and the choice is reported to
 * the ValueCallback as a string: "ok" for save, "no" for discard.
 */
package com.zendeza.cykj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cykj.R;
import com.zendeza.editor.MainToken;

public class DraftsDialog extends Dialog {

    Context context;
    ValueCallback<String> lis;

    public DraftsDialog(Context context, ValueCallback<String> lis) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.lis = lis;
    }

    public void show() {

        super.show();

        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = MainToken.INSTANCE.getWidth();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.6f;

        getWindow().setAttributes(layoutParams);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification);

        LinearLayout all = findViewById(R.id.all);
        findViewById(R.id.txt4).setVisibility(View.GONE);
        TextView title = findViewById(R.id.title);
        TextView go = findViewById(R.id.go);
        TextView close = findViewById(R.id.close);

        title.setText("是否保存草稿");
        go.setText("保存");
        close.setText("放弃");

        // The root layout is forced to MainToken's full width and height, in addition to the
        // window width set in show().
        all.getLayoutParams().width = MainToken.INSTANCE.getWidth();
        all.getLayoutParams().height = MainToken.INSTANCE.getHeight();

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                lis.onReceiveValue("no");
            }
        });

        findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save reports "ok" before dismissing, while discard dismisses first, so a
                // callback reacting to "ok" runs while the dialog is still showing.
                lis.onReceiveValue("ok");
                dismiss();
            }
        });
    }

    public interface OnClick {
        void go();
    }

}
