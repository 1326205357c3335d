package com.valrelor.beat.widgets;

import com.valrelor.beat.api.model.RadioAd;

/**
 * Reports the prepare result, handing over the RadioAd in both outcomes.
 */
public interface BeatType1Ad$Type1AdPrepareCallback {
    public void onSuccess(RadioAd radio_ad);

    public void onFailure(RadioAd radio_ad);
}
