/*
 * One item in a store list, either a card ad or a store section, marked by a type code. The type
 * tells which of ad or storeSection is set.
 */
package com.valrelor.beat.api.model;

public final class StoreItemCompat {
    public static final class TYPE {
        public static final int CARD_AD = 1;
        public static final int TRENDING_KEYWORD_SECTION = 2;
        public static final int LIST_SECTION = 3;
        public static final int GRID_SECTION = 4;
        /**
         * values() hands out a clone, so callers cannot change this shared array.
         */
        private static final int[] VALUES = new int[]{CARD_AD, TRENDING_KEYWORD_SECTION, LIST_SECTION, GRID_SECTION};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    public int type;
    public StoreSection storeSection;
    public RadioAd ad;

    public StoreItemCompat(RadioAd ad) {
        this.type = TYPE.CARD_AD;
        this.ad = ad;
    }

    /**
     * The caller passes the section type, expected to be one of the section constants. The ad
     * field stays null.
     */
    public StoreItemCompat(int type, StoreSection storeSection) {
        this.type = type;
        this.storeSection = storeSection;
    }
}
