/*
 * Builds the download settings screen from an XML resource and adapts it to the global version. In
 * that version the folder, bought-tracks and sync entries are hidden, and the Wi-Fi-only checkbox
 * gets different texts. Clicking an entry opens the folder setting screen, opens the bought music
 * list, or shows a sync dialog. Changing the Wi-Fi box stores the value and posts an event on the
 * default EventBus. onCreateView then removes the padding around the preference list.
 */
package com.valrelor.beat.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.BoughtMusicsActivity;
import com.valrelor.beat.dialogs.SyncDialog;
import com.valrelor.beat.dialogs.SyncStartClickListener;
import com.valrelor.beat.widgets.BeatAlertDialog;

import de.greenrobot.event.EventBus;

public class DownloadPreferenceFragment extends PreferenceFragment {
    /**
     * These fields are looked up by key in onCreate and kept for the listeners set up there; the
     * Wi-Fi change listener reads wifiPref itself.
     */
    private Preference syncPref;
    private Preference boughtTracksPref;
    private Preference downFolderPref;
    private CheckBoxPreference wifiPref;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must run before the findPreference lookups, because a key that is not yet in the
        // hierarchy yields null.
        addPreferencesFromResource(R.xml.download_preferences);

        boughtTracksPref = findPreference("settings_bought_tracks");
        downFolderPref = findPreference("settings_set_download_folder");
        syncPref = findPreference("settings_sync");
        // The cast relies on the XML declaring this key as a checkbox preference.
        wifiPref = (CheckBoxPreference) findPreference("settings_wifi_only");
        final boolean global = BeatPreference.isGlobalVersion();

        // The global version has no download folder, bought tracks or sync settings
        if (global) {
            final PreferenceGroup category = (PreferenceGroup) findPreference("settings_category_download");
            // Removing the entries only hides them; the fields still hold the objects, so the
            // listeners below are attached to them in both versions.
            category.removePreference(downFolderPref);
            category.removePreference(boughtTracksPref);
            category.removePreference(syncPref);
        }

        // The Wi-Fi entry stays in both versions, so only its texts depend on the flag. Separate
        // "on" and "off" summaries are shown for the checked and unchecked states.
        wifiPref.setTitle(global ? R.string.settings_wifi_only_global : R.string.settings_wifi_only);
        wifiPref.setSummaryOn(global? R.string.settings_wifi_only_summary_on_global : R.string.settings_wifi_only_summary_on);
        wifiPref.setSummaryOff(global ? R.string.settings_wifi_only_summary_off_global : R.string.settings_wifi_only_summary_off);

        downFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), FolderSettingActivity.class);
                startActivity(intent);
                return true;
            }
        });
        boughtTracksPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick( final Preference preference) {
                startActivity(new Intent(getActivity(), BoughtMusicsActivity.class));
                return true;
            }
        });
        syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The cast requires the hosting activity to be a BeatActivity.
                final SyncDialog dialog = new SyncDialog((BeatActivity)getActivity());
                // SyncDialog is used as a holder whose view and dialog fields are filled in here,
                // step by step.
                final View view = LayoutInflater.from(dialog.activity).inflate(R.layout.dialog_sync, null);
                dialog.progressBar = (ProgressBar) view.findViewById(R.id.progress);
                dialog.startButton = (TextView) view.findViewById(R.id.btn_start);
                // The listener gets the holder before its dialog field is set, but a click can
                // only happen after show() has stored it.
                dialog.startButton.setOnClickListener(new SyncStartClickListener(dialog));
                final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(dialog.activity);
                builder.setTitle(R.string.settings_sync);
                builder.setView(view);
                // show() returns the displayed dialog, which is kept in the holder next to its
                // progress bar and start button.
                dialog.dialog = builder.show();
                return true;
            }
        });
        wifiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // Android calls this before the new value is stored, so the value is stored here
                // first and subscribers reading the preference see the new value. Returning true
                // lets the change be saved.
                wifiPref.setChecked((Boolean) newValue);
                // The "wifi" key tells subscribers which setting changed.
                EventBus.getDefault().post(new Events.BeatPreferenceChangeEvent("wifi"));
                return true;
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        // This guard skips the padding change when the superclass returns no view.
        if (v != null) {
            // android.R.id.list is the id of the list that PreferenceFragment fills; zero padding
            // lets the rows reach the edges of the screen.
            final ListView lv = (ListView) v.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
        }

        return v;
    }
}
