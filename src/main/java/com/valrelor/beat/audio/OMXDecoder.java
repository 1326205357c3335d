/*
 * Decodes compressed audio to PCM with Android's MediaCodec, using a StreamExtractor to split the
 * fed bytes into frames. Each decode call adds its input to the extractor, through either a Java
 * feed buffer or a native feed, and then pulls one frame. On the first frame only, it configures
 * the codec from the extractor's rate and channel count and returns -11. Later calls queue the
 * frame into a free codec input buffer and try to take one output buffer, copying its PCM into the
 * caller's array. Both dequeue calls use a zero timeout, so decode never waits. close stops the
 * codec and releases the native extractor.
 */
package com.valrelor.beat.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.valrelor.beat.audio.io.OutputFrameBufferInfo;
import com.valrelor.beat.audio.io.StreamExtractor;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

@TargetApi(16)
public final class OMXDecoder implements IDecoder {
    /**
     * Selects the codec type; the value "audio/mp4a-latm" (AAC) also changes how the extractor is
     * built and adds csd-0 to the codec format.
     */
    private final String mimeType;
    private int lastDecodedByte;
    private int feededLength;

    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    /**
     * False until the first frame has been extracted; setting it to true leads to exactly one
     * initCodec call.
     */
    private boolean handleNewFormat;
    private MediaCodec.BufferInfo bufferInfo;
    private OutputFrameBufferInfo frameBufferInfo;
    private StreamExtractor extractor;
    private ByteBuffer frameBuffer;

    public OMXDecoder(String mimeType) {
        this.mimeType = mimeType;
        handleNewFormat = false;
        bufferInfo = new MediaCodec.BufferInfo();
        frameBufferInfo = new OutputFrameBufferInfo();
        // The extractor buffer is 1024 * 72 = 73728 bytes, and the extractor is told whether the
        // MIME type is AAC.
        extractor = new StreamExtractor(1024 * 72, "audio/mp4a-latm".equals(mimeType));
        // A 4096-byte direct buffer that is cleared and reused for each extracted frame.
        frameBuffer = ByteBuffer.allocateDirect(4096);
    }

    @Override
    public final void openFeed() {
    }

    @Override
    public final void open(File audioFile) throws IOException {
    }

    @Override
    public final void seek(int msecs) {
    }

