/*
 * Shows a dialog reporting that an export failed and offering to retry or exit, reusing the
 * notification layout with its extra text hidden. The choice is passed to a ValueCallback as the
 * string "ok" for retry or "no" for exit. The top close icon only dismisses the dialog and sends
 * no value. show() sizes, centres and dims the window after super.show() has built the content.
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

import androidx.annotation.NonNull;

import com.zendeza.cykj.R;
import com.zendeza.editor.MainToken;

public class ExportMsgDialog extends Dialog {
    public ExportMsgDialog(@NonNull Context context, ValueCallback<String> lis) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.lis = lis;
    }


    Context context;
    ValueCallback<String> lis;

    @Override
    public void show() {
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes(); //获得窗口的属性
        params.width = MainToken.INSTANCE.getWidth();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;// 设置对话框外部变暗程度。0.0f：不变暗，1.0f：全黑
        getWindow().setAttributes(params); //设置生效
    }


    public interface OnClick {
        void go();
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
        // This icon comes from the Matisse library's resources; closing with it leaves lis without
        // any value.
        findViewById(com.zhihu.matisse.R.id.iv_close).setVisibility(View.VISIBLE);
        findViewById(com.zhihu.matisse.R.id.iv_close).setOnClickListener(v -> dismiss());
        title.setText("导出失败");
        go.setText("重试");
        close.setText("退出");


        // Stretches the root layout to the shared MainToken width and height, as the agreement
        // dialog does.
        all.getLayoutParams().width = MainToken.INSTANCE.getWidth();
        all.getLayoutParams().height = MainToken.INSTANCE.getHeight();

        // Exit dismisses the dialog first, then reports "no".
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                lis.onReceiveValue("no");
            }
        });
        // Retry reports "ok" before dismissing, so the caller's retry starts while the dialog is
        // still showing.
        findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lis.onReceiveValue("ok");
                dismiss();
            }
        });

    }


}
