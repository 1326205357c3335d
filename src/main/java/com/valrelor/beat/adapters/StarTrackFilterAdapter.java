/*
 * Lists track filters with a name, a song count and a check mark on the filter that matches the
 * one passed in. getView reuses rows through a FilterViewHolder tag and marks a row selected when
 * its key equals the current filter's key.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.StarTrackFilter;

import java.util.List;

public final class StarTrackFilterAdapter extends BaseAdapter {
    private Context context;
    private List<StarTrackFilter> filters;
    /**
     * Fixed at construction; null leaves every row unselected.
     */
    private StarTrackFilter currentFilter;

    final class FilterViewHolder {
        ImageView ivChecked;
        TextView txtName;
        TextView txtCount;
    }

    public StarTrackFilterAdapter(Context context, List<StarTrackFilter> filters, StarTrackFilter currentFilter) {
        this.context = context;
        this.filters = filters;
        this.currentFilter = currentFilter;
    }

    @Override
    public final int getCount() {
        return filters.size();
    }

    public final StarTrackFilter getItem(int position) {
        return filters.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FilterViewHolder viewHolder;
        View view = convertView;

        // Inflates the row and looks up its views only for new rows; recycled rows take the holder
        // from the tag.
        if(convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.widget_star_filter_item, null);

            viewHolder = new FilterViewHolder();
            viewHolder.ivChecked = (ImageView)view.findViewById(R.id.iv_checked);
            viewHolder.txtName = (TextView)view.findViewById(R.id.txt_filter_name);
            viewHolder.txtCount = (TextView)view.findViewById(R.id.txt_filter_count);
            view.setTag(viewHolder);
        } else {
            viewHolder = (FilterViewHolder)view.getTag();
        }

        final StarTrackFilter filter = getItem(position);
        boolean selected;

        // Selection compares keys with equals, so a different filter object with the same key
        // still counts as selected.
        if(currentFilter != null && currentFilter.key.equals(filter.key)) {
            selected = true;
        } else {
            selected = false;
        }

        Resources resources = context.getResources();
        // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not a row
        // is checked; the selected name is orange and the others white.
        viewHolder.ivChecked.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        viewHolder.txtName.setTextColor(resources.getColor(selected ? R.color.beat_orange : R.color.white));
        viewHolder.txtName.setText(filter.getFilterName(this.context));
        // The count is formatted through a string resource.
        viewHolder.txtCount.setText(resources.getString(R.string.num_of_songs, filter.count));

        return view;
    }
}
