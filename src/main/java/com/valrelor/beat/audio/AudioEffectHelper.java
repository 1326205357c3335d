package com.valrelor.beat.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.util.Log;

/**
 * Equalizer, bass boost and surround (virtualizer) on the playing AudioTrack's session. The
 * settings live in the effect.*.pref preferences and are applied whenever a track is attached.
 */
public final class AudioEffectHelper {
    private static final String TAG = "beat.audio.effect";

    /** The one shared helper; the equalizer screen and the player both use it. */
    public static AudioEffectHelper instance;

    private final Context context;
    public AudioTrack audioTrack;
    public Equalizer equalizer;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;

    public boolean enabled;
    /** Preset index into EqualizerPresets.PRESETS, -1 for custom levels. */
    public short preset;
    public short[] bandLevels = new short[5];
    public short virtualizerStrength;
    public short bassBoostStrength;

    private AudioEffectHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static AudioEffectHelper newInstance(Context context, AudioTrack audioTrack) {
        AudioEffectHelper helper = new AudioEffectHelper(context);
        helper.enabled = helper.getPreferences("effect.global.pref").getBoolean("enabled", false);
        SharedPreferences eq = helper.getPreferences("effect.equalizer.pref");
        helper.preset = (short) eq.getInt("preset", 3);
        for (int i = 0; i < helper.bandLevels.length; i++) {
            helper.bandLevels[i] = (short) eq.getInt("band_level_" + (i + 1), 0);
        }
        helper.virtualizerStrength = (short) helper.getPreferences("effect.virtualizer.pref").getInt("strength", 0);
        helper.bassBoostStrength = (short) helper.getPreferences("effect.bassboost.pref").getInt("strength", 0);
        helper.setAudioTrack(audioTrack);
        return helper;
    }

    public final SharedPreferences getPreferences(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Moves the effects onto a new track (null detaches them). */
    public final void setAudioTrack(AudioTrack audioTrack) {
        release();
        this.audioTrack = audioTrack;
        if (audioTrack != null && enabled) {
            initEqualizer();
            initBassBoost();
            initVirtualizer();
        }
    }

    /** Picks a preset (its levels become bandLevels) or -1 for custom. */
    public final void setEqualizerPreset(short preset) {
        this.preset = preset;
        getPreferences("effect.equalizer.pref").edit().putInt("preset", preset).commit();
        if (preset >= 0 && preset < EqualizerPresets.PRESETS.length) {
            System.arraycopy(EqualizerPresets.PRESETS[preset], 0, bandLevels, 0, bandLevels.length);
            if (equalizer != null) {
                applyBandLevels();
            }
        }
    }

    public final void initEqualizer() {
        try {
            equalizer = new Equalizer(0, audioTrack.getAudioSessionId());
            applyBandLevels();
            equalizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "equalizer not available", e);
            equalizer = null;
        }
    }

    private void applyBandLevels() {
        short bands = (short) Math.min(equalizer.getNumberOfBands(), bandLevels.length);
        for (short i = 0; i < bands; i++) {
            try {
                equalizer.setBandLevel(i, bandLevels[i]);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "band level rejected: " + bandLevels[i]);
            }
        }
    }

    public final void initBassBoost() {
        try {
            bassBoost = new BassBoost(0, audioTrack.getAudioSessionId());
            safeSetValueBass(bassBoostStrength);
            bassBoost.setEnabled(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "bass boost not available", e);
            bassBoost = null;
        }
    }

    public final void initVirtualizer() {
        try {
            virtualizer = new Virtualizer(0, audioTrack.getAudioSessionId());
            safeSetValueVirtualizer(virtualizerStrength);
            virtualizer.setEnabled(true);
        } catch (RuntimeException e) {
            Log.e(TAG, "virtualizer not available", e);
            virtualizer = null;
        }
    }

    public final void safeSetValueBass(short strength) {
        try {
            if (bassBoost != null && bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(strength);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "bass boost strength rejected: " + strength, e);
        }
    }

    public final void safeSetValueVirtualizer(short strength) {
        try {
            if (virtualizer != null && virtualizer.getStrengthSupported()) {
                virtualizer.setStrength(strength);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "virtualizer strength rejected: " + strength, e);
        }
    }

    /** Frees the effect engines; the settings stay. */
    public final void release() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (bassBoost != null) {
            bassBoost.release();
            bassBoost = null;
        }
        if (virtualizer != null) {
            virtualizer.release();
            virtualizer = null;
        }
    }
}
