/*
 * Pairs a result of any type with the response metadata returned alongside it.
 */
package com.valrelor.beat.api;

import com.valrelor.beat.api.responses.BeatResponseMeta;

public final class ModelWithMeta<T> {
    public BeatResponseMeta meta;
    public T result;

    public ModelWithMeta(BeatResponseMeta meta, T result) {
        this.meta = meta;
        this.result = result;
    }
}
