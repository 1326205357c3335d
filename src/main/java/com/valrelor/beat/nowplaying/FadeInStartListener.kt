/*
 * Restores the visibility that FadeOutEndListener recorded for view index f_i, so the view fading
 * in comes back in its earlier state.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.utils.AnimUtil
import com.nineoldandroids.animation.Animator

class FadeInStartListener(internal val owner: FadeInStarShareListener, internal val f_i: Int) : AnimUtil.SimpleAnimatorListener() {
    override fun onAnimationStart(animation: Animator) {
        owner.fragment.starShareWidgetAffectedViews[f_i].visibility = owner.fragment.starShareWidgetAffectedViewsVisibility[f_i]
    }
}
