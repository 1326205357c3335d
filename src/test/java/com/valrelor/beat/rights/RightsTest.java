package com.valrelor.beat.rights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.BoughtMusicsActivity;
import com.valrelor.beat.activities.VoucherStatusActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.CrewProvider;
import com.valrelor.beat.rights.model.StoredTrack;
import com.valrelor.beat.services.ImportAndMatchTrackService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Buying tracks, the order screen, bought music, vouchers, Beat Crew and downloads. */
@RunWith(RobolectricTestRunner.class)
public class RightsTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    /** The test pays: it gives a stand-in user download points (nobody has any in the seed). */
    @SuppressWarnings("unchecked")
    private static void giveDownloadPoints(String userId, int points) throws Exception {
        storedUser(userId).put("downloads", points);
    }

    /** The stand-in's record of a user, as other tests have left it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> storedUser(String userId) throws Exception {
        return ((Map<String, Map<String, Object>>) stored("users")).get(userId);
    }

    /** A table of the stand-in's store. */
    private static Object stored(String table) throws Exception {
        Field running = stubs.server.ApiStandInServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Object server = running.get(null);
        Field storeField = server.getClass().getDeclaredField("store");
        storeField.setAccessible(true);
        Object store = storeField.get(server);
        Field field = store.getClass().getDeclaredField(table);
        field.setAccessible(true);
        return field.get(store);
    }

    private static WebView orderWebView(BeatOrderActivity order) {
        return (WebView) order.findViewById(R.id.order_web_view);
    }

    private static boolean callback(BeatOrderActivity order, String url) {
        WebView web = orderWebView(order);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void buyWithoutDownloadPointsEndsOnTheOrderPage() throws Exception {
        SignedUser.mina();
        UserService.setNeedVerification(false);
        BoughtMusicsActivity screen = Robolectric.buildActivity(BoughtMusicsActivity.class).setup().get();
        TrackBuyHelper.buyTrack(screen, Arrays.asList("000000000000000000000000005003"));
        Intent next = TestApp.nextActivity(screen, 15000);
        assertNotNull("a buy without points opens no order page", next);
        assertEquals(BeatOrderActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(new ArrayList<>(Arrays.asList("000000000000000000000000005003")), next.getStringArrayListExtra("track_ids"));

        // The order page: billing is unavailable here, so an in-app purchase request goes nowhere;
        // "voucher" shows the voucher status; a failure result closes the page unpaid.
        BeatOrderActivity order = Robolectric.buildActivity(BeatOrderActivity.class, next).setup().get();
        String posted = shadowOf(orderWebView(order)).getLastLoadedUrl();
        assertTrue(String.valueOf(posted), posted == null || posted.contains("/1/users/_xso"));
        assertTrue(callback(order, "bpc://order/request/iab/?orderId=o1&sku=track.single"));
        assertFalse(order.isFinishing());
        assertTrue(callback(order, "bpc://order/voucher/"));
        assertEquals(VoucherStatusActivity.class.getName(), shadowOf(order).getNextStartedActivity().getComponent().getClassName());
        assertTrue(callback(order, "bpc://order/result/failure/"));
        assertTrue(order.isFinishing());
        assertEquals(0, screenBoughtCount());
    }

    private static int screenBoughtCount() throws Exception {
        final BoughtMusicsActivity screen = Robolectric.buildActivity(BoughtMusicsActivity.class).setup().get();
        Integer rows = TestApp.waitFor(new Callable<Integer>() {
            @Override public Integer call() {
                ListView list = (ListView) screen.findViewById(R.id.list);
                View progress = screen.findViewById(R.id.progress_bar);
                return list != null && progress.getVisibility() == View.GONE ? list.getAdapter().getCount() : null;
            }
        }, 15000);
        assertNotNull("the bought list never loads", rows);
        return rows;
    }

    /** Bought music whose view is built again goes on paging after the tracks it kept: each shows once. */
    @Test
    @SuppressWarnings("unchecked")
    public void boughtMusicBuiltAgainListsEachTrackOnce() throws Exception {
        SignedUser.fresh();
        String me = com.valrelor.beat.provider.resolvers.UserResolver.i(BeatApp.getInstance()).getCurrentUser().getUserId();
        // the test pays: two tracks bought before the screen opens
        Map<String, Long> mine = new java.util.LinkedHashMap<>();
        mine.put("000000000000000000000000005001", System.currentTimeMillis());
        mine.put("000000000000000000000000005002", System.currentTimeMillis());
        ((Map<String, Map<String, Long>>) stored("rights")).put(me, mine);

        BoughtMusicsActivity screen = Robolectric.buildActivity(BoughtMusicsActivity.class).setup().get();
        final Fragment bought = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return bought.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE; }
        }, 15000);
        assertEquals(2, ((ListView) bought.getView().findViewById(R.id.list)).getAdapter().getCount());
        screen.getSupportFragmentManager().beginTransaction().detach(bought).commitNow();
        screen.getSupportFragmentManager().beginTransaction().attach(bought).commitNow();
        // the kept list ends in view: a stop of the scroll asks for what follows it
        final ListView list = (ListView) bought.getView().findViewById(R.id.list);
        ((android.widget.AbsListView.OnScrollListener) bought).onScrollStateChanged(list, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return bought.getView().findViewById(R.id.progress_bar).getVisibility() == View.GONE; }
        }, 15000);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void paidBuyDownloadsTheTrackAndListsItAsBought() throws Exception {
        SignedUser.fresh();
        giveDownloadPoints(com.valrelor.beat.provider.resolvers.UserResolver.i(BeatApp.getInstance()).getCurrentUser().getUserId(), 1);
        UserService.setNeedVerification(false);
        BeatPreference.setDownloadWifiOnly(BeatApp.getInstance(), false);
        BoughtMusicsActivity screen = Robolectric.buildActivity(BoughtMusicsActivity.class).setup().get();
        TrackBuyHelper.buyTrack(screen, Arrays.asList("000000000000000000000000005004"));

        AlertDialog confirm = TestApp.waitFor(new Callable<AlertDialog>() {
            @Override public AlertDialog call() {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.dialog_btn_neutral) != null ? d : null;
            }
        }, 15000);
        assertNotNull("no purchase confirmation", confirm);
        confirm.findViewById(R.id.dialog_btn_neutral).performClick();

        final ShadowDownloadManager downloads = shadowOf((DownloadManager) BeatApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE));
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return downloads.getRequestCount() > 0; }
        }, 15000);
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request queued = null;
        for (long id = 0; queued == null && id < 100; id++) {
            queued = downloads.getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(queued);
        Map<CharSequence, CharSequence> headers = new java.util.HashMap<>();
        for (android.util.Pair<String, String> h : request.getRequestHeaders()) {
            headers.put(h.first, h.second);
        }
        assertEquals("DOWNLOAD", headers.get("X-BEAT-MODE"));
        assertTrue(String.valueOf(headers.get("Authorization")).startsWith("Bearer "));

        // The download is tracked locally; its completion broadcast marks the stored track done.
        final StoredTrack stored = LocalTrackStorageManager.getInstance().findByTrackId("000000000000000000000000005004");
        assertNotNull("the download is not tracked", stored);
        assertEquals(0L, stored.status);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        BeatApp app = BeatApp.getInstance();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, stored.downloadId));
        Intent update = TestApp.waitFor(new Callable<Intent>() {
            @Override public Intent call() {
                for (Intent i = shadowOf(BeatApp.getInstance()).getNextStartedService(); i != null;
                        i = shadowOf(BeatApp.getInstance()).getNextStartedService()) {
                    if (ImportAndMatchTrackService.ACTION_UPDATE_STORE_TRACK.equals(i.getAction())) {
                        return i;
                    }
                }
                return null;
            }
        }, 5000);
        assertNotNull("the completion reaches no service", update);
        Robolectric.buildService(ImportAndMatchTrackService.class, update).create().startCommand(0, 1);
        StoredTrack done = TestApp.waitFor(new Callable<StoredTrack>() {
            @Override public StoredTrack call() {
                StoredTrack t = LocalTrackStorageManager.getInstance().findByTrackId("000000000000000000000000005004");
                return t != null && t.status == 1 ? t : null;
            }
        }, 10000);
        assertNotNull("the finished download is not stored", done);
        assertNotNull(done.localPath);

        assertEquals(1, screenBoughtCount());
    }

    @Test
    public void downloadNotifierEndsItsThreadWhenDestroyed() throws Exception {
        ServiceController<TrackDownloadNotifier> notifier = Robolectric.buildService(TrackDownloadNotifier.class,
                TrackDownloadNotifier.createIntent(BeatApp.getInstance(), new long[0])).create().startCommand(0, 1);
        Field field = TrackDownloadNotifier.class.getDeclaredField("handlerThread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(notifier.get());
        notifier.destroy();
        thread.join(5000);
        assertFalse("the polling thread outlives the service", thread.isAlive());
    }

    @Test
    public void downloadNotifierStartedAgainMidPollKeepsTheNewDownload() throws Exception {
        DownloadManager manager = (DownloadManager) BeatApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
        long[] ids = new long[3];
        for (int i = 0; i < ids.length; i++) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse("http://localhost/track" + i + ".mp3"))
                    .setTitle("track " + i);
            ids[i] = manager.enqueue(request);
            shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
            StoredTrack stored = new StoredTrack();
            stored.trackId = "00000000000000000000000000600" + i;
            stored.userId = "1004";
            stored.downloadId = ids[i];
            LocalTrackStorageManager.getInstance().saveStoredTrack(stored);
        }
        final PollEvents events = new PollEvents();
        EventBus.getDefault().register(events);
        ServiceController<TrackDownloadNotifier> notifier = Robolectric.buildService(TrackDownloadNotifier.class,
                TrackDownloadNotifier.createIntent(BeatApp.getInstance(), new long[] {ids[0], ids[1]})).create().startCommand(0, 1);
        try {
            assertTrue(events.polling.await(5, TimeUnit.SECONDS));
            // a second download is started while the first poll is posting its events
            notifier.get().onStartCommand(TrackDownloadNotifier.createIntent(BeatApp.getInstance(), new long[] {ids[2]}), 0, 2);
            events.restarted.countDown();
            final long added = ids[2];
            Events.TrackDownloadStatusEvent first = TestApp.waitFor(new Callable<Events.TrackDownloadStatusEvent>() {
                @Override public Events.TrackDownloadStatusEvent call() {
                    for (Events.TrackDownloadStatusEvent e : events.seen) {
                        if (e.downloadId == added) return e;
                    }
                    return null;
                }
            }, 5000);
            assertNotNull(first);
            assertEquals("the running download was reported failed", 2, first.getStatus());
        } finally {
            EventBus.getDefault().unregister(events);
            notifier.destroy();
        }
    }

    /** What the notifier posts; the first event holds the poll until the test has started the notifier again. */
    public static final class PollEvents {
        final CountDownLatch polling = new CountDownLatch(1);
        final CountDownLatch restarted = new CountDownLatch(1);
        final List<Events.TrackDownloadStatusEvent> seen = new CopyOnWriteArrayList<>();

        public void onEvent(Events.TrackDownloadStatusEvent e) throws InterruptedException {
            seen.add(e);
            polling.countDown();
            restarted.await(1, TimeUnit.SECONDS);
        }
    }

    @Test
    public void vouchersShowPointsAndCrewHasNoMembershipOrTrial() throws Exception {
        SignedUser.mina();
        final VoucherStatusActivity screen = Robolectric.buildActivity(VoucherStatusActivity.class).setup().get();
        final TextView hearts = (TextView) screen.findViewById(R.id.btn_streaming_voucher);
        // Other tests may have earned Mina hearts: the screen shows what the server holds now.
        int held = ((Number) storedUser("1001").get("hearts")).intValue();
        final String heldHearts = screen.getResources().getQuantityString(R.plurals.n_ea_hearts, held, held);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return heldHearts.equals(hearts.getText().toString()); }
        }, 15000);
        assertEquals(heldHearts, hearts.getText().toString());
        assertEquals(screen.getResources().getQuantityString(R.plurals.n_ea_tracks, 0, 0),
                ((TextView) screen.findViewById(R.id.btn_download_voucher)).getText().toString());
        final String noCrew = screen.getString(R.string.voucher_order_beat_crew);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return noCrew.equals(screen.btnBeatCrewVoucher.getText().toString()); }
        }, 10000);
        assertEquals(noCrew, screen.btnBeatCrewVoucher.getText().toString());

        screen.findViewById(R.id.container_beat_crew_voucher).performClick();
        Intent order = shadowOf(screen).getNextStartedActivity();
        assertEquals(BeatOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("beatcrew", order.getStringExtra("item"));

        // Nobody gets a trial from the stand-in: the provider reports the refusal.
        android.util.Pair<Boolean, String> trial = CrewProvider.i(screen).subscribeTrial();
        assertTrue(trial == null || !trial.first);
    }
}
