/*
 * Re-creates a pending radio alarm from saved preferences whenever this receiver fires and the
 * alarm flag is set. It reads day, hour, minute and channel with defaults 62, 8, 0 and the default
 * alarm channel, and stores the alarm through AlarmHelper. It then sets is_alarm_enabled to false
 * so a later broadcast does not store the alarm again.
 */
package com.valrelor.beat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valrelor.beat.alarms.AlarmContent;
import com.valrelor.beat.helpers.AlarmHelper;

public class BootAndPowerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /* If the alarm is enabled, store it */
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("is_alarm_enabled", false)) {
            // The channel is saved as a string; a non-numeric value makes parseInt throw before
            // anything is stored or cleared.
            AlarmContent alarm = new AlarmContent(
                    pref.getInt("alarm_day_of_week", 62),
                    pref.getInt("alarm_time_hour", 8),
                    pref.getInt("alarm_time_min", 0),
                    Integer.parseInt(pref.getString("radio_alarm_channel", String.valueOf(AlarmHelper.DEFAULT_ALARM_CHANNEL))),
                    "아침일때",
                    "mood",
                    true,
                    true);
            AlarmHelper.storeAlarm(context, alarm);
            pref.edit().putBoolean("is_alarm_enabled", false).apply();
        }
    }
}
