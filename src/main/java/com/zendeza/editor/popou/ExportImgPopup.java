/*
 * Bottom-anchored export popup that forwards taps on its two choice buttons to the listener's
 * btn_img or btn_video. The close icon dismisses it. The constructor sets the layout, dimmed
 * backdrop, slide animations and gravity, so callers only construct and show it.
 */
package com.zendeza.editor.popou;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.zendeza.editor.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

public class ExportImgPopup extends BasePopupWindow {
    /**
     * Callback for the two choice buttons. The popup calls one method per tap and does not dismiss
     * itself, so the implementation decides whether to close it.
     */
    public interface OnClickListener {
        void btn_img();
        void btn_video();
    }

    public ExportImgPopup(Context context, ExportImgPopup.OnClickListener onClickListener) {
        super(context);
        setContentView(R.layout.popup_export_img);

        // ARGB string: partly transparent black behind the panel.
        setBackgroundColor(Color.parseColor("#56000000"));

        findViewById(R.id.btn_img).setOnClickListener(view -> {
            onClickListener.btn_img();
        });

        findViewById(R.id.btn_video).setOnClickListener(view -> {
            onClickListener.btn_video();
        });

        findViewById(R.id.iv_close).setOnClickListener(view -> {
            dismiss();
        });

        // Sliding from and to the bottom matches the bottom gravity set last.
        setShowAnimation(AnimationHelper.asAnimation()
                .withTranslation(TranslationConfig.FROM_BOTTOM)
                .toShow());

        setDismissAnimation(AnimationHelper.asAnimation()
                .withTranslation(TranslationConfig.TO_BOTTOM)
                .toDismiss());

        setPopupGravity(Gravity.BOTTOM);
    }
}
