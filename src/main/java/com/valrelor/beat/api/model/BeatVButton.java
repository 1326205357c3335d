/*
 * Action button attached to a BeatV entry. It is typed by the BUTTON_TYPE_ constants and holds a
 * channel, track or landing target, an image, and start and end times kept as strings. It parcels
 * under version 2: the base header, then id, beatVId, buttonType, the landing and image fields,
 * the start and end strings and a nested RadioChannel. The Parcel constructor reads them back in
 * that same order. isShowtime checks a second count against the start and end strings after
 * converting each with TimeUtil.string2Time.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;

import com.valrelor.beat.utils.TimeUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class BeatVButton extends BeatModel {
    public static final String BUTTON_TYPE_CHANNEL = "channel";
    public static final String BUTTON_TYPE_TRACK = "track";
    public static final String BUTTON_TYPE_LANDING = "landing";

    private static final String TARGET_REGION_KR = "KR";

    @JsonProperty("id")
    private int id;

    /**
     * The id of the BeatV this button belongs to, from the beatv_id JSON key.
     */
    @JsonProperty("beatv_id")
    private int beatVId;

    @JsonProperty("desc")
    private String desc;

    @JsonProperty("target_region")
    private String targetRegion;

    @JsonProperty("button_type")
    private String buttonType;

    @JsonProperty("track_id")
    private String trackId;

    @JsonProperty("channel_id")
    private int channelId;

    @JsonProperty("landing_url")
    private String landingUrl;

    @JsonProperty("button_image")
    private String buttonImageUrl;

    @JsonProperty("landing_title")
    private String landingTitle;

    /**
     * Kept as text; isShowtime converts it on every call rather than once.
     */
    @JsonProperty("start_at")
    private String startAt;

    @JsonProperty("end_at")
    private String endAt;

    @JsonProperty("channel")
    private RadioChannel channel;

    public int getId() {
        return id;
    }

    public int getBeatVId() {
        return beatVId;
    }

    public String getButtonType() {
        return buttonType;
    }

    public String getTrackId() {
        return trackId;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    public String getLandingTitle() {
        return landingTitle;
    }

    public String getStartAt() {
        return startAt;
    }

    public String getEndAt() {
        return endAt;
    }

    public RadioChannel getChannel() {
        return channel;
    }

    public BeatVButton() {

    }

    public BeatVButton(Parcel in) {
        super(in);
        this.id = in.readInt();
        this.beatVId = in.readInt();
        this.buttonType = in.readString();
        this.landingUrl = in.readString();
        this.buttonImageUrl = in.readString();
        this.landingTitle = in.readString();
        this.startAt = in.readString();
        this.endAt = in.readString();
        // Uses the loader from the base so the nested RadioChannel class can be found; a null
        // written by writeParcelable reads back as null.
        this.channel = in.readParcelable(this.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(this.id);
        dest.writeInt(this.beatVId);
        dest.writeString(this.buttonType);
        dest.writeString(this.landingUrl);
        dest.writeString(this.buttonImageUrl);
        dest.writeString(this.landingTitle);
        dest.writeString(this.startAt);
        dest.writeString(this.endAt);
        // writeParcelable stores the channel's class name with it so readParcelable can pick its
        // creator; a null channel is allowed.
        dest.writeParcelable(this.channel, flags);
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        // BeatV parcels its buttons through this class, so a mismatch here makes the whole BeatV
        // read fail.
        return 2;
    }

    /**
     * BeatV refers to this when it reads its typed button list.
     */
    public static final Creator<BeatVButton> CREATOR = new Creator() {
        public BeatVButton createFromParcel(Parcel source) {
            return new BeatVButton(source);
        }

        public BeatVButton[] newArray(int size) {
            return new BeatVButton[size];
        }
    };

    @Override
    public String toString() {
        return "BeatVButton{" +
                "id=" + id +
                ", beatVId=" + beatVId +
                ", targetRegion='" + targetRegion + '\'' +
                ", buttonType='" + buttonType + '\'' +
                ", trackId='" + trackId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", desc='" + desc + '\'' +
                ", landingUrl='" + landingUrl + '\'' +
                ", buttonImageUrl='" + buttonImageUrl + '\'' +
                ", landingTitle='" + landingTitle + '\'' +
                ", startAt='" + startAt + '\'' +
                ", endAt='" + endAt + '\'' +
                ", channel=" + channel +
                '}';
    }

    /**
     * Both bounds are inclusive: if startAt converts to 100 and endAt to 200, sec 100 and sec 200
     * give true and 201 gives false.
     */
    public boolean isShowtime(int sec){
        return sec >= TimeUtil.string2Time(startAt) && sec <= TimeUtil.string2Time(endAt);
    }
}
