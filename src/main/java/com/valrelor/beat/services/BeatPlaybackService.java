package com.valrelor.beat.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouter;
import android.util.Base64;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.audio.BeatMediaPlayer;
import com.valrelor.beat.audio.BeatVideoPlayer;
import com.valrelor.beat.audio.IMediaPlayer;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.helpers.AudioFocusHelper;
import com.valrelor.beat.helpers.MediaRouterHelper;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.FirstTrackResultHandler;
import com.valrelor.beat.services.impl.LocalBeatPlayerServiceImpl;
import com.valrelor.beat.services.impl.LocalPlayableTrack;
import com.valrelor.beat.services.impl.RadioStreamPlayable;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.CoverImageLoader;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The playback service. It plays the current play context's playables one after another through
 * BeatMediaPlayer (or BeatVideoPlayer for show-channel video streams), keeps the play state, the
 * queue position and the repeat mode, and tells the screens about changes through
 * Events.PlayerServiceIntent and sticky broadcasts (com.valrelor.beat.metachanged, ...). Clients
 * reach it as IBeatPlayerService through LocalBeatPlayerServiceImpl.
 */
public class BeatPlaybackService extends Service implements MusicFocusable {
    private static final String TAG = "beat.player";
    private static final String STATE_PREF = "player.state";
    /** Consecutive failed playables after which playback stops instead of trying the next. */
    private static final int MAX_NEXT_RETRY = 5;

    public enum PlaybackState { PLAYING, PAUSED, STOPPED }

    public volatile PlaybackState playerState = PlaybackState.STOPPED;
    public IBeatPlayContext playContext;
    public IBeatPlayable currentPlayable;
    public IMediaPlayer mediaPlayer;
    public volatile boolean playerPrepared;
    public RepeatMode repeatMode = RepeatMode.NONE;
    public UserContent authUser;
    public NetworkSession beatSession;
    public final Map<String, String> mediaPlayerHeader = new HashMap<String, String>();
    public CalculatePlayTimeHandler calculatePlayTimeHandler;

    // Cast route
    GoogleApiClient castApiClient;
    String castSessionId;
    RemoteMediaPlayer remoteMediaPlayer;
    boolean remotePlay;

