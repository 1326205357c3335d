package com.dorretec.android.view;

import android.util.Log;

import com.dorretec.android.network.traceGPS;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fetches the next ad and parses the XML with SampleHandler, which receives adView. A non-200
 * response stops the periodic requests and GPS tracking. Any exception sends an error report and
 * retries after 10 s.
 */
final class AdRequestThread extends Thread 
{
	private AdView adView;
	
	AdRequestThread(AdView adView1)
	{
		super();
		adView = adView1;
	}
	
	@Override
	public final void run()
	{
		try {
			String strCetiID = adView.strCetiID;
			String strAppID = adView.strAppID;
			
			// Values are joined as given, without URL encoding; region and coordinates are
			// whatever traceGPS holds now.
			String strParam = "/" + strAppID + strCetiID
			+ "?" + ShareUtil.getGoogleAdvertiseIDParameter2(adView.mContext)
			+ "&os=3"
			+ "&age=" + adView.mUserAge		// 사용자 선택 옵션
			+ "&gender=" + adView.mUserGender // 사용자 선택 옵션
			+ "&region=" + traceGPS.mUzipcode														// 우편번호
			+ "&ratitude=" + traceGPS.m_strlatitude
			+ "&longitude=" + traceGPS.m_strlongitude
			+ ShareUtil.getDeviceInfo(adView.mContext, "1");

			URL url = new URL(adView.URL_TAG + strParam);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			// 외부 엔티티 처리 금지
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 지원하지 않는 파서는 그대로 사용
			}

			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			SampleHandler SampleHandler = new SampleHandler(adView);
			xr.setContentHandler(SampleHandler);

			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();

			if (connection != null) {
				String usrAgent = adView.mdeviceModel + " " + adView.mdeviceVersion + " " + 
													adView.mdeviceOS + " MezzoSDKVer=1.0";
				connection.setRequestProperty("User-Agent", usrAgent);
				connection.setConnectTimeout(adView.mConnectTimeOut);
				connection.setReadTimeout(adView.mReadTimeOut);
				connection.setRequestMethod("GET");

				connection.setDoInput(true);
				connection.setDoOutput(true);

				// Only a 200 response is parsed; any other code ends the request chain until
				// something reschedules it.
				if (connection.getResponseCode() == 200) {
					InputStream is = connection.getInputStream();
					InputSource sourceis = new InputSource(is);
					// The body is decoded as UTF-8 whatever charset the response header names.
					sourceis.setEncoding("UTF-8");

					xr.parse(sourceis);
				}
				else
				{
					// Error 처리
					if (adView.mHandler != null) 
					{
						adView.mHandler.removeCallbacks(adView.mRunnable);
						
						if( adView.mIsGPSUse)
						{
							traceGPS.GpsTraceStop();
						}
					}
				}
				connection.disconnect();
			}
		} catch (Exception e) {
			adView.sendIamgeExceptionlog();
			if( adView.mDebug ) Log.e("ADSDK", "SendRequest() exception : " + e.toString());
			adView.adverInfoBean.rotatetime = "10";
			adView.SetRotateTimer();
		}

	}
}
