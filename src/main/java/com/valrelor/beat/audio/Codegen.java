/*
 * Produces an audio fingerprint string for an MP3 file through the native "beat" library. The
 * static block loads the library, initializes the mpg123 decoder and creates a single native
 * context that lasts as long as the class. Every getFingerPrint call passes that context to the
 * native code inside a synchronized block on one lock. A missing file fails before any native work
 * starts, and the elapsed time is measured around the native call.
 */
package com.valrelor.beat.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class Codegen {
    /**
     * Native context handle, created once in the static block and passed to every fingerprint
     * call.
     */
    private static long ctx;
    /**
     * A zero-length array used only as the monitor object for the synchronized block.
     */
    private static final Object[] lock;

    private static native long createContext();
    private static native String getFingerPrintImpl(long ctx, String path, int startSecond, int durationSecond);

    static {
        System.loadLibrary("beat");
        // Mpg123Decoder.init() checks its initialized flag, so calling it here as well as from
        // that class's own static block runs the native initialize only once on a single thread.
        Mpg123Decoder.init();
        ctx = createContext();
        lock = new Object[0];
    }

    /**
     * startSecond and durationSecond are passed unchanged to the native call to choose the audio
     * window; a missing file throws FileNotFoundException with its absolute path.
     */
    public static String getFingerPrint(File mp3File, int startSecond, int durationSecond) throws IOException {
        if (!mp3File.exists()) {
            throw new FileNotFoundException(mp3File.getAbsolutePath() + " not found");
        }

        String path = mp3File.getAbsolutePath();
        long begin = System.currentTimeMillis();

        String fp = null;
        // Serializes use of the single native context, so only one thread at a time runs native
        // fingerprinting with it.
        synchronized (lock) {
            fp = getFingerPrintImpl(ctx, path, startSecond, durationSecond);
        }

        long end = System.currentTimeMillis();

        long elapsed = end - begin;
        String.format("AFP generated (%4dms) for %s, duration=%d", elapsed, mp3File.getName(), durationSecond);

        return fp;
    }
}
