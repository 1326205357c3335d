/*
 * Stores alarm rows in the alarms table and keeps exactly one wakeup registered with AlarmManager
 * for the soonest enabled alarm. storeAlarm and deleteAlarm change a row and then call
 * setNextAlarm. setNextAlarm reads the enabled rows and picks the nearest upcoming time. It then
 * cancels the wakeup for every stored row, registers one broadcast that carries the chosen alarm,
 * and publishes the next-alarm text. backupFromServer takes legacy alarm values from user settings
 * or local preferences, resolves a radio channel from the cache or the network, and rebuilds an
 * alarm through restoreAlarm.
 */
package com.valrelor.beat.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.alarms.AlarmContent;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.UserSettings;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.db.tables.AlarmTable;
import com.valrelor.beat.utils.TextUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class AlarmHelper {
    /**
     * Channel id that restoreAlarm uses when the requested channel is not in the list; it is
     * picked once, when the class loads, from BeatPreference.isGlobalVersion().
     */
    public static int DEFAULT_ALARM_CHANNEL = BeatPreference.isGlobalVersion() ? 124 : 8;
    /**
     * One bit per weekday, with index 0 for Sunday through index 6 for Saturday.
     * getAlarmDaysOfWeekString reads getDayOfWeek() with the same layout, so the mask 62
     * (2+4+8+16+32) means Monday to Friday.
     */
    public static final int[] DAY_OF_WEEKS = {1, 2, 4, 8, 16, 32, 64};
    private static final int[] date = {R.string.sunday_abbr, R.string.monday_abbr, R.string.tuesday_abbr, R.string.wednesday_abbr, R.string.thursday_abbr, R.string.friday_abbr, R.string.saturday_abbr};

    public static boolean isShownThisSession = false;
    public static boolean isAlarmVisibleTime;

    /**
     * Turns off every non-repeating row whose hour and minute match the given alarm, not only that
     * alarm's own row; the scheduled wakeup is not recomputed here.
     */
    public static void disableNotRepeatableAlarm(AlarmContent alarmContentTime) {
        AlarmTable alarmTable = AlarmTable.i();
        String where = "hour_of_day = " + alarmContentTime.getHourOfDay() +
                " AND minute = " + alarmContentTime.getMinute() + " AND repeat = 0 ";
        ContentValues values = new ContentValues();
        values.put("enabled", 0);
        SQLiteDatabase db = alarmTable.getDB(true);
        db.update("alarms", values, where, null);
    }

    /**
     * Inserts or updates the row, then recomputes the single scheduled wakeup.
     */
    public static void storeAlarm(Context c, AlarmContent AlarmContent) {
        AlarmTable alarmTable = AlarmTable.i();
        alarmTable.updateOrCreate(AlarmContent);
        setNextAlarm(c);
    }

    /**
     * Cancels the pending wakeup before deleting by _id, then reschedules from the enabled rows
     * that remain.
     */
    public static void deleteAlarm(Context c, AlarmContent AlarmContent) {
        cancelAlarm(c, AlarmContent);
        AlarmTable.i().getDB(true).delete("alarms", "_id = " + AlarmContent.getRowId(), null);
        setNextAlarm(c);
    }

    public static void setNextAlarm(Context c) {
        Calendar now = Calendar.getInstance();
        Calendar setTime = Calendar.getInstance();
        AlarmContent nearAlarmContentTime = null;
        Calendar nearTime = Calendar.getInstance();

        // Seconds and milliseconds are zeroed (the millisecond value times 0), so a candidate
        // fires exactly on the minute.
        setTime.set(Calendar.SECOND, 0);
        setTime.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND) * 0);
        List<AlarmContent> AlarmContentList = getEnabledAlarmList();

        int today = now.get(Calendar.DAY_OF_WEEK);

        // Eight passes: i = 0 is today, i = 1 to 6 are the following days, and i = 7 wraps back to
        // today's weekday so that an alarm already past today can be scheduled for next week.
        for (int i = 0; i <= 7; i++) {
            // Zero-based weekday, 0 for Sunday. Example: on Saturday (7), i = 1 gives (7 + 1 - 1)
            // % 7 = 0, so DAY_OF_WEEK becomes 1, Sunday.
            int daysOfWeek = (today + i - 1) % 7;
            // Setting DAY_OF_WEEK stays inside the current calendar week, so a weekday earlier in
            // that week lands in the past; the 7-day shift below corrects this.
            setTime.set(Calendar.DAY_OF_WEEK, daysOfWeek + 1);
            for (AlarmContent ac : AlarmContentList) {
                // Repeating alarms are skipped on days outside their mask, while non-repeating
                // alarms are tried on every day.
                if (ac.isRepeat() && !ac.isEnabledDayOfWeek(daysOfWeek)) continue;
                setTime.set(Calendar.HOUR_OF_DAY, ac.getHourOfDay());
                setTime.set(Calendar.MINUTE, ac.getMinute());
                // A candidate is accepted when it falls on another weekday, later today, or on
                // today's weekday in the final pass, and also when nothing has been chosen yet or
                // it is earlier than the current choice by hour, or by minute within the same
                // hour. Example: at Wednesday 09:00, a 07:00 one-shot alarm fails at i = 0 and is
                // accepted for Thursday at i = 1.
                if ((setTime.get(Calendar.DAY_OF_WEEK) != today
                        || (setTime.get(Calendar.DAY_OF_WEEK) == today && setTime.after(now)) || (i == 7 && setTime.before(now)))
                        && (nearAlarmContentTime == null
                        || ac.getHourOfDay() == nearTime.get(Calendar.HOUR_OF_DAY) && ac.getMinute() < nearTime.get(Calendar.MINUTE)
                        || ac.getHourOfDay() < nearTime.get(Calendar.HOUR_OF_DAY))) {
                }
                else continue;
                long time = setTime.getTimeInMillis();
                nearAlarmContentTime = ac;
                // A candidate that is not after now moves forward 7 days (604,800,000 ms, which
                // fits in an int). Example: on Saturday evening, where weeks start on Sunday, a
                // Sunday 07:00 alarm lands on the past Sunday and is shifted to tomorrow.
                nearTime.setTimeInMillis(time + (setTime.after(now) ? 0 : 7 * 24 * 60 * 60 * 1000));
            }
            // The first day that yields any candidate ends the scan, so later days are never
            // compared.
            if (nearAlarmContentTime != null) {
                break;
            }
        }
        Pair<Calendar, AlarmContent> alarm = null;

        if(nearAlarmContentTime != null) {
            alarm = new Pair<Calendar, AlarmContent>(nearTime, nearAlarmContentTime);
        }

        // Clears the pending broadcast for every stored row, enabled or not, before scheduling or
        // clearing.
        cancelAllAlarm(c);

        if (alarm != null) {
            Calendar alarmTime = alarm.first;
            AlarmContent AlarmContent = alarm.second;
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);

            Intent intent = new Intent("com.valrelor.beat.alarm.wakeup.v2");
            intent.putExtra("alarm_content", (Parcelable) AlarmContent);

            // The request code is 0 and the intents differ only in extras, so every alarm maps to
            // the same PendingIntent; FLAG_UPDATE_CURRENT swaps in this alarm's extras.
            PendingIntent pIntent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            am.set(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), pIntent);
            // Writes the formatted day and time to the system setting NEXT_ALARM_FORMATTED, then
            // broadcasts ALARM_CHANGED with alarmSet true.
            Settings.System.putString(c.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED,
                    TextUtil.formatDayAndTime(c, alarmTime));

            Intent broadCastIntent = new Intent("android.intent.action.ALARM_CHANGED");
            broadCastIntent.putExtra("alarmSet", true);
            c.sendBroadcast(broadCastIntent);
        } else {
            // With no candidate, the setting is cleared to an empty string and ALARM_CHANGED
            // reports alarmSet false.
            Settings.System.putString(c.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");

            Intent broadCastIntent = new Intent("android.intent.action.ALARM_CHANGED");
            broadCastIntent.putExtra("alarmSet", false);
            c.sendBroadcast(broadCastIntent);
        }
    }

    /**
     * Builds the same action and extras as the scheduling code. PendingIntent matching ignores
     * extras, so whichever row is passed, the one shared wakeup is cancelled, both in AlarmManager
     * and as a PendingIntent.
     */
    private static void cancelAlarm(Context c, AlarmContent AlarmContent) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.valrelor.beat.alarm.wakeup.v2");
        intent.putExtra("alarm_content", (Parcelable) AlarmContent);

        PendingIntent pIntent = PendingIntent.getBroadcast(c, 0, intent, 0);

        if (pIntent != null) {
            am.cancel(pIntent);
            pIntent.cancel();
        }
    }

    private static void cancelAllAlarm(Context c) {
        for (AlarmContent alarm : AlarmTable.i().getAlarmList()) {
            cancelAlarm(c, alarm);
        }
    }

    /**
     * Returns an empty string when the app resources are unavailable.
     */
    public static String getAlarmDaysOfWeekString(AlarmContent alarmContent) {
        Resources resources = BeatApp.getInstance().getResources();
        if (resources == null) {
            return "";
        }

        if (alarmContent.isRepeat()) {
            List<String> uiDays = new ArrayList<>();
            for (int i =0; i < 7; i++) {
                // Bit i of the mask selects date[i]. Example: the mask 65 (1 + 64) gives the
                // Sunday and Saturday labels, joined by ", ".
                if ((alarmContent.getDayOfWeek() & (1 << i)) == (1 << i)) {
                    uiDays.add(resources.getString(date[i]));
                }
            }
            return TextUtil.join(uiDays, ", ");
        } else {
            Calendar testAlarmTime = Calendar.getInstance();
            testAlarmTime.set(Calendar.HOUR_OF_DAY, alarmContent.getHourOfDay());
            testAlarmTime.set(Calendar.MINUTE, alarmContent.getMinute());
            testAlarmTime.set(Calendar.SECOND, 0);
            testAlarmTime.set(Calendar.MILLISECOND, 0);

            // A one-shot alarm reads as today while its time is still ahead or exactly now, and as
            // tomorrow once that time has passed. Example: at 10:00, a 09:30 alarm shows tomorrow.
            boolean isToday = System.currentTimeMillis() <= testAlarmTime.getTimeInMillis();
            return resources.getString(isToday ? R.string.alarm_notif_today : R.string.alarm_notif_tomorrow);
        }
    }

    private static List<AlarmContent> getEnabledAlarmList() {
        AlarmTable alarmTable = AlarmTable.i();
        SQLiteDatabase db = alarmTable.getDB(false);
        // Only rows with enabled = 1, sorted by hour alone, so rows with the same hour come back
        // in no fixed order.
        Cursor cursor = db.query("alarms", AlarmTable.getColumnNames(), "enabled = ?", new String[]{"1"},
                null, null, "hour_of_day asc");
        List<AlarmContent> AlarmContentList = AlarmTable.cursorToAlarmList(cursor);
        cursor.close();
        return AlarmContentList;
    }

    public static boolean isAlarmEnabled() {
        return getEnabledAlarmList().size() > 0;
    }

    public static Calendar getTestAlarmTime() {
        // Today's date at 07:00:00; the milliseconds keep the value read from the clock.
        Calendar testAlarmTime = Calendar.getInstance();
        testAlarmTime.set(Calendar.HOUR_OF_DAY, 7);
        testAlarmTime.set(Calendar.MINUTE, 0);
        testAlarmTime.set(Calendar.SECOND, 0);
        return testAlarmTime;
    }

    /**
     * Fetches user settings asynchronously and does nothing when the result is null. When
     * isRestoredAlarmFromServer() returns true, the legacy alarm is rebuilt and the restore flag
     * is set. For any non-null result, two preferences are then copied and the four legacy local
     * keys are removed.
     */
    public static void backupFromServer(final Context context) {
        final BeatApp beatApp = BeatApp.getInstance();
        beatApp.then(new UserService(context).getUserSettings(), new CompleteCallback() {
            @Override
            protected void onSuccess(Object userSettingsObj) {
                final UserSettings userSettings = (UserSettings) userSettingsObj;
                if (userSettings != null) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sp.edit();

                    String DEPRECATED_IS_ALARM_ENABLED = "is_alarm_enabled";
                    String DEPRECATED_ALARM_DAY_OF_WEEK = "alarm_day_of_week";
                    String DEPRECATED_ALARM_TIME_HOUR = "alarm_time_hour";
                    String DEPRECATED_ALARM_TIME_MIN = "alarm_time_min";

                    // Alarm
                    if (BeatPreference.isRestoredAlarmFromServer()) {
                        // Restores the alarm when either the server or the local preference marks
                        // it as enabled.
                        if (userSettings.getBooleanValue(DEPRECATED_IS_ALARM_ENABLED, false) || sp.getBoolean(DEPRECATED_IS_ALARM_ENABLED, false)) {
                            // Each value prefers the server's unless that reads -1, and then falls
                            // back to the local preference, with defaults of mask 62 (Monday to
                            // Friday), hour 8 and minute 0.
                            final int alarmDayOfWeek = userSettings.getIntValue(DEPRECATED_ALARM_DAY_OF_WEEK, -1) != -1 ?
                                    userSettings.getIntValue(DEPRECATED_ALARM_DAY_OF_WEEK, -1) : sp.getInt(DEPRECATED_ALARM_DAY_OF_WEEK, 62);
                            final int alarmHour = userSettings.getIntValue(DEPRECATED_ALARM_TIME_HOUR, -1) != -1 ?
                                    userSettings.getIntValue(DEPRECATED_ALARM_TIME_HOUR, -1) : sp.getInt(DEPRECATED_ALARM_TIME_HOUR, 8);
                            final int alarmMin = userSettings.getIntValue(DEPRECATED_ALARM_TIME_MIN, -1) != -1 ?
                                    userSettings.getIntValue(DEPRECATED_ALARM_TIME_MIN, -1) : sp.getInt(DEPRECATED_ALARM_TIME_MIN, 0);
                            // The channel id is stored as a string, so a non-numeric value throws
                            // NumberFormatException here.
                            final int channelId = Integer.parseInt(sp.getString("radio_alarm_channel", "8"));

                            final RadioService radioService = new RadioService(context);
                            final List<RadioChannel> cachedChannels = (List<RadioChannel>) CacheUtil.getInstance().getCachedObject("radio.channels");

                            final boolean hasChannel = chkHasChannel(cachedChannels, channelId);

                            // A null, empty or non-matching cache starts a network fetch: first a
                            // session id, then, only when that id is non-empty, both channel
                            // lists, merged before restoring. An empty id leaves the alarm
                            // unrestored.
                            if (cachedChannels == null || cachedChannels.size() == 0 || !hasChannel) {
                                beatApp.then(radioService.getRadioSessionId(), new CompleteCallback() {
                                    @Override
                                    protected void onSuccess(Object object) {
                                        String id = (String) object;
                                        if (!TextUtils.isEmpty(id)) {
                                            beatApp.then(radioService.getAllChannels(), new CompleteCallback() {
                                                @Override
                                                protected void onSuccess(Object object) {
                                                    Pair<List<RadioChannel>, List<RadioChannel>> pair = (Pair<List<RadioChannel>, List<RadioChannel>>) object;
                                                    if (pair == null) {
                                                        return;
                                                    }
                                                    List<RadioChannel> channels = new ArrayList<>();
                                                    if (pair.first != null) {
                                                        channels.addAll(pair.first);
                                                    }
                                                    if (pair.second != null) {
                                                        channels.addAll(pair.second);
                                                    }
                                                    restoreAlarm(channels, channelId, alarmDayOfWeek, alarmHour, alarmMin);
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                restoreAlarm(cachedChannels, channelId, alarmDayOfWeek, alarmHour, alarmMin);
                            }
                            // Runs right after starting any fetch, without waiting for it, so the
                            // server's legacy flag is cleared and uploaded whether or not the
                            // restore succeeds.
                            userSettings.put(DEPRECATED_IS_ALARM_ENABLED, false);
                            new UserService(context).setUserSettings(userSettings);
                        }
                        BeatPreference.setRestoredAlarmFromServer();
                    }

                    // Server values take precedence; the current local setting is the default when
                    // the server lacks the key.
                    editor.putBoolean("playhead_hide_outside", userSettings.getBooleanValue("playhead_hide_outside", BeatPreference.isPlayheadHideOutside(userSettings.context)));
                    editor.putBoolean("settings_wifi_only", userSettings.getBooleanValue("settings_wifi_only", BeatPreference.isDownloadWiFiOnly(userSettings.context)));
                    editor.remove(DEPRECATED_IS_ALARM_ENABLED);
                    editor.remove(DEPRECATED_ALARM_DAY_OF_WEEK);
                    editor.remove(DEPRECATED_ALARM_TIME_HOUR);
                    editor.remove(DEPRECATED_ALARM_TIME_MIN);
                    editor.apply();
                }
            }
        });
    }

    /**
     * Linear search by id; a null list gives false.
     */
    private static boolean chkHasChannel(List<RadioChannel> cachedChannels, int channelId) {
        boolean hasChannel = false;

        if(cachedChannels != null) {
            for(RadioChannel c : cachedChannels) {
                if(c.getId() == channelId) {
                    hasChannel = true;
                    break;
                }
            }
        }
        return hasChannel;
    }

    /**
     * Uses the matching channel's id, name and type. If none matches, it falls back to
     * DEFAULT_ALARM_CHANNEL with a fixed name and the type mood. storeAlarm then reschedules.
     */
    public static void restoreAlarm(List<RadioChannel> channels, int channelId, int alarmDayOfWeek, int alarmHour, int alarmMin) {
        for (RadioChannel channel : channels) {
            if (channel.getId() == channelId) {
                AlarmHelper.storeAlarm(BeatApp.getInstance(), new AlarmContent(alarmDayOfWeek, alarmHour, alarmMin, channel.getId(), channel.getName(), channel.getChannelType(), true, true));
                return;
            }
        }
        AlarmHelper.storeAlarm(BeatApp.getInstance(), new AlarmContent(alarmDayOfWeek, alarmHour, alarmMin, AlarmHelper.DEFAULT_ALARM_CHANNEL, "아침일때", "mood", true, true));
    }
}
