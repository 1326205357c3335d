/*
 * Shows a radio channel's cover once an async request completes and saves it as the channel's last
 * cover. On completion it casts the response to a cover, loads its URL into the row's image and
 * stores channel id, track id and URL in BeatPreference.
 */
package com.valrelor.beat.widgets.radio;

import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.preference.BeatPreference;

public final class RadioChannelCoverUpdater implements CompleteCallable {

    private RadioChannelRowView rowView;

    public RadioChannelCoverUpdater(RadioChannelRowView rowView) {
        this.rowView = rowView;
    }

    @Override
    public final void onComplete(Object objectResponse, Throwable throwable) {
        final RadioChannelCover cover = (RadioChannelCover) objectResponse;
        // A null response or a row with no channel leaves both the image and the saved preference
        // unchanged; the throwable is never inspected.
        if (cover != null && rowView.channel != null) {
            rowView.setCoverUrl(cover.getCoverUrl());
            BeatPreference.setLastRadioChannelCover(rowView.context, rowView.channel.getId(), cover.getTrackId(), cover.getCoverUrl());
        }
    }
}
