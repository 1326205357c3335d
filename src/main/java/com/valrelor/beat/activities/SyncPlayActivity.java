package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.SyncPlayContext;
import com.valrelor.beat.widgets.ProfileImageView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listening with a friend: joins a sync play channel as a listener and follows the host's
 * state (cost check, prepare, play, pause) through SyncPlayListenerStateMachine.
 * Started by the "com.valrelor.beat.syncplay.JOIN" notification intent (extra "channelId").
 */
public class SyncPlayActivity extends BeatActivity {
    private static final String TAG = "beat.syncplay";
    public static final String ACTION_JOIN = "com.valrelor.beat.syncplay.JOIN";

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    SyncPlayListenerStateMachine listenerStateMachine;
    AsyncTask blurTask;

    ImageView imgBg;
    ImageView imgAlbum;
    ImageView btnStar;
    ImageView btnPlayState;
    TextView txtTitle;
    TextView txtArtist;
    TextView txtAlbum;
    TextView txtHost;
    TextView txtDJ;
    ProfileImageView profileHost;
    ProfileImageView profileHostOffView;

    private String channelId;

    public static Intent createIntent(Context context, String channelId) {
        Intent intent = new Intent(context, SyncPlayActivity.class);
        intent.putExtra("channelId", channelId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_play);

        imgBg = (ImageView) findViewById(R.id.img_bg);
        imgAlbum = (ImageView) findViewById(R.id.img_album);
        btnStar = (ImageView) findViewById(R.id.btn_star);
        btnPlayState = (ImageView) findViewById(R.id.btn_play_state);
        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtArtist = (TextView) findViewById(R.id.txt_artist);
        txtAlbum = (TextView) findViewById(R.id.txt_album);
        txtHost = (TextView) findViewById(R.id.txt_host);
        txtDJ = (TextView) findViewById(R.id.txt_dj);
        profileHost = (ProfileImageView) findViewById(R.id.profile_host);
        profileHostOffView = (ProfileImageView) findViewById(R.id.profile_host_off);

        btnStar.setOnClickListener(new SyncPlayStarClickListener(this));
        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        updateStarButton(this, false);
        updatePlayButton(this, true);
        showHost(this, false);

        channelId = getIntent().getStringExtra("channelId");
        if (TextUtils.isEmpty(channelId)) {
            channelId = getIntent().getStringExtra("channel_id");
        }
        UserContent loginUser = UserResolver.create(this).getCurrentUser();
        // Without a channel or a signed-in user there is nothing to join.
        if (TextUtils.isEmpty(channelId) || loginUser == null) {
            Log.e(TAG, "no channel id or no login user");
            finish();
            return;
        }
        then(new SyncPlayService(this).getChannel(channelId), new SyncPlayChannelJoinCallback(this, loginUser));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (blurTask != null) {
            blurTask.cancel(true);
            blurTask = null;
        }
        final SyncPlayListenerStateMachine machine = listenerStateMachine;
        listenerStateMachine = null;
        if (machine != null) {
            machine.stop();
            // Leaving the screen leaves the channel and stops the synced playback.
            if (isFinishing()) {
                machine.leave();
            }
        }
        super.onDestroy();
    }

    public void onEventMainThread(Events.StopSyncPlayEvent event) {
        finish();
    }

    static void updateStarButton(SyncPlayActivity activity, boolean starred) {
        activity.btnStar.setSelected(starred);
    }

    static void updatePlayButton(SyncPlayActivity activity, boolean paused) {
        activity.btnPlayState.setSelected(!paused);
    }

    /** The host's picture shows as "on air" while the channel plays, otherwise as off. */
    static void showHost(SyncPlayActivity activity, boolean onAir) {
        activity.profileHost.setVisibility(onAir ? View.VISIBLE : View.GONE);
        activity.profileHostOffView.setVisibility(onAir ? View.GONE : View.VISIBLE);
    }

