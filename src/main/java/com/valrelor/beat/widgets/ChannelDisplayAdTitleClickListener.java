/*
 * Toggles the banner when its title is tapped and records whether the user closed it explicitly.
 */
package com.valrelor.beat.widgets;

import android.view.View;

import com.valrelor.beat.preference.BeatPreference;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdTitleClickListener implements View.OnClickListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdTitleClickListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onClick(View view)
    {
        if(owner.isChannelDAOpened)
        {
            BeatPreference.setChannelDisplayAdExplicitClosed(true);
            owner.slideDown(false);
        } else
        {
            // The flag is cleared before slideUp, which returns early while it is set. slideUp
            // also marks the banner open at once, which lets the following trySendExpose pass.
            BeatPreference.setChannelDisplayAdExplicitClosed(false);
            owner.slideUp(false);
            owner.trySendExpose(false);
        }
    }
}
