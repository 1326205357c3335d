/*
 * Holds a global isANRMode flag, false by default; the constructor stores nothing.
 */
package com.evtato.dawin;

import android.content.Context;

public class DawinConfig {

	public static boolean		isANRMode				= false;
	
	public	DawinConfig(Context ctx) {}
}
