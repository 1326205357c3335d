package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.Events;

import de.greenrobot.event.EventBus;

/**
 * Badge with the unread chat message count; follows OnChatUnreadCountEvent while attached.
 */
public class UnreadChattingNotifyTextView extends TextView {

    private boolean forceHide;

    public UnreadChattingNotifyTextView(Context context) {
        super(context);
    }

    public UnreadChattingNotifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnreadChattingNotifyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setForceHide(boolean forceHide) {
        this.forceHide = forceHide;
        if (forceHide) {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(Events.OnChatUnreadCountEvent event) {
        int count = event.getCount();
        // -1 marks a failed query: the badge keeps its state.
        if (count < 0) {
            return;
        }
        if (forceHide || count == 0) {
            setVisibility(View.GONE);
        } else {
            setText(String.valueOf(count));
            setVisibility(View.VISIBLE);
        }
    }
}
