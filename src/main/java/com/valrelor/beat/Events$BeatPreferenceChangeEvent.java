package com.valrelor.beat;

import android.content.Context;

public class Events$BeatPreferenceChangeEvent {
    private String preferenceName;
    private Context context;

    /**
     * Carries only the preference name; a null name is stored as given.
     */
    public Events$BeatPreferenceChangeEvent(String prefName) {
        preferenceName = prefName;
    }

    public String getPrefName() {
        return preferenceName;
    }

    public Context getContext() {
        return context;
    }
}
