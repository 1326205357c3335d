/*
 * Hosts a single BoughtMusicFragment in the generic fragment container layout, under a title
 * toolbar set to the bought musics string.
 */
package com.valrelor.beat.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.valrelor.beat.R;
import com.valrelor.beat.home.music.BoughtMusicFragment;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

public class BoughtMusicsActivity extends BeatActivity {
    private TitleToolbar titleToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_with_fragments);

        titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
        titleToolbar.setTitle(getString(R.string.bought_musics));

        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The fragment goes into R.id.fragment_container from activity_global_with_fragments.
            ft.add(R.id.fragment_container, BoughtMusicFragment.newInstance());
            ft.commit();
        }
    }
}
