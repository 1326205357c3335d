package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Pair;

import com.valrelor.beat.api.model.Providers;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.CollectionResultChainFunction;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.net.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Client for "login": the sign-in methods on offer, password reset and the Facebook token
 * refresh of a linked account.
 */
public class LoginService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "login";
    }

    public LoginService(Context context) {
        super(context);
    }

    /** The sign-in providers the server offers, in its order. */
    public final Future<List<Providers>> getJoinMethods() {
        Future<BeatCollectionResponse<Providers>> f = getSession().getBeat(getServiceUrl("providers"));
        return new FutureChain<BeatCollectionResponse<Providers>, List<Providers>>(f, new CollectionResultChainFunction<Providers>());
    }

    /** Asks for a password reset mail; resolves to the server's "result" text, or null. */
    public final Future<String> resetPassword(String email) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("email", email);
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("reset_password"), body);
        return new FutureChain<Map<String, Object>, String>(f, new ChainFunction<Map<String, Object>, String>() {
            @Override
            public String call(Map<String, Object> response) throws ExecutionException {
                Object result = (response == null) ? null : response.get("result");
                return (result == null) ? null : result.toString();
            }
        });
    }

    /**
     * Hands the server a fresh Facebook token for the signed-in user. Resolves to (success, HTTP
     * status).
     */
    public final Future<Pair<Boolean, Integer>> refreshAccessToken(String facebookToken) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("access_token", facebookToken);
        Future<Integer> f = getSession().requestHttpCode("POST", getServiceUrl("facebook", "refresh"), null, body, Request.Priority.NORMAL);
        return new FutureChain<Integer, Pair<Boolean, Integer>>(f, new ChainFunction<Integer, Pair<Boolean, Integer>>() {
            @Override
            public Pair<Boolean, Integer> call(Integer code) throws ExecutionException {
                return new Pair<Boolean, Integer>(code != null && code < 400, code);
            }
        });
    }
}
