/*
 * Holds a named section of radio channels, with a section type and a separate list of promotion
 * channels. It is mapped from JSON and carried through a Parcel. Every channel in both lists is
 * parcelled with RadioChannel.CREATOR, so it uses RadioChannel's own layout inside this one.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RadioSection extends BeatModel {
    public static final String RADIO_SECTION_TYPE_NORMAL = "normal";
    public static final String RADIO_SECTION_TYPE_MY_CHANNEL = "my_channel";
    public static final String RADIO_SECTION_TYPE_STARRED = "starred";
    public static final int ALARM_SECTION_ID = 11;

    @JsonProperty("id")
    private int id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("section_type")
    private String sectionType;

    @BeatResultTypes
    @JsonProperty("channels")
    private List<RadioChannel> channels;

    @JsonProperty("promotion_channels")
    private List<RadioChannel> promotionChannels;

    public RadioSection() {
    }

    /**
     * Reads id, name, channels, promotion channels and then sectionType, the exact order
     * writeToParcel writes them. Moving a field in only one of the two places shifts every later
     * read.
     */
    protected RadioSection(Parcel in) {
        super(in);
        id = in.readInt();
        name = in.readString();
        channels = in.createTypedArrayList(RadioChannel.CREATOR);
        promotionChannels = in.createTypedArrayList(RadioChannel.CREATOR);
        sectionType = in.readString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RadioChannel> getChannels() {
        return channels;
    }

    public void setChannels(List<RadioChannel> channels) {
        this.channels = channels;
    }

    public List<RadioChannel> getPromotionChannels() {
        return promotionChannels;
    }

    public void setSectionType(String type) {
        sectionType = type;
    }

    public String getSectionType() {
        return sectionType;
    }

    /**
     * Must stay in step with the Parcel constructor. A null channel list is written as null and
     * read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedList(channels);
        dest.writeTypedList(promotionChannels);
        dest.writeString(sectionType);
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    public static final Parcelable.Creator<RadioSection> CREATOR = new Parcelable.Creator<RadioSection>() {
        @Override
        public RadioSection createFromParcel(Parcel in) {
            return new RadioSection(in);
        }

        @Override
        public RadioSection[] newArray(int size) {
            return new RadioSection[size];
        }
    };

    @Override
    public int getParcelVersion() {
        return 3;
    }
}
