package com.valrelor.beat.tabs;

import static com.valrelor.beat.social.Signed.app;
import static com.valrelor.beat.social.Signed.await;
import static com.valrelor.beat.social.Signed.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.HeartStationActivity;
import com.valrelor.beat.api.model.AppNotice;
import com.valrelor.beat.api.services.PromotionService;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.social.Signed;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Heart station without ad fill, the recent notice, the default profile picture. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void heartStationClosesWhenNoRewardCampaignIsServed() throws Exception {
        // the ad server stand-in has no fill: the screen asks for campaigns, then closes with its progress
        Signed.mina();
        Activity station = Robolectric.buildActivity(HeartStationActivity.class).setup().get();
        assertTrue("the screen stays without campaigns", TestApp.waitFor(station::isFinishing, 15000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recentNoticeAndDefaultPicture() throws Exception {
        Signed.mina();
        AppNotice notice = await(new PromotionService(app()).getRecentNotice());
        assertEquals("9001", notice.getId());
        assertEquals("Welcome", notice.getTitle());
        String url = result(h -> UserResolver.i(app()).getDefaultUserPicture("F", h));
        assertNotNull(url);
        assertTrue(url, url.startsWith("http"));
    }
}
