/*
 * Like the fade-in listener, but it sets the wrapped value to 0f when the animation ends, then
 * strips all of the animator's listeners.
 */
package com.zendeza.editor.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

class FadeOutEndListener(
    private val value: RangeView.ValueWrapper<Float>,
    private val animator: ValueAnimator
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        value.setValue(0f)
        animator.removeAllListeners()
        animator.removeAllUpdateListeners()
    }
}
