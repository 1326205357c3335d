/*
 * Runs one ad request off the UI thread for the view it was built with. run() tests adView first,
 * so the FloatingADView path runs only when adView is null. Both paths build a query from the
 * view's app and window IDs, user age and gender, and traceGPS's static location fields, then send
 * it with the view's timeouts and a User-Agent made from the device model, version and OS. Results
 * are written into fields of the view that other code reads later; run() itself returns nothing.
 */
package com.dorretec.android.view;

import android.util.Log;

import com.dorretec.android.network.traceGPS;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Fetches the next ad for an AdView or a FloatingADView, whichever it was built for.
 * For an AdView the XML answer is parsed with SampleHandler, which receives adView. A non-200
 * response stops the periodic requests and GPS tracking. Any exception sends an error report and
 * retries after 10 s.
 * For a FloatingADView the JSON answer fills its adverInfoBean and the image is saved for display.
 */
final class AdRequestThread extends Thread 
{
	/**
	 * Set only by the first constructor; its being non-null is what selects the AdView path in
	 * run().
	 */
	private AdView adView;
    /**
     * Set only by the second constructor, which leaves adView null.
     */
    private FloatingADView   view;
	
	AdRequestThread(AdView adView1)
	{
		super();
		adView = adView1;
	}

    AdRequestThread(FloatingADView adview)
    {
        view = adview;
    }
	
	@Override
	public final void run()
	{
		if (adView != null) {
			requestForAdView();
		} else {
			requestForFloatingView();
		}
	}

