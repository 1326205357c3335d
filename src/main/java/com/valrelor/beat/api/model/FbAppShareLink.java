/*
 * FbAppShareLink records a shared item by its fb_id, image URL, beat id and creation and update
 * times, filled from JSON and passed on as a Parcelable. It is complete once fbId has text. Its
 * dates go through BeatModel's writeDate and readDate helpers. The Parcel constructor reads fields
 * in the same order writeToParcel writes them.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class FbAppShareLink extends BeatModel {
    @JsonProperty("fb_id")
    private String fbId;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("beat_id")
    private String beatId;

    @JsonProperty("created_at")
    Date createdAt;

    @JsonProperty("updated_at")
    Date updatedAt;

    @Override
    public boolean isComplete() {
        // Null and "" both count as missing, so only a non-empty fbId makes the link usable.
        return !TextUtils.isEmpty(fbId);
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    public FbAppShareLink() {
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getBeatId() {
        return beatId;
    }

    public void setBeatId(String beatId) {
        this.beatId = beatId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Strings are written first and then the two dates; the Parcel constructor mirrors this
        // order.
        dest.writeString(fbId);
        dest.writeString(imageUrl);
        dest.writeString(beatId);
        writeDate(dest, createdAt);
        writeDate(dest, updatedAt);
    }

    protected FbAppShareLink(Parcel in) {
        // No validParcelable check follows here, so all five fields are read whatever the base
        // constructor decided.
        super(in);

        fbId = in.readString();
        imageUrl = in.readString();
        beatId = in.readString();
        createdAt = readDate(in);
        updatedAt = readDate(in);
    }

    public static final Parcelable.Creator<FbAppShareLink> CREATOR = new Parcelable.Creator<FbAppShareLink>() {
        public FbAppShareLink createFromParcel(Parcel in) {
            return new FbAppShareLink(in);
        }

        public FbAppShareLink[] newArray(int size) {
            return new FbAppShareLink[size];
        }
    };
}
