/*
 * Plain data holder for one stored track, with public mutable fields for its identifiers, status,
 * local path and name; id defaults to -1, and toString prints every field except trackName.
 */
package com.valrelor.beat.rights.model;

public final class StoredTrack {

    public long        id          =   -1;
    public String      trackId;
    public String      userId;
    public long        mediaId;
    public long        downloadId;
    public long        status;
    public String      localPath;
    public String      trackName;

    public final String getTrackId() {
        return trackId;
    }

    @Override
    public final String toString() {
        return ("StoredTrack{id=" + id + ", trackId='" + trackId +
               '\'' + ", userId='" + userId + '\'' + ", mediaId=" + mediaId +
               ", downloadId=" + downloadId + ", status=" + status +
               ", localPath='" + localPath + '\'' + '}');
    }

}
