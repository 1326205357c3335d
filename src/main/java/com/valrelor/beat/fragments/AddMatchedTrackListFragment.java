/*
 * Fills the base track-adding list with matched tracks, twenty per page, starting at offset page
 * times twenty, so page 2 starts at 40.
 */
package com.valrelor.beat.fragments;

import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

public final class AddMatchedTrackListFragment extends AddTrackListBaseFragment {

  @Override
  protected void getTrackList(final int page, final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
      TrackResolver.create(activity).getMatchedTracks(page * 20, 20, handler);
  }

}
