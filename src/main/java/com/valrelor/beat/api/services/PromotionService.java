/*
 * Calls the "promotions" endpoints for featured users, the latest app notice and coupon
 * activation. Each method makes one request through getSession() and chains a function over the
 * reply; the first two return the parsed result, while coupon activation hands back the server's
 * whole JSON map for the caller to inspect.
 */
package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.api.model.AppNotice;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class PromotionService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "promotions";
    }

    public PromotionService(Context context) {
        super(context);
    }

    public final Future<List<User>> getFeaturedUsers(int page, boolean showAll) {
        Map<String, Object> params = new HashMap<>();
        // show_all is always sent; page is added only when zero or greater, so a negative page
        // such as -1 leaves it out of the URL.
        params.put("show_all", showAll);
        if (page >= 0) {
            params.put("page", page);
        }

        String url = getServiceUrl("featured_friends", params);
        return new FutureChain<>(getSession().getBeat(url),
            new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
                @Override
                public List<User> call(BeatCollectionResponse<User> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<AppNotice> getRecentNotice() {
        // Fetches notices/recent and returns its result without checking meta.
        return new FutureChain<>(getSession().getBeatAsSingle(getServiceUrl("notices", "recent")),
            new ChainFunction<BeatSingleResponse<AppNotice>, AppNotice>() {
                @Override
                public AppNotice call(BeatSingleResponse<AppNotice> result) throws ExecutionException {
                    return result.getResult();
                }
            });
    }

    public final Future<Map<String, Object>> activateCoupon(String couponCode) {
        // The coupon code is sent as a single form field named code, encoded as UTF-8 form data.
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add (new BasicNameValuePair("code", couponCode));

        HttpEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { }

        String url = getServiceUrl("code");
        // The form entity is the POST body to the "code" path, and the reply is read as a plain
        // JSON map.
        Future<Map<String, Object>> future = getSession().postJson(url, entity);
        return new FutureChain<>(future,
            new ChainFunction<Map<String, Object>, Map<String, Object>>() {
                @Override
                public Map<String, Object> call(Map<String, Object> result) throws ExecutionException {
                    // The parsed JSON passes through unchanged, so callers must read meta and
                    // result themselves to learn whether activation succeeded.
                    return result;
                }
            });
    }
}
