/*
 * Builds one EpisodeItemView per radio episode, reusing recycled rows of that type, and binds each
 * row to its episode together with the currentEpisode value fixed at construction.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.widgets.EpisodeItemView;

import java.util.List;

public final class EpisodeListAdapter extends BaseAdapter {
  private Context context;

  private List<RadioEpisode> episodes;
  /**
   * Set only in the constructor; no setter exists, so a different value needs a new adapter.
   */
  private int currentEpisode;

  public EpisodeListAdapter(Context context, List<RadioEpisode> episodes, int currentEpisode) {
    this.context = context;
    this.episodes = episodes;
    this.currentEpisode = currentEpisode;
  }

  @Override
  public int getCount() {
    return episodes.size();
  }

  @Override
  public RadioEpisode getItem(int position) {
    return episodes.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    RadioEpisode episode = getItem(position);
    EpisodeItemView itemView = null;

    // A recycled view of any other type is dropped and a new row is created.
    if (convertView != null && convertView instanceof EpisodeItemView) {
      itemView = (EpisodeItemView) convertView;
    } else {
      itemView = new EpisodeItemView(context);
    }

    // Every row receives the same currentEpisode value, whatever its position.
    itemView.setEpisode(episode, currentEpisode);
    return itemView;
  }
}
