/*
 * Shows a popup inflated from popup_perview that scales in from its centre and scales out the same
 * way when dismissed. Each of its five rows passes its tap to the matching listener method: photo,
 * change, crop, sound and more. None of the popup's views calls dismiss, so the caller decides
 * when the popup closes, usually from inside those callbacks. No gravity is set here, so the popup
 * keeps the library's default position.
 */
package com.zendeza.editor.popou;

import android.content.Context;
import android.graphics.Color;

import com.zendeza.editor.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.ScaleConfig;

public class PerviewPopup extends BasePopupWindow {

    public interface OnClickListener {
        void photo();

        void change();

        void crop();

        void sound();

        void more();
    }

    public PerviewPopup(Context context, OnClickListener listener) {
        super(context);
        setContentView(R.layout.popup_perview);
        // Alpha 00 makes the backdrop fully transparent, so the screen behind is not dimmed.
        setBackgroundColor(Color.parseColor("#00000000"));

        findViewById(R.id.ll_photo).setOnClickListener(view -> {
            listener.photo();
        });

        findViewById(R.id.ll_change).setOnClickListener(view -> {
            listener.change();
        });

        findViewById(R.id.ll_crop).setOnClickListener(view -> {
            listener.crop();
        });

        findViewById(R.id.ll_sound).setOnClickListener(view -> {
            listener.sound();
        });

        findViewById(R.id.ll_more).setOnClickListener(view -> {
            listener.more();
        });

        setShowAnimation(AnimationHelper.asAnimation().withScale(ScaleConfig.CENTER).toShow());
        setDismissAnimation(AnimationHelper.asAnimation().withScale(ScaleConfig.CENTER).toDismiss());
    }
}
