/*
 * FbAppInviteLink carries a preview image URL and an app link URL read from JSON and passed on as
 * a Parcelable through BeatModel. It counts as complete only when the app link URL has text. The
 * Parcel constructor reads its two strings only after the base constructor marks the parcel valid,
 * in the order writeToParcel writes them.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FbAppInviteLink extends BeatModel {

    @JsonProperty("preview_image_url")
    public String previewImageUrl;

    @JsonProperty("app_link_url")
    public String appLinkUrl;

    @Override
    public boolean isComplete() {
        // TextUtils.isEmpty treats null and "" alike, so either one makes the link incomplete.
        return !TextUtils.isEmpty(getAppLinkUrl());
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    public FbAppInviteLink(){
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public void setPreviewImageUrl(String previewImageUrl) {
        this.previewImageUrl = previewImageUrl;
    }

    public String getAppLinkUrl() {
        return appLinkUrl;
    }

    public void setAppLinkUrl(String appLinkUrl) {
        this.appLinkUrl = appLinkUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // Written in the order the Parcel constructor reads them back: preview URL first, then app
        // link URL.
        dest.writeString(getPreviewImageUrl());
        dest.writeString(getAppLinkUrl());
    }

    protected FbAppInviteLink(Parcel in) {
        super(in);
        // When the base constructor leaves validParcelable false, neither URL is read and both
        // stay null.
        if(!validParcelable) return;

        setPreviewImageUrl(in.readString());
        setAppLinkUrl(in.readString());
    }

    public static final Parcelable.Creator<FbAppInviteLink> CREATOR = new Parcelable.Creator<FbAppInviteLink>() {
        public FbAppInviteLink createFromParcel(Parcel in) {
            return new FbAppInviteLink(in);
        }

        public FbAppInviteLink[] newArray(int size) {
            return new FbAppInviteLink[size];
        }
    };

    @Override
    public String toString() {
        return "FbAppInviteLink{" +
                "previewImageUrl='" + previewImageUrl + '\'' +
                ", appLinkUrl='" + appLinkUrl + '\'' +
                '}';
    }

}
