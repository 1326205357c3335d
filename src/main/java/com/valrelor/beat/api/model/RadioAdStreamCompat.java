/*
 * Adapts a RadioAd to the AbstractStream type by holding the ad and forwarding each getter to it.
 * isAd is always true, and the stream type is the ad's type string. The wrapper never reports
 * itself complete and gives 0 as its parcel version.
 */
package com.valrelor.beat.api.model;

public class RadioAdStreamCompat extends AbstractStream {

    private final RadioAd ad;

    public RadioAdStreamCompat(RadioAd ad) {
        this.ad = ad;
    }

    @Override
    public boolean isAd() {
        return true;
    }

    @Override
    public String getStreamType() {
        return ad.getAdType();
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 0;
    }

    @Override
    public String getId() {
        return ad.getId();
    }

    @Override
    public String getName() {
        return ad.getName();
    }

    public String getDescription() {
        return ad.getDescription();
    }

    public String getStreamUrl() {
        return ad.getAudioUrl();
    }

    @Override
    public String getCoverUrl() {
        return ad.getImageUrl();
    }

    public boolean isAudioAd() {
        return ad.isAudioAd();
    }

    public boolean isAudioAdSubType(String subType) { return ad.isAudioSubType(subType); }

    public String getLandingUrl() {
        return ad.getLandingUrl();
    }

    /**
     * Narrows the long from getAudioAdDuration to an int, so a non-audio ad gives -1.
     */
    public int getDuration() {
        return (int) ad.getAudioAdDuration();
    }
}
