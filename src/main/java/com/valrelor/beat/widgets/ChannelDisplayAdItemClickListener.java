/*
 * Reports a click for the ad at a tapped list position, reading the item from the owning banner's
 * adapter and sending it through feedbackForAd with the event type click.
 */
package com.valrelor.beat.widgets;

import android.view.View;
import android.widget.AdapterView;

import com.valrelor.beat.api.model.RadioAd;

/* this is inner class for _ChannelDisplayAd */
final class ChannelDisplayAdItemClickListener implements AdapterView.OnItemClickListener
{

    private _ChannelDisplayAd owner;

    ChannelDisplayAdItemClickListener(_ChannelDisplayAd channeldisplayad)
    {
        owner = channeldisplayad;
    }

    public final void onItemClick(AdapterView<?> adapterview, View view, int position, long id)
    {
        RadioAd ad = owner.adapter.getItem(position);
        // Positions whose item is null are ignored.
        if(ad != null)
        {
        	owner.feedbackForAd(ad.getId(), "click");
        }
    }
}
