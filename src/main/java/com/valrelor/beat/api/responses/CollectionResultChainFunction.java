/*
 * Chain step that turns a collection response into a new ArrayList of its results, so later steps
 * can change the list without touching the response's own.
 */
package com.valrelor.beat.api.responses;

import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.concurrent.ChainFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class CollectionResultChainFunction<T extends BeatModel> implements ChainFunction<BeatCollectionResponse<T>, List<T>> {

    @Override
    public List<T> call(BeatCollectionResponse<T> source) throws ExecutionException {
        return new ArrayList<T>(source.getResult());
    }
}
