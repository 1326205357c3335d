/*
 * Full-screen ad view that shows a cached ad image and turns a finger release into a click action.
 * The constructor reads the app's manifest metadata (GPS_USE, DEBUG_MODE) and the ap_ID layout
 * attribute into strAppID, which, with the fixed "flexible" id, forms both the image cache path
 * and the click-report path. doProgressBar hides the progress bar and decodes the cached file into
 * mBaseLayout's background. onInterceptTouchEvent routes every touch to onTouchEvent, which
 * chooses an action from adverInfoBean.clicktype and reports the click on a background thread.
 * Detaching recycles the bitmap; reattaching reloads it.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorretec.android.bean.AdverTiseInfoBean;
import com.dorretec.android.helper.ParcelHelper;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class EndingAdView extends FrameLayout 
{
	/**
	 * Base directory for the cached ad image; stays "" if getCanonicalPath throws, so the image
	 * path then starts at "/mezzo/".
	 */
	private String CANONICAL_PATH = "";				//캐시디렉토리
	private RelativeLayout mBaseLayout = null;
	private Context mContext = null;
	private String strAppID = "";	
	private String strCetiID = "";	
	private boolean mIsGPSUse = false;
	private boolean mDebug = false;
	private boolean isErrorState = false;
	private String mdeviceVersion = "";
	private String mdeviceModel = "";
	private int m_displayWith = 0;
	/**
	 * Supplies the cache file name, click URL, click type and report numbers read by
	 * doProgressBar, onTouchEvent and SendClickInfoToServer.
	 */
	private AdverTiseInfoBean adverInfoBean = new AdverTiseInfoBean();
	private int mdensity =0;
	private final String URL_CLICK = ShareUtil.Domain+"/sdkclk.mezzo";
	private ManAdListener mManListener = null;
	private ProgressBar m_progressBar = null;
	/**
	 * Owned by this view: recycled and nulled on detach, decoded again on reattach.
	 */
	private Bitmap mAdBitmap = null;
	
	public EndingAdView(Context context) 
	{
		super(context);
	}

	public EndingAdView(final Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		mContext = context;
		
		mdensity = context.getResources().getDisplayMetrics().densityDpi;
		
		// The inner layout fills the frame; its background is where the ad image is drawn.
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, Gravity.CENTER);
		mBaseLayout = new RelativeLayout(mContext);
		
		addView(mBaseLayout, params);
		
		System.currentTimeMillis();
		
		network = new NetWork(context);
		
		File file = mContext.getFilesDir();  
		
		try
		{
			CANONICAL_PATH = file.getCanonicalPath();  
			
			final PackageManager pm = mContext.getPackageManager();
			
			ApplicationInfo appInfo;
			
			// GET_META_DATA is required, or metaData would not hold the manifest entries read
			// below.
			appInfo = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
			
			if(appInfo == null)
				return;
			
			strCetiID = "flexible";

			// A missing GPS_USE entry makes toString throw; the outer catch absorbs it, so the
			// attribute and display reads below are skipped and strAppID stays "".
			if(appInfo.metaData.get("GPS_USE").toString().equalsIgnoreCase("1"))
				mIsGPSUse = true;

			Object objDebug = appInfo.metaData.get("DEBUG_MODE"); 
			
			if(objDebug != null)
			{
				// Unlike GPS_USE, this match is case-sensitive.
				if(objDebug.toString().toString().equals("1"))
					mDebug = true;
			}
				
			if(mIsGPSUse)
				traceGPS.GetDeviceLocation(mContext, mDebug);
							
			if(strCetiID.length() > 0)
			{
				parcel = new ParcelHelper("", mContext);
				if(attrs != null)
				{
					// ParcelHelper resolves the styleable array and attribute index by name at run
					// time; note the attribute here is ap_ID, not app_ID.
					final int[] MyAdView = parcel.getStyleableArray("com_dorretec_android_view_EndingAdView");
					TypedArray appattr= getContext().obtainStyledAttributes(attrs, MyAdView, 0, 0);
					strAppID = appattr.getString(parcel.getStyleableId("com_dorretec_android_view_EndingAdView", "ap_ID"));
					appattr.recycle();

			        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			       
					m_displayWith = display.getWidth();
			        display.getHeight();
			        
			        mdeviceVersion = android.os.Build.VERSION.RELEASE;
			        mdeviceModel = android.os.Build.MODEL;
			        
			        String sAndroidVersion = android.os.Build.VERSION.RELEASE;
					// Keeps major.minor only, e.g. "4.4.2" becomes "4.4".
					if(sAndroidVersion.length() > 3)
						sAndroidVersion = sAndroidVersion.substring(0,3);
					
					String suffixStr="";
					
					// Widths 240 and 480 map to "_0" and "_2"; 320 and every other width map to
					// "_1", so a 720-pixel screen with version "4.4" builds "A4.4_1".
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
				}
			}				
			
		}catch(Exception e){}
	}

	@Override
	protected void onDetachedFromWindow() {
		// The background is cleared before recycle so it cannot draw a recycled bitmap;
		// mAdReleased is set only when a bitmap existed, so only then does reattaching reload.
		if(mAdBitmap != null)
		{
			mBaseLayout.setBackgroundDrawable(null);
			mAdBitmap.recycle();
			mAdBitmap = null;
			mAdReleased = true;
		}
		super.onDetachedFromWindow();
	}

	private boolean mAdReleased = false;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(mAdReleased)
		{
			mAdReleased = false;
			doProgressBar.run();
		}
	}
	
	public void setManAdListner(ManAdListener mal)
	{
		// A null listener is ignored and the previous one kept.
		if(mal != null)
			mManListener = mal;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) 
	{
		// Returning true steals every event from child views and sends it to onTouchEvent.
		return true; 
	}

	/**
	 * Bound to the thread that builds the view, normally the main thread when inflated.
	 */
	private final Handler progHandler = new Handler();

	Runnable doProgressBar = new Runnable() 
	{
		@Override
		public void run()
		{
				progHandler.post(new Runnable()
				{
					@Override
					public void run() 
					{
						if(m_progressBar != null)
							m_progressBar.setVisibility(View.GONE);
					}
				});
				
				StringBuilder sbFilePath = new StringBuilder();
				
				String cache_filename = adverInfoBean.pars_filename.trim();
				
				sbFilePath.append(CANONICAL_PATH).append("/mezzo/").append(strAppID).append("ending/image").append("/").append(cache_filename);
				
				try {
					FileInputStream fis = new FileInputStream(sbFilePath.toString());
					try {
						mAdBitmap  = BitmapFactory.decodeStream(fis);
						if(mAdBitmap != null)
						{
							Drawable dw = new BitmapDrawable(mAdBitmap);
							mBaseLayout.setBackgroundDrawable(dw);
						}
					} finally {
						// The stream is closed even when decoding throws.
						fis.close();
					}
				} catch (Exception e) {
				}
		}
	};
		
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean blnRet = true;
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Consuming the press makes the matching release arrive here.
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// Without a connection or with an empty click URL the release is still consumed
				// but does nothing.
				if(network.IsNetWorkConnected())
				{
					String strClickURL = adverInfoBean.clickurl; 
					if(strClickURL.length() > 0)
					{
						playSoundEffect(SoundEffectConstants.CLICK);
												
						// Types "1", "3" and "5" report the click first, then play media, open the
						// URL or open the dialer; any other type opens an alternate URL from
						// ShareUtil.getClickRandURL without sending a report here.
						if(adverInfoBean.clicktype.equalsIgnoreCase("1")) // 단말 내 동영상 재생
						{
							SendClickInfoToServer();
							
							Intent intent = new Intent(mContext, MultimediaView.class);
							intent.putExtra("mediaURL", strClickURL);
							mContext.startActivity(intent);
						}
						else if(adverInfoBean.clicktype.equalsIgnoreCase("3"))	
						{
							SendClickInfoToServer();
							
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strClickURL));
							mContext.startActivity(i);
						}
						else if(adverInfoBean.clicktype.equalsIgnoreCase("5"))
						{
							SendClickInfoToServer();
							
							Intent intent= new Intent(Intent.ACTION_DIAL,  Uri.parse(strClickURL)); 
							mContext.startActivity(intent);
						}
						else  // 대안클릭
						{	
							String strWindowsID = strCetiID;
							String strAppID	= this.strAppID;	
							String altClickURL = ShareUtil.getClickRandURL(mContext, strAppID, strWindowsID, adverInfoBean, "3");
							
							if(altClickURL != null && altClickURL.length() > 0)
							{
								Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(altClickURL));
								mContext.startActivity(intent);
							}	
						}
					}
				}

				break;
			}
			default:
				blnRet = super.onTouchEvent(event);
				break;
		}
		
		return blnRet;
	}
	
	/**
	 * Milliseconds, applied to the report request only.
	 */
	private int mConnectTimeOut = 4000;
	private int mReadTimeOut = 3000;
	
	private void SendClickInfoToServer() 
	{
		if(adverInfoBean != null)
		{
			String strWindowsID = strCetiID;
			String strAppID	= this.strAppID;	
			// App id "abc" gives "/abcflexible?cmp_no=...&ads_no=...&img_no=...&house=..."
			// followed by the ad-id and device parameters.
			String param = "/"+strAppID+strWindowsID+"?cmp_no="+adverInfoBean.cmpno+"&ads_no="+adverInfoBean.adsno+
			"&img_no="+adverInfoBean.imgno+"&house="+adverInfoBean.house+ShareUtil.getGoogleAdvertiseIDParameter(mContext)+ShareUtil.getDeviceInfo(mContext,"3");
			
			final String mReqURL = URL_CLICK+param;
			
			if(network.IsNetWorkConnected())
			{
				// Runs off the UI thread so the click action is not held up; errors are dropped.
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
							
							// Opening the stream sends the request; the body is closed unread.
							InputStream httpin = conn.getInputStream(); 
							httpin.close();
							
						} catch (Exception e) { 
						} 
					}
				}); 
		        
				clicktd.start(); 												
			}
		}
	}

	private final String mdeviceOS = "Android OS";
	private ParcelHelper parcel = null;
	private NetWork network = null;	
}
