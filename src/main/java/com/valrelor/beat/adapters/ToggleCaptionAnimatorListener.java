/*
 * Waits for an animation to end, then toggles voice captions on the radio pager adapter for the
 * given position, reports the stream's new index to the listener, and animates both side views
 * back to zero horizontal offset. The direction of the toggle and the views are fixed at
 * construction.
 */
package com.valrelor.beat.adapters;

import android.view.View;

import com.valrelor.beat.utils.AnimUtil.SimpleAnimatorListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

public final class ToggleCaptionAnimatorListener extends SimpleAnimatorListener {
    private RadioPagerAdapter adapter;
    private boolean turnOnCaption;
    private int currentPosition;
    private View left;
    private View right;
    private RadioPagerAdapter.ToggleCaptionListener toggleCaptionListener;

    public ToggleCaptionAnimatorListener(RadioPagerAdapter adapter,
                                         RadioPagerAdapter.ToggleCaptionListener toggleCaptionListener,
                                         boolean turnOnCaption, int currentPosition, View left, View right) {
        this.adapter = adapter;
        this.toggleCaptionListener = toggleCaptionListener;
        this.turnOnCaption = turnOnCaption;
        this.currentPosition = currentPosition;
        this.left = left;
        this.right = right;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The list is rebuilt only once the animation has finished. The returned index goes
        // straight to the listener so the pager can move to where the current stream now sits.
        int newPosition = turnOnCaption ? adapter.turnOnCaption(currentPosition) : adapter.turnOffCaption(currentPosition);
        toggleCaptionListener.whenFinished(newPosition);
        // Resets both offsets with default animator timing, undoing whatever slide the finished
        // animation applied.
        ObjectAnimator.ofFloat(left, "translationX", 0).start();
        ObjectAnimator.ofFloat(right, "translationX", 0).start();
    }
}
