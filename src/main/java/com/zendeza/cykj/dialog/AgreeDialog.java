/*
 * Shows the first-launch permission and privacy notice in a dialog sized from MainToken's width
 * and height. onCreate fills the fixed permission text, then builds a consent line in which the
 * two bracketed agreement titles become red, non-underlined links that open WebActivity on the
 * matching HttpAPI address. Closing or accepting dismisses the dialog first and only then calls
 * dismiss() or go() on the OnClick passed in, so the caller decides what happens next.
 */
package com.zendeza.cykj.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.WebActivity;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.http.HttpAPI;

public class AgreeDialog extends Dialog {

    Context context;
    /**
     * Must be non-null, since both buttons call it without a check.
     */
    OnClick lis;

    public AgreeDialog(Context context,OnClick lis) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.lis = lis;
    }

    public void show() {

        super.show();

        // The window gets MainToken's width and is centred, and dimAmount 0.6 darkens what lies
        // behind it.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();

        layoutParams.width = MainToken.INSTANCE.getWidth();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.dimAmount = 0.6f;

        getWindow().setAttributes(layoutParams);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_agree);

        LinearLayout all = findViewById(R.id.all);
        TextView title = findViewById(R.id.title);
        TextView txt1 = findViewById(R.id.txt1);
        TextView txt4 = findViewById(R.id.txt4);

        // The root layout is also forced to MainToken's width and height, on top of the window
        // width set in show().
        all.getLayoutParams().width = MainToken.INSTANCE.getWidth();
        all.getLayoutParams().height = MainToken.INSTANCE.getHeight();

        txt1.setText("1.为实现图片的拍摄、合成、编辑，我们需要获取相机权限以及读取和写入本地相册的权限;\n" +
                "2.为实现信息分享、参加相关活动、综合统计分析等目的所必需，我们可能会调用剪切板并使用与功能相关的最小必要信息(口令、链接、统计参数等)。敏感权限均不会默认开启，只有经过您的明示授权，我们才会在实现功能或服务时调用，不会在功能或服务不需要时通过您授权的权限收集您的信息。我们会严格遵循隐私政策收集、使用您的信息，不会因您同意了隐私政策而进行强制捆绑式信息收集。\n");

        String yh = "《用户协议》";
        String yin = "《隐私政策》";
        String allxx = "请充分阅读并理解" + yh + "和" + yin +
                "，点击“同意”按钮代表您已同意前述协议和下述约定并接受祝福猫视频的全部功能服务。\n";

        SpannableStringBuilder builder = new SpannableStringBuilder(allxx);

        // indexOf gives the first match of each title. Eight characters precede the first, so the
        // user agreement link covers indices 8 to 14. After the single 和 at 14, the privacy link
        // covers 15 to 21.
        int startIndex1 = allxx.indexOf(yh);
        int startIndex2 = allxx.indexOf(yin);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of a title out of its
        // link.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.Companion.openMain(context, "用户协议", HttpAPI.INSTANCE.getYONGHU());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(false);
            }
        }, startIndex1 ,startIndex1 + yh.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebActivity.Companion.openMain(context, "隐私协议", HttpAPI.INSTANCE.getYINSI());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(false);
            }
        }, startIndex2 ,startIndex2 + yin.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt4.setText(builder);
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans, so
        // the titles would open nothing.
        txt4.setMovementMethod(LinkMovementMethod.getInstance());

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

    public interface OnClick{
        void go();
        void dismiss();
    }

}
