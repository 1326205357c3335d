/*
 * Dispatches alarm broadcasts to AlarmAction subclasses chosen by the broadcast's action string. A
 * static map from action to class name is filled once at class load, by creating each action class
 * reflectively and asking it for its action. Every later use builds a fresh instance from the
 * stored name, so actions keep no state between calls. init and erase run over all registered
 * actions. AlarmReceiver routes a received alarm to the matching action while holding a wake lock,
 * and BootCompleteReceiver calls init again after boot, because AlarmManager does not keep alarms
 * across a reboot.
 */
package com.valrelor.beat.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.valrelor.beat.alarms.actions.LocalTrackMatchAlarmAction;
import com.valrelor.beat.alarms.actions.SleepAlarmAction;
import com.valrelor.beat.alarms.actions.WakeUpAlarmAction;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.utils.TextUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Alarm메세지를 받았을때, 등록된 AlarmAction을 사용해 처리하는 클래스
 *
 */
public final class Alarm {
	/**
	 * Two classes reporting the same action would leave only the last one registered.
	 */
	private static Map<String, String> handlers = new HashMap<String, String>();
	static {
		// A class that cannot be created makes registerAlarmHandler throw, which fails the loading
		// of Alarm itself.
		registerAlarmHandler(LocalTrackMatchAlarmAction.class.getName());
		registerAlarmHandler(SleepAlarmAction.class.getName());
		registerAlarmHandler(WakeUpAlarmAction.class.getName());
	}

	public static synchronized void erase(Context context) {
		// Cancels each registered action's alarm, using a new instance per class.
		for (String key : handlers.keySet()) {
            String className = handlers.get(key);
			if (className != null) {
				AlarmAction handler = createAlarmHandler(className);
				handler.cancelAlarm(context);
			}
		}
	}

	/**
	 * 등록된 모든 알람에 대해 초기화
	 */
	public static synchronized void init(Context context) {
		// Calls init on a new instance of each registered action, in the map's unordered iteration
		// order.
		for (String key : handlers.keySet()) {
            String className = handlers.get(key);
			if (className != null) {
				AlarmAction handler = createAlarmHandler(className);
				handler.init(context);

				Log.i("beat.alarm", "Alarm action initialized: " + key + ", " + className);
			}
		}
	}
	
	/**
	 * AlarmAction을 등록 
	 * 
	 * @param alarmActionClassName alarm이 왔을때, 실행할 AlarmAction를 구현한 클래스 이름
	 */
	private static synchronized void registerAlarmHandler(String alarmActionClassName) {
	    // An instance is built only to read its action string; the class name, not the object, is
	    // stored.
	    AlarmAction handler = createAlarmHandler(alarmActionClassName);
		if (handler != null) {
            String action = handler.getAction();
			handlers.put(action, alarmActionClassName);

			Log.i("beat.alarm", "Alarm action registered: " + action + ", " + alarmActionClassName);
		} else {
			throw new IllegalArgumentException("Class(" + alarmActionClassName
					+ ")가  AbstractAlarmAction을 구현하지 않았거나 디폴트 생성자가 없다");
		}
	}

	/**
	 * 문자열 형태의 class name으로 실제 객체 만들어 주기 
	 * 
	 * @return 만들어진 객체
	 */
	private static AlarmAction createAlarmHandler(String alarmActionClassName) {
		AlarmAction handler = null;
		try {
			// Needs a public no-argument constructor; any reflective failure is printed and yields
			// null, as does a class that is not an AlarmAction.
			Class<?> actionClass = Class.forName(alarmActionClassName);
			Constructor<?> ctor = actionClass.getConstructor();
			Object handlerObject =  ctor.newInstance();
			if (handlerObject instanceof AlarmAction) {
				handler = (AlarmAction) handlerObject;
			} else {
				Log.e("beat.alarm", "Alarm handler class(" +alarmActionClassName+") is not implement AlarmAction");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return handler;
	}


	/**
	 * Alarm을 받아 등록된 AlarmAction으로 처리하는 Broadcast Receiver
	 * Manifest에 등록필요
	 * 
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while onAlarm runs, even if the screen is
            // off.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            if (wl != null) {
                wl.acquire();
            }
            try {
                final String action = intent.getAction();
                Log.i("beat.alarm", "Alarm received: " + TextUtil.calendarToString(Calendar.getInstance())+", "+action);

                // Unregistered actions are only logged; the finally block releases the lock on
                // every path, including the early return when creation fails.
                if (handlers.containsKey(action)) {
                    final String handlerClassName = handlers.get(action);
                    final  AlarmAction handler = createAlarmHandler(handlerClassName);
                    if (handler == null) {
                        Log.e("beat.alarm", "alarm action("+ action +") cannot instanciate");
                        return;
                    }
                    handler.onAlarm(context, intent);
                } else {
                    Log.w("beat.alarm", "alarm action("+ action +") not registered");
                }
            } finally {
                if (null != wl && wl.isHeld()) {
                    wl.release();
                }
            }
		}
	}

	/**
	 * 시스템이 부팅되면, 알람을 다시 등록하는 BroadcastReceiver
	 * Manifest에 등록 필요
	 *
	 */
	public static class BootCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("beat.alarm", "BootComplete received: " + TextUtil.calendarToString(Calendar.getInstance()));
			// 알람을 다시 등록한다
			Alarm.init(context);
            AlarmHelper.backupFromServer(context);
		}
	}
}
