/*
 * Base for the app's activities: it fixes portrait orientation, closes the activity on logout or
 * exit broadcasts, routes volume keys to media routing and tracks foreground state. onResume and
 * onPause publish foreground and background events on EventBus, update the recently shown screen
 * and resume or pause image loading. onStart installs a one-time keyboard visibility detector and
 * increments a shared activity counter; onStop decrements it and, once it reaches zero,
 * reschedules delayed cache messages. Login results restart the app from the splash screen,
 * adult-verification results go to the pending dialog, and every startActivity call passes through
 * ScreenObserver first.
 */
package com.valrelor.beat.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.appsflyer.AppsFlyerLib;
import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.MediaRouterHelper;
import com.valrelor.beat.helpers.apptracker.AppsflyerTrackingHelper;
import com.valrelor.beat.helpers.apptracker.GDNTrackingHelper;
import com.valrelor.beat.helpers.apptracker.MobileAppTrackerHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.db.BeatDatabase;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.igaworks.IgawCommon;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

/**
 * 이중 구조의 Activity/Fragment 구조에서 액티비티에 해당하는 클래스
 */
public abstract class BeatActivity extends FragmentActivity {

    /**
     * Set by whoever opens the dialog; onActivityResult forwards request 19 to it once, then drops
     * the reference.
     */
    public AdultVerifyDialog adultVerifyDialog;
    /**
     * True between onResume and onPause.
     */
    public boolean showing = false;

    /**
     * Guards onStart so the global layout listener is added only once per activity, not again on
     * each restart.
     */
    private boolean keyboardObserverInstalled;

