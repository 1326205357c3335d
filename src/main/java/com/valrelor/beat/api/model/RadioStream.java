package com.valrelor.beat.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.valrelor.beat.api.responses.BeatResultTypes;
import java.util.ArrayList;
import java.util.List;

/**
 * One stream of a radio channel: a track, a podcast episode or a caption before a track.
 */
public class RadioStream extends AbstractStream {
    public static final Parcelable.Creator<RadioStream> CREATOR = new Parcelable.Creator<RadioStream>() {
        @Override
        public RadioStream createFromParcel(Parcel source) {
            return new RadioStream(source);
        }

        @Override
        public RadioStream[] newArray(int size) {
            return new RadioStream[size];
        }
    };

    @JsonProperty("id")
    private String id;
    @JsonProperty("track_id")
    private String trackId;
    @JsonProperty("stream_type")
    private String streamType;
    @JsonProperty("stream_url")
    private String streamUrl;
    @JsonProperty("cover_url")
    private String coverUrl;
    @JsonProperty("name")
    private String name;
    @JsonProperty("album_name")
    private String albumName;
    @JsonProperty("artist_name")
    private String artistName;
    @JsonProperty("description")
    private String description;
    @JsonProperty("duration")
    private int duration;
    @JsonProperty("channel_id")
    private int channelId;
    @JsonProperty("episode")
    private int episode;
    @JsonProperty("voice_caption_url")
    private String voiceCaptionUrl;
    @JsonProperty("video_id")
    private String videoId;
    @JsonProperty("video_buttons")
    @BeatResultTypes
    private List<BeatVButton> videoButtons;
    @JsonIgnore
    private String relatedAdId;

    public RadioStream() {
    }

    @Override
    public boolean isComplete() {
        return id != null && streamUrl != null;
    }

    @Override
    public int getParcelVersion() {
        return 1;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTrackId() {
        return trackId;
    }

    @Override
    public String getStreamType() {
        return streamType;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    @Override
    public String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getEpisode() {
        return episode;
    }

    public String getVoiceCaptionUrl() {
        return voiceCaptionUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public List<BeatVButton> getVideoButtons() {
        return videoButtons;
    }

    public String getRelatedAdId() {
        return relatedAdId;
    }

    public void setRelatedAdId(String relatedAdId) {
        this.relatedAdId = relatedAdId;
    }

    public static final String TYPE_PODCAST = "podcast";
    public static final String TYPE_VOICE_CAPTION = "voice_caption";
    public static final String TYPE_VIDEO_CAPTION = "video_caption";

    /**
     * A caption stream for source: the same track, typed as streamType (TYPE_VOICE_CAPTION plays
     * the source's voice caption URL, TYPE_VIDEO_CAPTION its video). Its track id is the source's
     * behind "caption:" (see TrackHelper.isCaptionTrack), so it is never taken for the track.
     */
    public RadioStream(RadioStream source, String streamType) {
        id = source.id;
        trackId = "caption:" + source.trackId;
        this.streamType = streamType;
        streamUrl = TYPE_VOICE_CAPTION.equals(streamType) ? source.voiceCaptionUrl : source.streamUrl;
        coverUrl = source.coverUrl;
        name = source.name;
        albumName = source.albumName;
        artistName = source.artistName;
        description = source.description;
        duration = source.duration;
        channelId = source.channelId;
        episode = source.episode;
        voiceCaptionUrl = source.voiceCaptionUrl;
        videoId = source.videoId;
        videoButtons = source.videoButtons;
    }

    @Override
    public boolean isAd() {
        return false;
    }

    public boolean isPodcast() {
        return TYPE_PODCAST.equals(streamType);
    }

    public boolean isVoiceCaption() {
        return TYPE_VOICE_CAPTION.equals(streamType);
    }

    public boolean isVideoCaption() {
        return TYPE_VIDEO_CAPTION.equals(streamType);
    }

    public boolean isCaptionStream() {
        return isVoiceCaption() || isVideoCaption();
    }

    /** A music stream that has a voice caption to play before it. */
    public boolean hasVoiceCaption() {
        return !isCaptionStream() && voiceCaptionUrl != null && voiceCaptionUrl.length() > 0;
    }

    /** A music stream that has a video caption to show before it. */
    public boolean hasVideoCaption() {
        return !isCaptionStream() && videoId != null && videoId.length() > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(id);
        dest.writeString(trackId);
        dest.writeString(streamType);
        dest.writeString(streamUrl);
        dest.writeString(coverUrl);
        dest.writeString(name);
        dest.writeString(albumName);
        dest.writeString(artistName);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeInt(channelId);
        dest.writeInt(episode);
        dest.writeString(voiceCaptionUrl);
        dest.writeString(videoId);
        dest.writeList(videoButtons);
        dest.writeString(relatedAdId);
    }

    protected RadioStream(Parcel in) {
        super(in);
        if (validParcelable) {
            id = in.readString();
            trackId = in.readString();
            streamType = in.readString();
            streamUrl = in.readString();
            coverUrl = in.readString();
            name = in.readString();
            albumName = in.readString();
            artistName = in.readString();
            description = in.readString();
            duration = in.readInt();
            channelId = in.readInt();
            episode = in.readInt();
            voiceCaptionUrl = in.readString();
            videoId = in.readString();
            videoButtons = in.readArrayList(getClassLoader());
            relatedAdId = in.readString();
        }
    }
}
