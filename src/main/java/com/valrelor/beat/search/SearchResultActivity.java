/*
 * Opens one of four search-result lists for a keyword inside a single screen. The static builders
 * put a mode string and the keyword into an Intent, and onCreate reads them back to pick the
 * matching fragment. On a fresh start that fragment is added to the container; on recreation the
 * one the fragment manager restored is used instead. The action bar view is package-visible so the
 * hosted fragments can hand it to their list adapters.
 */
package com.valrelor.beat.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;

public class SearchResultActivity extends BeatActivity {
    private Fragment fragment;

    /**
     * Read directly by SearchTrackListFragment, so it must be set in onCreate before the
     * fragment's view is created.
     */
    TrackListActionBar trackListActionBar;
    /**
     * Every builder writes "mode" and "keyword"; each mode string must match one compared in
     * onCreate, or no fragment is shown.
     */
    public static Intent getAlbumListIntent(BeatActivity activity, String keyword) {
        Intent intent = new Intent(activity, SearchResultActivity.class);
        intent.putExtra("mode", "album_list");
        intent.putExtra("keyword", keyword);
        return intent;
    }

    public static Intent getMixListIntent(BeatActivity activity, String keyword) {
        Intent intent = new Intent(activity, SearchResultActivity.class);
        intent.putExtra("mode", "mix_list");
        intent.putExtra("keyword", keyword);
        return intent;
    }

    public static Intent getArtistListIntent(BeatActivity activity, String keyword) {
        Intent intent = new Intent(activity, SearchResultActivity.class);
        intent.putExtra("mode", "artist_list");
        intent.putExtra("keyword", keyword);
        return intent;
    }

    public static Intent getTrackListIntent(BeatActivity activity, String keyword) {
        Intent intent = new Intent(activity, SearchResultActivity.class);
        intent.putExtra("mode", "track_list");
        intent.putExtra("keyword", keyword);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        setContentView(R.layout.activity_search_result);
        this.trackListActionBar = (TrackListActionBar)findViewById(R.id.track_list_action_bar);
        this.trackListActionBar.enableFeatures(7);

        // A fragment is built only when "keyword" is present and the mode is one of the four known
        // strings; otherwise fragment stays null and nothing is added.
        final Bundle extras = getIntent().getExtras();
        final String mode = extras.getString("mode");
        if (extras.containsKey("keyword")) {
            final String keyword = extras.getString("keyword");

            if ("mix_list".equals(mode)) {
                this.fragment = MixListFragment.newInstance(keyword);
            } else if ("artist_list".equals(mode)) {
                this.fragment = ArtistListFragment.newInstance(keyword);
            } else if ("track_list".equals(mode)) {
                this.fragment = SearchTrackListFragment.newInstance(keyword);
            } else if ("album_list".equals(mode)) {
                this.fragment = SearchAlbumListFragment.newInstance(keyword);
            }
        }

        // After recreation the manager has already restored the earlier fragment into the
        // container, so the freshly built one is dropped rather than added a second time.
        if (savedInstanceState != null) {
            this.fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        } else if (this.fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, this.fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        getSupportFragmentManager().beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK to the caller and finishes with no exit animation.
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(0, 0);
    }
}
