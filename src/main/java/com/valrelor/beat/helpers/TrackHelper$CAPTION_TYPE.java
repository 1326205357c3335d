package com.valrelor.beat.helpers;

/**
 * Int caption-type constants; the class is not meant to be instantiated.
 */
public final class TrackHelper$CAPTION_TYPE {
	public static final int VOICE = 1;
	public static final int VIDEO = 2;

	protected TrackHelper$CAPTION_TYPE() {
	}
}
