package com.valrelor.beat.widgets;

/**
 * Receives the result of showing an ad and any click on it.
 */
public interface BeatType1Ad$Type1AdExternalCallback {
    public void onExposeSuccess();

    public void onExposeFail();

    public void onAdClicked();
}
