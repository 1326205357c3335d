/*
 * Artist model bound from snake_case JSON, holding image URLs, counts, a creation date and an
 * optional album list. It is passed as a versioned Parcelable through BeatModel. Albums nest
 * artists and artists nest albums, so parceling either one walks whatever depth the data holds.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

public class Artist extends BeatModel {
    /**
     * id and name have no annotation, so the mapper's naming strategy binds them to the "id" and
     * "name" keys.
     */
    private String id;

    private String name;

    @JsonProperty("artist_image_url")
    private String artistImageUrl;

    @JsonProperty("artist_blurred_image_url")
    private String artistBlurredImageUrl;

    @JsonProperty("dominant_color")
    private String dominantColor;

    /**
     * Both counts come from JSON and are not derived from the albums list, so they can differ from
     * its size.
     */
    @JsonProperty("tracks_count")
    private int tracksCount;

    @JsonProperty("albums_count")
    private int albumsCount;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("albums")
    @BeatResultTypes
    private List<Album> albums;

    public Artist() {
    }

    /**
     * Completeness depends only on a non-null name.
     */
    @Override
    public boolean isComplete() {
        return getName() != null;
    }

    @Override
    public int getParcelVersion() {
        return 2;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Returns the held list itself, which is null when the JSON omitted it.
     */
    public List<Album> getAlbums() {
        return albums;
    }

    public String getArtistImageUrl() {
        return artistImageUrl;
    }

    public void setArtistImageUrl(String artistImageUrl) {
        this.artistImageUrl = artistImageUrl;
    }

    public String getArtistBlurredImageUrl() {
        return artistBlurredImageUrl;
    }

    public void setArtistBlurredImageUrl(String artistBlurredImageUrl) {
        this.artistBlurredImageUrl = artistBlurredImageUrl;
    }

    public String getDominantColor() {
        return dominantColor;
    }

    public void setDominantColor(String dominantColor) {
        this.dominantColor = dominantColor;
    }

    public int getTracksCount() {
        return tracksCount;
    }

    public int getAlbumsCount() {
        return albumsCount;
    }

    /**
     * Leaves out the blurred image, dominant color, creation date and albums.
     */
    @Override
    public String toString() {
        return "<Artist id=" + id + ", name=" + name + ", tracksCount=" + tracksCount + ", albumsCount=" + albumsCount + ", artistImageUrl=" + artistImageUrl + ">";
    }

    /**
     * The Parcel constructor mirrors this write order. The album list goes last as typed Album
     * parcels, which Album.CREATOR reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.artistImageUrl);
        dest.writeString(this.artistBlurredImageUrl);
        dest.writeString(this.dominantColor);
        dest.writeInt(this.tracksCount);
        dest.writeInt(this.albumsCount);
        writeDate(dest, this.createdAt);
        dest.writeTypedList(albums);
    }

    /**
     * Fields are read only when validParcelable is true after super(src); otherwise the artist
     * keeps default values.
     */
    protected Artist(Parcel src) {
        super(src);
        if (validParcelable) {
            this.id = src.readString();
            this.name = src.readString();
            this.artistImageUrl = src.readString();
            this.artistBlurredImageUrl = src.readString();
            this.dominantColor = src.readString();
            this.tracksCount = src.readInt();
            this.albumsCount = src.readInt();
            this.createdAt = readDate(src);
            this.albums = src.createTypedArrayList(Album.CREATOR);
        }
    }

    /**
     * Android uses this to restore Artist values, including those inside an album's artists list.
     */
    public static final Parcelable.Creator<Artist> CREATOR = new Parcelable.Creator<Artist>() {
        public Artist createFromParcel(Parcel source) {
            return new Artist(source);
        }

        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
