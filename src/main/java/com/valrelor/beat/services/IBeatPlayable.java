package com.valrelor.beat.services;

import android.os.Parcelable;

/**
 * One playable item of a play context; V is the type of its playable id.
 */
public interface IBeatPlayable<V> extends Parcelable {
    String getTrackId();
    String getAudioUrl();
    String getCoverUrl();
    void setCoverUrl(String coverUrl);
    String getOriginCoverUrl();
    String getArtist();
    String getTitle();
    String getAlbum();
    int getChannelId();
    int getEpisode();
    int getDuration();
    V getPlayableId();
    boolean hasRights();
    boolean hasLocalAudio();
    String getAudioPath();
    boolean isFreeForAod();
}
