/*
 * Fills the base track-adding list with search results for the keyword given at construction,
 * twenty per page. Built with the no-argument constructor, the keyword stays null.
 */
package com.valrelor.beat.fragments;

import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

public final class AddSearchTrackListFragment extends AddTrackListBaseFragment {
  private String keyword;

  public AddSearchTrackListFragment() {
  }
  public AddSearchTrackListFragment(String keyword) {
    this.keyword = keyword;
  }

  @Override
  protected void getTrackList(final int page, final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
      TrackResolver.create(activity).searchTracks(keyword, page * 20, 20, handler);
  }

}
