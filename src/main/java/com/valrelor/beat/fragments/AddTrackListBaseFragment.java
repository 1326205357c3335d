/*
 * Abstract base for paged, checkable track lists on the track-adding screen; subclasses only
 * supply getTrackList to fetch one page. Building the view resets the paging state and loads page
 * 0 behind a spinner. After that, scrolling until the last child is fully on screen loads the next
 * page. The loading flag keeps one request in flight, and a page shorter than twenty rows ends
 * paging by removing the footer. Checking a row writes track ids into the host TrackAddActivity,
 * which must host this fragment.
 */
package com.valrelor.beat.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.R;
import com.valrelor.beat.adapters.TrackAddListAdapter;
import com.valrelor.beat.mix.TrackAddActivity;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

import java.util.ArrayList;
import java.util.List;

public abstract class AddTrackListBaseFragment extends BeatFragment {

  /**
   * Index of the last page requested; it is advanced before each scroll-triggered request and
   * rolled back by one if that request fails.
   */
  int page = 0;
  TrackAddActivity activity;

  ListView listView;
  ProgressBar progressBar;
  FrameLayout loadingFooter;

  List<TrackContent> trackList = new ArrayList<TrackContent>();
  TrackAddListAdapter adapter;
  /**
   * loading blocks a second page request while one is outstanding; hasMoreTracks turns false once
   * a short page arrives.
   */
  boolean loading = false;
  boolean hasMoreTracks = true;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.activity = (TrackAddActivity) getActivity();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
      final View lo = inflater.inflate(R.layout.fragment_add_track_list, container, false);
      this.listView = (ListView) lo.findViewById(R.id.track_list);
      this.progressBar = (ProgressBar) lo.findViewById(R.id.progress_bar);
      this.loadingFooter = (FrameLayout) LayoutInflater.from(getActivity()).inflate(R.layout.loading_footer, null);
      this.loadingFooter.setVisibility(View.GONE);

      final AddTrackListBaseFragment fragment = this;
      this.adapter = new TrackAddListAdapter(getActivity(), this.trackList, new TrackAddListAdapter.OnCheckStateChangeListener() {
          @Override
          public void onAddCheckedTrackId(final String trackId) {
              TrackAddActivity activity = fragment.activity;
              // In mode 1 only one track stays checked, so earlier ids are cleared before the new
              // one is added; in other modes ids accumulate.
              if(activity.mode == 1) {
                  activity.checkedTrackIds.clear();
              }
              activity.checkedTrackIds.add(trackId);
              activity.updateCheckedTrackIds();
          }
          @Override
          public void onRemoveCheckedTrackId(String trackId) {
              TrackAddActivity activity = fragment.activity;
              activity.checkedTrackIds.remove(trackId);
              activity.updateCheckedTrackIds();
          }
      });

      // The footer is added before setAdapter, an order that older platform releases require for
      // addFooterView.
      this.listView.addFooterView(this.loadingFooter);
      this.listView.setAdapter(this.adapter);
      this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(final AbsListView view, final int scrollState) {
          }
          @Override
          public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
              // Skips the check until the list has an adapter and laid-out children.
              if (!(fragment.listView.getAdapter() == null ||
                  fragment.listView.getChildCount() == 0 ||
                  fragment.listView.getLastVisiblePosition() < 0)) {
                  // With the footer attached, the list's adapter count includes it, so the last
                  // position is the footer itself. Example: 20 rows plus the footer give a count
                  // of 21, so position 20 must be visible and its bottom must lie within the list
                  // height.
                  if (fragment.listView.getLastVisiblePosition() == fragment.listView.getAdapter().getCount() - 1 &&
                      fragment.listView.getChildAt(fragment.listView.getChildCount() - 1).getBottom() <= fragment.listView.getHeight()) {
                      if (fragment.hasMoreTracks && !fragment.loading) {
                          // page is incremented first so the stored page matches the request;
                          // after page 0 this asks for page 1, offset 20.
                          fragment.loadPage(++fragment.page);
                      }

                  }
              }
          }
      });

      this.progressBar.setVisibility(View.VISIBLE);
      this.listView.setVisibility(View.GONE);

      // The rows and the paging state are reset before page 0 is loaded again.
      this.trackList.clear();
      this.page = 0;
      this.hasMoreTracks = true;
      this.loadPage(0);

      return lo;
  }

  private void loadPage(final int page) {
      // Without a view nothing is requested and loading stays false.
      if (this.listView != null) {
          this.loading = true;
          final AddTrackListBaseFragment fragment = this;
          getTrackList(page, new BaseResolver.AlbumListWithTotalCountResultHandler() {
              @Override
              public void onError(final Throwable throwable) {
                  Log.e("AddTrackListBaseFragment", "Error on AddTrackListBaseFragment#loadPage()", throwable);
                  // Rolls page back only if it still names this request, so the same page is
                  // retried on the next scroll to the bottom; a failed page 3 leaves page at 2.
                  if (fragment.page == page) {
                      fragment.page = page - 1;
                  }
                  fragment.loading = false;
              }
              @Override
              @SuppressWarnings("unchecked")
              public void onSuccess(final Object object) {
                  List<TrackContent> trackList = (List<TrackContent>) object;
                  fragment.loading = false;
                  try {
                      fragment.trackList.addAll(trackList);
                      fragment.adapter.notifyDataSetChanged();

                      // A page under twenty rows counts as the last: the footer is removed and no
                      // further scroll loads start. An empty first page also ends paging.
                      if (trackList.size() < 20) {
                          fragment.listView.removeFooterView(fragment.loadingFooter);
                          fragment.hasMoreTracks = false;
                      }
                      // Only on the first result: the spinner is swapped for the list and the
                      // footer hidden at creation is shown.
                      if (fragment.progressBar.isShown()) {
                          fragment.progressBar.setVisibility(View.GONE);
                          fragment.listView.setVisibility(View.VISIBLE);
                          fragment.loadingFooter.setVisibility(View.VISIBLE);
                      }
                  } catch (NullPointerException e) {}
              }

          });
      }
  }

  /**
   * Subclasses fetch twenty rows at offset page times twenty and must pass a List of TrackContent
   * to onSuccess, since the handler casts to that type.
   */
  protected abstract void getTrackList(int page, final BaseResolver.AlbumListWithTotalCountResultHandler handler);

  /**
   * Refreshes the rows from trackList; before the view is built there is no adapter and nothing
   * happens.
   */
  public final void notifyDataSetChanged() {
      if (adapter != null) {
          adapter.notifyDataSetChanged();
      }
  }
}
