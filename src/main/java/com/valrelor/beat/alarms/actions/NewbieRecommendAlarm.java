/*
 * Posts a notification that guides new users to set up the alarm feature, and repeats it daily
 * while that still applies. init arms a broadcast five minutes out. Each broadcast shows the
 * notification and calls the instance enableAlarm. That method loads the current user
 * asynchronously and re-arms for 9 o'clock the next day if the alarm feature is off and the user
 * is new or flagged for the existing-user notice. A login broadcast runs the same check; set-alarm
 * and logout broadcasts cancel the alarm. The static enableAlarm and disableAlarm share one action
 * string and request code 0.
 */
package com.valrelor.beat.alarms.actions;

import com.valrelor.beat.utils.NotificationHelper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.valrelor.beat.R;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.TimeUtil;

import java.util.Calendar;

public class NewbieRecommendAlarm extends BroadcastReceiver {

    /**
     * Arms without checking the user; the eligibility check runs only when the broadcast fires.
     */
    public static void init(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        enableAlarm(context, calendar);
    }

    /**
     * Instance overload that decides whether to schedule the next reminder; it returns before the
     * user lookup completes, and any scheduling happens in the handler.
     */
    private void enableAlarm(final Context context) {
        UserResolver.i(context).getCurrentUserAsync(new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(final Object result) {
                UserContent user = (UserContent) result;
                // With no current user nothing is scheduled, so the daily chain stops until a
                // login broadcast.
                if (user != null) {
                    Calendar joinedDateCal = Calendar.getInstance();
                    TimeUtil.getDateWithoutTime(joinedDateCal);
                    joinedDateCal.setTime(user.getCreatedAt());

                    final Calendar targetDateCal = Calendar.getInstance();
                    TimeUtil.getDateWithoutTime(targetDateCal);
                    // The next-day value is compared before its hour is set; the window is the
                    // join time plus 1000*60*60*24*10 = 864,000,000 ms, i.e. ten days.
                    targetDateCal.add(Calendar.DAY_OF_YEAR, 1);

                    // 알람이 꺼져 있고, 가입 10일 이내이거나 기존 유저 안내 대상이면 다음날 9시에 알림 예약
                    if ((!AlarmHelper.isAlarmEnabled() && (
                             targetDateCal.getTimeInMillis() < joinedDateCal.getTimeInMillis() + 1000L * 60 * 60 * 24 * 10
                             || BeatPreference.isNeedToShowOldbieAlarmNoti(user))
                          )
                    ) {
                        targetDateCal.set(Calendar.HOUR_OF_DAY, 9);
                        enableAlarm(context, targetDateCal);
                    }
                }
            }

            @Override
            public void onError(final Throwable throwable) {
                //Don't anything
            }
        });
    }

    /**
     * FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent, so a new call replaces any
     * pending reminder. setExact is used from KitKat so the time is not batched.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void enableAlarm(Context context, Calendar cal) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.valrelor.beat.alarm.newbie.alarm");
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarm);
        } else {
            manager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarm);
        }
    }

    public static void disableAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.valrelor.beat.alarm.newbie.alarm");
        // Matches the action and request code from enableAlarm so the cancel hits the same
        // PendingIntent.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0, intent, 0);
        manager.cancel(alarm);
        alarm.cancel();
    }

    @Override public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");

        try {
            wl.acquire();
            final String action = intent.getAction();
            if ("com.valrelor.beat.alarm.newbie.alarm".equals(action)) {
                Intent serviceAlarmSetupIntent = new Intent("com.valrelor.beat.noti.action.alarm_setup");
                // 554433221 is both the request code for the tap action and the notification id,
                // so each reminder replaces the previous notification instead of stacking.
                PendingIntent pi = PendingIntent.getBroadcast(context, 554433221, serviceAlarmSetupIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final NotificationCompat.Builder builder = NotificationHelper.getDefaultNotificationBuilder(context,
                        context.getString(R.string.notification_alarm_service_guide_title),
                        context.getString(R.string.notification_alarm_service_guide_desc));
                builder.setContentIntent(pi);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification noti = builder.build();
                // Assigning the flags field replaces any flags the builder set, leaving only
                // auto-cancel, so a tap dismisses the notification.
                noti.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(554433221, noti);
                (new LogService(context)).logEvent("alarm", "alarm_noti", null);

                // Re-checks eligibility after each notification; the chain continues only while
                // the conditions hold.
                enableAlarm(context);
            } else if ("ACTION.SET_ALARM".equals(action) || "ACTION.LOGOUT".equals(action)) {
                disableAlarm(context);
            } else if ("ACTION.LOGIN".equals(action)) {
                enableAlarm(context);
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
