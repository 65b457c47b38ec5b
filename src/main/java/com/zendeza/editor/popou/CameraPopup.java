/*
 * Bottom-anchored popup that reports which of two buttons the user tapped through a
 * caller-supplied ValueCallback: the image button sends "image" and the video button sends
 * "video". The close button dismisses it. The layout, dimmed backdrop, slide animations and
 * gravity are all set in the constructor, so a caller only builds the popup and shows it.
 */
package com.zendeza.editor.popou;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.ValueCallback;

import com.zendeza.editor.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

public class CameraPopup extends BasePopupWindow {

    public CameraPopup(Context context, ValueCallback<String> callback) {
        super(context);
        setContentView(R.layout.popup_caera);

        // ARGB string: partly transparent black that dims the screen behind the popup.
        setBackgroundColor(Color.parseColor("#56000000"));

        // Choosing image or video does not dismiss the popup; whether to close it is left to the
        // callback.
        findViewById(R.id.btnImage).setOnClickListener(view -> {
            callback.onReceiveValue("image");
        });

        findViewById(R.id.btnVideo).setOnClickListener(view -> {
            callback.onReceiveValue("video");
        });

        findViewById(R.id.btnClose).setOnClickListener(view -> {
            dismiss();
        });

        // The show and dismiss slides pair with bottom gravity, so the panel enters and leaves
        // from the edge it sits on.
        setShowAnimation(AnimationHelper.asAnimation()
                .withTranslation(TranslationConfig.FROM_BOTTOM)
                .toShow());

        setDismissAnimation(AnimationHelper.asAnimation()
                .withTranslation(TranslationConfig.TO_BOTTOM)
                .toDismiss());

        setPopupGravity(Gravity.BOTTOM);
    }


}
