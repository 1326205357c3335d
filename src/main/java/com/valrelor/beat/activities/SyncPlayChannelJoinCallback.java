/*
 * Handles the result of joining a sync-play channel for the logged-in user. On success it finds
 * that user among the channel's listeners and points both host profile views at the host id. It
 * then cancels a notification keyed on the mix id, starts a lookup of the host's user record, and
 * builds and starts a new listener state machine on the activity. If the user is not a listener,
 * or the join fails, it logs the error and shows a failure toast.
 */
package com.valrelor.beat.activities;

import android.app.NotificationManager;
import android.util.Log;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

final class SyncPlayChannelJoinCallback extends CompleteCallback {
    final SyncPlayActivity activity;
    private UserContent loginUser;

    SyncPlayChannelJoinCallback(SyncPlayActivity syncPlayActivity, UserContent userContent) {
        this.activity = syncPlayActivity;
        this.loginUser = userContent;
    }

    @Override
    protected final void onSuccess(Object result) {
        SyncPlayChannel syncPlayChannel = (SyncPlayChannel) result;
        SyncPlayListener syncPlayListener = null;
        // Linear scan by user id; the first match wins, so a later duplicate entry is ignored.
        for (SyncPlayListener candidate : syncPlayChannel.getListeners()) {
            if (candidate.getId().equals(this.loginUser.getUserId())) {
                syncPlayListener = candidate;
                break;
            }
        }
        // Routing through onError puts the not-a-listener case on the same log-and-toast path as a
        // failed request, and leaves the activity's views and state machine unchanged.
        if (syncPlayListener == null) {
            onError(new IllegalArgumentException("listener==null"));
            return;
        }
        this.activity.profileHost.setUserId(syncPlayChannel.getHostId());
        this.activity.profileHostOffView.setUserId(syncPlayChannel.getHostId());
        ((NotificationManager) this.activity.getSystemService("notification")).cancel(Integer.parseInt(syncPlayChannel.getMixId()) + 10000);
        // The host lookup is asynchronous, and its handler fills the host text views whenever it
        // returns, independent of the state machine started below.
        UserResolver.create(this.activity).getUser(syncPlayChannel.getHostId(), new SyncPlayHostUserHandler(this));
        this.activity.listenerStateMachine = this.activity.new SyncPlayListenerStateMachine(this.activity, syncPlayChannel, syncPlayListener);
        this.activity.listenerStateMachine.start();
    }

    @Override
    protected final void onError(Throwable error) {
        Log.e("beat.syncplay", "getChannel", error);
        BeatToastDialog.showError(this.activity, this.activity.getString(R.string.listening_with_friends_failed));
    }
}
