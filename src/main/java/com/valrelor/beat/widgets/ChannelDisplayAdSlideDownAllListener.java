/*
 * Finishes the full fade-out that the owner starts when no adapter could be built: after the alpha
 * animation, the list, background and title container are made INVISIBLE, keeping their layout
 * space, and an expose_type report is tried.
 */
package com.valrelor.beat.widgets;

import android.view.View;

import com.nineoldandroids.animation.Animator;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdSlideDownAllListener implements Animator.AnimatorListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdSlideDownAllListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onAnimationEnd(Animator animation)
    {
        owner.adList.setVisibility(View.INVISIBLE);
        owner.background.setVisibility(View.INVISIBLE);
        owner.titleContainer.setVisibility(View.INVISIBLE);
        owner.trySendExposeWithType();
    }

    public final void onAnimationCancel(Animator animation)
    {
    }

    public final void onAnimationRepeat(Animator animation)
    {
    }

    public final void onAnimationStart(Animator animation)
    {
    }
}
