package com.valrelor.beat.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

import java.time.Duration;

/**
 * Views register sticky on attach as the booth's list adapters do; one with nothing to receive stays unsubscribed.
 * A channel list scrolls by itself once shown.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRegistrationTest {

    @Test
    public void aLikeButtonWithoutHandlersIsLeftOutAndAReviewLikeButtonIsSubscribed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout row = new LinearLayout(activity);
        BeatLikeButton plain = new BeatLikeButton(activity);
        ReviewLikeButton review = new ReviewLikeButton(activity);
        row.addView(plain);
        row.addView(review);
        activity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(plain.isAttachedToWindow());
        assertFalse(EventBus.getDefault().isRegistered(plain));
        assertTrue(EventBus.getDefault().isRegistered(review));

        row.removeAllViews();
        assertFalse(EventBus.getDefault().isRegistered(review));
    }

    @Test
    public void aShownChannelListScrollsByItself() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BeatHorizontalListView list = new BeatHorizontalListView(activity, null);
        String[] names = new String[30];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Channel " + i;
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());

        list.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue("the shown list stood still", list.getFirstVisiblePosition() > 0);
        list.setVisibility(View.GONE);
    }
}
