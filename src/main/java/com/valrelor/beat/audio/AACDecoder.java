package com.valrelor.beat.audio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * HE-AAC stream decoder over one native handle (AACNative). Opened for feeding when created, as
 * DecodeExecutor feeds it without an open call. The handle is freed by close() or the finalizer.
 */
final class AACDecoder implements IDecoder {
    private final long handle;

    /** Out-parameter: native decode writes the produced PCM byte count here. */
    private final int[] pcmBufferOutlen = new int[1];

    private int feededBytes;
    private boolean closed = false;

    AACDecoder() {
        handle = AACNative.create();
        AACNative.openFeed(handle);
    }

    @Override
    public final void openFeed() {
        AACNative.openFeed(handle);
    }

    @Override
    public final void open(File audioFile) throws IOException {
        if (!audioFile.exists()) {
            throw new FileNotFoundException("file not found: " + audioFile.getAbsolutePath());
        }
        AACNative.openFile(handle, audioFile.getAbsolutePath());
    }

    @Override
    public final void seek(int msecs) {
        AACNative.seek(handle, msecs / 1000.);
    }

    @Override
    public final int decode(byte[] streamData, int streamDataOffset, int streamDataLength, byte[] pcmData) {
        int ret = AACNative.decode(handle, streamData, streamDataOffset, streamDataLength, pcmData, pcmBufferOutlen);
        // A drain call (length <= 0) keeps the previous value.
        if (streamDataLength > 0) {
            feededBytes = streamDataLength;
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
        AACNative.getFormat(handle, format);
        return format;
    }

    @Override
    public final double getCurrentSeconds() {
        return AACNative.getCurrentSeconds(handle);
    }

    @Override
    public final void close() {
        if (!closed && handle != 0) {
            AACNative.delete(handle);
            closed = true;
        }
    }

    @Override
    protected final void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
