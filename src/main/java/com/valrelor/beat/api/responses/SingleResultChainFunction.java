/*
 * Chain step that unwraps a single-item response to its result object, passing it on unchanged,
 * including a null result.
 */
package com.valrelor.beat.api.responses;

import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.concurrent.ChainFunction;

import java.util.concurrent.ExecutionException;

public class SingleResultChainFunction<T extends BeatModel> implements ChainFunction<BeatSingleResponse<T>, T> {

    @Override
    public T call(BeatSingleResponse<T> source) throws ExecutionException {
        return source.getResult();
    }
}
