/*
 * Fades an IMediaPlayer's volume from volumeStart to volumeEnd on its own thread over about 3.1
 * seconds, setting a new level every 80 ms. When the loop ends, early or not, finally sets
 * volumeEnd and marks the fader stopped.
 */
package com.valrelor.beat.audio;

public final class VolumeFader extends Thread {

    private final IMediaPlayer player;
    private final float volumeStart, volumeEnd;
    public final boolean increment;
    /**
     * Setting this from another thread ends the fade after the current sleep; run() sets it to
     * true when it finishes.
     */
    public boolean stopped = false;

    public VolumeFader(IMediaPlayer player, float volumeStart, float volumeEnd) {
        this.player = player;
        this.volumeStart = volumeStart;
        this.volumeEnd = volumeEnd;
        this.increment = volumeStart < volumeEnd;

        setName("Volume adjustment");
    }

    @Override
    public void run() {
        try {
            long start = System.currentTimeMillis();
            final long duration = 3141; // milliseconds
            final long stop = start + duration;
            while (!stopped) {
                try {
                    sleep(80);
                    start = System.currentTimeMillis();
                    // Once the 3141 ms window has passed the loop ends, and finally sets the exact
                    // end volume.
                    if (start > stop) return;

                    // v rises from 0 at the start to 1 at stop along a quarter sine, so the change
                    // is fastest early. Halfway, with about 1571 ms left, v = sin(π/4) ≈ 0.707, so
                    // a 0 to 1 fade is already at 0.707.
                    final float v = (float) Math.sin(1.5707963267948966 * (1.0f - (float) (stop - start) / 3141.5920f));
                    final float volume = volumeStart + v * (volumeEnd - volumeStart);

                    if (player != null) {
                        player.setVolume(volume, volume);
                    } else {
                        return;
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return;
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            try {
                player.setVolume(volumeEnd, volumeEnd);
            } catch (Exception e) {
                e.printStackTrace();
            }

            stopped = true;
        }
    }
}
