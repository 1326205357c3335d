/*
 * Hosts a sync-play channel from this device. onHandleIntent stores the channel in preferences and
 * subscribes to player broadcasts and EventBus. It then loops about once a second until `running`
 * is cleared. Player broadcasts are turned into state transitions in a concurrent queue; each pass
 * of the loop applies at most one of them, polls the channel to publish point and listener
 * changes, and drives a state machine that pushes the host's state (ready, check_cost, preparing,
 * playing, paused) to the server. Transitions are also written by HTTP callbacks and the receiver,
 * which is why watchState is volatile; a 403 from any channel call stops the service.
 */
package com.valrelor.beat.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.Events.StopSyncPlayEvent;
import com.valrelor.beat.Events.SyncPlayHostWaitStatus;
import com.valrelor.beat.Events.SyncPlayListenerChangedEvent;
import com.valrelor.beat.Events.SyncPlayNeedMorePointEvent;
import com.valrelor.beat.Events.SyncPlayPointChangedEvent;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.net.error.HttpException;
import com.valrelor.beat.services.impl.context.MixPlayContext;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncPlayHostService extends IntentService {

    /**
     * Set from the "channel" extra in onHandleIntent and changed in place before each updateState
     * call, so every request carries the latest track, position and state; the receiver ignores
     * broadcasts while it is null.
     */
    private SyncPlayChannel hostChannel;
    private SyncPlayService syncPlayService;

    /**
     * Runs on the receiver thread, not the loop thread, and talks to the loop only through
     * stateQueue and watchState; onEvent replays EventBus player intents through the same code.
     */
    private final BroadcastReceiver playerListener = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public final void onConnected(final IBeatPlayerService playerService) {
                    try {
                        String action = intent.getAction();

                        if (hostChannel == null) {
                            return;
                        }

                        if ("com.valrelor.beat.preparechanged".equals(action)) {
                            // Only broadcasts about a MixPlayContext whose context id equals the
                            // channel's mix id count; prepare events for other content are
                            // ignored.
                            boolean isHostPlaying = hostChannel.getMixId() != null && playerService.getPlayContext() != null
                                    && playerService.getPlayContext() instanceof MixPlayContext
                                    && hostChannel.getMixId().equals(playerService.getPlayContext().getContextId());

                            if (isHostPlaying) {
                                // A missing "request" extra defaults to true, so it is treated as
                                // the start of preparation.
                                boolean isStart = intent.getBooleanExtra("request", true);
                                final String trackId = intent.getStringExtra("playableId");

                                if (isStart) {
                                    // watchState is set here as well as queued, so an
                                    // end-of-prepare broadcast arriving before the loop polls the
                                    // queue already sees START_HOST_PREPARING and queues
                                    // START_CHECK_COST.
                                    watchState = State.START_HOST_PREPARING;
                                    stateQueue.offer(new Pair<>(State.START_HOST_PREPARING, trackId));
                                    EventBus.getDefault().post(new SyncPlayHostWaitStatus(playerService.getPlayContext(), true));
                                } else {
                                    // End of prepare outside the host-preparing phase only clears
                                    // the wait status instead of starting a cost check.
                                    if (watchState == State.START_HOST_PREPARING) {
                                        stateQueue.offer(new Pair<>(State.START_CHECK_COST, trackId));
                                    } else {
                                        EventBus.getDefault().post(new SyncPlayHostWaitStatus(playerService.getPlayContext(), false));
                                    }
                                }

                            }

                        } else if ("com.valrelor.beat.stopself".equals(action)) {
                            Log.w(TAG, "player stop suddenly");

                            EventBus.getDefault().post(new StopSyncPlayEvent());
                            // Clearing running ends the loop at its next check, after the current
                            // one-second sleep.
                            running.set(false);
                            stopSelf();

                        } else if ("com.valrelor.beat.playstatechanged".equals(action)) {
                            // Play/pause changes count only after playback has started, so the
                            // cost check and listener preparation are not cut short; for example,
                            // NOW_PLAYING with a paused player queues PAUSE_BY_HOST.
                            if (watchState == State.NOW_PLAYING || watchState == State.PAUSE_BY_HOST) {
                                if (playerService.isPlaying()) {
                                    stateQueue.offer(new Pair<>(State.NOW_PLAYING, null));
                                } else {
                                    stateQueue.offer(new Pair<>(State.PAUSE_BY_HOST, null));
                                }
                            }
                        }
                    } catch (RemoteException ignored) {
                    }
                }
            });

        }
    };

    private static final String TAG = "beat.syncplay.hostservice";

    /**
     * The normal order is READY, START_HOST_PREPARING, START_CHECK_COST, WAIT_CHECK_COST,
     * WAIT_LISTENER_PREPARED, READY_FOR_PLAY, then NOW_PLAYING and PAUSE_BY_HOST in turn;
     * WAIT_CHECK_COST falls back to READY when the channel has too few points.
     */
    public enum State {
        READY,
        START_HOST_PREPARING,
        START_CHECK_COST,
        WAIT_CHECK_COST,
        WAIT_LISTENER_PREPARED,
        READY_FOR_PLAY,
        NOW_PLAYING,
        PAUSE_BY_HOST
    }

    /**
     * Cleared by the stopself broadcast, by a 403 in CheckedCompleteCallback and by onDestroy; the
     * loop tests it once per pass.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Written from the loop thread, the receiver and HTTP callbacks, so volatile keeps each reader
     * on the latest value.
     */
    private volatile State watchState = State.READY;
    /**
     * Each entry pairs a target state with a track id; play/pause transitions carry null.
     */
    private Queue<Pair<State, String>> stateQueue = new ConcurrentLinkedQueue<>();

    /**
     * The listener id/state pairs seen on the previous poll; each new poll is compared with them
     * to decide whether to post a change event.
     */
    List<Pair<String, SyncPlayService.State>> channelListeners = new ArrayList<>();

    public SyncPlayHostService() {
        super("SyncPlay Host Service");
    }

    /** True while this device hosts a sync-play channel. */
    public static boolean isSyncPlayHost() {
        // Depends on the preference written by onHandleIntent and removed by clearState.
        return getCurrentSyncPlayChannel() != null;
    }

    /** The hosted sync-play channel id, or null when not hosting. */
    public static String getCurrentSyncPlayChannel() {
        return BeatApp.getInstance().getSharedPreferences("syncplay", 0).getString("current_channel_id", null);
    }

    /**
     * commit writes synchronously, so the static getters see the removal as soon as this returns.
     */
    private void clearState() {
        getSharedPreferences("syncplay", 0)
                .edit()
                .remove("current_mix_id")
                .remove("current_channel_id")
                .commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Clearing on create keeps a channel left over from an earlier run from being reported
        // before the new intent is handled.
        clearState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The stored channel is cleared here too; unregisterReceiver is wrapped because the
        // receiver is not registered when the intent had no channel.
        clearState();

        running.set(false);
        EventBus.getDefault().unregister(this);
        try {
            unregisterReceiver(playerListener);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        syncPlayService = new SyncPlayService(this);

        hostChannel = intent.getParcelableExtra("channel");
        // Without a channel extra nothing is registered and the loop never runs.
        if (hostChannel == null) {
            return;
        }

        getSharedPreferences("syncplay", 0)
                .edit()
                .putString("current_mix_id", hostChannel.getMixId())
                .putString("current_channel_id", hostChannel.getId())
                .commit();

        // Sticky player broadcasts are removed before the receiver is registered, because
        // registering would otherwise deliver player state left over from before hosting began.
        removeStickyBroadcast(new Intent("com.valrelor.beat.playstatechanged"));
        removeStickyBroadcast(new Intent("com.valrelor.beat.metachanged"));
        removeStickyBroadcast(new Intent("com.valrelor.beat.preparechanged"));

        IntentFilter f = new IntentFilter();
        f.addAction("com.valrelor.beat.playstatechanged");
        f.addAction("com.valrelor.beat.metachanged");
        f.addAction("com.valrelor.beat.preparechanged");
        f.addAction("com.valrelor.beat.stopself");
        // registerSticky hands the latest sticky event of each subscribed type to onEvent right
        // away.
        EventBus.getDefault().registerSticky(this);
        registerReceiver(playerListener, f);

        // Runs on the IntentService worker thread, so this intent blocks any later intent until
        // running is cleared.
        while (running.get()) {
            Pair<State, String> newStatePair;
            String trackId = null;
            // Only one queued transition is applied per pass; if several were queued, they are
            // applied on later passes, about a second apart.
            if (!stateQueue.isEmpty()) {
                newStatePair = stateQueue.poll();
                State newState = newStatePair.first;
                trackId = newStatePair.second;
                watchState = newState;
            }

            // fetch channel
            Future channel = syncPlayService.getChannel(hostChannel.getId());
            // The channel is fetched every pass, whatever the state, to publish its point total
            // and any listener changes.
            BeatApp.getInstance().then(channel, new SyncPlayHostService.CheckedCompleteCallback() {

                @Override
                protected void onSuccess(SyncPlayChannel syncPlayChannel) {
                    EventBus.getDefault().post(new SyncPlayPointChangedEvent(syncPlayChannel.getPoint()));

                    List<Pair<String, SyncPlayService.State>> listeners = new ArrayList<>();
                    if (syncPlayChannel.getListeners() != null && syncPlayChannel.getListeners().size() != 0) {
                        for (SyncPlayListener listener : syncPlayChannel.getListeners()) {
                            // Listeners with no state are skipped; valueOf throws if the server
                            // sends a state name the enum does not have.
                            if (listener.getState() == null) continue;
                            listeners.add(new Pair<>(listener.getId(), SyncPlayService.State.valueOf(listener.getState())));
                        }

                        // Arrays.equals compares the pairs in order, and Pair.equals compares both
                        // members, so a changed state or a new order counts as a change; for
                        // example, old [(a, invited)] against new [(a, prepared)] posts an event
                        // with the new and old lists, then stores the new one.
                        Pair<String, SyncPlayService.State>[] oldz = channelListeners.toArray(new Pair[channelListeners.size()]);
                        Pair<String, SyncPlayService.State>[] newz = listeners.toArray(new Pair[listeners.size()]);
                        if (!Arrays.equals(oldz, newz)) {
                            EventBus.getDefault().post(new SyncPlayListenerChangedEvent(listeners, channelListeners, syncPlayChannel));
                            channelListeners = listeners;
                        }

                    } else {
                        // When the channel now reports no listeners but some were seen before, an
                        // event with the empty new list is posted and the stored list is emptied.
                        if (channelListeners != null && channelListeners.size() > 0) {
                            EventBus.getDefault().post(new SyncPlayListenerChangedEvent(listeners, channelListeners, syncPlayChannel));
                            channelListeners.clear();
                        }
                    }
                }
            });

            // The track id is copied for the callback; it is null on passes that polled no
            // transition.
            final String finalTrackIs = trackId;
            // The player service is bound anew each pass, and the branch is chosen by watchState
            // at callback time, which callbacks from earlier passes may have changed.
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public final void onConnected(final IBeatPlayerService playerService) {
                    try {
                        // watchState is not changed here, so this branch repeats every pass,
                        // sending ready at position 0; the track id is set only on the pass that
                        // polled it.
                        if (watchState == State.START_HOST_PREPARING && playerService.getCurrentPlayable() != null) {

                            if (finalTrackIs != null) {
                                hostChannel.setTrackId(finalTrackIs);
                            }
                            hostChannel.setPosition(0);
                            hostChannel.setState(SyncPlayService.State.ready.toString());
                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                @Override
                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                }
                            });

                        } else if (watchState == State.START_CHECK_COST) {
                            // Runs once per transition, because watchState moves to
                            // WAIT_CHECK_COST as soon as the request is sent, without waiting for
                            // its result.
                            hostChannel.setTrackId(finalTrackIs);
                            hostChannel.setPosition(0);
                            hostChannel.setState(SyncPlayService.State.check_cost.toString());
                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                @Override
                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                }
                            });

                            watchState = State.WAIT_CHECK_COST;

                        } else if (watchState == State.WAIT_CHECK_COST) {

                            // count listeners that need or pass the cost check
                            BeatApp.getInstance().then(syncPlayService.getChannel(hostChannel.getId()), new SyncPlayHostService.CheckedCompleteCallback() {

                                @Override
                                protected void onSuccess(SyncPlayChannel channel) {
                                    // If any listener has a state other than check_cost_need or
                                    // check_cost_pass, counting stops, the state stays the same
                                    // and the check repeats on the next pass. Example: need, pass,
                                    // need with 1 point gives needCount 2 > 1, so the channel is
                                    // reset to ready and the player is stopped; with 2 points it
                                    // moves to preparing.
                                    int needCount = 0;
                                    int passCount = 0;
                                    boolean counted = true;
                                    for (SyncPlayListener listener : channel.getListeners() != null ? channel.getListeners() : new ArrayList<SyncPlayListener>()) {
                                        if (listener.getState() == null) continue;
                                        SyncPlayService.State state = SyncPlayService.State.valueOf(listener.getState());
                                        if (state == SyncPlayService.State.check_cost_need) {
                                            needCount++;
                                        } else if (state == SyncPlayService.State.check_cost_pass) {
                                            passCount++;
                                        } else {
                                            counted = false;
                                            break;
                                        }
                                    }

                                    if (counted) {
                                        if (channel.getPoint() < needCount) {
                                            EventBus.getDefault().post(new SyncPlayNeedMorePointEvent());

                                            hostChannel.setState(SyncPlayService.State.ready.toString());
                                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                                @Override
                                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                                }
                                            });

                                            try {
                                                // Stopping playback keeps the host from playing
                                                // alone after the cost check fails.
                                                playerService.stopForce();
                                            } catch (RemoteException e) {
                                                Log.e(TAG, "playService.stopForce", e);
                                            }

                                            watchState = State.READY;

                                        } else {

                                            hostChannel.setState(SyncPlayService.State.preparing.toString());
                                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                                @Override
                                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                                }
                                            });

                                            watchState = State.WAIT_LISTENER_PREPARED;
                                        }
                                    }
                                }
                            });

                        } else if (watchState == State.WAIT_LISTENER_PREPARED) {
                            // wait until the listeners are prepared
                            BeatApp.getInstance().then(syncPlayService.getChannel(hostChannel.getId()), new SyncPlayHostService.CheckedCompleteCallback() {
                                @Override
                                protected void onSuccess(SyncPlayChannel channel) {
                                    // Invited and prepared listeners both count as ready, and
                                    // stateless ones are skipped, so an empty or missing listener
                                    // list counts as prepared at once.
                                    boolean prepared = true;
                                    for (SyncPlayListener listener : channel.getListeners() != null ? channel.getListeners() : new ArrayList<SyncPlayListener>()) {
                                        listener.toString();
                                        if (listener.getState() == null) continue;
                                        SyncPlayService.State state = SyncPlayService.State.valueOf(listener.getState());
                                        if (state != SyncPlayService.State.invited && state != SyncPlayService.State.prepared) {
                                            prepared = false;
                                        }
                                    }

                                    if (prepared) {
                                        watchState = State.READY_FOR_PLAY;
                                    }
                                }
                            });
                        } else if (watchState == State.READY_FOR_PLAY) {

                            // The wait status is cleared and local playback starts before playing
                            // is pushed to the server.
                            EventBus.getDefault().post(new SyncPlayHostWaitStatus(playerService.getPlayContext(), false));

                            hostChannel.setState(SyncPlayService.State.playing.toString());
                            playerService.play();
                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                @Override
                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                }
                            });
                            watchState = State.NOW_PLAYING;

                        } else if (watchState == State.PAUSE_BY_HOST) {
                            // Repeats every pass, pausing and sending paused, until a play
                            // broadcast queues NOW_PLAYING.
                            playerService.pause();

                            hostChannel.setState(SyncPlayService.State.paused.toString());
                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                @Override
                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                }
                            });

                        } else if (watchState == State.NOW_PLAYING) {

                            // now playing
                            hostChannel.setState(SyncPlayService.State.playing.toString());
                            // The player position is cast to int and pushed every pass, so the
                            // server gets the host position about once a second.
                            hostChannel.setPosition((int) playerService.getPosition());
                            BeatApp.getInstance().then(syncPlayService.updateState(hostChannel), new SyncPlayHostService.CheckedCompleteCallback() {
                                @Override
                                protected void onSuccess(SyncPlayChannel syncPlayChannel) {

                                }
                            });

                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "updateState", e);
                    }
                }
            });

            try {
                // Paces the polling; an interrupt only cuts the wait short.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
        }

        // onDestroy repeats this cleanup, so an IllegalArgumentException from unregistering a
        // second time is caught here.
        EventBus.getDefault().unregister(this);
        try {
            unregisterReceiver(playerListener);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Player intents posted on EventBus go through the same handling as broadcasts; null intents
     * are dropped.
     */
    public void onEvent(Events.PlayerServiceIntent e) {
        if (e.getIntent() != null) {
            playerListener.onReceive(this, e.getIntent());
        }
    }

    /**
     * Gives every channel request the same error handling: a 403 in the cause is taken as removal
     * of the channel and stops the service, and other errors are ignored. onError is final, so
     * subclasses supply only onSuccess.
     */
    abstract class CheckedCompleteCallback extends CompleteCallback<SyncPlayChannel> {
        @Override
        protected final void onError(Throwable throwable) {
            if (throwable != null && throwable.getCause() instanceof HttpException) {
                HttpException httpException = (HttpException) throwable.getCause();
                if (httpException.statusCode == 403) {
                    Log.w(TAG, "syncPlay channel removed");
                    EventBus.getDefault().post(new StopSyncPlayEvent());
                    running.set(false);
                    stopSelf();
                }
            }
        }
    }
}
