package com.valrelor.beat;

import com.valrelor.beat.provider.contents.ArtistContent;

/**
 * Names the channel by id together with the artist affected.
 */
public class Events$ChannelArtistsUpdatedEvent {

    public static final int ARTIST_ADDED = 0;
    public static final int ARTIST_DELETED = 1;
    public static final int ARTIST_SAVED = 2;

    private int channelId;
    private ArtistContent artist;
    private int type;

    /**
     * type should be ARTIST_ADDED, ARTIST_DELETED or ARTIST_SAVED; any int is stored unchecked.
     */
    public Events$ChannelArtistsUpdatedEvent(int id, ArtistContent artist, int type) {
        this.channelId = id;
        this.artist = artist;
        this.type = type;
    }

    public int getChannelId() {
        return channelId;
    }

    public ArtistContent getArtist() {
        return artist;
    }

    public int getType() {
        return type;
    }

}
