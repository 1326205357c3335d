/*
 * Reads title, artist, album, lyrics, a track id and the front-cover file offset straight from an
 * ID3v2 tag (v2.2 to v2.4) or an MP4 ilst box, walking frame and box headers with a
 * RandomAccessFile and skipping everything else. peek resets the results and inspects the first
 * ten bytes. It then either walks the ID3 frames itself or hands the open file to peekMpeg4. Text
 * frames are copied into one 20 KiB scratch buffer and decoded by readStringImpl according to
 * their encoding byte. Results live in instance fields, so each peek overwrites the last file's
 * data and one instance serves only one peek at a time. writeTrackId uses jaudiotagger to store an
 * id under the same owner string that readTrackId accepts.
 */
package com.valrelor.beat.utils;

import org.apache.commons.io.IOUtils;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.AbstractTag;
import org.jaudiotagger.tag.id3.ID3v22Frame;
import org.jaudiotagger.tag.id3.ID3v22Tag;
import org.jaudiotagger.tag.id3.ID3v23Frame;
import org.jaudiotagger.tag.id3.ID3v23Tag;
import org.jaudiotagger.tag.id3.ID3v24Frame;
import org.jaudiotagger.tag.id3.ID3v24Tag;
import org.jaudiotagger.tag.id3.framebody.FrameBodyUFID;

/** Class to extract metadata information of an audio file without parsing its frame.
 *
 *  peek 방식은 jaudiotagger 라이브러리를 이용하지 않기 떄문에 엄청나게 빠르게 태그를 살펴볼 수 있습니다.
 *  그러나 사용 방법이 편하지 않으며 완전한 기능을 지원하지 않습니다.
 */
public final class AudioTagPeeker {
    /**
     * Matched byte by byte against the file start. An entry of 0xff is a wildcard, because it
     * equals ~(byte)0 once promoted to int. So position 3 accepts any major version, while
     * positions 4 and 5 require a zero revision byte and zero flags.
     */
    private static final byte[] ID3_HEADER = {
            (byte)'I', (byte)'D', (byte)'3', (byte)0xff,  (byte)0x00, (byte)0x00
    };

    /**
     * Same wildcard rule: the first three bytes of the ftyp box size must be zero and its low byte
     * is free. So only ftyp boxes shorter than 256 bytes whose brand starts with "M4" match.
     */
    private static final byte[] MP4_HEADER = {
            (byte)'\0', (byte)'\0', (byte)'\0', (byte)0xff,
            (byte)'f', (byte)'t', (byte)'y', (byte)'p', (byte)'M', (byte)'4'
    };

    /* variables accessed by other classes */
    public String trackId;
    public String lyrics;
    /**
     * File offset where the front-cover picture data begins inside an APIC frame; 0 means none was
     * found. It is only set on the ID3v2.3/2.4 path.
     */
    int coverOffset;
    /**
     * Not reset by peek. When set before a call, only UFID frames are read and the scan stops as
     * soon as a matching track id is found.
     */
    public boolean focusTrackId;

    /* private variables */
    private boolean aac;
    private String album;
    private String artist;
    private String title;

    private String filename;

    /**
     * Scratch space shared by the frame readers; frames larger than 20 KiB are rejected by them
     * instead of being read.
     */
    private final byte[] buffer = new byte[20 * 1024];

