/*
 * Shows a modal dialog asking the user to accept the user agreement and privacy policy before
 * using the app, and reports the answer through an OnClick callback. onCreate fills a notice whose
 * two bracketed titles become red tappable links to web pages. show() then sizes and centres the
 * window and dims what lies behind it. Either button closes the dialog first and only then
 * notifies the callback.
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

import androidx.annotation.NonNull;

import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.WebActivity;
import com.zendeza.editor.MainToken;
import com.zendeza.editor.http.HttpAPI;

public class AgreeDialogTow extends Dialog {
    public AgreeDialogTow(@NonNull Context context, OnClick lis) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.lis = lis;
    }


    /**
     * Kept so the link spans can open WebActivity from this context.
     */
    Context context;
    /**
     * Gets go() on accept and dismiss() on decline; it is used without a null check, so it must be
     * non-null.
     */
    OnClick lis;

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the width, gravity and dim set below
        // are applied to a window that already has its content.
        super.show();
        WindowManager.LayoutParams params = getWindow().getAttributes(); //获得窗口的属性
        params.width = MainToken.INSTANCE.getWidth();
        params.gravity = Gravity.CENTER;
        params.dimAmount = 0.6f;// 设置对话框外部变暗程度。0.0f：不变暗，1.0f：全黑
        getWindow().setAttributes(params); //设置生效
    }


    /**
     * Both methods are called only after the dialog has already been dismissed.
     */
    public interface OnClick {
        void go();

        void dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agree);

        LinearLayout all = findViewById(R.id.all);
        TextView title = findViewById(R.id.title);
        TextView txt1 = findViewById(R.id.txt1);
        TextView txt4 = findViewById(R.id.txt4);
        TextView go = findViewById(R.id.go);
        TextView close = findViewById(R.id.close);


        // The root layout's existing params are changed in place to the shared width and height
        // from MainToken.
        all.getLayoutParams().width = MainToken.INSTANCE.getWidth();
        all.getLayoutParams().height = MainToken.INSTANCE.getHeight();

        txt1.setText("");
        go.setText("同意并继续");
        close.setText("放弃使用");

        SpannableStringBuilder sp = new SpannableStringBuilder("如果您不同意《用户协议》和《隐私政策》，"+
                " 很遗憾我们将无法为您提供服务。您需要同意以.上协议后，才能使用"+"祝福猫视频。\n\n我们将严格按照相关法律法规要求，坚决保障您的个人隐私和信息安全。");

        // Link ranges come from indexOf on the finished text: the title is preceded by 6
        // characters, so start1 is 6 and end1 is 12, and after the separator at 12 the second
        // title gives start3 13 and end3 19. If a title no longer matches the text, indexOf
        // returns -1 and setSpan fails.
        int start1 = sp.toString().indexOf("《用户协议》");
        int end1 = start1 + "《用户协议》".length();

        int  start3 = sp.toString().indexOf("《隐私政策》");
        int  end3 = start3 + "《隐私政策》".length();

        // Opens the user agreement page in WebActivity, using the URL from HttpAPI, and draws the
        // span red without an underline.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebActivity.Companion.openMain(context,"用户协议", HttpAPI.INSTANCE.getYONGHU());

            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(false);

            }
        };
        // Same as the first link, but for the privacy page.
        ClickableSpan clickableSpan3 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                WebActivity.Companion.openMain(context,"隐私协议",HttpAPI.INSTANCE.getYINSI());
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(false);

            }
        };
        // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of a title stays outside the
        // link.
        sp.setSpan(clickableSpan1, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(clickableSpan3, start3, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txt4.setText(sp);
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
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


}
