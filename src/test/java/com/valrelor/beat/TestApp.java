package com.valrelor.beat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.activities.EventPopUpActivity;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.auth.LoginHelper;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.services.BeatPlaybackService;

import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.robolectric.Robolectric;

import stubs.server.ApiStandInServer;

/** Test support: the API stand-in server (one per test JVM) and waiting on the app's threads. */
public final class TestApp {
    private static int port = -1;

    private TestApp() {}

    /** Starts the stand-in server once and points the app's session setting at it. */
    public static synchronized void useStandInServer() throws Exception {
        if (port < 0) {
            port = ApiStandInServer.start(0);
        }
        System.setProperty("beat.api.host", "127.0.0.1:" + port);
        System.setProperty("beat.api.ssl", "false");
    }

    /** The first view under the view (itself included, depth first) that matches, or null. */
    public static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the last value. */
    public static <T> T waitFor(Callable<T> value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        T v = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(20);
        }
        return v;
    }

    /**
     * The next activity that the given one starts, or null when none within the time. The notice
     * pop-up, which a home screen starts whenever its ping answers, is passed over.
     */
    public static Intent nextActivity(final Activity activity, long millis) throws Exception {
        return waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                Intent next = shadowOf(activity).getNextStartedActivity();
                while (next != null && next.getComponent() != null
                        && EventPopUpActivity.class.getName().equals(next.getComponent().getClassName())) {
                    next = shadowOf(activity).getNextStartedActivity();
                }
                return next;
            }
        }, millis);
    }

    /** No one signed in, as in a new process (the session's holders are static and outlive a test). */
    public static void signOut() {
        SessionBuilder.defaultBuilder().authProvider = null;
        BeatApp.getSession(BeatApp.getInstance()).token = null;
        NetworkSession.setBlocked(false);
    }

    /**
     * Lets BeatApp's bind of BeatPlaybackService reach the real service, as Android does (the host
     * answers binds with no service by default). The bind made in BeatApp.onCreate lands first.
     */
    public static void bindPlayer() {
        BeatApp app = BeatApp.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        if (app.getPlayerServiceSync() == null) {
            BeatPlaybackService service = Robolectric.buildService(BeatPlaybackService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, BeatPlaybackService.class), service.onBind(new Intent(app, BeatPlaybackService.class)));
            app.getPlayerServiceSync();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the emulated phone an IMEI, from which BeatSecurity derives the device id sent at login. */
    public static void useDevice(String imei) {
        BeatApp app = BeatApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    /**
     * Signs a user in as SignUpActivity does: NetworkSession.authenticate, then LoginHelper's
     * completion handler stores the account and makes it the session's auth provider.
     */
    public static void signIn(String email, String password) throws Exception {
        final BeatApp app = BeatApp.getInstance();
        bindPlayer();
        if (((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId() == null) {
            useDevice("356938035643809");
        }
        NetworkSession session = SessionBuilder.defaultBuilder().with(app);
        final Object[] outcome = new Object[1];
        LoginHelper.LoginCallback callback = new LoginHelper.LoginCallback() {
            @Override public void onFail() { outcome[0] = "login refused"; }
            @Override public void signupRequired() { outcome[0] = "sign-up required"; }
            @Override public void suggestUnregistDevice(String loginType) { outcome[0] = "device limit"; }
            @Override public void onError(Throwable throwable) { outcome[0] = throwable; }
            @Override public void onSuccess() { outcome[0] = Boolean.TRUE; }
        };
        app.then(session.authenticate(email, password),
                new LoginHelper.LoginCallbackDelegator(email, callback, app, AccountManager.get(app), session));
        waitFor(new Callable<Object>() {
            @Override public Object call() { return outcome[0]; }
        }, 15000);
        if (outcome[0] != Boolean.TRUE) {
            throw new AssertionError("sign-in of " + email + " failed: " + outcome[0]);
        }
    }
}
