/*
 * Singleton that reports conversions through AdWordsConversionReporter, turning event names into
 * conversion labels with EVENT_MAP.
 */
package com.valrelor.beat.helpers.apptracker;

import android.app.Activity;

import com.valrelor.beat.BeatApp;
import com.google.ads.conversiontracking.AdWordsConversionReporter;

import java.util.HashMap;
import java.util.Map;

public final class GDNTrackingHelper extends AbstractAppTrackerHelper {
	private static GDNTrackingHelper instance;
	private static Map<String, String> EVENT_MAP;
	private final static String CONVERSION_ID = "YOUR_CONVERSION_ID";

	public static synchronized GDNTrackingHelper getInstance() {
		if(instance == null) instance = new GDNTrackingHelper();
		// The static map is filled on the first getInstance call. Because the instance can only be
		// obtained through getInstance, the map is set before either reporting method runs.
		if(EVENT_MAP == null) {
			EVENT_MAP = new HashMap<String, String>();
			EVENT_MAP.put("app_open", "YOUR_APP_OPEN_CONVERSION_LABEL");
			EVENT_MAP.put("user_register", "YOUR_USER_REGISTER_CONVERSION_LABEL");
			EVENT_MAP.put("five_minute", "YOUR_FIVE_MINUTE_CONVERSION_LABEL");
		}
		return instance;
	}

	private GDNTrackingHelper() {}

	@Override
	protected final void onDefaultUserInfoLoadSuccess() {}

	@Override
	public final void sendEventWithTime(final String event) {
		super.sendEventWithTime(event);
		final BeatApp beatApp = BeatApp.getInstance();
		// An event missing from EVENT_MAP sends a null label. The value is always "1.00", and the
		// final flag marks the conversion as repeatable, unlike appOpen.
		AdWordsConversionReporter.reportWithConversionId(beatApp, CONVERSION_ID, EVENT_MAP.get(event), "1.00", true);
		new StringBuilder().append("send event : ").append(event).append(" (").append(EVENT_MAP.get(event)).append(")  at ").append(mCurrentMilli);
	}
	/**
	 * Does not call super, so mCurrentMilli is not refreshed here. It reports against the given
	 * Activity instead of the application.
	 */
	public final void appOpen(final Activity activity) {
		AdWordsConversionReporter.reportWithConversionId(activity, CONVERSION_ID, EVENT_MAP.get("app_open"), "1.00", false);
		new StringBuilder().append("send event : app_open (").append(EVENT_MAP.get("app_open")).append(")  at ").append(mCurrentMilli);
	}
}
