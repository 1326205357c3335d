/*
 * Holds three lists of radio ads, each mapped from its own JSON key: display ads for the channel
 * list, a top banner and a middle banner. It reports itself complete. It is carried through a
 * Parcel after the BeatModel part, and the three lists are written and read in the same order.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class RadioChannelListAdsBundle extends BeatModel {

    /**
     * Always reports complete, unlike RadioChannel, RadioChannelCover and RadioSection, which all
     * return false.
     */
    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    @JsonProperty("channel_list_display")
    private List<RadioAd> radioChannelListDisplayAd;

    @JsonProperty("channel_list_banner_top")
    private List<RadioAd> radioChannelTopAd;

    @JsonProperty("channel_list_banner_middle")
    private List<RadioAd> radioChannelListMiddleAd;

    public RadioChannelListAdsBundle() {
    }

    /**
     * Each list is rebuilt through RadioAd.CREATOR. A null list written by writeTypedList comes
     * back null. The order must match writeToParcel.
     */
    protected RadioChannelListAdsBundle(Parcel in) {
        super(in);

        radioChannelListDisplayAd = in.createTypedArrayList(RadioAd.CREATOR);
        radioChannelTopAd = in.createTypedArrayList(RadioAd.CREATOR);
        radioChannelListMiddleAd = in.createTypedArrayList(RadioAd.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeTypedList(radioChannelListDisplayAd);
        dest.writeTypedList(radioChannelTopAd);
        dest.writeTypedList(radioChannelListMiddleAd);
    }

    public List<RadioAd> getRadioChannelListDisplayAd() {
        return radioChannelListDisplayAd;
    }

    public List<RadioAd> getRadioChannelTopAd() {
        return radioChannelTopAd;
    }

    public List<RadioAd> getRadioChannelListMiddleAd() {
        return radioChannelListMiddleAd;
    }

    public static final Parcelable.Creator<RadioChannelListAdsBundle> CREATOR = new Parcelable.Creator<RadioChannelListAdsBundle>() {
        @Override
        public RadioChannelListAdsBundle createFromParcel(Parcel in) {
            return new RadioChannelListAdsBundle(in);
        }

        @Override
        public RadioChannelListAdsBundle[] newArray(int size) {
            return new RadioChannelListAdsBundle[size];
        }
    };
}
