/*
 * Client for the beatv category. getBeatVs fetches the list of BeatV items and keeps it in the
 * shared CacheUtil until local midnight; it is the only method here that touches the cache. The
 * other methods log a share, read the unwatched count or mark items as watched, and either ignore
 * the raw JSON reply or reduce it to a number.
 */
package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.api.model.BeatV;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.caches.cache.BeatVCache;
import com.valrelor.beat.caches.expire.DueExpire;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.utils.TimeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BeatVService extends AbstractService {
    public BeatVService(Context context) {
        super(context);
    }

    @Override
    public final String getServiceCategory() {
        return "beatv";
    }

    public final Future<List<BeatV>> getBeatVs(boolean useCache) {
        final String BEAT_V_KEY = "beatv";

        // A cached list is reused only when useCache is true and the list is non-empty. An empty
        // or missing list triggers a fetch, and each fetch overwrites the cache entry.
        List<BeatV> beatVList = (List<BeatV>) CacheUtil.getInstance().getCachedObject(BEAT_V_KEY);
        if (useCache && beatVList != null && beatVList.size() > 0) {
            return new DeterministicFuture<List<BeatV>>(beatVList);
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("depth", 4);
        // An empty action gives /1/beatv/?depth=4.
        String serviceUrl = getServiceUrl("", params);
        return new FutureChain<BeatCollectionResponse<BeatV>, List<BeatV>>(
                getSession().getBeat(serviceUrl),
                new ChainFunction<BeatCollectionResponse<BeatV>, List<BeatV>>() {
                    @Override
                    public List<BeatV> call(BeatCollectionResponse<BeatV> source) throws ExecutionException {
                        BeatCollectionResponse<BeatV> response = source;
                        List<BeatV> beatVList = response.getResult();

                        // Cache until midnight
                        CacheUtil cacheUtil = CacheUtil.getInstance();
                        Calendar cal = Calendar.getInstance();
                        // Seconds left in the local day, from the calendar's hour, minute and
                        // second. At 22:30:15 this is 86400 - 79200 - 1800 - 15 = 5385, which
                        // becomes the DueExpire value.
                        int secondsUntilMidnight = TimeUtil.daysToSeconds(1)
                                - TimeUtil.hoursToSeconds(cal.get(Calendar.HOUR_OF_DAY))
                                - TimeUtil.minutesToSeconds(cal.get(Calendar.MINUTE)) - cal.get(Calendar.SECOND);
                        DueExpire expiry = new DueExpire(secondsUntilMidnight);
                        cacheUtil.put(BEAT_V_KEY, new BeatVCache(beatVList, expiry));

                        return beatVList;
                    }
        });
    }

    public final Future<Void> logBeatVShare(int beatVItem, String snsType){
        // Item number and share details become path segments: item 12 with snsType "x" gives
        // /1/beatv/12/share/log/x/. A null snsType is dropped. The reply is discarded, and the
        // future yields null once the post completes.
        String serviceUrl = getServiceUrl(String.valueOf(beatVItem), "share", "log", snsType);
        return new FutureChain<Map<String, Object>, Void>(getSession().postJson(serviceUrl, ""),new ChainFunction<Map<String, Object>, Void>() {
            @Override
            public Void call(Map<String, Object> source) throws ExecutionException {
                return null;
            }
        });
    }

    public final Future<Integer> getUnreadBeatVCounts() {
        // Requests /1/beatv/unwatched/count/; a missing meta or count reads as 0.
        String serviceUrl = getServiceUrl("unwatched", "count");
        return new FutureChain<Map<String, Object>, Integer>(getSession().getJson(serviceUrl), new ChainFunction<Map<String, Object>, Integer>() {
            @Override
            public Integer call(Map<String, Object> source) throws ExecutionException {
                Map<String, Object> meta = (Map<String, Object>) source.get("meta");
                if (null == meta) {
                    return 0;
                }
                Integer count = (Integer) meta.get("count");
                return count == null ? 0 : count;
            }
        });
    }

    public final Future<Void> setReadBeatVCounts() {
        // Posts an empty body to /1/beatv/watch/ and ignores the reply.
        String serviceUrl = getServiceUrl("watch");
        return new FutureChain<Map<String, Object>, Void>(getSession().postJson(serviceUrl, ""),new ChainFunction<Map<String, Object>, Void>() {
            @Override
            public Void call(Map<String, Object> source) throws ExecutionException {
                return null;
            }
        });
    }
}
