/*
 * Ad view that reads the same manifest metadata as EndingAdView plus an app_ID layout attribute,
 * and implements View.OnTouchListener so a finger release becomes a click action. onTouch chooses
 * by mclickActionType, reporting the click through SendClickInfoToServer on a background thread
 * before play, open or dial actions. The click fields start empty and mclickActionType starts at
 * "0", so with those values a release takes the alternate-click branch. The listener and user
 * targeting setters accept values and discard them.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.dorretec.android.helper.ParcelHelper;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FlexibleAdView extends FrameLayout implements View.OnTouchListener
{
	/**
	 * Click report endpoint; SendClickInfoToServer appends the app path and query string.
	 */
	private final String URL_CLICK = ShareUtil.Domain+"/sdkclk.mezzo";
	private String strAppID = "";	
	private String strCetiID = "";
	
	private String m_cmpNo = "";
	private String m_adsNo = "";
	private String m_imgNo = "";
	private int m_displayWith = 0;
		
	/**
	 * "0" matches none of "1", "3" or "5", so onTouch uses the alternate URL.
	 */
	private String mclickActionType = "0";
	private String mclickURL = "";
	private String mhouse = "";
	
	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private final String mdeviceOS = "Android OS";
	
	private ParcelHelper parcel = null;
	private boolean mIsGPSUse = false;
	private boolean mDebug = false;
	private int mConnectTimeOut = 4000;
	private int mReadTimeOut = 3000;
	private Context mContext = null;
	private NetWork network = null;
	
	public FlexibleAdView(final Context context) 
	{
		super(context);
	}

	public FlexibleAdView(final Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		mContext = context;
		network = new NetWork(context);
		
		try
		{
			ApplicationInfo appInfo;
			
			final PackageManager pm = context.getPackageManager();
			
			// GET_META_DATA makes metaData carry the manifest entries read below.
			appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			
			if(appInfo == null)
				return;
			
			appInfo.metaData.get("MEZZO_WINDOW_ID");
			strCetiID = "flexible";
			
			// If GPS_USE is absent, toString throws and the catch ends setup, leaving strAppID and
			// the device fields at their defaults.
			if(appInfo.metaData.get("GPS_USE").toString().equalsIgnoreCase("1"))
				mIsGPSUse = true;
			

			Object objDebug = appInfo.metaData.get("DEBUG_MODE"); 
			
			if(objDebug != null)
			{
				if(objDebug.toString().toString().equals("1"))
					mDebug = true;
			}
				
				
			if(mIsGPSUse)
				traceGPS.GetDeviceLocation(context, mDebug);
			
	        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	       
			m_displayWith = display.getWidth();
	        display.getHeight();
	        
	        mdeviceVersion = android.os.Build.VERSION.RELEASE;
	        mdeviceModel = android.os.Build.MODEL;
	        
	        String sAndroidVersion = android.os.Build.VERSION.RELEASE;
			// Keeps major.minor, e.g. "5.1.1" becomes "5.1".
			if(sAndroidVersion.length() > 3)
				sAndroidVersion = sAndroidVersion.substring(0,3);
			
			String suffixStr="";
			
			// 240 gives "_0", 480 gives "_2", 320 and any other width give "_1".
			if(m_displayWith == 240)
				suffixStr = "_0";
			else if(m_displayWith == 320)
				suffixStr = "_1";
			else if(m_displayWith == 480)
				suffixStr = "_2";
			else
				suffixStr = "_1";
			
			StringBuilder tmpReferer = new StringBuilder();
			tmpReferer.append("A").append(sAndroidVersion).append(suffixStr);
							
			if(strCetiID.length() > 0)
			{
				parcel = new ParcelHelper("", context);
				if(attrs != null)
				{
					final int[] MyAdView = parcel.getStyleableArray("com_dorretec_android_view_FlexibleAdView");
					
					TypedArray appattr= getContext().obtainStyledAttributes(attrs, MyAdView, 0, 0);
					
					// Attribute name is app_ID here, whereas EndingAdView reads ap_ID.
					strAppID = appattr.getString(parcel.getStyleableId("com_dorretec_android_view_FlexibleAdView", "app_ID"));

					appattr.recycle();
					
				}
			}	
		}catch(Exception e){}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
	}

	/**
	 * The listener is not stored.
	 */
	public void setManAdListner(ManAdListener mal)
	{
	
	}
	
	public void setUserAge(String mUserAge) 
	{
		
	}
	
	public void setUserGender(String mUserGender) 
	{
		
	}	
	
	/**
	 * Same URL layout as EndingAdView, built from the m_ fields and mhouse instead of a bean; with
	 * the initial values the numbers are empty, e.g. "/abcflexible?cmp_no=&ads_no=...".
	 */
	private void SendClickInfoToServer()
	{
		String strWindowsID = strCetiID;
		String strAppID	= this.strAppID;	
		String param = "/"+strAppID+strWindowsID+"?cmp_no="+m_cmpNo+"&ads_no="+m_adsNo+
		"&img_no="+m_imgNo+"&house="+mhouse+ShareUtil.getGoogleAdvertiseIDParameter(mContext)+ShareUtil.getDeviceInfo(mContext,"3");
		
		final String mReqURL = URL_CLICK+param;
		
		if(network.IsNetWorkConnected())
		{
			// Fire-and-forget request off the calling thread; failures are swallowed.
			Thread clicktd = new Thread(new Runnable() 
			{
				public void run() 
				{
					try { 
						
						URL url = new URL(mReqURL); 
						URLConnection conn = url.openConnection();
						
						String userAgnet = mdeviceModel+" "+mdeviceVersion+" "+mdeviceOS+" MezzoSDKVer=1.0";
						conn.setRequestProperty("User-Agent", userAgnet);
						
						conn.setConnectTimeout(mConnectTimeOut);
						conn.setReadTimeout(mReadTimeOut);
						
						InputStream httpin = conn.getInputStream(); 
						httpin.close();
						
						
					} catch (Exception e) { 
					} 
				}
			}); 
	        
			clicktd.start(); 
		}
}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// True consumes the event; only the alternate branch and unlisted actions set it false.
		boolean blnRet = true;
		
		switch(event.getAction())
		{
			case MotionEvent.ACTION_UP:
			{
				// Types "1", "3" and "5" send the report before starting the media activity, the
				// ACTION_VIEW intent or the dialer.
				if(mclickActionType.equalsIgnoreCase("1")) // 단말 내 동영상 재생
				{
					SendClickInfoToServer();
					
					Intent intent = new Intent(mContext, MultimediaView.class);
					intent.putExtra("mediaURL", mclickURL);
					mContext.startActivity(intent);
				}
				else if(mclickActionType.equalsIgnoreCase("3")) 
				{
					SendClickInfoToServer();
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mclickURL));
					mContext.startActivity(i);
				}
				else if(mclickActionType.equalsIgnoreCase("5"))
				{
					SendClickInfoToServer();
					Intent intent= new Intent(Intent.ACTION_DIAL,  Uri.parse(mclickURL)); 
					mContext.startActivity(intent);
				}
				else  // 대안클릭
				{
					String strWindowsID = strCetiID;
					String strAppID	= this.strAppID;	
					// Takes the individual ad fields rather than a bean; when no URL comes back
					// the release is returned as not consumed.
					String altClickURL = ShareUtil.getClickRandURL2(mContext,strAppID,strWindowsID, m_adsNo, m_imgNo,mhouse,"3");
					
					if(altClickURL != null && altClickURL.length() > 0)
					{
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(altClickURL));
						mContext.startActivity(intent);
					}
					else
						blnRet = false;
				}
				break;
			}
		
			// ACTION_DOWN is consumed so that the release arrives. Every other action returns
			// false, so the view's own onTouchEvent still receives it.
			case MotionEvent.ACTION_DOWN:
				break;
			default:
				blnRet = false;
				break;
		}
		
		return blnRet;
	}
}
