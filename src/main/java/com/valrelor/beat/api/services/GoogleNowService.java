package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Client for "google_now": hands the server the Google Now auth code of the user.
 */
public class GoogleNowService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "google_now";
    }

    public GoogleNowService(Context context) {
        super(context);
    }

    public final Future<Boolean> upsertNowAuthCode(String authCode) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("auth_code", authCode);
        Future<Map<String, Object>> f = getSession().putJson(getServiceUrl("auth_code"), body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }
}
