/*
 * Runs local-track import and matching on a repeating schedule. init schedules a first run one
 * minute out if no alarm is set. Each alarm starts ImportAndMatchTrackService when SyncProvider
 * allows it, then schedules the next run 120 minutes later.
 */
package com.valrelor.beat.alarms.actions;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valrelor.beat.alarms.AlarmAction;
import com.valrelor.beat.provider.providers.SyncProvider;
import com.valrelor.beat.services.ImportAndMatchTrackService;
import com.crashlytics.android.Crashlytics;

import java.util.Calendar;

public class LocalTrackMatchAlarmAction extends AlarmAction {
    @Override
    public final String getAction() {
        return "com.valrelor.beat.alarm.local_track_match";
    }

    @Override
    public final void init(Context context) {
        if(!isAlarmSet(context)) {
            setupNext(context, 1);
        }
    }

    @Override
    public final boolean onAlarm(Context context, Intent intent) {
        Log.i("beat.alarm.local_track_match", "Try matching local tracks");
        try {
            // When sync cannot start, the run is skipped but still rescheduled.
            if (SyncProvider.syncStartable(context)) {
                Intent importIntent = new Intent(context, ImportAndMatchTrackService.class);
                importIntent.setAction("com.valrelor.beat.local.store.ACTION_IMPORT_AND_MATCH");
                context.startService(importIntent);
            }
            setupNext(context, 120);
            return true;
        } catch (Exception e) {
            // An exception is logged and the code falls through to the same 120-minute reschedule,
            // so a failure does not stop the chain.
            Crashlytics.logException(e);
            Log.e("beat.alarm.local_track_match", "Error on LocalTrackMatchAlarmAction#sync()", e);
        }
        setupNext(context, 120);
        return true;
    }

    /**
     * Cancels any pending alarm before setting the new one, so at most one run is ever queued.
     */
    private void setupNext(Context context, int minutes) {
        if(isAlarmSet(context)) {
            cancelAlarm(context);
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        setAlarm(context, cal);
    }
}
