/*
 * Supplies artist rows to a list view from a list of ArtistContent that callers grow through
 * addItems. Each row reuses or builds a transparent-theme ArtistListItemView, loads the artist
 * image through the shared ImageLoader, and fills in the name and album-count text. getCount caps
 * the rows at limitItemCount. The public constructor sets that cap to Integer.MAX_VALUE, so in
 * practice every held artist is shown.
 */
package com.valrelor.beat.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.ArtistListItemView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ArtistListAdapter extends BaseAdapter {

    private List<ArtistContent> artists;
    private int limitItemCount;

    private ArtistListAdapter(Context context, int limitItemCount) {
        this.limitItemCount = limitItemCount;
    }

    public ArtistListAdapter(Context context) {
        this(context, Integer.MAX_VALUE);
    }

    /**
     * A held non-empty list is extended in place. Otherwise the given list itself becomes the
     * backing list, so later appends go into the caller's list object.
     */
    public final void addItems(List<ArtistContent> artists) {
        if (this.artists != null && this.artists.size() > 0) {
            this.artists.addAll(artists);
        } else {
            this.artists = artists;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ArtistListItemView itemView = (ArtistListItemView) convertView;
        if (itemView == null) {
            // theme 2: transparent item layout
            itemView = new ArtistListItemView(parent.getContext(), 2);
        }

        ArtistContent artist = artists.get(position);
        if (artist != null) {
            if (itemView.ivArtist != null) {
                DisplayImageOptions.Builder displayImageOptionsBuilder = BeatApp.getInstance().getAppDefaultArtistDisplayImageOptions();
                ImageLoader.getInstance().displayImage(artist.getArtistImageUrl(), itemView.ivArtist, displayImageOptionsBuilder.build());
            }

            // An empty name leaves the recycled view's previous text in place.
            if (itemView.txtArtistName != null && !TextUtils.isEmpty(artist.getName())) {
                itemView.txtArtistName.setText(artist.getName());
            }

            if (itemView.txtArtistMeta != null) {

                int albumsCount = artist.getTotalAlbumsCount();
                itemView.txtArtistMeta.setText(TextUtil.getAlbumsCountString(albumsCount));
            }
        }
        return itemView;
    }

    @Override
    public int getCount() {
        // With no list yet the count is 0; with 120 artists and a limit of 50, the count would be
        // 50.
        return (null == artists) ? 0 : Math.min(artists.size(), limitItemCount);
    }

    @Override
    public final ArtistContent getItem(int position) {
        return (null == artists) ? null : artists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
