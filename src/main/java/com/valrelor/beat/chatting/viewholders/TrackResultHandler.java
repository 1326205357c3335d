/*
 * Resolver callback tied to one track row holder. On success it puts the resolved track into the
 * holder's track view. On error it hides the whole row.
 */
package com.valrelor.beat.chatting.viewholders;

import android.view.View;

import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class TrackResultHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private ChatConversationTrackViewHolder holder;

    TrackResultHandler(ChatConversationTrackViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result must be a TrackContent; any other type throws ClassCastException here.
        TrackContent track = (TrackContent) result;
        if (holder.trackView != null) {
            holder.trackView.setTrack(track);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        // GONE stays on the item view when the holder is recycled, until something sets it visible
        // again.
        holder.itemView.setVisibility(View.GONE);
    }
}
