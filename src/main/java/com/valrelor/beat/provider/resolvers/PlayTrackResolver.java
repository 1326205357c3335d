/*
 * Wraps play-track provider calls: each method builds a ResolverTask for one named method, passes
 * arguments to execute as alternating keys and values, and unpacks the result Bundle before
 * calling the caller's handler. i and forContext both return a new resolver bound to the given
 * context. Two replies have side effects. The friends-listening count is also posted as an event
 * together with the previous count. A successful notifyPlaying makes the periodic
 * friends-listening updater request the count again at once.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.valrelor.beat.Events;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PlayTrackResolver extends BaseResolver {
    /**
     * Stays -1 until this instance receives a count; each call to i creates a fresh instance, so
     * it only knows counts seen through that instance.
     */
    int prevFriendListeningCount = -1;

    public static PlayTrackResolver i(Context context) {
        PlayTrackResolver resolver = new PlayTrackResolver();
        resolver.setContext(context);
        return resolver;
    }

    public static PlayTrackResolver forContext(Context context) {
        return i(context);
    }

    private PlayTrackResolver() {}

    public final ResolverTask playTrack(String trackId, int radiochannelId, String mixId, int position, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "playTrack.play_track", handler, new BundleResultHandler() {
            public final void onSuccess(Object t) {
                // The handler receives true, not the contents of the reply.
                if (handler != null) handler.onSuccess(true);
            }
        });
        // Arguments are passed as key, value pairs in this order.
        task.execute("track_id", trackId, "radio_channel_id", radiochannelId, "mix_id", mixId, "position", position);
        return task;
    }

    public final ResolverTask getFriendsListeningCount(final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "playTrack.get_friends_listening_count", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // Bundle.getInt yields 0 when the key is absent.
                final int count = resultBundle.getInt("count");
                if (handler != null) handler.onSuccess(count);
                // Posted before prevFriendListeningCount is updated, so the event carries the new
                // and the previous count; the first event from an instance carries -1 as the
                // previous count.
                Events.FriendsListeningCountChanged.post(count, prevFriendListeningCount);
                prevFriendListeningCount = count;
            }
            public final boolean onBundleError(Throwable e) {
                return true;
            }
        });
        task.execute();
        return task;
    }

    public final ResolverTask getFriendsListeningWithUsersAndTracks(int offset, int limit, final PlayTrackListWithUsersAndTracksResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "playTrack.get_friends_listening_with_users_and_tracks", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                ArrayList<PlayTrackContent> playTracks = resultBundle.getParcelableArrayList("play_tracks");
                List<UserContent> users = resultBundle.getParcelableArrayList("users");
                List<TrackContent> tracks = resultBundle.getParcelableArrayList("tracks");

                // Users and tracks are indexed by id so the handler can resolve each play track's
                // references; a later duplicate id replaces an earlier one, and a missing list
                // leaves its map empty.
                final Map<String, UserContent> map = new HashMap<String, UserContent>();
                if (users != null) {
                    for (UserContent user : users) {
                        map.put(user.getUserId(), user);
                    }
                }

                final Map<String, TrackContent> trackMap = new HashMap<String, TrackContent>();
                if (tracks != null) {
                    for (TrackContent track : tracks) {
                        trackMap.put(track.getId(), track);
                    }
                }

                handler.onSuccess(playTracks, map, trackMap);
            }
        });
        task.execute("offset", offset, "limit", limit);
        return task;
    }

    /**
     * Notify playing
     */
    public final ResolverTask notifyPlaying(PlayTrackContent content) {
        ResolverTask task = new ResolverTask(getContext(), "playTrack.notify_playing", null, new BundleResultHandler() {
            public final void onSuccess(Object resultBundle) {
                try {
                    // Runs one extra request outside the updater's loop; its count goes through
                    // notifyUpdate like a regular poll, so only a changed value reaches handlers.
                    PeriodicalUpdateResolver.getInstance().friendsListeningUpdater.runOnce();
                } catch (InterruptedException e) {
                    Log.e("beat.periodic", "Updater.execute failed", e);
                }
            }

            public final boolean onBundleError(Throwable e) {
                Log.e("PlayTrackResolver", "Error on PlayTrackProvider#notifyPlaying()", e);
                return true;
            }
        });
        task.execute("play_track", content);
        return task;
    }

    public final ResolverTask getLatestPlay(String userId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "playTrack.get_latest_play", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // getParcelable yields null when the reply lacks play_track, and the handler then
                // receives null.
                PlayTrackContent playTrack = resultBundle.getParcelable("play_track");
                if (handler != null) handler.onSuccess(playTrack);
            }
        });
        task.execute("user_id", userId);
        return task;
    }

    public final ResolverTask deletePlayTrack(String playTrackId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "playTrack.delete_play_track", handler, new BundleResultHandler() {
            public final void onSuccess(Object o) {
                Bundle resultBundle = (Bundle) o;
                // getBoolean yields false when the key is absent.
                Boolean result = resultBundle.getBoolean("result");
                if (handler != null) handler.onSuccess(result);
            }
        });
        // The play track id is sent under the track_id key.
        task.execute("track_id", playTrackId);
        return task;
    }
}
