/*
 * Handles app-wide bus events through a lazily created singleton. After authentication it tags
 * crash reports with the user name and app version, except in dev builds. It forwards exceptions
 * thrown by subscribers to BeatUtil.reportExceptionex.
 */
package com.valrelor.beat;

import com.valrelor.beat.utils.BeatUtil;
import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.SubscriberExceptionEvent;

public final class BeatDefaultEventHandler {
    private static BeatDefaultEventHandler instance;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized BeatDefaultEventHandler getInstance() {
        if (instance == null) {
            instance = new BeatDefaultEventHandler();
        }
        return instance;
    }

    @SuppressWarnings("unused") // make this as default event handler
    public final void onEvent(Events.OnAuthenticatedEvent event) {
        if (!BeatApp.isDevBuild()) {
            Crashlytics.setUserName(event.getUserName());
            Crashlytics.setString("beatVersion", BeatApp.getInstance().getShortVersionString());
        }

        if (event.isNeedSync()) {
            BeatApp.getInstance();
        }
    }

    // log for bus onException
    public final void onEvent(SubscriberExceptionEvent event) {
        // Events without a throwable are ignored rather than reported.
        if (event != null && event.throwable != null){
            BeatUtil.reportExceptionex(event.throwable);
        }
    }
}
