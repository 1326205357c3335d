/*
 * Album model that Jackson fills from snake_case JSON and that travels between components as a
 * versioned Parcelable through BeatModel. It also builds display strings from its artist list. It
 * keeps per-album repeat and shuffle choices in two shared-preference files keyed by album id.
 * writeToParcel and the Parcel constructor must handle fields in the same order.
 */
package com.valrelor.beat.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.responses.BeatResultTypes;
import com.valrelor.beat.commons.RepeatMode;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class Album extends BeatModel {
    @JsonProperty("type")
    private int type;

    /**
     * This field has no annotation, so the mapper's naming strategy binds it to the "id" key.
     */
    private String id;

    @JsonProperty("track_count")
    private int trackCount;

    @JsonProperty("name")
    private String name;

    @JsonProperty("album_art_url")
    private String albumArtUrl;

    @JsonProperty("publisher")
    private String publisher;

    @JsonProperty("total_in_set")
    private int totalInSet;

    @JsonProperty("disc_in_set")
    private int discInSet;

    @JsonProperty("genre_level1")
    private String genreLevel1;

    @JsonProperty("genre_level2")
    private String genreLevel2;

    /**
     * This field carries no annotation, so the naming strategy binds it to the "label" key.
     */
    private String label;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("released_at")
    private Date releasedAt;

    @JsonProperty("artists")
    @BeatResultTypes
    private List<Artist> artists;

    @JsonProperty("album_blurred_art_url")
    private String blurredAlbumArtUrl;

    @JsonProperty("dominant_color")
    private String dominantColor;

    public Album() {
    }

    /**
     * An album counts as complete only once a name is present; id and the other fields are not
     * checked.
     */
    @Override
    public boolean isComplete() {
        return getName() != null;
    }

    /**
     * Version number this class hands to BeatModel along with its parcel data.
     */
    @Override
    public int getParcelVersion() {
        return 4;
    }

    public static final String TYPE_REGULAR = "regular";
    public static final String TYPE_NON_REGULAR = "non-regular";
    public static final String TYPE_APPEAR_ON = "appear-on";
    public static final String TYPE_MAJOR = "major";
    public static final String TYPE_RECENT = "recent";

    // regular : 1
    // non-regular: 2, 5, 7
    // major: 1, 2, 5, 7
    public static final int[] REGULARS = new int[] {1};
    public static final int[] NON_REGULARS = new int[] {2, 5, 7};
    public static final int[] MAJOR = new int[] {1, 2, 5, 7};

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getReleasedAt() {
        return releasedAt;
    }

    public void setReleasedAt(Date releasedAt) {
        this.releasedAt = releasedAt;
    }

    public int getDiscInSet() {
        return discInSet;
    }

    public void setDiscInSet(int discInSet) {
        this.discInSet = discInSet;
    }

    public int getTotalInSet() {
        return totalInSet;
    }

    public void setTotalInSet(int totalInSet) {
        this.totalInSet = totalInSet;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The getter name differs from setTrackCount, but both use the track_count field.
     */
    public int getTracksCount() {
        return this.trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getGenreLevel1() {
        return genreLevel1;
    }

    public void setGenreLevel1(String genreLevel1) {
        this.genreLevel1 = genreLevel1;
    }

    public String getGenreLevel2() {
        return genreLevel2;
    }

    public void setGenreLevel2(String genreLevel2) {
        this.genreLevel2 = genreLevel2;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    @JsonIgnore
    public List<Artist> getArtistsProperty() {
        return artists;
    }

    /**
     * A null list gives "". Exactly one artist gives that artist's name. Any other size, including
     * an empty list, gives "Various Artists".
     */
    @JsonIgnore
    public String getArtistString() {
        if (artists == null) {
            return "";
        }
        return artists.size() == 1 ? artists.get(0).getName() : "Various Artists";
    }

    /**
     * Joins all artist names with ", ", so [A, B, C] yields "A, B, C". A null or empty list, or
     * names that join to an empty string, falls back to "Various Artists".
     */
    public String getCoverArtistString() {
        String res = "";
        if (artists != null) {
            int size = artists.size();
            for (int i = 0; i < size; i++) {
                final Artist artist = artists.get(i);
                res += artist.getName();
                if (i < size - 1) {
                    res += ", ";
                }
            }
        }

        if (TextUtils.isEmpty(res)) {
            res = "Various Artists";
        }
        return res;
    }

    public int getType() {
        return type;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getBlurredAlbumArtUrl() {
        return blurredAlbumArtUrl;
    }

    public void setBlurredAlbumArtUrl(String blurredAlbumArtUrl) {
        this.blurredAlbumArtUrl = blurredAlbumArtUrl;
    }

    public String getDominantColor() {
        return dominantColor;
    }

    public void setDominantColor(String dominantColor) {
        this.dominantColor = dominantColor;
    }

    //CachedRepeatShuffle methods
    private static final String PLAY_REPEAT_PREF = "album.repeat.pref";
    private static final String PLAY_SHUFFLE_PREF = "album.shuffle.pref";

    /**
     * Each preference name selects a separate file obtained through the BeatApp singleton, so
     * repeat and shuffle choices never share keys.
     */
    private static SharedPreferences getPreferences(String pref) {
        return BeatApp.getInstance().getSharedPreferences(pref, Context.MODE_MULTI_PROCESS);
    }

    public static void saveRepeatMode(final String albumId, final RepeatMode repeatMode) {
        final SharedPreferences pref = getPreferences(PLAY_REPEAT_PREF);
        // NONE is stored as an absent key, and loadRepeatMode reads that back through its NONE
        // default, so only non-default modes take space.
        if (repeatMode == RepeatMode.NONE) {
            if (pref.contains(albumId)) {
                pref.edit().remove(albumId).commit();
            }
        } else {
            // commit writes synchronously, so a load right after this call sees the new mode.
            pref.edit().putInt(albumId, repeatMode.code).commit();
        }
    }

    public static RepeatMode loadRepeatMode(final String albumId) {
        final SharedPreferences pref = getPreferences(PLAY_REPEAT_PREF);
        // An album that was never saved, or was saved as NONE, falls back to the code of
        // RepeatMode.NONE before asCode turns it into a mode.
        final int repeat = pref.getInt(albumId, RepeatMode.NONE.code);
        return RepeatMode.asCode(repeat);
    }

    public static void saveShuffleEnabled(String albumId, boolean enabled) {
        final SharedPreferences pref = getPreferences(PLAY_SHUFFLE_PREF);
        // Uses the same scheme as repeat: only true is stored, false deletes the key, and
        // loadShuffleEnabled treats a missing key as false.
        if (enabled) {
            pref.edit().putBoolean(albumId, enabled).commit();
        } else {
            pref.edit().remove(albumId).commit();
        }
    }

    public static boolean loadShuffleEnabled(final String albumId) {
        final SharedPreferences pref = getPreferences(PLAY_SHUFFLE_PREF);
        return pref.getBoolean(albumId, false);
    }

    //parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the parcel layout that the Parcel constructor reads back field by
        // field. Adding, removing or moving one write without the matching read shifts every later
        // value.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        writeDate(dest, releasedAt);
        dest.writeInt(discInSet);
        dest.writeInt(totalInSet);
        dest.writeString(name);
        dest.writeInt(trackCount);
        writeDate(dest, createdAt);
        dest.writeString(label);
        dest.writeString(genreLevel1);
        dest.writeString(genreLevel2);
        dest.writeString(albumArtUrl);
        // The artist list is written as typed Artist parcels and restored with Artist.CREATOR, and
        // each artist in turn writes its own album list.
        dest.writeTypedList(artists);
        dest.writeString(blurredAlbumArtUrl);
        dest.writeString(dominantColor);
        dest.writeInt(type);
        dest.writeString(publisher);
    }

    /**
     * super(src) reads the BeatModel part first and sets validParcelable. When that flag is false,
     * none of the album fields are read and they keep their defaults.
     */
    protected Album(Parcel src) {
        super(src);

        if (validParcelable) {
            this.id = src.readString();
            this.releasedAt = readDate(src);
            discInSet = src.readInt();
            totalInSet = src.readInt();
            this.name = src.readString();
            this.trackCount = src.readInt();
            this.createdAt = readDate(src);
            this.label = src.readString();
            this.genreLevel1 = src.readString();
            this.genreLevel2 = src.readString();
            this.albumArtUrl = src.readString();
            artists = src.createTypedArrayList(Artist.CREATOR);
            blurredAlbumArtUrl = src.readString();
            dominantColor = src.readString();
            type = src.readInt();
            publisher = src.readString();
        }
    }

    /**
     * Android uses this to rebuild albums from parcels, including the albums list read inside
     * Artist's Parcel constructor.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
