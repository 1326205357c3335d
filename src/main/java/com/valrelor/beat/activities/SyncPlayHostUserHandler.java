/*
 * Fills the host name views once the host's user record is loaded. txtHost gets the plain name and
 * txtDJ gets the same name prefixed with "DJ ". Errors are ignored, leaving both views as they
 * were.
 */
package com.valrelor.beat.activities;

import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class SyncPlayHostUserHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private SyncPlayChannelJoinCallback parent;

    SyncPlayHostUserHandler(SyncPlayChannelJoinCallback parent) {
        this.parent = parent;
    }

    @Override
    public final void onSuccess(Object result) {
        UserContent userContent = (UserContent) result;
        this.parent.activity.txtHost.setText(userContent.getName());
        this.parent.activity.txtDJ.setText(String.format("DJ %s", new Object[]{userContent.getName()}));
    }

    @Override
    public final void onError(Throwable error) {
    }
}
