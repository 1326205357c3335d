/*
 * Lets the user pick tracks, or a mix in one mode, either to add them to a given mix or to hand
 * back a single choice. The mode comes from the launching intent. In MODE_FOR_MIX, save adds the
 * checked tracks through MixHelper, returns result 1 with extras, posts MixChangedEvent and
 * finishes. In MODE_FOR_TRACK, save posts a selection event and finishes. The selection lives in
 * the public checkedTrackIds and checkedMixId; updateCheckedTrackIds refreshes every created page
 * and the save button. A pager with three tabs, or four when adding a mix is allowed, sits under a
 * search bar whose results are laid over it.
 */
package com.valrelor.beat.mix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.fragments.AddMatchedTrackListFragment;
import com.valrelor.beat.fragments.AddMixListFragment;
import com.valrelor.beat.fragments.AddRecentTrackListFragment;
import com.valrelor.beat.fragments.AddSearchTrackListFragment;
import com.valrelor.beat.fragments.AddStarTrackListFragment;
import com.valrelor.beat.helpers.MixHelper;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.radio.SearchBar;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;
import com.valrelor.beat.widgets.toolbar.UnderlineTabIndicator;


import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class TrackAddActivity extends BeatActivity {
    /**
     * Values of the "mode" extra; onCreate falls back to MODE_FOR_MIX when the extra is missing.
     */
    public final static int MODE_FOR_MIX = 0x0;
    public final static int MODE_FOR_TRACK = 0x01;

    static public void startForMix(FragmentActivity context, MixContent mix) {
        final Intent i = new Intent(context, TrackAddActivity.class);
        i.putExtra("mode", MODE_FOR_MIX);
        i.putExtra("mix", (Parcelable) mix);
        // Request code 2; the caller gets result code 1 and the extras set in the save handler
        // when tracks are added.
        context.startActivityForResult(i, 2);
    }

    static public void startForTrack(Context context) {
        startForTrack(context, false);
    }

    /**
     * addingMixAvailable adds the fourth, mix-list tab, which is the only way checkedMixId can be
     * chosen from this screen's pages.
     */
    static public void startForTrack(Context context, boolean addingMixAvailable) {
        final Intent i = new Intent(context, TrackAddActivity.class);
        i.putExtra("mode", MODE_FOR_TRACK);
        i.putExtra("adding_mix_available", addingMixAvailable);
        context.startActivity(i);
    }

    private Intent intent;

    public int mode;
    MixContent mix;
    public String checkedMixId;
    /**
     * Shared selection; its size is shown on the save button in mix mode and in the cancel prompt
     * on back.
     */
    public List<String> checkedTrackIds = new ArrayList<String>();
    private boolean addingMixAvailable = false;

    private AddTrackListPagerAdapter pagerAdapter;
    AddSearchTrackListFragment searchFragment;
    private AddStarTrackListFragment starFragment;
    private AddRecentTrackListFragment recentFragment;
    private AddMatchedTrackListFragment matchedFragment;
    private AddMixListFragment mixFragment;

    private TitleToolbar titleToolbar;
    private SearchBar trackSearchBar;
    private TextView trackSaveToMix;

    private TextView txtStarred;
    private TextView txtRecent;
    private TextView txtMatched;
    private TextView txtMix;
    UnderlineTabIndicator tabIndicator;
    View[] tabs;

    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_add);

        intent = getIntent();
        mode = intent.getIntExtra("mode", MODE_FOR_MIX);
        mix = intent.getParcelableExtra("mix");
        addingMixAvailable = intent.getBooleanExtra("adding_mix_available", false);
        // finish does not end onCreate, so the rest of the setup still runs before the activity
        // closes.
        if (mode == MODE_FOR_MIX && mix == null) {
            Log.e("TrackAddActivity", "Illegal Argument, mix is not specified");
            finish();
        }
        titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
        titleToolbar.setTitle(getString(R.string.add_tracks));
        titleToolbar.hideSearchButton();

        trackSearchBar = (SearchBar) findViewById(R.id.track_search_bar);
        trackSearchBar.setHint(R.string.search_track_name);

        txtStarred = (TextView) findViewById(R.id.txt_starred);
        txtRecent = (TextView) findViewById(R.id.txt_recent_listened);
        txtMatched = (TextView) findViewById(R.id.txt_matched);
        txtMix = (TextView) findViewById(R.id.txt_mix);
        tabIndicator = (UnderlineTabIndicator)findViewById(R.id.tab_indicator);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new AddTrackListPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With at most four pages, a limit of 3 keeps every page alive, so the fragment fields
        // stay set for updateCheckedTrackIds.
        viewPager.setOffscreenPageLimit(3);

        tabIndicator.setTabsCount(pagerAdapter.getCount());
        tabIndicator.setCurrentTab(0);
        trackSaveToMix = (TextView) findViewById(R.id.btn_track_save_to_mix);
        trackSaveToMix.setClickable(false);

        // Array order must match the adapter positions (0 recent, 1 starred, 2 matched, 3 mix),
        // and its length must equal getCount, because onPageSelected indexes it by page number.
        if (!addingMixAvailable) {
            tabs = new View[] { txtRecent, txtStarred, txtMatched };
        } else {
            tabs = new View[] { txtRecent, txtStarred, txtMatched, txtMix };
            txtMix.setVisibility(View.VISIBLE);
        }

        // Hidden until something is checked; updateCheckedTrackIds shows it again.
        updateSaveButton(false);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                for(View tab : tabs){
                    if (tab != null){
                        tab.setSelected(false);
                    }
                }
                tabs[i].setSelected(true);
                tabIndicator.setCurrentTab(i);

            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

        });

        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab view's tag must hold its page position as an integer string, or
                // parseInt throws.
                final int index = Integer.parseInt(view.getTag().toString());
                viewPager.setCurrentItem(index, true);
            }
        };

        txtRecent.setOnClickListener(tabListener);
        txtStarred.setOnClickListener(tabListener);
        txtMatched.setOnClickListener(tabListener);
        txtMix.setOnClickListener(tabListener);

        trackSaveToMix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when neither a track nor a mix is checked.
                if ((checkedTrackIds.size() == 0 || checkedTrackIds == null) && checkedMixId == null) {
                    return;
                }
                final BeatProgressDialog bpd = new BeatProgressDialog(TrackAddActivity.this);
                bpd.setCancelable(true);
                bpd.show();
                if (mode == MODE_FOR_MIX) {
                    MixHelper.addTracksAndDo(TrackAddActivity.this, mix, checkedTrackIds, new MixHelper.AddTracksAndDoResultHandler() {

                        @Override
                        public void onSuccess(MixContent createdMix, int addedTrackCount, List<MixTrackContent> mixTrackContents) {
                            if (bpd.isShowing()) {
                                bpd.dismiss();
                            }
                            final boolean isNewMix = mix.getId() == null;
                            // Copies the saved mix into the intent-supplied one, so mix_id below
                            // carries the id given by the save, including for a new mix.
                            mix.copy(createdMix);

                            Intent result = new Intent();
                            // True when the mix had no id before the copy.
                            result.putExtra("new_mix", isNewMix);
                            result.putExtra("cover_changed", false);
                            result.putExtra("mix_id", mix.getId());
                            result.putExtra("added_track_count", addedTrackCount);

                            Events.MixChangedEvent.post(createdMix.getId(), createdMix, 2);
                            // Result code 1 with the extras above; the activity then closes.
                            setResult(1, result);
                            finish();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            if (bpd.isShowing()) {
                                bpd.dismiss();
                            }
                            // On failure the activity stays open with the selection intact, so the
                            // user can tap save again.
                            Log.e("TrackAddActivity", throwable.getMessage(), throwable);
                            BeatToastDialog.showErrorShort(getString(R.string.add_track_failed));
                        }
                    });
                } else {
                    if (mode == MODE_FOR_TRACK) {
                        // Only the first checked track is posted, and a checked track takes
                        // precedence over a checked mix.
                        if (!checkedTrackIds.isEmpty()) {
                            EventBus.getDefault().post(new Events.TrackSelectedEvent(checkedTrackIds.get(0)));
                        } else if (checkedMixId != null) {
                            EventBus.getDefault().post(new Events.MixSelectedEvent(checkedMixId));
                        }
                    }

                    if (bpd.isShowing()) {
                        bpd.dismiss();
                    }
                    finish();
                }
            }
        });

        trackSearchBar.setOnSearchListener(new SearchBar.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                // Case : Search Keyword has inputted.
                if (!TextUtils.isEmpty(keyword)) {
                    // Each non-empty search replaces the previous result fragment; an empty
                    // keyword leaves the current result in place.
                    searchFragment = new AddSearchTrackListFragment(keyword);
                    // commitAllowingStateLoss lets the swap go through even if it runs after the
                    // activity's state was saved.
                    getSupportFragmentManager().beginTransaction().replace(R.id.search_result_container, searchFragment).commitAllowingStateLoss();
                }
            }
        });

        viewPager.setCurrentItem(0);
        // Marks the first tab by hand, since setting the initial item does not fire
        // onPageSelected.
        tabs[0].setSelected(true);

    }

    private void updateSaveButton(boolean enabled) {
        if (enabled) {
            trackSaveToMix.setVisibility(View.VISIBLE);
        } else {
            trackSaveToMix.setVisibility(View.GONE);
        }
    }

    /**
     * Called after the shared selection changes. It redraws each page that exists and then sets
     * the button. In track mode the button is shown whenever anything is checked. In mix mode,
     * three checked tracks show the txt_add label followed by "(3)", and an empty selection hides
     * the button.
     */
    public void updateCheckedTrackIds() {
        if (starFragment != null) {
            starFragment.notifyDataSetChanged();
        }
        if (recentFragment != null) {
            recentFragment.notifyDataSetChanged();
        }
        if (matchedFragment != null) {
            matchedFragment.notifyDataSetChanged();
        }
        if (mixFragment != null && mixFragment.adapter != null) {
            mixFragment.adapter.notifyDataSetChanged();
        }
        if (searchFragment != null) {
            searchFragment.notifyDataSetChanged();
        }

        if (mode == MODE_FOR_TRACK) {
            updateSaveButton(!checkedTrackIds.isEmpty() || checkedMixId != null);
        } else if (checkedTrackIds.size() > 0) {
            trackSaveToMix.setText(String.format("%s(%d)", getString(R.string.txt_add), checkedTrackIds.size()));
            updateSaveButton(true);
        } else {
            trackSaveToMix.setText(R.string.txt_add);
            updateSaveButton(false);
        }
    }

    /**
     * Back first closes an open search, then asks for confirmation if anything is checked, and
     * otherwise behaves normally.
     */
    @Override
    public void onBackPressed() {
        // Case : Keyword has inputted, press back button.
        if (searchFragment != null) {
            if (searchFragment != null) {
                getSupportFragmentManager().beginTransaction().remove(searchFragment).commitAllowingStateLoss();
                searchFragment = null;
                trackSearchBar.cancel();
            }
        } else if (checkedTrackIds.size() > 0 || checkedMixId != null) {
            final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(this);
            // The prompt is formatted with the number of checked tracks; "quit" finishes the
            // activity and "no" only closes the dialog.
            builder.setMessage(getString(R.string.track_add_cancel_confirm, checkedTrackIds.size()))
                    .setNeutralButton(R.string.quit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    final class AddTrackListPagerAdapter extends FragmentPagerAdapter {
        public AddTrackListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions follow the tabs array; any position above 2 gives the mix list, which is
         * reachable only when getCount is 4.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                recentFragment = new AddRecentTrackListFragment();
                return recentFragment;
            } else if (position == 1) {
                starFragment = new AddStarTrackListFragment();
                return starFragment;
            } else if (position == 2) {
                matchedFragment = new AddMatchedTrackListFragment();
                return matchedFragment;
            } else {
                mixFragment = new AddMixListFragment();
                return mixFragment;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the fragment manager restored, without
            // calling getItem, so the fields are reassigned here to point at the live instances.
            final Object item = super.instantiateItem(container, position);
            if (position == 0) {
                recentFragment = (AddRecentTrackListFragment) item;
            } else if (position == 1) {
                starFragment = (AddStarTrackListFragment) item;
            } else if (position == 2) {
                matchedFragment = (AddMatchedTrackListFragment) item;
            } else {
                mixFragment = (AddMixListFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Four pages when a mix can be chosen, otherwise three; the tab indicator count is
            // taken from this.
            return addingMixAvailable ? 4 : 3;
        }
    }
}
