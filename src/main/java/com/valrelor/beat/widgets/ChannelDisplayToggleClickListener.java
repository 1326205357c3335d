package com.valrelor.beat.widgets;

import android.view.View;

/**
 * DA trigger button의 하단,
 * 즉 Recycler View가 안 보이고 누를 수 있는 부분(아래 위 네모 모양)에 달아서
 * 그 부분들을 누르는데에 따라 View를 펼치거나 접는 리스너를 만들기 위해 만든 클래스
 */
public final class ChannelDisplayToggleClickListener implements View.OnClickListener {
    private ChannelDisplayAdWidget widget;

    public ChannelDisplayToggleClickListener(ChannelDisplayAdWidget widget) {
        this.widget = widget;
    }

    @Override
    public final void onClick(View view) {
        // Set before the call, so the flag changes even when open or close returns early.
        ChannelDisplayAdWidget.wasOpenedByHuman = !widget.isOpen;
        if (widget.isOpen) {
            widget.close(false, true);
        } else {
            widget.open(false, true);
        }
    }
}
