/*
 * Binds a list of albums to rows showing cover art, title and a second text line. Rows are
 * recycled: a freshly inflated row gets a view holder stored in its tag, and later binds read it
 * back. A flag fixed at construction picks the second line, either the artist name or a formatted
 * track count and release text. Text colours are set again on every bind.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.widgets.SquareImageView;

import java.util.List;

public final class MusicAlbumsAdapter extends BaseAdapter {

    private List<AlbumContent> albums;
    private Context context;

    /**
     * When true, the second line shows the track count and release text instead of the artist
     * name.
     */
    private boolean withSongCount = false;

    public MusicAlbumsAdapter(Context context, List<AlbumContent> albums, boolean withSongCount) {
        this.context = context;
        this.albums = albums;
        this.withSongCount = withSongCount;
    }

    @Override
    public int getCount() {
        // albums must not be null, because getCount and getItem use it without a check.
        return albums.size();
    }

    @Override
    public AlbumContent getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        AlbumViewHolder viewHolder = null;
        // Only a new row builds a holder. A recycled row must come from this adapter, because its
        // tag is cast to AlbumViewHolder.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            v = inflater.inflate(R.layout.fragment_music_album_list_item, null);

            viewHolder = new AlbumViewHolder();
            viewHolder.imgAlbumArt = (SquareImageView) v.findViewById(R.id.img_album_art);
            viewHolder.txtAlbumTitle = (TextView) v.findViewById(R.id.txt_album_title);
            viewHolder.txtAlbumArtist = (TextView) v.findViewById(R.id.txt_album_artist);
            v.setTag(viewHolder);
        } else {
            viewHolder = (AlbumViewHolder) v.getTag();
        }

        AlbumContent album = getItem(position);
        // A null entry blanks the image and both texts, so a recycled row does not keep the
        // previous album's content.
        if (album != null) {
            ImageHelper.displayAlbumCover(album, viewHolder.imgAlbumArt);
            viewHolder.txtAlbumTitle.setText(album.getName());
            String artistName;
            if (!withSongCount) {
                artistName = album.getArtistName();
            } else {
                // Fills the artist_songs_count format with the track count and then the release
                // string, in that order.
                artistName = context.getString(R.string.artist_songs_count, album.getTracksCount(), album.getReleasedString());
            }
            viewHolder.txtAlbumArtist.setText(artistName);
        } else {
            viewHolder.imgAlbumArt.setImageBitmap(null);
            viewHolder.txtAlbumTitle.setText("");
            viewHolder.txtAlbumArtist.setText("");
        }

        // Applied after either branch, so every row gets the same colours whatever state it was
        // recycled from.
        Resources res = context.getResources();
        viewHolder.txtAlbumTitle.setTextColor(res.getColor(R.color.beat_white));
        viewHolder.txtAlbumArtist.setTextColor(res.getColor(R.color.theme_mix_info_default_w));
        return v;
    }

    /**
     * Caches the three child views so a recycled row needs no further findViewById calls.
     */
    final class AlbumViewHolder {
        SquareImageView imgAlbumArt;
        TextView txtAlbumTitle;
        TextView txtAlbumArtist;
    }
}
