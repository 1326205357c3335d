/*
 * Base scroll listener for booth lists: when a list comes to rest it posts a HomeScrollIdleEvent
 * on the default EventBus, ignores other scroll states, and leaves onScroll to subclasses.
 */
package com.valrelor.beat.booth.item;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.valrelor.beat.Events;

import de.greenrobot.event.EventBus;

public abstract class OnBoothScrollListener implements OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
        case OnScrollListener.SCROLL_STATE_IDLE:
            EventBus.getDefault().post(new Events.HomeScrollIdleEvent());
            break;
        }
    }
}
