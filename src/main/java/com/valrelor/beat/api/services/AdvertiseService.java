/*
 * Client for the ads category whose one call reports a skipped video ad and reduces the JSON reply
 * to a result code.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.text.TextUtils;

import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.services.BeatPlaybackService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AdvertiseService extends AbstractService {

    public AdvertiseService(Context context) {
        super(context);
    }

    public final String getServiceCategory() {
        return "ads";
    }

    /*
     * On success: number of hearts consumed (0 if not given)
     * -240: heart shortage
     * -255: any other failure
     */
    public final Future<Integer> skipVideoAd(String radioSessionId, String adId, String groupId, int adPlayTime) {
        Map<String, Object> params = new HashMap<String, Object>();
        if(!TextUtils.isEmpty(radioSessionId)) {
            params.put("radio_session", radioSessionId);
        }
        // play_time is not a parameter; it is read from the playback service's static played time
        // at the moment of the call.
        params.put("play_time", BeatPlaybackService.getPlayedTime());
        params.put("ad_play_time", adPlayTime);
        params.put("group_id", groupId);
        // adId becomes a path segment, giving /1/ads/skip/{adId}/?... with the params as the
        // query. radio_session is left out when the id is null or empty, and a null groupId is
        // sent as an empty value.
        String serviceUrl = getServiceUrl("skip", params, adId);

        return new FutureChain<Map<String, Object>, Integer>(getSession().postJson(serviceUrl, null), new ChainFunction<Map<String, Object>, Integer>() {
            @Override
            public Integer call(Map<String, Object> source) throws ExecutionException {

                Map<String, Object> response = source;
                Map<String, Object> meta = (Map<String, Object>) response.get("meta");
                // A reply without meta, or with meta but no "result", falls to the generic failure
                // code.
                if(null == meta || null == meta.get("result")) {
                    return -255;
                }

                if((Boolean) meta.get("result")){
                    // The casts expect the JSON parser to have produced a Boolean and an Integer.
                    // A "heart_consumed" of 3 returns 3.
                    return meta.containsKey("heart_consumed") ? (Integer)meta.get("heart_consumed") : 0;
                } else {
                    // A false result maps to the shortage code only when "reason" is exactly
                    // "heart_shortage"; every other reason gives the generic failure code.
                    if(meta.containsKey("reason") && "heart_shortage".equals((String)meta.get("reason"))) {
                        return -240;
                    } else {
                        return -255;
                    }
                }
            }
        });
    }
}
