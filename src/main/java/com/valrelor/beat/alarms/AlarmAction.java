/*
 * Base for alarm actions: each subclass names one action string, and the final methods here
 * schedule, test and cancel a single AlarmManager broadcast for it. All three build the same
 * PendingIntent, an Intent carrying only that action with request code 0, so they refer to the
 * same alarm.
 */
package com.valrelor.beat.alarms;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.valrelor.beat.utils.TextUtil;

import java.util.Calendar;

public abstract class AlarmAction {
	/** Alarm Action을 처음 등록하는 시점 */
	public abstract void init(Context context);
	/** Alarm이 호출되었을때, Action */
	public abstract boolean onAlarm(Context context, Intent intent);
	/** AlarmManager가 처리하는 알람에 사용된 Action 이름을 반환 */
	public abstract String getAction();
	
	public final boolean isAlarmSet(Context context) {
		String intentAction= getAction();
        Intent i = new Intent(intentAction);
        // FLAG_NO_CREATE 옵션을 주면, 동일한 intent & requestCode로 등록된 alarm이 있으면 pending intent를
        // 리턴한다.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			return true;
		} else {
			return false;
		}
	}

    @TargetApi(19)
	public final void setAlarm(Context context, Calendar time) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		String intentAction= getAction();
        Intent i = new Intent(intentAction);
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent, so a second setAlarm replaces the
		// earlier time instead of adding another alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat the system may delay alarms set with set(), so setExact keeps the requested
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
        }
		Log.i("beat.alarm", "Set Alarm: "+ intentAction +", "+TextUtil.calendarToString(time));
	}

	public final void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		String intentAction= getAction();
        Intent i = new Intent(intentAction);
		// Flags 0 gets or creates the PendingIntent; cancelling it as well makes isAlarmSet report
		// false afterwards.
		PendingIntent p = PendingIntent.getBroadcast(context, 0, i, 0);
		am.cancel(p);
		p.cancel();
		Log.i("beat.alarm", "Cancel alarm: " + intentAction);
	}

}
