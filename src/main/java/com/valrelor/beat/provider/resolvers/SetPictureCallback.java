/*
 * Receives an upload's completion as a Pair and an optional Throwable. A null Pair goes straight
 * to the handler's onError, with the Throwable or a new RuntimeException. Otherwise
 * refreshCurrentUser runs first, and a RefreshResultHandler holding this callback, the Throwable
 * and the Pair reports afterwards through the handler field.
 */
package com.valrelor.beat.provider.resolvers;

import android.util.Pair;

import com.valrelor.beat.concurrent.CompleteCallable;

final class SetPictureCallback implements CompleteCallable {
    final BaseResolver.AlbumListWithTotalCountResultHandler handler;
    private UserResolver userResolver;

    SetPictureCallback(UserResolver userResolver, BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        this.userResolver = userResolver;
        this.handler = handler;
    }

    @Override
    public final void onComplete(Object object, Throwable exception) {
        Pair result = (Pair) object;
        if (result == null) {
            if (handler != null) {
                handler.onError(exception == null ? new RuntimeException() : exception);
            }
            return;
        }
        userResolver.refreshCurrentUser(new RefreshResultHandler(this, exception, result));
    }
}
