/*
 * Reports a picture upload's outcome to SetPictureCallback's handler once the current-user refresh
 * ends, whichever way it ends. Both callbacks ignore their own argument and use the captured
 * exception and Pair instead. With no exception and result.first true, result.second goes to
 * onSuccess; otherwise onError gets the exception or a new RuntimeException. A null handler gets
 * nothing.
 */
package com.valrelor.beat.provider.resolvers;

import android.util.Pair;

final class RefreshResultHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private SetPictureCallback outer;
    private Throwable exception;
    private Pair result;

    RefreshResultHandler(SetPictureCallback outer, Throwable exception, Pair result) {
        this.outer = outer;
        this.exception = exception;
        this.result = result;
    }

    @Override
    public final void onSuccess(Object result) {
        if (outer.handler != null) {
            if (exception == null && (Boolean) this.result.first) {
                outer.handler.onSuccess(this.result.second);
            } else {
                outer.handler.onError((exception != null) ? exception : new RuntimeException());
            }
        }
    }

    @Override
    public final void onError(Throwable e) {
        if (outer.handler != null) {
            if (exception == null && (Boolean) result.first) {
                outer.handler.onSuccess(result.second);
            } else {
                outer.handler.onError(exception != null ? exception : new RuntimeException());
            }
        }
    }
}
