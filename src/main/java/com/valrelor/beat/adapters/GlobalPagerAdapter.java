/*
 * Pager adapter for tracks that inflates a fresh page for each position, binding its
 * GlobalTrackView to that position's track and the play context. Because getItemPosition reports
 * every page as gone, a data-set change makes the pager rebuild all of its pages. setTracks only
 * swaps the fields, so the new list and play context show up when the pages are next rebuilt.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.widgets.tracks.GlobalTrackView;

import java.util.List;

public final class GlobalPagerAdapter extends TrackPagerAdapter {
  private IBeatPlayContext playContext;

  public GlobalPagerAdapter(Context context, List<TrackContent> tracks, IBeatPlayContext playContext) {
    super(context, tracks);
    this.tracks = tracks;
    this.playContext = playContext;
  }

  @Override
  public int getItemPosition(Object object) {
    // return POSITION_NONE makes never cache and makes updated!
    return POSITION_NONE;
  }

  @Override
  public View instantiateItem(ViewGroup collection, int position) {
    // Inflated without a parent; it joins the pager through addView below.
    View globalView = LayoutInflater.from(context).inflate(R.layout.global_track_page_item, null);
    GlobalTrackView trackView = (GlobalTrackView) globalView.findViewById(R.id.global_track_view);
    trackView.setStream(getItem(position), playContext);
    // Tags the page with its position.
    globalView.setTag(position);
    // The page is inserted at index 0 of the container.
    collection.addView(globalView, 0);
    return globalView;
  }

  /**
   * Replaces the fields only; pages already built keep the old track and context until they are
   * recreated.
   */
  public void setTracks(List<TrackContent> tracks, IBeatPlayContext playContext) {
    this.tracks = tracks;
    this.playContext = playContext;
  }
}
