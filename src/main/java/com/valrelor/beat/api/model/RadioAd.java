/*
 * Models one ad returned by the radio API. The kind of ad comes from the ad_type string (visual,
 * cpc, audio or app_component) and, for visual ads, from which provider map (adx, prism, mezzo,
 * dawin, or youtube_id inside video) is present and filled. Jackson fills the fields from JSON,
 * and typed helpers check the ad type and the required keys before they cast values out of the raw
 * maps. Ads can be chained through nextAd, and unChainAd or getAdsAsList flatten such a chain. The
 * whole object, including the chain and the nested track stream, also travels as a Parcel, so
 * writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.responses.BeatResultTypes;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.TimeUtil;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RadioAd extends BeatModel {

    /**
     * Every is...VideoAd check below starts from this visual type.
     */
    public static final String AD_TYPE_VIDEO = "visual";
    public static final String AD_TYPE_CPC = "cpc";
    public static final String AD_TYPE_AUDIO = "audio";

    public static final String AD_TYPE_APP_COMPONENT = "app_component";
    public static final String APP_COMPONENT_CREW = "crew";
    public static final String APP_COMPONENT_RATE = "rate_app";
    public static final String APP_COMPONENT_INVITE = "invite";
    public static final String APP_COMPONENT_INFO = "beat_101";

    /**
     * The literal text null; isAudioSubType treats it as matching an ad whose own sub type is
     * empty or missing.
     */
    public static final String AD_SUB_TYPE_NULL = "null";
    public static final String AD_SUB_TYPE_BRAND = "brand";

    @JsonProperty("ad_type")
    private String adType;

    @JsonProperty("ad_sub_type")
    private String adSubType;

    /**
     * Starts at -1, the same value getAudioAdDuration returns when no duration is available. This
     * field is parceled, but the getter ignores it and derives its result from the audio map.
     */
    @JsonProperty("audio_ad_duration")
    private long audioAdDuration = -1;

    @JsonProperty("description")
    private String description;

    @JsonProperty("icon_url")
    private String iconUrl;

    @JsonProperty("id")
    private String id;

    @JsonProperty("image_url")
    private String imageUrl;

    @JsonProperty("name")
    private String name;

    @JsonProperty("facebook")
    private Map<String, Object> facebook;

    @JsonProperty("mezzo")
    private Map<String, Object> mezzo;

    @JsonProperty
    private Map<String, Object> audio;

    @JsonProperty
    private Map<String, Object> video;

    @JsonProperty("adx")
    private Map<String, Object> adx;

    @JsonProperty("prism")
    private Map<String, Object> prism;

    @JsonProperty("dawin")
    private Map<String, Object> dawin;

    @JsonProperty("landing_title")
    private String landingTitle;

    @JsonProperty("landing_url")
    private String landingUrl;

    @JsonProperty("default_channel_id")
    private int defaultChannelId;

    @BeatResultTypes
    @JsonProperty("track")
    private RadioStream adRadioStream;

    /**
     * Has no JSON mapping; it is set by the six-argument constructor or by setPlacement and is
     * carried across the Parcel.
     */
    private String placement;

    @JsonProperty("platform_classifier")
    private Map<String, Object> appToInstall;

    @JsonProperty("skip")
    private Map<String, Object> skipPolicy;

    /**
     * Defaults to true, so skipping by heart stays allowed when the JSON omits
     * allow_skip_by_heart.
     */
    @JsonProperty("allow_skip_by_heart")
    private boolean allowSkipByHeart = true;

    /**
     * Filled from the JSON key childrens with nested RadioAd objects, and parceled with writeList.
     */
    @JsonProperty("childrens")
    List<RadioAd> channelDaLists;

    /**
     * Empty by default, which isTimeLimitAd treats as having no time limit.
     */
    @JsonProperty("end_at")
    private String endAt = "";

    /**
     * Link to the next ad in a chain. It is not mapped from JSON, and writeParcelable writes it,
     * so the whole chain is parceled recursively.
     */
    private RadioAd nextAd;

    @JsonProperty("image_size")
    private Map<String, Object> imageSize;

    @JsonProperty("product_id")
    private int productId;

    @JsonProperty("app_component")
    private String appComponent;

    @JsonProperty("adpopcorn")
    private Map<String, Object> adpopcorn;

    @JsonProperty("adpopcorn_offers")
    private ArrayList<Map<String, Object>> adpopcornOffers;

    @JsonProperty("tnk")
    private Map<String, Object> tnk;

    @JsonProperty("message")
    private String adMessage;

    /**
     * Not mapped from JSON; it is set through setHasResultAd and carried across the Parcel as 1 or
     * 0.
     */
    private boolean hasResultAd = false;

    @JsonProperty("group_id")
    private String groupId;

    @JsonProperty("required_count")
    private int requiredCount;

    public RadioAd() {

    }

    /**
     * Reads every value in exactly the order that writeToParcel writes it, with the superclass
     * state first. Adding or moving a field on one side only shifts every later read. Maps, lists
     * and nested parcelables are rebuilt with the loader returned by getClassLoader.
     */
    protected RadioAd(Parcel in) {
        super(in);
        adType = in.readString();
        adSubType = in.readString();
        audioAdDuration = in.readLong();
        description = in.readString();
        iconUrl = in.readString();
        id = in.readString();
        imageUrl = in.readString();
        name = in.readString();
        facebook = in.readHashMap(getClassLoader());
        mezzo = in.readHashMap(getClassLoader());
        audio = in.readHashMap(getClassLoader());
        video = in.readHashMap(getClassLoader());
        defaultChannelId = in.readInt();
        landingTitle = in.readString();
        landingUrl = in.readString();
        placement = in.readString();
        appToInstall = in.readHashMap(getClassLoader());
        // The boolean arrives as an int, where 1 means true.
        allowSkipByHeart = in.readInt() == 1;
        channelDaLists = in.readArrayList(getClassLoader());
        endAt = in.readString();
        nextAd = in.readParcelable(getClassLoader());
        imageSize = in.readHashMap(getClassLoader());
        productId = in.readInt();
        appComponent = in.readString();
        adpopcorn = in.readHashMap(getClassLoader());
        adpopcornOffers = in.readArrayList(getClassLoader());
        tnk = in.readHashMap(getClassLoader());
        adRadioStream = in.readParcelable(getClassLoader());
        skipPolicy = in.readHashMap(getClassLoader());
        adMessage = in.readString();
        hasResultAd = in.readInt() == 1;
        groupId = in.readString();
        requiredCount = in.readInt();
        adx = in.readHashMap(getClassLoader());
        prism = in.readHashMap(getClassLoader());
        dawin = in.readHashMap(getClassLoader());
    }

    /**
     * Sets only the given values and fixes placement to channel_entrance; every other field keeps
     * its declared default, for example audioAdDuration -1 and endAt "".
     */
    public RadioAd(String adType, String description, String name, int defaultChannelId, String landingUrl, boolean allowSkipByHeart) {
        this.adType = adType;
        this.description = description;
        this.name = name;
        this.defaultChannelId = defaultChannelId;
        this.landingUrl = landingUrl;
        this.allowSkipByHeart = allowSkipByHeart;
        this.placement = "channel_entrance";
    }

    /**
     * Returns false whatever fields are set.
     */
    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 14;
    }

    /**
     * Uses the same order as the Parcel constructor; a new field must go in at the same position
     * on both sides.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(adType);
        dest.writeString(adSubType);
        dest.writeLong(audioAdDuration);
        dest.writeString(description);
        dest.writeString(iconUrl);
        dest.writeString(id);
        dest.writeString(imageUrl);
        dest.writeString(name);
        dest.writeMap(facebook);
        dest.writeMap(mezzo);
        dest.writeMap(audio);
        dest.writeMap(video);
        dest.writeInt(defaultChannelId);
        dest.writeString(landingTitle);
        dest.writeString(landingUrl);
        dest.writeString(placement);
        dest.writeMap(appToInstall);
        dest.writeInt((allowSkipByHeart) ? 1 : 0);
        dest.writeList(channelDaLists);
        dest.writeString(endAt);
        dest.writeParcelable(nextAd, flags);
        dest.writeMap(imageSize);
        dest.writeInt(productId);
        dest.writeString(appComponent);
        dest.writeMap(adpopcorn);
        dest.writeList(adpopcornOffers);
        dest.writeMap(tnk);
        dest.writeParcelable(adRadioStream, flags);
        dest.writeMap(skipPolicy);
        dest.writeString(adMessage);
        dest.writeInt(hasResultAd ? 1 : 0);
        dest.writeString(groupId);
        dest.writeInt(requiredCount);
        dest.writeMap(adx);
        dest.writeMap(prism);
        dest.writeMap(dawin);
    }

    public String getAdType() {
        return adType;
    }

    public String getDescription() {
        return description;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the ad id for adx ads, the youtube_id for youtube ads, and the ad id for everything
     * else. Because adx is checked first, a visual ad that has adx keys and also a youtube id
     * yields the ad id.
     */
    public String getVideoAdId() {
        if (isAdxVideoAd()) {
            return getId();
        } else if (isYoutubeVideoAd()) {
            return getYoutubeId();
        } else {
            return getId();
        }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFacebook() {
        return facebook;
    }

    public Map<String, Object> getMezzo() {
        return mezzo;
    }

    /**
     * Returns adx.tag_url only for visual ads with a non-empty adx map; the result can still be
     * null when the map holds only test_url.
     */
    public String getAdxTagUrl() {
        if (isVideoAd() && adx != null && !adx.isEmpty()) {
            return (String) adx.get("tag_url");
        }
        return null;
    }

    /**
     * Goes through isPrismVideoAd, which also accepts a prism map holding only test_url; in that
     * case the result is null.
     */
    public String getPrismTagUrl() {
        return !isPrismVideoAd() ? null : (String) prism.get("tag_url");
    }

    public Map<String, Object> getAudio() {
        return audio;
    }

    public Map<String, Object> getVideo() {
        return video;
    }

    public String getLandingTitle() {
        return landingTitle;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public int getDefaultChannelId() {
        return defaultChannelId;
    }

    public boolean isVideoAd() {
        return AD_TYPE_VIDEO.equals(adType);
    }

    public boolean isAudioAd() {
        return AD_TYPE_AUDIO.equals(adType);
    }

    /**
     * Evaluates as (argument is "null" and own sub type empty) ? true : argument equals own sub
     * type. So "null" matches an ad with no sub type, and any other argument must match exactly.
     * Examples: own "" with "null" gives true, own "brand" with "brand" gives true. The argument
     * must be non-null because equals is called on it.
     */
    public boolean isAudioSubType(String adSubType) {
        return adSubType.equals(AD_SUB_TYPE_NULL) && TextUtils.isEmpty(this.adSubType) ? true : adSubType.equals(this.adSubType);
    }

    public long getAudioAdDuration() {
        // Scales audio.duration by 1000 and truncates, so 15.5 becomes 15500. The stored value
        // must be a boxed Double for the cast to work. A non-audio ad, a missing map or a missing
        // key gives -1.
        if (isAudioAd() && audio != null && !audio.isEmpty() && audio.containsKey("duration")) {
            return Double.valueOf(((double) audio.get("duration")) * 1000).longValue();
        } else {
            return -1;
        }
    }

    public boolean isCpcAd() {
        return AD_TYPE_CPC.equals(adType);
    }

    /**
     * Needs a visual ad whose video map has a non-empty youtube_id, and the cast assumes that
     * value is a CharSequence.
     */
    public boolean isYoutubeVideoAd() {
        return isVideoAd()
                && video != null
                && video.containsKey("youtube_id") && !TextUtils.isEmpty((CharSequence) video.get("youtube_id"));
    }

    public boolean isMezzoVideoAd() {
        return isVideoAd() && mezzo != null && !mezzo.isEmpty();
    }

    /**
     * Needs a visual ad whose prism map contains tag_url or test_url; isAdxVideoAd applies the
     * same rule to the adx map.
     */
    public boolean isPrismVideoAd() {
        return prism != null && isVideoAd() && (prism.containsKey("tag_url") || prism.containsKey("test_url")) ;
    }

    public boolean isAdxVideoAd() {
        return adx != null && isVideoAd() && (adx.containsKey("tag_url") || adx.containsKey("test_url")) ;
    }

    public boolean isDawinVideoAd() {
        // All six keys must be present; if any one is missing, the Dawin helpers below take their
        // non-Dawin branches.
        return isVideoAd() && dawin != null && dawin.containsKey("gcd") && dawin.containsKey("mcd") && dawin.containsKey("pcd")
                && dawin.containsKey("scd") && dawin.containsKey("ccd") && dawin.containsKey("real_server");
    }

    public boolean isDawinRealServer() {
        if(isDawinVideoAd()) {
            // real_server must hold a Boolean for this cast to work.
            return (boolean) dawin.get("real_server");
        }
        return false;
    }

    /**
     * For a Dawin ad, returns the stored string for key. Otherwise it returns "140" when Dawin
     * debug mode is on or the key is mcd, and "" for any other key.
     */
    public String getDawinCode(String key) {
        if(isDawinVideoAd()) {
            return (String) dawin.get(key);
        } else {
            return BeatPreference.isDawinAdDebugMode() || key.equals("mcd") ? "140" : "";
        }
    }

    public String printDawin() {
        if(isDawinVideoAd()) {
            return dawin.toString();
        } else {
            return "not dawin";
        }
    }

    /**
     * Any non-empty facebook map marks a Facebook ad, whatever adType says.
     */
    public boolean isFacebookAd() {
        return facebook != null && !facebook.isEmpty();
    }

    // check if ad is time limited
    public boolean isTimeLimitAd() {
        return !TextUtils.isEmpty(endAt);
    }

    public String getPlacement() {
        return placement;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public Map<String, Object> getAppToInstall() {
        return appToInstall;
    }

    public void setAppToInstall(Map<String, Object> install) {
        appToInstall = install;
    }

    public boolean isAllowSkipByHeart() {
        return allowSkipByHeart;
    }

    public void setAllowSkipByHeart(boolean allowSkipByHeart) {
        this.allowSkipByHeart = allowSkipByHeart;
    }

    /**
     * Reads the android entry of the platform_classifier map; a missing map or a missing key
     * yields "" rather than null.
     */
    public String getAppPackageName() {
        if (appToInstall == null) {
            return "";
        } else if (appToInstall.containsKey("android")) {
            return (String) appToInstall.get("android");
        }
        return "";
    }

    /**
     * String.valueOf turns a youtube_id key that is present but holds null into the text "null".
     * Non-visual ads, an empty map or a missing key give null.
     */
    public String getYoutubeId(){
        if (isVideoAd() && video != null && !video.isEmpty() && video.containsKey("youtube_id")) {
            return String.valueOf( video.get("youtube_id"));
        } else {
            return null;
        }
    }

    public RadioAd getNextAd() {
        return nextAd;
    }

    public void setNextAd(RadioAd nextAd) {
        this.nextAd = nextAd;
    }

    public long getEndAt() {
        return TimeUtil.beatDateStringToLong(endAt);
    }

    /**
     * Wraps this ad in a view that forwards its getters, so the ad can be used wherever an
     * AbstractStream is expected.
     */
    public RadioAdStreamCompat toRadioAdStream() {
        return new RadioAdStreamCompat(this);
    }

    public String getAudioUrl() {
        if (isAudioAd() && audio != null && !audio.isEmpty() && audio.containsKey("url")) {
            return String.valueOf(audio.get("url"));
        } else {
            return null;
        }
    }

    public String getFacebookPlacementId() {
        // isFacebookAd already ensures the map is non-empty, so the placement_id key check is the
        // only extra condition.
        if (isFacebookAd() && facebook != null && !facebook.isEmpty() && facebook.containsKey("placement_id")) {
            return String.valueOf(facebook.get("placement_id"));
        } else {
            return null;
        }
    }

    /**
     * Returns (0,0) when either width or height is missing; both values must be boxed Integers for
     * the casts to work.
     */
    public Pair<Integer, Integer> getImageSize() {
        if (imageSize != null && imageSize.containsKey("width") && imageSize.containsKey("height")) {
            return new Pair<>((Integer)imageSize.get("width"), (Integer)imageSize.get("height"));
        } else {
            return new Pair<>(0,0);
        }
    }

    public int getProductId() {
        return productId;
    }

    public String getAppComponent() {
        return appComponent;
    }

    public RadioStream getAdRadioStream() {
        return adRadioStream;
    }

    /**
     * Receives the result of consume: onSuccess is given the ad, and onFailure carries no details.
     */
    public interface ConsumeCallback {
        public void onSuccess(RadioAd ad);

        public void onFailure();
    }

    /**
     * Sends the session id, played time, today's played time, skip count, the debug flag for this
     * placement, a fixed true and the placement to RadioService.checkAdNewPolicy, then runs the
     * request through BeatApp.then. On success the callback gets this ad object; on error it gets
     * onFailure. A null callback is allowed, and the result is then dropped.
     */
    public void consume(final String radioSessionId, final String adPlacement, final ConsumeCallback callback) {

        final RadioAd radioAd = this;
        BeatApp.getInstance()
                .then(new RadioService(BeatApp.getInstance())
                        .checkAdNewPolicy(radioSessionId
                                , BeatPlaybackService.getPlayedTime()
                                , BeatPlaybackService.getTodayPlayedTime()
                                , BeatPreference.getRadioSkipCount()
                                , BeatPreference.isAdDebugMode(BeatApp.getInstance(), adPlacement)
                                , true
                                , adPlacement)
                        , new CompleteCallback() {

                    @Override
                    protected void onSuccess(Object response) {
                        RadioAd staleAd = (RadioAd) response;
                        if (callback != null) {
                            callback.onSuccess(radioAd);
                        }
                    }

                    @Override
                    protected void onError(Throwable error) {
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }

                });
    }


    public List<RadioAd> getChannelDaLists() {
        return channelDaLists;
    }

    public void setChannelDaLists(List<RadioAd> channelDaLists) {
        this.channelDaLists = channelDaLists;
    }

    public ArrayList<Map<String,Object>> getAdpopcornOffers() {
        return adpopcornOffers;
    }

    public void setAdpopcornOffers(ArrayList<Map<String, Object>> adpopcornOffers) {
        this.adpopcornOffers = adpopcornOffers;
    }

    /**
     * The map only has to be present, even if empty, for isAdpopcorn to be true; isTnkAd works the
     * same way.
     */
    public boolean isAdpopcorn() {
        return adpopcorn != null;
    }

    public boolean isTnkAd() {
        return tnk != null;
    }

    public String getAdMessage() {
        return adMessage;
    }

    public void setAdMessage(String adMessage) {
        this.adMessage = adMessage;
    }

    public Map<String, Object> getSkipPolicy() {
        return skipPolicy;
    }

    public void setSkipPolicy(Map<String, Object> skipPolicy) {
        this.skipPolicy = skipPolicy;
    }

    // convert chained ad into a list of ads
    public static List<RadioAd> unChainAd(RadioAd rootAd) {
        // Follows nextAd from rootAd until it reaches null and leaves the links untouched; for
        // example A->B->C gives [A, B, C]. A null root gives an empty list. The chain must end in
        // null for the loop to stop.
        List<RadioAd> adList = new ArrayList<>();
        if (rootAd != null) {
            adList.add(rootAd);
            RadioAd nAd = rootAd.getNextAd();
            while (nAd != null) {
                adList.add(nAd);
                nAd = nAd.getNextAd();
            }
        }
        return adList;
    }

    public boolean hasResultAd() {
        return hasResultAd;
    }

    public void setHasResultAd(boolean hasResultAd) {
        this.hasResultAd = hasResultAd;
    }

    public int getRequiredCount() {
        return requiredCount;
    }

    public void setRequiredCount(int requiredCount) {
        this.requiredCount = requiredCount;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Appends this ad to ads and then recurses into the next ad, clearing each nextAd before
     * moving on. Unlike unChainAd, this leaves every ad unlinked: for A->B and an empty list it
     * returns [A, B], and A.nextAd becomes null. ads must be non-null, and it is the same list
     * that is returned.
     */
    public ArrayList<RadioAd> getAdsAsList(ArrayList<RadioAd> ads) {
        RadioAd nAd = nextAd;
        setNextAd(null);
        ads.add(this);
        if(nAd != null) {
            return nAd.getAdsAsList(ads);
        }
        return ads;
    }

    /**
     * Required by Parcelable; rebuilds ads through the Parcel constructor, including any nested
     * nextAd written with writeParcelable.
     */
    public static final Parcelable.Creator<RadioAd> CREATOR = new Parcelable.Creator<RadioAd>() {
        public RadioAd createFromParcel(Parcel in) { return new RadioAd(in); }

        public RadioAd[] newArray(int size) { return new RadioAd[size]; }
    };

    /**
     * Prints nextAd through its own toString, so a chain shows up nested in full. adSubType,
     * audioAdDuration, endAt, skipPolicy, adMessage, dawin and the track stream are not printed.
     */
    @Override
    public String toString() {
        return "RadioAd{" +
                "adType='" + adType + '\'' +
                ", description='" + description + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", id='" + id + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", name='" + name + '\'' +
                ", landingTitle='" + landingTitle + '\'' +
                ", landingUrl='" + landingUrl + '\'' +
                ", defaultChannelId=" + defaultChannelId +
                ", facebook=" + facebook +
                ", mezzo=" + mezzo +
                ", adx=" + adx +
                ", prism=" + prism +
                ", audio=" + audio +
                ", video=" + video +
                ", appToInstall=" + appToInstall +
                ", allowSkipByHeart=" + allowSkipByHeart +
                ", channelDaLists=" + channelDaLists +
                ", placement='" + placement + '\'' +
                ", nextAd=" + nextAd +
                ", imageSize = " + imageSize +
                ", productId = " + productId +
                ", appComponent = " + appComponent +
                ", adpopcorn = " + adpopcorn +
                ", adpopcornOffers = " + adpopcornOffers +
                ", tnk = " + tnk +
                ", hasResultAd = " + hasResultAd +
                ", group_id = " + groupId +
                ", required_count = " + requiredCount +
                '}';
    }
}