    /** Reads the player's state and shows it on the play button (main thread). */
    static void refreshNowPlaying(final SyncPlayActivity activity) {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
            @Override
            public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                final boolean playing = playerService.isPlaying();
                activity.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayButton(activity, !playing);
                        showHost(activity, playing);
                    }
                });
            }
        });
    }

    /**
     * Follows the host: polls the channel about once a second on its own thread and answers each
     * host state with the listener's player action and state report.
     */
    public class SyncPlayListenerStateMachine implements Runnable {
        final SyncPlayActivity activity;
        final SyncPlayChannel channel;
        final SyncPlayListener currentListener;
        volatile TrackContent currentTrack;

        private final SyncPlayService syncPlayService;
        private final AtomicBoolean running = new AtomicBoolean(false);
        private Thread worker;
        private String requestedTrackId;
        private String loadedTrackId;
        private String lastHostState;

        public SyncPlayListenerStateMachine(SyncPlayActivity activity, SyncPlayChannel channel, SyncPlayListener listener) {
            this.activity = activity;
            this.channel = channel;
            this.currentListener = listener;
            this.syncPlayService = new SyncPlayService(activity);
        }

        public void start() {
            if (running.getAndSet(true)) {
                return;
            }
            worker = new Thread(this, "SyncPlayListener");
            worker.start();
        }

        public void stop() {
            running.set(false);
            if (worker != null) {
                worker.interrupt();
            }
        }

        /** Leaves the channel on the server and stops the player. */
        void leave() {
            BeatApp.getInstance().then(syncPlayService.leaveChannel(channel.getId(), currentListener.getId()), new CompleteCallable<Boolean>() {
                @Override
                public void onComplete(Boolean result, Throwable e) {
                    if (e != null) {
                        Log.e(TAG, "leaveChannel", e);
                    }
                }
            });
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                @Override
                public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                    playerService.stopForce();
                }
            });
        }

        @Override
        public void run() {
            while (running.get()) {
                try {
                    SyncPlayChannel hostChannel = syncPlayService.getChannel(channel.getId()).get();
                    if (hostChannel != null) {
                        follow(hostChannel);
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                } catch (ExecutionException e) {
                    Log.e(TAG, "getChannel", e);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        return;
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "follow", e);
                }
            }
        }

        private void follow(SyncPlayChannel hostChannel) throws InterruptedException {
            String trackId = hostChannel.getTrackId();
            // A new host track refreshes the track views (SyncPlayHostTrackHandler stores it in currentTrack).
            if (!TextUtils.isEmpty(trackId) && !trackId.equals(requestedTrackId)) {
                requestedTrackId = trackId;
                TrackResolver.create(activity).getTrackByTrackId(trackId, new SyncPlayHostTrackHandler(this));
            }
            String hostState = hostChannel.getState();
            if (hostState == null) {
                return;
            }
            if (!hostState.equals(lastHostState)) {
                lastHostState = hostState;
                activity.mainHandler.post(new SyncPlayHostStateRefreshRunnable(this));
            }
            SyncPlayService.State state;
            try {
                state = SyncPlayService.State.valueOf(hostState);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unknown host state " + hostState);
                return;
            }
            if (TextUtils.isEmpty(trackId)) {
                return;
            }
            boolean answered = trackId.equals(currentListener.getTrackId());
            // the track the player was last given
            boolean sameTrack = trackId.equals(loadedTrackId);
            switch (state) {
                case check_cost:
                    if (!answered || !isListenerIn(SyncPlayService.State.check_cost_need, SyncPlayService.State.check_cost_pass)) {
                        checkCost(trackId);
                    }
                    break;
                case preparing:
                    if (!sameTrack) {
                        changeTrack(hostChannel);
                    } else if (!isListenerIn(SyncPlayService.State.prepared)) {
                        BeatApp.getInstance().getPlayerService(new SyncPlayPreparedCheckListener(this));
                    }
                    break;
                case playing:
                    if (!sameTrack) {
                        // joined while the host plays: load the track and start at the host's position
                        changeTrack(hostChannel);
                        BeatApp.getInstance().getPlayerService(new SyncPlayPlayAtPositionListener(this, hostChannel.getPosition()));
                    } else {
                        BeatApp.getInstance().getPlayerService(new SyncPlayPlayingListener(this));
                    }
                    break;
                case paused:
                    BeatApp.getInstance().getPlayerService(new SyncPlayPauseListener(this));
                    if (!isListenerIn(SyncPlayService.State.paused)) {
                        reportState(SyncPlayService.State.paused);
                    }
                    break;
                default:
                    break;
            }
        }

        private boolean isListenerIn(SyncPlayService.State... states) {
            String current = currentListener.getState();
            for (SyncPlayService.State s : states) {
                if (s.toString().equals(current)) {
                    return true;
                }
            }
            return false;
        }

        /** Answers the host's cost check: a track the listener owns needs no point. */
        private void checkCost(String trackId) throws InterruptedException {
            AtomicBoolean needPoint = new AtomicBoolean(true);
            CountDownLatch waiter = new CountDownLatch(1);
            TrackResolver.create(activity).getTrackByTrackId(trackId, new SyncPlayCostCheckHandler(this, needPoint, waiter));
            waiter.await();
            currentListener.setTrackId(trackId);
            reportState(needPoint.get() ? SyncPlayService.State.check_cost_need : SyncPlayService.State.check_cost_pass);
        }

        /** Puts the host's track into the player (SyncPlayChangeTrackListener reports preparing) and waits for it. */
        private void changeTrack(SyncPlayChannel hostChannel) throws InterruptedException {
            SyncPlayContext syncPlayContext = new SyncPlayContext(channel.getId(), new ArrayList<String>(Collections.singletonList(hostChannel.getTrackId())), 0);
            CountDownLatch waiter = new CountDownLatch(1);
            BeatApp.getInstance().getPlayerService(new SyncPlayChangeTrackListener(this, syncPlayContext, hostChannel, waiter));
            waiter.await();
            loadedTrackId = hostChannel.getTrackId();
        }

        /** Sends the listener's state (with its track and position) to the channel. */
        void reportState(SyncPlayService.State state) {
            currentListener.setState(state.toString());
            BeatApp.getInstance().then(syncPlayService.updateState(channel, currentListener), new CompleteCallable<SyncPlayChannel>() {
                @Override
                public void onComplete(SyncPlayChannel result, Throwable e) {
                    if (e != null) {
                        Log.e(TAG, "updateState", e);
                    }
                }
            });
        }
    }
}
