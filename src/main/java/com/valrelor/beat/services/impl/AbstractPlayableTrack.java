/*
 * Holds the metadata of one playable track, keyed by a generic id of type V, and flattens it into
 * an Android Parcel so it can cross process boundaries. Subclasses choose V and supply how that id
 * is read and written. writeToParcel writes a fixed header, the runtime class name, the id and
 * then the common fields, and the Parcel constructor reads them back in the same order. Equality
 * and hashing depend only on the id, so tracks are matched by id whatever their URLs or metadata.
 */
package com.valrelor.beat.services.impl;

import android.os.Parcel;
import android.util.Log;

import com.valrelor.beat.services.IBeatPlayable;

public abstract class AbstractPlayableTrack<V> implements IBeatPlayable<V> {

    private String trackId;
    protected String audioUrl;
    private String coverUrl;
    /**
     * Copy of the cover URL given at construction. setCoverUrl changes only coverUrl, so this
     * field keeps the first value, and the parcel carries both.
     */
    private String originCoverUrl;
    protected String artist;
    private String title;
    private String album;
    private String albumId;
    protected String voiceCaptionUrl;
    private String videoCaptionUrl;
    protected boolean isCaptionStream;
    protected boolean isVoiceCaption;
    protected int channelId;
    protected int episode;
    protected int duration;
    protected V playableId;
    protected boolean hasRights;
    private boolean hasLocalAudio;

    private boolean isFreeForAod;
    private boolean isFreeForMp3;
    /**
     * getAudioPath returns this path only when hasLocalAudio is true. No constructor here sets it,
     * so callers must assign it before they rely on a local path.
     */
    public String audioPath;

    protected AbstractPlayableTrack(V playableId, String trackId, String audioUrl, String coverUrl, String artist,
                                    String title, String album, String albumId, int duration, boolean hasRights,
                                    boolean hasLocalAudio, boolean isFreeForAod, boolean isFreeForMp3) {

        this.playableId = playableId;
        this.trackId = trackId;
        this.audioUrl = audioUrl;
        this.coverUrl = coverUrl;
        this.originCoverUrl = coverUrl;
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.hasRights = hasRights;
        this.hasLocalAudio = hasLocalAudio;
        this.isFreeForAod = isFreeForAod;
        this.isFreeForMp3 = isFreeForMp3;
    }

    protected AbstractPlayableTrack(Parcel source) {
        // The stream must begin with the exact int and byte that writeToParcel writes. Any other
        // header means the data was not produced by this class, and construction fails with
        // IllegalStateException after the current stack is logged.
        int magic = source.readInt();
        byte version = source.readByte();

        if (magic != 4121571 || version != 6) {
            Log.e("beat.play.context", "invalid parcelable data");
            Log.e("beat.play.context", "trace = " + Log.getStackTraceString(new RuntimeException()));

            throw new IllegalStateException("invalid context parcel");
        }

        // class name, written for sanity check
        source.readString();

        // The subclass reads its id first because writeToParcel writes it right after the class
        // name. Every read below must keep the same order and type as the writes, or each later
        // field shifts and decodes wrongly.
        readPlayableId(source);
        trackId = source.readString();
        audioUrl = source.readString();
        coverUrl = source.readString();
        originCoverUrl = source.readString();
        artist = source.readString();
        title = source.readString();
        album = source.readString();
        albumId = source.readString();
        voiceCaptionUrl = source.readString();
        videoCaptionUrl = source.readString();
        // Booleans travel as ints, so 1 means true and any other value false.
        isCaptionStream = source.readInt() == 1;
        duration = source.readInt();
        isFreeForAod = source.readInt() == 1;
        isFreeForMp3 = source.readInt() == 1;
    }

    /**
     * Must consume exactly what writePlayableIdToParcel produces and assign playableId. It is
     * called from this base constructor, so it runs before the subclass's own field initializers.
     */
    protected abstract void readPlayableId(Parcel source);

    protected abstract void writePlayableIdToParcel(Parcel parcel);

    @Override
    public final String getTrackId() {
        return trackId;
    }

    @Override
    public final String getAudioUrl() {
        return audioUrl;
    }

    @Override
    public final String getCoverUrl() {
        return coverUrl;
    }

    @Override
    public final void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    @Override
    public final String getOriginCoverUrl() {
        return originCoverUrl;
    }

    @Override
    public final String getArtist() {
        return artist;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getAlbum() {
        return album;
    }

    public final boolean isVoiceCaption() {
        return isVoiceCaption;
    }

    @Override
    public final int getChannelId() {
        return channelId;
    }

    @Override
    public final int getEpisode() {
        return this.episode;
    }

    @Override
    public final int getDuration() {
        return duration;
    }

    @Override
    public final V getPlayableId() {
        return playableId;
    }

    @Override
    public final boolean hasRights() {
        return hasRights;
    }

    @Override
    public final boolean hasLocalAudio() {
        return hasLocalAudio;
    }

    @Override
    public final String getAudioPath() {
        // Chooses the source to play. A track with local audio returns audioPath, which is null if
        // never assigned; otherwise it returns the remote audioUrl. For example,
        // hasLocalAudio=false yields audioUrl even when audioPath is set.
        return hasLocalAudio ? audioPath : audioUrl;
    }

    @Override
    public final boolean isFreeForAod() {
        return isFreeForAod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Header checked by the Parcel constructor. Changing the number or the byte here needs the
        // same change there, or every parcel is rejected.
        dest.writeInt(4121571);
        dest.writeByte((byte) 6);

        // for sanity check
        dest.writeString(getClass().getName());

        writePlayableIdToParcel(dest);

        dest.writeString(trackId);
        dest.writeString(audioUrl);
        dest.writeString(coverUrl);
        dest.writeString(originCoverUrl);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(albumId);
        dest.writeString(voiceCaptionUrl);
        dest.writeString(videoCaptionUrl);
        dest.writeInt(isCaptionStream ? 1 : 0);
        dest.writeInt(duration);
        dest.writeInt(isFreeForAod ? 1 : 0);
        dest.writeInt(isFreeForMp3 ? 1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractPlayableTrack)) return false;

        AbstractPlayableTrack that = (AbstractPlayableTrack) o;

        // Only playableId decides equality, and two null ids count as equal. hashCode uses the
        // same field, so the two stay consistent in hash-based collections.
        if (playableId != null ? !playableId.equals(that.playableId) : that.playableId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return playableId != null ? playableId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "AbstractPlayableTrack{" +
                "trackId='" + trackId + '\'' +
                ", audioUrl='" + audioUrl + '\'' +
                ", coverUrl='" + coverUrl + '\'' +
                ", artist_name='" + artist + '\'' +
                ", title='" + title + '\'' +
                ", album='" + album + '\'' +
                ", albumId='" + albumId + '\'' +
                ", voiceCaptionUrl='" + voiceCaptionUrl + '\'' +
                ", duration=" + duration +
                ", playableId=" + playableId +
                ", hasRights=" + hasRights +
                ", hasLocalAudio=" + hasLocalAudio +
                ", audioPath='" + audioPath + '\'' +
                '}';
    }
}
