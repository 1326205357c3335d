package com.valrelor.beat.widgets;

import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

// DA view가 열릴 때의 애니메이션 리스너. 열림 여부는 View의 멤버 변수로 판단함.
public final class ChannelDisplayOpenAnimListener extends AnimUtil.SimpleAnimatorListener {
    private ChannelDisplayAdWidget widget;

    /**
     * Holds the widget whose views the open animation changes.
     */
    public ChannelDisplayOpenAnimListener(ChannelDisplayAdWidget widget) {
        super();
        this.widget = widget;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // Skipped until affectedViews is set. Unlike setAd, entries are not null-checked, so none
        // may be null.
        if(widget.isInitialized()) {
            for(View affectedView : widget.affectedViews) {
                affectedView.setVisibility(View.INVISIBLE);
            }
            // Shadow and list are shown at the start of the slide-up, so they are visible while it
            // runs.
            widget.backgroundShadow.setVisibility(View.VISIBLE);
            widget.recyclerView.setVisibility(View.VISIBLE);
            widget.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_a_ddown, 0);
        }
    }
}
