package com.valrelor.beat.helpers.googlenow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Requests a Google Now auth code whenever it is triggered.
 */
public class NowAuthDailyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Hands off to the service, which does the blocking auth work on its own worker thread.
		context.startService(GoogleNowServiceIntent.getAuthCodeIntent(context));
	}
}
