/*
 * Records that a track was played on a channel through a synchronous provider call and announces
 * it on the EventBus.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;

import com.valrelor.beat.Events;

import de.greenrobot.event.EventBus;

public final class PlayHistoryResolver extends BaseResolver {
    public static PlayHistoryResolver i(Context context) {
        PlayHistoryResolver resolver = new PlayHistoryResolver();
        resolver.setContext(context);
        return resolver;
    }

    private PlayHistoryResolver() {}

    public final boolean addHistory(String trackId, int channelId) {
        Bundle bundle = new Bundle();
        bundle.putString("track_id", trackId);
        bundle.putInt("channel_id", channelId);
        Bundle resultBundle = callSync("play_history.add_history", bundle);
        boolean result = false;
        // The event is posted whenever the reply has a result key, even a false one; a null reply
        // or a missing key returns false.
        if (resultBundle != null && resultBundle.containsKey("result")) {
            EventBus.getDefault().post(new Events.PlayHistoryAdded(trackId));
            result = resultBundle.getBoolean("result");
        }
        return result;
    }
}
