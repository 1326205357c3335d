/*
 * Builds the query strings an ad client sends to its server: an advertising-ID parameter, a block
 * of device details, and full click URLs that join both with ad numbers and a random value. Device
 * details (carrier, network type, language, OS version, maker, model, screen size) are read into
 * static fields on first use and reused by later calls, while density is re-read on every call.
 * The advertising ID is read from shared preferences, while a background thread fetches a fresh
 * one from Google Play services and saves it. A newly fetched ID therefore only appears in URLs
 * built after that save has finished.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorretec.android.bean.AdverTiseInfoBean;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

public final class ShareUtil {
	
	/**
	 * Sent as the m_sv parameter by both device-info builders.
	 */
	private static String  SDK_VERSION = "v1.0";
	/**
	 * Base of every click URL; it is public and mutable, so each click URL uses whatever value it
	 * holds when the URL is built.
	 */
	public static String	Domain= "http://adserver.example";
	
	/**
	 * Shared across threads and returned as-is, so it stays empty until an ad_id value has been
	 * saved to preferences and read back.
	 */
	public static String advertise_ID ="";
	
	/**
	 * An empty string here means "not read yet": each of these fields is filled by the first call
	 * that finds it empty and is then kept for the life of the process.
	 */
	private static String m_telecom="";
	private static String m_netwrok="";
	private static String m_language="";
	private static String m_osversion="";
	private static String m_maker="";
	private static String m_model="";
	private static String m_disp="";
	/**
	 * Unlike the string fields, this is overwritten on every device-info call.
	 */
	private static int	  mdensity   = 0;
	
	/**
	 * Replaced with a new instance on each getgoogleAdvertiseID call.
	 */
	public static MezzoPreferences preference = null;

	public ShareUtil(){
		
	}
	
	/**
	 * Returns the ID already known at call time and never waits for the background fetch, so the
	 * first call on a fresh install can return an empty string.
	 */
	private static String getgoogleAdvertiseID(final Context ctx ){

		preference = new MezzoPreferences( ctx );
		if( preference!=null ){

			// The contains check keeps an earlier in-memory value when preferences have no ad_id
			// yet.
			if( preference.settingActivity!=null && preference.settingActivity.contains("ad_id") ){
				advertise_ID = preference.settingActivity.getString("ad_id", "");
				
			}
			

			// The fetch thread is started only when Play services reports SUCCESS; otherwise the
			// cached value is all the caller gets.
			int isGoogleAIDAviliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			if (isGoogleAIDAviliable == ConnectionResult.SUCCESS) {
				// getAdvertisingIdInfo blocks, so it runs on its own thread rather than the
				// caller's.
				Thread thread = new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	
		    			try {
		    				AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
		    				if( idInfo!=null ){
		    					String temp = "";
		    					temp = (idInfo.getId());
		    					
		    					// The fetched id is only stored; it is picked up on the next call
		    					if( preference!=null && preference.settingActivity!=null ){
		    						final SharedPreferences.Editor editor = preference.settingActivity.edit();
		    						if(editor != null){
		    							editor.putString("ad_id", temp );
		    							// commit writes synchronously, which is acceptable here
		    							// because this is the worker thread.
		    							editor.commit();
		    						}
		    					}
		    				}
		    			} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
		    				
		    			}
		    			
		            }
		    
				});
		
				thread.start();
			}
		}else{
			int isGoogleAIDAviliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			if (isGoogleAIDAviliable == ConnectionResult.SUCCESS) {
				Thread thread = new Thread(new Runnable() {
		            @Override
		            public void run() {
		            	
		    			try {
		    				AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
		    	
		    				if( idInfo!=null ){
		    					advertise_ID = idInfo.getId();
		    				}
		    			} catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
		    				
		    			}
		    			
		            }
		    
				});
		
				thread.start();
			}
		}
		// This is the value read before the thread was started, not the one the thread fetches.
		return advertise_ID;
	}
	
	/**
	 * Starts with "&" so it can follow existing parameters, as in the click URLs after house.
	 */
	public static String getGoogleAdvertiseIDParameter( Context ctx ) {
		String ret = "&m_id=";
		ret = ret+ getgoogleAdvertiseID(ctx);
		return ret; 
	}
	
	/**
	 * Has no leading "&", for use as the first parameter of a query string.
	 */
	public static String getGoogleAdvertiseIDParameter2( Context ctx ){
		String ret = "m_id=";
		ret = ret + getgoogleAdvertiseID(ctx);
		return ret;
	}

	/**
	 * Fills the empty cached fields, then joins them in a fixed order; adType is appended last as
	 * m_at.
	 */
	public static String getDeviceInfo( final Context ctx, String adType ) {
		String dinfo = "";
		String temp = "";
		
		mdensity = ctx.getResources().getDisplayMetrics().densityDpi;
		
		if( m_telecom == null || m_telecom.length() <= 0 ) {
			TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if( manager != null ) {
				temp = manager.getNetworkOperatorName();
				if( temp != null ) {
					// An empty operator name leaves m_telecom empty, so it is looked up again on
					// the next call. For example, "Sample Telecom" is stored as "SAMPLETELECOM".
					if( temp.length() > 0 )
						m_telecom = temp.replaceAll(" ", "").toUpperCase();
				}
			}
		}
		
		if( m_netwrok == null || m_netwrok.length() <= 0 ) {			
			ConnectivityManager cmanager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if( cmanager != null ) {
				NetworkInfo mobile = cmanager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo wimax = cmanager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
				
				// Checked in priority order: with both Wi-Fi and mobile connected, the result is
				// "1". The value is kept after the first call, so later connectivity changes are
				// not reflected.
				if( wifi != null && wifi.isConnectedOrConnecting() ) {
					m_netwrok = "1";
				}
				else if( mobile != null && mobile.isConnectedOrConnecting() ){
					m_netwrok = "2";
				}
				else if( wimax != null && wimax.isConnectedOrConnecting() ) {
					m_netwrok = "3";
				}
				else {
					// "4" when none of the three types is connected or connecting.
					m_netwrok = "4";
				}
			}
		}
		
		if( m_language == null || m_language.length() <= 0 ) {		
			// Stores only the language code, for example "en", without the country.
			Locale sloc = ctx.getResources().getConfiguration().locale;
			m_language = sloc.getLanguage();
		}
		
		if( m_osversion == null || m_osversion.length() <= 0 ) {
			temp =  Build.VERSION.RELEASE;
			m_osversion = temp;
		}

		// Spaces are removed. Example: "Model X 1" becomes "ModelX1".
		if( m_maker == null || m_maker.length() <= 0 ) {
			temp = Build.MANUFACTURER;
			m_maker = temp.replaceAll(" ", "");
		}

		if( m_model == null || m_model.length() <= 0 ) {
			temp = Build.MODEL;
			m_model = temp.replaceAll(" ", "");
		}
		
		if( m_disp == null || m_disp.length() <= 0 ) {
			// If no display is returned, m_disp stays empty and the size parameters are left out
			// of the string.
			Display disp = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if( disp != null ) {
				int m_width = disp.getWidth();
				int m_height = disp.getHeight();
				
				// Already carries its own "&" separators, which is why it is appended without a
				// key below.
				m_disp = "&m_w="+Integer.toString( m_width )+"&m_h="+Integer.toString( m_height );
			}
		}
		
		// Carrier, language, version, maker and model are URI-encoded; the network value is one of
		// "1" to "4" and is appended as-is.
		dinfo = "&m_mc="+Uri.encode(m_telecom);
		dinfo =dinfo+ "&m_nt="+m_netwrok;
		dinfo = dinfo+  "&m_lang="+Uri.encode(m_language);
		dinfo = dinfo+ "&m_ver="+Uri.encode(m_osversion);
		dinfo = dinfo+ "&m_maker="+Uri.encode(m_maker);
		dinfo = dinfo+ "&m_model="+Uri.encode(m_model);
		dinfo = dinfo+ m_disp;
		dinfo = dinfo+ "&m_d="+mdensity;
		dinfo = dinfo+ "&m_sv="+SDK_VERSION;
		dinfo = dinfo+ "&m_at="+adType;
		return dinfo;
	}
	
	/**
	 * Same fields and order as getDeviceInfo but without m_at; the click URL builders append m_at
	 * themselves.
	 */
	private static String getDeviceInfo2( final Context ctx  ) {
		String dinfo = "";
		String temp = "";
		
		mdensity = ctx.getResources().getDisplayMetrics().densityDpi;
		
		if( m_telecom == null || m_telecom.length() <= 0 ) {
			TelephonyManager manager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			if( manager != null ) {
				temp = manager.getNetworkOperatorName();
				if( temp != null ) {
					if( temp.length() > 0 )
						m_telecom = temp.replaceAll(" ", "").toUpperCase();
				}
			}
		}
		
		if( m_netwrok == null || m_netwrok.length() <= 0 ) {			
			ConnectivityManager cmanager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if( cmanager != null ) {
				NetworkInfo mobile = cmanager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifi = cmanager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo wimax = cmanager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
				
				if( wifi != null && wifi.isConnectedOrConnecting() ) {
					m_netwrok = "1";
				}
				else if( mobile != null && mobile.isConnectedOrConnecting() ){
					m_netwrok = "2";
				}
				else if( wimax != null && wimax.isConnectedOrConnecting() ) {
					m_netwrok = "3";
				}
				else {
					m_netwrok = "4";
				}
			}
		}
		
		if( m_language == null || m_language.length() <= 0 ) {		
			Locale sloc = ctx.getResources().getConfiguration().locale;
			m_language = sloc.getLanguage();
		}
		
		if( m_osversion == null || m_osversion.length() <= 0 ) {
			temp =  Build.VERSION.RELEASE;
			m_osversion = temp;
		}

		if( m_maker == null || m_maker.length() <= 0 ) {
			temp = Build.MANUFACTURER;
			m_maker = temp.replaceAll(" ", "");
		}

		if( m_model == null || m_model.length() <= 0 ) {
			temp = Build.MODEL;
			m_model = temp.replaceAll(" ", "");
		}
		
		if( m_disp == null || m_disp.length() <= 0 ) {
			Display disp = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if( disp != null ) {
				int m_width = disp.getWidth();
				int m_height = disp.getHeight();
				
				m_disp = "&m_w="+Integer.toString( m_width )+"&m_h="+Integer.toString( m_height );
			}
		}
		
		dinfo = "&m_mc="+Uri.encode(m_telecom);
		dinfo =dinfo+ "&m_nt="+m_netwrok;
		dinfo = dinfo+  "&m_lang="+Uri.encode(m_language);
		dinfo = dinfo+ "&m_ver="+Uri.encode(m_osversion);
		dinfo = dinfo+ "&m_maker="+Uri.encode(m_maker);
		dinfo = dinfo+ "&m_model="+Uri.encode(m_model);
		dinfo = dinfo+ m_disp;
		dinfo = dinfo+ "&m_d="+mdensity;
		dinfo = dinfo+ "&m_sv="+SDK_VERSION;
		
		return dinfo;
	}
 
	/**
	 * Returns an empty string when adverInfoBean is null. appID and wndID are concatenated with no
	 * separator, so "A1" and "W2" give the path "/click.mezzo/A1W2?".
	 */
	public static String getClickRandURL( Context mContext, String appID, String wndID, AdverTiseInfoBean adverInfoBean, String adType ) {
		String url = "";
		
		if( adverInfoBean!=null ){
			url = Domain + "/click.mezzo/"+appID+wndID+"?";
			url = url+ "ads_no="+adverInfoBean.adsno+"&";
			url = url+ "img_no="+adverInfoBean.imgno+"&";
			url = url+ "house="+adverInfoBean.house;
			// Starts with "&m_id=", so it joins directly after the house value.
			url = url+ getGoogleAdvertiseIDParameter(mContext);	
			url = url+ getDeviceInfo2(mContext);
			url = url+ "&m_at="+adType;
			url = url+ getRandParam();
			
		}
	
		return url;
	}
	
	/**
	 * Same URL as getClickRandURL, but built from separate values with no null check, so a null
	 * argument appears as "null" in the URL.
	 */
	public static String getClickRandURL2( Context mContext, String appID, String wndID, String adsno, String imgno,String house, String adType ) {
		String url = "";
	
			url = Domain + "/click.mezzo/"+appID+wndID+"?";
			url = url+ "ads_no="+adsno+"&";
			url = url+ "img_no="+imgno+"&";
			url = url+ "house="+house;
			url = url+ getGoogleAdvertiseIDParameter(mContext);
			url = url+ getDeviceInfo2(mContext);
			url = url+ "&m_at="+adType;
			url = url+ getRandParam();
		return url;
	}
	
	/**
	 * nextInt covers the whole int range, so the value may be negative; the round trip through
	 * double is exact because every int fits in a double. It makes two URLs built for the same ad
	 * differ.
	 */
	private static String getRandParam(){
		Random rd = new Random();
		double date = rd.nextInt();
		return "&na="+Integer.toString((int) date);
	}
	
}
