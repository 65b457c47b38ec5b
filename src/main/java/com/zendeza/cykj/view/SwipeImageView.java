/*
 * An image view that the user drags horizontally, kept between its laid-out position and a
 * translation of the parent's width minus its own. On each move it reports the fraction of that
 * range it has covered to an optional listener.
 */
package com.zendeza.cykj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class SwipeImageView extends ImageView {
    private float lastX;
    private float maxTranslationX;
    private OnSwipeListener swipeListener;

    public SwipeImageView(Context context) {
        super(context);
    }

    public SwipeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                // The limit is computed on each down, so size changes between gestures are picked
                // up. A parent 400 wide and a view 100 wide give 300.
                maxTranslationX = ((View) getParent()).getWidth() - getWidth();
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getRawX();
                // dx is measured from the previous move, not from the down point, so lastX is
                // advanced each time.
                float dx = currentX - lastX;
                lastX = currentX;
                float newTranslationX = getTranslationX() + dx;
                newTranslationX = Math.max(0, Math.min(newTranslationX, maxTranslationX));
                setTranslationX(newTranslationX);

                // 滑动进度，0 到 1
                float alpha = maxTranslationX > 0 ? newTranslationX / maxTranslationX : 0;

                if (swipeListener != null) {
                    swipeListener.onSwipe(alpha);
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    public interface OnSwipeListener {
        void onSwipe(float alpha);
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.swipeListener = listener;
    }
}
