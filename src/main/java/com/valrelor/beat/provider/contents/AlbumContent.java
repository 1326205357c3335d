/*
 * Keeps an album's fields in the inherited values map under column names. The map is filled from
 * an API Album model, a row of the app's own album table, or a row of the platform media store
 * album query. Private setters write those keys and public getters read them back. update merges
 * another instance into this one field by field, and getReleasedString turns the stored release
 * data into display text.
 */
package com.valrelor.beat.provider.contents;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.utils.TextUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AlbumContent extends BaseContent {
    public static final Parcelable.Creator<AlbumContent> CREATOR =
            new Parcelable.Creator<AlbumContent>() {
                @Override
                public AlbumContent createFromParcel(Parcel in) {
                    return new AlbumContent(in);
                }

                @Override
                public AlbumContent[] newArray(int size) {
                    return new AlbumContent[size];
                }
            };

    /**
     * Used by fromMediaProviderAlbum, which fills only the fields that the media store supplies.
     */
    protected AlbumContent() {
    }

    public AlbumContent(Parcel in) {
        super(in);
    }

    public AlbumContent(Album album) {
        // Puts an explicit null under _id rather than leaving the key absent.
        setRowId(null);

        setAlbumId(album.getId());
        setName(album.getName());

        // No artist id is stored yet at this point, so with a non-empty list the first artist's id
        // and name are taken. A null or empty list leaves both keys unset.
        List<Artist> artists = album.getArtistsProperty();
        if (artists != null && artists.size() > 0
                && !artists.get(0).getId().equals(getArtistId())) {
            setArtistId(artists.get(0).getId());
            setArtistName(artists.get(0).getName());
            // NOTE: if an album has multiple artists, only the first one is kept
        }

        setCoverUrl(album.getAlbumArtUrl());
        setBlurredCoverUrl(album.getBlurredAlbumArtUrl());
        setDominantColor(album.getDominantColor());
        setReleasedAt(album.getReleasedAt());
        setTracksCount(album.getTracksCount());
        setDiscsCount(album.getTotalInSet());

        setLabel(album.getLabel());
        setType(album.getType());
        setPublisher(album.getPublisher());
    }

    /**
     * Reads each column by name; getColumnIndex returns -1 when a column is missing, so the cursor
     * must carry every column listed here.
     */
    public AlbumContent(Cursor c) {
        super();
        setRowId(c.getLong(c.getColumnIndex("_id")));
        setAlbumId(c.getString(c.getColumnIndex("album_id")));
        setMediaId(c.getString(c.getColumnIndex("media_id")));
        setName(c.getString(c.getColumnIndex("name")));
        setArtistId(c.getString(c.getColumnIndex("artist_id")));
        setArtistMediaId(c.getString(c.getColumnIndex("artist_media_id")));
        setArtistName(c.getString(c.getColumnIndex("artist_name")));
        setCoverUrl(c.getString(c.getColumnIndex("cover_url")));
        setCoverFilepath(c.getString(c.getColumnIndex("cover_filepath")));
        setBlurredCoverUrl(c.getString(c.getColumnIndex("blurred_cover_url")));
        setDominantColor(c.getString(c.getColumnIndex("dominant_color")));
        setReleased(c.getInt(c.getColumnIndex("released")));
        // released_at is read through the inherited getAsDate helper, matching setReleasedAt and
        // getReleasedAt, which also go through the inherited date helpers.
        setReleasedAt(getAsDate(c, c.getColumnIndex("released_at")));
        setTracksCount(c.getInt(c.getColumnIndex("tracks_count")));
        setDiscsCount(c.getInt(c.getColumnIndex("discs_count")));

        setLabel(c.getString(c.getColumnIndex("label")));
        setType(c.getInt(c.getColumnIndex("type")));
        setPublisher(c.getString(c.getColumnIndex("publisher")));
    }

    /**
     * The media id is the media store _id as text, so 42 becomes "42". Both artist id keys are set
     * to null because this source has no such ids. A missing _id, album, artist or album art
     * column throws through getColumnIndexOrThrow, while minyear and numsongs are read with plain
     * getColumnIndex.
     */
    public static AlbumContent fromMediaProviderAlbum(final Cursor c) {
        AlbumContent album = new AlbumContent();
        album.setMediaId(Long.toString(c.getLong(c
                .getColumnIndexOrThrow("_id"))));
        album.setName(c.getString(c
                .getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM)));
        album.setArtistId(null); // N/A
        album.setArtistMediaId(null); // N/A
        album.setArtistName(c.getString(c
                .getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ARTIST)));
        String albumArt = c
                .getString(c
                        .getColumnIndexOrThrow(MediaStore.Audio.AlbumColumns.ALBUM_ART));

        if (albumArt != null && !albumArt.trim().isEmpty()) {
            album.setCoverFilepath("file://" + albumArt);
        } else {
            album.setCoverFilepath(null);
        }

        album.setReleased(c.getInt(c.getColumnIndex("minyear")));
        album.setTracksCount(c.getInt(c.getColumnIndex("numsongs")));
        return album;
    }

    public final Long getRowId() {
        return values.getAsLong("_id");
    }

    public final void setRowId(Long rowId) {
        values.put("_id", rowId);
    }

    public final String getAlbumId() {
        return values.getAsString("album_id");
    }

    private void setAlbumId(String albumId) {
        values.put("album_id", albumId);
    }

    public final String getMediaId() {
        return values.getAsString("media_id");
    }

    private void setMediaId(String mediaId) {
        values.put("media_id", mediaId);
    }

    /**
     * Returns null when no media id is stored; a non-numeric id throws NumberFormatException.
     */
    public final Long getMediaIdLong() {
        String mediaId = getMediaId();
        return mediaId == null ? null : Long.parseLong(mediaId);
    }

    public final String getName() {
        return values.getAsString("name");
    }

    private void setName(String name) {
        values.put("name", name);
    }

    public final String getArtistId() {
        return values.getAsString("artist_id");
    }

    private void setArtistId(String artistId) {
        values.put("artist_id", artistId);
    }

    private String getArtistMediaId() {
        return values.getAsString("artist_media_id");
    }

    private void setArtistMediaId(String artistMediaId) {
        values.put("artist_media_id", artistMediaId);
    }

    public final String getArtistName() {
        return values.getAsString("artist_name");
    }

    private void setArtistName(String artistName) {
        values.put("artist_name", artistName);
    }

    public final String getCoverUrl() {
        return values.getAsString("cover_url");
    }

    private void setCoverUrl(String coverUrl) {
        values.put("cover_url", coverUrl);
    }

    public final String getCoverFilepath() {
        return values.getAsString("cover_filepath");
    }

    private void setCoverFilepath(String coverFilepath) {
        values.put("cover_filepath", coverFilepath);
    }

    private String getBlurredCoverUrl() {
        return values.getAsString("blurred_cover_url");
    }

    private void setBlurredCoverUrl(String blurredCoverUrl) {
        values.put("blurred_cover_url", blurredCoverUrl);
    }

    private String getDominantColor() {
        return values.getAsString("dominant_color");
    }

    private void setDominantColor(String dominantColor) {
        values.put("dominant_color", dominantColor);
    }

    private Integer getReleased() {
        return values.getAsInteger("released");
    }

    private void setReleased(Integer released) {
        values.put("released", released);
    }

    private Date getReleasedAt() {
        return getAsDate(values, "released_at");
    }

    private void setReleasedAt(Date releasedAt) {
        putContentValueAsDate(values, "released_at", releasedAt);
    }

    /**
     * Prefers the full date: the year, the month name from TextUtil.monthToString (Calendar's
     * zero-based month is shifted by one, so MONTH 0 gives 1) and the day are filled into
     * R.string.date_text. Without a date it falls back to the released year, used only above 1900:
     * 1998 gives "1998", while 0 or null gives "<unknown>".
     */
    public final String getReleasedString() {
        Date rd = getReleasedAt();
        if (rd != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(rd);
            return BeatApp.getInstance().getString(R.string.date_text,
                    String.valueOf(cal.get(Calendar.YEAR)),
                    TextUtil.monthToString(cal.get(Calendar.MONTH) + 1),
                    String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        } else {
            Integer year = getReleased();
            if (year != null && year > 1900) {
                return Integer.toString(getReleased());
            } else {
                return "<unknown>";
            }
        }
    }

    public final Integer getTracksCount() {
        return values.getAsInteger("tracks_count");
    }

    private void setTracksCount(Integer tracksCount) {
        values.put("tracks_count", tracksCount);
    }

    public final Integer getDiscsCount() {
        return values.getAsInteger("discs_count");
    }

    private void setDiscsCount(Integer discsCount) {
        values.put("discs_count", discsCount);
    }

    private String getLabel() {
        return values.getAsString("label");
    }

    private void setLabel(String label) {
        values.put("label", label);
    }

    private Integer getType() {
        return values.getAsInteger("type");
    }

    private void setType(Integer type) {
        values.put("type", type);
    }

    private String getPublisher() {
        return values.getAsString("publisher");
    }

    private void setPublisher(String publisher) {
        values.put("publisher", publisher);
    }

    /**
     * Never returns null; an unset artist name yields an empty string.
     */
    public final String getCoverArtistName() {
        return getArtistName() == null ? "" : getArtistName();
    }

    /**
     * Copies each field of album that is non-null, so gaps in the incoming record never erase
     * stored values, while a count of 0 is non-null and does overwrite. The name is the one
     * exception and is always copied, even when it is null.
     */
    public final void update(AlbumContent album) {
        if (album.getRowId() != null) {
            setRowId(album.getRowId());
        }
        if (album.getAlbumId() != null) {
            setAlbumId(album.getAlbumId());
        }
        if (album.getMediaId() != null) {
            setMediaId(album.getMediaId());
        }

        setName(album.getName());

        if (album.getArtistId() != null) {
            setArtistId(album.getArtistId());
        }
        if (album.getArtistMediaId() != null) {
            setArtistMediaId(album.getArtistMediaId());
        }
        if (album.getArtistName() != null) {
            setArtistName(album.getArtistName());
        }

        if (album.getCoverUrl() != null) {
            setCoverUrl(album.getCoverUrl());
        }
        if (album.getBlurredCoverUrl() != null) {
            setBlurredCoverUrl(album.getBlurredCoverUrl());
        }
        if (album.getDominantColor() != null) {
            setDominantColor(album.getDominantColor());
        }
        if (album.getReleased() != null) {
            setReleased(album.getReleased());
        }
        if (album.getReleasedAt() != null) {
            setReleasedAt(album.getReleasedAt());
        }
        if (album.getTracksCount() != null) {
            setTracksCount(album.getTracksCount());
        }
        if (album.getDiscsCount() != null) {
            setDiscsCount(album.getDiscsCount());
        }

        if (album.getLabel() != null) {
            setLabel(album.getLabel());
        }
        if (album.getType() != null) {
            setType(album.getType());
        }
        if (album.getPublisher() != null) {
            setPublisher(album.getPublisher());
        }

    }
}
