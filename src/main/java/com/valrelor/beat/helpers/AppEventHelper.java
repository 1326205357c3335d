/*
 * Lazily creates one shared AppEventHelper holding a LogCentreService built from the application
 * instance; getInstance is synchronized, so concurrent first calls still create only one.
 */
package com.valrelor.beat.helpers;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.LogCentreService;

public final class AppEventHelper {

    private static AppEventHelper instance;
    public LogCentreService logCentreService;

    public static synchronized AppEventHelper getInstance() {
        if (instance == null) {
            instance = new AppEventHelper();
        }
        return instance;
    }

    private AppEventHelper() {
        logCentreService = new LogCentreService(BeatApp.getInstance());
    }

}
