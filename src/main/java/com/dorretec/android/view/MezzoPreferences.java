/*
 * Opens a private shared preferences file when constructed and keeps its handle in a field.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.SharedPreferences;

public class MezzoPreferences {
	SharedPreferences settingActivity = null;
	public MezzoPreferences(Context ct){
		settingActivity = ct.getSharedPreferences("Mezzo_Preference",Context.MODE_PRIVATE);
	}

}