    private IBinder binder;
    private Handler mainHandler;
    private ExecutorService playExecutor;
    private AudioDataSource audioDataSource;
    private PlaybackNotifications notifications;
    private AudioFocusHelper audioFocusHelper;
    private RemoteControlClient remoteControlClient;
    private ComponentName mediaButtonReceiver;
    /** Start playing once the prepared player reports onPrepared. */
    private volatile boolean startWhenPrepared;
    /** Playback was paused because audio focus was lost for a while. */
    private boolean pausedByFocusLoss;
    /** Counts play requests; a player is started only for the latest one. */
    private volatile int playRequestSerial;
    /** Playables that failed one after another; reset when one gets prepared. */
    private volatile int failedInRow;

    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleCommand(intent);
        }
    };

    private final IMediaPlayer.Listener playerListener = new PlayerListener();

    /*
     * Played time and skips, shared with the ad and credit requests.
     */

    /** Seconds played in total (PlayerServiceHelper.accPlayedTime adds to it). */
    public static int getPlayedTime() {
        return BeatApp.getInstance().getSharedPreferences("player", Context.MODE_PRIVATE).getInt("cum_played_time", 0);
    }

    /** Seconds played today; 0 when nothing was played yet on this day. */
    public static int getTodayPlayedTime() {
        SharedPreferences preferences = BeatApp.getInstance().getSharedPreferences("player", Context.MODE_PRIVATE);
        if (preferences.getInt("today", -1) != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            return 0;
        }
        return preferences.getInt("today_played_time", 0);
    }

    /** Radio tracks skipped by the user. */
    public static int getSkipCount() {
        return BeatPreference.getRadioSkipCount();
    }

    private static void countRadioSkip() {
        countUp("radio_skip_time", 0);
    }

    /** Adds one to an int preference, starting from initial when it was never set. */
    private static void countUp(String key, int initial) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        preferences.edit().putInt(key, Math.max(preferences.getInt(key, initial), 0) + 1).apply();
    }

    /*
     * Service life cycle.
     */

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        playExecutor = Executors.newSingleThreadExecutor();
        audioDataSource = new AudioDataSource(this);
        audioDataSource.headers = mediaPlayerHeader;
        notifications = new PlaybackNotifications(this, mainHandler);
        calculatePlayTimeHandler = new CalculatePlayTimeHandler(this);
        audioFocusHelper = new AudioFocusHelper(this, this);
        beatSession = BeatApp.getSession(this);
        if (beatSession != null && beatSession.token != null) {
            mediaPlayerHeader.put("Authorization", String.format("Bearer %s", beatSession.token));
        }
        RepeatMode savedMode = RepeatMode.asCode(getSharedPreferences("hprmode.pref", Context.MODE_MULTI_PROCESS)
                .getInt("prmode", RepeatMode.NONE.code));
        repeatMode = savedMode == null ? RepeatMode.NONE : savedMode;

        IntentFilter filter = new IntentFilter();
        for (String command : new String[]{"togglepause", "play", "pause", "stop", "next", "previous", "seek",
                "togglekeep", "closenoti"}) {
            filter.addAction("com.valrelor.beat.playservicecmd." + command);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // only the app's own broadcasts (notification buttons)
            registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(commandReceiver, filter);
        }
        setUpRemoteControl();

        loadPlayContext();
        loadRecentPlayable();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (binder == null) {
            binder = LocalBeatPlayerServiceImpl.createBinder(this);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        try {
            unregisterReceiver(commandReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        AudioManager audioManager = audioFocusHelper.audioManager;
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusHelper);
            if (remoteControlClient != null) {
                audioManager.unregisterRemoteControlClient(remoteControlClient);
            }
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        }
        calculatePlayTimeHandler.removeCallbacksAndMessages(null);
        playExecutor.shutdownNow();
        super.onDestroy();
    }

    private IBeatPlayerService playerService() {
        return ((LocalBeatPlayerServiceImpl.LocalBinder) onBind(null)).impl;
    }

    /** Commands from the notification, media buttons and screens (com.valrelor.beat.playservicecmd.*). */
    final void handleCommand(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (action.endsWith(".togglepause")) {
            if (isPlaying()) {
                pause();
            } else {
                play();
            }
        } else if (action.endsWith(".play")) {
            play();
        } else if (action.endsWith(".pause")) {
            pause();
        } else if (action.endsWith(".stop")) {
            stop();
        } else if (action.endsWith(".next")) {
            if (playContext == null || playContext.isNextAllowed(playerService(), true)) {
                next(false);
            }
        } else if (action.endsWith(".previous")) {
            prev(false);
        } else if (action.endsWith(".seek")) {
            int delta = intent.getIntExtra("play_service_seek_n_key", 0);
            if (mediaPlayer != null && playerPrepared && mediaPlayer.isSeekable()) {
                long target = Math.max(0, Math.min(getDuration(), getPosition() + delta));
                mediaPlayer.seekTo((int) target);
            }
        } else if (action.endsWith(".togglekeep")) {
            final String trackId = intent.getStringExtra("trackId");
            if (trackId != null) {
                TrackResolver.i(this).toggleStarTrack(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        notifications.update();
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "togglekeep " + trackId, e);
                    }
                });
            }
        } else if (action.endsWith(".closenoti")) {
            stop(true);
        }
    }

    /*
     * Player control.
     */

    public final boolean isPlaying() {
        return playerState == PlaybackState.PLAYING;
    }

    public final boolean isPreviewMode() {
        return mediaPlayer != null && mediaPlayer.isPreviewMode();
    }

    /** Loads the current playable into a player without starting it. */
    public final void requestPrepare() {
        if (playContext == null || playerPrepared) {
            return;
        }
        getCurrentPlayable(new QueueItemCallback(false));
    }

    public final void play() {
        if (playContext == null) {
            Log.w(TAG, "play() without a play context");
            return;
        }
        if (mediaPlayer != null && playerPrepared) {
            if (!requestAudioFocus()) {
                return;
            }
            mediaPlayer.start();
            setState(PlaybackState.PLAYING);
            return;
        }
        if (mediaPlayer != null) {
            // Still preparing: start as soon as it is ready.
            startWhenPrepared = true;
            notifyChange("com.valrelor.beat.preparechanged");
            return;
        }
        playContext.onPlayerReceivePlayRequestFromDirty();
        getCurrentPlayable(new QueueItemCallback(true));
    }

    public final void pause() {
        startWhenPrepared = false;
        if (mediaPlayer != null && playerPrepared && playerState == PlaybackState.PLAYING) {
            mediaPlayer.pause();
            if (playContext != null) {
                playContext.onPlayerPause();
            }
            setState(PlaybackState.PAUSED);
        }
    }

    public final void stop() {
        stop(false);
    }

    /**
     * Stops and releases the player. With force the service also leaves the foreground and
     * stops itself.
     */
    public final void stop(boolean force) {
        startWhenPrepared = false;
        playRequestSerial++;
        if (playContext != null && currentPlayable != null && playerState != PlaybackState.STOPPED) {
            playContext.logStop(currentPlayable, false);
        }
        releaseMediaPlayer();
        if (playContext != null) {
            playContext.onPlayerStop();
        }
        audioFocusHelper.audioManager.abandonAudioFocus(audioFocusHelper);
        setState(PlaybackState.STOPPED);
        stopForeground(true);
        if (force) {
            notifyChange("com.valrelor.beat.stopself");
            stopSelf();
        }
    }

    /** Skips to the next playable; fromCompletion is set when the current one played out. */
    public final void next(boolean fromCompletion) {
        if (playContext == null) {
            return;
        }
        if (!fromCompletion && !playContext.isSupportNext()) {
            return;
        }
        nextAnyway(fromCompletion);
    }

    public final void nextAnyway() {
        nextAnyway(false);
    }

    private void nextAnyway(boolean fromCompletion) {
        if (playContext == null) {
            return;
        }
        IBeatPlayable playable = currentPlayable;
        int seconds = (int) (getPosition() / 1000);
        if (playable != null) {
            if (fromCompletion) {
                playContext.logStop(playable, true);
            } else {
                playContext.logSkip(playable, seconds);
                if (playContext instanceof RadioPlayContext) {
                    countRadioSkip();
                }
            }
            Intent intent = new Intent("com.valrelor.beat.event.onnext");
            intent.putExtra("current_seconds", seconds);
            intent.putExtra("duration", (int) (getDuration() / 1000));
            intent.putExtra("skip", !fromCompletion);
            intent.putExtra("current_playable", playable);
            sendPlayerIntent(intent, false);
        }
        playNext(false, 0);
    }

    /**
     * Fetches and plays the next playable. nextCount counts the playables that failed in a row;
     * past MAX_NEXT_RETRY playback stops.
     */
    private void playNext(boolean afterError, final int nextCount) {
        if (playContext == null) {
            return;
        }
        if (nextCount > MAX_NEXT_RETRY) {
            Log.w(TAG, "too many failed playables, stopping");
            stop(false);
            return;
        }
        if (afterError) {
            failedInRow = nextCount;
        }
        final IBeatPlayContext context = playContext;
        context.getNextPlayable(new IBeatPlayContext.PlayableResultCallback() {
            @Override
            public void onResult(IBeatPlayable playable) {
                if (context != playContext) {
                    return;
                }
                if (playable == null) {
                    onQueueEnds();
                } else {
                    playQueueItem(playable, true);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "getNextPlayable", throwable);
                mainHandler.postDelayed(new PlayNextRunnable(BeatPlaybackService.this, nextCount + 1), 1000);
            }
        });
    }

    /** Goes back to the start of the track, or to the previous one within its first 3 seconds. */
    public final void prev(boolean forcePreviousTrack) {
        if (playContext == null) {
            return;
        }
        if (!forcePreviousTrack && mediaPlayer != null && playerPrepared && getPosition() > 3000
                && mediaPlayer.isSeekable()) {
            mediaPlayer.seekTo(0);
            return;
        }
        final IBeatPlayable playable = currentPlayable;
        playContext.getPreviousPlayable(new IBeatPlayContext.PlayableResultCallback() {
            @Override
            public void onResult(IBeatPlayable previous) {
                if (previous != null) {
                    if (playable != null) {
                        playContext.logSkip(playable, (int) (getPosition() / 1000));
                    }
                    playQueueItem(previous, true);
                } else if (mediaPlayer != null && playerPrepared && mediaPlayer.isSeekable()) {
                    mediaPlayer.seekTo(0);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "getPreviousPlayable", throwable);
            }
        });
    }

    /** The context has no next playable: repeat it, or stop on its last playable. */
    private void onQueueEnds() {
        if (repeatMode == RepeatMode.CONTEXT && playContext != null) {
            playContext.reset();
            playContext.setStartsWith(0);
            playNext(false, 0);
            return;
        }
        stop(false);
        if (playContext != null) {
            playContext.getCurrentPlayable(new QueueEndPlayableCallback(this));
        }
    }

    /** Shows the given playable as the stopped current one and tells the screens the queue ended. */
    private void showQueueEnd(IBeatPlayable playable, int position) {
        if (playable != null) {
            currentPlayable = playable;
            savePlayState();
        }
        Intent intent = new Intent("com.valrelor.beat.queueend");
        intent.putExtra("playContext", playContext);
        intent.putExtra("playable", playable);
        intent.putExtra("position", (long) position);
        sendPlayerIntent(intent, false);
        notifyChange("com.valrelor.beat.metachanged");
    }

    /** Replays the current playable, e.g. after the cast route changed. */
    private void restartCurrent(final boolean play) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (currentPlayable != null && (play || playerState != PlaybackState.STOPPED)) {
                    playQueueItem(currentPlayable, true);
                }
            }
        });
    }

    /**
     * Makes playable the current one and starts loading it; playback starts when it is prepared
     * if play is set.
     */
    final void playQueueItem(IBeatPlayable playable, boolean play) {
        if (playable == null) {
            return;
        }
        releaseMediaPlayer();
        currentPlayable = playable;
        startWhenPrepared = play;
        savePlayState();
        notifyChange("com.valrelor.beat.metachanged");
        notifyChange("com.valrelor.beat.preparechanged");
        updateRemoteControl(playable);
        notifications.onCreating.set(true);
        notifications.currentPlayable = playable;
        notifications.executor.execute(new NotificationShowTask(notifications, playable,
                PlaybackNotifications.CreationReason.NATURAL));
        playExecutor.execute(new PlayQueueItemRunnable(this, playable, ++playRequestSerial));
    }

    /** Runs on the main thread once the data source of playable is known. */
    private void startMediaPlayer(IBeatPlayable playable, String dataSource, boolean withHeaders, int serial) {
        if (serial != playRequestSerial || playable != currentPlayable) {
            return; // stopped, or another playable was chosen meanwhile
        }
        IMediaPlayer player = createMediaPlayer(playable);
        try {
            player.create();
            player.setListener(playerListener);
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(this, dataSource, withHeaders ? new HashMap<String, String>(mediaPlayerHeader) : null);
            player.setTrackId(playable.getTrackId());
            if (repeatMode != RepeatMode.SINGLE && !(playable instanceof RadioStreamPlayable && ((RadioStreamPlayable) playable).isAd())) {
                player.setSmoothShutdownWith(playContext);
            }
            mediaPlayer = player;
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "prepare " + playable, e);
            mediaPlayer = null;
            player.setListener(null);
            player.release();
            mainHandler.postDelayed(new PlayNextRunnable(this, failedInRow + 1), 1000);
        }
    }

    private IMediaPlayer createMediaPlayer(IBeatPlayable playable) {
        if (playable instanceof RadioStreamPlayable) {
            Object stream = ((RadioStreamPlayable) playable).radioStream;
            if (stream instanceof RadioStream && ((RadioStream) stream).getVideoId() != null) {
                return new BeatVideoPlayer((RadioStream) stream);
            }
        }
        return new BeatMediaPlayer(playable);
    }

    private void releaseMediaPlayer() {
        IMediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        playerPrepared = false;
        if (player != null) {
            player.setListener(null);
            player.release();
        }
    }

    public final long getDuration() {
        if (mediaPlayer != null && playerPrepared && mediaPlayer.getDuration() > 0) {
            return mediaPlayer.getDuration();
        }
        return currentPlayable == null ? 0 : Math.max(0, currentPlayable.getDuration());
    }

    public final long getPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    private void setState(PlaybackState state) {
        PlaybackState oldState = playerState;
        playerState = state;
        notifyChange("com.valrelor.beat.playstatechanged");
        if (remoteControlClient != null) {
            remoteControlClient.setPlaybackState(state == PlaybackState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING
                    : state == PlaybackState.PAUSED ? RemoteControlClient.PLAYSTATE_PAUSED
                    : RemoteControlClient.PLAYSTATE_STOPPED);
        }
        if (state == PlaybackState.PLAYING && oldState == PlaybackState.STOPPED && currentPlayable != null) {
            // Coming out of stop the notification is built anew and made foreground.
            notifications.onCreating.set(true);
            notifications.executor.execute(new NotificationShowTask(notifications, currentPlayable,
                    PlaybackNotifications.CreationReason.NATURAL));
        } else if (state != PlaybackState.STOPPED) {
            notifications.update();
        }
    }

    /*
     * Play context and state.
     */

    /** Hands the current playable to callback, asking the context when there is none yet. */
    public final void getCurrentPlayable(IBeatPlayContext.PlayableResultCallback callback) {
        if (currentPlayable != null) {
            callback.onResult(currentPlayable);
        } else if (playContext != null) {
            playContext.getCurrentPlayable(callback);
        } else {
            callback.onResult(null);
        }
    }

    public final void setPlayContext(IBeatPlayContext context) {
        if (playContext != null && currentPlayable != null && playerState != PlaybackState.STOPPED) {
            playContext.logStop(currentPlayable, false);
            playContext.onPlayerStop();
        }
        releaseMediaPlayer();
        playRequestSerial++;
        playContext = context;
        currentPlayable = null;
        if (playerState != PlaybackState.STOPPED) {
            setState(PlaybackState.STOPPED);
        }
        savePlayContext();
        savePlayState();
        notifyChange("com.valrelor.beat.metachanged");
    }

    public final void clearContext() {
        stop(false);
        playContext = null;
        currentPlayable = null;
        getSharedPreferences(STATE_PREF, Context.MODE_PRIVATE).edit().clear().apply();
        notifyChange("com.valrelor.beat.metachanged");
    }

    public final void savePlayContext() {
        writeParcelable("context", playContext);
    }

    /** Saves the current playable, so it can be shown again after a restart. */
    private void savePlayState() {
        writeParcelable("playable", currentPlayable);
    }

    public final void loadPlayContext() {
        Parcelable context = readParcelable("context");
        if (context instanceof IBeatPlayContext) {
            playContext = (IBeatPlayContext) context;
        }
    }

    public final void loadRecentPlayable() {
        Parcelable playable = readParcelable("playable");
        if (playable instanceof IBeatPlayable) {
            currentPlayable = (IBeatPlayable) playable;
        }
    }

    private void writeParcelable(String key, Parcelable value) {
        SharedPreferences.Editor editor = getSharedPreferences(STATE_PREF, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            Parcel parcel = Parcel.obtain();
            try {
                parcel.writeParcelable(value, 0);
                editor.putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot save " + key, e);
                editor.remove(key);
            } finally {
                parcel.recycle();
            }
        }
        editor.apply();
    }

    private Parcelable readParcelable(String key) {
        String saved = getSharedPreferences(STATE_PREF, Context.MODE_PRIVATE).getString(key, null);
        if (saved == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return parcel.readParcelable(getClassLoader());
        } catch (RuntimeException e) {
            Log.w(TAG, "cannot restore " + key, e);
            return null;
        } finally {
            parcel.recycle();
        }
    }

    public final void updateStarredStatus(String trackId, boolean starred) {
        if (currentPlayable != null && trackId != null && trackId.equals(currentPlayable.getTrackId())) {
            notifications.update();
            notifyChange("com.valrelor.beat.metachanged");
        }
    }

    /** Builds the notification for the current playable. */
    public final void prepareNotification() {
        if (playContext == null) {
            return;
        }
        notifications.onCreating.set(true);
        notifications.executor.execute(new NotificationCreateTask(notifications));
    }

    /**
     * Switches between the cast route (route extras in mediaInfo) and local play. Back on local
     * play, the current playable restarts after a short pause.
     */
    public final void setRemotePlay(boolean isRemote, Bundle mediaInfo) {
        if (isRemote == remotePlay) {
            return;
        }
        remotePlay = isRemote;
        new StringBuilder("setRemotePlay:: ").append(isRemote).append(" ").append(mediaInfo);
        if (isRemote) {
            remoteMediaPlayer = new RemoteMediaPlayer();
            castApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Cast.API, Cast.CastOptions.builder(CastDevice.getFromBundle(mediaInfo), new Cast.Listener()).build())
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            // no receiver reached: back on the default route, playback stays on the device
                            Log.w(TAG, "castApi onConnectionFailed:: " + result);
                            remotePlay = false;
                            remoteMediaPlayer = null;
                            MediaRouterHelper.mediaInfo = null;
                            MediaRouter router = MediaRouter.getInstance(BeatPlaybackService.this);
                            router.selectRoute(router.getDefaultRoute());
                        }
                    })
                    .build();
            if (castApiClient != null) {
                castApiClient.registerConnectionCallbacks(new CastConnectionCallbacks(this));
                castApiClient.connect();
            }
        } else {
            if (castApiClient != null) {
                castApiClient.disconnect();
            }
            castSessionId = null;
            remoteMediaPlayer = null;
            if (isPlaying()) {
                new Thread(new LocalPlaybackRestartRunnable(this)).start();
            }
        }
    }

    /**
     * Sends a player state change to the screens: as an EventBus event for this process and as a
     * sticky broadcast for receivers such as the sync-play host.
     */
    public final void notifyChange(String what) {
        Intent intent = new Intent(what);
        intent.putExtra("duration", getDuration());
        intent.putExtra("position", getPosition());
        intent.putExtra("playing", isPlaying());
        intent.putExtra("request", startWhenPrepared);
        if (currentPlayable != null) {
            intent.putExtra("playableId", currentPlayable.getTrackId());
        }
        sendPlayerIntent(intent, true);
        if ("com.valrelor.beat.metachanged".equals(what) && playContext != null) {
            notifications.update();
        }
    }

    private void sendPlayerIntent(Intent intent, boolean sticky) {
        if (sticky) {
            EventBus.getDefault().postSticky(new Events.PlayerServiceIntent(intent));
            sendStickyBroadcast(intent);
        } else {
            EventBus.getDefault().post(new Events.PlayerServiceIntent(intent));
            sendBroadcast(intent);
        }
    }

    /*
     * Audio focus and remote control (lock screen, media buttons).
     */

    private boolean requestAudioFocus() {
        return audioFocusHelper.audioManager.requestAudioFocus(audioFocusHelper, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onGainedAudioFocus() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
        if (pausedByFocusLoss) {
            pausedByFocusLoss = false;
            play();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        if (mediaPlayer == null) {
            return;
        }
        if (canDuck) {
            mediaPlayer.setVolume(0.1f, 0.1f);
        } else if (isPlaying()) {
            pausedByFocusLoss = true;
            pause();
        }
    }

    private void setUpRemoteControl() {
        AudioManager audioManager = audioFocusHelper.audioManager;
        if (audioManager == null) {
            return;
        }
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        remoteControlClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                PendingIntent.FLAG_IMMUTABLE));
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
        audioManager.registerRemoteControlClient(remoteControlClient);
    }

    private void updateRemoteControl(IBeatPlayable playable) {
        if (remoteControlClient == null) {
            return;
        }
        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);
        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playable.getTitle());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playable.getArtist());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, playable.getAlbum());
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, playable.getDuration());
        CoverImageLoader.displayImage(playable, 512, 512, mainHandler, new RemoteControlCoverListener(this, editor));
    }

    /*
     * Accessors for QueueEndPlayableCallback, PlayNextRunnable and LocalPlaybackRestartRunnable.
     */

    static void callShowQueueEnd(BeatPlaybackService service, IBeatPlayable playable, int position) {
        service.showQueueEnd(playable, position);
    }

    static void callPlayNext(BeatPlaybackService service, boolean afterError, int nextCount) {
        service.playNext(afterError, nextCount);
    }

    static void callRestartCurrent(BeatPlaybackService service, boolean play) {
        service.restartCurrent(play);
    }

    /** Hands the playable that the context returns to playQueueItem. */
    private final class QueueItemCallback implements IBeatPlayContext.PlayableResultCallback {
        private final boolean play;

        QueueItemCallback(boolean play) {
            this.play = play;
        }

        @Override
        public void onResult(IBeatPlayable playable) {
            if (playable == null) {
                onQueueEnds();
            } else {
                playQueueItem(playable, play);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            Log.e(TAG, "getCurrentPlayable", throwable);
            mainHandler.postDelayed(new PlayNextRunnable(BeatPlaybackService.this, failedInRow + 1), 1000);
        }
    }

    /**
     * While this device hosts the playing mix, SyncPlayHostService plays each prepared track once
     * its listeners are ready.
     */
    private boolean isHostWaitingForListeners() {
        IBeatPlayContext context = playContext;
        return context instanceof MixPlayContext
                && String.valueOf(context.getContextId()).equals(getSharedPreferences("syncplay", 0).getString("current_mix_id", null));
    }

    /** Player callbacks; the decoder calls them on its own thread, so work moves to the main thread. */
    private final class PlayerListener implements IMediaPlayer.Listener {
        @Override
        public void onPrepared() {
            if ((!startWhenPrepared || isHostWaitingForListeners()) && mediaPlayer != null) {
                mediaPlayer.pause();
            }
            mainHandler.post(new PlayerEvent(PlayerEvent.PREPARED, 0));
        }

        @Override
        public void onFirstSound(IMediaPlayer player) {
            IBeatPlayContext context = playContext;
            if (context != null) {
                context.onFirstSound(player);
                context.logFirstSound(currentPlayable);
            }
        }

        @Override
        public void onPositionPassed(IMediaPlayer player, int secondsPassed) {
            mainHandler.post(new PlayerEvent(PlayerEvent.POSITION_PASSED, secondsPassed));
        }

        @Override
        public void onSeekComplete(IMediaPlayer player) {
            mainHandler.post(new PlayerEvent(PlayerEvent.SEEK_COMPLETE, 0));
        }

        @Override
        public boolean onError(IMediaPlayer player, int what, int extra) {
            Log.e(TAG, "player error what=" + what + " extra=" + extra);
            mainHandler.post(new PlayerEvent(PlayerEvent.ERROR, what));
            return true;
        }

        @Override
        public void onCompletion() {
            mainHandler.post(new PlayerEvent(PlayerEvent.COMPLETION, 0));
        }

        @Override
        public void onAlmostCompletion() {
            mainHandler.post(new PlayerEvent(PlayerEvent.ALMOST_COMPLETION, 0));
        }

        @Override
        public void on5SecPositionPassed() {
            mainHandler.post(new PlayerEvent(PlayerEvent.FIVE_SECONDS, 0));
        }
    }

    /** One player callback, handled on the main thread. */
    private final class PlayerEvent implements Runnable {
        static final int PREPARED = 1, POSITION_PASSED = 2, SEEK_COMPLETE = 3, ERROR = 4, COMPLETION = 5,
                ALMOST_COMPLETION = 6, FIVE_SECONDS = 7;
        private final int type;
        private final int value;
        private final IMediaPlayer player = mediaPlayer;

        PlayerEvent(int type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public void run() {
            if (player == null || player != mediaPlayer) {
                return; // from a player that was replaced meanwhile
            }
            IBeatPlayable playable = currentPlayable;
            switch (type) {
                case PREPARED:
                    playerPrepared = true;
                    failedInRow = 0;
                    if (startWhenPrepared && !isHostWaitingForListeners() && requestAudioFocus()) {
                        player.start();
                        if (playContext != null) {
                            playContext.logPlay(playable, mediaPlayerHeader.get("X-BEAT-MODE"));
                        }
                        if (playContext instanceof RadioPlayContext && player.isPreviewMode()) {
                            // preview plays since the last video ad (BeatPreference.getPlayPreviewCount)
                            countUp("preview_play_count", -1);
                        }
                        setState(PlaybackState.PLAYING);
                    } else {
                        setState(PlaybackState.PAUSED);
                    }
                    startWhenPrepared = false;
                    notifyChange("com.valrelor.beat.metachanged");
                    notifyChange("com.valrelor.beat.preparechanged");
                    break;
                case POSITION_PASSED:
                    if (playContext != null) {
                        playContext.logPositionPassed(playable, value);
                    }
                    Intent intent = new Intent("com.valrelor.beat.position.passed");
                    intent.putExtra("seconds", value);
                    intent.putExtra("trackId", playable == null ? null : playable.getTrackId());
                    sendPlayerIntent(intent, false);
                    break;
                case SEEK_COMPLETE:
                    notifyChange("com.valrelor.beat.metachanged");
                    break;
                case ERROR:
                    releaseMediaPlayer();
                    playNext(true, failedInRow + 1);
                    break;
                case FIVE_SECONDS:
                    if (playContext != null) {
                        playContext.on5SecPositionPassed(playable);
                    }
                    break;
                case ALMOST_COMPLETION:
                    // The old player fades out on its own (about 3 s) while the next playable
                    // loads, and is released after that.
                    player.setListener(null);
                    mediaPlayer = null;
                    playerPrepared = false;
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            player.release();
                        }
                    }, 4000);
                    onPlayableCompleted(playable, player.isPreviewMode());
                    break;
                case COMPLETION:
                    onPlayableCompleted(playable, player.isPreviewMode());
                    break;
            }
        }
    }

    private void onPlayableCompleted(IBeatPlayable playable, boolean preview) {
        if (playContext != null) {
            playContext.onCompletion(playable);
        }
        if (preview && playContext instanceof RadioPlayContext) {
            // A radio preview ran out: counted (BeatPreference.getPreviewStopCount) and the
            // screens offer the ad that lifts the preview limit.
            countUp("preview_stop_count", 0);
            EventBus.getDefault().post(new Events.RadioAdForecastEvent());
        }
        if (repeatMode == RepeatMode.SINGLE && playable != null) {
            if (playContext != null) {
                playContext.logStop(playable, true);
            }
            playQueueItem(playable, true);
        } else {
            next(true);
        }
    }

    /**
     * Resolves the data source of one playable off the main thread (it may wait for the network
     * or the point balance), then starts a player for it on the main thread.
     */
    static final class PlayQueueItemRunnable implements Runnable {
        final BeatPlaybackService playbackService;
        private final IBeatPlayable playable;
        private final int serial;

        PlayQueueItemRunnable(BeatPlaybackService playbackService, IBeatPlayable playable, int serial) {
            this.playbackService = playbackService;
            this.playable = playable;
            this.serial = serial;
        }

        @Override
        public void run() {
            final BeatPlaybackService service = playbackService;
            if (serial != service.playRequestSerial) {
                return;
            }
            String source;
            try {
                source = service.audioDataSource.getPlayDataSource(playable, service.playContext);
            } catch (AudioDataSource.NextPlayableRequiredException e) {
                source = null;
                if (serial == service.playRequestSerial) {
                    service.mainHandler.post(new PlayNextRunnable(service, service.failedInRow + 1));
                }
            } catch (AudioDataSource.StopRequiredException e) {
                Log.w(TAG, "stop required: " + e.getMessage());
                source = null;
                service.mainHandler.post(new StopRunnable(service));
            } catch (Throwable e) {
                source = null;
                if (serial == service.playRequestSerial) {
                    service.mainHandler.postDelayed(new PlayNextRunnable(service, service.failedInRow + 1), 1000);
                }
            }
            if (source == null) {
                // failed (handled above), or handed over to the on-demand ad channel
                return;
            }
            service.mainHandler.post(new StartRunnable(service, playable, source, service.audioDataSource.needHeaders, serial));

            // A local file is matched to its catalogue track, whose id the player reports.
            if (playable instanceof LocalPlayableTrack) {
                TrackResolver resolver = TrackResolver.i(service);
                List<String> ids = new ArrayList<String>();
                ids.add(String.valueOf(playable.getPlayableId()));
                resolver.matchAndGetTracksByMediaIds(ids, 0,
                        new FirstTrackResultHandler(resolver, new LocalTrackMatchHandler(this)));
            }
        }
    }

    private static final class StartRunnable implements Runnable {
        private final BeatPlaybackService service;
        private final IBeatPlayable playable;
        private final String source;
        private final boolean withHeaders;
        private final int serial;

        StartRunnable(BeatPlaybackService service, IBeatPlayable playable, String source, boolean withHeaders, int serial) {
            this.service = service;
            this.playable = playable;
            this.source = source;
            this.withHeaders = withHeaders;
            this.serial = serial;
        }

        @Override
        public void run() {
            service.startMediaPlayer(playable, source, withHeaders, serial);
        }
    }

    private static final class StopRunnable implements Runnable {
        private final BeatPlaybackService service;

        StopRunnable(BeatPlaybackService service) {
            this.service = service;
        }

        @Override
        public void run() {
            service.stop(false);
        }
    }

    /**
     * Radio credits: on MSG_CHECK_CREDIT (credits were charged) the session's credit policy is
     * fetched; CreditPolicyCompleteCallable posts it and lifts the preview limit when credits remain.
     */
    public static final class CalculatePlayTimeHandler extends Handler {
        static final int MSG_CHECK_CREDIT = 10007;
        final BeatPlaybackService playbackService;

        CalculatePlayTimeHandler(BeatPlaybackService playbackService) {
            super(Looper.getMainLooper());
            this.playbackService = playbackService;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what != MSG_CHECK_CREDIT || !(playbackService.playContext instanceof RadioPlayContext)) {
                return;
            }
            RadioPlayContext context = (RadioPlayContext) playbackService.playContext;
            BeatApp.getInstance().then(new RadioService(playbackService).checkCreditPolicy(context.radioSessionId,
                    context.getChannelId()), new CreditPolicyCompleteCallable(this));
        }
    }
}
