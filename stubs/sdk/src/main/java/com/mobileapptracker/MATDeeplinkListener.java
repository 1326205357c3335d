// Stand-in for the MobileAppTracker (TUNE) SDK: deferred deep link callback.
package com.mobileapptracker;

public interface MATDeeplinkListener {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
