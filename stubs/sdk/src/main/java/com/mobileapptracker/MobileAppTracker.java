// Stand-in for the MobileAppTracker (TUNE) SDK (not on Maven Central): measures nothing, finds no deferred deep link.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;

public class MobileAppTracker {
    private static MobileAppTracker instance;

    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (instance == null) instance = new MobileAppTracker();
        return instance;
    }

    public static synchronized MobileAppTracker getInstance() {
        return instance;
    }

    public void checkForDeferredDeeplink(MATDeeplinkListener listener) {
        if (listener != null) listener.didFailDeeplink("No deferred deeplink");
    }

    public void setReferralSources(Activity activity) { }
    public void measureSession() { }
    public void setUserId(String userId) { }
    public void setUserEmail(String email) { }
    public void setUserName(String name) { }
    public void setAge(int age) { }
    public void setGender(MATGender gender) { }
    public void measureEvent(MATEvent event) { }
}
