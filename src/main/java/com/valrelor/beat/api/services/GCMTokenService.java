package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Client for "device_token": the device's push token, and push delivery / click logs.
 */
public class GCMTokenService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "device_token";
    }

    public GCMTokenService(Context context) {
        super(context);
    }

    public final Future<Boolean> registToken(String deviceId, String token) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("device_id", deviceId);
        body.put("token", token);
        body.put("platform", "android");
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("register"), body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }

    public final Future<Boolean> deleteToken(String token) {
        Future<Map<String, Object>> f = getSession().deleteJson(getServiceUrl(token));
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }

    /** Logs a push of a landing URL as "delivery" or "click". */
    public final Future<Boolean> sendURLPushLog(String pushId, String action) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("push_id", pushId);
        body.put("action", action);
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("push_log"), body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }
}
