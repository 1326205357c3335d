/*
 * Shows the booth owner's mixes in a list and opens the mix detail screen for a tapped row.
 * onCreateView finds the list and progress bar, then initView builds a MixListAdapter, hides the
 * progress bar when the adapter reports it has loaded, and starts loading with init. While
 * registered on the default EventBus, from onCreate to onDestroy, each mix change event ends the
 * current adapter and builds a fresh one through the same initView.
 */
package com.valrelor.beat.booth.item;

import de.greenrobot.event.EventBus;


import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.booth.adapters.MixListAdapter;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;

import java.util.ArrayList;
import java.util.List;

public final class BoothMixFragment extends BoothItemFragment {

    private ProgressBar progressBar;
    private ListView mixListView;
    MixListAdapter mixListAdapter;
    /**
     * Reused for each click; it is cleared and refilled from the adapter before the detail screen
     * opens.
     */
    List<MixContent> mixList = new ArrayList<>();
    private AdapterView.OnItemClickListener mixClickListener;

    public static BoothMixFragment newInstance(int pos, UserContent owner) {
        BoothMixFragment f = new BoothMixFragment();
        Bundle args = makeArguments(pos, owner);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected GAValue.STATE getGAState() {
        return GAValue.STATE.MIX;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_mix, container, false);
        mixListView = (ListView) v.findViewById(R.id.mix_list);
        View placeHolderView = getListPlaceholder(inflater, mixListView);
        mixListView.addHeaderView(placeHolderView);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // initView uses mixListView and progressBar, so it must follow the two lookups above.
        initView();
        mixClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks that resolve to no item are ignored. The detail screen gets the listed
                // mixes, header rows left out, and the tapped mix's index among them.
                int index = position - mixListView.getHeaderViewsCount();
                if (index >= 0 && mixListAdapter.getItem(index) != null) {
                    mixList.clear();
                    mixList.addAll(mixListAdapter.getMixes());
                    MixInfoActivity.Companion.start(activity, mixList, mixList.indexOf(mixListAdapter.getItem(index)));
                }
            }
        };
        mixListView.setOnItemClickListener(mixClickListener);
        return v;
    }

    private void initView() {
        mixListAdapter = new MixListAdapter(activity, owner);
        mixListAdapter.listener = new MixListAdapter.OnMixLoadedListener() {
            @Override
            public void onLoaded() {
                // The load may finish after the fragment is detached, so progressBar is only
                // touched while the fragment is added.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        mixListView.setAdapter(mixListAdapter);
        mixListView.setOnScrollListener(new OnBoothScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollTabHolder != null) {
                    scrollTabHolder.onListViewScroll(view, pagePosition);
                }
            }
        });
        mixListAdapter.init();
    }

    /**
     * terminate is called on the old adapter before initView replaces it, and the new adapter's
     * init loads the list again.
     */
    private void reloadMixList() {
        if (mixListAdapter != null) {
            mixListAdapter.terminate();
        }
        initView();
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        if (mixListView == null) {
            return;
        }

        // An offset of 0 while the header is already scrolled off leaves the list alone. Otherwise
        // row 1, the first mix, is placed scrollHeight pixels from the top so the header fills the
        // space above it; for example, 300 puts it 300 pixels down.
        if (scrollHeight == 0 && mixListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        mixListView.setSelectionFromTop(1, scrollHeight);
    }

    public void onEventMainThread(final Events.MixChangedEvent e) {
        // Every status, 1, 3 or any other, leads to the same full reload.
        if (e.status == 1) {
            reloadMixList();
        } else if (e.status == 3) {
            reloadMixList();
        } else {
            reloadMixList();
        }
    }
}
