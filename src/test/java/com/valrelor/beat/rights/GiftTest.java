package com.valrelor.beat.rights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.SendActivity;
import com.valrelor.beat.api.services.UserService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Gifting tracks to a Beat friend goes to the gift order page; unpaid, the gift fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GiftTest.PostingWebView.class)
public class GiftTest {

    /** A web view that keeps what it was told to post, for the test to send as the device's would. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        static String url;
        static byte[] form;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostingWebView.url = url;
            form = postData;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void trackGiftPicksFriendAndEndsUnpaidOnTheOrderPage() throws Exception {
        // A new account of its own follows only Sora: no other test's follows come into the list.
        SignedUser.fresh();
        String me = com.valrelor.beat.provider.resolvers.UserResolver.i(BeatApp.getInstance()).getCurrentUser().getUserId();
        new UserService(BeatApp.getInstance()).follow(me, "1003").get(10, TimeUnit.SECONDS);

        final SendActivity send = Robolectric.buildActivity(SendActivity.class,
                SendActivity.createIntent(new String[] {"000000000000000000000000005001"})).setup().get();
        final ListView friends = (ListView) send.findViewById(R.id.track_buy_list_view);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return friends.getAdapter() != null && friends.getAdapter().getCount() > 0; }
        }, 15000);
        assertTrue("no friends to pick", friends.getAdapter() != null && friends.getAdapter().getCount() > 0);
        friends.measure(0, 0);
        friends.layout(0, 0, 480, 2000);
        friends.performItemClick(friends.getChildAt(0), 0, friends.getAdapter().getItemId(0));
        assertTrue(send.findViewById(R.id.btn_next).isEnabled());
        send.findViewById(R.id.btn_next).performClick();

        Intent order = shadowOf(send).getNextStartedActivity();
        assertNotNull("the gift opens no order page", order);
        assertEquals(BeatOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("1003", order.getStringArrayListExtra("receiver_ids").get(0));
        assertEquals("000000000000000000000000005001", order.getStringArrayListExtra("track_ids").get(0));

        // The order screen's web view signs on through the _xso hop, which leads on to the gift order page.
        Robolectric.buildActivity(BeatOrderActivity.class, order).setup();
        HttpURLConnection hop = (HttpURLConnection) new URL(PostingWebView.url).openConnection();
        hop.setInstanceFollowRedirects(false);
        hop.setDoOutput(true);
        hop.getOutputStream().write(PostingWebView.form);
        assertEquals(302, hop.getResponseCode());
        assertTrue(hop.getHeaderField("Location"), hop.getHeaderField("Location").contains("/order/gift/track"));
        try (Scanner page = new Scanner(new URL(hop.getHeaderField("Location")).openStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue("the gift order page does not list the track", page.next().contains("Evening Ferry"));
        }

        // Nothing is paid: the order page comes back cancelled and the sender stays on the gift screen.
        shadowOf(send).receiveResult(order, Activity.RESULT_CANCELED, null);
        assertFalse(send.isFinishing());
    }
}
