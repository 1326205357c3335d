/*
 * When the triggering animation starts, this fades every view in the fragment's star/share
 * affected list from transparent to opaque, all together, over 500 ms. Each view gets a
 * FadeInStartListener that restores its saved visibility as its own fade begins, undoing the
 * INVISIBLE state set by the fade-out.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.utils.AnimUtil
import com.nineoldandroids.animation.Animator
import com.nineoldandroids.animation.AnimatorSet
import com.nineoldandroids.animation.ObjectAnimator

class FadeInStarShareListener(internal val fragment: RadioTrackFragment) : AnimUtil.SimpleAnimatorListener() {
    override fun onAnimationStart(animation: Animator) {
        val sets = AnimatorSet()
        val animators = arrayOfNulls<ObjectAnimator>(fragment.starShareWidgetAffectedViews.size)
        for (i in fragment.starShareWidgetAffectedViews.indices) {
            animators[i] = ObjectAnimator.ofFloat(fragment.starShareWidgetAffectedViews[i], "alpha", 0f, 1f)
            val f_i = i
            animators[i]!!.addListener(FadeInStartListener(this, f_i))
        }
        sets.playTogether(*animators)
        sets.duration = 500L
        sets.start()
    }
}
