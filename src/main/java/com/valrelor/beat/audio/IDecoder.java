package com.valrelor.beat.audio;

import java.io.File;
import java.io.IOException;

/**
 * Call open or openFeed first, then decode repeatedly, then close. In both implementations the fed
 * length is the last positive length passed to decode, not a running total.
 */
public interface IDecoder {
    /**
     * open for feeding stream data
     */
    void openFeed();

    /**
     * open File
     */
    void open(File audioFile) throws IOException;

    /**
     * seek to `msecs`
     */
    void seek(int msecs);

    /**
     * decode
     * @return error code
     */
    int decode(byte[] streamData, int streamDataOffset, int streamDataLength, byte[] pcmData);

    /**
     * inputted audio data size
     * @return byte size
     */
    int getFeededLength();

    /**
     * decoded(output) data length
     * @return byte size
     */
    int getDecodedLength();

    /**
     * get encoding spec
     * @return {rate, nchannel, bitPerSample} 3 elements
     */
    int[] getFormat();

    /**
     * get playing position
     * @return playing position in (Seconds)
     */
    double getCurrentSeconds();

    void close();
}
