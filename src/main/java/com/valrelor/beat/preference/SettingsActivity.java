/*
 * Settings screen for a signed-in user. It closes with an error when there is no current user.
 * Otherwise it sets up the toolbar and places a SettingsFragment in the content container, passing
 * the beat_crew flag from the launching intent as a fragment argument. Activity results are
 * forwarded to that fragment.
 */
package com.valrelor.beat.preference;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

public class SettingsActivity extends BeatActivity {
    private TitleToolbar titleView;

    /**
     * Returns an intent that opens settings with beat_crew set to true; start leaves the extra
     * unset, which reads as false.
     */
    public static Intent getBeatCrewInfoIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("beat_crew", true);
        return intent;
    }

    public static void start(Context context) {
        // The context must be an Activity, because the cast throws otherwise. The result comes
        // back with request code 10.
        Activity activity = (Activity) context;
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, 10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UserResolver resolver = UserResolver.i(this);
        UserContent user = resolver.getCurrentUser();
        // Without a current user, the layout is never set and the screen finishes right away.
        if (user == null) {
            BeatToastDialog.showError(R.string.not_logged_in);
            finish();
        } else {
            setContentView(R.layout.activity_settings);
            titleView = (TitleToolbar)findViewById(R.id.title_view);

            titleView.setTitle(getString(R.string.settings));
            titleView.hideSearchButton();

            final SettingsActivity ME = this;
            titleView.setBackButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ME.finish();
                }
            });
            Intent intent = getIntent();
            Fragment newFragment = new SettingsFragment();

            // A missing extra defaults to false.
            boolean beatCrew = intent.getBooleanExtra("beat_crew", false);
            Bundle args = new Bundle();
            args.putBoolean("beat_crew", beatCrew);
            newFragment.setArguments(args);

            getFragmentManager().beginTransaction().replace(R.id.content, newFragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder()
                .append("onActivityResult --> ")
                .append(requestCode)
                .append(", ")
                .append(resultCode)
                .append(" , ")
                .append(data);
        // Results go to whatever fragment sits in the content container. It is null when onCreate
        // finished early without adding one.
        Fragment settingsFragment = getFragmentManager().findFragmentById(R.id.content);
        if (settingsFragment != null) {
            settingsFragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
