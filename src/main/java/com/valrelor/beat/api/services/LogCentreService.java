package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.api.model.AppEventLog;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.net.Request;
import com.valrelor.beat.provider.contents.ContinuousLogContent;
import com.valrelor.beat.provider.contents.UserContent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Client for the log centre ("/v1/collect/..." paths, which NetworkSession sends to the log
 * centre host). Replies are reduced to their HTTP status.
 */
public class LogCentreService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "collect";
    }

    public LogCentreService(Context context) {
        super(context);
    }

    private String collectPath(String kind) {
        return "/v1/collect/" + kind + "/";
    }

    /** Sends a play log; resolves to {"code": http status}. */
    public final Future<Map<String, Object>> sendDiscretePlayLog(UserContent user, long createdAt, String logContext) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("user_id", (user != null) ? user.getUserId() : null);
        body.put("created_at", createdAt);
        body.put("log_context", logContext);
        Future<Integer> f = getSession().requestHttpCode("POST", collectPath("play"), null, body, Request.Priority.NORMAL);
        return new FutureChain<Integer, Map<String, Object>>(f, new ChainFunction<Integer, Map<String, Object>>() {
            @Override
            public Map<String, Object> call(Integer code) throws ExecutionException {
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("code", code);
                return result;
            }
        });
    }

    /** Sends a stored play log again. */
    public final Future<Map<String, Object>> resendDiscretePlayLog(UserContent user, ContinuousLogContent log) {
        return sendDiscretePlayLog(user, log.getCreatedAt(), log.getLogContext());
    }

    /** Sends an app event; resolves to the HTTP status (201 when created). */
    public final Future<Integer> sendAppEvent(AppEventLog event) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("event_name", event.getEventName());
        body.put("created_at", event.getCreatedAt());
        body.put("app_version", event.getAppVersion());
        return getSession().requestHttpCode("POST", collectPath("app_event"), null, body, Request.Priority.NORMAL);
    }
}
