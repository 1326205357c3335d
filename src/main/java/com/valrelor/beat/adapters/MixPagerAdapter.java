/*
 * Shows one pager page per playable id, each built from a mix-track layout whose MixTrackView gets
 * the whole mix, the full track list, the id list and the page index, and works out its own track
 * from these. The layout also tags each page with its index. Because getItemPosition reports every
 * page as gone, each notifyDataSetChanged makes the pager rebuild all pages.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.mix.MixTrackView;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;

import java.util.List;

public final class MixPagerAdapter extends TrackPagerAdapter {

    public MixContent mix;
    public List<MixTrackContent> mixTracks;
    private List<String> playableIds;

    public MixPagerAdapter(Context context, MixContent mix, List<MixTrackContent> mixTracks, List<String> playableIds) {
        super(context);
        this.mix = mix;
        this.mixTracks = mixTracks;
        this.playableIds = playableIds;
    }

    @Override
    public int getCount() {
        // The page count follows playableIds, not mixTracks, and a null id list gives an empty
        // pager instead of an exception.
        return playableIds == null ? 0 : playableIds.size();
    }

    @Override
    public View instantiateItem(final ViewGroup container, final int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.mix_track_page_item, null);
        MixTrackView mixTrackView = (MixTrackView) view.findViewById(R.id.mix_track_view);
        mixTrackView.setMixTrack(mix, mixTracks, playableIds, position);
        view.setTag(position);
        // Inserted at child index 0. The pager finds the page through the returned view, not its
        // child order.
        container.addView(view, 0);
        return view;
    }

    @Override
    public int getItemPosition(Object item) {
        // POSITION_NONE makes the pager destroy and recreate every page on each data change, so
        // pages never show stale mix data.
        return POSITION_NONE;
    }
}
