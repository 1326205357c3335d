/*
 * Mutable holder for one output frame's offset, length, frame_duration and end-of-stream flag;
 * set() overwrites all four, so one instance can be reused.
 */
package com.valrelor.beat.audio.io;

public class OutputFrameBufferInfo {
    public int offset;
    public int length;
    public int frame_duration;
    public boolean eos;
    public void set(final int offset, final int length, final int frame_duration, final boolean eos) {
        this.offset = offset;
        this.length = length;
        this.frame_duration = frame_duration;
        this.eos = eos;
    }
}
