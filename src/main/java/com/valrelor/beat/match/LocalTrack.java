/*
 * Plain holder for one audio track's metadata, filled from a media-store row by
 * MediaProviderQuery.getTrack; mime is package-private, so only code in this package sets it.
 */
package com.valrelor.beat.match;

public final class LocalTrack {
    public long id;
    public String title;
    public String artist;
    public String album;
    public long duration;
    public String albumArt;
    public String uri;
    String mime;

    public final String getTitle() {
        return title;
    }

    /**
     * artistId, albumId, trackNo and year print as literal 0 and composer as null, since the class
     * holds no such fields.
     */
    @Override
    public final String toString() {
        return "LocalTrack{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", artistId=0" +
                ", album='" + album + '\'' +
                ", albumId=0" +
                ", duration=" + duration +
                ", trackNo=0" +
                ", year=0" +
                ", composer='" + (String) null + '\'' +
                ", albumArt='" + albumArt + '\'' +
                ", uri='" + uri + '\'' +
                ", mime='" + mime + '\'' +
                '}';
    }
}
