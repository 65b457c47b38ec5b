/*
 * Shows a bottom popup inflated from popup_export, which slides up from the bottom when shown and
 * back down when dismissed, over a translucent dark backdrop. Its two buttons pass their taps to
 * the caller's listener as has() and no(). Neither button closes the popup, so the listener must
 * dismiss it if it should close. Only the close icon dismisses it.
 */
package com.zendeza.editor.popou;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;

import com.zendeza.editor.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

public class ExportPopup extends BasePopupWindow {

    public interface OnClickListener {
        void has();

        void no();
    }

    public ExportPopup(Context context, OnClickListener listener) {
        super(context);
        setContentView(R.layout.popup_export);
        // In "#AARRGGBB" form the leading 56 is the alpha, so the backdrop is black at about a
        // third opacity.
        setBackgroundColor(Color.parseColor("#56000000"));

        findViewById(R.id.btn_has).setOnClickListener(view -> {
            listener.has();
        });

        findViewById(R.id.btn_no).setOnClickListener(view -> {
            listener.no();
        });

        findViewById(R.id.iv_close).setOnClickListener(view -> {
            dismiss();
        });

        setShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_BOTTOM).toShow());
        setDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss());
        setPopupGravity(Gravity.BOTTOM);
    }
}
