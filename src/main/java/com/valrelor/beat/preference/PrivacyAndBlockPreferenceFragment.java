/*
 * Builds a settings screen for privacy and blocking from an XML preference resource and wires
 * three of its preferences. Clicking the block entry shows a cancelable progress dialog, loads the
 * blocked users asynchronously and opens them in a user list. Outside the global version, the
 * pause-now-playing checkbox is first set from the value held by the user service, and each later
 * toggle is sent back to it. Changing the relationship setting is announced on the default
 * EventBus. When the view is built, the padding of the preference list is removed.
 */
package com.valrelor.beat.preference;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events.BeatPreferenceChangeEvent;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.UserListActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatProgressDialog;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PrivacyAndBlockPreferenceFragment extends PreferenceFragment {

    private Preference showRelationship;
    private Preference blockUsersPref;
    CheckBoxPreference updateNowPlaying;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.privacy_block_preferences);

        showRelationship = findPreference("settings_show_relationship");
        blockUsersPref = findPreference("settings_block_users");
        updateNowPlaying = (CheckBoxPreference)findPreference("settings_pause_update_nowplaying");

        // Read once, when the fragment is created; the click listener reuses this value, so the
        // list opens for the user who was current at that time.
        final UserContent currentUser = UserResolver.i(getActivity()).getCurrentUser();
        blockUsersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final BeatProgressDialog bpd = new BeatProgressDialog(getActivity());
                bpd.setCancelable(true);
                bpd.show();

                UserResolver.i(getActivity()).getBlocks(new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object o) {
                        // The resolver hands back an untyped Object, so the result is cast to a
                        // raw List before being passed on.
                        List blockUsers = (List) o;
                        // The dialog is cancelable, so the user may already have closed it before
                        // the result arrives; then the list does not open.
                        if (!bpd.isShowing()) return;
                        bpd.dismiss();

                        UserListActivity.start(getActivity(), R.string.show_block_users, currentUser, blockUsers);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed fetch only closes the dialog; no message is shown and the list
                        // does not open.
                        if (bpd.isShowing()) bpd.dismiss();
                    }
                });

                return true;
            }
        });

        // The global version has no privacy settings.
        if (BeatPreference.isGlobalVersion()) {
            // In this branch neither the checkbox nor the relationship preference gets a listener.
            PreferenceCategory category = (PreferenceCategory) findPreference("settings_category_privacy");
            getPreferenceScreen().removePreference(category);
        } else {
            final UserService service = new UserService(BeatApp.getInstance());
            // The request runs asynchronously, so the checkbox shows its stored value until the
            // service answers.
            BeatApp.getInstance().then(service.isPausedUpdateNowPlaying(), new CompleteCallback() {
                @Override
                protected void onSuccess(Object o) {
                    Boolean pausedNowplaying = (Boolean) o;
                    // setChecked does not call the change listener, so applying the service value
                    // here does not send it back to the service.
                    updateNowPlaying.setChecked(pausedNowplaying);
                }
            });

            updateNowPlaying.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Unlike the fetch above, this call also passes 10 and the saving title and
                    // body strings; the success callback does nothing.
                    BeatApp.getInstance().then(service.setPauseUpdateNowPlaying((Boolean) newValue), new CompleteCallback(){
                        @Override
                        protected void onSuccess(Object data) {}
                    }, 10, R.string.common_saving_progress_title, R.string.common_saving_progress_body);
                    // Returning true keeps the new checkbox state at once, before the service has
                    // answered.
                    return true;
                }
            });

            showRelationship.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(final Preference preference, Object o) {
                    // Only the key is posted, not the new value, so subscribers must read the
                    // setting themselves.
                    EventBus.getDefault().post(new BeatPreferenceChangeEvent("show_relationship"));
                    return true;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // super.onCreateView may return null, hence the check.
        if(v != null){
            ListView lv = (ListView)v.findViewById(android.R.id.list);
            // Zero padding on the preference list lets its rows reach the edges of the screen.
            lv.setPadding(0, 0, 0, 0);
        }
        return v;
    }
}
