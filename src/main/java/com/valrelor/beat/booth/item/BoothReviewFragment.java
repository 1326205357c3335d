/*
 * Shows reviews for the booth owner as a paged list with the booth placeholder header and a
 * loading footer. onCreateView wires a ReviewListAdapter whose end-of-data callback hides the
 * footer. The scroll listener loads more rows when the bottom of the list is reached, and init
 * starts the first load. adjustScroll aligns the list with a scroll offset given from outside.
 */
package com.valrelor.beat.booth.item;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrelor.beat.R;
import com.valrelor.beat.booth.adapters.AbstractListAdapter;
import com.valrelor.beat.booth.adapters.ReviewListAdapter;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.UserContent;

public final class BoothReviewFragment extends BoothItemFragment {
    private ListView reviewListView;
    ReviewListAdapter reviewListAdapter;
    FrameLayout loadingFooter;

    public static BoothReviewFragment newInstance(int position, UserContent owner) {
        BoothReviewFragment f = new BoothReviewFragment();
        Bundle args = makeArguments(position, owner);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_booth_review, container, false);

        reviewListView = (ListView) v.findViewById(R.id.review_list);
        View placeHolderView = getListPlaceholder(inflater, reviewListView);
        reviewListView.addHeaderView(placeHolderView);

        // Inflated with attachToRoot false, so it joins the list only through addFooterView,
        // before setAdapter.
        loadingFooter = (FrameLayout) inflater.inflate(R.layout.loading_footer, reviewListView, false);
        loadingFooter.setBackgroundColor(Color.TRANSPARENT);
        reviewListView.addFooterView(loadingFooter);

        reviewListAdapter = new ReviewListAdapter(activity, owner);
        reviewListAdapter.onReachEndHandler = new AbstractListAdapter.OnReachEndHandler() {
            @Override
            public void onReachEnd(boolean reachEnd) {
                if (loadingFooter != null) {
                    loadingFooter.setVisibility(reachEnd ? View.GONE : View.VISIBLE);
                }
            }
        };
        reviewListView.setAdapter(reviewListAdapter);
        reviewListView.setOnScrollListener(new OnBoothScrollListener() {
            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first check skips scroll calls before the list has children. The second
                // fires only when the last row of the wrapped adapter, here the footer, is fully
                // inside the list's height.
                if (view.getAdapter() != null && view.getChildCount() > 0 && view.getLastVisiblePosition() >= 0) {
                    if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1 && view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
                        // The loading flag keeps repeated scroll calls from starting a second
                        // request while one is running, and hasMore stops requests after the last
                        // page.
                        if (!reviewListAdapter.loading) {
                            if (reviewListAdapter.hasMore) {
                                reviewListAdapter.loadMore();
                            }
                        }
                    }
                }

                if (scrollTabHolder != null) {
                    scrollTabHolder.onListViewScroll(view, pagePosition);
                }
            }
        });
        reviewListAdapter.init();
        return v;
    }

    @Override
    protected GAValue.STATE getGAState() {
        return GAValue.STATE.REVIEW;
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        if (reviewListView == null) {
            return;
        }

        // An offset of 0 while past the header means the list stays where it is, rather than
        // jumping back to its top.
        if (scrollHeight == 0 && reviewListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        reviewListView.setSelectionFromTop(1, scrollHeight);
    }
}