	private void requestForAdView()
	{
		try {
			String strCetiID = adView.strCetiID;
			String strAppID = adView.strAppID;
			
			// The app ID and window ID are joined with no separator: app "A1" with window "W9"
			// gives "/A1W9?...". Every value goes into the query as it stands.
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

			// A new factory is made on each request, and both features are turned off before
			// newSAXParser, because setFeature only affects parsers created after it.
			SAXParserFactory spf = SAXParserFactory.newInstance();
			
			// 외부 엔티티 처리 금지
			try {
				// Both calls share one try, so if the parser rejects the first feature, the second
				// is never attempted either.
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// 지원하지 않는 파서는 그대로 사용
			}

			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// The handler receives the AdView. Whatever the parse produces is left to
			// SampleHandler, since this method reads nothing back from the reader.
			SampleHandler SampleHandler = new SampleHandler(adView);
			xr.setContentHandler(SampleHandler);

			// openConnection does not contact the server; the request goes out at getResponseCode
			// below, and that is where the connect and read timeouts apply.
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
				connection.setDoOutput(false);

				// Only exactly 200 is parsed. Any other status, including other 2xx codes, goes to
				// the stop branch.
				if (connection.getResponseCode() == 200) {
					InputStream is = connection.getInputStream();
					InputSource sourceis = new InputSource(is);
					// Tells the parser to decode the byte stream as UTF-8.
					sourceis.setEncoding("UTF-8");

					// The finally closes the stream and disconnects even when parse throws. The
					// exception still reaches the outer catch, which schedules the retry.
					try {
						xr.parse(sourceis);
					} finally {
						is.close();
						connection.disconnect();
					}
				}
				else
				{
					// Error 처리
					if (adView.mHandler != null) 
					{
						// This stops the request loop: nothing here posts mRunnable again, so
						// requests resume only when SetRotateTimer, CancelRetryListener or a
						// reattach posts it.
						adView.mHandler.removeCallbacks(adView.mRunnable);
						
						if( adView.mIsGPSUse)
						{
							traceGPS.GpsTraceStop();
						}
					}
				}
				// Placed after the if, so the non-200 branch is disconnected too; after a 200 this
				// is a second disconnect.
				connection.disconnect();
			}
		} catch (Exception e) {
			adView.sendIamgeExceptionlog();
			if( adView.mDebug ) Log.e("ADSDK", "SendRequest() exception : " + e.toString());
			// This overwrites the server's rotation time for the current ad. SetRotateTimer may be
			// called from this worker thread, and mHandler still runs mRunnable on its own thread
			// 10 000 ms later.
			adView.adverInfoBean.rotatetime = "10";
			adView.SetRotateTimer();
		}
	}

    /**
     * Unlike the AdView path, this path never reschedules anything: only a 200 response changes
     * state, and any exception is only logged.
     */
    private void requestForFloatingView()
    {
        try
        {         
	        final String strCeti = view.strCetiID;
	        final String strAppID = view.strAppID;
	        // Same query as the AdView request, except that getDeviceInfo is passed "5" instead of
	        // "1".
	        final String strParam = "/" + strAppID + strCeti + "?" + ShareUtil.getGoogleAdvertiseIDParameter2(view.mContext) + "&os=3"+"&age="+
	                                view.mUserAge+"&gender="+view.mUserGender+ 
	                                "&region="+traceGPS.mUzipcode+"&ratitude="+
	                                traceGPS.m_strlatitude+"&longitude="+
	                                traceGPS.m_strlongitude +
	                                ShareUtil.getDeviceInfo(view.mContext,"5");	                                
            					
            final URL url = new URL(view.URL_TAG+strParam);        	
    		
    		// The try/finally below disconnects uc on every exit: success, the early return on an
    		// empty body, or an exception.
    		HttpURLConnection uc = (HttpURLConnection) url.openConnection();
    		try {
    		
    		String userAgentField = view.mdeviceModel + " " + view.mdeviceVersion + " " + view.mdeviceOS + " MezzoSDKVer=1.0";
    		
    		uc.setRequestProperty("User-Agent", userAgentField);
    		uc.setConnectTimeout(view.mConnectTimeOut);
    		uc.setReadTimeout(view.mReadTimeOut);
    		
    		// This call sends the request. No method is set, so HttpURLConnection's default GET is
    		// used.
    		int res = uc.getResponseCode();
    		
    		InputStream is1;
    		if(res == 200) //success
    		{    	
                is1 = uc.getInputStream();
                StringBuilder sb = new StringBuilder();
                InputStreamReader isr = new InputStreamReader(is1);
                BufferedReader br = new BufferedReader(isr);
                String str = "";
                
                // Each line gets "\n" appended back, so the text ends with a newline, which
                // JSONObject ignores.
                while ((str = br.readLine()) != null)  
                {
                    sb.append(str + "\n");
                }
                br.close();
                
                String strRequestGetData = sb.toString();
                // The body is empty only when the response had no lines. br.close() above has
                // already closed isr and is1, and uc is still disconnected by the outer finally.
                if(strRequestGetData == null || strRequestGetData.length() <= 0)
                	return;
                JSONObject jObject;
                try
                {
             	   // Keys are copied one by one in this order. getString throws at the first
             	   // missing key, so fields read before it are already stored in adverInfoBean and
             	   // later fields keep the previous ad's values.
             	   jObject = new JSONObject(strRequestGetData);
             	   // version is read first, so if it is missing, nothing in the bean changes.
             	   final String strVersion = jObject.getString("version");
             	   final String strRotatetime = jObject.getString("rotatetime");
             	   
             	   view.adverInfoBean.rotatetime = strRotatetime;
             	   
             	   final String strAdsno = jObject.getString("ads_no");
             	   view.adverInfoBean.adsno = strAdsno;
             	   
             	   final String strImgNo = jObject.getString("img_no");
             	   view.adverInfoBean.imgno = strImgNo;
             	   
             	   final String strADType = jObject.getString("ad_type");
             	   view.adverInfoBean.ad_type = strADType;
             	            	   
             	   final String strImgpath;
             	   // Density chooses the image key. For example, mdensity 240 reads img_path,
             	   // while 320, 480 or any unlisted value such as 213 reads big_img_path.
             	   switch(view.mdensity)
                   {
                       case 240: // High  HDPI
                       case 120: // Low LDPI
                       case 160: // Medium  MDPI
                           strImgpath = jObject.getString("img_path");
                           break;
                       case 320: // X-high  XHDPI
                       case 480: // X-High XXHDPI
                       default:
                    	   strImgpath = jObject.getString("big_img_path");
                   }                  
                             	   
             	   view.adverInfoBean.imgpath = strImgpath;
             	   
             	   final String strRandUrl = jObject.getString("randing_url");
             	   view.adverInfoBean.randingurl = strRandUrl;
             	   
             	   final String strClick_action_type = jObject.getString("click_action_type");
             	   view.adverInfoBean.clicktype = strClick_action_type;
             	   
             	   
             	   final String strFileName = jObject.getString("filename");
             	   view.adverInfoBean.filename = strFileName;

             	   final String strEndTime = jObject.getString("end_datetime");
             	   view.adverInfoBean.enddatetime = strEndTime;
             	   
             	   
             	   final String strHouse = jObject.getString("house");
             	   view.adverInfoBean.house = strHouse;
                }
                catch(Exception e)
                {
                }finally{
                	// The finally runs even after a JSON error, so the save uses whatever imgpath
                	// and filename the bean holds. For example, if randing_url is missing, the new
                	// imgpath is saved under the previous ad's filename.
                	if(view.adverInfoBean.imgpath != null && view.adverInfoBean.imgpath.toString().length() > 0)
                  	{
                	   view.ImageFileSave(view.adverInfoBean.imgpath, view.adverInfoBean.filename);
                	}
                }
                
                is1.close();
                isr.close();
                
    		}
    		else 
    		{
    			if(view.mManListener != null)
    			{           
    			}
    		}
    		} finally {
    			uc.disconnect();
    		}
        } 
        catch (Exception e) 
        {
    		// Any failure reaches this catch, including a malformed URL or a connect or read
    		// timeout. The log is written only when mDebug is set.
    		if(view.mDebug)
    		    Log.e("ADSDK", "SendRequest() exception : "+e.toString());
	} 
    }
}
