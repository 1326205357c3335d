/*
 * Reads and updates quest progress under "quest_status". getQuestStatus GETs the category root and
 * unwraps the inner result map, while the three setters PUT to a named sub-path, passing null as
 * the payload, and report the server's meta result flag. The calls share no state and need no
 * particular order.
 */
package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class QuestStatusService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "quest_status";
    }

    public QuestStatusService(Context context) {
        super(context);
    }

    public final Future<Map<String, Object>> getQuestStatus() {
        Future<Map<String, Object>> f = getSession().getJson(getServiceUrl(""));
        return new FutureChain<>(f,
            new ChainFunction<Map<String, Object>, Map<String, Object>>() {
                @Override
                public Map<String, Object> call(Map<String, Object> result) throws ExecutionException {
                    // A null reply yields null, and so does a missing or false meta result, so
                    // callers cannot tell an empty reply from a rejected one.
                    if (result == null)
                        return null;

                    Map<String, Object> meta = (Map<String, Object>)result.get("meta");
                    Boolean questResult = (Boolean)meta.get("result");
                    if (questResult == null || !questResult)
                        return null;

                    // Only the inner result map is returned; the meta block is dropped.
                    return (Map<String, Object>)result.get("result");
                }
            });
    }

    public final Future<Boolean> setAlarmSetupComplete() {
        Future<Map<String, Object>> f = getSession().putJson(getServiceUrl("alarm_setup_quest_complete"), null);
        return new FutureChain<>(f,
            new ChainFunction<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> value) throws ExecutionException {
                    // The meta result flag is returned as is, so it is null when the server leaves
                    // it out.
                    return (Boolean)((Map<String, Object>)value.get("meta")).get("result");
                }
            });
    }

    public final Future<Boolean> setGooglePlayReviewComplete() {
        // Marks the review quest done the same way as setAlarmSetupComplete, under its own
        // sub-path.
        Future<Map<String, Object>> f = getSession().putJson(getServiceUrl("google_play_review_complete"), null);
        return new FutureChain<>(f,
            new ChainFunction<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> value) throws ExecutionException {
                    return (Boolean)((Map<String, Object>)value.get("meta")).get("result");
                }
            });
    }

    public final Future<Boolean> questVisitDaily() {
        // Records the daily visit with a PUT to "visit", returning the meta result flag as is.
        Future<Map<String, Object>> f = getSession().putJson(getServiceUrl("visit"), null);
        return new FutureChain<>(f,
            new ChainFunction<Map<String, Object>, Boolean>() {
                @Override
                public Boolean call(Map<String, Object> value) throws ExecutionException {
                    return (Boolean)((Map<String, Object>)value.get("meta")).get("result");
                }
            });
    }
}
