package com.valrelor.beat.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valrelor.beat.BeatApp;

/**
 * Takes the decoder's PCM output: opens an AudioTrack for each new format and writes the decoded
 * bytes of pcmBuffer into it.
 */
final class AudioPlayerConsumer {
    /** The decoders write their PCM output here. */
    final byte[] pcmBuffer = new byte[64 * 1024];

    private final DecodeExecutor executor;
    private AudioTrack audioTrack;

    AudioPlayerConsumer(DecodeExecutor executor) {
        this.executor = executor;
    }

    final void audioFormatDetected(int sampleRate, int channels, int bitsPerSample) {
        BeatMediaPlayer player = executor.player;
        if (audioTrack != null) {
            audioTrack.release();
        }
        int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bitsPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding) * 2, pcmBuffer.length);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding, bufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(player.volumeLeft, player.volumeRight);
        player.audioTrack = audioTrack;

        // The equalizer and other effects follow the current track's audio session.
        Context context = player.wakeContext.get();
        if (AudioEffectHelper.instance == null) {
            AudioEffectHelper.instance = AudioEffectHelper.newInstance(context != null ? context : BeatApp.getInstance(), audioTrack);
        } else {
            AudioEffectHelper.instance.setAudioTrack(audioTrack);
        }

        // A paused executor leaves the track stopped; play() starts it later.
        if (!executor.paused && !executor.stopped) {
            audioTrack.play();
        }
    }

    final void audioDecoded(int length) {
        AudioTrack track = audioTrack;
        if (track != null && length > 0 && track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.write(pcmBuffer, 0, Math.min(length, pcmBuffer.length));
        }
    }
}
