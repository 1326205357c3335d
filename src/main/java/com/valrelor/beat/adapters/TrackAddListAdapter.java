/*
 * Shows tracks as checkable rows for adding to a mix and reports each check or uncheck to a
 * listener. On every bind the checked state comes from the hosting TrackAddActivity's
 * checkedTrackIds. Clicks toggle the row and tell the listener which track id to add or remove.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.mix.TrackAddActivity;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.tracks.AddTrackItemView;

import java.util.List;

public final class TrackAddListAdapter extends BaseAdapter {

    /**
     * Told the track id after each toggle; the adapter itself keeps no checked set.
     */
    public interface OnCheckStateChangeListener {
        void onAddCheckedTrackId(String trackId);
        void onRemoveCheckedTrackId(String trackId);
    }

    private Context context;
    private List<TrackContent> trackList;
    private OnCheckStateChangeListener listener;

    public TrackAddListAdapter(Context context, List<TrackContent> trackList, OnCheckStateChangeListener listener) {
        this.context = context;
        this.trackList = trackList;
        this.listener = listener;
    }

    @Override
    public final int getCount() {
        return this.trackList.size();
    }

    public final Object getItem(int position) {
        return getTrack(position);
    }

    private TrackContent getTrack(int position) {
        return this.trackList.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        final TrackContent track = getTrack(position);
        View view = convertView;

        // Recycled views of another type are dropped so that a fresh AddTrackItemView is made.
        if (view != null && !(view instanceof AddTrackItemView)) {
            view = null;
        }

        final AddTrackItemView trackItemView;
        if (view == null) {
            trackItemView = new AddTrackItemView(this.context);
        } else {
            trackItemView = (AddTrackItemView) view;
        }

        trackItemView.setTrack(track);

        // The context passed in must be a TrackAddActivity, because the checked ids are read from
        // it.
        trackItemView.setChecked(((TrackAddActivity) context).checkedTrackIds.contains(track.getId()));

        // A new listener is set on each bind so the click acts on the track now shown in this
        // recycled row. The row is toggled before the listener is called, so the listener sees the
        // new state.
        trackItemView.setOnCheckButtonClickListener(new AddTrackItemView.OnCheckButtonClickListener() {
            @Override
            public void onCheckButtonClick(AddTrackItemView view) {
                view.setChecked(!view.checked);
                if(listener != null) {
                    if(view.checked)
                        listener.onAddCheckedTrackId(track.getId());
                    else
                        listener.onRemoveCheckedTrackId(track.getId());
                }
            }
        });

        return trackItemView;
    }
}
