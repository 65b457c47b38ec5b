/*
 * A compound view that inflates a layout holding an image handle and lets the user drag that
 * handle horizontally inside the bar. Touches on the handle feed a GestureDetector. Its listener
 * records the handle's translation at touch-down and, on each scroll, offsets it by the total
 * finger travel since that down event.
 */
package com.zendeza.cykj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zendeza.cykj.R;
import com.zendeza.editor.utlis.L;

public class SeekImgBar extends FrameLayout {

    ImageView seekBar;
    Context context;

    public SeekImgBar(Context context) {
        this(context, null);
    }

    public SeekImgBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekImgBar(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SeekImgBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        init();
    }

    void init() {
        inflate(context, R.layout.seekimg_bar, this);
        seekBar = findViewById(com.zendeza.editvideo.R.id.seekBar);
        GestureDetector gesture = new GestureDetector(context, mOnGestureListener);
        // Returning true consumes every event, so the handle keeps receiving the MOVE events the
        // detector needs for onScroll, even though onDown returns false.
        seekBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gesture.onTouchEvent(event);
                return true;
            }
        });
    }


    GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.OnGestureListener() {
        // These values are shared across callbacks: translationXL holds the handle's offset when
        // the gesture began, and translationX holds the finger travel since then.
        float translationX = 0;
        float translationXL = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            translationXL = seekBar.getTranslationX();
            L.INSTANCE.e("SeekImgBar", "onDown");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            L.INSTANCE.e("SeekImgBar", "onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            L.INSTANCE.e("SeekImgBar", "onSingleTapUp");
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent motionEvent, float v, float v1) {
            // e1 is the down event, so this is total travel, not a per-move delta. With a start of
            // 40 and a width of 300, a drag of +100 gives 140 and a drag of -80 gives 0 after the
            // clamp. A drag of +270 gives 310, which fails the test and leaves the handle where it
            // last was.
            translationX = motionEvent.getRawX() - e1.getRawX();
            if (translationX + translationXL < getWidth()) {
                seekBar.setTranslationX(Math.max(0, translationX + translationXL));
                L.INSTANCE.e("SeekImgBar", "translationX== " + seekBar.getTranslationX() / getWidth());
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            L.INSTANCE.e("SeekImgBar", "onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent motionEvent, float v, float v1) {
            L.INSTANCE.e("SeekImgBar", "onFling");
            return false;
        }
    };
}
