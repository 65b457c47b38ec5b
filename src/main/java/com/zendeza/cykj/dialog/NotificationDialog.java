/*
 * A full-size prompt with two buttons, each of which dismisses the dialog and then calls back
 * through OnClick: close calls dismiss() and go calls go(). show() reshapes the window after the
 * superclass has shown it.
 */
package com.zendeza.cykj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zendeza.cykj.R;
import com.zendeza.editor.MainToken;

public class NotificationDialog extends Dialog {
    Context context;
    OnClick lis;

    public NotificationDialog(Context context, OnClick lis) {
        super(context, R.style.MyDialog);
        this.context=context;
        this.lis=lis;
    }

    @Override
    public void show() {
        // The attributes are set after super.show() so they apply to the window as shown: full
        // MainToken width, centred, with the background dimmed to 0.6.
        super.show();
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = MainToken.INSTANCE.getWidth();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;
        this.getWindow().setAttributes(params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification);
        LinearLayout ll_all=findViewById(R.id.all);
        // The root layout is stretched to MainToken's width and height.
        ll_all.getLayoutParams().width= MainToken.INSTANCE.getWidth();
        ll_all.getLayoutParams().height= MainToken.INSTANCE.getHeight();

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                lis.dismiss();
            }
        });

        findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                lis.go();
            }
        });
    }

    /**
     * lis is called without a null check, so the constructor needs a real listener.
     */
    public interface OnClick{
        void go();
        void dismiss();
    }
}
