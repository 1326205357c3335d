/*
 * Positive-button handler for the text-ad dialog: opens the stored URL with ACTION_VIEW through
 * the AdView's context, then dismisses the dialog. It does not restart the rotation timer.
 */
package com.dorretec.android.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OpenAdLinkListener implements DialogInterface.OnClickListener
{
	private final String adURL;
	private final AdView adView;

	OpenAdLinkListener(AdView dactivateview, String s)
	{
		adView = dactivateview;
		adURL = s;
	}

	@Override
	public final void onClick(DialogInterface dialog, int i)
	{

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adURL));
		adView.mContext.startActivity(intent);
		dialog.dismiss();
	}
}
