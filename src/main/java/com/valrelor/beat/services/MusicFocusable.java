/*
 * Callbacks for audio focus being gained, or lost with or without ducking allowed.
 */
package com.valrelor.beat.services;

public interface MusicFocusable {
    void onGainedAudioFocus();
    void onLostAudioFocus(boolean canDuck);
}
