/*
 * Picks the next and previous track ids across every local track, for a play context that shares
 * its album base. In shuffle mode a background task reads random pages of ten tracks from
 * TrackProvider. It returns the first id not yet in shuffleHistory, and that list also serves as
 * the back stack for getPreviousId. In order, a pending startsWith offset is served once as a
 * one-row page, then TrackResolver steps forward or back from the current playable. Every path
 * reports through the handler, with null meaning there is no track. getIntent builds the
 * HomeActivity intent that openPlayContextActivity launches.
 */
package com.valrelor.beat.services.impl.context;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 전체 로컬 트랙을 대상으로 컨텍스트를 가진다.
 */
public class LocalTrackPlayContext extends LocalAlbumPlayContext {
    public static final Long ALL = -1000L; // local playContext에 할당한 전체곡의 id

    /**
     * Ids in the order shuffle handed them out; it serves both as the no-repeat set and as the
     * previous-track stack. writeToParcel adds nothing, so a context rebuilt from a Parcel starts
     * with this empty.
     */
    protected List<Long> shuffleHistory = new ArrayList<>();
    protected Random shuffler = new Random();

    @Override
    protected void getNextId(final AbstractBeatPlayContext.NextIdResultHandler<Long> handler) {
        if (shuffle) {
            // The queries run off the main thread. onPostExecute then hands the result to the
            // handler on the main thread.
            new AsyncTask<Void, Void, Long>() {
                @Override
                protected Long doInBackground(Void[] params) {
                    TrackProvider provider = TrackProvider.i(BeatApp.getInstance());

                    int allLocalTracksCount = provider.getLocalTracksCount(false);
                    // The loop ends once fetched rows add up to the track count, even if the
                    // random pages overlap. So it always ends, and a sequential pass then covers
                    // the tracks that the random pages missed.
                    int remainingTracksCount = allLocalTracksCount;

                    while (remainingTracksCount > 0) {
                        // The offset is drawn from [0, count) and each page holds up to ten rows.
                        // nextInt(0) would throw, but with zero tracks the loop body never runs.
                        List<TrackContent> list = provider.getLocalTracks(shuffler.nextInt(allLocalTracksCount), 10, BeatPreference.getLocalTracksOrder(BeatApp.getInstance()));
                        if (list == null || list.size() == 0) break;
                        // Duplicate rows still count against the total. With 25 tracks, remaining
                        // goes 25, 15, 5, -5, so at most three pages are read.
                        remainingTracksCount -= list.size();

                        for (TrackContent track : list) {
                            // parseLong throws on a non-numeric media id, which fails the
                            // background task.
                            Long id = Long.parseLong(track.getMediaId());
                            // The first unseen id on the page wins, and the rest of that page is
                            // dropped; contains is a linear scan of the history.
                            if (!shuffleHistory.contains(id)) {
                                shuffleHistory.add(id);
                                return id;
                            }
                        }
                    }
                    // Random pages can overlap, so walk the library in order for any id not yet
                    // in history before giving up.
                    for (int offset = 0; offset < allLocalTracksCount; offset += 10) {
                        List<TrackContent> list = provider.getLocalTracks(offset, 10, BeatPreference.getLocalTracksOrder(BeatApp.getInstance()));
                        if (list == null || list.size() == 0) break;
                        for (TrackContent track : list) {
                            Long id = Long.parseLong(track.getMediaId());
                            if (!shuffleHistory.contains(id)) {
                                shuffleHistory.add(id);
                                return id;
                            }
                        }
                    }
                    // Reached once every track is in shuffleHistory. The history is not cleared,
                    // so later calls also return null.
                    return null;
                }

                @Override
                protected void onPostExecute(Long aLong) {
                    handler.onResult(aLong);
                }
            }.execute();
        } else {
            // The lock covers only reading startsWith and issuing the request; the callbacks run
            // later, outside it.
            synchronized (this) {
                if (startsWith >= 0) {
                    // A non-negative startsWith is a pending start offset, so this fetches the
                    // single track at that position.
                    TrackResolver.i(BeatApp.getInstance()).getLocalTracks(new BeatPager(startsWith, 1), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object o) {
                            List<TrackContent> r = (List<TrackContent>) o;
                            // Cleared before the size check, so even an empty result ends the
                            // start-offset mode and later calls follow currentPlayable.
                            startsWith = -1;
                            if (r.size() < 1)
                                onError(new IllegalArgumentException("r.size() < 1"));
                            else handler.onResult(Long.parseLong(r.get(0).getMediaId()));

                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e("beat.pcontext.local", "getNextPlayable::getLocalTracks", throwable);
                            handler.onResult(null);
                        }
                    });
                } else {
                    Long currentPlayableId = null;
                    if (currentPlayable != null) {
                        currentPlayableId = currentPlayable.getPlayableId();
                    }
                    // A null id is passed when nothing is playing yet.
                    TrackResolver.i(BeatApp.getInstance()).getNextLocalTrack(currentPlayableId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object o) {
                            TrackContent r = (TrackContent) o;
                            handler.onResult(Long.parseLong(r.getMediaId()));
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            Log.e("beat.pcontext.local", "getNextPlayable::getNextLocalTrack", throwable);
                            handler.onResult(null);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void getPreviousId(final AbstractBeatPlayContext.NextIdResultHandler<Long> handler) {
        if (shuffle) {
            Long currentPlayableId = null;
            if (currentPlayable != null) {
                currentPlayableId = currentPlayable.getPlayableId();
            }
            if (currentPlayableId == null) {
                handler.onResult(null);
                return;
            }
            //TODO: this is not working. shuffleHistory에서 이전 곡 찾아서 반환
            final int index = shuffleHistory.indexOf(currentPlayableId);
            // Index 0 means the current track was the first one shuffled, so there is no previous
            // track. With history [7, 3, 9] and 9 playing, this returns 3.
            if (index == -1 || index - 1 == -1)
                handler.onResult(null);
            else handler.onResult(shuffleHistory.get(index - 1));
        } else if (startsWith > 0) {
            handler.onResult(null);
        } else {
            Long currentPlayableId = null;
            if (currentPlayable != null) {
                currentPlayableId = currentPlayable.getPlayableId();
            }
            TrackResolver.i(BeatApp.getInstance()).getPreviousLocalTrack(currentPlayableId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object o) {
                    TrackContent r = (TrackContent) o;
                    handler.onResult(Long.parseLong(r.getMediaId()));
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e("beat.pcontext.local", "getNextPlayable::getNextLocalTrack", throwable);
                    handler.onResult(null);
                }
            });
        }
    }

    protected LocalTrackPlayContext(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing beyond the superclass, matching the Parcel constructor, which reads
        // nothing extra.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<LocalTrackPlayContext> CREATOR = new Parcelable.Creator<LocalTrackPlayContext>() {
        public LocalTrackPlayContext createFromParcel(Parcel source) {
            return new LocalTrackPlayContext(source);
        }

        public LocalTrackPlayContext[] newArray(int size) {
            return new LocalTrackPlayContext[size];
        }
    };

    @Override
    public Intent getIntent() {
        Context context = BeatApp.getInstance();
        UserContent user = UserResolver.i(context).getCurrentUser();

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The owner extra is added only when a user is signed in.
        if (user != null)
            intent.putExtra("boothOwnerId", user.getUserId());
        intent.putExtra("mode", R.id.user_profile);
        intent.putExtra("initialPage", 5);
        intent.putExtra("fragment", 0);
        intent.putExtra("fromHome", true);
        if (currentPlayable != null) {
            // Lets the opened screen target the track that is playing now.
            intent.putExtra("itemId", currentPlayable.getTrackId());
        }
        return intent;
    }

    @Override
    protected void openPlayContextActivity() {
        Context context = BeatApp.getInstance();
        Intent intent = getIntent();
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean isLocalPlayable() {
        // Always true, since every track this context serves comes from local storage.
        return true;
    }
}
