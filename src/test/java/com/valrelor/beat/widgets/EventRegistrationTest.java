package com.valrelor.beat.widgets;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;

/** Views register sticky on attach as the booth's list adapters do; one with nothing to receive stays unsubscribed. */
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
}
