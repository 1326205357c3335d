/*
 * Fills the base track-adding list with starred tracks, twenty per page, at offset page times
 * twenty, so page 3 starts at 60.
 */
package com.valrelor.beat.fragments;

import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

public final class AddStarTrackListFragment extends AddTrackListBaseFragment {

  @Override
  protected void getTrackList(final int page, final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
      TrackResolver.create(activity).getStarredTracks(page * 20, 20, handler);
  }

}
