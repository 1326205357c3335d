package com.valrelor.beat.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.fragments.MixInfoFragment;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Mix info, create/edit/delete, adding/removing and sorting tracks, voice captions. */
@RunWith(RobolectricTestRunner.class)
public class MixTest {

    @BeforeClass
    public static void server() throws Exception {
        TestApp.useStandInServer();
    }

    @Before
    public void signIn() throws Exception {
        com.valrelor.beat.rights.SignedUser.mina();
    }

    /** Creates a mix as MixSettingActivity does for a new mix and returns its id. */
    private static String createThroughSettings(String title) throws Exception {
        MixContent fresh = new MixContent(Mix.createNewMix(UserResolver.i(BeatApp.getInstance()).getCurrentUser()),
                UserResolver.i(BeatApp.getInstance()).getCurrentUser(), 1, null, null);
        Intent intent = new Intent(BeatApp.getInstance(), MixSettingActivity.class).putExtra("mix", fresh.getContentValues());
        final MixSettingActivity settings = Robolectric.buildActivity(MixSettingActivity.class, intent).setup().get();
        ((EditText) settings.findViewById(R.id.title)).setText(title);
        settings.findViewById(R.id.btn_save_mix).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return settings.isFinishing(); }
        }, 15000);
        ShadowActivity shadow = shadowOf(settings);
        assertEquals(1, shadow.getResultCode());
        Intent next = shadow.getNextStartedActivity();
        assertNotNull("a new mix goes on to adding tracks", next);
        assertEquals(TrackAddActivity.class.getName(), next.getComponent().getClassName());
        return shadow.getResultIntent().getStringExtra("mix_id");
    }

    private static List<String> serverTrackIds(String mixId) throws Exception {
        List<String> ids = new ArrayList<>();
        for (MixTrack t : new MixService(BeatApp.getInstance()).getTracks(mixId).get(10, TimeUnit.SECONDS)) {
            ids.add(t.getTrackId());
        }
        return ids;
    }

    private static MixContent getMix(String mixId) throws Exception {
        final Object[] out = new Object[1];
        MixResolver.i(BeatApp.getInstance()).getMix(mixId, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { out[0] = result; }
            @Override public void onError(Throwable e) { out[0] = e; }
        });
        Object r = TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return out[0]; }
        }, 10000);
        assertTrue(String.valueOf(r), r instanceof MixContent);
        return (MixContent) r;
    }

    private static void addTracks(MixContent mix, String... trackIds) throws Exception {
        Intent intent = new Intent(BeatApp.getInstance(), TrackAddActivity.class)
                .putExtra("mode", TrackAddActivity.MODE_FOR_MIX).putExtra("mix", (android.os.Parcelable) mix);
        final TrackAddActivity add = Robolectric.buildActivity(TrackAddActivity.class, intent).setup().get();
        add.checkedTrackIds.addAll(Arrays.asList(trackIds));
        add.updateCheckedTrackIds();
        add.findViewById(R.id.btn_track_save_to_mix).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return add.isFinishing(); }
        }, 15000);
        assertEquals(1, shadowOf(add).getResultCode());
        assertEquals(trackIds.length, shadowOf(add).getResultIntent().getIntExtra("added_track_count", -1));
    }

    @Test
    public void createEditAndDeleteMix() throws Exception {
        final String mixId = createThroughSettings("Road Trip");
        assertNotNull(mixId);
        assertEquals("Road Trip", new MixService(BeatApp.getInstance()).getMix(mixId).get(10, TimeUnit.SECONDS).getName());

        // Editing passes only the id; the title is filled from the server, then saved.
        Intent edit = new Intent(BeatApp.getInstance(), MixSettingActivity.class).putExtra("mix_id", mixId);
        final MixSettingActivity settings = Robolectric.buildActivity(MixSettingActivity.class, edit).setup().get();
        final EditText title = (EditText) settings.findViewById(R.id.title);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "Road Trip".equals(title.getText().toString()); }
        }, 10000);
        assertEquals("Road Trip", title.getText().toString());
        title.setText("Night Drive");
        settings.findViewById(R.id.btn_save_mix).performClick();
        String name = TestApp.waitFor(new Callable<String>() {
            @Override public String call() throws Exception {
                String n = new MixService(BeatApp.getInstance()).getMix(mixId).get(10, TimeUnit.SECONDS).getName();
                return "Night Drive".equals(n) ? n : null;
            }
        }, 10000);
        assertEquals("Night Drive", name);
        assertEquals(1, shadowOf(settings).getResultCode());

        final Object[] deleted = new Object[1];
        MixResolver.i(settings).deleteMix(mixId, false, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { deleted[0] = result; }
            @Override public void onError(Throwable e) { deleted[0] = e; }
        });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return deleted[0]; }
        }, 10000);
        assertEquals(Boolean.TRUE, deleted[0]);
        try {
            new MixService(BeatApp.getInstance()).getMix(mixId).get(10, TimeUnit.SECONDS);
            throw new AssertionError("the deleted mix is still served");
        } catch (java.util.concurrent.ExecutionException expected) {
        }
    }

    /** Save tapped while the mix still loads does nothing; once loaded, save works. */
    @Test
    public void saveTappedWhileTheMixLoadsWorksOnceLoaded() throws Exception {
        final String mixId = createThroughSettings("Early tap");
        Intent edit = new Intent(BeatApp.getInstance(), MixSettingActivity.class).putExtra("mix_id", mixId);
        final MixSettingActivity settings;
        final android.view.View save;
        // The mix's answer waits on the main queue till the first tap is done.
        synchronized (android.os.Looper.getMainLooper().getQueue()) {
            settings = Robolectric.buildActivity(MixSettingActivity.class, edit).setup().get();
            save = settings.findViewById(R.id.btn_save_mix);
            shadowOf(save).checkedPerformClick();
        }
        final EditText title = (EditText) settings.findViewById(R.id.title);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "Early tap".equals(title.getText().toString()); }
        }, 10000);
        title.setText("Late save");
        shadowOf(save).checkedPerformClick();
        String name = TestApp.waitFor(new Callable<String>() {
            @Override public String call() throws Exception {
                String n = new MixService(BeatApp.getInstance()).getMix(mixId).get(10, TimeUnit.SECONDS).getName();
                return "Late save".equals(n) ? n : null;
            }
        }, 10000);
        assertEquals("Late save", name);
    }

    @Test
    public void addTracksThenRemoveAndUndo() throws Exception {
        String mixId = createThroughSettings("Add and remove");
        addTracks(getMix(mixId), "000000000000000000000000005001", "000000000000000000000000005002", "000000000000000000000000005003");
        assertEquals(Arrays.asList("000000000000000000000000005001", "000000000000000000000000005002", "000000000000000000000000005003"), serverTrackIds(mixId));

        // Removing offers an undo; undo puts the removed track back where it was.
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        final Object[] removed = new Object[1];
        final Object[] undone = new Object[1];
        com.valrelor.beat.helpers.MixHelper.removeTracksWithUndo(host, getMix(mixId), Arrays.asList("000000000000000000000000005002"), null,
                new com.valrelor.beat.helpers.MixHelper.RemoveTracksWithUndoResultHandler() {
                    @Override public void onRemoved(List mixTracks) { removed[0] = mixTracks; }
                    @Override public void onUndone(List mixTracks) { undone[0] = mixTracks; }
                });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return removed[0]; }
        }, 10000);
        assertEquals(Arrays.asList("000000000000000000000000005001", "000000000000000000000000005003"), serverTrackIds(mixId));
        Fragment undo = host.getSupportFragmentManager().findFragmentByTag("mix_remove_tracks");
        assertNotNull("no undo offered", undo);
        undo.getView().findViewById(R.id.txt_action).performClick();
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return undone[0]; }
        }, 10000);
        assertEquals(Arrays.asList("000000000000000000000000005001", "000000000000000000000000005002", "000000000000000000000000005003"), serverTrackIds(mixId));
    }

    @Test
    public void mixInfoShowsTracksAndDragSortsThem() throws Exception {
        String mixId = createThroughSettings("Sort me");
        addTracks(getMix(mixId), "000000000000000000000000005010", "000000000000000000000000005011", "000000000000000000000000005012");
        MixContent mix = getMix(mixId);

        MixInfoActivity info = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(BeatApp.getInstance(), mix, 0, null)).setup().get();
        final MixInfoFragment[] page = new MixInfoFragment[1];
        final android.support.v4.app.FragmentManager fm = info.getSupportFragmentManager();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (Fragment f : fm.getFragments()) {
                    if (f instanceof MixInfoFragment && ((MixInfoFragment) f).getAdapter() != null) {
                        page[0] = (MixInfoFragment) f;
                    }
                }
                return page[0] != null;
            }
        }, 15000);
        assertNotNull("the mix page shows no track list", page[0]);
        assertEquals(3, page[0].getMixTracks().size());

        // A drag moves the first track one down; the drop sends the new order.
        RecyclerView list = page[0].getRvTracks();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        assertNotNull(first);
        page[0].getAdapter().onMove(first, second);
        page[0].getAdapter().onDrop(null);
        final String id = mixId;
        List<String> order = TestApp.waitFor(new Callable<List<String>>() {
            @Override public List<String> call() throws Exception {
                List<String> ids = serverTrackIds(id);
                return ids.get(0).equals("000000000000000000000000005011") ? ids : null;
            }
        }, 10000);
        assertEquals(Arrays.asList("000000000000000000000000005011", "000000000000000000000000005010", "000000000000000000000000005012"), order);
    }

    @Test
    public void voiceCaptionUploadsAndDeletes() throws Exception {
        String mixId = createThroughSettings("Voice");
        addTracks(getMix(mixId), "000000000000000000000000005007");
        java.io.File voice = java.io.File.createTempFile("voice", ".m4a");
        java.nio.file.Files.write(voice.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});

        final Object[] up = new Object[1];
        MixResolver.i(BeatApp.getInstance()).uploadVoiceCaption(mixId, "000000000000000000000000005007", voice, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { up[0] = result == null ? "null" : result; }
            @Override public void onError(Throwable e) { up[0] = e; }
        });
        TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return up[0]; }
        }, 10000);
        assertTrue(String.valueOf(up[0]), !(up[0] instanceof Throwable));
        MixService service = new MixService(BeatApp.getInstance());
        assertNotNull(service.getMixTrackByTrackId(mixId, "000000000000000000000000005007").get(10, TimeUnit.SECONDS).getVoiceCaptionUrl());

        // The record popup of a track with a caption offers to delete it.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            @Override public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        // Mix › the row's menu › Voice caption.
        MixInfoActivity info = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(BeatApp.getInstance(), getMix(mixId), 0, null)).setup().get();
        final android.support.v4.app.FragmentManager fm = info.getSupportFragmentManager();
        android.view.View option = rowMenuOption(info, R.string.option_label_voice_caption);
        // The mix's tracks come after the sheet has gone: its read of them waits on the database till then.
        android.database.sqlite.SQLiteDatabase db = com.valrelor.beat.provider.db.BeatDatabase.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            option.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } finally {
            db.endTransaction();
        }
        final String id = mixId;
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Fragment popup = fm.findFragmentByTag("voice_cap_pop");
                android.view.View remove = popup == null || popup.getView() == null ? null : popup.getView().findViewById(R.id.btn_voice_caption_delete);
                if (remove == null) {
                    android.app.Dialog d = popup == null ? null : ((android.support.v4.app.DialogFragment) popup).getDialog();
                    remove = d == null ? null : d.findViewById(R.id.btn_voice_caption_delete);
                }
                if (remove != null && remove.hasOnClickListeners()) {
                    remove.performClick();
                    return true;
                }
                return false;
            }
        }, 10000);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return new MixService(BeatApp.getInstance()).getMixTrackByTrackId(id, "000000000000000000000000005007").get(10, TimeUnit.SECONDS).getVoiceCaptionUrl() == null;
            }
        }, 10000);
        assertEquals(null, service.getMixTrackByTrackId(mixId, "000000000000000000000000005007").get(10, TimeUnit.SECONDS).getVoiceCaptionUrl());
    }

    /**
     * A mix of the given tracks, the first with a voice caption that takes prepareMillis to load, and
     * the record popup opened on that track as its row menu does, once it shows the track.
     */
    private static android.support.v4.app.DialogFragment captionPopup(final int prepareMillis, String... trackIds) throws Exception {
        String mixId = createThroughSettings("Voice");
        addTracks(getMix(mixId), trackIds);
        java.io.File voice = java.io.File.createTempFile("voice", ".m4a");
        java.nio.file.Files.write(voice.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        final Object[] up = new Object[1];
        MixResolver.i(BeatApp.getInstance()).uploadVoiceCaption(mixId, trackIds[0], voice, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override public void onSuccess(Object result) { up[0] = result; }
            @Override public void onError(Throwable e) { up[0] = e; }
        });
        assertTrue(TestApp.waitFor(new Callable<Object>() {
            @Override public Object call() { return up[0]; }
        }, 10000) instanceof String);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            @Override public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, prepareMillis);
            }
        });
        ArrayList<com.valrelor.beat.provider.contents.MixTrackContent> tracks = new ArrayList<>();
        for (MixTrack t : new MixService(BeatApp.getInstance()).getTracks(mixId).get(10, TimeUnit.SECONDS)) {
            tracks.add(t.getTrackId().equals(trackIds[0]) ? 0 : tracks.size(), new com.valrelor.beat.provider.contents.MixTrackContent(t));
        }
        MixInfoActivity info = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(BeatApp.getInstance(), getMix(mixId), 0, null)).setup().get();
        final android.support.v4.app.FragmentManager fm = info.getSupportFragmentManager();
        com.valrelor.beat.widgets.VoiceCaptionRecordPopupDialog.createVoiceCaptionDialog(fm, tracks.get(0), tracks);
        return TestApp.waitFor(new Callable<android.support.v4.app.DialogFragment>() {
            @Override public android.support.v4.app.DialogFragment call() {
                Fragment popup = fm.findFragmentByTag("voice_cap_pop");
                return popup != null && popup.getView() != null && shownText(popup.getView(), R.id.txt_track).length() > 0
                        ? (android.support.v4.app.DialogFragment) popup : null;
            }
        }, 10000);
    }

    private static String shownText(android.view.View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }

    /** A caption on the server loads without holding the screen: its length shows once it has loaded. */
    @Test
    public void voiceCaptionLoadsWithoutHoldingTheScreen() throws Exception {
        long opened = android.os.SystemClock.uptimeMillis();
        android.view.View popup = captionPopup(5000, "000000000000000000000000005007").getView();
        assertTrue("the screen waited for the caption", android.os.SystemClock.uptimeMillis() - opened < 5000);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("0:03", shownText(popup, R.id.txt_rec_duration));
        assertEquals(android.view.View.VISIBLE, popup.findViewById(R.id.container_voice_trash).getVisibility());
    }

    /** Next in the record popup shows the next track, without the caption of the track before. */
    @Test
    public void nextInTheVoiceCaptionPopupShowsTheNextTrack() throws Exception {
        final android.view.View popup = captionPopup(0, "000000000000000000000000005007", "000000000000000000000000005008").getView();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Letters to Spring", shownText(popup, R.id.txt_track));
        assertEquals(android.view.View.VISIBLE, popup.findViewById(R.id.container_voice_trash).getVisibility());
        popup.findViewById(R.id.btn_next).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return "Cherry Blossom Road".equals(shownText(popup, R.id.txt_track)); }
        }, 10000);
        assertEquals("Cherry Blossom Road", shownText(popup, R.id.txt_track));
        assertEquals(android.view.View.GONE, popup.findViewById(R.id.container_voice_trash).getVisibility());
    }

    /** A caption delete that answers after the popup closed still clears the caption, and nothing crashes. */
    @Test
    public void voiceCaptionDeleteAnsweredAfterThePopupClosed() throws Exception {
        android.support.v4.app.DialogFragment popup = captionPopup(0, "000000000000000000000000005007");
        final com.valrelor.beat.provider.contents.MixTrackContent track = popup.getArguments().getParcelable("mix_track");
        android.support.v4.app.FragmentManager fm = popup.getFragmentManager();
        popup.getView().findViewById(R.id.btn_voice_caption_delete).performClick();
        popup.dismiss();
        fm.executePendingTransactions();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return track.getVoiceCaptionUrl() == null; }
        }, 10000);
        assertEquals(null, track.getVoiceCaptionUrl());
    }

    /** Mix › a row's menu › Add to mix opens the save-to-mix dialog, and the mix picked there takes the track. */
    @Test
    public void addToMixFromARowsMenu() throws Exception {
        final String keepId = createThroughSettings("Keep");
        String fromId = createThroughSettings("From");
        addTracks(getMix(fromId), "000000000000000000000000005008");
        MixInfoActivity info = Robolectric.buildActivity(MixInfoActivity.class,
                MixInfoActivity.Companion.createIntent(BeatApp.getInstance(), getMix(fromId), 0, null)).setup().get();
        final android.support.v4.app.FragmentManager fm = info.getSupportFragmentManager();
        android.view.View option = rowMenuOption(info, R.string.option_label_add_to_mix);
        // The track's match answers after the sheet has gone: its post to the main queue waits on the queue till then.
        synchronized (android.os.Looper.getMainLooper().getQueue()) {
            option.performClick();
        }
        final SaveToMixDialogFragment[] dialog = new SaveToMixDialogFragment[1];
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                dialog[0] = (SaveToMixDialogFragment) fm.findFragmentByTag("save_to_mix_pop");
                return dialog[0] != null && dialog[0].mixListView.getAdapter() != null;
            }
        }, 10000);
        assertNotNull("Add to mix shows no save-to-mix dialog", dialog[0]);
        android.widget.ListView mixes = dialog[0].mixListView;
        int row = 0;
        while (!keepId.equals(dialog[0].getMixes().get(row).getId())) row++;
        mixes.performItemClick(mixes.getAdapter().getView(row + 1, null, mixes), row + 1, 0);
        List<String> kept = TestApp.waitFor(new Callable<List<String>>() {
            @Override public List<String> call() throws Exception {
                List<String> ids = serverTrackIds(keepId);
                return ids.isEmpty() ? null : ids;
            }
        }, 10000);
        assertEquals(Arrays.asList("000000000000000000000000005008"), kept);
    }

    /** Asked to delete a mix, the screen turns: it comes back without the question, which could delete nothing now. */
    @Test
    public void theDeleteQuestionClosesWhenTheScreenTurns() throws Exception {
        org.robolectric.android.controller.ActivityController<android.support.v4.app.FragmentActivity> host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup();
        new MixDeletionConfirmDialog(new java.util.HashMap<String, com.valrelor.beat.provider.contents.TrackContent>())
                .show(host.get().getSupportFragmentManager(), "MixDeletionConfirmDialog");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        host.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, host.get().getSupportFragmentManager().findFragmentByTag("MixDeletionConfirmDialog"));
    }

    /** The home screen's mix list (its fallback tab): a mix row's item click opens that mix among the listed ones. */
    @Test
    public void aMixPickedInTheMixListOpensAmongTheListed() throws Exception {
        final String mixId = createThroughSettings("Pick me");
        org.robolectric.android.controller.ActivityController<com.valrelor.beat.home.HomeActivity> screen = Robolectric.buildActivity(
                com.valrelor.beat.home.HomeActivity.class, com.valrelor.beat.home.HomeActivity.getIntent(BeatApp.getInstance(), 0)).setup();
        com.valrelor.beat.home.HomeActivity home = screen.get();
        final android.widget.ListView list = (android.widget.ListView) home.findViewById(R.id.mix_list);
        Integer row = TestApp.waitFor(new Callable<Integer>() {
            @Override public Integer call() {
                for (int i = 0; i < list.getCount(); i++) {
                    // type 1: a row of the user's own mixes
                    if (list.getAdapter().getItemViewType(i) == 1 && mixId.equals(((MixContent) list.getItemAtPosition(i)).getId())) return i;
                }
                return null;
            }
        }, 15000);
        assertNotNull("the mix list does not show the mix", row);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent open = shadowOf(home).getNextStartedActivity();
        while (open != null && !MixInfoActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(home).getNextStartedActivity();
        }
        // Closed, so its mix list reloads on no later test's mix change.
        screen.pause().stop().destroy();
        assertNotNull("the pick opens no mix", open);
        ArrayList<MixContent> mixes = open.getParcelableArrayListExtra("mixes");
        assertNotNull("the mix page gets no mixes", mixes);
        assertEquals(mixId, mixes.get(open.getIntExtra("offset", -1)).getId());
    }

    @Test
    public void theMixListHeaderOfAUserWithoutMixesOpensNothing() throws Exception {
        com.valrelor.beat.rights.SignedUser.fresh();
        org.robolectric.android.controller.ActivityController<com.valrelor.beat.home.HomeActivity> screen = Robolectric.buildActivity(
                com.valrelor.beat.home.HomeActivity.class, com.valrelor.beat.home.HomeActivity.getIntent(BeatApp.getInstance(), 0)).setup();
        final android.widget.ListView list = (android.widget.ListView) screen.get().findViewById(R.id.mix_list);
        // The list shows its own-mixes header alone.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        for (Intent open = shadowOf(screen.get()).getNextStartedActivity(); open != null; open = shadowOf(screen.get()).getNextStartedActivity()) {
            assertTrue("the header opens a mix page", !MixInfoActivity.class.getName().equals(open.getComponent().getClassName()));
        }
        screen.pause().stop().destroy();
    }

    /** The mix page's first row's menu (its sheet shown), and the sheet's option with the given label. */
    private static android.view.View rowMenuOption(MixInfoActivity info, int label) throws Exception {
        final android.support.v4.app.FragmentManager fm = info.getSupportFragmentManager();
        final MixInfoFragment[] page = new MixInfoFragment[1];
        TestApp.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                for (Fragment f : fm.getFragments()) {
                    if (f instanceof MixInfoFragment && ((MixInfoFragment) f).getAdapter() != null) page[0] = (MixInfoFragment) f;
                }
                return page[0] != null;
            }
        }, 15000);
        RecyclerView list = page[0].getRvTracks();
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.circle_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ArrayList<android.view.View> found = new ArrayList<>();
        fm.findFragmentByTag("track_action_sheet").getView().findViewsWithText(found, info.getString(label), android.view.View.FIND_VIEWS_WITH_TEXT);
        return (android.view.View) found.get(0).getParent().getParent();
    }
}
