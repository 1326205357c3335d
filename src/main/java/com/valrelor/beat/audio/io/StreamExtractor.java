/*
 * Splits a byte stream of MPEG audio (layers I–III) into whole frames, either in Java through
 * getFramePJ or through native methods addressed by handle. Bytes accumulate in the direct
 * feedBuffer, which stays in write mode between calls. getFramePJ flips it, scans for a sync word,
 * decodes the four-byte header with decodeHeader into frameInfo, copies one complete frame out and
 * compacts the rest back. frameInfo also supplies makeEncodingSpec when useNative is false, and
 * lastFrameTime sums each frame's duration in microseconds.
 */
package com.valrelor.beat.audio.io;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class StreamExtractor {
    /**
     * Native state created by native_init and passed back to native_feed, native_getFrame,
     * native_getFormat and native_release.
     */
    public long handle;
    public ByteBuffer feedBuffer;
    public long lastFrameTime;
    private FrameInfo frameInfo;
    private byte[] header;
    public boolean useNative;
    /**
     * Creates the native state at once, so the library must load even for the Java path; useNative
     * starts true, so makeEncodingSpec queries native code unless a caller clears it.
     */
    public StreamExtractor(int max, boolean mp3) {
        this.feedBuffer = ByteBuffer.allocateDirect(73728);
        this.lastFrameTime = 0;
        this.frameInfo = new FrameInfo();
        this.header = new byte[4];
        this.useNative = true;
        this.handle = native_init(mp3);
    }
    private native long native_init(boolean mp3);

    public native void native_feed(long handle, byte[] data, int off, int len);
    public native int native_getFrame(long handle, OutputFrameBufferInfo info, ByteBuffer out);
    public native void native_release(long handle);

    static {
        // Runs when the class is first initialised; if the library is missing, class loading fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("beat");
    }

    final class FrameInfo {
        int frameLength;
        int sampleRate;
        int channelCount;
        int sampleCount;
    }

    static final class MPEGFrameInfo {
        static final int kSamplingRateV1[] = { 44100, 48000, 32000 };
        static final int kMPEG_LAYER_1_BitrateV1[] = {
            32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448
        };
        static final int kMPEG_LAYER_1_BitrateV2[] = {
            32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256
        };
        static final int kBitrateV1L2[] = {
            32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384
        };
        static final int kBitrateV1L3[] = {
            32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320
        };
        static final int kBitrateV2[] = {
            8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160
        };
    }

    private static void resetBufferInfo(OutputFrameBufferInfo info) {
        info.length = -1;
        info.offset = -1;
        info.eos = false;
    }

    /**
     * Requires eleven set sync bits at absolute pos and rejects a third byte whose top six bits
     * are all set; the remaining() test counts from the current position, not from pos.
     */
    private boolean testSyncWord(int pos) {
        return feedBuffer.remaining() >= 4 &&
                (feedBuffer.get(pos) & 0xff) == 0xff &&
                (feedBuffer.get(pos + 1) & 0xe0) == 0xe0 &&
                (feedBuffer.get(pos + 2) & 0xfc) != 0xfc;
    }

    /**
     * Returns 0 with one frame copied into out, -1 on a bad header, and -2 when more bytes are
     * needed. When more bytes are needed, position and limit are restored, so no fed bytes are
     * lost.
     */
    public int getFramePJ(OutputFrameBufferInfo info, ByteBuffer out) {
        int c, P, N;

        // P is the number of fed bytes, because feedBuffer is in write mode on entry.
        P = feedBuffer.position();
        ((Buffer) feedBuffer).flip();

        while (feedBuffer.hasRemaining()) {
            int pos = feedBuffer.position();


            if (!testSyncWord(pos)) {
                ((Buffer) feedBuffer).position(pos + 1);
                continue;
            }

            // Reading the header advances position, so it is set back to pos and the frame copy
            // starts at the sync word.
            feedBuffer.get(header, 0, 4);
            ((Buffer) feedBuffer).position(pos);
            {
                int headerBits = decodeHeader();
                if (headerBits == -1) {
                    // Drops the false sync byte and the bytes before it, so the next call looks
                    // past it.
                    ((Buffer) feedBuffer).position(pos + 1);
                    feedBuffer.compact();
                    resetBufferInfo(info);
                    return -1; // bad header
                }

                c = frameInfo.frameLength;
            }
            // N is the absolute end of the frame: a 418-byte frame found at pos 10 ends at 428.
            N = pos + c;
            int remaining = feedBuffer.remaining();
            // A partial frame leaves the buffer exactly as it was on entry, including skipped
            // bytes, so the next feed appends after them.
            if (remaining < c) {
                ((Buffer) feedBuffer).position(P);
                ((Buffer) feedBuffer).limit(feedBuffer.capacity());
                resetBufferInfo(info);
                return -2; // out of buffer
            }


            int lastPos = feedBuffer.limit();
            ((Buffer) feedBuffer).limit(N);
            out.put(feedBuffer);
            ((Buffer) feedBuffer).limit(lastPos);
            // Keeps only the bytes after the frame and returns the buffer to write mode; bytes
            // before pos are dropped along with the frame.
            feedBuffer.compact();

            // if next frame is not at the beginning... Only a fed header counts: after compact the
            // buffer is in write mode and position is the count of bytes kept.
            if (feedBuffer.position() >= 4 && !testSyncWord(0)) {
                info.eos = true;
            }

            // For example, 1152 samples at 44100 Hz add 1152000000 / 44100 = 26122 µs; the product
            // fits in an int because sampleCount is at most 1152.
            lastFrameTime += frameInfo.sampleCount * 1000000 / frameInfo.sampleRate;
            info.length = c;
            info.offset = 0;
            return 0;
        }

        ((Buffer) feedBuffer).position(P);
        ((Buffer) feedBuffer).limit(feedBuffer.capacity());
        resetBufferInfo(info);
        return -2; // out of buffer
    }

    /**
     * The Java path always reports 16 bits and takes rate and channels from the last decoded
     * header, so it is meaningful only after getFramePJ has succeeded.
     */
    public int[] makeEncodingSpec(int input_pcm_bits) {
        int[] encodingSpec;
        if (!useNative) {
            encodingSpec = new int[] { frameInfo.sampleRate, frameInfo.channelCount, 16 };
        } else {
            encodingSpec = new int[3];
            native_getFormat(handle, encodingSpec);
        }
        return encodingSpec;
    }

    private native void native_getFormat(long handle, int[] spec);

    /**
     * A valid word never equals -1, because an all-ones header has bitrate index 15 and is
     * rejected. Version 3 is MPEG-1, 2 is MPEG-2 and 0 is MPEG-2.5; layer 3 is layer I, 2 is layer
     * II and 1 is layer III.
     */
    private int decodeHeader() {
        int w =
                (header[0] << 24) |
                (header[1] & 0xff) << 16 |
                (header[2] & 0xff) << 8 |
                (header[3] & 0xff);

        if ((w & 0xFFE00000) != 0xFFE00000) {
            return -1;
        }

        int version = (w >> 19) & 3;
        if (version == 1) {
            return -1;
        }

        int layer = (w >> 17) & 3;
        if (layer == 0) {
            return -1;
        }

        int bitRateIndex = (w >> 12) & 0xf;
        if (bitRateIndex == 0 || bitRateIndex == 15) {
            return -1;
        }

        int sampleRateIndex = (w >> 10) & 3;
        if (sampleRateIndex == 3) {
            return -1;
        }

        // Index 0 gives 44100 for MPEG-1, 22050 for MPEG-2 and 11025 for MPEG-2.5.
        int sampleRate = MPEGFrameInfo.kSamplingRateV1[sampleRateIndex];
        if (version == 2 /* V2 */) {
            sampleRate /= 2;
        } else if (version == 0 /* V2.5 */) {
            sampleRate /= 4;
        }

        int padding = (w >> 9) & 1;

        int bitrate, finalRate, sampleCount;
        if (layer == 3) {
            // layer I
            if (version == 3) {
                bitrate = MPEGFrameInfo.kMPEG_LAYER_1_BitrateV1[bitRateIndex - 1];
            } else {
                bitrate = MPEGFrameInfo.kMPEG_LAYER_1_BitrateV2[bitRateIndex - 1];
            }

            finalRate = 4 * ((bitrate * 12000 / sampleRate) + padding);
            sampleCount = 384;
        } else {
            sampleCount = 1152;
            // layer II / III
            if (version == 3) {
                if (layer == 2) {
                    bitrate = MPEGFrameInfo.kBitrateV1L2[bitRateIndex - 1];
                } else {
                    bitrate = MPEGFrameInfo.kBitrateV1L3[bitRateIndex - 1];
                }
            } else {
                bitrate = MPEGFrameInfo.kBitrateV2[bitRateIndex - 1];
                if (layer == 1) {
                    sampleCount = 576; // layer III
                }
            }

            if (version == 3) {
                // MPEG-1 layer III at 128 kbps and 44100 Hz gives 144000 * 128 / 44100 = 417
                // bytes, or 418 with padding.
                finalRate = 144000 * bitrate / sampleRate + padding;
            } else {
                // MPEG-2 and 2.5 layer III frames hold 576 samples, half as many, hence 72000;
                // layer II keeps 144000.
                finalRate = (layer == 1 ? 72000 : 144000) * bitrate / sampleRate + padding;
            }
        }

        int channelCountIndex = (w >> 6) & 3;

        frameInfo.frameLength = finalRate;
        frameInfo.sampleRate = sampleRate;
        // Channel mode 3 is single channel; every other mode reports 2.
        frameInfo.channelCount = (channelCountIndex == 3) ? 1 : 2;
        frameInfo.sampleCount = sampleCount;

        return w;
    }
}
