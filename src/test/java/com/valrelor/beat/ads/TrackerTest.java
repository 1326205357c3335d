package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.appsflyer.AppsFlyerLib;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.helpers.apptracker.AppsflyerTrackingHelper;
import com.valrelor.beat.net.SignedIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The install tracker learns the signed-in user once the user's starred count is loaded, and
 * takes only the events it knows (its servers are not reached here).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void trackerTagsTheUserAndRefusesUnknownEvents() throws Exception {
        SignedIn.as("sora@example.com", "secret3");
        // a fresh process: the tracker singleton is made by the first screen after sign-in
        Field instance = AppsflyerTrackingHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppsflyerTrackingHelper tracker = AppsflyerTrackingHelper.getInstance();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "1003".equals(AppsFlyerLib.getProperty("AppUserId")); }
        }, 10000);
        assertEquals("1003", AppsFlyerLib.getProperty("AppUserId"));
        tracker.sendEventWithTime("user_register");
        try {
            tracker.sendEventWithTime("level_99");
            fail("an unknown event was tracked");
        } catch (IllegalStateException expected) {
        }
    }
}
