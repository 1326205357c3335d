/*
 * Holds a lazily created shared instance that forwards enquete feedback to EnqueteService and
 * keeps the last enquete and a radio-paused flag for other code to read and set.
 */
package com.valrelor.beat.helpers;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.Enquete;
import com.valrelor.beat.api.services.EnqueteService;

public final class EnqueteHelper {

    public static synchronized EnqueteHelper getInstance() {
        if (instance == null) {
            instance = new EnqueteHelper();
        }
        return instance;
    }

    public void sendFeedback(EnqueteService.FEEDBACK_TYPE feedbackType, int enqueteId, int answerId, @Nullable String answer) {
        String enqueteIdStr = String.valueOf(enqueteId);
        if (TextUtils.isEmpty(enqueteIdStr)) {
            return;
        }

        // RESPOND sends the answer id and optional text, EXPOSE sends only the enquete id, and
        // other types send nothing.
        switch (feedbackType) {
            case RESPOND:
                enqueteService.feedbackEnquete(enqueteIdStr, EnqueteService.FEEDBACK_TYPE.RESPOND, answerId, answer);
                break;
            case EXPOSE:
                enqueteService.feedbackExpose(enqueteIdStr);
                break;
        }
    }

    public boolean isRadioPaused = false;
    /**
     * Created with the instance, so BeatApp must exist before getInstance is first called.
     */
    private EnqueteService enqueteService = new EnqueteService(BeatApp.getInstance());
    public Enquete savedEnquete;

    private static EnqueteHelper instance;
}
