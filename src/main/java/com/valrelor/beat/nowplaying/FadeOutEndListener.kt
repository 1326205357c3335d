/*
 * At the end of one view's fade-out, this stores the view's current visibility by index and then
 * hides it, so the fade-in can restore that value.
 */
package com.valrelor.beat.nowplaying

import android.view.View

import com.valrelor.beat.utils.AnimUtil
import com.nineoldandroids.animation.Animator

internal class FadeOutEndListener(private val owner: FadeOutStarShareListener, private val f_i: Int) : AnimUtil.SimpleAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        // The save must come before the hide; in the reverse order the array would hold INVISIBLE.
        owner.fragment.starShareWidgetAffectedViewsVisibility[f_i] = owner.fragment.starShareWidgetAffectedViews[f_i].visibility
        owner.fragment.starShareWidgetAffectedViews[f_i].visibility = View.INVISIBLE
    }
}
