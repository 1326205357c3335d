/*
 * Shows a list of mixes for picking one, each row with the mix name, a cover image and a line
 * built from its date and track count. getView inflates a row once, caches its child views in a
 * SelectMixViewHolder stored as the view tag, and refills them from the mix at that position on
 * every call.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.CoverImageView;

import java.util.Calendar;
import java.util.List;

public final class SelectMixListAdapter implements ListAdapter {
    private List<MixContent> mixes;
    private Context context;

    final class SelectMixViewHolder {
        CoverImageView imageView;
        TextView takedAt;
        TextView title;
    }

    public SelectMixListAdapter(Context context, List<MixContent> mixes) {
        this.context = context;
        this.mixes = mixes;
    }

    @Override
    public final void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public final void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public final int getCount() {
        return mixes.size();
    }

    @Override
    public final Object getItem(int position) {
        return mixes.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Ids are row positions, and hasStableIds reports them as stable.
        return position;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MixContent mix = mixes.get(position);
        SelectMixViewHolder viewHolder;
        View view = convertView;

        // A null convertView means a new row is inflated and its child views are looked up once;
        // recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.selectable_mix_item, null);
            viewHolder = new SelectMixViewHolder();
            viewHolder.title = (TextView) view.findViewById(R.id.cover_flow_item_title);
            viewHolder.takedAt = (TextView) view.findViewById(R.id.cover_flow_item_taked_at);
            viewHolder.imageView = (CoverImageView) view.findViewById(R.id.cover_flow_item_image_view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SelectMixViewHolder) view.getTag();
        }

        // Month and year are taken from the mix's date through a Calendar.
        Calendar cal = Calendar.getInstance();
        cal.setTime(mix.getOwnedAtOrCreatedAt());

        StringBuilder builder = new StringBuilder();
        // Calendar.MONTH counts from 0, so the +1 turns March from 2 into 3 before monthToString;
        // the track count is appended in parentheses.
        builder.append(context.getString(R.string.mix_taked_at_and_length, TextUtil.monthToString(cal.get(Calendar.MONTH) + 1), cal.get(Calendar.YEAR)))
                .append(" (")
                .append(TextUtil.getTracksCountString(mix.getTracksCount()))
                .append(")");

        // The formatted text is parsed as HTML, so markup in the string resource is rendered
        // rather than shown.
        Spanned takedAt = Html.fromHtml(builder.toString());
        viewHolder.takedAt.setText(takedAt);

        viewHolder.title.setText(mix.getName());
        // The resize option is set on every bind because a recycled row's image view is reused.
        viewHolder.imageView.setImageResizeOption(CoverImageView.ImageResizeOption.VIEW_WIDTH);
        viewHolder.imageView.setCoverByUrl(mix.getCoverUrl());

        return view;
    }

    @Override
    public final int getItemViewType(int position) {
        // There is one row layout only, so every position reports type 0.
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public final boolean isEnabled(int position) {
        return true;
    }
}
