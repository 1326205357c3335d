/*
 * Reveals the track info: when the watched animation starts, it shows the info panel and slides
 * the title and artist with the given translation. When that animation ends, it hides the controls
 * and schedules the animated switch back to them.
 */
package com.valrelor.beat.widgets.playhead;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class InfoSlideListener implements Animation.AnimationListener {
    private final TranslateAnimation slideAnimation;
    final PlayheadView playhead;

    InfoSlideListener(PlayheadView playheadView, TranslateAnimation translateAnimation) {
        this.playhead = playheadView;
        this.slideAnimation = translateAnimation;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        playhead.infoView.setVisibility(View.VISIBLE);
        playhead.titleView.startAnimation(slideAnimation);
        playhead.artistView.startAnimation(slideAnimation);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        playhead.controlView.setVisibility(View.GONE);
        // After three seconds on the playhead's handler, HideInfoRunnable calls
        // hideMusicInfo(true), which slides the controls back in and hides the info again.
        playhead.viewHandler.postDelayed(new HideInfoRunnable(this), 3000L);
    }
}
