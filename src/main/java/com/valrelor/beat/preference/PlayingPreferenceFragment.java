/*
 * Builds the playing-settings screen from its XML resource and wires two click actions: the
 * playhead-hiding option posts a BeatPreferenceChangeEvent("playhead") on the default EventBus,
 * and the equalizer entry opens EqualizerActivity. When BeatPreference.isGlobalVersion() is true
 * the autoplay option is removed from its category. onCreateView strips the padding from the
 * framework's preference list.
 */
package com.valrelor.beat.preference;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.EqualizerActivity;

import de.greenrobot.event.EventBus;

public class PlayingPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        addPreferencesFromResource(R.xml.playing_preferences);

        // These keys must match the XML resource; a missing key gives null and the listener setup
        // below would throw.
        PreferenceGroup playingPreferenceCategory = (PreferenceGroup) findPreference("settings_category_playing");
        Preference autoplayPreference = findPreference("use_autoplay");
        Preference hiderPreference = findPreference("playhead_hide_outside");
        Preference equalizerPreference = findPreference("settings_equalizer");

        hiderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Posts the event for subscribers to react to; returning true marks the click as
                // handled.
                EventBus.getDefault().post(new Events.BeatPreferenceChangeEvent("playhead"));
                return true;
            }
        });

        equalizerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), EqualizerActivity.class);
                getActivity().startActivity(intent);
                return true;
            }
        });

        if(BeatPreference.isGlobalVersion()) {
            // Removing the preference from its group hides the autoplay option on the screen.
            playingPreferenceCategory.removePreference(autoplayPreference);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rowView = super.onCreateView(inflater, container, savedInstanceState);

        if (rowView != null) {
            ListView lv = (ListView) rowView.findViewById(android.R.id.list);
            // android.R.id.list is the framework ListView holding the preferences; zero padding
            // lets rows span the full width.
            lv.setPadding(0, 0, 0, 0);
        }
        return rowView;
    }

}
