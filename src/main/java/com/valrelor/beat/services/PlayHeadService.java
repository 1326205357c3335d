package com.valrelor.beat.services;

import de.greenrobot.event.EventBus;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.activities.NowPlayingActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.impl.AbstractBeatPlayContext;
import com.valrelor.beat.services.impl.BeatApiServiceStub;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.playhead.PlayHeadWindow;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayHeadService extends Service {
    /**
     * Saved window settings, one entry per client package, keyed by the sender_id of bind intents;
     * created lazily in onUnbind or restoreHeadSetting.
     */
    private ArrayList<PlayheadClient> clients;

    /**
     * Read from the application instance when the class loads, so BeatApp must already exist
     * before this class is first used.
     */
    private static final int API_VERSION = BeatApp.getInstance().getVersionCode();

    /**
     * Created on the main looper in onCreate; both delayed runnables below are posted to it and
     * removed from it.
     */
    public Handler handler;

    public PlayHeadWindow playhead;
    /**
     * Records whether the window was showing when the keyboard came up, so hiding the keyboard
     * reattaches the window only in that case.
     */
    private boolean attachedBeforeKeyboardUp = false;
    /**
     * Starts true, so no background window is shown until a background event arrives.
     */
    private boolean isAppForeground = true;
    private boolean hideAwhile = false;
    private boolean isPlaying = false;
    private boolean onLockScreen = false;

    /**
     * Created in the constructor and returned to every bind, so all clients share one binder.
     */
    private final BeatApiServiceStub serviceBinder;
    /**
     * Created by isAuthenticated(), which onCreate calls before updateWindowAsCondition reads this
     * field; after that, authentication events update it.
     */
    private AtomicBoolean isAuthenticated;
    /**
     * True when the last background event was claimed by NowPlayingActivity; the next foreground
     * event passes it to updateWindowAsCondition and then clears it.
     */
    private boolean isNowPlayingClosed;

    public PlayHeadService() {
        serviceBinder = new BeatApiServiceStub(PlayHeadService.this);

    }



    @Override
    public IBinder onBind(Intent intent) {
        // Bind intents must carry extras; the sender_id names the client package whose saved
        // window settings are applied to the window.
        String senderId = intent.getExtras().getString("sender_id");
        restoreHeadSetting(senderId);
        return serviceBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        // Reached because onUnbind returns true; it applies the same per-client restore as a first
        // bind.
        super.onRebind(intent);
        String senderId = intent.getExtras().getString("sender_id");
        restoreHeadSetting(senderId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // On unbind, the client's current window state is saved into its entry, or into a new
        // entry, and the window is then reset to the defaults below.
        if (playhead != null) {
            String senderId = intent.getExtras().getString("sender_id");
            if (clients == null) {
                clients = new ArrayList<PlayheadClient>();
            }
            if (clients.size() == 0) {
                clients.add(playhead.backup(new PlayheadClient(senderId)));
            } else {
                // Runs one past the end. Reaching i == size means no entry matched, so the window
                // state is backed up into a new entry for this package.
                for(int i = 0; i <= clients.size(); i++) {
                    if (i == clients.size()) {
                        clients.add(playhead.backup(new PlayheadClient(senderId)));
                        break;
                    }
                    PlayheadClient client = clients.get(i);
                    if (client.PACKAGE_NAME.equals(senderId)) {
                        PlayheadClient modify = playhead.backup(client);
                        clients.set(i, modify);

                        break;
                    }
                }
            }

            // Resetting these stops the departing client's overrides, such as a narrower width or
            // forced visibility, from carrying over to the app's own background window.
            playhead.setIgnorePlanting(false);
            playhead.setHideOnPause(true);
            playhead.setHideable(true);
            playhead.setMovable(true);
            playhead.setWidthRatio(1.0F);
            playhead.setForceVisible(false);

            // Only in the background is the window reattached, small, or detached, as the
            // hide-outside preference decides.
            if (!isAppForeground) {
                if (!BeatPreference.isPlayheadHideOutside(this)) {
                    playhead.attachAs(PlayHeadWindow.MODE.PLAYHEAD_SMALL);
                } else {
                    playhead.detachFromWindow(0);
                }
            }
        }
        // Returning true makes the system call onRebind for later binds, so settings are restored
        // for those binds as well.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(Looper.getMainLooper());
        playhead = new PlayHeadWindow(this);
        playhead.setForeground(ScreenObserver.getRecentShown() != null);
        // Must run before updateWindowAsCondition, which reads the flag this call creates.
        isAuthenticated();
        updateWindowAsCondition(PlayHeadWindow.MODE.PLAYHEAD_SMALL, false);
        // Sticky registration delivers the latest sticky events at once, so the state flags catch
        // up with events posted before the service existed.
        EventBus.getDefault().registerSticky(this);
    }

    /**
     * Posted 5 seconds after a pause; it detaches only if playback is still paused, the app is in
     * the background and the window is set to hide on pause.
     */
    private Runnable removePlayheadOnPauseRunnable = new Runnable() {
        @Override
        public void run() {
            playhead.setPlaying(isPlaying);
            if (!isPlaying && !isAppForeground && playhead.hideOnPause) {
                playhead.detachFromWindow(0);
            }
        }
    };

    public void onEventMainThread(Events.PlayStateChangeEvent e) {
        isPlaying = e.isPlaying();

        // Cancelling first means a pause followed by play within 5 seconds never hides the window.
        handler.removeCallbacks(removePlayheadOnPauseRunnable);
        if (isPlaying) {
            playhead.setPlaying(true);
        } else {
            handler.postDelayed(removePlayheadOnPauseRunnable, 5000);
        }

        AbstractBeatPlayContext context = (AbstractBeatPlayContext) e.getPlayContext();
        playhead.setPlayContext(context);

        IBeatPlayable playable = context != null ? context.peekCurrentPlayable() : null;
        // With no current playable, the window is detached at once in the background; in the
        // foreground nothing further is changed.
        if (playable == null) {
            if (!isAppForeground) {
                playhead.detachFromWindow(0);
                return;
            }
        } else {
            playhead.setPlayable(playable);
        }

        if (!isAppForeground) {
            // In the background, the lock screen or paused playback detaches the window; otherwise
            // it attaches, using the "awhile" variant when hideAwhile is set.
            if (onLockScreen || !isPlaying) {
                playhead.detachFromWindow(0);
            } else {
                if (hideAwhile) {
                    playhead.attachToWindowAwhile();
                } else {
                    playhead.attachToWindow();
                }
            }
        }
    }

    public void onEventMainThread(Events.PlayHeadShowEvent e) {
        if (!isAppForeground) {
            playhead.attachToWindow();
        }
    }

    public void onEventMainThread(Events.PlayHeadHideEvent e) {
        playhead.detachFromWindow(0);
    }

    public void onEventMainThread(Events.PlayHeadHideAwhileEvent e) {
        hideAwhile = e.isHideAwhile();
    }

    public void onEventMainThread(Events.VirtualKeyboardEvent e) {
        if (e.isShow()) {
            // Saved before detaching, because after the detach isAttached would no longer tell
            // whether the window was showing.
            attachedBeforeKeyboardUp = playhead.isAttached();
            playhead.detachFromWindow(0);
        } else {
            if (attachedBeforeKeyboardUp) {
                // The window comes back in small mode only in the background, and only if the
                // preference allows it or the window is forced visible.
                if (!isAppForeground && (!BeatPreference.isPlayheadHideOutside(this) || playhead.forceVisible)) {
                    playhead.attachAs(PlayHeadWindow.MODE.PLAYHEAD_SMALL);
                }
                attachedBeforeKeyboardUp = false;
            }
        }
    }

    public void onEventMainThread(Events.LockScreenLauncherEvent e) {
        onLockScreen = e.isLaunched();
        if (onLockScreen) {
            playhead.detachFromWindow(true, 0);
        } else if (isPlaying) {
            updateWindowAsCondition(PlayHeadWindow.MODE.PLAYHEAD_SMALL, false);
        }
    }

    /**
     * Runs 500 ms after the app goes to the background; the "awhile" attach is used only when the
     * window is already attached and hideAwhile is set.
     */
    private Runnable openPlayheadOnBackgroundRunnable = new Runnable() {
        @Override
        public void run() {
            if (!onLockScreen && isPlaying) {
                if (playhead.isAttached() && hideAwhile) {
                    playhead.attachToWindowAwhile();
                } else {
                    playhead.attachToWindow();
                }
            } else {
                playhead.detachFromWindow(true, 0);
            }
        }
    };

    public void onEventMainThread(Events.BeatBeginBackgroundEvent e) {
        isNowPlayingClosed = e != null && e.getClaimed().equals(NowPlayingActivity.class);
        // Background events are ignored while ScreenObserver reports an activity launching, so the
        // foreground flag stays unchanged.
        if (ScreenObserver.isActivityLaunching()) {
            return;
        }
        isAppForeground = false;
        if (playhead != null) {
            playhead.setForeground(isAppForeground);
            if (!playhead.forceVisible && BeatPreference.isPlayheadHideOutside(this)) {
                playhead.detachFromWindow(true, 0);
            } else {
                // The delay lets a foreground event that follows quickly cancel this runnable
                // before the window appears.
                handler.postDelayed(openPlayheadOnBackgroundRunnable, 500);
            }
        }
    }

    public void onEventMainThread(Events.BeatBeginForegroundEvent e) {
        handler.removeCallbacks(openPlayheadOnBackgroundRunnable);

        // The flag is set true before the call below, so updateWindowAsCondition takes its detach
        // branch here.
        isAppForeground = true;
        playhead.setForeground(isAppForeground);
        playhead.setPlaying(isPlaying);
        updateWindowAsCondition(PlayHeadWindow.MODE.PLAYHEAD_SMALL, isNowPlayingClosed);
        isNowPlayingClosed = false;
    }

    public void onEventMainThread(Events.OnAuthenticatedEvent event) {
        // TextUtils.isEmpty treats both null and "" as empty, so a missing token counts as signed
        // out.
        isAuthenticated.set(!TextUtils.isEmpty(event.getAccessToken()));
    }

    /**
     * Shows the window only when the user is authenticated and the app is in the background; an
     * attached window switches mode through showAs, while a detached one is attached in that mode.
     */
    private void updateWindowAsCondition(int mode, boolean withAnimation) {
        if (isAuthenticated.get() && !isAppForeground) {
            if (playhead.isAttached()) {
                playhead.showAs(mode, withAnimation);
            } else {
                playhead.attachAs(mode);
            }
        } else {
            playhead.detachFromWindow(true, 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending runnables are removed so neither touches the window after the service is gone.
        handler.removeCallbacks(openPlayheadOnBackgroundRunnable);
        handler.removeCallbacks(removePlayheadOnPauseRunnable);
        playhead.detachFromWindow(0);
        EventBus.getDefault().unregister(this);
    }

    public static int getBeatVersion() {
        return API_VERSION;
    }

    /**
     * The blocking resolver query runs only on the first call; later calls return the cached flag,
     * which authentication events keep up to date.
     */
    public final boolean isAuthenticated() {
        if (isAuthenticated == null) {
            isAuthenticated = new AtomicBoolean(UserResolver.create(this).isAuthenticatedSync());
        }
        return isAuthenticated.get();
    }

    /**
     * Window settings saved for one client package. The defaults are forced visible, movable,
     * hideable, full width and position 0,0, with planting not ignored and hiding on pause.
     */
    public final class PlayheadClient {

        public boolean IGNORE_PLANTING = false;
        public boolean HIDE_ON_PAUSE = true;
        public String PACKAGE_NAME;
        public boolean FORCE_VISIBLE, MOVABLE, HIDEABLE;
        public float WIDTH_RATIO;
        public int X, Y;

        public PlayheadClient(String pakcage_name) {
            this.PACKAGE_NAME = pakcage_name;
            this.FORCE_VISIBLE = true;
            this.MOVABLE = true;
            this.HIDEABLE = true;
            this.WIDTH_RATIO = 1F;
            this.X = 0;
            this.Y = 0;
        }
    }

    private void restoreHeadSetting(String pakage_name) {
        // Nothing is applied for a null package name or before onCreate has created the window.
        if (pakage_name == null) return;

        if (playhead == null) {
            return;
        }

        // The first ever bind creates the list with a default entry for that package; later, a
        // package with no entry changes nothing.
        if (clients == null) {
            clients = new ArrayList<PlayheadClient>();
            PlayheadClient client = new PlayheadClient(pakage_name);
            clients.add(client);
        }

        for(PlayheadClient client : clients) {
            if (client.PACKAGE_NAME.equals(pakage_name)) {

                // These overrides are written to the stored entry as well as the window, so they
                // stay on the entry when it is applied again later.
                if (pakage_name.contains("mappy") || pakage_name.contains("mnsoft")) {
                    client.IGNORE_PLANTING = true;
                    client.HIDE_ON_PAUSE = false;
                    Log.e("beat.playhead", "MAPPY");
                }
                playhead.setIgnorePlanting(client.IGNORE_PLANTING);
                playhead.setHideOnPause(client.HIDE_ON_PAUSE);
                playhead.setForceVisible(client.FORCE_VISIBLE);
                playhead.setMovable(client.MOVABLE);
                playhead.setHideable(client.HIDEABLE);
                playhead.setWidthRatio(client.WIDTH_RATIO);
                playhead.setLocation(client.X, client.Y);
            }
        }
    }
}
