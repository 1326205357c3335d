package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Client for "customer_message": messages from a user to customer service.
 */
public class CustomerMessageService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "customer_message";
    }

    public CustomerMessageService(Context context) {
        super(context);
    }

    /**
     * Sends a message of the given type (e.g. "deactivate"); extra may be null. Resolves to
     * meta.result.
     */
    public final Future<Boolean> send(String email, String type, String message, Map<String, Object> extra) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        body.put("type", type);
        body.put("message", message);
        if (extra != null) {
            body.put("extra", extra);
        }
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("send"), body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new MetaResultFunction());
    }

    /** Reads meta.result of a reply; false when it is missing. */
    static final class MetaResultFunction implements ChainFunction<Map<String, Object>, Boolean> {
        @Override
        public Boolean call(Map<String, Object> response) throws ExecutionException {
            Object meta = (response == null) ? null : response.get("meta");
            return (meta instanceof Map) && Boolean.TRUE.equals(((Map<?, ?>) meta).get("result"));
        }
    }
}
