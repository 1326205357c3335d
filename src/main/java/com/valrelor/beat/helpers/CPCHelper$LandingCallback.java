package com.valrelor.beat.helpers;

/**
 * One hook, onSuccessLanding, called once landing succeeds.
 */
public interface CPCHelper$LandingCallback
{
    public abstract void onSuccessLanding();
}
