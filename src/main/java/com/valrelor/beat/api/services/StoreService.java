/*
 * Fetches the music store home screen. getStoreHome sends a GET to the category root by passing an
 * empty path segment to getServiceUrl. Its ChainFunction then casts the single typed result to
 * StoreHome.
 */
package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.api.model.StoreHome;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class StoreService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "music_store";
    }
    public StoreService(Context context) {
        super(context);
    }
    public final Future<StoreHome> getStoreHome() {
        return new FutureChain(getSession().getBeatAsSingle(getServiceUrl("")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return (StoreHome) response.getResult();
            }
        });
    }
}
