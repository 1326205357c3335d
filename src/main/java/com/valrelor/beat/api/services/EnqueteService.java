package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.api.model.Enquete;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.api.responses.SingleResultChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Client for "enquete": the in-app survey and its feedback.
 */
public class EnqueteService extends AbstractService {
    public enum FEEDBACK_TYPE {
        RESPOND, EXPOSE
    }

    @Override
    protected final String getServiceCategory() {
        return "enquete";
    }

    public EnqueteService(Context context) {
        super(context);
    }

    /** The survey to show now; the result is null when there is none. */
    public final Future<Enquete> getEnquete() {
        Future<BeatSingleResponse<Enquete>> f = getSession().getBeatAsSingle(getServiceUrl(""));
        return new FutureChain<BeatSingleResponse<Enquete>, Enquete>(f, new SingleResultChainFunction<Enquete>());
    }

    /** Sends the user's answer; answer is the free text, which may be null. */
    public final Future<Boolean> feedbackEnquete(String enqueteId, FEEDBACK_TYPE type, int answerId, String answer) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", type.name().toLowerCase());
        body.put("answer_id", answerId);
        if (answer != null) {
            body.put("answer", answer);
        }
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("feedback", enqueteId), body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }

    /** Reports that the survey was shown. */
    public final Future<Boolean> feedbackExpose(String enqueteId) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", FEEDBACK_TYPE.EXPOSE.name().toLowerCase());
        Future<Map<String, Object>> f = getSession().postJson(getServiceUrl("feedback", enqueteId), body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }
}
