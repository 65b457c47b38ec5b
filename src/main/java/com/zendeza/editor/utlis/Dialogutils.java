/*
 * Builds a full-screen loading dialog from the loading_dialog layout, with a gif from the app's
 * assets loaded into its image by Glide. The dialog is returned without being shown. Its show
 * override catches and logs any exception instead of letting it propagate. The back key cannot
 * cancel the dialog, so callers must dismiss it themselves.
 */
package com.zendeza.editor.utlis;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.zendeza.editor.R;

public class Dialogutils {
    public static Dialog createLoadingDialog(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.loading_dialog, null);// 得到加载view
        LinearLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
        ImageView imgLooding = v.findViewById(R.id.img);// 加载动画

        try {
            // If the load fails to start, the error is only logged and the dialog is built without
            // the animation.
            Glide.with(context).load("file:///android_asset/looding.gif").into(imgLooding);
        } catch (Exception e) {
            L.INSTANCE.d("Dialogutils", "ssss  =  " + e);
        }

        // 创建自定义样式dialog
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog) {
            @Override
            public void show() {
                try {
                    super.show();
                } catch (Exception e) {
                    L.INSTANCE.d("Dialogutils", "\u5f39\u7a97\u62a5\u9519  =  " + e);
                }
            }
        };

        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.translation);
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        // Only the dialog_view layout is set as content, stretched to fill the dialog window.
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));// 设置布局

        return loadingDialog;

    }
}
