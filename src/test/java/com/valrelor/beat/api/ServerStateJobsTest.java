package com.valrelor.beat.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.AdultVerificationActivity;
import com.valrelor.beat.activities.RestrictedCountryActivity;
import com.valrelor.beat.activities.SplashActivity;
import com.valrelor.beat.activities.VoucherStatusActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.alarms.WakeUpAlarmSettingActivity;
import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.model.BeatVButton;
import com.valrelor.beat.api.model.CreditChargeChoice;
import com.valrelor.beat.api.model.Enquete;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.api.model.RadioChannelListAdsBundle;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.services.BeatVService;
import com.valrelor.beat.api.services.EnqueteService;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.chatting.ChattingConversationActivity;
import com.valrelor.beat.fragments.ChannelCommentsFragment;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.home.beatv.buttons.BeatVChannelLandingButton;
import com.valrelor.beat.home.radio.UnlockFullListeningDialog;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.AlarmTable;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.rights.TrackDownloadHelper;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.PlayerBinding;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;
import com.valrelor.beat.widgets.AdultVerifyDialog;
import com.valrelor.beat.widgets.ChannelCommentView;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Jobs whose outcome follows the API stand-in's state and the request: who asks, from where, for what. */
@RunWith(RobolectricTestRunner.class)
public class ServerStateJobsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    private static BeatApp app() {
        return BeatApp.getInstance();
    }

    private static <T> T get(Future<T> future) throws Exception {
        return future.get(15, TimeUnit.SECONDS);
    }

    private static void signIn(String email, String password) throws Exception {
        UserResolver.i(app()).clearCurrentUser();
        TestApp.signIn(email, password);
    }

    /** A new account signed up as the app does, then signed in. */
    private static void freshUser() throws Exception {
        String email = "state" + System.nanoTime() + "@example.com";
        TestApp.signOut();
        TestApp.useDevice("356938035643812");
        get(new UserService(app()).signupByEmail(email, "abcdef", BeatApp.getSession(app()).getConfig().getClientId(),
                "State Tester", "", "F", 30, ""));
        signIn(email, "abcdef");
    }

    private static List<Integer> ids(List<RadioChannel> channels) {
        List<Integer> ids = new ArrayList<>();
        for (RadioChannel c : channels) {
            ids.add(c.getId());
        }
        return ids;
    }

    /** What a resolver call hands its handler. */
    private static Object resolved(java.util.function.Consumer<BaseResolver.AlbumListWithTotalCountResultHandler> call) throws Exception {
        final Object[] out = new Object[1];
        call.accept(new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { out[0] = result; }
            @Override public void onError(Throwable e) { out[0] = e; }
        });
        return TestApp.waitFor(() -> out[0], 15000);
    }

    /** A user whose country the seed doesn't serve is sent from the splash to the restricted screen. */
    @Test
    public void unservedCountryLandsOnTheRestrictedScreen() throws Exception {
        signIn("lena@example.com", "secret6");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = TestApp.nextActivity(splash, 20000);
        assertNotNull("the splash routes nowhere", next);
        assertEquals(RestrictedCountryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("DE", next.getStringExtra("country_code"));
    }

    /** The list's first section holds the user's channels, led by beat-start until they leave it; the ad pick answers. */
    @Test
    public void radioListHoldsTheUsersChannels() throws Exception {
        freshUser();
        RadioService radio = new RadioService(app());
        String session = get(radio.getRadioSessionId());
        List<Integer> mine = ids(get(radio.getChannels(session)));
        assertEquals(Integer.valueOf(RadioChannel.RADIO_CHANNEL_ID_BEAT_START), mine.get(0));
        assertEquals(mine, ids(get(radio.getRadioSections(session)).get(0).getChannels()));
        RadioChannelListAdsBundle ads = get(radio.getChannelListAdsBundle(session, 0, 0, 1));
        assertNotNull("the list adds no channel row", ads);
        assertTrue(ads.getRadioChannelTopAd().isEmpty() && ads.getRadioChannelListDisplayAd().isEmpty());

        assertTrue("leaving beat-start is new", get(radio.escapeBeatStartChannel(session)));
        assertFalse(get(radio.escapeBeatStartChannel(session)));
        assertFalse(ids(get(radio.getRadioSections(session)).get(0).getChannels()).contains(RadioChannel.RADIO_CHANNEL_ID_BEAT_START));
    }

    /** A chat opens from ACTION_CHATTING (the user is looked up by "+encodedId"); a friend is found by e-mail. */
    @Test
    public void chatOpensFromTheChattingActionAndAFriendIsFoundByEmail() throws Exception {
        signIn("mina@example.com", "secret1");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getChattingIntent(app(), "e1002")).create().start().get();
        Intent chat = TestApp.waitFor(() -> {
            for (Intent i = shadowOf(home).getNextStartedActivity(); i != null; i = shadowOf(home).getNextStartedActivity()) {
                if (ChattingConversationActivity.class.getName().equals(i.getComponent().getClassName())) {
                    return i;
                }
            }
            return null;
        }, 15000);
        assertNotNull("no chat opens", chat);
        assertEquals("Joon", chat.getStringExtra("user_name"));

        Object found = resolved(h -> UserResolver.i(app()).searchUsersByEmail("sora@example.com", h));
        assertEquals("1003", ((List<UserContent>) found).get(0).getUserId());
    }

    /** A track's artist names and its own lyrics; BeatV buttons carry their showtimes. */
    @Test
    public void tracksNameTheirArtistsAndBeatVButtonsHaveShowtimes() throws Exception {
        signIn("mina@example.com", "secret1");
        MusicService music = new MusicService(app());
        Track track = get(music.getTrack("000000000000000000000000005012"));
        assertEquals(Arrays.asList("Neon Orchard"), Arrays.asList(track.getCoverArtistNames()));
        assertEquals(Arrays.asList("Mina Seo"), Arrays.asList(track.getFeaturingArtistNames()));
        assertFalse(track.getLyrics().equals(get(music.getTrack("000000000000000000000000005011")).getLyrics()));

        int buttons = 0;
        for (BeatV video : get(new BeatVService(app()).getBeatVs(false))) {
            for (BeatVButton b : video.getButtons()) {
                buttons++;
                assertTrue(b.isShowtime(20));
                assertFalse(b.isShowtime(600));
            }
        }
        assertTrue(buttons > 0);
    }

    /** The unlock dialog offers the heart button with the choices the server gives; a choice buys credit. */
    @Test
    public void heartsBuyRadioCreditFromTheUnlockDialog() throws Exception {
        signIn("rin@example.com", "secret5");
        final RadioService radio = new RadioService(app());
        final String session = get(radio.getRadioSessionId());
        RadioSessionPolicy policy = get(radio.checkCreditPolicy(session, 1));
        assertTrue(policy.useCredits() && policy.isShowChoices());
        assertEquals(CreditChargeChoice.ACTION_TYPE_CHARGE, policy.getChoices().get(0).getType());

        VoucherStatusActivity host = Robolectric.buildActivity(VoucherStatusActivity.class).setup().get();
        final int[] bought = {0};
        UnlockFullListeningDialog.Companion.show(host, policy, 5, 0, false, new UnlockFullListeningDialog.CreditChargeCallback() {
            @Override public void cancelChargeCredit() {}
            @Override public void requestPlayRadioByConsumeHeart(int hearts) {
                try {
                    bought[0] = get(radio.chargeRadioCredit(hearts, session)) ? hearts : -1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            @Override public void requestPlayRadioWithAd() {}
            @Override public void showChargeCreditDialogAgain() {}
            @Override public void noticeExceedMaxChargeableCredit(int max) {}
        });
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View heart = host.getSupportFragmentManager().findFragmentByTag(UnlockFullListeningDialog.TAG).getView().findViewById(R.id.btn_charge_by_heart);
        assertEquals("no heart button", View.VISIBLE, heart.getVisibility());
        heart.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView choices = (android.support.v7.widget.RecyclerView) host.getSupportFragmentManager()
                .findFragmentByTag("charge_credit_by_heart").getView().findViewById(R.id.recycler_view);
        choices.measure(0, 0);
        choices.layout(0, 0, 1000, 1000);
        choices.getChildAt(0).findViewById(R.id.txt_charge_credit).performClick();
        assertEquals(1, bought[0]);
        assertEquals(policy.getCredits() + 3600, get(radio.checkCreditPolicy(session, 1)).getCredits(), 0.1);
    }

    /** Comments only where the channel takes them; slots, episodes and picked artists choose the streams. */
    @Test
    public void channelCommentsSlotsEpisodesAndArtistsFollowTheSeed() throws Exception {
        freshUser();
        RadioService radio = new RadioService(app());
        String session = get(radio.getRadioSessionId());
        assertFalse(get(radio.getChannel(session, null, 1, true, null)).isCommentsAvailable());
        assertNull("a channel without comments takes one", get(radio.writeChannelComment(1, "hello")));
        assertTrue(get(radio.getChannel(session, null, 2, true, null)).isCommentsAvailable());
        assertEquals("hello", get(radio.writeChannelComment(2, "hello")).getBody());

        RadioChannel slotted = get(radio.getChannel(session, null, 6, true, "focus"));
        assertTrue(slotted.isUseSlots());
        for (RadioStream s : get(radio.getNextStreams(session, slotted, null, 15, "focus"))) {
            assertTrue(s.getTrackId(), Integer.parseInt(s.getTrackId()) >= 5010 && Integer.parseInt(s.getTrackId()) <= 5015);
        }
        assertEquals("Episode 2: Smoke", get(radio.getEpisodes(session, 4)).get(1).getName());
        final RadioChannel[] episode = new RadioChannel[1];
        radio.getChannelWithCoverInfo(session, 4, null, null, true, 2, false, 1, null, new com.valrelor.beat.concurrent.CompleteCallback<RadioChannel>() {
            @Override protected void onSuccess(RadioChannel c) { episode[0] = c; }
        });
        assertNotNull(TestApp.waitFor(() -> episode[0], 15000));
        for (RadioStream s : episode[0].getPrefetchStreams()) {
            assertEquals("000000000000000000000000005015", s.getTrackId());
        }

        assertTrue(get(radio.addChannelArtist(session, 7, "3005")));
        RadioChannel artists = get(radio.getChannel(session, null, 7, true, null));
        for (RadioStream s : get(radio.getNextStreams(session, artists, null, 15, null))) {
            assertTrue(s.getTrackId(), Arrays.asList("000000000000000000000000005016", "000000000000000000000000005017", "000000000000000000000000005018").contains(s.getTrackId()));
        }
    }

    private static String couponToast(VoucherStatusActivity screen, String code) throws Exception {
        ShadowToast.reset();
        screen.findViewById(R.id.btn_register_coupon).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit_invitation_code)).setText(code);
        dialog.findViewById(R.id.dialog_btn_neutral).performClick();
        Toast toast = TestApp.waitFor(ShadowToast::getLatestToast, 15000);
        if (toast == null) {
            return null;
        }
        TextView text = (TextView) toast.getView().findViewById(R.id.toast_bg).findViewById(R.id.toast_text);
        assertNotNull("the toast's text is outside its box", text);
        return text.getText().toString();
    }

    /** A wrong or used coupon gets the voucher screen's message; the hearts coupon adds its hearts once. */
    @Test
    public void couponsAnswerWithTheVoucherScreensMessages() throws Exception {
        freshUser();
        VoucherStatusActivity screen = Robolectric.buildActivity(VoucherStatusActivity.class).setup().get();
        int hearts = get(new UserService(app()).getRemainPoints()).second;
        assertEquals(screen.getString(R.string.err_coupon_format), couponToast(screen, "HTNOSUCH01"));
        assertEquals(screen.getString(R.string.success_heart_coupon), couponToast(screen, "HTWELCOME1"));
        assertEquals(screen.getString(R.string.err_coupon_used), couponToast(screen, "HTWELCOME1"));
        assertEquals(screen.getString(R.string.failed_submit), couponToast(screen, "BTCREWTRY1"));
        assertEquals(hearts + 3, (int) get(new UserService(app()).getRemainPoints()).second);
    }

    /** The open survey is offered until the user answers it, once. */
    @Test
    public void surveyIsAnsweredOncePerUser() throws Exception {
        freshUser();
        EnqueteService enquetes = new EnqueteService(app());
        Enquete open = get(enquetes.getEnquete());
        assertNotNull(open);
        String id = String.valueOf(open.getId());
        assertTrue(get(enquetes.feedbackEnquete(id, EnqueteService.FEEDBACK_TYPE.RESPOND, 1, null)));
        assertNull(get(enquetes.getEnquete()));
        assertFalse(get(enquetes.feedbackEnquete(id, EnqueteService.FEEDBACK_TYPE.RESPOND, 2, null)));
    }

    /** The download the track menu queues is refused for a track the user holds no rights to. */
    @Test
    public void downloadOfAnUnboughtTrackIsRefused() throws Exception {
        signIn("mina@example.com", "secret1");
        BeatPreference.setDownloadWifiOnly(app(), false);
        new TrackDownloadHelper(app(), "000000000000000000000000005003", SessionBuilder.defaultBuilder().authProvider,
                UserResolver.i(app()).getCurrentUser()).requestDownload();
        final ShadowDownloadManager downloads = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(TestApp.waitFor(() -> downloads.getRequestCount() > 0, 15000));
        DownloadManager.Request queued = null;
        for (long id = 0; queued == null && id < 100; id++) {
            queued = downloads.getRequest(id);
        }
        // what the device's download manager does with the request
        HttpURLConnection get = (HttpURLConnection) new URL(shadowOf(queued).getUri().toString()).openConnection();
        for (android.util.Pair<String, String> h : shadowOf(queued).getRequestHeaders()) {
            get.setRequestProperty(h.first, h.second);
        }
        assertEquals(403, get.getResponseCode());
    }

    /** A clip's channel button, tapped, plays its channel on the home screen from a track of that channel. */
    @Test
    public void beatVChannelButtonPlaysItsChannel() throws Exception {
        signIn("mina@example.com", "secret1");
        BeatVButton channelButton = null;
        for (BeatV video : get(new BeatVService(app()).getBeatVs(false))) {
            for (BeatVButton b : video.getButtons()) {
                channelButton = BeatVButton.BUTTON_TYPE_CHANNEL.equals(b.getButtonType()) ? b : channelButton;
            }
        }
        VoucherStatusActivity host = Robolectric.buildActivity(VoucherStatusActivity.class).setup().get();
        BeatVChannelLandingButton button = new BeatVChannelLandingButton(host);
        button.setData(channelButton);
        button.performClick();
        Intent play = TestApp.nextActivity(host, 10000);
        assertEquals(HomeActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("3", play.getStringExtra("channel_id"));
        assertEquals("000000000000000000000000005010", play.getStringExtra("track_id"));
    }

    /** The comments screen lists the channel's comments oldest first and adds new ones, written there or elsewhere, at the end;
     *  the user's own lie at the right, and a long press on one of them deletes it once confirmed. */
    @Test
    public void channelCommentsScreenKeepsOneOrder() throws Exception {
        signIn("mina@example.com", "secret1");
        RadioService radio = new RadioService(app());
        get(radio.writeChannelComment(2, "first"));
        signIn("rin@example.com", "secret5");
        get(radio.writeChannelComment(2, "second"));
        VoucherStatusActivity host = Robolectric.buildActivity(VoucherStatusActivity.class).setup().get();
        RadioChannel channel = get(radio.getChannel(get(radio.getRadioSessionId()), null, 2, true, null));
        ChannelCommentsFragment screen = ChannelCommentsFragment.showDialog(host, channel, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = (ListView) screen.getDialog().findViewById(R.id.list_comments);
        TestApp.waitFor(() -> lastComments(list, 2), 15000);
        // the field's hint and text read on its strip
        EditText field = (EditText) screen.getDialog().findViewById(R.id.input_comment);
        int strip = ((ColorDrawable) ((View) field.getParent()).getBackground()).getColor();
        assertTrue("the comment field does not read on its strip", ColorUtils.calculateContrast(field.getCurrentHintTextColor(), strip) >= 4.5
                && ColorUtils.calculateContrast(field.getCurrentTextColor(), strip) >= 4.5);
        field.setText("third");
        screen.getDialog().findViewById(R.id.btn_send).performClick();
        TestApp.waitFor(() -> "third".equals(lastComments(list, 1)), 15000);
        get(radio.writeChannelComment(2, "fourth"));
        // the screen asks for newer comments every 5 seconds
        assertEquals("first second third fourth", TestApp.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            String last = lastComments(list, 4);
            return last != null && last.contains("fourth") ? last : null;
        }, 20000));
        assertTrue("own comments do not lie at the right", x(list, "first") < 0.5 && x(list, "second") > 0.5 && x(list, "third") > 0.5);
        // a long press on another's comment asks nothing; on one's own it asks, and No keeps the comment
        row(list, "first").performLongClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        row(list, "third").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_btn_negative_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first second third fourth", lastComments(list, 4));
        row(list, "third").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_btn_positive_area).performClick();
        assertEquals("first second fourth", TestApp.waitFor(() -> lastComments(list, 3).contains("third") ? null : lastComments(list, 3), 15000));
        StringBuilder onServer = new StringBuilder();
        for (RadioChannelComment c : get(radio.getChannelComments(2, null, 20)).second) {
            onServer.append(' ').append(c.getBody());
        }
        assertTrue(onServer.toString(), onServer.toString().endsWith(" first second fourth"));
        screen.dismiss();
        ChannelCommentsFragment again = ChannelCommentsFragment.showDialog(host, channel, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView reopened = (ListView) again.getDialog().findViewById(R.id.list_comments);
        assertEquals("first second fourth", TestApp.waitFor(() -> lastComments(reopened, 3), 15000));
    }

    /** The comment's row in the list, or null when none shows it. */
    private static View row(ListView list, String body) {
        return TestApp.find(list, v -> v instanceof ChannelCommentView && body.equals(((ChannelCommentView) v).comment.getBody()));
    }

    /** Where the comment's balloon starts across the full-width list, 0 at its left edge and 1 at its right. */
    private static float x(ListView list, String body) {
        int[] at = new int[2];
        row(list, body).findViewById(R.id.channel_comment_item_container).getLocationInWindow(at);
        return at[0] / (float) list.getWidth();
    }

    /** The bodies of the list's last n comments, or null while it holds fewer. */
    private static String lastComments(ListView list, int n) {
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        StringBuilder bodies = new StringBuilder();
        for (int i = Math.max(0, count - n); i < count; i++) {
            bodies.append(i > count - n ? " " : "").append(((RadioChannelComment) list.getAdapter().getItem(i)).getBody());
        }
        return count < n ? null : bodies.toString();
    }

    /** The seed's adult track, played from its page by a user not yet verified, asks for verification, which opens the gate. */
    @Test
    public void adultTrackAsksForVerificationBeforeItPlays() throws Exception {
        signIn("mina@example.com", "secret1");
        UserService.setNeedVerification(true);
        final TrackInfoActivity page = Robolectric.buildActivity(TrackInfoActivity.class,
                TrackInfoActivity.Companion.createIntent(app(), "000000000000000000000000005017")).setup().get();
        assertTrue(TestApp.waitFor(() -> page.getTrack() != null && page.getTrack().isParentalAdvisory(), 15000));
        page.findViewById(R.id.btn_play).findViewById(R.id.btn_playpause_control).performClick();
        AdultVerifyDialog ask = TestApp.waitFor(() -> {
            for (android.support.v4.app.Fragment f : page.getSupportFragmentManager().getFragments()) {
                if (f instanceof AdultVerifyDialog && f.getView() != null) {
                    return (AdultVerifyDialog) f;
                }
            }
            return null;
        }, 10000);
        assertNotNull("the adult track plays unasked", ask);
        ask.getView().findViewById(R.id.btn_verify_adult).performClick();
        assertEquals(AdultVerificationActivity.class.getName(), TestApp.nextActivity(page, 5000).getComponent().getClassName());
    }

    /** A new alarm shows the default alarm channel as chosen, and saved without a swipe it keeps that channel and its name. */
    @Test
    public void newAlarmShowsAndKeepsTheDefaultAlarmChannel() throws Exception {
        signIn("rin@example.com", "secret5");
        AlarmTable.i().getDB(true).delete("alarms", null, null); // the table outlives a test's app
        WakeUpAlarmSettingActivity screen = Robolectric.buildActivity(WakeUpAlarmSettingActivity.class).setup().get();
        final RecyclerView channels = (RecyclerView) screen.findViewById(R.id.alarm_channel_list);
        View chosen = TestApp.waitFor(() -> {
            for (int i = 0; i < channels.getChildCount(); i++) {
                if (channels.getChildAt(i).isActivated()) {
                    return channels.getChildAt(i);
                }
            }
            return null;
        }, 15000);
        assertNotNull("no alarm channel is shown as chosen", chosen);
        String shown = ((TextView) chosen.findViewById(R.id.alarm_channel_title)).getText().toString();
        withText(screen.getWindow().getDecorView(), screen.getString(R.string.alarm_save)).performClick();
        assertEquals(AlarmHelper.DEFAULT_ALARM_CHANNEL, AlarmTable.i().getAlarmList().get(0).getChannelId());
        // the alarm is listed under the name of the card the user saw
        assertEquals(shown, AlarmTable.i().getAlarmList().get(0).getChannelName());
    }

    private static View withText(View view, String text) {
        return TestApp.find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The playing track's notification keep button keeps it, and the notification then shows it kept. */
    @Test
    public void notificationKeepButtonShowsTheTrackKept() throws Exception {
        final BeatPlaybackService service = PlayerBinding.bind();
        signIn("rin@example.com", "secret5");
        SyncPlayService.clearPointCache();
        final String track = "000000000000000000000000005018";
        PlayerBinding.hold = true; // the track stays the notification's while it is kept, however slow the machine
        EventBus.getDefault().post(new Events.RequestPlayEvent(new RemoteListPlayContext("recent", new ArrayList<>(Arrays.asList(track)), 0)));
        assertEquals(Integer.valueOf(R.drawable.btn_notibar_unstarred), TestApp.waitFor(() -> keepIcon(service), 15000));
        app().sendBroadcast(new Intent("com.valrelor.beat.playservicecmd.togglekeep").putExtra("trackId", track));
        assertEquals(Integer.valueOf(R.drawable.btn_notibar_starred),
                TestApp.waitFor(() -> Integer.valueOf(R.drawable.btn_notibar_starred).equals(keepIcon(service)) ? keepIcon(service) : null, 15000));
        service.clearContext(); // the list ends with the test: its queue end would start autoplay radio in the next test's app
    }

    /** The drawable the foreground notification shows on its keep button, or null while there is none. */
    private static Integer keepIcon(BeatPlaybackService service) {
        android.app.Notification shown = shadowOf(service).getLastForegroundNotification();
        if (shown == null) {
            return null;
        }
        android.widget.ImageView keep = (android.widget.ImageView) shown.contentView.apply(app(), null).findViewById(R.id.btn_now_star);
        return shadowOf(keep.getDrawable()).getCreatedFromResId();
    }
}