    @Override
    public final int decode(byte[] audioBuffer, int offset, int length, byte[] pcmBuffer) {
        // As in Mpg123Decoder, this records only the latest non-empty input length, and a
        // zero-length call keeps the previous value.
        if (length > 0) {
            feededLength = length;
        }

        if (audioBuffer != null && length > 0) {
            if (!extractor.useNative) {
                try {
                    // An overflow of the Java feed buffer is logged with its state and then
                    // rethrown to the caller.
                    extractor.feedBuffer.put(audioBuffer, offset, length);
                } catch (BufferOverflowException e) {
                    Log.e("decoder", "feedBuffer=" + extractor.feedBuffer.toString() + "; streamData=" + audioBuffer);
                    throw e;
                }
            } else {
                extractor.native_feed(extractor.handle, audioBuffer, offset, length);
            }
        }

        // Cleared before each extraction so the new frame is written from position 0 with the full
        // capacity available.
        frameBuffer.clear();

        int res;
        if (!extractor.useNative) {
            res = extractor.getFramePJ(frameBufferInfo, frameBuffer);
        } else {
            res = extractor.native_getFrame(extractor.handle, frameBufferInfo, frameBuffer);
            if (res == 0) {
                // Only the native path advances lastFrameTime here, by each frame's duration.
                // getCurrentSeconds divides it by 1,000,000, so 2,500,000 becomes 2.5 seconds.
                extractor.lastFrameTime += frameBufferInfo.frame_duration;
            }
        }

        // Any nonzero extractor result ends the call with -1 before the codec is touched.
        if (res != 0) {
            return -1;
        }

        // The first extracted frame is used only to set up the codec and is not queued; returning
        // -11 tells the caller that the setup has just happened.
        if (!handleNewFormat) {
            handleNewFormat = true;
            int[] spec = extractor.makeEncodingSpec(16);
            initCodec(mimeType, spec[0], spec[1]);
            return -11;
        }

        // initCodec leaves codec null when createDecoderByType throws, and from then on every
        // decode call returns -1 at this point.
        if (codec == null) {
            return -1;
        }

        // A zero timeout returns at once; a negative index means no input buffer is free, and
        // nothing is queued in this call.
        int inIndex = codec.dequeueInputBuffer(0);

        if (frameBufferInfo.length > 0 && inIndex >= 0) {
            ByteBuffer codecInputBuffer = inputBuffers[inIndex];
            codecInputBuffer.clear();
            // The frame bytes are copied into the codec input with lastFrameTime as the
            // presentation time; the end-of-stream flag is set when the extractor marks the frame
            // as eos.
            frameBuffer.position(frameBufferInfo.offset);
            frameBuffer.limit(frameBufferInfo.length);
            codecInputBuffer.put(frameBuffer);
            codec.queueInputBuffer(inIndex, 0, frameBufferInfo.length, extractor.lastFrameTime,
                frameBufferInfo.eos ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }

        // Reset on every call so getDecodedLength reports 0 unless output was copied during this
        // call.
        lastDecodedByte = 0;
        int outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);

        if (outIndex >= 0) {
            ByteBuffer outputBuffer = outputBuffers[outIndex];
            outputBuffer.position(bufferInfo.offset);
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
            // pcmBuffer must hold at least bufferInfo.size bytes, or ByteBuffer.get throws
            // IndexOutOfBoundsException.
            outputBuffer.get(pcmBuffer, 0, bufferInfo.size);
            lastDecodedByte = bufferInfo.size;
            codec.releaseOutputBuffer(outIndex, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.w("decoder", "saw output eos");
                // -12 signals the end of the output stream, and the PCM from this same buffer has
                // still been copied into pcmBuffer.
                res = -12;
            }
        } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Refreshes the cached array so later output indices refer to the new buffers.
            outputBuffers = codec.getOutputBuffers();
            Log.w("decoder", "output buffer changed");
        } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat newFormat = codec.getOutputFormat();
            Log.w("decoder", "output format changed:: " + newFormat);
        } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.w("decoder", "res == try agagin later:: " + length);
        } else {
            Log.w("decoder", "dequeueOutputBuffer --> " + outIndex);
        }

        return res;
    }

    /**
     * The do/while(false) lets the catch block break out and skip configuration when no decoder
     * exists for the MIME type, which leaves codec null. The codec is started and both buffer
     * arrays are cached before decode uses any index.
     */
    private void initCodec(String mime, int rate, int nChannel) {
        do {
            try {
                codec = MediaCodec.createDecoderByType(mime);
            } catch (IOException e) {
                Log.e("OMXDecoder", "cannot initiate codec " + mime, e);
                break;
            }
            MediaFormat format = MediaFormat.createAudioFormat(mime, rate, nChannel);
            if ("audio/mp4a-latm".equals(mime)) {
                // codec-specific data for the AAC decoder
                format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] { 19, 16 }));
            }
            codec.configure(format, null, null, 0);
            codec.start();
            inputBuffers = codec.getInputBuffers();
            outputBuffers = codec.getOutputBuffers();
        } while (false);
    }

    @Override
    public final int getDecodedLength() {
        return lastDecodedByte;
    }

    @Override
    public final int getFeededLength() {
        return feededLength;
    }

    @Override
    public final int[] getFormat() {
        // Recomputed on every call with 16 bits per sample; initCodec uses the first two entries
        // of the same spec as the sample rate and channel count.
        return extractor.makeEncodingSpec(16);
    }

    @Override
    public final double getCurrentSeconds() {
        return extractor.lastFrameTime / 1000000.;
    }

    @Override
    public final void close() {
        // codec stays null until the first frame triggers initCodec, or after decoder creation
        // fails, so only a created codec is stopped and released.
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        if (extractor != null) {
            // Only the native extractor holds a handle that needs releasing here.
            if (extractor.useNative) {
                extractor.native_release(extractor.handle);
            }
        }
    }
}
