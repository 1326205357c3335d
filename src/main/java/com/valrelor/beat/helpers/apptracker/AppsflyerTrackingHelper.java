/*
 * Singleton that reports two app events to AppsFlyer, each with the current time in seconds, and
 * sets the AppsFlyer customer user id once the user info has loaded.
 */
package com.valrelor.beat.helpers.apptracker;

import com.appsflyer.AppsFlyerLib;
import com.valrelor.beat.BeatApp;

import java.util.HashMap;
import java.util.Map;

public final class AppsflyerTrackingHelper extends AbstractAppTrackerHelper {
	private static AppsflyerTrackingHelper instance;
	public static synchronized AppsflyerTrackingHelper getInstance() {
		if(instance == null) instance = new AppsflyerTrackingHelper();
		return instance;
	}

	@Override
	public final void sendEventWithTime(final String event) {
		super.sendEventWithTime(event);
		Map<String,Object> eventValue = new HashMap<String, Object>();
		eventValue.put("time", mCurrentMilli);
		if("user_register".equals(event)) {
			AppsFlyerLib.getInstance().trackEvent(BeatApp.getInstance(), "af_complete_registration", eventValue);
		} else if ("five_minute".equals(event)) {
			// The five-minute event is reported as a level achieved, with level 1 and score 300.
			eventValue.put("af_level", 1);
			eventValue.put("af_score", 300);
			AppsFlyerLib.getInstance().trackEvent(BeatApp.getInstance(), "af_level_achieved", eventValue);
		} else {
			// Any other event name throws, so callers may pass only "user_register" or
			// "five_minute".
			throw new IllegalStateException(event + " is not support appsflyer");
		}
	}

	@Override
	protected final void onDefaultUserInfoLoadSuccess() {
		AppsFlyerLib.getInstance().setCustomerUserId(mCurrentUser.getUserId());
	}
}
