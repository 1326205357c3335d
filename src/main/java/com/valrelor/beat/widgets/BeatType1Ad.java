package com.valrelor.beat.widgets;

import com.valrelor.beat.api.model.RadioAd;

/**
 * Callbacks of the type-1 (display) ad views.
 */
public final class BeatType1Ad {

    private BeatType1Ad() {
    }

    /**
     * Reports the prepare result, handing over the RadioAd in both outcomes.
     */
    public interface Type1AdPrepareCallback {
        public void onSuccess(RadioAd radio_ad);

        public void onFailure(RadioAd radio_ad);
    }

    /**
     * Receives the result of showing an ad and any click on it.
     */
    public interface Type1AdExternalCallback {
        public void onExposeSuccess();

        public void onExposeFail();

        public void onAdClicked();
    }
}
