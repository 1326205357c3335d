/*
 * Holds the cover image and two text views of one album row in search results, looked up once from
 * the inflated row so binding code can fill them without repeated lookups.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class AlbumItemViewHolder extends BeatSearchResultViewHolder {
    public ImageView albumItemImageCoverArt;
    public TextView albumItemTitle;
    public TextView albumItemSubTitle;

    public AlbumItemViewHolder(View view, String keyword) {
        super(view, keyword);

        albumItemImageCoverArt = (ImageView) view.findViewById(R.id.search_list_album_item_img_cover_art);

        albumItemTitle = (TextView) view.findViewById(R.id.search_list_album_item_title);

        albumItemSubTitle = (TextView) view.findViewById(R.id.search_list_album_item_sub_title);

    }

}
