/*
 * Fills the base track-adding list with recently played tracks, twenty per page, at offset page
 * times twenty, so page 1 starts at 20.
 */
package com.valrelor.beat.fragments;

import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;

public final class AddRecentTrackListFragment extends AddTrackListBaseFragment {

  @Override
  protected void getTrackList(final int page, final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
      TrackResolver.create(activity).getPlayedTracks(page * 20, 20, handler);
  }

}
