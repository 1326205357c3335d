/*
 * Negative-button handler for the type 4 text-ad dialog. It removes any pending mRunnable and
 * posts it again to run 100 ms later, so a new ad is requested soon after the dialog is cancelled.
 */
package com.dorretec.android.view;

import android.content.DialogInterface;

final class CancelRetryListener implements DialogInterface.OnClickListener {
	
	
	private AdView adView;
	CancelRetryListener(AdView adView1) {
		adView = adView1;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i) {
		if (adView.mHandler != null) {
			adView.mHandler.removeCallbacks(adView.mRunnable);
			adView.mHandler.postDelayed(adView.mRunnable, 100L);
		}
		dialog.cancel();
	}

}
