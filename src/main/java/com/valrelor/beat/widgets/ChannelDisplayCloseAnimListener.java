package com.valrelor.beat.widgets;

import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;

// DA view가 닫힐 때의 애니메이션 리스너. 열림 여부는 View의 멤버 변수로 판단함.
public final class ChannelDisplayCloseAnimListener extends AnimUtil.SimpleAnimatorListener {
    private ChannelDisplayAdWidget widget;

    /**
     * Holds the widget whose views the close animation changes.
     */
    public ChannelDisplayCloseAnimListener(ChannelDisplayAdWidget widget) {
        super();
        this.widget = widget;
    }

    @Override
    public final void onAnimationStart(Animator animation) {
        // Skipped until affectedViews is set. Every entry must be non-null.
        if(widget.isInitialized()) {
            for(View affectedView : widget.affectedViews) {
                affectedView.setVisibility(View.VISIBLE);
            }
            widget.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_a_dup, 0);
        }
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Runs even when not initialized. Hiding only at the end keeps the shadow and the list
        // visible during the slide-down.
        widget.backgroundShadow.setVisibility(View.INVISIBLE);
        widget.recyclerView.setVisibility(View.INVISIBLE);
    }
}
