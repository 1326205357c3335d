/*
 * Adapts a list result to a single-item one for the wrapped handler: a non-empty list yields its
 * first element, an empty list becomes a RuntimeException("not matched"), and errors pass through
 * unchanged.
 */
package com.valrelor.beat.provider.resolvers;

import java.util.List;

public final class FirstTrackResultHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private BaseResolver.AlbumListWithTotalCountResultHandler handler;

    public FirstTrackResultHandler(final TrackResolver trackResolver, final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onSuccess(final Object o) {
        final List list = (List)o;
        if (list.size() > 0) {
            if (this.handler != null) {
                this.handler.onSuccess(list.get(0));
            }
        }
        else {
            // Routed through this class's own onError, so with a null wrapped handler the failure
            // is dropped just like a success would be.
            this.onError(new RuntimeException("not matched"));
        }
    }

    @Override
    public final void onError(final Throwable t) {
        if (this.handler != null) {
            this.handler.onError(t);
        }
    }
}
