/*
 * Shows a bottom popup with a seek bar for choosing a volume percentage and reports the chosen
 * values through a ValueCallback of Integer. Every progress change, whether from the user or from
 * code, sends the current progress to the callback and updates the percentage label. The use icon
 * sends the final progress once more and then dismisses the popup, so the callback receives
 * several values for one choice.
 */
package com.zendeza.editor.popou;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.ValueCallback;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zendeza.editor.R;

import razerdp.basepopup.BasePopupWindow;
import razerdp.util.animation.AnimationHelper;
import razerdp.util.animation.TranslationConfig;

public class VolumePopup extends BasePopupWindow {

    public VolumePopup(Context context, ValueCallback<Integer> listener) {
        super(context);
        setContentView(R.layout.popup_volume);
        setBackgroundColor(Color.parseColor("#56000000"));

        SeekBar bar = findViewById(R.id.seekBar);
        TextView tv_volume = findViewById(R.id.tv_volume);

        findViewById(R.id.iv_use).setOnClickListener(view -> {
            listener.onReceiveValue(bar.getProgress());
            dismiss();
        });
        // This runs before the change listener is attached, so the initial 100 reaches neither the
        // callback nor the label.
        bar.setProgress(100);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int pro, boolean fromUser) {
                // fromUser is not checked, so changes made from code also reach the callback. Here
                // seekBar.getProgress() equals pro.
                listener.onReceiveValue(seekBar.getProgress());

                // For example, a progress of 45 shows "45%".
                tv_volume.setText(pro + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setShowAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.FROM_BOTTOM).toShow());
        setDismissAnimation(AnimationHelper.asAnimation().withTranslation(TranslationConfig.TO_BOTTOM).toDismiss());
        setPopupGravity(Gravity.BOTTOM);
    }
}
