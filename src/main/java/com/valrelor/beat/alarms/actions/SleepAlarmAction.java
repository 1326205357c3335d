/*
 * Implements the sleep timer: its state lives in the "alarm" shared preferences through
 * TimerPreference. enable arms the alarm at the stored end time, or clears the timer when there is
 * no end time or it has passed. When the alarm fires, it logs the event, posts
 * PlayerControlEvent(1) on EventBus and marks the timer disabled. init simply runs enable, so any
 * later setup re-applies the stored timer.
 */
package com.valrelor.beat.alarms.actions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.valrelor.beat.Events;
import com.valrelor.beat.alarms.AlarmAction;
import com.valrelor.beat.api.services.LogService;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

public class SleepAlarmAction extends AlarmAction {
    public final void enable(final Context context) {
        final TimerPreference pref = new TimerPreference(context);
        pref.load();

        if (pref.enabled) {
            // An end time of zero means none was set, so the flag is cleared and saved to keep
            // later loads consistent.
            if (pref.endTime == 0) {
                cancelAlarm(context);
                pref.enabled = false;
                pref.save();
            } else {
                final Calendar time = Calendar.getInstance();
                final Calendar now = Calendar.getInstance();

                time.setTimeInMillis(pref.endTime);
                // Only a future end time is armed; a past one turns the timer off instead of
                // firing late.
                if (time.after(now)) {
                    setAlarm(context, time);
                } else {
                    cancelAlarm(context);
                    pref.enabled = false;
                    pref.save();
                }
            }
        } else {
            // A disabled timer still cancels, which clears any alarm left from an earlier enable.
            cancelAlarm(context);
        }
    }

    public final void disable(final Context context) {
        cancelAlarm(context);
    }

    @Override
    public final String getAction() {
        return "com.valrelor.beat.alarm.sleep";
    }

    @Override
    public final void init(Context context) {
        enable(context);
    }

    @Override
    public final boolean onAlarm(final Context context, final Intent intent) {
        (new LogService(context)).logEvent("alarm", "sleep", null);
        EventBus.getDefault().post(new Events.PlayerControlEvent(1));
        Log.i("beat.alarm.sleep", "재생 중지");
        final TimerPreference pref = new TimerPreference(context);
        pref.load();
        // Only the flag is cleared; endTime stays stored but is ignored because enable checks
        // enabled first.
        pref.enabled = false;
        pref.save();
        return true;
    }

    /**
     * Mutable holder for the timer's three preference values: call load before reading, and save
     * after changing, because nothing is written until save runs.
     */
    public static class TimerPreference {
        private Context context;

        public boolean enabled;
        public int duration;
        public long endTime;

        public TimerPreference(Context context) {
            this.context = context;
        }

        public final void load() {
            // MODE_MULTI_PROCESS makes this read pick up values written by other processes that
            // share the "alarm" file.
            final SharedPreferences pref = context.getSharedPreferences("alarm", Context.MODE_MULTI_PROCESS);
            // Each key is read on its own, so a value stored with another type throws
            // ClassCastException and only that field falls back to its default.
            try {
                enabled = pref.getBoolean("is_timer_enabled", false);
            } catch (final ClassCastException e) {
                enabled = false;
                Log.e("beat.alarm.sleep", "Error loading is_timer_enabled", e);
            }
            try {
                duration = pref.getInt("timer_duration", 15 * 1000);
            } catch (final ClassCastException e) {
                duration = 15 * 1000;
                Log.e("beat.alarm.sleep", "Error loading timer_duration", e);
            }
            try {
                endTime = pref.getLong("timer_end", 0);
            } catch (final ClassCastException e) {
                endTime = 0;
                Log.e("beat.alarm.sleep", "Error loading timer_end", e);
            }
        }

        public final void save() {
            final SharedPreferences pref = context.getSharedPreferences("alarm", Context.MODE_MULTI_PROCESS);
            final SharedPreferences.Editor editor = pref.edit();

            editor.putBoolean("is_timer_enabled", enabled);
            editor.putInt("timer_duration", duration);
            editor.putLong("timer_end", endTime);

            // apply writes to disk asynchronously, while the in-memory preferences are updated at
            // once.
            editor.apply();
        }

        /**
         * Recomputes endTime from the current time and duration in memory only; a save call is
         * needed to persist it.
         */
        public final void update() {
            final Calendar c = Calendar.getInstance();
            endTime = c.getTimeInMillis() + duration * 60;
        }
    }
}
