/*
 * Turns playback events into a delayed check that reports to the log centre when playback stopped
 * although another item was queued. The static send methods post OnContinuousLoggingEvent on the
 * default EventBus. The single instance, registered by initialize(), receives them in onEvent.
 * After a sound ends it schedules LogRunnable five seconds later on its own HandlerThread, and a
 * start or cancel within that window removes it. The runnable reads the shared has-next flag,
 * sends the log for the current user and stores a row in continuous_log when the request fails.
 * Video ad events are mapped onto the same start and end events.
 */
package com.valrelor.beat.helpers;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.ContinuousLog;
import com.valrelor.beat.api.services.LogCentreService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.provider.contents.ContinuousLogContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.ContinuousLogTable;
import com.valrelor.beat.provider.providers.UserProvider;

import de.greenrobot.event.EventBus;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ContinuousLogHelper {

    /**
     * Runs on the handler thread; one instance is reused for every scheduled check, so logContext
     * holds the context of the most recent sound end.
     */
    final class LogRunnable implements Runnable {
        @Override
        public final void run() {
            // The flag is read when the runnable fires, not when it was scheduled, so any event
            // received during the five seconds can change the outcome.
            if (isNextItemExits.get()) {
                Log.w(TAG, "Error log generated. try send to log-centre.");

                UserProvider userProvider = UserProvider.i(BeatApp.getInstance());
                UserContent currentUser = userProvider.getCurrentUser();
                // Time and context are captured once so the request and any saved row carry the
                // same values; a null context becomes the text "null".
                final long currentMilli = System.currentTimeMillis();
                final String contextText = String.valueOf(logContext);
                // Without a current user nothing is sent or saved.
                if (currentUser != null) {
                    LogCentreService logCentreService = new LogCentreService(BeatApp.getInstance());
                    BeatApp.getInstance().then(logCentreService.sendDiscretePlayLog(currentUser,
                            currentMilli, contextText), new CompleteCallable() {
                        @Override
                        public void onComplete(Object result, Throwable exception) {
                            // A null result, or a map without "code" or with a code of 400 or
                            // more, counts as failure and leads to the save below.
                            if (isRequestSuccess((Map<String, Object>) result)) {
                                Log.i(TAG, "Success to send log to server.");
                            } else {
                                // save log
                                Log.w(TAG, "Failed to send log to server. save!");
                                ContinuousLog continuousLog = new ContinuousLog();
                                continuousLog.setRetryCount(1);
                                continuousLog.setCreatedAt(currentMilli);
                                continuousLog.setLogContext(contextText);
                                ContinuousLogTable table = ContinuousLogTable.i();
                                ContinuousLogContent content = new ContinuousLogContent(continuousLog);
                                ContentValues contentValues = content.getContentValues();
                                // let the database assign the id
                                contentValues.remove("cont_log_id");
                                long insertedId = table.getDB(true).insert("continuous_log", null, contentValues);
                                // SQLiteDatabase.insert returns -1 on failure, so an id of zero or
                                // below is logged as an error; the id is still set on the content
                                // afterwards.
                                if (insertedId <= 0L) {
                                    Log.e("ContinuousLogTable", "Error on create ContinuousLogContent");
                                }
                                content.setId(insertedId);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Written by onEvent before each delayed post and read on the handler thread.
         */
        Events.OnContinuousLoggingEvent.CONTEXT logContext;
    }

    private static final String TAG = "ContinuousLogHelper";
    private static ContinuousLogHelper instance;
    /**
     * Atomic because onEvent writes it on the posting thread while LogRunnable reads it on the
     * handler thread.
     */
    private static AtomicBoolean isNextItemExits = new AtomicBoolean(false);

    private Handler handler;
    private LogRunnable loggingRunnable;

    /**
     * Creates the instance once; its constructor registers with EventBus and starts the handler
     * thread, so events posted before this call are not received.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new ContinuousLogHelper();
        }
    }

    /**
     * 노래나 광고 재생 종료시 호출합니다.
     */
    public static void sendSoundEndEvent(Events.OnContinuousLoggingEvent.CONTEXT logContext) {
        EventBus.getDefault().post(new Events.OnContinuousLoggingEvent(Events.OnContinuousLoggingEvent.STATE.SOUND_END, logContext, false));
    }

    /**
     * 노래나 광고 시작시 호출합니다.
     */
    public static void sendSoundStartEvent() {
        EventBus.getDefault().post(new Events.OnContinuousLoggingEvent(Events.OnContinuousLoggingEvent.STATE.SOUND_START, false));
    }

    /**
     * 노래나 광고 재생 중지시 호출합니다.
     */
    public static void sendCancelPlayEvent() {
        EventBus.getDefault().post(new Events.OnContinuousLoggingEvent(Events.OnContinuousLoggingEvent.STATE.CANCEL_PLAY, false));
    }

    /**
     * 다음에 재생될 항목의 유무가 업데이트 될 때 호출합니다.
     */
    public static void updateHasNext(boolean hasNext) {
        // UPDATE_HAS_NEXT only changes the shared flag in onEvent; it neither schedules nor
        // cancels a pending check.
        EventBus.getDefault().post(new Events.OnContinuousLoggingEvent(Events.OnContinuousLoggingEvent.STATE.UPDATE_HAS_NEXT, hasNext));
    }

    /**
     * 앱이 종료될 때 호출해야 합니다.
     */
    public static void onFinish() {
        // Unregistering stops further events, but a check already posted to the handler can still
        // run.
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
        }
    }

    public static boolean isRequestSuccess(@Nullable Map<String, Object> result) {
        if (result == null) {
            return false;
        }
        if (!result.containsKey("code")) {
            return false;
        }
        // Example: code 200 returns true, while 404 or 500 returns false.
        int resultCode = (Integer) result.get("code");
        if (resultCode < 400) {
            return true;
        }
        return false;
    }

    private ContinuousLogHelper() {
        EventBus.getDefault().register(this);

        // A dedicated looper thread runs the delayed runnable, so the network call and database
        // insert stay off the posting thread.
        HandlerThread handlerThread = new HandlerThread("ContinuousLogHelper");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        loggingRunnable = new LogRunnable();
    }

    public final void onEvent(Events.OnContinuousLoggingEvent event) {
        // Every event overwrites the flag with its own hasNext value before its state is handled.
        isNextItemExits.set(event.hasNext());

        switch (event.getState()) {
            case UPDATE_HAS_NEXT:
                break;
            case SOUND_START:
                // A new sound started, so the pending check for the previous end is dropped.
                handler.removeCallbacks(loggingRunnable);
                break;
            case SOUND_END:
                // Removing first keeps at most one check pending; repeated ends restart the
                // five-second wait.
                handler.removeCallbacks(loggingRunnable);
                if (Events.OnContinuousLoggingEvent.STATE.SOUND_END.equals(event.getState())) {
                    loggingRunnable.logContext = event.getContext();
                }
                // Example: an end at t=0 fires the check at t=5s unless SOUND_START or CANCEL_PLAY
                // arrives first.
                handler.postDelayed(loggingRunnable, 5000L);
                break;
            case CANCEL_PLAY:
                handler.removeCallbacks(loggingRunnable);
                break;
            default:
                break;
        }
    }

    public final void onEvent(Events.VideoAdEvent event) {
        switch (event.getType()) {
            // Type 0 is handled as a sound start with a next item expected.
            case 0:
                sendSoundStartEvent();
                updateHasNext(true);
                break;
            case 1:
                // Only ends with a radio session id or radio play context are reported, as an AD
                // end; the has-next update is posted after the end event so it overwrites the flag
                // that event set.
                if (!TextUtils.isEmpty(event.getRadioSessionId()) || event.getRadioPlayContext() != null) {
                    // only radio
                    sendSoundEndEvent(Events.OnContinuousLoggingEvent.CONTEXT.AD);
                    updateHasNext(true);
                }
                break;
        }
    }
}
