package com.valrelor.beat.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.valrelor.beat.musicinfo.StarTrackFilterTest.shows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.MixReceivedActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.chatting.ChattingConversationActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.action.share.ShareUserView;
import com.valrelor.beat.friend.FeedStarTrackView;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.provider.BeatContentProvider;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.rights.SignedUser;
import com.valrelor.beat.social.FeedAndBoothTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A mix shared with a Beat friend is received and taken by that friend; a track or mix shared to a chat shows there. */
@RunWith(RobolectricTestRunner.class)
public class MixShareTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Test
    public void sharedMixIsReceivedAndTaken() throws Exception {
        SignedUser.mina();
        final UserContent mina = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        String mixId = createMix(mina, "For Sora").getId();

        // The provider call behind sharing a mix with a friend.
        UserContent sora = new UserContent(new UserService(BeatApp.getInstance()).getUser("1003").get(10, TimeUnit.SECONDS));
        Bundle args = new Bundle();
        args.putString("mix_id", mixId);
        args.putParcelable("sender", mina);
        args.putParcelable("receiver", sora);
        Bundle sent = BeatContentProvider.create(BeatApp.getInstance()).call("mix.send_mix", args);
        assertTrue(sent.getBoolean("result"));

        // Mina logs out (the current user is cleared, as logout does) and Sora logs in.
        UserResolver.i(BeatApp.getInstance()).clearCurrentUser();
        SignedUser.signIn("sora@example.com", "secret3");
        List<MixSharing> received = new UserService(BeatApp.getInstance()).getMixSharings("1003", false, true).get(10, TimeUnit.SECONDS);
        MixSharing sharing = null;
        for (MixSharing s : received) {
            if (mixId.equals(s.getMixId())) {
                sharing = s;
            }
        }
        assertNotNull("sora has not received the mix", sharing);

        final MixReceivedActivity screen = Robolectric.buildActivity(MixReceivedActivity.class,
                MixReceivedActivity.createViewIntent(sharing.getId())).setup().get();
        final TextView name = (TextView) screen.findViewById(R.id.txt_mix_name);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "For Sora".equals(name.getText().toString()); }
        }, 10000);
        assertEquals("For Sora", name.getText().toString());
        screen.findViewById(R.id.btn_take).performClick();
        Intent next = TestApp.nextActivity(screen, 10000);
        assertNotNull("taking the mix opens nothing", next);
        assertEquals(MixInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        List<MixSharing> left = new UserService(BeatApp.getInstance()).getMixSharings("1003", false, true).get(10, TimeUnit.SECONDS);
        for (MixSharing s : left) {
            assertTrue("the taken share is still pending", !sharing.getId().equals(s.getId()));
        }
    }

    @Test
    public void trackAndMixSharedToAChatShowToTheFriendAsTheirBubbles() throws Exception {
        SignedUser.mina();
        // The chat session is the signed-in user's, as after a sign-in.
        JiverChattingHelper.instance = null;
        final UserContent mina = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        new UserService(BeatApp.getInstance()).follow(mina.getUserId(), "1003").get(10, TimeUnit.SECONDS);
        final Object[] messagable = new Object[1];
        JiverChattingHelper.getInstance().updateMessagableUsersCache(new CompleteCallback<List<User>>() {
            @Override protected void onSuccess(List<User> result) { messagable[0] = result; }
        });
        assertNotNull(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return messagable[0]; }
        }, 10000));
        MixContent mix = createMix(mina, "Chat mix");
        Track track = new MusicService(BeatApp.getInstance()).searchTrack("a", 0, 1).get(10, TimeUnit.SECONDS).result.get(0);

        // The track page's Share, Sora, OK; then the mix page's.
        final TrackInfoActivity trackPage = Robolectric.buildActivity(TrackInfoActivity.class,
                TrackInfoActivity.Companion.createIntent(BeatApp.getInstance(), track.getId())).setup().get();
        assertNotNull(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return trackPage.getTrack(); }
        }, 15000));
        trackPage.findViewById(R.id.btn_share).performClick();
        shareWithSora(trackPage);
        final MixInfoActivity mixPage = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(BeatApp.getInstance(), mix, 0, null)).setup().get();
        assertTrue("the mix page has no share button", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return mixPage.findViewById(R.id.btn_share) != null; }
        }, 15000));
        mixPage.findViewById(R.id.btn_share).performClick();
        shareWithSora(mixPage);

        // Sora signs in and opens her chat with Mina.
        UserResolver.i(BeatApp.getInstance()).clearCurrentUser();
        SignedUser.signIn("sora@example.com", "secret3");
        JiverChattingHelper.instance = null;
        ChattingConversationActivity chat = Robolectric.buildActivity(ChattingConversationActivity.class,
                ChattingConversationActivity.getChatActivity(BeatApp.getInstance(), mina, "")).setup().get();
        final View messages = chat.findViewById(R.id.activity_chatting_conversation_chat_list);
        final String title = track.getName();
        assertTrue("the friend sees no track and mix bubbles", TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return shows(messages, title) && shows(messages, "Chat mix"); }
        }, 15000));
        // the bubble's title and artist read on it
        View bubble = FeedAndBoothTest.first(messages, FeedStarTrackView.class);
        for (int id : new int[] {R.id.txt_track, R.id.txt_artist}) {
            TextView text = (TextView) bubble.findViewById(id);
            assertTrue("the bubble's text does not read on it", ColorUtils.calculateContrast(text.getCurrentTextColor(), backdrop(text)) >= 4.5);
        }
    }

    /** In the open share sheet, taps Sora and OK; the chat that opens sends the share, then is left. */
    private static void shareWithSora(final BeatActivity page) throws Exception {
        final DialogFragment sheet = TestApp.waitFor(new Callable<DialogFragment>() {
            @Override public DialogFragment call() { return (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("share_action_sheet"); }
        }, 5000);
        assertNotNull("no share sheet", sheet);
        View sora = TestApp.waitFor(new Callable<View>() {
            @Override public View call() { return row(sheet.getDialog().getWindow().getDecorView(), "Sora"); }
        }, 10000);
        assertNotNull("the share sheet lists no Sora", sora);
        sora.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent open = TestApp.nextActivity(page, 5000);
        assertEquals(ChattingConversationActivity.class.getName(), open.getComponent().getClassName());
        ChattingConversationActivity chat = Robolectric.buildActivity(ChattingConversationActivity.class, open).setup().get();
        final RecyclerView sent = (RecyclerView) chat.findViewById(R.id.activity_chatting_conversation_chat_list);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return sent.getAdapter().getItemCount() > 0; }
        }, 5000);
        chat.finish();
    }

    private static MixContent createMix(UserContent owner, String name) throws Exception {
        final Object[] created = new Object[1];
        MixContent fresh = new MixContent(Mix.createNewMix(owner), owner, 1, null, null);
        fresh.setName(name);
        MixResolver.i(BeatApp.getInstance()).createMix(fresh, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { created[0] = result; }
            @Override public void onError(Throwable e) { created[0] = e; }
        });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return created[0]; }
        }, 10000);
        assertTrue(String.valueOf(created[0]), created[0] instanceof MixContent);
        return (MixContent) created[0];
    }

    /** The nearest opaque colour behind a view, or the window's white. */
    private static int backdrop(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getBackground() instanceof ColorDrawable && Color.alpha(((ColorDrawable) v.getBackground()).getColor()) == 255) {
                return ((ColorDrawable) v.getBackground()).getColor();
            }
        }
        return Color.WHITE;
    }

    /** The shown view (a friend's row) holding a text. */
    private static View row(View view, String text) {
        return TestApp.find(view, v -> v instanceof ShareUserView && shows(v, text));
    }
}
