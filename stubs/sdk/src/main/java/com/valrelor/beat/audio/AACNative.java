package com.valrelor.beat.audio;

/**
 * Stand-in for the native HE-AAC decoder calls of the app's own libbeat.so (JNI), which can't be
 * had here. create() refuses, so a decode job on an AAC stream ends through DecodeExecutor's error
 * path (listener.onError) instead of playing.
 */
final class AACNative {
    private AACNative() {
    }

    static long create() {
        throw new UnsupportedOperationException("native AAC decoder is not available");
    }

    static void openFeed(long handle) {
    }

    static void openFile(long handle, String path) {
    }

    static void seek(long handle, double seconds) {
    }

    static int decode(long handle, byte[] buffer, int offset, int length, byte[] pcmBuffer, int[] pcmBufferOutlen) {
        pcmBufferOutlen[0] = 0;
        return -12;
    }

    static void getFormat(long handle, int[] outputFormat) {
    }

    static double getCurrentSeconds(long handle) {
        return 0;
    }

    static void delete(long handle) {
    }
}
