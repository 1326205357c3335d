package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Pair;

import com.valrelor.beat.api.model.BeatCrew;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Client for the "crew" (Beat Crew membership) endpoints.
 */
public class CrewService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "crew";
    }

    public CrewService(Context context) {
        super(context);
    }

    /**
     * Starts the free trial. Resolves to (meta.result, meta.message).
     */
    public final Future<Pair<Boolean, String>> subscribeTrial() {
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("subscribe", "trial"), null);
        return new FutureChain<Map<String, Object>, Pair<Boolean, String>>(f, new ChainFunction<Map<String, Object>, Pair<Boolean, String>>() {
            @Override
            public Pair<Boolean, String> call(Map<String, Object> response) throws ExecutionException {
                Map<String, Object> meta = (response == null) ? null : (Map<String, Object>) response.get("meta");
                if (meta == null) {
                    return new Pair<Boolean, String>(false, null);
                }
                Object message = meta.get("message");
                return new Pair<Boolean, String>(Boolean.TRUE.equals(meta.get("result")), message == null ? null : message.toString());
            }
        });
    }

    /** The user's crew memberships, current and past. */
    public final Future<ArrayList<BeatCrew>> getMembershipStatus(String userId) {
        Future<BeatCollectionResponse<BeatCrew>> f = getSession().getBeat(getServiceUrl("membership", userId));
        return new FutureChain<BeatCollectionResponse<BeatCrew>, ArrayList<BeatCrew>>(f, new ChainFunction<BeatCollectionResponse<BeatCrew>, ArrayList<BeatCrew>>() {
            @Override
            public ArrayList<BeatCrew> call(BeatCollectionResponse<BeatCrew> response) throws ExecutionException {
                return (response == null) ? null : new ArrayList<BeatCrew>(response.getResult());
            }
        });
    }

    /** Whether a membership can be applied for the given month; the reply holds "result". */
    public final Future<Map<String, Object>> isApplicable(int year, int month) {
        return getSession().getJson(getServiceUrl("applicable", year, month));
    }

    /** Turns automatic renewal off, or ("cancel") back on. */
    public final Future<Void> unsubscribeAutoRenew(boolean cancel) {
        String url = cancel ? getServiceUrl("unsubscribe", "autorenew", "cancel") : getServiceUrl("unsubscribe", "autorenew");
        Future<Map<String, Object>> f = getSession().postJson(url, null);
        return new FutureChain<Map<String, Object>, Void>(f, new ChainFunction<Map<String, Object>, Void>() {
            @Override
            public Void call(Map<String, Object> response) throws ExecutionException {
                return null;
            }
        });
    }
}
