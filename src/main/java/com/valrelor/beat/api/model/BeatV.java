/*
 * Video entry from the API with its id, text, a category, media and share URLs, and a list of
 * BeatVButton entries. writeToParcel writes the base header, then id, title, desc, the four URLs
 * and the button list. The Parcel constructor reads them back in that same order. isComplete
 * always returns true.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@SuppressWarnings("unused")
public class BeatV extends BeatModel {

    @JsonProperty("id")
    private int id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("desc")
    private String desc;

    @JsonProperty("category")
    private String category;

    @JsonProperty("video_url")
    private String videoUrl;

    @JsonProperty("poster_url")
    private String posterUrl;

    @JsonProperty("thumbnail_url")
    private String thumbnailUrl;

    @JsonProperty("share_url")
    private String shareUrl;

    /**
     * Parcelled with writeTypedList, so each button goes through BeatVButton's own header and
     * version check.
     */
    @JsonProperty("buttons")
    private List<BeatVButton> buttons;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getCategory() {
        return category;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public List<BeatVButton> getButtons() {
        return buttons;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        // Version 0; a parcel carrying any other number is rejected by the base constructor.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The base header must come first, since the Parcel constructor's super(in) reads it
        // before any field.
        super.writeToParcel(dest, flags);

        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.videoUrl);
        dest.writeString(this.posterUrl);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.shareUrl);
        // writeTypedList writes a count and then each element; a null list is written so that
        // createTypedArrayList reads it back as null.
        dest.writeTypedList(this.buttons);
    }

    public BeatV() {
    }

    protected BeatV(final Parcel in) {
        super(in);
        this.id = in.readInt();
        this.title = in.readString();
        this.desc = in.readString();
        this.videoUrl = in.readString();
        this.posterUrl = in.readString();
        this.thumbnailUrl = in.readString();
        this.shareUrl = in.readString();
        // Each element is rebuilt through BeatVButton.CREATOR, which runs the base header checks
        // again for that button.
        this.buttons = in.createTypedArrayList(BeatVButton.CREATOR);
    }

    /**
     * Android uses this to rebuild BeatV objects from a Parcel, including when they are nested in
     * other parcels.
     */
    public static final Parcelable.Creator<BeatV> CREATOR = new Parcelable.Creator<BeatV>() {
        @Override
        public BeatV createFromParcel(final Parcel source) {
            return new BeatV(source);
        }

        @Override
        public BeatV[] newArray(final int size) {
            return new BeatV[size];
        }
    };

    @Override
    public String toString() {
        return "BeatV{" +
                "id=" + id +
                ", desc='" + desc + '\'' +
                ", title='" + title + '\'' +
                ", category='" + category + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", posterUrl='" + posterUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", shareUrl='" + shareUrl + '\'' +
                '}';
    }
}
