/*
 * Record of an album like: user id, album id, creation time and an optional embedded album. It is
 * read from JSON through the annotated fields and passed as a versioned Parcelable through
 * BeatModel.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class AlbumLike extends BeatModel {
    public static final Parcelable.Creator<AlbumLike> CREATOR = new Parcelable.Creator<AlbumLike>() {
        @Override
        public AlbumLike createFromParcel(Parcel source) {
            return new AlbumLike(source);
        }

        @Override
        public AlbumLike[] newArray(int size) {
            return new AlbumLike[size];
        }
    };

    /**
     * Always complete, since none of its fields are required.
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    @JsonProperty("user_id")
    private int userId;
    @JsonProperty("album_id")
    private String albumId;
    @JsonProperty("created_at")
    private Date createdAt;
    @JsonProperty("album")
    @BeatResultTypes
    private Album album;

    /**
     * Assigns through the setters instead of directly; both reach the same fields.
     */
    public AlbumLike(int userId, String albumId, Album album, Date createdAt) {
        setUserId(userId);
        setAlbumId(albumId);
        setAlbum(album);
        setCreatedAt(createdAt);
    }

    public AlbumLike() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(getUserId());
        dest.writeString(getAlbumId());
        // The album is written as a whole parcelable with its class recorded, so the read side
        // uses readParcelable with a class loader rather than Album.CREATOR.
        dest.writeParcelable(getAlbum(), flags);
        writeDate(dest, getCreatedAt());
    }

    /**
     * Reads in the exact write order: user id, album id, album, date. The fields keep their
     * defaults when validParcelable is false after super(src).
     */
    public AlbumLike(Parcel src) {
        super(src);
        if (validParcelable) {
            setUserId(src.readInt());
            setAlbumId(src.readString());
            album = src.readParcelable(getClassLoader());
            setCreatedAt(readDate(src));
        }
    }
}
