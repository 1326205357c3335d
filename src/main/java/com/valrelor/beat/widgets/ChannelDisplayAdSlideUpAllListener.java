/*
 * Makes the list, background and title container visible as the full fade-in starts. When it ends,
 * it sends a conditional expose and schedules the per-item initialExposeRunnable 400 ms later.
 */
package com.valrelor.beat.widgets;

import android.view.View;

import com.nineoldandroids.animation.Animator;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdSlideUpAllListener implements Animator.AnimatorListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdSlideUpAllListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onAnimationEnd(Animator animation)
    {
        owner.trySendExpose(false);
        // Removing any pending run first keeps only one scheduled, so repeated ends do not send
        // item exposes twice.
        owner.removeCallbacks(owner.initialExposeRunnable);
        owner.postDelayed(owner.initialExposeRunnable, 400);
    }

    public final void onAnimationCancel(Animator animation)
    {
    }

    public final void onAnimationRepeat(Animator animation)
    {
    }

    public final void onAnimationStart(Animator animation)
    {
        owner.adList.setVisibility(View.VISIBLE);
        owner.background.setVisibility(View.VISIBLE);
        owner.titleContainer.setVisibility(View.VISIBLE);
        
    }
}
