/*
 * Holds one list entry that is either an ad card or a BeatV video, with type telling which field
 * is set; the video form also keeps its index.
 */
package com.valrelor.beat.api.model;

public final class BeatVItemCompat {
    public enum TYPE {
        CARD_AD ,
        BEATV_VIDEO
    }

    public BeatV beatV;
    public RadioAd ad;
    public int beatVIndex;
    public TYPE type;

    public BeatVItemCompat(RadioAd ad) {
        this.ad = ad;
        this.type = TYPE.CARD_AD;
    }

    public BeatVItemCompat(int index, BeatV beatV) {
        this.beatV = beatV;
        this.beatVIndex = index;
        this.type = TYPE.BEATV_VIDEO;
    }
}
