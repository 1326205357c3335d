/*
 * Models a single track with its ids, names, nested album and artist, artist name arrays, credits,
 * media URLs, duration in seconds, flags, counters and price type strings. Jackson fills it from
 * JSON, and it moves between components as a Parcelable whose write and read sides list the fields
 * in the same order. getReadableDuration and getCoverArtistNamesArray derive display strings from
 * the stored fields. The parcel constructor has version checks around some fields, but
 * getParcelVersion returns the constant 17, so those fields are always read.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.text.TextUtils;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Track extends BeatModel {

    @JsonProperty("id")
    private String id;

    @JsonProperty("created_at")
    private Date createdAt;

    @JsonProperty("name")
    private String name;

    @BeatResultTypes
    @JsonProperty("album")
    private Album album;
    @JsonProperty("album_id")
    private String albumId;
    @JsonProperty("album_name")
    private String albumName;

    /**
     * No JSON annotation; the value comes from setNumber or from the parcel.
     */
    private int number;

    @BeatResultTypes
    @JsonProperty("artist")
    private Artist artist;
    @JsonProperty("artist_id")
    private String artistId;
    @JsonProperty("artist_name")
    private String artistName;

    @JsonProperty("cover_artist_names")
    private String[] coverArtistNames;

    @JsonProperty("featuring_artist_names")
    private String[] featuringArtistNames;

    @JsonProperty("credit_names")
    private String[] creditNames;

    @BeatResultTypes
    @JsonProperty("credits")
    private List<Artist> credits;

    @JsonProperty("audio_url")
    private String audioUrl;
    @JsonProperty("album_art_url")
    private String albumArtUrl;
    @JsonProperty("album_blurred_art_url")
    private String blurredAlbumArtUrl;
    @JsonProperty("dominant_color")
    private String dominantColor;
    /**
     * Counted in seconds, as getReadableDuration converts it with TimeUnit.SECONDS.
     */
    @JsonProperty("duration")
    private int duration;
    @JsonProperty("lyrics")
    private String lyrics;
    @JsonProperty("available")
    private boolean available;
    @JsonProperty("parental_advisory")
    private boolean parentalAdvisory;

    @JsonProperty("disc_number")
    private int discNumber;

    @JsonProperty("title_track")
    private boolean titleTrack;

    @JsonProperty("star_count")
    private int starCount;

    /**
     * The JSON key comment_count fills this review counter.
     */
    @JsonProperty("comment_count")
    private int reviewCount;

    @JsonProperty("artists")
    private List<Artist> artists;

    @JsonProperty("featuring_artists") // Featuring artists
    private List<Artist> featuringArtists;

    @JsonProperty("popularity")
    private int popularity;

    /**
     * The boolean field is named isPodcast, but its accessors are isPodcast and setPodcast.
     */
    @JsonProperty("is_podcast")
    private boolean isPodcast;

    @JsonProperty("aod_price_type")
    private String aodPriceType;

    @JsonProperty("mp3_price_type")
    private String mp3PriceType;

    public Track() {
        super();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @JsonIgnore
    public Album getAlbumProperty() {
        return album;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    public void setAlbumArtUrl(String albumArtUrl) {
        this.albumArtUrl = albumArtUrl;
    }

    public Artist getArtistProperty() {
        return artist;
    }

    public String getArtistId() {
        return artistId;
    }

    public void setArtistId(String artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    /**
     * Joins the names with ", ", so {"A", "B"} gives "A, B"; a null array, an empty array or a
     * join that yields "" (for example {""}) gives "Various Artists".
     */
    public String getCoverArtistNamesArray() {
        String artistNamesString = coverArtistNames == null ? "" : TextUtils.join(", ", coverArtistNames);
        if (TextUtils.isEmpty(artistNamesString)) {
            artistNamesString = "Various Artists";
        }
        return artistNamesString;
    }

    public String[] getCoverArtistNames() {
        return coverArtistNames;
    }

    public void setCoverArtistNames(String[] coverArtistNames) {
        this.coverArtistNames = coverArtistNames;
    }

    public String[] getFeaturingArtistNames() {
        return featuringArtistNames;
    }

    public void setFeaturingArtistNames(String[] featuringArtistNames) {
        this.featuringArtistNames = featuringArtistNames;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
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

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isParentalAdvisory() {
        return parentalAdvisory;
    }

    public void setParentalAdvisory(boolean parentalAdvisory) {
        this.parentalAdvisory = parentalAdvisory;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public int getDiscNumber() {
        return discNumber;
    }

    public void setDiscNumber(int discNumber) {
        this.discNumber = discNumber;
    }

    public boolean isTitleTrack() {
        return titleTrack;
    }

    public void setTitleTrack(boolean titleTrack) {
        this.titleTrack = titleTrack;
    }

    public int getStarCount() {
        return starCount;
    }

    public void setStarCount(int starCount) {
        this.starCount = starCount;
    }

    public int getReviewCount() {
        return reviewCount;
    }

    public void setReviewCount(int reviewCount) {
        this.reviewCount = reviewCount;
    }

    public List<Artist> getCredits() {
        return credits;
    }

    public void setCredits(List<Artist> credits) {
        this.credits = credits;
    }

    /**
     * Never returns null: a null field gives a new empty array on each call, and otherwise the
     * stored array itself is returned.
     */
    public String[] getCreditNames() {
        return creditNames == null ? new String[0] : creditNames;
    }

    public void setCreditNames(String[] creditNames) {
        this.creditNames = creditNames;
    }

    public List<Artist> getArtists() {
        return artists;
    }

    public void setArtists(List<Artist> artists) {
        this.artists = artists;
    }

    public List<Artist> getFeaturingArtists() {
        return featuringArtists;
    }

    public void setFeaturingArtists(List<Artist> featuringArtists) {
        this.featuringArtists = featuringArtists;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public boolean isPodcast() {
        return isPodcast;
    }

    public void setPodcast(boolean podcast) {
        this.isPodcast = podcast;
    }

    public String getAodPriceType() {
        return aodPriceType;
    }

    public void setAodPriceType(String aodPriceType) {
        this.aodPriceType = aodPriceType;
    }

    public String getMp3PriceType() {
        return mp3PriceType;
    }

    public void setMp3PriceType(String mp3PriceType) {
        this.mp3PriceType = mp3PriceType;
    }

    /**
     * Splits the seconds into hours, minutes and seconds by subtracting the larger units; for
     * example 3725 gives hours 1, minutes 62 - 60 = 2 and seconds 3725 - 62*60 = 5, which formats
     * as "01:02:05".
     */
    @JsonIgnore
    public String getReadableDuration() {
        int day = (int) TimeUnit.SECONDS.toDays(duration);
        long hours = TimeUnit.SECONDS.toHours(duration) - TimeUnit.DAYS.toHours(day);
        long minute = TimeUnit.SECONDS.toMinutes(duration) - TimeUnit.SECONDS.toHours(duration) * 60;
        long second = TimeUnit.SECONDS.toSeconds(duration) - TimeUnit.SECONDS.toMinutes(duration) * 60;
        return String.format("%02d:%02d:%02d", hours, minute, second);
    }

    @Override
    public boolean isComplete() {
        // A track counts as complete once it has a name; the other fields are not checked.
        return getName() != null;
    }

    @Override
    public String toString() {
        // The nested album, artist and credits are printed through their own toString.
        return "Track{" +
                "id='" + id + '\'' +
                ", createdAt=" + createdAt +
                ", name='" + name + '\'' +
                ", album=" + album +
                ", albumId='" + albumId + '\'' +
                ", albumName='" + albumName + '\'' +
                ", number=" + number +
                ", artist=" + artist +
                ", artistId='" + artistId + '\'' +
                ", artistName='" + artistName + '\'' +
                ", coverArtistNames=" + Arrays.toString(coverArtistNames) +
                ", featuringArtistNames=" + Arrays.toString(featuringArtistNames) +
                ", creditNames=" + Arrays.toString(creditNames) +
                ", credits=" + credits +
                ", audioUrl='" + audioUrl + '\'' +
                ", albumArtUrl='" + albumArtUrl + '\'' +
                ", blurredAlbumArtUrl='" + blurredAlbumArtUrl + '\'' +
                ", dominantColor='" + dominantColor + '\'' +
                ", duration=" + duration +
                ", lyrics='" + lyrics + '\'' +
                ", available=" + available +
                ", parentalAdvisory=" + parentalAdvisory +
                ", discNumber=" + discNumber +
                ", titleTrack=" + titleTrack +
                ", starCount=" + starCount +
                ", reviewCount=" + reviewCount +
                ", popularity=" + popularity +
                '}';
    }

    /* Parcelable */
    @Override
    public int getParcelVersion() {
        // Version number handed to BeatModel; the reading constructor compares it against 1 and 9.
        return 17;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes its part first, and every write below must keep its position
        // relative to the matching read in the parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        // Dates go through the base class helper writeDate, which readDate reverses at the same
        // position.
        writeDate(dest, createdAt);

        dest.writeString(name);

        // writeParcelable records the object's class before its contents, so readParcelable can
        // rebuild it with the class loader; null is allowed.
        dest.writeParcelable(album, flags);
        dest.writeString(albumId);

        dest.writeInt(number);

        dest.writeParcelable(artist, flags);
        dest.writeString(audioUrl);
        dest.writeInt(duration);

        dest.writeString(albumName);
        dest.writeString(albumArtUrl);
        dest.writeString(artistId);
        dest.writeString(artistName);

        // writeStringArray accepts null, and createStringArray then returns null, so missing name
        // arrays survive the round trip.
        dest.writeStringArray(coverArtistNames);
        dest.writeStringArray(featuringArtistNames);
        dest.writeStringArray(creditNames);
        dest.writeTypedList(credits);

        dest.writeString(lyrics);
        dest.writeString(blurredAlbumArtUrl);
        dest.writeString(dominantColor);
        // Booleans travel as 1 or 0, and the reader turns them back by comparing with 1.
        dest.writeInt(available ? 1 : 0);

        dest.writeInt(parentalAdvisory ? 1 : 0);
        dest.writeInt(discNumber);
        dest.writeInt(titleTrack ? 1 : 0);
        dest.writeInt(starCount);
        dest.writeInt(reviewCount);
        dest.writeTypedList(artists);
        dest.writeTypedList(featuringArtists);
        dest.writeInt(popularity);
        dest.writeInt(isPodcast ? 1 : 0);
        dest.writeString(aodPriceType);
        dest.writeString(mp3PriceType);
    }

    protected Track(Parcel source) {
        super(source);
        if (!validParcelable) {
            return;
        }

        // Class loader from the base class, needed by readParcelable to rebuild the nested album
        // and artist.
        ClassLoader cl = this.getClassLoader();
        id = source.readString();
        createdAt = readDate(source);

        name = source.readString();

        album = source.readParcelable(cl);
        albumId = source.readString();

        number = source.readInt();

        artist = source.readParcelable(cl);
        audioUrl = source.readString();
        duration = source.readInt();

        albumName = source.readString();
        albumArtUrl = source.readString();
        artistId = source.readString();
        artistName = source.readString();

        coverArtistNames = source.createStringArray();
        featuringArtistNames = source.createStringArray();
        creditNames = source.createStringArray();
        credits = source.createTypedArrayList(Artist.CREATOR);

        // getParcelVersion() is this class's own constant 17, so both checks pass; writeToParcel
        // always writes these fields, so reading must not skip them.
        if (getParcelVersion() > 1) {
            lyrics = source.readString();
            blurredAlbumArtUrl = source.readString();
            dominantColor = source.readString();
            available = source.readInt() == 1;
        }
        // Sits outside either check and follows available in the write order, so it must stay
        // exactly here.
        parentalAdvisory = source.readInt() == 1;
        if (getParcelVersion() > 9) {
            discNumber = source.readInt();
        }
        titleTrack = source.readInt() == 1;
        starCount = source.readInt();
        reviewCount = source.readInt();
        artists = source.createTypedArrayList(Artist.CREATOR);
        featuringArtists = source.createTypedArrayList(Artist.CREATOR);

        popularity = source.readInt();
        isPodcast = source.readInt() == 1;
        aodPriceType = source.readString();
        mp3PriceType = source.readString();
    }

    /**
     * StoreSection.getCreator also uses this creator to rebuild the entities of track sections.
     */
    public static final Creator<Track> CREATOR = new Creator<Track>() {
        public Track createFromParcel(Parcel source) {
            return new Track(source);
        }

        public Track[] newArray(int i) {
            return new Track[i];
        }
    };

}
