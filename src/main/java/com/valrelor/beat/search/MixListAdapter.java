/*
 * Supplies mix rows to a list view from the mixes list, which the owning fragment assigns
 * directly. Each row reuses or builds a transparent-theme MixListItemView and looks up its name,
 * meta and cover views by id. It then loads the cover through the shared ImageLoader and shows the
 * mix name and a track-count line.
 */
package com.valrelor.beat.search;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MixListAdapter extends BaseAdapter {
    /**
     * Package-visible so the fragment can set it without a setter; null means no rows.
     */
    List<MixContent> mixes;
    private int limitItemCount;

    private MixListAdapter(Context context, int limitItemCount) {
        this.limitItemCount = limitItemCount;
    }

    public MixListAdapter(Context context) {
        this(context, Integer.MAX_VALUE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        MixListItemView mixListItemView = (MixListItemView) convertView;
        if (mixListItemView == null) {
            // theme 2: transparent item layout
            mixListItemView = new MixListItemView(parent.getContext(), 2);
        }
        MixContent mix = mixes.get(position);

        // Views are looked up by id on every call, so the item layout must contain mix_name,
        // mix_meta and iv_mix_cover.
        TextView mixNameTxt = (TextView) mixListItemView.findViewById(R.id.mix_name);
        TextView mixMetaTxt = (TextView) mixListItemView.findViewById(R.id.mix_meta);
        ImageView coverImage = (ImageView) mixListItemView.findViewById(R.id.iv_mix_cover);

        ImageLoader.getInstance().displayImage(mix.getCoverUrl(), coverImage);
        String trimmedKeyword = null;
        if (!TextUtils.isEmpty(trimmedKeyword)) {
            String htmlColor = String.format("#%06X", (0xFFFFFF & BeatApp.getInstance().getResources().getColor(R.color.white)));
            String highlightText = BeatUtil.highlightText(mix.getName(), null, htmlColor, false);
            mixNameTxt.setText(Html.fromHtml(highlightText));
        } else {
            mixNameTxt.setText(mix.getName());
        }

        // The track count is formatted into the mix_length string resource and rendered as HTML,
        // so any markup in that resource is applied to the meta text.
        String tracksCountString = TextUtil.getTracksCountString(mix.getTracksCount());
        String resultHTMLString = mixListItemView.getContext().getString(R.string.mix_length, tracksCountString);

        mixMetaTxt.setText(Html.fromHtml(resultHTMLString));
        return mixListItemView;
    }

    @Override
    public int getCount() {
        // Capped at limitItemCount. The public constructor sets that cap to Integer.MAX_VALUE, so
        // the count equals the list size.
        return (null == mixes) ? 0 : Math.min(mixes.size(), limitItemCount);
    }

    @Override
    public Object getItem(int position) {
        return (null == mixes) ? null : mixes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
