package com.valrelor.beat.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.provider.contents.TrackContent;

import java.util.List;

/**
 * Base of the now-playing track pagers: one page view per track, removed when destroyed.
 * lastPosition lets the screen tell the swipe direction.
 */
public abstract class TrackPagerAdapter extends PagerAdapter {

    protected final Context context;
    protected List<TrackContent> tracks;
    public int lastPosition = 0;

    public TrackPagerAdapter(Context context) {
        this(context, null);
    }

    public TrackPagerAdapter(Context context, List<TrackContent> tracks) {
        this.context = context;
        this.tracks = tracks;
    }

    @Override
    public int getCount() {
        return tracks == null ? 0 : tracks.size();
    }

    /** The track of a page, or null when the pager holds no track list or position is out of it. */
    public TrackContent getItem(int position) {
        if (tracks == null || position < 0 || position >= tracks.size()) {
            return null;
        }
        return tracks.get(position);
    }

    @Override
    public abstract View instantiateItem(ViewGroup container, int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
