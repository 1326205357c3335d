package org.jaudiotagger.tag.mp4;

/**
 * Kind of payload an MP4 tag field carries; UNKNOWN covers any data not matching another constant.
 */
public enum Mp4TagFieldSubType
{
    /**
     *  Data is text
     */
    TEXT,

    /**
     * Data is binary
     */
    BYTE,

    /**
     * Data is integer
     */
    NUMBER,

    /**
     * Reverse Dns Identifier
     */
    REVERSE_DNS,

    /**
     * Data is genre
     */
    GENRE,

    /**
     * Data is disc number
     */
    DISC_NO,

    /**
     * Data is track number
     */
    TRACK_NO,

    /**
     * Data is artwork
     */
    ARTWORK,

    /**
     * Unknown sub data type
     */
    UNKNOWN;
}
