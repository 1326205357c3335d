/*
 * A search-result row for one album: cover image, title with the query highlighted, and a subtitle
 * with the track count and release text. setAlbum is called on each bind, and a null album clears
 * the row.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.utils.BeatUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AlbumListItemView extends LinearLayout {

    private ImageView albumCoverImageView;
    private TextView albumTitleTextView;
    private TextView albumSubTitleTextView;
    private Context context;

    public AlbumListItemView(Context context) {
        this(context, null);
    }

    public AlbumListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlbumListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        inflate(context, R.layout.search_list_album_item, this);


        albumCoverImageView = (ImageView) findViewById(R.id.search_list_album_item_img_cover_art);
        albumTitleTextView = (TextView) findViewById(R.id.search_list_album_item_title);
        albumSubTitleTextView = (TextView) findViewById(R.id.search_list_album_item_sub_title);
    }

    public void setAlbum(AlbumContent album, String query, DisplayImageOptions displayOptions) {
        // Every field is cleared so that a reused row never shows the previous album.
        if (album == null) {
            albumCoverImageView.setImageResource(R.drawable.transparent_bg);
            albumTitleTextView.setText("");
            albumSubTitleTextView.setText("");
            return;
        }

        // The pending image load is cancelled in both branches, so a slower earlier load for this
        // reused view cannot overwrite the new cover.
        if(TextUtils.isEmpty(album.getCoverUrl())) {
            ImageLoader.getInstance().cancelDisplayTask(albumCoverImageView);
            albumCoverImageView.setImageResource(R.drawable.transparent_bg);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(albumCoverImageView);
            ImageLoader.getInstance().displayImage(album.getCoverUrl(), albumCoverImageView, displayOptions);
        }

        if(TextUtils.isEmpty(query))
            setTitleText(album.getName());
        else {
            // hex keeps the low 24 bits of the white color as #RRGGBB (0xFFFFFFFF gives
            // "#FFFFFF"), and highlightText marks the query in the name with that color as HTML.
            String
                    hex = String.format("#%06X", (0xFFFFFF & context.getResources().getColor(R.color.white))),
                    trackName = BeatUtil.highlightText(album.getName(), query, hex, false);

            setTitleText(Html.fromHtml(trackName));
        }

        // A null track count is shown as 0.
        int tracksCount = album.getTracksCount() == null ? 0 : album.getTracksCount();
        String releasedString = album.getReleasedString();

        albumSubTitleTextView.setText(Html.fromHtml(context.getString(R.string.track_count_with_date, tracksCount, releasedString)));
    }

    /**
     * A null or empty name becomes "".
     */
    private void setTitleText(CharSequence name) {
        albumTitleTextView.setText(TextUtils.isEmpty(name) ? "" : name);
    }
}
