/*
 * Resolver callback tied to one mix row holder. On success it puts the resolved mix into the
 * holder's mix view. On error it passes null to setMix.
 */
package com.valrelor.beat.chatting.viewholders;

import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class MixResultHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private ChatConversationMixViewHolder holder;

    MixResultHandler(ChatConversationMixViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result must be a MixContent; any other type throws ClassCastException here.
        MixContent mix = (MixContent) result;
        if (holder.mixView != null) {
            holder.mixView.setMix(mix);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        holder.mixView.setMix(null);
    }
}
