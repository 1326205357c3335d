/*
 * Shows the current user's mixes in a list and opens a detail screen when one is tapped. onCreate
 * registers with EventBus and onDestroy unregisters and stops the adapter. onCreateView wires the
 * views before initView builds the adapter, so the list and progress bar exist when it is set. A
 * MixChangedEvent from the bus throws away the adapter and builds a new one, and the progress bar
 * hides once that adapter reports its first load.
 */
package com.valrelor.beat.mix;

import de.greenrobot.event.EventBus;


import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.booth.adapters.MixListAdapter;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.TouchableRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public final class MixFragment extends BeatFragment {

    /**
     * Reused for every tap: cleared and refilled from the adapter so the detail screen gets a
     * current copy of the list.
     */
    List<MixContent> mixList = new ArrayList<>();
    /**
     * Replaced on every reload; the old instance is terminated first so only one adapter is live.
     */
    MixListAdapter mixListAdapter;
    BeatActivity activity;
    private ListView mixListView;
    private TouchableRelativeLayout contentLayout;
    private AdapterView.OnItemClickListener mixClickListener;
    private ProgressBar progressBar;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        activity = (BeatActivity) getActivity();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (mixListAdapter != null) {
            mixListAdapter.terminate();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mix, container, false);
        contentLayout = (TouchableRelativeLayout) root.findViewById(R.id.fragment_wrapper);

        mixListView = (ListView) contentLayout.findViewById(R.id.mix_list);
        progressBar = (ProgressBar) contentLayout.findViewById(R.id.progress_bar);

        // The list view is the one child placed in the wrapper's exceptChildViews array.
        contentLayout.exceptChildViews = new View[] {mixListView};

        // Runs after mixListView and progressBar are assigned, because initView uses both.
        initView();

        mixClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position,
                                          long id) {
                // Positions with no adapter item are ignored. The detail screen gets the listed
                // mixes, header rows left out, and the tapped mix's index among them.
                if (mixListAdapter.getItem(position) != null) {
                    // The index passed on is found with indexOf, so it relies on the adapter
                    // returning the same object from getItem as from getMixes.
                    mixList.clear();
                    mixList.addAll(mixListAdapter.getMixes());
                    MixInfoActivity.Companion.start(activity, mixList, mixList.indexOf(mixListAdapter.getItem(position)));
                }
            }
        };
        mixListView.setOnItemClickListener(mixClickListener);

        return root;
    }

    private void initView() {
        // A fresh adapter is built each call, for whoever is the current user at that moment.
        mixListAdapter = new MixListAdapter(activity, UserResolver.i(activity).getCurrentUser());
        final MixFragment fragment = this;
        mixListAdapter.listener = new MixListAdapter.OnMixLoadedListener() {
            @Override
            public final void onLoaded() {
                // The load callback may arrive after the fragment has left its activity; the
                // isAdded check keeps it from touching the progress bar then.
                if (fragment.isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };

        mixListView.setAdapter(mixListAdapter);
        // init is called after setAdapter, so the list view is already attached when the adapter
        // starts loading.
        mixListAdapter.init();
    }

    private void reloadMixList() {
        if (mixListAdapter != null) {
            // Terminating before initView keeps the old adapter from loading or notifying
            // alongside the new one.
            mixListAdapter.terminate();
        }

        initView();
    }

    /**
     * Delivered on the main thread by EventBus; any status, whether 1, 3 or another value, reloads
     * the whole list.
     */
    @SuppressWarnings("unused")
    public final void onEventMainThread(Events.MixChangedEvent e) {
        if (e.status == 1) {
            reloadMixList();
        } else if (e.status == 3) {
            reloadMixList();
        } else {
            reloadMixList();
        }
    }
}
