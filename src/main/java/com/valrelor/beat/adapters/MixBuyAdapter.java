/*
 * Shows tracks with cover art, title and artist names, using the view-holder pattern. A row is
 * inflated once, its three child views are looked up and stored in its tag, and recycled rows
 * reuse them without searching again. Each bind then loads the cover through ImageHelper and sets
 * both texts from the track.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.TrackContent;

import java.util.List;

public final class MixBuyAdapter extends BaseAdapter {
  private Context context;
  private List<TrackContent> trackList;

  public MixBuyAdapter(Context context, List<TrackContent> trackList) {
    this.context = context;
    this.trackList = trackList;
  }

  @Override
  public int getCount() {
    return trackList.size();
  }

  @Override
  public Object getItem(int position) {
    return getTrack(position);
  }

  private TrackContent getTrack(int position) {
    return trackList.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TrackContent track = getTrack(position);
    TrackViewHolder trackViewHolder;

    // Only a null convertView triggers inflation; any recycled view is expected to carry a
    // TrackViewHolder tag.
    if (convertView == null) {
      // Inflated without a parent view.
      convertView = LayoutInflater.from(context).inflate(R.layout.track_buy_track_item, null);

      trackViewHolder = new TrackViewHolder();
      trackViewHolder.coverImageView = (ImageView) convertView.findViewById(R.id.img_cover_art);
      trackViewHolder.titleTextView = (TextView) convertView.findViewById(R.id.txt_track);
      trackViewHolder.artistTextView = (TextView) convertView.findViewById(R.id.txt_artist);

      convertView.setTag(trackViewHolder);
    } else {
      trackViewHolder = (TrackViewHolder) convertView.getTag();
    }

    ImageHelper.displayAlbumCover(track, trackViewHolder.coverImageView);
    trackViewHolder.titleTextView.setText(track.getName());
    trackViewHolder.artistTextView.setText(track.getCoverArtistNamesString());

    return convertView;
  }

  /**
   * Holds one row's three child views between binds.
   */
  final class TrackViewHolder {
    ImageView coverImageView;
    TextView titleTextView;
    TextView artistTextView;
  }
}
