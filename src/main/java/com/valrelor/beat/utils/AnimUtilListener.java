package com.valrelor.beat.utils;

import android.view.View;
import android.view.animation.Animation;

/**
 * Gives the view the visibility value once its animation has ended.
 */
public class AnimUtilListener extends AnimUtil.SimpleAnimationListener {
    private final View view;
    private final int visibility;

    public AnimUtilListener(View view, int visibility) {
        this.view = view;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(visibility);
    }
}
