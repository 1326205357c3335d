/*
 * Computes one push UUID per install and caches it both in a static field and in shared
 * preferences. Once the constructor has run, getUuid returns that value.
 */
package com.valrelor.beat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class PushUUID {
	/**
	 * Volatile, and the null check is repeated under the class lock, so threads see a fully set
	 * value.
	 */
	private static volatile UUID uuid;

	public PushUUID(Context context) {
		if (uuid == null) {
			synchronized (PushUUID.class) {
				SharedPreferences prefs = context.getSharedPreferences("uuid.xml", Context.MODE_PRIVATE);
				String uuidStr = prefs.getString("id", null);
				if (uuidStr != null) {
					uuid = UUID.fromString(uuidStr);
				} else {
					TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					String deviceId = null;
					try {
						deviceId = mgr.getDeviceId();
					} catch (SecurityException e) {
						// Device ID is not available; the remaining parts still produce a hash.
					}
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					String serial = Build.SERIAL;
					// Absent parts are joined as the text "null", so a hash is still produced when
					// the device ID is unavailable.
					uuid = UUID.nameUUIDFromBytes((deviceId + serial + androidId).getBytes());
					// Persisted so later process starts read the stored ID instead of recomputing
					// it.
					prefs.edit().putString("id", uuid.toString()).commit();
				}
			}
		}
	}

	/**
	 * Returns null until a PushUUID has been constructed in this process.
	 */
	public static UUID getUuid() {
		return uuid;
	}

}
