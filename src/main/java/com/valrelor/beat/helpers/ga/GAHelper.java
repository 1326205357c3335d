/*
 * Wraps one Google Analytics Tracker for the app and sends event and screen-view hits through it.
 * getInstance creates the single instance lazily. The constructor sets app version, client id and
 * screen resolution on the tracker, and the tracker then sends those with its later hits. Both
 * send methods set the screen name (&cd) on the shared tracker before sending, so that name also
 * stays for later hits. Static helpers build name_id labels for use as screen or label text.
 */
package com.valrelor.beat.helpers.ga;

import android.graphics.Point;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.internal.zzam;

public final class GAHelper {
    private static GAHelper instance;

    /**
     * synchronized, so concurrent first calls still build only one tracker.
     */
    public static synchronized GAHelper getInstance() {
        if (instance == null) {
            instance = new GAHelper();
        }

        return instance;
    }

    /*
     * Constants.
     */
    public static long NO_EVENT_VALUE = -15007L;
    /**
     * Passed as the interactive argument of sendEvent. Only NON_INTERACTIVE_EVENT marks a hit as
     * non-interaction, and any other int counts as interactive.
     */
    public static int INTERACTIVE_EVENT = 0;
    public static int NON_INTERACTIVE_EVENT = 1;

    /*
     * Fields.
     */
    private Tracker tracker;
    /**
     * sendScreenView updates this, and sendEvent leaves it unchanged.
     */
    public String lastScreenName;

    // private constructor for GAHelper instance
    private GAHelper() {
        // instantiate a GoogleAnalytics tracker for the application
        tracker = GoogleAnalytics.getInstance(BeatApp.getInstance()).newTracker(R.xml.ga_tracker);

        // set App version number
        tracker.set("&av", BeatApp.getInstance().getShortVersionString());

        // set client ID
        tracker.set("&cid", BeatApp.getInstance().getDeviceId_2());

        // set screen resolution
        Point p = ScreenUtil.getDisplaySize();
        if (p.x < 0 && p.y < 0) {
            tracker.zzbb("Invalid width or height. The values should be non-negative.");
        } else {
            // Sent as width x height, e.g. a 1080 by 1920 display gives "1080x1920".
            tracker.set("&sr", p.x + "x" + p.y);
        }

        // set logger level
        if (BeatApp.isDevBuild())
            GoogleAnalytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
    }

    /*
     * Public modules for submit events and screen views.
     */
    public void sendEvent(String currentScreen, GAValue.EVENT_CATEGORY category, String action, String label, long value, int interactive) {
        String eventCategory = category.value;

        // With a null or empty screen name, nothing is set on the tracker and no hit is sent.
        if (!TextUtils.isEmpty(currentScreen)) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            String eventAction = action;
            String eventLabel = label;

            eventBuilder.set("&ea", eventAction);
            eventBuilder.set("&ec", eventCategory);
            eventBuilder.set("&el", eventLabel);
            // &ni is the Measurement Protocol non-interaction flag. It is true only when
            // interactive equals NON_INTERACTIVE_EVENT.
            eventBuilder.set("&ni", zzam.zzJ((interactive == NON_INTERACTIVE_EVENT)));

            // the event value is only sent when one was given
            if (NO_EVENT_VALUE != value) {
                eventBuilder.set("&ev", Long.toString(value));
            }

            // screen name
            tracker.set("&cd", currentScreen);

            // send events
            tracker.send(eventBuilder.build());
        }
    }

    public void sendScreenView(String currentScreen) {
        lastScreenName = currentScreen;
        tracker.set("&cd", currentScreen);

        // The screen-view hit adds no fields of its own. Its screen name comes from the &cd value
        // just stored on the tracker.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /*
     * Helper methods for visits.
     *
     * Build "name_id" strings, with whitespace in the name replaced by underscores.
     */
    public static String getNameUnderBarIdString(String name, int id) {
        String idString = String.valueOf(id);
        // e.g. name "Top Hits" and id 7 give "Top_Hits_7", and a null or empty name gives "_7".
        return replaceWhiteSpace(name) + "_" + idString;
    }

    public static String getNameUnderBarIdString(String name, String id) {
        return replaceWhiteSpace(name) + "_" + id;
    }

    private static String replaceWhiteSpace(String target) {
        // Null or empty input gives an empty string instead of throwing.
        if (TextUtils.isEmpty(target)) return "";

        // Each whitespace character is replaced on its own, so "a  b" with two spaces becomes
        // "a__b".
        return target.replaceAll("\\s", "_");
    }
}
