/*
 * Sends one click report as a GET to the view's URL_CLICK plus the prepared path and query, with
 * the view's timeouts and device User-Agent. A failure is logged only when mDebug is set.
 */
package com.dorretec.android.view;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class ClickReportTask implements Runnable 
{
	private final String strParam;
	private AdView adView;
	ClickReportTask(AdView adView1, String s)
	{
		adView = adView1;
		strParam = s;
	}

	@Override
	public final void run() {
		try {
			URL url = new URL(adView.URL_CLICK + strParam);

			URLConnection connection = url.openConnection();
			String usrAgent = adView.mdeviceModel + " " + adView.mdeviceVersion + " " + 
											adView.mdeviceOS + " MezzoSDKVer=1.0";
			connection.setRequestProperty("User-Agent", usrAgent);
			connection.setConnectTimeout(adView.mConnectTimeOut);
			connection.setReadTimeout(adView.mReadTimeOut);

			// getInputStream performs the request; the body is closed unread.
			InputStream is = connection.getInputStream();
			is.close();

		} catch (Exception e) {
			if( adView.mDebug ) Log.e("ADSDK", "Failed to SendClickInfoToServer : "+e.toString());
		}
	}

}
