package com.valrelor.beat.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.api.services.GoogleNowService;
import com.valrelor.beat.helpers.googlenow.GoogleNowServiceIntent;
import com.valrelor.beat.helpers.googlenow.NowAuthDailyReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * The daily trigger asks the auth service for a Google Now code. Play services' search auth
 * cannot be had here (its stand-in never connects), so the service ends without an upload; the upload
 * call itself is tested against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleNowTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static android.os.Bundle metaData(int version) {
        android.os.Bundle b = new android.os.Bundle();
        b.putInt("com.google.android.gms.version", version);
        return b;
    }

    /** Runs the service's onHandleIntent on a worker thread, as IntentService does. */
    private static void handleOnWorker(final Intent intent) throws Exception {
        final GoogleNowServiceIntent service = Robolectric.buildIntentService(GoogleNowServiceIntent.class, intent).create().get();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    handle.invoke(service, intent);
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        worker.start();
        worker.join(15000);
        assertFalse("the auth service hangs", worker.isAlive());
        if (failure[0] != null) {
            throw new AssertionError("the auth service failed", failure[0]);
        }
    }

    @Test
    public void dailyTriggerRunsTheAuthServiceAndCodesAreUploaded() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // the Play services version tag that the manifest merger adds from play-services-basement
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                = metaData(app.getResources().getInteger(com.valrelor.beat.R.integer.google_play_services_version));
        new NowAuthDailyReceiver().onReceive(app, new Intent());
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !GoogleNowServiceIntent.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull("the daily trigger started no auth service", started);
        // the auth request fails (no Play services) and nothing is sent; revoking without a code does nothing
        handleOnWorker(started);
        handleOnWorker(GoogleNowServiceIntent.revokeAuthCodeIntent(app));

        GoogleNowService service = new GoogleNowService(BeatApp.getInstance());
        assertTrue(service.upsertNowAuthCode("4/now-code").get(10, TimeUnit.SECONDS));
    }
}
