/*
 * Shows the privacy consent prompt before login or registration. initView turns the two agreement
 * titles inside the prompt text into red, non-underlined links that open WebActivity on the
 * HttpAPI user agreement or privacy address. It also wires the two buttons to has() and no() on
 * the listener. Neither button dismisses the dialog; closing it is left to the listener.
 */
package com.zendeza.cykj.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.zendeza.cykj.R;
import com.zendeza.cykj.activity.WebActivity;
import com.zendeza.editor.http.HttpAPI;

//隐私保护协议
public class AgrreLoginDialog extends BaseDialog{

    OnClickListener listener;

    public AgrreLoginDialog(Activity context,OnClickListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void initView() {

        TextView content = findViewById(R.id.content);

        String yh = "《用户协议》";
        String yin = "《隐私政策》";
        String allxx = "为了保护您的合法权益,登录/注册前请仔细阅读并同意以下协议；" + yh + "&" + yin;

        SpannableStringBuilder builder = new SpannableStringBuilder(allxx);

        // Thirty characters precede the first title, so the user agreement link covers indices 30
        // to 36. After the single & at 36, the privacy link covers 37 to 43.
        int startIndex1 = allxx.indexOf(yh);
        int startIndex2 = allxx.indexOf(yin);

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

        content.setText(builder);
        // LinkMovementMethod lets taps on the TextView reach the ClickableSpans.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        // listener must be non-null, since each button calls it without a check.
        findViewById(R.id.btn_has).setOnClickListener(v -> {
            listener.has();
        });

        findViewById(R.id.btn_no).setOnClickListener(v -> {
            listener.no();
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.popup_agree;
    }

    public interface OnClickListener {
        void has();
        void no();
    }
}
