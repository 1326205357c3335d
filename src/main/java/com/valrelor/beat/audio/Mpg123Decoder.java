/*
 * Wraps a native mpg123 MP3 decoder behind IDecoder, and each instance owns one native handle
 * created in its constructor. Callers open either a file or a feed and then call decode
 * repeatedly. decode passes a one-element array so the native side can report how many PCM bytes
 * it wrote, and getDecodedLength returns that count. The static block loads the library and runs
 * the one-time global initialization, and close or finalize frees the handle.
 */
package com.valrelor.beat.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

final class Mpg123Decoder implements IDecoder {
    private static boolean initialized = false;

    static {
        System.loadLibrary("beat");
        init();
    }

    private final long handle;

    /**
     * Out-parameter that the native decode fills with the number of PCM bytes written by the
     * latest call.
     */
    private final int[] pcmBufferOutlen = new int[1];

    /**
     * Holds the length of the most recent non-empty input, not a running total.
     */
    private int feededBytes;

    static void init() {
        if (initialized == false) {
            initialized = true;
            initialize();
        }
    }

    private native long create();
    private static native void initialize();
    private native void openFile(long handle, String path);
    private native void openFeed(long handle);
    private native void seek(long handle, double seekPosition);
    private native int decode(long handle, byte[] buffer, int offset, int length, byte[] pcmBuffer, int[] pcmBufferOutlen);
    private native void getFormat(long handle, int[] outputFormat);
    private native double getCurrentSeconds(long handle);
    private native void delete(long handle);

    public Mpg123Decoder() {
        super();
        handle = create();
    }

    @Override
    public final void openFeed() {
        openFeed(handle);
    }

    @Override
    public final void open(File audioFile) throws IOException {
        if (!audioFile.exists()) {
            throw new FileNotFoundException("file not found: " + audioFile.getAbsolutePath());
        }
        openFile(handle, audioFile.getAbsolutePath());
    }

    @Override
    public final void seek(int msec) {
        // Converts milliseconds to seconds with floating-point division, so 2500 ms becomes 2.5
        // seconds and the fraction is kept.
        seek(handle, msec/1000.);
    }

    @Override
    public final int decode(byte[] audioBuffer, int offset, int length, byte[] pcmBuffer) {
        int ret = decode(handle, audioBuffer, offset, length, pcmBuffer, pcmBufferOutlen);

        // A call with zero length, which decodes without new input, leaves the previous feed
        // length unchanged.
        if (length > 0) {
            feededBytes = length;
        }
        return ret;
    }

    @Override
    public final int getFeededLength() {
        return feededBytes;
    }

    @Override
    public final int getDecodedLength() {
        return pcmBufferOutlen[0];
    }

    @Override
    public final int[] getFormat() {
        int[] format = new int[3];
        getFormat(handle, format);
        return format;
    }

    @Override
    public final double getCurrentSeconds() {
        return getCurrentSeconds(handle);
    }

    private boolean closed = false;
    @Override
    public final void close() {
        // The closed flag lets close run both explicitly and from finalize while deleting the
        // handle only once. If the handle is 0, nothing is deleted and closed stays false.
        if (!closed) {
            if (handle != 0) {
                delete(handle);
                closed = true;
            }
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        // Frees the native handle when the object is collected without close having been called.
        close();
        super.finalize();
    }
}
