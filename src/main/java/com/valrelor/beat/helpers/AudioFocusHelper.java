/*
 * Turns Android audio-focus changes into calls on a MusicFocusable: a gain calls
 * onGainedAudioFocus, and losses call onLostAudioFocus, whose flag is true only for a transient
 * loss that allows ducking.
 */
package com.valrelor.beat.helpers;

import android.content.Context;
import android.media.AudioManager;

import com.valrelor.beat.services.MusicFocusable;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    public final AudioManager audioManager;

    private final MusicFocusable focusable;

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        this.focusable = focusable;
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Any other code, such as AUDIOFOCUS_GAIN_TRANSIENT, matches no case and produces no call.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusable.onLostAudioFocus(true);
                break;
        }
    }
}
