/*
 * Shows a booth owner's recent play log as a paged list with a loading footer, using a
 * LogListAdapter that also drives the booth's track action bar. It stays registered on the default
 * EventBus from onCreate to onDestroy, so track deletions remove rows at once and the first radio
 * sound completes a pending radio play request. Scrolling to the very bottom asks the adapter for
 * more rows when it is idle and has more, and the footer stays shown until the adapter reports the
 * end. onPageChanged clears row checks when the pager leaves this page.
 */
package com.valrelor.beat.booth.item;

import de.greenrobot.event.EventBus;


import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.booth.adapters.AbstractListAdapter;
import com.valrelor.beat.booth.adapters.LogListAdapter;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.widgets.tracks.TrackListActionBar;

public final class BoothLogFragment extends BoothItemFragment {

    private ListView logListView;
    LogListAdapter logListAdapter;
    private TrackListActionBar trackListActionBar;
    private RadioHelper.RadioPlayRequestCallback radioPlayRequestCallback;
    FrameLayout loadingFooter;

    /**
     * actionBar must not be null, because enableFeatures is called on it at once. It is held only
     * in a field, not in the arguments, so onCreateView takes the booth's current bar again.
     */
    public static BoothLogFragment newInstance(int position, UserContent owner, TrackListActionBar actionBar) {
        BoothLogFragment f = new BoothLogFragment();
        Bundle args = makeArguments(position, owner);
        f.setArguments(args);
        f.trackListActionBar = actionBar;

        f.trackListActionBar.enableFeatures(7);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        radioPlayRequestCallback = RadioHelper.getRadioPlayRequestCallback(false);
    }

    @Override
    protected GAValue.STATE getGAState() {
        return GAValue.STATE.RECENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_booth_log, container, false);
        // A page the system re-creates has no bar, and one kept over a rotation has the old view's.
        trackListActionBar = (TrackListActionBar) getParentFragment().getView().findViewById(R.id.log_track_list_action_bar);
        trackListActionBar.enableFeatures(7);

        logListView = (ListView) v.findViewById(R.id.log_list);
        View placeHolderView = getListPlaceholder(inflater, logListView);
        logListView.addHeaderView(placeHolderView);

        // Inflated against the list only for its layout params; it joins the list through
        // addFooterView, and both header and footer are added before setAdapter.
        loadingFooter = (FrameLayout) inflater.inflate(R.layout.loading_footer, logListView, false);
        loadingFooter.setBackgroundColor(Color.TRANSPARENT);
        logListView.addFooterView(loadingFooter);

        logListAdapter = new LogListAdapter(activity, owner, currentUser, trackListActionBar, radioPlayRequestCallback);
        // reachEnd true hides the footer; false keeps it visible as a loading row.
        logListAdapter.onReachEndHandler = new AbstractListAdapter.OnReachEndHandler() {
            @Override
            public void onReachEnd(boolean reachEnd) {
                if (loadingFooter != null) {
                    loadingFooter.setVisibility(reachEnd ? View.GONE : View.VISIBLE);
                }
            }
        };
        logListView.setAdapter(logListAdapter);
        logListView.setOnScrollListener(new OnBoothScrollListener() {
            @Override
            public void onScroll(final AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The adapter here is the list's wrapped adapter, so its count includes the
                // placeholder header and the footer. More rows load only when that last row, the
                // footer, is on screen with its bottom inside the list, and only while the adapter
                // is not loading and still has more.
                if (view.getAdapter() != null && view.getChildCount() > 0 && view.getLastVisiblePosition() >= 0) {
                    if (view.getLastVisiblePosition() == view.getAdapter().getCount() - 1 && view.getChildAt(view.getChildCount() - 1).getBottom() <= view.getHeight()) {
                        if (!logListAdapter.loading) {
                            if (logListAdapter.hasMore){
                                logListAdapter.loadMore();
                            }
                        }
                    }
                }
                // Runs on every scroll, whether or not more rows were requested.
                if (scrollTabHolder != null) {
                    scrollTabHolder.onListViewScroll(view, pagePosition);
                }
            }
        });
        logListAdapter.init();
        return v;
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        if (logListView == null) {
            return;
        }

        if (scrollHeight == 0 && logListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        logListView.setSelectionFromTop(1, scrollHeight);
    }

    /**
     * Completes the radio request only while one is pending, so a sound event with no open request
     * does nothing.
     */
    public void onEventMainThread(final Events.RadioFirstSound e) {
        if (radioPlayRequestCallback != null && radioPlayRequestCallback.isOnRequest()) {
            radioPlayRequestCallback.onComplete();
        }
    }

    public void onEventMainThread(final Events.DeletePlayTrackEvent e) {
        // 음악을 삭제 한 경우 해당 음악을 리스트에서도 바로 삭제 시켜야 한다.
        if (e.getTrackId() == null || logListAdapter == null) {
            return;
        }

        String trackId = e.getTrackId();
        // Only the first log with the id is removed. The break also ends the loop right after
        // remove, which keeps the for-each iterator from failing on the changed list. The list is
        // redrawn even if nothing matched.
        if (logListAdapter.playLogs != null) {
            for (TrackContent content : logListAdapter.playLogs) {
                if (trackId.equals(content.getId())) {
                    logListAdapter.playLogs.remove(content);
                    break;
                }
            }
            logListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageChanged() {
        // Does nothing when the adapter or its inner adapter has not been built.
        if (logListAdapter != null) {
            if (logListAdapter.innerAdapter != null) {
                logListAdapter.innerAdapter.clearCheck();
            }
        }
    }
}
