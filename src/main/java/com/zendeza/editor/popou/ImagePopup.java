/*
 * Bottom-anchored popup that passes taps on its image and video buttons to the listener's btn_img
 * or btn_video. The close icon dismisses it. All setup happens in the constructor: layout, dimmed
 * backdrop, bottom slide animations and gravity.
 */
package com.zendeza.editor.popou;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.zendeza.editor.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

public class ImagePopup extends BasePopupWindow {
    /**
     * Receives one call per choice tap. The popup stays open afterwards, so the implementation
     * must dismiss it if needed.
     */
    public interface OnClickListener {
        void btn_img();
        void btn_video();
    }

    public ImagePopup(Context context, OnClickListener onClickListener) {
        super(context);
        setContentView(R.layout.popup_image);

        // ARGB string: partly transparent black that dims what is behind.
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

        setShowAnimation(AnimationHelper.asAnimation()
                .withTranslation(TranslationConfig.FROM_BOTTOM)
                .toShow());

        setDismissAnimation(AnimationHelper.asAnimation()
                .withTranslation(TranslationConfig.TO_BOTTOM)
                .toDismiss());

        setPopupGravity(Gravity.BOTTOM);
    }


}
