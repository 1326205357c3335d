package com.valrelor.beat.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.AdLogConsoleActivity;
import com.valrelor.beat.activities.FullScreenDaActivity;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.AdLogContent;
import com.valrelor.beat.provider.db.tables.AdLogTable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Placements ask the server for ads (the stand-in never fills), every pick and feedback is
 * reported and logged locally in dev builds, and the ad log console lists and filters that log.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPlacementTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void devBuildUser() throws Exception {
        BeatApp.getInstance().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        SignedIn.as("mina@example.com", "secret1");
    }

    private static List<String> logged() {
        Cursor c = AdLogTable.i().getDB(false).rawQuery("SELECT * FROM ad_log ORDER BY ad_log_id", null);
        List<String> rows = new ArrayList<>();
        for (AdLogContent log : AdLogTable.cursorToLogList(c)) {
            rows.add(log.getAdId() + "/" + log.getAdPlacementId() + "/" + log.getAdNetwork());
        }
        c.close();
        return rows;
    }

    @Test
    public void welcomeAdWithoutFillFinishesAndEveryCallIsLogged() throws Exception {
        final boolean[] finished = new boolean[1];
        FullScreenDisplayAdHelper.getInstance().init(FullScreenDisplayAdHelper.AD_TYPE.WELCOME, new FullScreenDisplayAdHelper.OnAdLoaded() {
            @Override public void onFinish() { finished[0] = true; }
        });
        assertTrue("the welcome ad never let the app go on", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return finished[0]; }
        }, 10000));
        assertTrue(logged().contains("-1/app_entrance/beat"));

        RadioService radio = new RadioService(BeatApp.getInstance());
        assertEquals(null, radio.checkAdNewPolicy("s1", "7", 10, 10, 0, false, "channel_entrance").get(10, TimeUnit.SECONDS));
        try {
            radio.checkAdNewPolicy("s1", "7", 10, 10, 0, false, "lobby_poster");
            fail("an unknown placement was asked for");
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(radio.feedbackAd("s1", "41", "whole_play").get(10, TimeUnit.SECONDS));
        assertTrue(radio.feedbackAd("s1", "42", "click").get(10, TimeUnit.SECONDS));
        assertTrue(logged().containsAll(java.util.Arrays.asList("-1/channel_entrance/beat", "41/feedback/beat", "42/feedback/beat")));
    }

    /** A welcome ad and an exit ad each show their image and a worded Close that closes them. */
    @Test
    public void fullScreenAdsShowTheirImageAndClose() throws Exception {
        ObjectMapper json = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        RadioAd ad = json.readValue("{\"_type\":\"radio_ad\",\"id\":\"77\",\"image_url\":\"http://"
                + System.getProperty("beat.api.host") + "/media/image/ad_77.png\"}", RadioAd.class);
        for (FullScreenDisplayAdHelper.AD_TYPE type : FullScreenDisplayAdHelper.AD_TYPE.values()) {
            final FullScreenDaActivity screen = Robolectric.buildActivity(FullScreenDaActivity.class,
                    FullScreenDaActivity.createWithRadioAd(BeatApp.getInstance(), ad, type)).setup().get();
            final ImageView image = (ImageView) screen.findViewById(R.id.activity_fullscreen_da_image_pannel);
            final TextView close = (TextView) screen.findViewById(type == FullScreenDisplayAdHelper.AD_TYPE.WELCOME
                    ? R.id.activity_fullscreen_da_header_welcome_type_close : R.id.activity_fullscreen_da_header_exit_type_close);
            assertTrue(type + " ad: no image or no Close", TestApp.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return image.getDrawable() != null && image.getHeight() > screen.getWindow().getDecorView().getHeight() / 2
                            && close.isShown() && close.getText().length() > 0;
                }
            }, 10000));
            close.performClick();
            assertTrue(type + " ad: Close leaves it open", screen.isFinishing());
        }
    }

    @Test
    public void adLogConsoleListsAndFilters() throws Exception {
        AdLogTable.getInstance().insert(new AdLogContent(41, "feedback", "beat", "play"));
        AdLogTable.getInstance().insert(new AdLogContent(1412, "feedback", "beat", "expose"));
        AdLogTable.getInstance().insert(new AdLogContent(555, "channel_entrance", "beat", "check_ad"));
        Activity console = Robolectric.buildActivity(AdLogConsoleActivity.class).setup().get();
        RecyclerView list = (RecyclerView) console.findViewById(R.id.activity_ad_log_console_ad_list_view);
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) console.findViewById(R.id.activity_ad_log_console_ad_id_input_tv)).setText("41");
        assertEquals(2, list.getAdapter().getItemCount());
        ((EditText) console.findViewById(R.id.activity_ad_log_console_ad_id_input_tv)).setText("");
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
