/*
 * Shows the list and background as the slide-up starts, so the fade-in can be seen. After it ends,
 * it tries the expose report and schedules the item exposes 400 ms later.
 */
package com.valrelor.beat.widgets;

import android.view.View;

import com.nineoldandroids.animation.Animator;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdSlideUpListener implements Animator.AnimatorListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdSlideUpListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onAnimationEnd(Animator animation)
    {
        // After a title tap this sends nothing unless wasChannelDAHidden was set again, because
        // the tap handler's own trySendExpose already cleared it.
        owner.trySendExpose(false);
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
    }
}
