/*
 * Builds the list adapter for a channel's display ads from a RadioAd that holds the ad list. The
 * static savedMetaAd keeps the last RadioAd given to getInstance, so a later call with null
 * rebuilds the adapter from it. Rows reuse their inflated views through a ViewHolder stored as the
 * view's tag.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioAd;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public final class ChannelDisplayAdAdapter extends ArrayAdapter<RadioAd> {
    private LayoutInflater inflater;
    private int viewLayout;

    final class ViewHolder {
        public TextView  title;
        public ImageView image;
    }

    public static RadioAd savedMetaAd;

    /**
     * A non-null argument replaces the saved ad, and null falls back to it. If both are null there
     * is nothing to build, so the method returns null. The app instance serves as the context.
     */
    public static ChannelDisplayAdAdapter getInstance(RadioAd metaAd)
    {
        if(metaAd == null && savedMetaAd == null){
            return null;
        }else if(metaAd == null){
            metaAd = savedMetaAd;
        }else{
            savedMetaAd = metaAd;
        }

        return new ChannelDisplayAdAdapter(
                BeatApp.getInstance(),
                R.layout.view_channel_da_item,
                metaAd.getChannelDaLists());
    }

    private ChannelDisplayAdAdapter(Context context, int resource,
                                   List<RadioAd> objects) {
        // The layout is fixed to view_channel_da_item here and in viewLayout.
        super(context, R.layout.view_channel_da_item, objects);
        this.inflater = LayoutInflater.from(context);
        this.viewLayout = R.layout.view_channel_da_item;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The findViewById lookups happen once per inflated row. Recycled rows get their views
        // back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(this.viewLayout, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.view_channel_da_title_tv);
            holder.image = (ImageView) convertView.findViewById(R.id.view_channel_da_bg_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RadioAd metaAd = getItem(position);

        // A null item from getItem blanks the row's title and image instead of throwing.
        if(metaAd == null){
            holder.title.setText("");
            ImageLoader.getInstance().displayImage("", holder.image);
        }
        else{
            holder.title.setText(metaAd.getName());
            ImageLoader.getInstance().displayImage(metaAd.getImageUrl(), holder.image);
        }
        return convertView;
    }

    @Override
    public final RadioAd getItem(int position) {
        // Out-of-range positions, or an empty list, give null rather than an index exception.
        int count = getCount();
        if(count == 0 || position >= count){
            return null;
        }
        return super.getItem(position);
    }
}
