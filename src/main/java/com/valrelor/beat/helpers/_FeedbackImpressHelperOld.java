package com.valrelor.beat.helpers;

import android.graphics.Rect;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.ImpressFeedbackModel;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.RadioService;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Older impression feedback queue, filled by the auto-scrolling channel list: the channels seen on
 * the previous and current tick, and the queued feedbacks, posted in one batch by send().
 */
public final class _FeedbackImpressHelperOld {

    /** The queue is posted once it holds more than this many feedbacks. */
    public static final int MAX_ITEM_COUNT = 15;
    /** A channel cover counts as seen when at least this many dp of it are on screen. */
    public static final float MIN_CHANNEL_COVER_WIDTH = 60f;

    private static _FeedbackImpressHelperOld instance;

    public final List<ImpressFeedbackModel> feedbacks = new Vector<ImpressFeedbackModel>();
    public final List<Integer> currentChannelIds = new ArrayList<Integer>();
    public final List<Integer> previousChannelIds = new ArrayList<Integer>();
    public final Rect visibleRect = new Rect();
    public final float screenDensity;

    private _FeedbackImpressHelperOld() {
        screenDensity = BeatApp.getInstance().getResources().getDisplayMetrics().density;
    }

    public static synchronized _FeedbackImpressHelperOld getInstance() {
        if (instance == null) {
            instance = new _FeedbackImpressHelperOld();
        }
        return instance;
    }

    /** Generated (instant) channels get no impression feedback. */
    public static boolean isAllowedImpressFeedback(RadioChannel channel) {
        return channel != null && !channel.isInstantChannel();
    }

    /** Posts the queued feedbacks and empties the queue. */
    public synchronized void send() {
        if (feedbacks.isEmpty()) {
            return;
        }
        List<ImpressFeedbackModel> batch = new ArrayList<ImpressFeedbackModel>(feedbacks);
        feedbacks.clear();
        BeatApp.getInstance().then(new RadioService(BeatApp.getInstance()).postImpressFeedback(batch), null);
    }
}
