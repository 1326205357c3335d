/*
 * Holds one radio channel as Jackson reads it from JSON, and passes it between Android components
 * as a Parcel. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * after the BeatModel part. The list of instant-channel sources comes last, and only when
 * channelType marks an instant mix or instant artist channel. channelType also drives the icon and
 * color lookups. id drives equality, hashing and the SPECIFIC_CHANNEL_ID checks. Some fields that
 * are set only through setters are not part of the parcel layout.
 */
package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.responses.BeatResultTypes;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class RadioChannel extends BeatModel {
    /**
     * Known channelType values. STARRED, ARTIST, CHANNELS, CHART, PUBLIC_RADIO, GENRE, MOOD and
     * SPECIAL each select an icon and a color below. The other values fall through to the default
     * pair.
     */
    public static final String RADIO_CHANNEL_TYPE_CHANNELS = "channels";
    public static final String RADIO_CHANNEL_TYPE_SHOW = "show";
    public static final String RADIO_CHANNEL_POD_CAST = "podcast";
    public static final String RADIO_CHANNEL_TYPE_SPECIAL = "special";
    public static final String RADIO_CHANNEL_TYPE_CHART = "chart";
    public static final String RADIO_CHANNEL_TYPE_ARTIST = "artist";
    public static final String RADIO_CHANNEL_TYPE_STARRED = "starred";
    public static final String RADIO_CHANNEL_TYPE_PUBLIC_RADIO = "public_radio";
    public static final String RADIO_CHANNEL_TYPE_MOOD = "mood";
    public static final String RADIO_CHANNEL_TYPE_GENRE = "genre";
    public static final String RADIO_CHANNEL_TYPE_FRIENDS_FM = "friendsfm";

    /**
     * INSTANT_CHANNEL_TYPE_ARTIST holds the same text as RADIO_CHANNEL_TYPE_ARTIST, so the two
     * give the same result in equals checks.
     */
    public static final String INSTANT_CHANNEL_TYPE_MIX = "mix";
    public static final String INSTANT_CHANNEL_TYPE_ARTIST = "artist";

    /**
     * Only INSTANT_MIX and INSTANT_ARTIST make isInstantChannel true. INSTANT_ALBUM does not, so
     * an instant album channel carries no sources through a Parcel.
     */
    public static final String RADIO_CHANNEL_TYPE_INSTANT_MIX = "instant_mix";
    public static final String RADIO_CHANNEL_TYPE_INSTANT_ALBUM = "instant_album";
    public static final String RADIO_CHANNEL_TYPE_INSTANT_ARTIST = "instant_artist";

    /**
     * Fixed channel ids wrapped by SPECIFIC_CHANNEL_ID. FRIENDS_STAR_CHANNEL also changes how
     * equals compares two channels.
     */
    public static final int RADIO_CHANNEL_ID_MORNING = 8;
    public static final int RADIO_CHANNEL_ID_STAR_CHANNEL = 33;
    public static final int RADIO_CHANNEL_ID_ARTISTS = 66;
    public static final int RADIO_CHANNEL_ID_BEAT_TOP_40 = 61;
    public static final int RADIO_CHANNEL_ID_GLOBAL_TOP = 124;
    public static final int RADIO_CHANNEL_ID_BEAT_START = 150;
    public static final int RADIO_CHANNEL_ID_FRIENDS_STAR_CHANNEL = 157;

    /**
     * A feedback value that callers can test with isFeedbackAllowed.
     */
    public static final String RADIO_FEEDBACK_IMPRESS = "impress";

    @JsonProperty
    private int id;
    @JsonProperty
    private String name;
    @JsonProperty
    private String cover;
    @JsonProperty("description")
    private String description;
    @JsonProperty("channel_type")
    private String channelType;
    @JsonProperty("curated_by")
    private String curatedBy;
    @JsonProperty("use_slots")
    private boolean useSlots;
    /**
     * Filled from the streams JSON field. It is not in the parcel layout, so a channel rebuilt
     * from a Parcel has it null.
     */
    @BeatResultTypes
    @JsonProperty("streams")
    private List<RadioStream> prefetchStreams;
    @JsonProperty("is_non_removable")
    private boolean isNonRemovable;
    @JsonProperty("region_filter_applicable")
    private boolean regionFilterApplicable;
    @JsonProperty("theme_background_urls")
    private List<String> themeBackgroundUrls;
    @JsonProperty("allowed_feedbacks")
    private List<String> allowedFeedbasks;
    @JsonProperty("comments_available")
    private boolean commentsAvailable;
    /**
     * When read from a Parcel, the element type follows channelType: Artist items for
     * instant_artist and Mix items for instant_mix. It is written and read only for instant
     * channels.
     */
    @JsonProperty("sources")
    private ArrayList<? extends BeatModel> sources;
    @JsonProperty("cover_url")
    private String coverUrl;
    @JsonProperty("is_playable")
    private boolean isPlayable;
    @JsonProperty("tracks_dislikable")
    private boolean tracksDislikable;

    /**
     * episode, curatorName and channelCoverUrl are not part of the parcel layout, so a copy
     * rebuilt from a Parcel has 0 or null in them.
     */
    private int episode;
    private int commentsCount = 0;
    private int favoritesCount = 0;

    private String curatorName;

    private String channelCoverUrl;

    /**
     * Names the fixed ids so a channel can be tested with channelIs instead of by comparing raw
     * numbers.
     */
    public enum SPECIFIC_CHANNEL_ID {

        MORNING(RADIO_CHANNEL_ID_MORNING),
        STAR_CHANNEL(RADIO_CHANNEL_ID_STAR_CHANNEL),
        BEAT_TOP_40(RADIO_CHANNEL_ID_BEAT_TOP_40),
        ARTISTS(RADIO_CHANNEL_ID_ARTISTS),
        FRIENDS_STAR_CHANNEL(RADIO_CHANNEL_ID_FRIENDS_STAR_CHANNEL),
        GLOBAL_TOP(RADIO_CHANNEL_ID_GLOBAL_TOP),
        BEAT_START(RADIO_CHANNEL_ID_BEAT_START);

        final int id;

        SPECIFIC_CHANNEL_ID(int id) {
            this.id = id;
        }
    };

    /**
     * Used when no Parcel is involved, for example by Jackson. commentsAvailable starts true, so a
     * JSON body without comments_available leaves comments enabled.
     */
    public RadioChannel() {
        commentsAvailable = true;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public int getParcelVersion() {
        return 17;
    }

    /**
     * Must mirror writeToParcel field for field. Booleans come back as ints, where only 1 means
     * true. channelType has to be read before the sources, because isInstantChannel uses it to
     * decide whether a list follows and which creator builds it.
     */
    protected RadioChannel(Parcel in) {
        super(in);

        id = in.readInt();
        name = in.readString();
        cover = in.readString();
        description = in.readString();
        channelType = in.readString();
        curatedBy = in.readString();
        isNonRemovable = in.readInt() == 1;
        regionFilterApplicable = in.readInt() == 1;
        themeBackgroundUrls = in.createStringArrayList();
        commentsCount = in.readInt();
        favoritesCount = in.readInt();
        commentsAvailable = in.readInt() == 1;
        useSlots = in.readInt() == 1;
        allowedFeedbasks = in.createStringArrayList();
        coverUrl = in.readString();
        isPlayable = in.readInt() == 1;
        tracksDislikable = in.readInt() == 1;

        // Example: channelType instant_artist reads sources with Artist.CREATOR, and instant_mix
        // uses Mix.CREATOR. Any other type reads nothing here and leaves sources null.
        if (isInstantChannel()) {
            sources = in.createTypedArrayList((Parcelable.Creator<? extends BeatModel>) (RADIO_CHANNEL_TYPE_INSTANT_ARTIST.equals(channelType) ? Artist.CREATOR : Mix.CREATOR));
        }
    }

    /**
     * A field added here must be read at the same point in the Parcel constructor. Otherwise every
     * later field is read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(cover);
        dest.writeString(description);
        dest.writeString(channelType);
        dest.writeString(curatedBy);
        dest.writeInt(isNonRemovable ? 1 : 0);
        dest.writeInt(regionFilterApplicable ? 1 : 0);
        dest.writeStringList(themeBackgroundUrls);
        dest.writeInt(commentsCount);
        dest.writeInt(favoritesCount);
        dest.writeInt(commentsAvailable ? 1 : 0);
        dest.writeInt(useSlots ? 1 : 0);
        dest.writeStringList(allowedFeedbasks);
        dest.writeString(coverUrl);
        dest.writeInt(isPlayable ? 1 : 0);
        dest.writeInt(tracksDislikable ? 1 : 0);

        // Written only for instant channels, to match the conditional read in the Parcel
        // constructor.
        if (isInstantChannel()) {
            dest.writeTypedList(sources);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getCuratedBy() {
        return curatedBy;
    }

    public void setCuratedBy(String curatedBy) {
        this.curatedBy = curatedBy;
    }

    public List<RadioStream> getPrefetchStreams() {
        return prefetchStreams;
    }

    public void setPrefetchStreams(List<RadioStream> prefetchStreams) {
        this.prefetchStreams = prefetchStreams;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isNonRemovable() {
        return isNonRemovable;
    }

    public void setNonRemovable(boolean nonRemovable) {
        isNonRemovable = nonRemovable;
    }

    public boolean isRegionFilterApplicable() {
        return regionFilterApplicable;
    }

    public void setRegionFilterApplicable(boolean regionFilterApplicable) {
        this.regionFilterApplicable = regionFilterApplicable;
    }

    public List<String> getThemeBackgroundUrls() {
        return themeBackgroundUrls;
    }

    public void setThemeBackgroundUrls(List<String> themeBackgroundUrls) {
        this.themeBackgroundUrls = themeBackgroundUrls;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    /**
     * Adds amount and returns the updated count. No bound is applied, so decreaseCommentsCount
     * taking 3 from 2 gives -1.
     */
    public int increaseCommentsCount(int amount) {
        commentsCount += amount;
        return commentsCount;
    }

    public int decreaseCommentsCount(int amount) {
        commentsCount -= amount;
        return commentsCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(final int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public boolean isCommentsAvailable() {
        return commentsAvailable;
    }

    public void setCommentsAvailable(boolean commentsAvailable) {
        this.commentsAvailable = commentsAvailable;
    }

    public boolean isUseSlots() {
        return useSlots;
    }

    public void setUseSlots(boolean useSlots) {
        this.useSlots = useSlots;
    }

    public List<String> getAllowedFeedbasks() {
        return allowedFeedbasks;
    }

    public void setAllowedFeedbasks(List<String> allowedFeedbasks) {
        this.allowedFeedbasks = allowedFeedbasks;
    }

    /**
     * A null allowedFeedbasks list allows nothing, so isFeedbackAllowed(RADIO_FEEDBACK_IMPRESS)
     * stays false until the list is set.
     */
    public boolean isFeedbackAllowed(final String feedback) {
        return allowedFeedbasks != null && allowedFeedbasks.contains(feedback);
    }

    /**
     * Compares with BeatApp.promotionChannel through equals. A different instance with the same id
     * therefore counts, and for the friends star channel its curatedBy must match as well.
     */
    public boolean isPromotionChannel() {
        return BeatApp.promotionChannel != null && this.equals(BeatApp.promotionChannel);
    }

    /**
     * Delegates to the static lookup with this channel's own type.
     */
    public int getChannelIcon(final boolean large) {
        return getChannelIcon(channelType, large);
    }

    /**
     * Each type picks a pair of drawables: a large button or a small icon. starred and artist
     * share the first pair. special, any unknown type and a null type all get the seventh pair.
     * Example: mood with large false gives icon_ch_s_6.
     */
    public static int getChannelIcon(String channelType, final boolean large) {
        int channelIcon = R.drawable.btn_ch_7;
        if (RadioChannel.RADIO_CHANNEL_TYPE_STARRED.equals(channelType)
                || RadioChannel.RADIO_CHANNEL_TYPE_ARTIST.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_1 : R.drawable.icon_ch_s_1;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_CHANNELS.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_2 : R.drawable.icon_ch_s_2;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_CHART.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_3 : R.drawable.icon_ch_s_3;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_PUBLIC_RADIO.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_4 : R.drawable.icon_ch_s_4;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_GENRE.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_5 : R.drawable.icon_ch_s_5;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_MOOD.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_6 : R.drawable.icon_ch_s_6;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_SPECIAL.equals(channelType)) {
            channelIcon = large ? R.drawable.btn_ch_7 : R.drawable.icon_ch_s_7;
        } else {
            channelIcon = large ? R.drawable.btn_ch_7 : R.drawable.icon_ch_s_7;
        }
        return channelIcon;
    }

    /**
     * Uses the same type mapping as getChannelIcon, but returns a color resource. special, any
     * unknown type and a null type all get beat_ch_special.
     */
    public int getChannelColor() {
        int channelColor = R.color.beat_ch_special;
        if (RadioChannel.RADIO_CHANNEL_TYPE_STARRED.equals(channelType)
                || RadioChannel.RADIO_CHANNEL_TYPE_ARTIST.equals(channelType)) {
            channelColor = R.color.beat_ch_starred;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_CHANNELS.equals(channelType)) {
            channelColor = R.color.beat_ch_star_dj;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_CHART.equals(channelType)) {
            channelColor = R.color.beat_ch_chart;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_PUBLIC_RADIO.equals(channelType)) {
            channelColor = R.color.beat_ch_public_radio;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_GENRE.equals(channelType)) {
            channelColor = R.color.beat_ch_genre;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_MOOD.equals(channelType)) {
            channelColor = R.color.beat_ch_mood;
        } else if (RadioChannel.RADIO_CHANNEL_TYPE_SPECIAL.equals(channelType)) {
            channelColor = R.color.beat_ch_special;
        } else {
            channelColor = R.color.beat_ch_special;
        }
        return channelColor;
    }

    public String getChannelCoverUrl() {
        return channelCoverUrl;
    }

    public void setChannelCoverUrl(String channelCoverUrl) {
        this.channelCoverUrl = channelCoverUrl;
    }

    public String getCuratorName() {
        return curatorName;
    }

    public void setCuratorName(String curatorName) {
        this.curatorName = curatorName;
    }


    public int getEpisode() {
        return episode;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public ArrayList<? extends BeatModel> getSources() {
        return sources;
    }

    /**
     * True when this channel's id equals the id held by the enum constant. For example,
     * STAR_CHANNEL matches id 33.
     */
    public boolean channelIs(SPECIFIC_CHANNEL_ID id) {
        return id.id == this.id;
    }

    public boolean isPlayable() {
        return isPlayable;
    }

    public void setIsPlayable(boolean isPlayable) {
        this.isPlayable = isPlayable;
    }

    public boolean isTracksDislikable() {
        return tracksDislikable;
    }

    /**
     * Two channels are equal by id alone. The exception is the friends star channel, id 157, which
     * also needs a non-null curatedBy equal to the other channel's curatedBy.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof RadioChannel)) {
            return false;
        }
        if (this == o) {
            return true;
        }

        RadioChannel otherChannel = (RadioChannel) o;

        if (channelIs(SPECIFIC_CHANNEL_ID.FRIENDS_STAR_CHANNEL)){
            return id == otherChannel.id && curatedBy != null && curatedBy.equals(otherChannel.curatedBy);
        }
        return id == otherChannel.id;
    }

    /**
     * Id alone is enough, because any two equal channels share an id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public static final Parcelable.Creator<RadioChannel> CREATOR = new Parcelable.Creator<RadioChannel>() {
        @Override
        public RadioChannel createFromParcel(Parcel in) {
            return new RadioChannel(in);
        }

        @Override
        public RadioChannel[] newArray(int size) {
            return new RadioChannel[size];
        }
    };

    @Override
    public String toString() {
        return "RadioChannel{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", cover='" + cover + '\'' +
                ", description='" + description + '\'' +
                ", channelType='" + channelType + '\'' +
                ", curatedBy='" + curatedBy + '\'' +
                ", isNonRemovable=" + isNonRemovable +
                ", regionFilterApplicable=" + regionFilterApplicable +
                ", prefetchStreams=" + prefetchStreams +
                ", themeBackgroundUrls=" + themeBackgroundUrls +
                ", commentsCount=" + commentsCount +
                ", favoritesCount=" + favoritesCount +
                ", commentsAvailable=" + commentsAvailable +
                ", useSlots=" + useSlots +
                ", allowedFeedbasks=" + allowedFeedbasks +
                ", channelCoverUrl='" + channelCoverUrl + '\'' +
                ", curatorName='" + curatorName + '\'' +
                '}';
    }

    /**
     * Only the instant_mix and instant_artist types count. The result decides whether sources is
     * written to and read from a Parcel.
     */
    public boolean isInstantChannel() {
        return channelType != null && (RADIO_CHANNEL_TYPE_INSTANT_MIX.equals(channelType) || RADIO_CHANNEL_TYPE_INSTANT_ARTIST.equals(channelType));
    }
}
