package com.valrelor.beat.helpers;

import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioStream;

/**
 * Caption helpers for radio streams. A caption stream carries the track id of the stream it
 * precedes behind CAPTION_PREFIX, so it is never taken for that track.
 */
public final class TrackHelper {
    private static final String CAPTION_PREFIX = "caption:";

    /**
     * Int caption-type constants; the class is not meant to be instantiated.
     */
    public static final class CAPTION_TYPE {
    	public static final int VOICE = 1;
    	public static final int VIDEO = 2;

    	protected CAPTION_TYPE() {
    	}
    }

    public static boolean isCaptionTrack(String trackId) {
        return trackId != null && trackId.startsWith(CAPTION_PREFIX);
    }

    /**
     * The track id a caption stands before; any other id is returned as it is.
     */
    public static String convertCaptionToTrack(String trackId) {
        return isCaptionTrack(trackId) ? trackId.substring(CAPTION_PREFIX.length()) : trackId;
    }

    /**
     * The voice or video caption (CAPTION_TYPE) to play before stream on channel.
     */
    public static RadioStream getCaptionStream(RadioStream stream, RadioChannel channel, int type) {
        return new RadioStream(stream, type == CAPTION_TYPE.VIDEO ? RadioStream.TYPE_VIDEO_CAPTION : RadioStream.TYPE_VOICE_CAPTION);
    }
}
