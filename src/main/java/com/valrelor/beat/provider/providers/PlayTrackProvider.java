/*
 * Bridges Bundle requests about play history to a remote music service and to a local play_tracks
 * table. Each public Bundle method reads its keys, calls MusicService, and blocks on the returned
 * future with get(). It then reports through a boolean "result" key, plus payload keys on success.
 * The local table keeps one row per user: updateOrAddPlayTrack deletes that user's row before
 * inserting, and a refresh clears the whole table before refilling it. When offline,
 * getFriendsListening reads that cached table instead of the service.
 */
package com.valrelor.beat.provider.providers;

import com.valrelor.beat.helpers.TrackHelper;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.valrelor.beat.api.model.PlayTrack;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.MixTable;
import com.valrelor.beat.provider.db.tables.PlayTrackTable;
import com.valrelor.beat.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class PlayTrackProvider extends BaseProvider {
    private static final String TAG = "PlayTrackProvider";

    /**
     * Limit that the refresh passes with offset 0, so after a successful refresh the cache holds
     * only that first page.
     */
    public static final int FRIENDS_LISTEN_PAGE_SIZE = 20;

    /**
     * Builds a new instance on every call. Instances hold only the context, so writes from
     * different instances are serialised only by the class-level lock in updateOrAddPlayTrack.
     */
    public static PlayTrackProvider i(Context context) {
        PlayTrackProvider provider = new PlayTrackProvider(context);

        return provider;
    }

    public PlayTrackProvider(Context context) {
        setContext(context);
    }

    /**
     * A missing "radio_channel_id" or "position" reads as 0, and a missing "mix_id" skips the mix
     * step.
     */
    public Bundle playTrack(Bundle bundle) {
        String trackId = bundle.getString("track_id");
        int channelId = bundle.getInt("radio_channel_id");
        String mixId = bundle.getString("mix_id");
        int position = bundle.getInt("position");

        Bundle result = new Bundle();

        // The mix is stamped as played before the caption check, so it is stamped even when
        // recording the play then fails.
        if (mixId != null) {
            MixContent mixContent = MixTable.i().findById(mixId);
            if (mixContent != null) {
                mixContent.setPlayedAt(new Date());

                MixTable.i().update(mixContent);
            }
        }
        // Caption tracks report success without any service call.
        if (TrackHelper.isCaptionTrack(trackId)) {
            result.putBoolean("result", true);
        } else {
            try {
                MusicService musicService = new MusicService(context);

                // get() blocks until the request finishes. A failed request arrives as
                // ExecutionException and yields false, while other runtime exceptions propagate to
                // the caller.
                musicService.recordPlay(trackId, channelId, mixId, position).get();

                result.putBoolean("result", true);
            } catch (InterruptedException e) {
                result.putBoolean("result", false);

                Log.e(TAG, "Error on recordPlay", e);
            } catch (ExecutionException e) {
                result.putBoolean("result", false);

                Log.e(TAG, "Error on recordPlay", e);
            }
        }
        return result;
    }

    public Bundle notifyPlaying(Bundle bundle) {
        // The bundle must carry a PlayTrackContent under "play_track"; without it, getUserId below
        // throws NullPointerException.
        PlayTrackContent originPlayTrack = bundle.getParcelable("play_track");

        Bundle result = new Bundle();
        PlayTrackTable playTrackTable = PlayTrackTable.i();
        String userId = originPlayTrack.getUserId();

        Cursor c = playTrackTable.getDB(false).query("play_tracks", PlayTrackTable.getColumnNames(),
                "user_id = ?", new String[] {userId}, null, null, null);

        // load play track
        PlayTrackContent playTrack = null;
        // Only the first row for this user is loaded and merged, and the later update targets that
        // row by its _id.
        if (c.moveToFirst()) {
            playTrack = new PlayTrackContent(c);
        }
        // Closed before writing so the read cursor is not left open across the update or insert.
        c.close();

        if (playTrack != null) {
            playTrack.update(originPlayTrack);
            playTrackTable.getDB(true).update("play_tracks", playTrack.getContentValues(), "_id = " + playTrack.getId(), null);
        } else {
            playTrack = playTrackTable.create(originPlayTrack);
        }

        // Only a null from create gives false. The update branch does not check how many rows
        // changed, so it always reports true.
        if (playTrack == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
        }
        return result;
    }

    public Bundle refreshPlayTracks(Bundle bundle) {
        Bundle response = new Bundle();

        List<PlayTrackContent> newPlayTracks = null;

        try {
            // An interruption is caught here and leaves the list null, so the response reports
            // false.
            newPlayTracks = refreshPlayTracks();
        } catch (InterruptedException e) {
        }

        if (newPlayTracks == null) {
            response.putBoolean("result", false);
        } else {
            response.putBoolean("result", true);
        }

        return response;
    }

    /**
     * Returns null when the service call fails, leaving the cache untouched. The table is wiped
     * only after a list arrives. An empty list therefore clears the cache and returns an empty
     * list, which the wrapper counts as success.
     */
    private List<PlayTrackContent> refreshPlayTracks() throws InterruptedException {
        List<PlayTrack> playTracks = null;
        List<PlayTrackContent> returnPlayTracks = null;

        try {
            MusicService musicService = new MusicService(context);

            playTracks = musicService.getFriendsListenTrack(0, FRIENDS_LISTEN_PAGE_SIZE).get();
        } catch (InterruptedException e) {
            // Rethrown so the wrapper treats interruption differently from other failures, which
            // are only logged here.
            throw e;
        } catch (Throwable e) {
            Log.e(TAG, "Error on MusicService#getFriendsListenTrack()", e);
        }

        if (playTracks != null) {
            // delete existing play track
            PlayTrackTable playTrackTable = PlayTrackTable.i();
            playTrackTable.deleteAll();

            returnPlayTracks = updateOrAddPlayTracks(playTracks);
        }

        return returnPlayTracks;
    }

    public Bundle getFriendsListeningCount(Bundle bundle) throws InterruptedException {
        Bundle result = new Bundle();

        MusicService musicService = new MusicService(context);

        // -1 acts as "no answer". It stays -1 after an ExecutionException, so the result is false
        // with no "count" key, and any negative count from the service is treated the same way.
        // InterruptedException is not caught and reaches the caller.
        int count = -1;
        try {
            count = musicService.getFriendsListenCount().get();
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MusicService#getFriendsListenCount()", e);
        }
        if (count < 0) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putInt("count", count);
        }
        return result;
    }

    public Bundle getFriendsListening(Bundle bundle) {
        // Missing keys read as 0.
        int offset = bundle.getInt("offset");
        int limit = bundle.getInt("limit");

        Bundle result = new Bundle();
        List<PlayTrackContent> playTracks = getFriendsListening(offset, limit);

        if (playTracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("play_tracks", (ArrayList) playTracks);
        }
        return result;
    }

    /**
     * Returns null only when the online call fails; the offline path always returns the converted
     * cursor. Online results are converted but not written to the cache.
     */
    public List<PlayTrackContent> getFriendsListening(int offset, int limit) {
        List<PlayTrackContent> playTrackContents = null;

        if (NetworkUtil.isConnected()) {
            // if it is in online mode, then use network call
            List<PlayTrack> playTracks = null;
            try {
                MusicService musicService = new MusicService(context);

                playTracks = musicService.getFriendsListenTrack(offset, limit).get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on MusicService#getFriendsListenTrack()", e);
            } catch (Throwable e) {
                Log.e(TAG, "Error on MusicService#getFriendsListenTrack()", e);
            }
            // Failure on either catch leaves playTracks null, so null goes back to the caller.
            if (playTracks == null) return playTrackContents;

            playTrackContents = new ArrayList<PlayTrackContent>(playTracks.size());
            for (PlayTrack pt : playTracks) {
                PlayTrackContent ptc = new PlayTrackContent(pt);
                playTrackContents.add(ptc);
            }
        } else {
            // if it is not, then get from db
            PlayTrackTable playTrackTable = PlayTrackTable.i();

            // The limit string is "offset, limit", SQLite's skip-then-take form: offset 20 and
            // limit 20 gives "20, 20", rows 21 to 40 by newest ended_at. A limit of 0, the default
            // for a missing key, returns no rows.
            Cursor c = playTrackTable.getDB(false).query("play_tracks", PlayTrackTable.getColumnNames(), null, null, null,
                    null, "ended_at DESC", offset + ", " + limit);

            playTrackContents = PlayTrackTable.cursorToPlayTrackContentList(c);

            c.close();
        }
        return playTrackContents;
    }

    public Bundle getFriendsListeningWithUsersAndTracks(Bundle bundle) {
        int offset = bundle.getInt("offset");
        int limit = bundle.getInt("limit");

        Bundle result = new Bundle();

        List<PlayTrackContent> playTracks = getFriendsListening(offset, limit);

        if (playTracks == null) {
            result.putBoolean("result", false);
        } else {
            // Plain lists with contains() remove duplicates while keeping first-seen order. For
            // plays by users A, B, A of tracks t1, t2, t1, this gives users [A, B] and tracks [t1,
            // t2].
            List<String> userIdList = new ArrayList<String>();
            List<String> trackIdList = new ArrayList<String>();

            for (PlayTrackContent playTrack : playTracks) {
                if(!userIdList.contains(playTrack.getUserId()))
                    userIdList.add(playTrack.getUserId());

                if(!trackIdList.contains(playTrack.getTrackId()))
                    trackIdList.add(playTrack.getTrackId());
            }

            // Users and tracks are fetched through their own providers with the deduplicated ids.
            // Their lists are placed next to the plays rather than joined to them, so callers
            // match entries by id.
            List<UserContent> userContentList = UserProvider.i(context).getUsers(userIdList);
            List<TrackContent> trackContentList = TrackProvider.i(context).getTracks(trackIdList, false);

            result.putBoolean("result", true);
            result.putParcelableArrayList("play_tracks", (ArrayList) playTracks);
            result.putParcelableArrayList("users", (ArrayList) userContentList);
            result.putParcelableArrayList("tracks", (ArrayList) trackContentList);
        }
        return result;
    }

    public Bundle getLatestPlay(Bundle bundle) {
        String userId = bundle.getString("user_id");

        Bundle result = new Bundle();

        PlayTrackContent playTrackContent = null;

        try {
            MusicService musicService = new MusicService(context);

            PlayTrack pt = musicService.getLatestPlay(userId).get();

            // The fetched play replaces any cached row for the same user.
            playTrackContent = updateOrAddPlayTrack(pt);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on PlayTrackProvider#getLatestPlay", e);

            result.putBoolean("result", false);

            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on PlayTrackProvider#getLatestPlay", e);

            result.putBoolean("result", false);

            return result;
        }

        // A null here comes from the table's create call, since the service failures have already
        // returned.
        if (playTrackContent == null) {
            Log.e(TAG, "Error on PlayTrackProvider#getLatestPlay");

            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelable("play_track", playTrackContent);
        }
        return result;
    }

    /**
     * Deletion happens on the service only; this method does not touch the local play_tracks
     * table.
     */
    public Bundle deletePlayTrack(Bundle bundle) {
        String trackId = bundle.getString("track_id");
        Bundle result = new Bundle();

        Boolean success  = false;

        try {
            MusicService musicService = new MusicService(context);

            success = musicService.deletePlayTrack(trackId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on PlayTrackProvider#deletePlayTrack", e);

            result.putBoolean("result", false);

            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on PlayTrackProvider#deletePlayTrack", e);

            result.putBoolean("result", false);

            return result;
        }
        // The future yields a Boolean object, so a null answer is mapped to false rather than
        // unboxed.
        if (success == null) {
            Log.e(TAG, "Error on PlayTrackProvider#deletePlayTrack");
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", success);
        }

        return result;
    }

    /**
     * Output order follows the input. Each element replaces its user's row, so two plays by one
     * user both appear in the returned list, but only the later one stays in the table.
     */
    public List<PlayTrackContent> updateOrAddPlayTracks(List<PlayTrack> playTracks) {
        List<PlayTrackContent> playTrackContents = new ArrayList<PlayTrackContent>(playTracks.size());
        for (PlayTrack playTrack : playTracks) {
            playTrackContents.add(updateOrAddPlayTrack(playTrack));
        }
        return playTrackContents;
    }

    /**
     * Synchronized so the delete and insert for one user cannot interleave between threads. The
     * lock is the class object, so it is shared by every instance that i() returns.
     */
    public PlayTrackContent updateOrAddPlayTrack(PlayTrack playTrack) {
        synchronized (PlayTrackProvider.class) {
            PlayTrackTable playTrackTable = PlayTrackTable.i();
            String userId = playTrack.getUser().getId();

            // check duplication and remove which is existing
            playTrackTable.getDB(true).delete("play_tracks", "user_id = ?", new String[] {userId});

            // finally insert entry
            PlayTrackContent playTrackContent = new PlayTrackContent(playTrack);

            // The returned object comes from create, so callers receive what the table produced
            // rather than the object built above.
            playTrackContent = PlayTrackTable.i().create(playTrackContent);

            return playTrackContent;
        }
    }
}
