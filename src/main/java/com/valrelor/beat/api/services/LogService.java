package com.valrelor.beat.api.services;

import android.content.Context;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.commons.PlayLog;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Client for "log": event, listening, BeatV and instant-play logs. Each resolves to meta.result.
 */
public class LogService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "log";
    }

    public LogService(Context context) {
        super(context);
    }

    private Future<Boolean> post(String url, Map<String, Object> body) {
        Future<Map<String, Object>> f = getSession().postJson(url, body);
        return new FutureChain<Map<String, Object>, Boolean>(f, new CustomerMessageService.MetaResultFunction());
    }

    /** Logs an event of a category ("alarm", "radio-ad", ...); params may be null. */
    public final Future<Boolean> logEvent(String category, String action, Map<String, Object> params) {
        return logEvent(category, action, null, params, true);
    }

    /** As above, with a label (e.g. a channel id) and whether the user caused the event. */
    public final Future<Boolean> logEvent(String category, String action, String label, Map<String, Object> params, boolean interactive) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("action", action);
        if (label != null) {
            body.put("label", label);
        }
        if (params != null) {
            body.put("params", params);
        }
        body.put("interactive", interactive);
        return post(getServiceUrl("event", category), body);
    }

    /** Logs the user's response to a call to action (impression, click-...). */
    public final Future<Boolean> logCTAFeedback(String ctaId, String feedback) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("feedback", feedback);
        return post(getServiceUrl("cta", ctaId), body);
    }

    /** A play, stop, skip or position log of the current play context. */
    public final Future<Boolean> listeningLog(PlayLog.Category category, String groupId, Map<String, Object> params) {
        Map<String, Object> body = new HashMap<String, Object>(params);
        body.put("group_id", groupId);
        return post(getServiceUrl("listening", category.toString()), body);
    }

    public final Future<Boolean> sendBeatVPlayLog(int beatVId, int playedSeconds, String startCase, String finishCase) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("seconds", playedSeconds);
        body.put("start_case", startCase);
        body.put("finish_case", finishCase);
        return post(getServiceUrl("beatv", beatVId, "play"), body);
    }

    public final Future<Boolean> sendBeatVButtonClickLog(int buttonId) {
        return post(getServiceUrl("beatv_button", buttonId, "click"), new HashMap<String, Object>());
    }

    public final Future<Boolean> sendShowChannelVideoFeedback(String type, int videoId, int channelId, int userId, int position) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("type", type);
        body.put("channel_id", channelId);
        body.put("user_id", userId);
        body.put("position", position);
        return post(getServiceUrl("show_channel_video", videoId), body);
    }

    /*
     * Fire-and-forget logs.
     */

    public static void logRadioEvent(String action, String radioPushType) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("radio_push_type", radioPushType);
        BeatApp.getInstance().then(new LogService(BeatApp.getInstance()).logEvent("radio", action, params), null);
    }

    public static void logPushEvent(String groupId, String action) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("group_id", groupId);
        BeatApp.getInstance().then(new LogService(BeatApp.getInstance()).logEvent("push", action, params), null);
    }

    /** Logs a radio play started without a tap (autoplay, shortage play). */
    public static void sendInstantPlayLog(String type, String publicId, String contextType, String channelId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("public_id", publicId);
        params.put("context_type", contextType);
        params.put("channel_id", channelId);
        BeatApp.getInstance().then(new LogService(BeatApp.getInstance()).logEvent("instant_play", type, params), null);
    }
}