    public GAStateMachine gaState;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Whatever volumeControl returns decides whether the key is consumed; false lets the
        // system handle it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                return MediaRouterHelper.volumeControl(true);

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return MediaRouterHelper.volumeControl(false);

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valrelor.beat.ACTION_LOGOUT");
        filter.addAction("com.valrelor.beat.ACTION_EXIT");
        // Holds only a weak reference so the registered receiver does not keep a finished activity
        // alive; unregistered in onDestroy.
        escapeBroadcastReceiver = new EscapeBroadcastReceiver(this);
        registerReceiver(escapeBroadcastReceiver, filter);
        AppsflyerTrackingHelper.getInstance();
        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
    }

    private EscapeBroadcastReceiver escapeBroadcastReceiver;

    @Override
    protected void onDestroy() {
        // Null check covers a destroy that happens before registration in onCreate.
        if (escapeBroadcastReceiver != null) {
            unregisterReceiver(escapeBroadcastReceiver);
        }
        super.onDestroy();
    }

    public final void startSetupAccount() {
        Intent intent = new Intent(getApplicationContext(), EntranceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // request code 1: account setup / login
        startActivityForResult(intent, 1);
    }

    static final class EscapeBroadcastReceiver extends BroadcastReceiver {
        private final WeakReference<BeatActivity> ref;

        public EscapeBroadcastReceiver(BeatActivity activity) {
            this.ref = new WeakReference<BeatActivity>(activity);
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BeatActivity activity = ref.get();
            // Every live BeatActivity registers its own receiver, so one broadcast finishes them
            // all; logout also calls dropAll even when the activity has already been collected.
            if (action.equals("com.valrelor.beat.ACTION_LOGOUT")) {
                BeatDatabase.getInstance().dropAll();
                if (activity != null) {
                    activity.finish();
                }
            } else if (action.equals("com.valrelor.beat.ACTION_EXIT")) {
                if (activity != null) {
                    activity.finish();
                }
            } else {
                Log.w("BroadcastReceiver", String.format("BroadcastReceiver. Unknown action %s", action));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1 and 13: login requests, 19: adult verification
        if ((requestCode == 1 || requestCode == 13) && resultCode == Activity.RESULT_OK) {
            // After a successful login the push token is registered and the app restarts from the
            // splash screen, replacing this activity; the early return skips the super call.
            BeatApp.getInstance().registerPushToken();
            Intent startIntent = SplashActivity.start(BeatActivity.this);
            startActivity(startIntent);
            finish();
            return;
        } else if (requestCode == 19) {
            if (adultVerifyDialog != null) {
                adultVerifyDialog.onActivityResult(requestCode, resultCode, intent);
                // Cleared after forwarding so a later result with the same code is not sent to a
                // stale dialog.
                adultVerifyDialog = null;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showing = true;
        dispatchAppForegroundState(true);
        ScreenObserver.setRecentShownActivity(this);
        BeatApp.getInstance().checkUpdate(this);
        BeatApp.getInstance().startTracking(this);
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Records whether this pause sends the whole app to the background, before foreground
        // state is dispatched.
        BeatPreference.setWasAppBackground(BeatApp.isApplicationSentToBackground(this));
        showing = false;
        dispatchAppForegroundState(false);
        IgawCommon.endSession();
    }

    /**
     * Since one activity's onPause runs before the next one's onResume, switching between two
     * activities briefly posts a background event and then a foreground event.
     */
    private void dispatchAppForegroundState(boolean enable) {
        if (!enable) {
            ScreenObserver.setRecentShown(null, null);
            ScreenObserver.setRecentShownActivity(null);
            EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(this.getClass()));

            // run image loader pause
            ImageLoader.getInstance().pause();
        } else {
            ScreenObserver.setRecentShown(this.getClass(), this.getIntent());
            EventBus.getDefault().post(new Events.BeatBeginForegroundEvent(this.getClass()));

            // run image loader resume
            ImageLoader.getInstance().resume();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch through this activity is shown to ScreenObserver before the system sees it.
        ScreenObserver.filterStartActivity(this, intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        ScreenObserver.filterStartActivity(this, intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!keyboardObserverInstalled) {
            View contentFrameView = findViewById(android.R.id.content);
            if (contentFrameView == null) {
                Log.w("beat.activity", "findViewById(android.R.id.content) returns null: " + this.getClass().getName());
            } else {
                final View rootView = contentFrameView.getRootView();
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    // Listener state persists across layouts so show and hide are each posted once
                    // per transition.
                    private boolean keyboardShown = false;
                    private int keyboardHeightShown;
                    private Rect r = new Rect();

                    @Override
                    public void onGlobalLayout() {
                        rootView.getWindowVisibleDisplayFrame(r);
                        // Keyboard counts as shown when the visible frame is more than
                        // ScreenUtil.toPx(100) shorter than the root; e.g. with a 300 px
                        // threshold, root 1920 and visible 1100 give a gap of 820, which posts
                        // show and records 820.
                        if (rootView.getHeight() - r.height() > ScreenUtil.toPx(100) && !keyboardShown) {
                            keyboardShown = true;
                            keyboardHeightShown = rootView.getHeight() -  r.height();
                            EventBus.getDefault().post(new Events.VirtualKeyboardEvent().show());
                        } else if (keyboardShown && rootView.getHeight() - r.height() < ScreenUtil.toPx(100)) {
                            keyboardShown = false;
                            int keyboardHeightHidden = keyboardHeightShown - (rootView.getHeight() - r.height());
                            EventBus.getDefault().post(new Events.VirtualKeyboardEvent().hide(keyboardHeightHidden));
                        }
                    }
                });
                // Set only after attaching, so a missing content view makes the next onStart try
                // again.
                keyboardObserverInstalled = true;
            }
        }

        MobileAppTrackerHelper.getInstance().appOpen(this);
        GDNTrackingHelper.getInstance().appOpen(this);
        // Paired with the decrement in onStop, so the counter tracks started BeatActivities.
        CacheUtil.getInstance().increaseActivityCounter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BeatApp.getInstance().stopTracking(this);
        CacheUtil cacheUtil = CacheUtil.getInstance();
        cacheUtil.beatActivityCounter--;
        new StringBuilder("BeatActivity count : ").append(cacheUtil.beatActivityCounter);
        // No BeatActivity left: schedule the delayed cache clearing messages again
        if (cacheUtil.beatActivityCounter <= 0) {
            // For each key, any pending message is removed first so at most one delayed message
            // per key is outstanding, then re-sent after that level's timeout times 1000 ms, e.g.
            // 60 becomes 60000 ms.
            for (int messageKey : cacheUtil.messageKeys) {
                if (cacheUtil.hasMessages(messageKey)) {
                    cacheUtil.removeMessages(messageKey);
                }
                cacheUtil.sendMessageDelayed(Message.obtain(cacheUtil, messageKey),
                        cacheUtil.messageLevel.get(messageKey).timeout * 1000);
            }
        }
    }

    /**
     * Static shortcut to the application-wide then, attaching the callback to the task.
     */
    public static <T> Future<T> then(Future<T> task, CompleteCallable<T> callback) {
        return BeatApp.getInstance().then(task, callback);
    }

    public final boolean isShowing() {
        return showing;
    }
}
