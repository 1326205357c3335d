/*
 * Keeps an artist's fields in the inherited values map under column names. The map is filled from
 * an API Artist model, a row of the app's artist table, or a row of the platform media store
 * artist query. Counts are held as plain ints. update merges a second instance in only where that
 * instance carries non-empty text or a positive count. Media store rows set both total counts to
 * 0, so a merge from them never replaces stored totals.
 */
package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.valrelor.beat.api.model.Artist;

public class ArtistContent extends BaseContent {
    public static final Parcelable.Creator<ArtistContent> CREATOR =
            new Parcelable.Creator<ArtistContent>() {
                @Override
                public ArtistContent createFromParcel(Parcel in) {
                    return new ArtistContent(in);
                }

                @Override
                public ArtistContent[] newArray(int size) {
                    return new ArtistContent[size];
                }
            };

    protected ArtistContent() {
    }

    public ArtistContent(Parcel in) {
        super(in);
    }

    /**
     * The model's track and album counts fill both the current and the total count keys. No row id
     * or media id is set, so those keys stay absent.
     */
    public ArtistContent(Artist artist) {
        setArtistId(artist.getId());
        setName(artist.getName());

        setArtistImageUrl(artist.getArtistImageUrl());
        setArtistBlurredImageUrl(artist.getArtistBlurredImageUrl());
        setDominantColor(artist.getDominantColor());

        setTracksCount(artist.getTracksCount());
        setAlbumsCount(artist.getAlbumsCount());

        setTotalTracksCount(artist.getTracksCount());
        setTotalAlbumsCount(artist.getAlbumsCount());
    }

    /**
     * Reads each column by name; getColumnIndex gives -1 for a missing one, so every listed column
     * must be present.
     */
    public ArtistContent(Cursor c) {
        super();
        setRowId(c.getLong(c.getColumnIndex("_id")));
        setArtistId(c.getString(c.getColumnIndex("artist_id")));
        setMediaId(c.getString(c.getColumnIndex("media_id")));
        setName(c.getString(c.getColumnIndex("name")));

        setArtistImageUrl(c.getString(c.getColumnIndex("artist_image_url")));
        setArtistBlurredImageUrl(c.getString(c.getColumnIndex("artist_blurred_image_url")));
        setDominantColor(c.getString(c.getColumnIndex("dominant_color")));

        setTracksCount(c.getInt(c.getColumnIndex("tracks_count")));
        setAlbumsCount(c.getInt(c.getColumnIndex("albums_count")));

        setTotalTracksCount(c.getInt(c.getColumnIndex("total_tracks_count")));
        setTotalAlbumsCount(c.getInt(c.getColumnIndex("total_albums_count")));
    }

    /**
     * The artist id, image URLs and colour are stored as explicit nulls, and the totals as 0.
     * update skips null or empty text and counts of zero, so merging this object into a fuller
     * record leaves those fields untouched. The media store _id is read as a string.
     */
    public static ArtistContent fromMediaProviderArtist(Cursor cursor) {
        ArtistContent artist = new ArtistContent();
        artist.setArtistId(null);
        artist.setMediaId(cursor.getString(cursor.getColumnIndex("_id")));
        artist.setName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.ARTIST)));
        artist.setArtistImageUrl(null);
        artist.setArtistBlurredImageUrl(null);
        artist.setDominantColor(null);
        artist.setTracksCount(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS)));
        artist.setAlbumsCount(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS)));

        artist.setTotalTracksCount(0);
        artist.setTotalAlbumsCount(0);
        return artist;
    }

    public final Long getRowId() {
        return values.getAsLong("_id");
    }

    public final void setRowId(long rowId) {
        values.put("_id", rowId);
    }

    public final String getArtistId() {
        return values.getAsString("artist_id");
    }

    private void setArtistId(String artistId) {
        values.put("artist_id", artistId);
    }

    public final String getMediaId() {
        return values.getAsString("media_id");
    }

    private void setMediaId(String mediaId) {
        values.put("media_id", mediaId);
    }

    public final String getName() {
        return values.getAsString("name");
    }

    private void setName(String name) {
        values.put("name", name);
    }

    public final String getArtistImageUrl() {
        return values.getAsString("artist_image_url");
    }

    public final void setArtistImageUrl(String artistImageUrl) {
        values.put("artist_image_url", artistImageUrl);
    }

    private String getArtistBlurredImageUrl() {
        return values.getAsString("artist_blurred_image_url");
    }

    private void setArtistBlurredImageUrl(String artistBlurredImageUrl) {
        values.put("artist_blurred_image_url", artistBlurredImageUrl);
    }

    private String getDominantColor() {
        return values.getAsString("dominant_color");
    }

    private void setDominantColor(String dominantColor) {
        values.put("dominant_color", dominantColor);
    }

    private int getTracksCount() {
        // Unboxes, so this getter and the other int count getters throw NullPointerException when
        // their key was never set.
        return values.getAsInteger("tracks_count");
    }

    private void setTracksCount(int tracksCount) {
        values.put("tracks_count", tracksCount);
    }

    public final int getAlbumsCount() {
        return values.getAsInteger("albums_count");
    }

    private void setAlbumsCount(int albumsCount) {
        values.put("albums_count", albumsCount);
    }

    private int getTotalTracksCount() {
        return values.getAsInteger("total_tracks_count");
    }

    private void setTotalTracksCount(int totalTracksCount) {
        values.put("total_tracks_count", totalTracksCount);
    }

    public final int getTotalAlbumsCount() {
        return values.getAsInteger("total_albums_count");
    }

    private void setTotalAlbumsCount(int totalAlbumsCount) {
        values.put("total_albums_count", totalAlbumsCount);
    }

    /**
     * Takes the row id only when this instance has none. The artist id and media id are copied
     * when non-null, and the name, image URLs and colour when non-empty. Counts are copied only
     * when above zero, so stored tracks of 12 with incoming 0 stay 12. Each count getter unboxes,
     * so the incoming artist must have all four counts set.
     */
    public final void update(ArtistContent artist) {
        if (getRowId() == null && artist.getRowId() != null) {
            setRowId(artist.getRowId());
        }
        if (artist.getArtistId() != null) {
            setArtistId(artist.getArtistId());
        }
        if (artist.getMediaId() != null) {
            setMediaId(artist.getMediaId());
        }
        if (!TextUtils.isEmpty(artist.getName())) {
            setName(artist.getName());
        }

        if (!TextUtils.isEmpty(artist.getArtistImageUrl())) {
            setArtistImageUrl(artist.getArtistImageUrl());
        }
        if (!TextUtils.isEmpty(artist.getArtistBlurredImageUrl())) {
            setArtistBlurredImageUrl(artist.getArtistBlurredImageUrl());
        }
        if (!TextUtils.isEmpty(artist.getDominantColor())) {
            setDominantColor(artist.getDominantColor());
        }

        if (artist.getTracksCount() > 0) {
            setTracksCount(artist.getTracksCount());
        }
        if (artist.getAlbumsCount() > 0) {
            setAlbumsCount(artist.getAlbumsCount());
        }

        if (artist.getTotalTracksCount() > 0) {
            setTotalTracksCount(artist.getTotalTracksCount());
        }
        if (artist.getTotalAlbumsCount() > 0) {
            setTotalAlbumsCount(artist.getTotalAlbumsCount());
        }
    }
}
