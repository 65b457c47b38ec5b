package com.zendeza.editor.utlis;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.callemex.ccyui.utli.ZhengZe;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 8 to 16 letters and digits, with at least one of each and nothing else.
     */
    private static final String REGEX_PASS = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{8,16}$";

    public static boolean isMobile(String mobile) {
        return ZhengZe.INSTANCE.isMobile(mobile);
    }

    public static boolean isPass(String pass) {
        return Pattern.matches(REGEX_PASS, pass);
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dp2px(Context context, float dpValue) {
        return dip2px(context, dpValue);
    }

    /**
     * Puts text on the clipboard and confirms with a short toast.
     */
    public static void setCopy(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * The clipboard's first text item, or null when it holds none.
     */
    public static String getCopy(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = cm.getPrimaryClip();
        if (data == null || data.getItemCount() == 0) return null;
        CharSequence text = data.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
