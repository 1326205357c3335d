package com.valrelor.beat.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.FriendsRecommendActivity;
import com.valrelor.beat.net.SignedIn;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.api.BeatPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Current user, profiles, follows and blocks through UserResolver/UserProvider; finding a friend by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class UserProviderTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void profilesFollowsAndBlocks() throws Exception {
        SignedIn.as("sora@example.com", "secret3");
        Context context = RuntimeEnvironment.getApplication();
        UserResolver users = UserResolver.i(context);
        assertEquals("1003", users.getCurrentUser().getUserId());
        assertTrue(users.isAuthenticatedSync());

        Await joon = new Await();
        users.getUser("1002", joon);
        assertEquals("joon@example.com", joon.<UserContent>get().getEmail());

        Await follow = new Await();
        users.followAll(Arrays.asList("1002", "1004"), follow);
        assertEquals(Boolean.TRUE, follow.get());
        assertTrue(followings(users).containsAll(Arrays.asList("1002", "1004")));

        Await unfollow = new Await();
        users.unfollowAll(Arrays.asList("1004"), unfollow);
        unfollow.get();
        List<String> after = followings(users);
        assertTrue(after.contains("1002"));
        assertFalse(after.contains("1004"));

        Await block = new Await();
        users.blockUser("1004", block);
        assertEquals(Boolean.TRUE, block.get());
        Await blocks = new Await();
        users.getBlocks(blocks);
        assertTrue(idsOf(blocks.<List<UserContent>>get()).contains("1004"));
        Await unblock = new Await();
        users.unBlockUser("1004", unblock);
        assertEquals(Boolean.TRUE, unblock.get());
    }

    /** From the friend finder, a friend is found by e-mail; the dialog keeps its Find button and lists him. */
    @Test
    public void friendIsFoundByEmail() throws Exception {
        SignedIn.as("sora@example.com", "secret3");
        Activity page = Robolectric.buildActivity(FriendsRecommendActivity.class).setup().get();
        View byEmail = TestApp.waitFor(() -> {
            View v = page.findViewById(R.id.recommend_header_email);
            return v != null && v.isShown() ? v : null;
        }, 15000);
        byEmail.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.keyword)).setText("joon@example.com");
        View find = dialog.findViewById(R.id.dialog_btn_neutral);
        assertTrue("the dialog hides its Find button", TestApp.waitFor(() -> seen(find, dialog), 5000));
        find.performClick();
        ListView found = (ListView) dialog.findViewById(R.id.result_view);
        assertTrue("the found friend is not shown", TestApp.waitFor(() -> found.getChildCount() == 1 && seen(found.getChildAt(0), dialog)
                && "Joon".equals(((TextView) found.getChildAt(0).findViewById(R.id.name)).getText().toString()), 10000));
    }

    /** Shown, with a size, and inside the dialog's window. */
    private static boolean seen(View view, Dialog dialog) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && at[1] + view.getHeight() <= dialog.getWindow().getDecorView().getHeight();
    }

    private static List<String> followings(UserResolver users) throws Exception {
        Await followings = new Await();
        users.getFollowings("1003", new BeatPager(0, 50), false, followings);
        return idsOf(followings.<Pair<Integer, List<UserContent>>>get().second);
    }

    private static List<String> idsOf(List<UserContent> list) {
        List<String> ids = new ArrayList<>();
        for (UserContent u : list) {
            ids.add(u.getUserId());
        }
        return ids;
    }
}
