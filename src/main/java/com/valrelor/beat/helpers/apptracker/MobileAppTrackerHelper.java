/*
 * Singleton around MobileAppTracker. init must run once before the other calls, since they all use
 * MobileAppTracker.getInstance(). When user info loads, the user's id, email, name, age and gender
 * are passed to the tracker. sendFunnelEvent sends a given event only once per key, using a flag
 * kept in BeatPreference.
 */
package com.valrelor.beat.helpers.apptracker;

import android.app.Activity;
import android.net.Uri;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.mobileapptracker.MATDeeplinkListener;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATGender;
import com.mobileapptracker.MobileAppTracker;

public final class MobileAppTrackerHelper extends AbstractAppTrackerHelper {
	private static MobileAppTrackerHelper instance;
	public static synchronized MobileAppTrackerHelper getInstance() {
		if(instance == null) instance = new MobileAppTrackerHelper();
		// While no user is cached, each access retries loading the user, so someone who signs in
		// later is picked up on a later call.
		if(instance.mCurrentUser==null) instance.initUserInfo();
		return instance;
	}
	protected MobileAppTrackerHelper() {}

	public boolean isMoreButtonClicked = false;
	public boolean sendVisitEntranceEvent = false;

	private static boolean isMatInitialized = false;
	public static void init() {
		// The static flag keeps later calls from initializing the SDK again or registering a
		// second deep-link listener.
		if(isMatInitialized == false) {
			isMatInitialized = true;
			MobileAppTracker.init(BeatApp.getInstance(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
			MobileAppTracker.getInstance().checkForDeferredDeeplink(new MATDeeplinkListener() {
				@Override
				public void didReceiveDeeplink(String deeplink) {
					// A deferred deep link opens LandingActivity with the parsed URI. A failure is
					// ignored.
					BeatApp.getInstance().startActivity(LandingActivity.getLandingIntent(BeatApp.getInstance(), Uri.parse(deeplink)));
				}

				@Override
				public void didFailDeeplink(String error) {
				}
			});
		}
	}
	public static void appOpen(final Activity activity) {
		MobileAppTracker.getInstance().setReferralSources(activity);
		MobileAppTracker.getInstance().measureSession();
	}

	@Override
	protected final void onDefaultUserInfoLoadSuccess() {
		MobileAppTracker mat = MobileAppTracker.getInstance();
		mat.setUserId(mCurrentUser.getUserId());
		mat.setUserEmail(mCurrentUser.getEmail());
		mat.setUserName(mCurrentUser.getName());
		// Gets -1 when the birth date is unknown.
		mat.setAge(getUserAge());
		if(mCurrentUser.getGender() != null)
			mat.setGender(mCurrentUser.getGender().equals("male") ? MATGender.MALE : MATGender.FEMALE);
		else
			mat.setGender(MATGender.UNKNOWN);
	}

	@Override
	public final void sendEventWithTime(final String event) {
		super.sendEventWithTime(event);
		new StringBuilder("send user event with time : ").append(event);
		MobileAppTracker.getInstance().measureEvent(new MATEvent(event).withAttribute1(String.valueOf(mCurrentMilli)));
	}

	@Override
	public final void sendEventWithTime(String event, String msg) {
		super.sendEventWithTime(event, msg);
		new StringBuilder("send user event with time : ").append(event).append(" : ").append(msg);
		// Here msg goes in attribute 1 and the time in attribute 2, while the one-argument version
		// puts the time in attribute 1.
		MobileAppTracker.getInstance().measureEvent(new MATEvent(event).withAttribute1(msg).withAttribute2(String.valueOf(mCurrentMilli)));
	}

	public final void sendFunnelEvent(final String key, final String event) {
		// Checking the flag, sending, then marking it means a key already marked never sends
		// again. The key is separate from the event name, so different keys can send the same
		// event.
		if(!BeatPreference.isFunnelTracked(key)) {
			sendEventWithTime(event);
			BeatPreference.setFunnelTracked(key);
		}
	}

}
