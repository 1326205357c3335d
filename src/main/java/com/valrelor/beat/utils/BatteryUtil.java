package com.valrelor.beat.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.valrelor.beat.BeatApp;

/**
 * Utility class for getting battery status.
 */
public final class BatteryUtil {

    private static boolean isCharging;
    private static float chargingLevel;

    // last reported values; not read anywhere yet.
    private static int temperature;
    private static int voltage;

    private static BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                         status == BatteryManager.BATTERY_STATUS_FULL;

            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            chargingLevel = (float)level / (float)scale;

            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        }
    };

    /**
     * Get current battery charging level. this is float value between 0 and 1.
     *  0 means battery is fully discharged, 1 means fully charged.
     *
     * @return charging level between 0 and 1
     */
    public static float getChargingLevel() {
        return chargingLevel;
    }

    /**
     * Check if device is currently being charged.
     *
     * @return true if charging, false otherwise.
     */
    public static boolean isCharging() {
        return isCharging;
    }

    public static void registerReceiver() {
        BeatApp.getInstance().registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
}
