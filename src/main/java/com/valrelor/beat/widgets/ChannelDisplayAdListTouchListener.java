/*
 * Touch hook for the banner's ad list; it returns false, so no event is consumed and the list's
 * own scrolling and item clicks still run.
 */
package com.valrelor.beat.widgets;

import android.view.MotionEvent;
import android.view.View;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdListTouchListener implements View.OnTouchListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdListTouchListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final boolean onTouch(View view, MotionEvent motionevent)
    {
    	return false;
    }
}