    /** Parse the id3 tag information of a file without using jaudiotagger.
     *
     * @param file audio file to inspect
     * @return true if other field is valid, false otherwise.
     * @throws java.io.IOException
     */
    public boolean peek(File file) throws IOException {
        /* clear fields */
        aac = false;
        coverOffset = 0;
        // All results are cleared first so nothing from a previous file survives an early return.
        trackId = lyrics = album = artist = title = filename = null;
        if (!file.exists()) {
            /* nothing to read */
            return false;
        } else if (file.length() < 12) {
            /* file is too small to have a tag */
            return false;
        } else {
            /* parse file */
            boolean reachEnd = true;
            filename = file.getAbsolutePath();
            // Closed in the finally block below, on every return and on exceptions thrown while
            // reading.
            RandomAccessFile in = new RandomAccessFile(file, "r");
            final byte[] buffer = this.buffer;
            try {
                /* check if it looks like id3 tag */
                in.readFully(buffer, 0, 10);
                // Overwritten at index 3 with the tag's major version byte. The initial value is
                // never used, because the MP4 branch returns before version is read.
                int version = (byte)3;
                for (int i = 0; i < 6; i++) {
                    /* check the file has id3v3 or id3v4 tag header */
                    final byte mask = ID3_HEADER[i];
                    // Only a mismatch at the first byte diverts to the MP4 check; a file that
                    // starts with 'I' but fails a later position is rejected outright.
                    if (i == 0 && buffer[i] != mask) {
                        /* in case id3 header is missing, check it's mp4 audio file */
                        reachEnd = false;
                        aac = peekMpeg4(buffer, in);
                        break;
                    } else if (mask != ~(byte)0 && buffer[i] != mask) {
                        /* cannot find id3 tag, give up */
                        return false;
                    } else if (i == 3) {
                        /* save id3v2 tag version */
                        version = buffer[i];
                    }
                }
                // reachEnd is cleared only on the MP4 branch, so this returns peekMpeg4's verdict
                // without running any ID3 code.
                if (!reachEnd) {
                    /* if the file is mp4 audio, finish the peek operation */
                    return aac;
                }

                /* check id3 tag version */
                if (version > 2) {
                    /* look ahead tag frame information */
                    final int tagLength = ((buffer[6] & 0x7f) << 21) |
                            ((buffer[7] & 0x7f) << 14) | ((buffer[8] & 0x7f) << 7) | (buffer[9] & 0x7f);
                    // The tag size above is synchsafe, with seven bits per byte, so bytes 00 00 02
                    // 01 give (2 << 7) | 1 = 257 bytes after the header. tagUsed counts frame
                    // headers plus bodies against it.
                    int tagUsed = 0;
                    while (tagUsed < tagLength) {
                        // Reuses buffer for each 10-byte frame header: a four-character id, four
                        // size bytes and two flag bytes.
                        in.readFully(buffer, 0, 10);
                        tagUsed += 10;

                        // For version 3, size bytes 00 00 01 00 give 256. The version 4 branch
                        // shifts by 7 per byte, so 00 00 02 00 gives 256 there.
                        final int frameLength;
                        if (version == 3) {
                            /* id3v3 frame size is a plain 32-bit integer */
                            frameLength = ((buffer[4] & 0xff) << 24) | ((buffer[5] & 0xff) << 16) |
                                    ((buffer[6] & 0xff) << 8) | (buffer[7] & 0xff);
                        } else if (version >= 4) {
                            /* id3v4 frame size is synchsafe */
                            frameLength = ((buffer[4] & 0xff) << 21) | ((buffer[5] & 0xff) << 14) |
                                    ((buffer[6] & 0xff) << 7) | (buffer[7] & 0xff);
                        } else {
                            /* cannot reach here */
                            throw new IllegalStateException("cannot reach");
                        }
                        // The two flag bytes combined. A frame with any flag set is never parsed
                        // and is skipped by its size.
                        final int tagFlag = ((buffer[8] & 0xff) * 0x100) + (buffer[9] & 0xff);
                        // A zero first id byte means the frame area has ended, and what was
                        // collected so far is reported as success.
                        if (buffer[0] == 0) {
                            /* it might be padding, stop here */
                            return true;
                        }
                        final String tagName = new String(buffer, 0, 4, "ascii");

                        /* parse tag field */
                        if (focusTrackId) {
                            /* only parse track id, skip other frames */
                            if (tagName.equals("UFID") && tagFlag == 0) {
                                // Returns null when the frame's owner is not the expected one, so
                                // scanning continues to a later UFID frame.
                                trackId = readTrackId(in, buffer, frameLength);
                            } else {
                                in.skipBytes(frameLength);
                            }
                            // While focusTrackId is set, the early-exit check further down is
                            // disabled, so this is the only way to stop before the tag ends.
                            if (null != trackId) {
                                return true;
                            }
                        } else if (tagName.equals("TIT2") && tagFlag == 0) {
                            /* track title */
                            if (null == (title = readStringField(in, buffer, frameLength))) {
                                // readStringImpl returns null for an encoding byte other than 0, 1
                                // or 3, which aborts the whole peek with false; fields filled
                                // earlier keep their values.
                                return false;
                            }
                        } else if (tagName.equals("TPE1") && tagFlag == 0) {
                            /* track artist */
                            if (null == (artist = readStringField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("TALB") && tagFlag == 0) {
                            /* album title */
                            if (null == (album = readStringField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("APIC") && tagFlag == 0) {
                            /* album cover image */
                            in.readByte(); // skip encoding
                            // readSize counts bytes consumed from the frame body so the remainder
                            // can be skipped exactly. Example: encoding byte 1, MIME "image/jpeg"
                            // plus its zero 11, picture type 1, empty description 1, giving 14.
                            int readSize = 1;
                            readSize += skipNullString(in);

                            // Picture type 3 is the front cover in ID3v2; other pictures are
                            // skipped without recording an offset.
                            int type = in.readByte();
                            readSize += 1;
                            readSize += skipNullString(in);

                            if (type == 3) {
                                // Position just past the description, which is the first byte of
                                // image data. A later front-cover frame overwrites it.
                                coverOffset = (int)in.getFilePointer();
                            }
                            // Skips the image data itself, leaving the file pointer at the next
                            // frame header.
                            in.skipBytes(frameLength - readSize);
                        } else if (tagName.equals("USLT") && tagFlag == 0) {
                            /* track lyrics */
                            if (null == (lyrics = readLyricsField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("UFID") && tagFlag == 0) {
                            /* track id */
                            trackId = readTrackId(in, buffer, frameLength);
                        } else {
                            /* don't need this frame yet, just skip */
                            in.skipBytes(frameLength);
                        }

                        /* increase used size */
                        tagUsed += frameLength;

                        /* finish scanning in advance */
                        if (!focusTrackId && null != title && null != artist && null != album
                                && null != lyrics && null != trackId && 0 < coverOffset) {
                            // Stops early only when every field, including a cover offset, is
                            // known. Otherwise the loop runs to the end of the tag or to padding.
                            return true;
                        }
                    }
                } else if (version == 2) {
                    /* look ahead id3 tag frame information */
                    final int tagLength = ((buffer[6] & 0x7f) << 21) |
                            ((buffer[7] & 0x7f) << 14) | ((buffer[8] & 0x7f) << 7) | (buffer[9] & 0x7f);
                    // Version 2.2 uses the same synchsafe tag size but six-byte frame headers and
                    // three-character ids. This path reads no flags, no cover and ignores
                    // focusTrackId.
                    int tagUsed = 0;
                    while (tagUsed < tagLength) {
                        /* read 3 bytes frame id(ffid) and 3 bytes frame length */
                        in.readFully(buffer, 0, 6);
                        tagUsed += 6;

                        // Plain 24-bit big-endian size: bytes 00 01 00 give 256.
                        final int frameLength = ((buffer[3] & 0xff) << 16) | ((buffer[4] & 0xff) << 8) | (buffer[5] & 0xff);
                        if (buffer[0] == 0) {
                            /* it might be padding, stop here */
                            return true;
                        }

                        /* parse only valid data field */
                        final String tagName = new String(buffer, 0, 3, "ascii");
                        if (tagName.equals("TP1")) {
                            /* track artist */
                            if (null == (artist = readStringField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("TAL")) {
                            /* album title */
                            if (null == (album = readStringField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("TT2")) {
                            /* track title */
                            if (null == (title = readStringField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("ULT")) {
                            /* track lyrics */
                            if (null == (lyrics = readLyricsField(in, buffer, frameLength))) {
                                return false;
                            }
                        } else if (tagName.equals("UFI")) {
                            /* track id */
                            trackId = readTrackId(in, buffer, frameLength);
                        } else {
                            /* don't need this frame yet, just skip */
                            in.skipBytes(frameLength);
                        }

                        /* increase used size */
                        tagUsed += frameLength;

                        /* finish scanning in advance */
                        if (null != title && null != artist && null != album && null != lyrics) {
                            // Unlike the v2.3/2.4 path, early exit here does not wait for a track
                            // id.
                            return true;
                        }
                    }
                }
            } finally {
                // Runs on every return inside the try, including the early successes and failures.
                in.close();
            }
        }

        // Reached when the tag was consumed without an early exit. It is also reached for a major
        // version byte below 2 as a signed value, which is accepted without parsing any frame.
        return true;
    }

    /**
     * Checks only the first ten bytes against MP4_HEADER. A file shorter than ten bytes makes
     * readFully throw before r is set, so the error is printed and false returned.
     */
    public static boolean isMpeg4Audio(File file) throws IOException {
        boolean r = false;
        final byte[] buffer = new byte[10];
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            in.readFully(buffer);

            // Set only after the header bytes are read; the loop below then returns false on the
            // first mismatching position.
            r = true;
            for (int i = 0; i < 10; i++) {
                /* check the file has mp4 ftyp header */
                if (MP4_HEADER[i] != ~(byte)0 && buffer[i] != MP4_HEADER[i]) {
                    return false;
                }
            }
        } catch (IOException e) {
            System.err.println("AudioTagPeeker.isMpeg4Audio failed: " + e);
        } finally {
            // closeQuietly tolerates in still being null when the constructor threw.
            IOUtils.closeQuietly(in);
        }
        return r;
    }

    /**
     * Walks the MP4 box chain ftyp, moov, udta, meta, hdlr, ilst, reading each box as a 4-byte
     * big-endian size followed by a 4-byte name, then reads the metadata items in ilst. Returns
     * false when the header or a mandatory box name does not match. Running past the end of the
     * file throws EOFException out of peek.
     */
    private boolean peekMpeg4(final byte[] buffer, final RandomAccessFile in) throws IOException {
        /* check if mp4 header is valid. if not, return */
        for (int i = 0; i < 10; i++) {
            /* check the file has mp4 ftyp header */
            final byte mask = MP4_HEADER[i];
            if (mask != ~(byte)0 && buffer[i] != mask) {
                return false;
            }
        }

        /* skip ftyp tag */
        in.seek(0);
        {
            // The size includes the four bytes just read, so size - 4 skips the rest of ftyp.
            int boxLength = in.readInt() - 4;
            in.skipBytes(boxLength);
        }

        /* next should be moov tag */
        int boxLength;
        final byte[] bHeader = new byte[4];
        // Scans top-level boxes with no count limit until moov is found. Each non-matching box is
        // skipped by its size minus the eight header bytes.
        do {
            boxLength = in.readInt();
            in.readFully(bHeader);
            final String boxName = new String(bHeader, "ascii");
            if (boxName.equals("moov")) {
                break;
            }
            in.skipBytes(boxLength - 8);
        } while (true);

        /* next should be udta tag */
        for (int count = 0; ++count <= 5;) {
            // Up to five children of moov are examined for udta. If none matches, the code carries
            // on and the meta name check below decides.
            boxLength = in.readInt();
            in.readFully(bHeader);
            final String boxName = new String(bHeader, "ascii");
            if (boxName.equals("udta")) {
                break;
            }
            in.skipBytes(boxLength - 8);
        }
        in.skipBytes(4);    // meta box size

        /* next should be meta tag */
        in.readFully(bHeader);
        {
            final String boxName = new String(bHeader, "ascii");
            if (!boxName.equals("meta")) {
                /* cannot find mandatory tag. return. */
                return false;
            }
        }
        // meta is a full box, so its four version and flag bytes sit before the first child.
        in.skipBytes(4);

        /* next should be hdlr tag */
        boxLength = in.readInt();
        in.readFully(bHeader);
        {
            final String boxName = new String(bHeader, "ascii");
            if (!boxName.equals("hdlr")) {
                /* cannot find mandatory tag. return. */
                return false;
            }
        }
        // The handler box content is not needed; only its name is verified.
        in.skipBytes(boxLength - 8);

        /* next should be ilst tag */
        boxLength = in.readInt();
        in.readFully(bHeader);
        {
            final String boxName = new String(bHeader, "ascii");
            if (!boxName.equals("ilst")) {
                /* cannot find mandatory tag. return. */
                return false;
            }
        }

        /* now we can iterating mp4 tags */
        int offset = 0;
        // Item area size is the ilst size minus its own eight-byte header. offset advances by each
        // item's full size.
        final int limit = boxLength - 8;
        while (offset < limit) {
            boxLength = in.readInt();
            in.readFully(bHeader);

            if ((bHeader[0] & 0xff) == 0xa9) {
                /* special character ©. make it as '@'. */
                bHeader[0] = (byte)'@';
            }

            /* parse mp4 tag */
            final String boxName = new String(bHeader, 0, 4, "ascii");
            if (boxName.equals("free")) {
                /* free box tag. ends here */
                break;
            } else {
                /* save current stream position for seek backward */
                final long markerPos = in.getFilePointer();
                /* parse tag if we need */
                if (boxName.equals("@nam")) {
                    title = readAppleString(in, bHeader);
                } else if (boxName.equals("@ART")) {
                    artist = readAppleString(in, bHeader);
                } else if (boxName.equals("@alb")) {
                    album = readAppleString(in, bHeader);
                } else if (boxName.equals("@lyr")) {
                    lyrics = readAppleString(in, bHeader);
                }
                /* parse done. seek backward to next tag */
                in.seek(markerPos);
            }
            // Seeking back to just after the item header lets readAppleString consume any amount
            // while this skip still lands on the next item.
            in.skipBytes(boxLength - 8);
            offset += boxLength;
        }

        // Returns true even when none of the four items were present.
        return true;
    }

    /**
     * Reads the data child of an ilst item: size, name, a 4-byte type field that must be 1 (UTF-8
     * text), four more skipped bytes, then the text. Any other child or type yields null. Text is
     * decoded from the instance buffer, not a parameter.
     */
    private String readAppleString(final DataInput in, final byte[] bHeader) throws IOException {
        String r = null;
        final int tagLength = in.readInt();
        in.readFully(bHeader);
        if ((new String(bHeader, "ascii").equals("data")) &&
                1 == in.readInt()) {
            in.skipBytes(4);
            // The text length is the box size minus the eight-byte header and the two four-byte
            // fields. For example, a data box of 24 bytes holds 8 bytes of text.
            final int length = tagLength - 8 - 8;
            if (length < 0 || length > buffer.length) {
                throw new IOException("Invalid mp4 data box size: " + tagLength);
            }
            in.readFully(buffer, 0, length);
            r = new String(buffer, 0, length, "UTF-8");
        }
        return r;
    }

    /** Read String frame without encoding.
     *  UFID frame is one of the example which doesn't have encoding field. */
    private static String readTrackId(final DataInput in, final byte[] buffer, final int size) throws IOException {
        // Rejects empty frames and frames larger than the scratch buffer before reading.
        if (size < 1 || size > buffer.length) {
            throw new IOException("Invalid frame size: " + size);
        }
        in.readFully(buffer, 0, size);

        // Index of the first zero byte, which ends the owner string. With no zero byte it stays 0,
        // the owner comes out empty and null is returned.
        int separatorIndex = 0;
        for (int i = 0; i < size; i++) {
            int b = buffer[i] & 0xff;
            if (b == 0) {
                separatorIndex = i;
                break;
            }
        }

        final String owner = new String(buffer, 0, separatorIndex, "ascii");
        // Example: "BEAT", a zero, then "abc" (size 8) gives separatorIndex 4, owner "BEAT", and a
        // value of length 3 starting at index 5.
        final String value = new String(buffer, separatorIndex + 1, size - separatorIndex - 1, "ascii");

        if (owner.equals("BEAT")) {
            return value;
        } else {
            /* 이 앱에서 기록한 id만 사용하도록
             *  다른 어플리케이션에서 동일 파일에 다른 id 저장할 가능성이 있음 */
            return null;
        }
    }

    /**
     * Decodes buffer from contentOffset to size using the ID3 encoding byte in buffer[0]. Returns
     * null for encoding values other than 0, 1 and 3, which callers treat as failure.
     */
    private static String readStringImpl(final byte[] buffer, final int size, int contentOffset) throws IOException {
        /* check first byte for the encoding type */
        final String r;
        if (buffer[0] == 0) {
            /* ISO-8859-1 */
            /* control characters in the content suggest EUC-KR encoded text */
            boolean utf8 = false;
            for (int i = contentOffset; i < size; i++) {
                // Java bytes are signed, so bytes 0x80 to 0xFF also compare below 0x20. Any
                // non-ASCII or control byte therefore selects EUC-KR, and only content made
                // entirely of bytes 0x20 to 0x7F is decoded as ISO-8859-1.
                if (buffer[i] < 0x20) {
                    utf8 = true;
                    break;
                }
            }
            r = utf8 ?
                    new String(buffer, contentOffset, size - contentOffset, "EUC-KR") :
                    new String(buffer, contentOffset, size - contentOffset, "ISO-8859-1");
        } else if (buffer[0] == 1) {
            /* UTF-16 */
            r = new String(buffer, contentOffset, size - contentOffset, "Unicode");
        } else if (buffer[0] == 3) {
            /* UTF-8 */
            final int length = size > contentOffset && buffer[size-1] == 0 ? size - 1 : size;
            // A single trailing zero terminator is dropped. For example, size 6 with bytes 03 'a'
            // 'b' 'c' 'd' 00 decodes the four letters.
            r = new String(buffer, contentOffset, length - contentOffset, "UTF-8");
        } else {
            /* unsupported encoding type */
            r = null;
        }

        return r;
    }

    /**
     * The frame layout is one encoding byte then text, hence content offset 1. The size must fit
     * the scratch buffer or an IOException is thrown.
     */
    private String readStringField(final DataInput in, final byte[] buffer, final int size) throws IOException {
        if (size < 1 || size > buffer.length) {
            throw new IOException("Invalid frame size: " + size);
        }
        in.readFully(buffer, 0, size);
        return readStringImpl(buffer, size, 1);
    }

    /**
     * Consumes bytes up to and including the next zero and returns how many were consumed, e.g. 10
     * for "image/png" plus its terminator. Gives up with an IOException after 256 bytes.
     */
    private static int skipNullString(final DataInput in) throws IOException {
        for (int i = 0; i < 256; i++) {
            final byte b = in.readByte();
            if (b == 0) {
                return i + 1;
            }
        }
        throw new IOException("Null string not found within 256 bytes");
    }

    /**
     * USLT layout is an encoding byte, a three-byte language, a descriptor ended by a terminator,
     * then the lyrics, so scanning starts at index 4. A null result makes peek return false,
     * including the oversized case below, where the frame is left unread.
     */
    private String readLyricsField(final DataInput in, final byte[] buffer, final int size) throws IOException {
        String r = null;
        if (size < 4) {
            throw new IOException("Invalid frame size: " + size);
        }
        if (buffer.length < size) {
            System.err.println("Too large lyrics is not supported: " + size + " bytes");
        } else {
            in.readFully(buffer, 0, size);

            /* check encoding from the encoding byte */
            if (buffer[0] == 1) {
                /* Utf-16 encoded */
                for (int i = 4; i < size; i++) {
                    // The content is taken to start at the first 0xFF byte from index 4 on, as
                    // part of a byte-order mark. With no such byte r stays null.
                    if (buffer[i] == (byte)0xff) {
                        r = readStringImpl(buffer, size, i);
                        break;
                    }
                }
            } else {
                /* UTF-8 or ISO-8859-1 */
                int i = 4;
                // Skips the descriptor up to its single zero byte.
                while (i < size && buffer[i] != 0) {
                    i++;
                }
                // Math.min keeps the offset within size when no terminator was found, giving empty
                // text. Example: 00 'k' 'o' 'r' 00 'h' 'i' (size 7) stops at index 4 and decodes
                // "hi" from offset 5.
                r = readStringImpl(buffer, size, Math.min(i + 1, size));
            }
        }
        return r;
    }

    @Override
    public final String toString() {
        // Reports "None" when no text field was found, even if a track id was. The AAC/MP3 label
        // only reflects whether the MP4 path returned true.
        return (title == null && artist == null && album == null && lyrics == null) ?
                "AudioTag {None} file=" + filename :
                "AudioTag {" + (aac ? "AAC" : "MP3") + ", id='" + trackId + '\'' +
                        ", title='" + title + '\'' + ", artist='" + artist + '\'' + ", album='" + album + '\'' +
                        (lyrics != null ? ", lyrics=(" + lyrics.length() + " chars)" : "") + '}';
    }

    /**
     * Stores trackId in a UFID frame owned by "BEAT" via jaudiotagger, leaving the file untouched
     * when such a frame already exists. A file without an ID3v2 tag gets a new v2.2 tag built from
     * its existing tag.
     */
    public static void writeTrackId(String filePath, String trackId) throws TagException, ReadOnlyFileException,
            CannotReadException, InvalidAudioFrameException, IOException, CannotWriteException {
        AudioFile audioFile = AudioFileIO.read(new File(filePath));
        AbstractID3v2Tag tag = null;
        if (audioFile.getTag() instanceof AbstractID3v2Tag) {
            tag = (AbstractID3v2Tag)audioFile.getTag();
        }
        if (tag == null) {
            tag = new ID3v22Tag((AbstractTag)audioFile.getTag());
            audioFile.setTag(tag);
        }

        AbstractID3v2Frame frame = (AbstractID3v2Frame)tag.getFrame("UFID");
        if (frame != null) {
            FrameBodyUFID body = (FrameBodyUFID)frame.getBody();
            // A UFID frame from another owner is treated as absent, so a new one is added next to
            // it. An existing "BEAT" frame is kept as is, and the passed id is not written.
            if (!"BEAT".equals((String) body.getObjectValue("Owner"))) {
                frame = null;
            }
        }
        if (frame == null) {
            // getBytes uses the platform default charset, while peek later decodes the value as
            // ASCII.
            FrameBodyUFID body = new FrameBodyUFID("BEAT", trackId.getBytes());
            // The frame class follows the tag version; any other tag class is rejected with an
            // exception.
            if (tag instanceof ID3v22Tag) {
                frame = new ID3v22Frame("UFID");
            } else if (tag instanceof ID3v23Tag) {
                frame = new ID3v23Frame("UFID");
            } else if (tag instanceof ID3v24Tag) {
                frame = new ID3v24Frame("UFID");
            } else {
                throw new UnsupportedOperationException(
                        "Unsupported AudioTag: " + tag.getClass().getName());
            }
            frame.setBody(body);
            // frameMap may already hold a frame under the same identifier. Wrapping both in a list
            // keeps the other owner's UFID alongside the new one.
            final Object existing = tag.frameMap.get(frame.getIdentifier());
            if (existing instanceof AbstractID3v2Frame) {
                final ArrayList<AbstractID3v2Frame> frames = new ArrayList<AbstractID3v2Frame>();
                frames.add((AbstractID3v2Frame) existing);
                frames.add(frame);
                tag.frameMap.put(frame.getIdentifier(), frames);
            } else {
                // Otherwise the new frame is stored directly, replacing whatever value the key
                // held.
                tag.frameMap.put(frame.getIdentifier(), frame);
            }
            // Writes to disk only when a frame was added.
            audioFile.commit();
        }
    }
}
