package com.valrelor.beat.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valrelor.beat.GCMIntentService;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.preference.BeatPreference;
import com.google.android.gcm.GCMBaseIntentService;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** GCM messages become notifications or actions for the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Application app;
    private NotificationManager notifications;

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void signIn() throws Exception {
        SignedIn.as("mina@example.com", "secret1");
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void push(String... keyValues) {
        Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
        for (int i = 0; i < keyValues.length; i += 2) {
            intent.putExtra(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private Notification awaitNotification(final int id, long millis) throws Exception {
        return TestApp.waitFor(new Callable<Notification>() {
            @Override public Notification call() { return shadowOf(notifications).getNotification(id); }
        }, millis);
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void plainAndHeartMessagesBecomeNotifications() throws Exception {
        push("message", "Hello from the server");
        assertEquals("Hello from the server", TestApp.waitFor(new Callable<String>() {
            @Override public String call() {
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    if ("Hello from the server".equals(text(n))) return text(n);
                }
                return null;
            }
        }, 10000));

        push("_type", "charge_heart", "source", "quest", "heart_count", "3");
        Notification heart = awaitNotification(135000 + "quest".hashCode(), 10000);
        assertNotNull("no notification for charged hearts", heart);
        assertEquals(app.getString(com.valrelor.beat.R.string.notification_charge_heart, 3), text(heart));
    }

    @Test
    public void syncPlayInviteNotifiesAndOpensTheJoinDialog() throws Exception {
        push("_type", "syncplay", "channel_id", "1002", "host_id", "1002", "host_name", "Joon",
                "mix_id", "77", "mix_name", "Night", "tracks_count", "3");
        Intent dialog = TestApp.waitFor(new Callable<Intent>() {
            @Override public Intent call() { return shadowOf(app).getNextStartedActivity(); }
        }, 10000);
        assertNotNull("the invite dialog was not opened", dialog);
        assertEquals("com.valrelor.beat.activities.NotiDialogActivity", dialog.getComponent().getClassName());
        assertEquals("1002", dialog.getStringExtra("channel_id"));
        assertEquals(1, dialog.getIntExtra("type", 0));

        Notification n = awaitNotification(10077, 10000);
        assertNotNull("no invite notification", n);
        Intent join = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.valrelor.beat.syncplay.JOIN", join.getAction());
        assertEquals("1002", join.getStringExtra("channelId"));
    }

    @Test
    public void followPushObeysTheSettingAndTheRecipient() throws Exception {
        BeatPreference.setPushNotificationSets(app, 0x1FF & ~16);
        push("_type", "someone_follows_you", "follower_id", "1002", "follower_name", "Joon");
        assertNull(awaitNotification(20000, 1500));

        BeatPreference.setPushNotificationSets(app, 0x1FF);
        push("_type", "someone_follows_you", "recipient", "9999", "follower_id", "1002", "follower_name", "Joon");
        assertNull(awaitNotification(20000, 1500));

        push("_type", "someone_follows_you", "recipient", "1001", "follower_id", "1002", "follower_name", "Joon");
        Notification n = awaitNotification(20000, 10000);
        assertNotNull("no follower notification", n);
        assertEquals(app.getString(com.valrelor.beat.R.string.notification_new_follower, "Joon"), text(n));

        // a follower the server does not know still gets the notification
        notifications.cancel(20000);
        push("_type", "someone_follows_you", "recipient", "1001", "follower_id", "777777", "follower_name", "Gone");
        n = awaitNotification(20000, 10000);
        assertNotNull("no notification for an unknown follower", n);
        assertEquals(app.getString(com.valrelor.beat.R.string.notification_new_follower, "Gone"), text(n));
    }
}
