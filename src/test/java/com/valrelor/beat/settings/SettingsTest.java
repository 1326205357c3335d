package com.valrelor.beat.settings;

import static com.valrelor.beat.social.Signed.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.EqualizerActivity;
import com.valrelor.beat.activities.UserListActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.audio.AudioEffectHelper;
import com.valrelor.beat.audio.EqualizerPresets;
import com.valrelor.beat.dialogs.AboutBeatCrewDialog;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.preference.FolderSettingActivity;
import com.valrelor.beat.preference.PushSettingActivity;
import com.valrelor.beat.preference.SettingsActivity;
import com.valrelor.beat.preference.SubPreferenceActivity;
import com.valrelor.beat.social.Signed;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The play-head setting, settings main screen, its sub-screens, and the equalizer opened from them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    static Intent click(Activity activity, String key) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content);
        Preference pref = fragment.findPreference(key);
        assertNotNull(key, pref);
        assertTrue(pref.getOnPreferenceClickListener().onPreferenceClick(pref));
        return TestApp.nextActivity(activity, 5000);
    }

    @Test
    public void settingsEntriesOpenTheirScreens() throws Exception {
        Signed.mina();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Intent playing = click(settings, "settings_playing");
        assertEquals(SubPreferenceActivity.class.getName(), playing.getComponent().getClassName());
        assertEquals(0, playing.getIntExtra("fragmentId", -1));
        assertEquals(2, click(settings, "settings_privacy_block").getIntExtra("fragmentId", -1));
        assertEquals(PushSettingActivity.class.getName(), click(settings, "settings_notification").getComponent().getClassName());

        // the playing sub-screen says what its play-head box does, ticked as the app starts; it leads to the equalizer
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("playhead_hide_outside").commit();
        Activity sub = Robolectric.buildActivity(SubPreferenceActivity.class, playing).setup().get();
        assertFalse(sub.isFinishing());
        CheckBoxPreference hide = (CheckBoxPreference) ((PreferenceFragment) sub.getFragmentManager()
                .findFragmentById(R.id.content)).findPreference("playhead_hide_outside");
        String says = hide.getSummary().toString();
        assertTrue(says, says.contains("play-head") && says.contains("background"));
        assertTrue("the box shows other than the app does", hide.isChecked() && BeatPreference.isPlayheadHideOutside(sub));
        assertEquals(EqualizerActivity.class.getName(), click(sub, "settings_equalizer").getComponent().getClassName());
        // an unknown sub-screen closes
        Intent unknown = new Intent(app(), SubPreferenceActivity.class).putExtra("fragmentId", 9);
        assertTrue(Robolectric.buildActivity(SubPreferenceActivity.class, unknown).setup().get().isFinishing());
    }

    @Test
    public void privacyScreenPausesNowPlayingSharingOnTheServer() throws Exception {
        Signed.mina();
        Intent privacy = new Intent(app(), SubPreferenceActivity.class).putExtra("fragmentId", 2);
        Activity screen = Robolectric.buildActivity(SubPreferenceActivity.class, privacy).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        CheckBoxPreference pause = (CheckBoxPreference) fragment.findPreference("settings_pause_update_nowplaying");
        assertTrue(pause.getOnPreferenceChangeListener().onPreferenceChange(pause, Boolean.TRUE));
        UserService users = new UserService(app());
        assertEquals(Boolean.TRUE, TestApp.waitFor(() -> Signed.await(users.isPausedUpdateNowPlaying()), 10000));

        // opened again, the screen shows the server's state
        Activity again = Robolectric.buildActivity(SubPreferenceActivity.class, privacy).setup().get();
        CheckBoxPreference shown = (CheckBoxPreference) ((PreferenceFragment) again.getFragmentManager()
                .findFragmentById(R.id.content)).findPreference("settings_pause_update_nowplaying");
        assertTrue(TestApp.waitFor(shown::isChecked, 10000));
    }

    @Test
    public void blockedUsersOpenUnlessTheirWaitIsCancelled() throws Exception {
        Signed.mina();
        Intent privacy = new Intent(app(), SubPreferenceActivity.class).putExtra("fragmentId", 2);
        Activity screen = Robolectric.buildActivity(SubPreferenceActivity.class, privacy).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.content);
        Preference blocks = fragment.findPreference("settings_block_users");
        // the user cancels the wait: no list opens when the answer comes
        assertTrue(blocks.getOnPreferenceClickListener().onPreferenceClick(blocks));
        ShadowDialog.getLatestDialog().cancel();
        assertNull("the list opens after the wait was cancelled", TestApp.nextActivity(screen, 5000));
        assertEquals(UserListActivity.class.getName(), click(screen, "settings_block_users").getComponent().getClassName());
    }

    @Test
    public void equalizerPresetsAndCustomBandsAreKept() throws Exception {
        AudioEffectHelper.instance = null;
        Activity eq = Robolectric.buildActivity(EqualizerActivity.class).setup().get();
        View blanket = eq.findViewById(R.id.layout_blanket);
        assertEquals(View.VISIBLE, blanket.getVisibility());
        ((CheckBox) eq.findViewById(R.id.cbx_equalizer_on_off)).setChecked(true);
        assertEquals(View.GONE, blanket.getVisibility());
        assertTrue(AudioEffectHelper.instance.getPreferences("effect.global.pref").getBoolean("enabled", false));

        Spinner presets = (Spinner) eq.findViewById(R.id.spinner_presets);
        presets.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SeekBar bass = (SeekBar) eq.findViewById(R.id.seekbar_60_hz);
        assertEquals(EqualizerPresets.PRESETS[2][0] + 1500, bass.getProgress());
        assertEquals(2, AudioEffectHelper.instance.getPreferences("effect.equalizer.pref").getInt("preset", -9));

        // a drag on a band turns the preset into custom and keeps the level
        shadowOf(bass).getOnSeekBarChangeListener().onProgressChanged(bass, 1800, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(10, presets.getSelectedItemPosition());
        assertEquals(-1, AudioEffectHelper.instance.getPreferences("effect.equalizer.pref").getInt("preset", -9));
        assertEquals(300, AudioEffectHelper.instance.getPreferences("effect.equalizer.pref").getInt("band_level_1", -9));

        // the next player's effects start from the stored settings
        AudioEffectHelper next = AudioEffectHelper.newInstance(app(), null);
        assertTrue(next.enabled);
        assertEquals(-1, next.preset);
        assertEquals(300, next.bandLevels[0]);
    }

    @Test
    public void subScreensKeepTheirSettings() throws Exception {
        Signed.mina();
        // notifications: a row's box clears its bit of the push mask
        Activity push = Robolectric.buildActivity(PushSettingActivity.class).setup().get();
        ListView rows = (ListView) push.findViewById(R.id.list_view);
        int before = BeatPreference.getPushNotificationSets(push);
        CheckBox likes = (CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.check_box);
        likes.performClick();
        assertEquals(before ^ 0x01, BeatPreference.getPushNotificationSets(push));

        // downloads: the folder row opens the folder screen, the sync row its dialog
        Intent downloads = new Intent(app(), SubPreferenceActivity.class).putExtra("fragmentId", 1);
        Activity sub = Robolectric.buildActivity(SubPreferenceActivity.class, downloads).setup().get();
        Intent folder = click(sub, "settings_set_download_folder");
        assertEquals(FolderSettingActivity.class.getName(), folder.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(FolderSettingActivity.class, folder).setup().get().isFinishing());
        click(sub, "settings_sync");
        Dialog sync = ShadowDialog.getLatestDialog();
        assertTrue(sync.isShowing());
        assertTrue(sync.findViewById(R.id.btn_start).isEnabled());

        // Beat Crew: the settings opened for the crew show what membership gives
        Intent crew = new Intent(app(), SettingsActivity.class).putExtra("beat_crew", true);
        SettingsActivity withCrew = Robolectric.buildActivity(SettingsActivity.class, crew).setup().get();
        AboutBeatCrewDialog about = (AboutBeatCrewDialog) withCrew.getSupportFragmentManager().findFragmentByTag("beat_crew");
        about.getView().findViewById(R.id.btn_close).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(about.isRemoving() || !about.isAdded());
    }
}
