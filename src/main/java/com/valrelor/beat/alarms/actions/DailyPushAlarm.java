/*
 * Schedules a daily wake-up broadcast and, when it fires, asks the player service to prepare a
 * notification for users who joined yesterday and also played yesterday. init computes the date
 * keys and arms the alarm for today's target time, but only for users who joined today or
 * yesterday. It then registers as a sticky EventBus subscriber. Play-state events either record
 * today as the last played date and move the alarm to tomorrow, for users who joined today, or
 * cancel it. Every entry point calls setDate first, because the date fields are only valid right
 * after it runs.
 */
package com.valrelor.beat.alarms.actions;

import de.greenrobot.event.EventBus;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.TextUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DailyPushAlarm extends BroadcastReceiver {
    /**
     * Date keys in year/month/day form, rebuilt by setDate and only compared for equality with
     * each other and with the stored last played date.
     */
    private String today;
    private String yesterday;
    private UserContent currentUser;
    private String joinDate;

    private void setDate(Context context) {
        Calendar currentDate = Calendar.getInstance();
        currentUser = UserResolver.i(context).getCurrentUser();
        // With no current user the join time is now, so a device without a user counts as having
        // joined today.
        Date currentTime = currentUser == null ? currentDate.getTime() : currentUser.getCreatedAt();

        // getDate also moves the hour, but dateString reads only the year, month and day, so the
        // key is the calendar day.
        currentDate.setTimeInMillis(getDate(0));
        today = dateString(currentDate);
        currentDate.setTimeInMillis(getDate(-1));
        yesterday = dateString(currentDate);

        currentDate.setTime(currentTime);
        joinDate = dateString(currentDate);
    }

    private static String dateString(Calendar cal) {
        // Calendar.MONTH is zero-based, so 5 March 2020 gives "2020/2/5"; the keys stay comparable
        // because every key is built here.
        return cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Synchronized on the instance, like onAlarm, so the two never interleave their writes to the
     * shared date fields on one object.
     */
    public synchronized final void init(Context context) {
        Log.i("DailyPushAlarm", "initialize daily retention push alarm");
        setDate(context);

        if (joinDate.equals(today) || joinDate.equals(yesterday)) {
            enableAlarm(context, 0);
            // Sticky registration delivers an already posted PlayStateChangeEvent at once, so a
            // play that started before init is still seen.
            EventBus.getDefault().registerSticky(this);
        }
    }

    /**
     * dateType is a day offset from today (0 today, 1 tomorrow); FLAG_UPDATE_CURRENT with request
     * code 0 reuses one PendingIntent, so each call replaces the previous alarm.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void enableAlarm(Context context, final int dateType) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.valrelor.beat.alarm.daily.alarm");
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Random offset of up to one hour before or after the target time
        long rand = (long) (new Random().nextInt(7200001) - 3600000);
        // nextInt(7200001) returns 0 to 7200000, which becomes -3600000 to +3600000 ms; for
        // example a draw of 1800000 moves an 18:00 target to 17:30.
        long alarmTime = getDate(dateType) + rand;
        // A time already past moves to the next day, so the alarm does not fire at once.
        if (alarmTime <= System.currentTimeMillis()) {
            alarmTime += AlarmManager.INTERVAL_DAY;
        }
        // From KitKat on, set() may be deferred by batching, so setExact keeps the alarm near the
        // computed time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, alarm);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarm);
        }
    }

    /**
     * Builds the same action and request code as enableAlarm so the cancel matches that
     * PendingIntent, then cancels both the alarm and the PendingIntent itself.
     */
    public static void disableAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.valrelor.beat.alarm.daily.alarm");
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(alarm);
        alarm.cancel();
    }

    /**
     * Returns the target time on the day offset by dateType: 18:00:00 normally, 00:00:10 on dev
     * builds. Milliseconds keep the current value, so a call at 14:23:45.678 with 1 gives tomorrow
     * 18:00:00.678.
     */
    @SuppressWarnings("MagicConstant")
    private static long getDate(final int dateType) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_MONTH, dateType);
        if (BeatApp.isDevBuild()) {
            date.set(Calendar.HOUR_OF_DAY, 0);
        } else {
            date.set(Calendar.HOUR_OF_DAY, 18);
        }
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        if (BeatApp.isDevBuild()) {
            date.set(Calendar.SECOND, date.get(Calendar.SECOND) + 10);
        }
        return date.getTimeInMillis();
    }

    /**
     * Alarms do not survive a reboot, so boot runs init on a fresh instance to re-arm the alarm
     * when the join-date rule still holds.
     */
    public static class BootCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.i("DailyPushAlarm", "BootComplete received: " + TextUtil.calendarToString(Calendar.getInstance()));
            new DailyPushAlarm().init(context);
        }
    }

    private synchronized void onAlarm(final Context context) {
        setDate(context);
        try {
            // Both conditions come from the first-day play path: a play on the join day stored
            // that day, which is "yesterday" when the next day's alarm fires.
            if (joinDate.equals(yesterday) && BeatPreference.getLastPlayedDate(context).equals(yesterday)) {
                BeatApp.getInstance().getPlayerServiceSync().prepareNotification();
            }
        } catch (final RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(final Events.PlayStateChangeEvent event) {
        final Context ctx = BeatApp.getInstance();
        if (event.isPlaying()) {
            setDate(ctx);
            // A play on the join day records the date and arms tomorrow's alarm; a play on any
            // other day cancels it, so later days get no push.
            if (joinDate.equals(today)) {
                BeatPreference.setLastPlayedDate(ctx, today);
                enableAlarm(ctx, 1);
            } else {
                disableAlarm(ctx);
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A partial wake lock keeps the CPU awake while onAlarm runs; the finally block releases
        // it only if it is still held.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        try {
            wl.acquire();
            String action = intent.getAction();

            if (action.equals("com.valrelor.beat.alarm.daily.alarm")) {
                onAlarm(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }
    }
}
