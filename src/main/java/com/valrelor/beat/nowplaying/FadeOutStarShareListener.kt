/*
 * This is the mirror of the fade-in: when the triggering animation starts, it fades all star/share
 * affected views from opaque to transparent, together, over 500 ms.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.utils.AnimUtil
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator

internal class FadeOutStarShareListener(internal val fragment: RadioTrackFragment) : AnimUtil.SimpleAnimatorListener() {
    override fun onAnimationStart(animation: Animator) {
        val sets = AnimatorSet()
        val animators = arrayOfNulls<ObjectAnimator>(fragment.starShareWidgetAffectedViews.size)
        for (i in fragment.starShareWidgetAffectedViews.indices) {
            animators[i] = ObjectAnimator.ofFloat(fragment.starShareWidgetAffectedViews[i], "alpha", 1f, 0f)
            val f_i = i
            // Each view's end listener records and hides that view by its index, so the indices
            // must line up with the visibility array.
            animators[i]!!.addListener(FadeOutEndListener(this, f_i))
        }
        sets.playTogether(*animators)
        sets.duration = 500L
        sets.start()
    }
}
