/*
 * One row in a search preview list, which is either a header or a content item of type T. The type
 * field tells which of header or data is set.
 */
package com.valrelor.beat.api.model;

import com.valrelor.beat.provider.contents.BaseContent;

public final class SearchPreviewCompat<T extends BaseContent> {

    public int type;
    public SearchHeader header;
    public T data;

    public static final class Type {
        public static final int HEADER = 1;
        public static final int TRENDING_TRACK = 2;
        public static final int ARTIST = 3;
        public static final int ALBUM = 4;
        public static final int TRACK = 5;
        public static final int MIX = 6;
        /**
         * values() hands out a clone, so callers cannot change this shared array.
         */
        private static final int[] VALUES = new int[]{HEADER, TRENDING_TRACK, ARTIST, ALBUM, TRACK, MIX};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Header rows always get the HEADER type and leave data null.
     */
    public SearchPreviewCompat(SearchHeader header) {
        this.type = Type.HEADER;
        this.header = header;
    }

    /**
     * The caller chooses previewType, expected to be one of the Type constants; header stays null.
     */
    public SearchPreviewCompat(T data, int previewType) {
        this.type = previewType;
        this.data = data;
    }
}
