/*
 * An animator end listener that sets the wrapped value to normalValue when the animation ends and
 * then removes every listener from the animator, including itself.
 */
package com.zendeza.editor.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator

class FadeInEndListener(
    private val value: RangeView.ValueWrapper<Float>,
    private val normalValue: Float,
    private val animator: ValueAnimator
) : AnimatorListenerAdapter() {


    override fun onAnimationEnd(animation: Animator) {
        value.setValue(normalValue)
        animator.removeAllListeners()
        animator.removeAllUpdateListeners()
    }
}
