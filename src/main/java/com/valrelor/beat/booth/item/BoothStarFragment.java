/*
 * Shows the starred tracks of a booth page as a paged list. onCreateView builds the list with a
 * placeholder header and a loading footer, binds a StarListAdapter tied to the parent's track
 * action bar, and then starts the first load. Scrolling to the bottom asks the adapter for more
 * while it is idle and has more, and the footer hides once the adapter reports the end. Each
 * scroll is also passed to the parallax holder.
 */
package com.valrelor.beat.booth.item;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrelor.beat.R;
import com.valrelor.beat.booth.adapters.AbstractListAdapter;
import com.valrelor.beat.booth.adapters.StarListAdapter;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;

public final class BoothStarFragment extends BoothItemFragment {

    private ListView starListView;

    FrameLayout loadingFooter;
    private TrackListActionBar trackListActionBar;

    StarListAdapter starListAdapter;

    /**
     * Stores the bar and enables its features at once; onCreateView then replaces it with the bar
     * found in the parent fragment's view.
     */
    public static BoothStarFragment newInstance(int position, UserContent userContent, TrackListActionBar trackListActionBar) {
        BoothStarFragment frag = new BoothStarFragment();

        frag.setArguments(makeArguments(position, userContent));
        frag.trackListActionBar = trackListActionBar;
        frag.trackListActionBar.enableFeatures(6);

        return frag;
    }

    @Override
    protected final GAValue.STATE getGAState() {
        return GAValue.STATE.STARRED;
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_booth_star, container, false);
        // A page the system re-creates has no bar, and one kept over a rotation has the old view's.
        trackListActionBar = (TrackListActionBar) getParentFragment().getView().findViewById(R.id.star_track_list_action_bar);
        trackListActionBar.enableFeatures(6);
        starListView = (ListView) v.findViewById(R.id.star_list);

        // The placeholder takes list position 0, so the first starred row sits at position 1,
        // which adjustScroll relies on.
        View placeholder = getListPlaceholder(inflater, starListView);
        starListView.addHeaderView(placeholder);

        // loading footer
        loadingFooter = (FrameLayout) inflater.inflate(R.layout.loading_footer, starListView, false);
        // Color 0 is fully transparent ARGB, so the list background shows through the footer.
        loadingFooter.setBackgroundColor(0);
        starListView.addFooterView(loadingFooter);

        starListAdapter = new StarListAdapter(activity, owner, trackListActionBar);
        // Shows the footer while more pages may come and hides it once the adapter reports the
        // end.
        starListAdapter.onReachEndHandler = new AbstractListAdapter.OnReachEndHandler() {
            @Override
            public final void onReachEnd(boolean reachEnd) {
                if (reachEnd) {
                    // no more items
                    if (loadingFooter != null) {
                        loadingFooter.setVisibility(View.GONE);
                    }
                } else {
                    if (loadingFooter != null) {
                        loadingFooter.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        starListView.setAdapter(starListAdapter);
        starListView.setOnScrollListener(new OnBoothScrollListener() {
            // Loading more starts only when the last adapter position is on screen with its bottom
            // inside the list, and the adapter is neither mid-load nor out of pages. With a header
            // and footer added, that last position is the footer row.
            @Override
            public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load more data if ready
                if (view.getAdapter() != null && view.getChildCount() > 0 && view.getLastVisiblePosition() >= 0
                        && view.getLastVisiblePosition() == view.getAdapter().getCount() - 1
                        && view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
                    // reach the end
                    if (!starListAdapter.loading && starListAdapter.hasMore) {
                        starListAdapter.loadMore();
                    }
                }

                // scroll notification for parallax header
                if (scrollTabHolder != null) {
                    // Passed on every scroll, whether or not more was loaded, so the shared header
                    // tracks this page.
                    scrollTabHolder.onListViewScroll(view, pagePosition);
                }
            }
        });
        // Runs after the handler, the adapter and the scroll listener are attached, so callbacks
        // from the first load find them in place.
        starListAdapter.init();

        return v;
    }

    /**
     * Puts the first data row scrollHeight pixels below the top; for example, 120 aligns row 1 at
     * y = 120 under the header. A zero height leaves alone a list already scrolled past its first
     * row.
     */
    @Override
    public final void adjustScroll(int scrollHeight) {
        if (starListView != null) {
            // keep the current position when the list is already scrolled past the first item
            if (scrollHeight == 0 && starListView.getFirstVisiblePosition() > 0) {
                return;
            }
            starListView.setSelectionFromTop(1, scrollHeight);
        }
    }

    /**
     * Clears any checked rows when the page changes; both null checks cover calls made before the
     * view and the inner adapter exist.
     */
    @Override
    public final void onPageChanged() {
        if (starListAdapter != null) {
            if (starListAdapter.innerAdapter != null) {
                starListAdapter.innerAdapter.clearCheck();
            }
        }
    }

}
