/*
 * Finishes the slide-down: after the banner has moved down and faded, the list and background are
 * hidden and trySendExposeWithType may report expose_type.
 */
package com.valrelor.beat.widgets;

import android.view.View;

import com.nineoldandroids.animation.Animator;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdSlideDownListener implements Animator.AnimatorListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdSlideDownListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onAnimationEnd(Animator animation)
    {
        // The title container stays shown because it carries the click listener that reopens the
        // banner.
        owner.adList.setVisibility(View.INVISIBLE);
        owner.background.setVisibility(View.INVISIBLE);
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
