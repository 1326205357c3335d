/*
 * A FrameLayout banner that reads its window ID and its GPS and debug switches from the
 * application's meta-data, and its app ID, stretch mode and placement from XML attributes.
 * mRunnable runs one step of the request loop on mHandler by starting an AdRequestThread, and
 * SetRotateTimer posts the next step after the ad's rotatetime. updateResults shows the current ad
 * through rotationImage, which picks a dialog (type 4), a web view (type 6) or an image shown on
 * two SDKView faces that flip in two halves driven by mAnimlistener and mRunable. adverInfoBean is
 * written by worker threads and read on the UI thread by display, touch and timer code. Display,
 * click and error reports each go out on their own short-lived thread.
 */
package com.dorretec.android.view;

import com.dorretec.android.helper.DisplayUtil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorretec.android.bean.AdverTiseInfoBean;
import com.dorretec.android.helper.ParcelHelper;
import com.dorretec.android.network.NetWork;
import com.dorretec.android.network.traceGPS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class AdView extends FrameLayout 
{
	Context						mContext						= null;
	
	/**
	 * Both start empty and are joined without a separator at the start of every request path.
	 * strCetiID comes from meta-data, strAppID from the applicationID attribute.
	 */
	String strAppID = "";
	String strCetiID = "";
	private ParcelHelper		parcel							= null;
	/**
	 * 1 aligns the ad left, 2 aligns it right, and 0 or any other value centers it (see
	 * setBaseLayoutParm).
	 */
	private int 				mLocationType					= 0;
	
	/**
	 * Sent as the age and gender query values. Both stay empty until setUserAage or setUserGender
	 * is called, and take effect from the next request.
	 */
	String		mUserAge 						= "";
	String		mUserGender 					= "";
	
	private int m_displayWith = 0;
	private int m_displayHeight = 0;
	private String m_strDeviceID=null;
	/**
	 * True only when meta-data GPS_USE is "1". When set, detaching, going offline or a failed
	 * request also stops traceGPS tracking.
	 */
	boolean mIsGPSUse = false;
	/**
	 * In milliseconds. SetRotateTimer overwrites it from adverInfoBean.rotatetime, and the offline
	 * branch of mRunnable waits this long before trying again.
	 */
	private int mRotationTime = 10 * 1000;			// 광고 rotate 시간
	/**
	 * mRunnable sends a request only while this is true; the constructor sets it to true.
	 */
	private boolean	mfinNetWork = true;
	private int		nTestIdx = 0;
	
	/**
	 * Request paths are appended to these bases: URL_TAG for ad requests, URL_RETURN for display
	 * reports, URL_CLICK for click reports, URL_EXCEPTION for error reports.
	 */
	final String URL_TAG						= ShareUtil.Domain + "/mansdk.mezzo";
	final String URL_RETURN						= ShareUtil.Domain + "/sdkreturn.mezzo";
	final String URL_CLICK						= ShareUtil.Domain + "/sdkclk.mezzo";
	private final String URL_EXCEPTION			= ShareUtil.Domain + "/excep.mezzo";
	
	Handler SendMsghandler=new Handler();
	
	
	
	// 이미지 관련
	String CANONICAL_PATH = "";
	
	private int					nFileIdx		= 0;

	/**
	 * The Handler binds to the looper of the thread that builds the view, so mRunnable and the
	 * rotation timer run there even when posted from worker threads.
	 */
	Handler mHandler = new Handler();
	/**
	 * Stays null unless the two-argument constructor finds a window ID and attrs is non-null.
	 */
	Runnable mRunnable = null;

	/**
	 * Written by request threads and read on the UI thread by rotationImage, the touch handlers
	 * and SetRotateTimer, with no synchronization between them.
	 */
	AdverTiseInfoBean adverInfoBean = new AdverTiseInfoBean();
	/**
	 * Null when the view is built with the one-argument constructor.
	 */
	private NetWork network = null;
	
	private ImageSwitcher   m_imageSwitcher = null;
	/**
	 * True only when meta-data DEBUG_MODE is "1"; every Log.e call in this class checks it first.
	 */
	boolean mDebug = false;
	
	/**
	 * Connect and read timeouts in milliseconds, used by AdRequestThread, both report tasks and
	 * sendIamgeExceptionlog.
	 */
	int mConnectTimeOut = 4000;
	int mReadTimeOut = 3000;
	
	/**
	 * The two flip faces. rotationImage creates them on first use, each wrapping one of image1 and
	 * image2.
	 */
	private SDKView mrelayout1 = null, mrelayout2 = null;
	
	private SDKWebView 		mSdkWebView = null;
	private RelativeLayout 	image1 = null;
	private RelativeLayout 	image2 = null;
	/**
	 * True while image1 is the face on show; it changes only when a flip completes.
	 */
	private boolean 		isFirstImage = true;
	/**
	 * True during the first half of a flip (0 to 90 degrees) and false during the second, so that
	 * mAnimlistener can tell which half just ended.
	 */
	private boolean 		bAnimStart = true;
	/**
	 * The image waiting to be shown. rotationImage sets it, and mRunable (or the non-animated
	 * path) applies it to a face.
	 */
	private Drawable		mSdkDrawable = null;
	/**
	 * Icon and captions for the incoming ad. getIconImage fills sdkIcon later, from a worker
	 * thread.
	 */
	private Drawable		sdkIcon = null, manIcon = null;
	private String			sdkTopTxt = "", sdkBottomTxt = "";
	/**
	 * Set when rotationImage fails to show an image; taps are ignored while it is true.
	 */
	private boolean			isErrorState = false;
	
	String 					mdeviceVersion = "";
	String 					mdeviceModel = "";
	String 					mdeviceOS = "Android OS";
	/**
	 * isFirstShow makes the first flip take 1 ms and skips its second animation. isFirstShow2
	 * stops the first web ad from reloading the URL its SDKWebView was just built with.
	 */
	private boolean			isFirstShow = true, isFirstShow2 = true;
	private AlertDialog 	maldrtDlg = null;
	/**
	 * Any non-zero value (default 1) makes setBackGround fill the view with the ad image's
	 * top-left pixel.
	 */
	private int				nBackStrech = 1;
	
	ManAdListener mManListner = null;
	
	
	/**
	 * Reports a display to URL_RETURN only when rotationImage returns true. A failed show has
	 * already scheduled its own 10-second retry inside rotationImage.
	 */
	Runnable	updateResults = new Runnable()
    {

		public final void run()
        {
			// 1. 이미지 보기
			
			if (rotationImage())			// 이미지 표시에 성공했다면...
			{
				String strAppID = AdView.this.strAppID;
				String strCertiID = AdView.this.strCetiID;
				
				// Carries the same ad identity (ads_no, img_no, house) as the click reports, plus
				// the user and location fields; getDeviceInfo is passed "1", as in the ad request.
				String strParam = "/" + strAppID + strCertiID 
				+ "?ads_no=" + adverInfoBean.adsno 
				+ "&img_no=" + adverInfoBean.imgno
				+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
				+ "&os=3"
				+ "&age=" + mUserAge
				+ "&gender=" + mUserGender
				+ "&house=" + adverInfoBean.house
				+ "&ratitude=" + traceGPS.m_strlatitude
				+ "&longitude=" + traceGPS.m_strlongitude
				+ ShareUtil.getDeviceInfo(mContext, "1");
				
				// 광고 리포트 보고...
				if (network.IsNetWorkConnected())
				{
					Thread thread = new Thread(new ReturnReportTask(AdView.this, strParam));
					thread.start();
				}
			}			
        }
	};


	/**
	 * Leaves network, mRunnable and both IDs unset, so a view built this way schedules no
	 * requests.
	 */
	public AdView(Context context) {
		super(context);
		
		mContext = context;
	}

	/**
	 * Setup below runs only if the application info loads. The request loop is created only when a
	 * window ID is present and attrs is non-null.
	 */
	public AdView(Context context, AttributeSet attrs) {

		super(context, attrs);

		System.currentTimeMillis();
		
		mContext = context;
		network = new NetWork(mContext);
		
		File internalFilesDir = mContext.getFilesDir();
		
		ApplicationInfo ainfo = null;
		try {
			// If getCanonicalPath throws, ainfo stays null and all the setup below is skipped,
			// meta-data included.
			CANONICAL_PATH = internalFilesDir.getCanonicalPath();
			ainfo =			
				mContext.getPackageManager()
				.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
		} catch (Exception e) {
			ainfo = null;
			if( mDebug ) Log.e("ADSDK", "Publisher load fail : "+e.toString());
		}
		
		if ( ainfo != null )
		{
			Object metaData = null;

			metaData = ainfo.metaData.get("MEZZO_WINDOW_ID");
			// A missing entry counts as an empty window ID, and a missing GPS_USE as "0".
			strCetiID = metaData != null ? metaData.toString() : "";
			
			metaData = ainfo.metaData.get("GPS_USE");
			String gpsinfo = metaData != null ? metaData.toString() : "0";
			// Only the text "1" turns GPS on; an integer meta-data value of 1 also works, since
			// its toString() is "1".
			if( gpsinfo.equalsIgnoreCase("1") )
			{
				mIsGPSUse = true;
			}
			
			metaData = ainfo.metaData.get("DEBUG_MODE");
			if( metaData != null )
			{
				String strDevMode = metaData.toString();
				if( strDevMode.toString().equals("1") )
				{
					mDebug = true;
				}
			}
			
			// Tracking starts before the window ID check, so it runs even when no request loop is
			// created.
			if( mIsGPSUse ) traceGPS.GetDeviceLocation(mContext, mDebug);

			// 배너 사이즈 구하기...
			if( strCetiID.length() > 0 )
			{
				// Without a window ID no attributes are read, the faces' containers are not
				// created and mRunnable stays null.
				parcel = new ParcelHelper("", mContext);
				
				if( attrs != null )
				{
					// The styleable array and attribute indexes are looked up by name through
					// ParcelHelper.
					int styleable[] = parcel.getStyleableArray("com_dorretec_android_view_AdView");

					TypedArray a = getContext().obtainStyledAttributes(attrs, styleable, 0, 0);
					// TypedArray.getString returns null when the attribute is absent, and string
					// concatenation then writes "null" into request paths.
					strAppID = a.getString(parcel.getStyleableId("com_dorretec_android_view_AdView",
									"applicationID"));
					this.nBackStrech = a.getInt(parcel.getStyleableId("com_dorretec_android_view_AdView",
							"backgroundStretch"), 1);
					mLocationType = a.getInt(parcel.getStyleableId("com_dorretec_android_view_AdView",
							"locationType"), 0);
					// recycle() must come after the last read from the array, which is not used
					// again.
					a.recycle();
					
					// **화면 사이즈 구하기...
					WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					
					// Raw display pixels. rotationImage takes the smaller of the two as the banner
					// width.
					m_displayWith = display.getWidth();			// 사용하려는 디바이스 해상도...
					m_displayHeight = display.getHeight();
					
					mdeviceVersion = Build.VERSION.RELEASE;
					mdeviceModel = Build.MODEL;
					
					// For example, "4.4.2" becomes "4.4". A width of 240 gives "_0", 480 gives
					// "_2", and any other width gives "_1".
					String strVersion = mdeviceVersion;
					if( strVersion.length() > 3 )
						strVersion = strVersion.substring(0, 3);
					
					int nWidth = m_displayWith;			// 사용하려는 디바이스 해상도...
					String strWidth = "_1";
					switch( nWidth )
					{
						case 240 : strWidth = "_0"; break;
						case 320 : strWidth = "_1"; break;
						case 480 : strWidth = "_2"; break;
					}
					String strDevice = "A" + strVersion + strWidth;
					
					mfinNetWork = true;
					
					// Containers for the two faces; each SDKView adds its container to itself when
					// constructed.
					image1 = new RelativeLayout(mContext);
					image2 = new RelativeLayout(mContext);

					// 주기적으로 광고 요청
	                mRunnable = new Runnable()
	                {
	                    // One loop step on mHandler. When online it starts a request and posts
	                    // nothing itself, so the next step comes from SetRotateTimer or
	                    // AdRequestThread's error path. When offline it stops GPS and tries again
	                    // after mRotationTime.
	                    public final void run()
	                    {
	                    	// mDetached stops a step that was queued before detaching from
	                    	// starting a request.
	                    	if( mfinNetWork && !mDetached )
	                    	{
	                    		if (network.IsNetWorkConnected())
	    						{
	    							new AdRequestThread(AdView.this).start();
	    						}
	    						else
	    						{
	    							if (mHandler != null)
	    							{
	    								// Removing before posting keeps at most one pending copy
	    								// of mRunnable; the same pairing is used wherever the loop
	    								// is rescheduled.
	    								mHandler.removeCallbacks(mRunnable);
	    								if( mIsGPSUse) traceGPS.GpsTraceStop();
	    								mHandler.postDelayed(mRunnable, mRotationTime);
	    							}
	    						}
	                    	}
	                    }
	                };
				}
			}
		}
		else
		{
			if( mDebug ) Log.e("ADSDK", "Fail getPackageInfo ");
		}					
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
	}
	
	/**
	 * Starts false, so the first attach posts nothing. Only a reattach after a detach restarts the
	 * loop from here.
	 */
	private boolean mDetached = false;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if( mDetached )
		{
			mDetached = false;
			if( mIsGPSUse ) traceGPS.GetDeviceLocation(mContext, mDebug);
			if( mRunnable != null )
			{
				// Posting without delay requests a new ad at once on reattach, instead of after a
				// full rotation.
				mHandler.removeCallbacks(mRunnable);
				mHandler.post(mRunnable);
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Set before the callbacks are removed; any step already queued also checks this flag and
		// does nothing.
		mDetached = true;
		if( mRunnable != null ) mHandler.removeCallbacks(mRunnable);
		if( mIsGPSUse ) traceGPS.GpsTraceStop();
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here.
	 */
	static void copy(InputStream input, OutputStream output) throws IOException
	{
		byte[] b = new byte[4096];
		int count;

		while((count = input.read(b) ) != -1)
		{
			output.write(b, 0, count);
		}
	}

	/**
	 * Must run on the UI thread, because it builds views and dialogs. Returns true for types 4 and
	 * 6 as soon as they are set up, and for other types only when the image file decodes. On
	 * failure it sets isErrorState and schedules a new request in 10 s.
	 */
	private boolean rotationImage() {

		boolean 	bsuccess = true;
		isErrorState = false;
		
		if( nTestIdx == 5 ) nTestIdx = 0;
		else  nTestIdx = 5;
		
		int nType = 0;
		if( adverInfoBean != null )
		{
			if( adverInfoBean.ad_type != null && adverInfoBean.ad_type.length() > 0 )
			{
				// This parse sits outside the try below, so a non-numeric ad_type makes the
				// NumberFormatException escape rotationImage.
				nType = Integer.parseInt(adverInfoBean.ad_type);
				
				// Type 4 starts no timer. Rotation resumes only when the user presses the negative
				// button (CancelRetryListener requests again after 100 ms); the positive button
				// opens the URL without rescheduling.
				if( nType == 4 )
				{
					String text_content = adverInfoBean.text_content;
					String randingurl = adverInfoBean.randingurl;
					
					// Any earlier dialog is dismissed first, so at most one is open at a time.
					if( maldrtDlg != null )
					{
						maldrtDlg.dismiss();
						maldrtDlg = null;
					}
					
					maldrtDlg = new AlertDialog.Builder(mContext).setCancelable(true)
						.setTitle("광고")
						.setMessage(text_content)
						.setPositiveButton("확인", new OpenAdLinkListener(this, randingurl))
						.setNegativeButton("취소", new CancelRetryListener(this)).show();
					
					return true;
				}
				
				// Type 6 shows imgpath in a web view. The first time, the SDKWebView constructor
				// loads it; later ads reload it into the same view.
				if( nType == 6 )
				{
					// webView..
					
					if( mSdkWebView == null )
					{
						mSdkWebView = new SDKWebView(mContext, adverInfoBean.imgpath);
						
						RelativeLayout.LayoutParams 	cparams =
							new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT
									, RelativeLayout.LayoutParams.FILL_PARENT
									);
						
						mSdkWebView.setLayoutParams(cparams);
						addView(mSdkWebView);
					}
					
					String btype = adverInfoBean.house;
					if( btype != null && btype.length() > 0 )
					{
						if( btype.equalsIgnoreCase("0") )
						{
						}
					}
					
					// The faces are hidden but kept, so a later image ad can show them again.
					if( mrelayout1 != null ) mrelayout1.setVisibility(View.GONE);
					if( mrelayout2 != null ) mrelayout2.setVisibility(View.GONE);
					if( mSdkWebView != null ) mSdkWebView.setVisibility(View.VISIBLE);
					
					if( !isFirstShow2 )
					{
						if( mSdkWebView != null )
						{
							String imgpath = adverInfoBean.imgpath;
							if( imgpath != null && imgpath.length() > 0 && mSdkWebView.mWebView != null )
							{
								mSdkWebView.mWebView.clearCache(true);
								mSdkWebView.mWebView.loadUrl(imgpath);
							}
							
							SetRotateTimer();
						}
					}
					else
					{
						isFirstShow2 = false;
						
						SetRotateTimer();
					}
					
					return true;
				}
				
				// Any type other than 4 or 6 hides the web view and shows the faces again.
				if( mSdkWebView != null )
				{
					mSdkWebView.setVisibility(View.GONE);
				}
				
				if( mrelayout1 != null ) mrelayout1.setVisibility(View.VISIBLE);
				if( mrelayout2 != null ) mrelayout2.setVisibility(View.VISIBLE);
				
			}
			
					
			String btype = adverInfoBean.house;
			if( btype != null && btype.length() > 0 )
			{
				if( btype.equalsIgnoreCase("0") )
				{
				}
			}
			
		}
		
		boolean isError = true;
		
		String stradfile = (adverInfoBean.filename).trim();
		
		// The folder is the canonical files path plus a name ending in the app ID and "image/";
		// for example, app ID "A1" gives a folder ending "A1image/".
		String imageDir = CANONICAL_PATH + "/mezzo/" + strAppID + "image/";
		String FileName = imageDir + stradfile;
		
		// 1. 광고 이미지 디스플레이
		try {
			// Comparing canonical paths rejects names such as "../x.png" that resolve outside
			// imageDir. The IOException lands in the catch and counts as a failed show.
			if( !isInsideFolder(new File(imageDir), new File(FileName)) )
				throw new IOException("Image file is outside the image folder : " + stradfile);
			
			FileInputStream fileinputStream = new FileInputStream(FileName);

			// decodeStream returns null for data it cannot read. The else branch then deletes the
			// file, and the show counts as failed.
			Bitmap bitmap = BitmapFactory.decodeStream(fileinputStream);
			
			if (bitmap != null)
			{
				if( nBackStrech != 0 )
					setBackGround(bitmap);

				int nOrgWidth = bitmap.getWidth();
				int nOrgHeight = bitmap.getHeight();

				// For types 2 and 3, sizing uses a fixed 640 by 96 source instead of the bitmap's
				// own size.
				if( nType == 2 || nType == 3 )
				{
					nOrgWidth = 640;
					nOrgHeight = 96;
				}

				int nWidth;
				int nHeight;
				
				nWidth = m_displayWith;			// 사용하려는 디바이스 해상도...
				nHeight = m_displayHeight;
	
				// The target width is the shorter display side, so in landscape the height is
				// used.
				if( nHeight < nWidth )
				{
					nWidth = nHeight;
				}
				
				// Example: a 480x75 image on a 720 target scales by 1.5 to height 112; a 1080x170
				// image divides by 1.5 to 113; types 2 and 3 on 720 give 96 x 1.125 = 108. Bitmaps
				// 100 px wide or less keep their height unscaled.
				if( nOrgWidth < nWidth)
				{
					if(bitmap.getWidth() > 100)
					{
						int imgwidth = nOrgWidth;
						float fwidth = (float)nWidth/(float)imgwidth; 
						nHeight = (int)(nOrgHeight*fwidth);
					}
					else
					{
						nHeight = nOrgHeight;
					}

				}
				else if(nOrgWidth > nWidth) 
				{    
					int imgwidth = nOrgWidth;
					float fwidth = (float)imgwidth/(float)nWidth; 
					nHeight = (int)(nOrgHeight/fwidth);
				}
				else
				{    
					nHeight = nOrgHeight;
				}

				if( nType == 2 || nType == 3 )
				{
					// 좌상단 1픽셀 색으로 배너 크기의 단색 배경 생성
                    if( bitmap != null )
                    {
                    	// The band is m_displayWith wide, not the scaled nWidth, and always 96 px
                    	// tall.
                    	Bitmap cropBitmap = Bitmap.createBitmap(bitmap, 0, 0, 1, 1);
                    	Bitmap tmp_bitmap = Bitmap.createScaledBitmap(cropBitmap, m_displayWith, 96, true);
                    	int nWidth2 = tmp_bitmap.getWidth();
                    	int nHeight2 = tmp_bitmap.getHeight();

                    	mSdkDrawable = new BitmapDrawable(tmp_bitmap);
                    }
                    else
                    {
                    	mSdkDrawable = null;
                    }
				}
				else
				{
					mSdkDrawable = new BitmapDrawable(bitmap);
				}
				
				// bAnimate starts true and nothing in this class changes it. The else branch sets
				// the image directly and starts the timer itself.
				if( bAnimate )
				{
					// Faces are created with no drawable; the new image reaches them in mRunable,
					// after the first half of the flip.
					if( mrelayout1 == null )
					{
						mrelayout1 = new SDKView(mContext, null, image1, null, "", "", nWidth, nHeight,
								adverInfoBean.text_color);
						mrelayout1.setLayoutParams(
								new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)
								);
						
						addView(mrelayout1);
					}
					
					if( mrelayout2 == null )
					{
						mrelayout2 = new SDKView(mContext, null, image2, null, "", "", nWidth, nHeight,
								adverInfoBean.text_color);
						mrelayout2.setLayoutParams(
								new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)
								);
						
						addView(mrelayout2);
					}
						
					mrelayout1.setBaseLayoutParm(nWidth, nHeight);
					mrelayout2.setBaseLayoutParm(nWidth, nHeight);
					
					// Types 2 and 3 bring title and content captions, and type 3 also starts an
					// icon download that arrives later through postHandler. Any other type keeps
					// the previous captions and icon.
					if( adverInfoBean != null && adverInfoBean.ad_type != null && adverInfoBean.ad_type.length() > 0 )
						{
							int h_type = 0;
							
							h_type = Integer.parseInt(adverInfoBean.ad_type);

							switch( h_type )
							{
								case 1 :	// image 
									sdkIcon = null;
									sdkTopTxt = "";
									sdkBottomTxt = "";
									break;
									
								case 2 :	// Image + Text
									sdkIcon = null;
									sdkTopTxt = adverInfoBean.text_title;
									sdkBottomTxt = adverInfoBean.text_content;
									break;
									
								case 3 :	// Image + Icon + Text
									getIconImage(adverInfoBean.icon_path);
									sdkTopTxt = adverInfoBean.text_title;
									sdkBottomTxt = adverInfoBean.text_content;
									break;
									
								case 5 :	// full web mobile
									sdkIcon = null;
									sdkTopTxt = "";
									sdkBottomTxt = "";
									break;
							}
						}
					
						// On this path the rotation timer is not started here; mAnimlistener
						// starts it when the second half of the flip ends.
						isError = false;
						
						// The centre comes from image1 even when image2 flips; both faces get the
						// same size from setBaseLayoutParm.
						float centerX = image1.getWidth() / 2.0f;
						float centerY = image1.getHeight() / 2.0f;
						
						Flip3dAnimation rotate = new Flip3dAnimation(0, 90, centerX, centerY);
						
						
						// The first flip lasts 1 ms, so the first ad appears at once.
						if( !isFirstShow )
							rotate.setDuration(500);
						else
							rotate.setDuration(1);
						rotate.setFillAfter(true);
						rotate.setInterpolator(new AccelerateInterpolator());
						rotate.setAnimationListener(mAnimlistener);
						
						// The face now showing turns out to 90 degrees. mAnimlistener then runs
						// mRunable to bring the other face in.
						if( isFirstImage )
						{
							image1.startAnimation(rotate);
						}
						else
						{
							image2.startAnimation(rotate);
						}
						
						bAnimStart = true;
				}
				else
				{
					if( bAnimate == false )
					{
						if( mrelayout1 == null )
						{
							mrelayout1 = new SDKView(mContext, mSdkDrawable, image1, null, "", "", nWidth, nHeight,
									adverInfoBean.text_color);
							mrelayout1.setLayoutParams(
									new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT)
									);
							
							addView(mrelayout1);
						}
						else
						{
							mrelayout1.setSDKImageDraw(mSdkDrawable);
						}
						
						mrelayout1.setBaseLayoutParm(nWidth, nHeight);
						
						if( adverInfoBean != null && adverInfoBean.ad_type != null && adverInfoBean.ad_type.length() > 0 )
							{
								int h_type = 0;
								h_type = Integer.parseInt(adverInfoBean.ad_type);

								switch( h_type )
								{
									case 1 :	// image 
										sdkIcon = null;
										sdkTopTxt = "";
										sdkBottomTxt = "";
										break;
										
									case 2 :	// Image + Text
										sdkIcon = null;
										sdkTopTxt = adverInfoBean.text_title;
										sdkBottomTxt = adverInfoBean.text_content;
										break;
										
									case 3 :	// Image + Icon + Text
										getIconImage(adverInfoBean.icon_path);
										sdkTopTxt = adverInfoBean.text_title;
										sdkBottomTxt = adverInfoBean.text_content;
										break;
										
									case 5 :	// full web mobile
										sdkIcon = null;
										sdkTopTxt = "";
										sdkBottomTxt = "";
										break;
								}
							}
							
							mrelayout1.setChangeType(sdkIcon, sdkTopTxt, sdkBottomTxt);

							// 광고의 기본 rotation time 설정 및 디스플레이 time 설정
							isError = false;
							// The non-animated path has no animation end to start the timer, so it
							// starts it here.
							SetRotateTimer();
					}
				}
			}
			else
			{
				// 이미지 파일 삭제...
				File deletefile = new File(FileName);
				// The return value of delete is not checked; a failed delete still counts as a
				// failed show.
				deletefile.delete();
			}
			
			fileinputStream.close();
		} catch (Exception e) {
			// Any exception here, including a missing file or a failed folder check, leaves
			// isError true.
			if( mDebug ) Log.e("ADSDK", "No search image file - try again , request to network! : "+e.toString());
		}

		// A failed show forces rotatetime to "10", so SetRotateTimer posts a new request after 10
		// 000 ms.
		if( isError )
		{
			isErrorState = true;
			bsuccess = false;
			adverInfoBean.rotatetime = "10";
			SetRotateTimer();
		}
		
		return bsuccess;
	}
	
	/**
	 * A separator is added to the base path so that a sibling folder with the same prefix fails:
	 * "/a/img" becomes "/a/img/", and "/a/img2/x" does not start with it.
	 */
	private static boolean isInsideFolder(File baseDir, File file) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if( !basePath.endsWith(File.separator) )
			basePath = basePath + File.separator;
		return filePath.startsWith(basePath);
	}
	
	/**
	 * Sends a GET to URL_EXCEPTION with the current ad's identity, on a new thread and only when
	 * online. Unlike the display report, it adds no getDeviceInfo part. Failures are only logged.
	 */
	void sendIamgeExceptionlog()
	{
		String strCetiID = this.strCetiID;
		
		String strAppID = this.strAppID;
		
		String strParam = "/" + strAppID + strCetiID
		+ "?ads_no=" + adverInfoBean.adsno 
		+ "&img_no=" + adverInfoBean.imgno
		+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
		+ "&os=3"
		+ "&age=" + mUserAge
		+ "&gender=" + mUserGender
		+ "&house=" + adverInfoBean.house
		+ "&ratitude=" + traceGPS.m_strlatitude
		+ "&longitude=" + traceGPS.m_strlongitude;

		if (network.IsNetWorkConnected()) {
			Thread thread = new Thread(new Runnable() {
				public final void run() {
					try {
						URL url = new URL(URL_EXCEPTION + strParam);

						URLConnection connection = url.openConnection();
						String usrAgent = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " MezzoSDKVer=1.0"; 
						connection.setRequestProperty ( "User-Agent", usrAgent);
						connection.setConnectTimeout(mConnectTimeOut);
						connection.setReadTimeout(mReadTimeOut);
						// getInputStream is what sends the request; the stream is closed without
						// reading the body.
						InputStream is = connection.getInputStream();
						is.close();
					} catch (Exception e) {
						if( mDebug ) Log.e("ADSDK", "Failed to sendIamgeExceptionlog : "+e.toString());
					}
				}
			});
			thread.start();
		}
	}
	
	public void setnBackStrech(int nstrech)
	{
		this.nBackStrech = nstrech;
	}
	
	
	public void setUserAage(String Age)
	{
		mUserAge = Age;
	}
	
	public void setUserGender(String Gender)
	{
		mUserGender = Gender;
	}
	
	/**
	 * Shared by both halves of every flip. When the first half ends it posts mRunable to swap the
	 * faces; when the second ends it flips isFirstImage and starts the rotation timer.
	 */
	private Animation.AnimationListener	mAnimlistener = new Animation.AnimationListener() {
		
		public void onAnimationStart(Animation animation) {
			
		}
		
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		public void onAnimationEnd(Animation animation) {
			
			if( bAnimStart )
			{
				// Posting to image1 queues mRunable on the UI thread, to run after this callback
				// returns.
				image1.post(mRunable);
			}
			else
			{
				if (isFirstImage)
					isFirstImage = false;
				else
					isFirstImage = true;
					
				SetRotateTimer();
			}
		}
	};
	

	/**
	 * Second half of a flip: puts mSdkDrawable and the captions on the hidden face, swaps
	 * visibility, and turns it in from -90 to 0 degrees. On the very first show it skips the
	 * animation: image2 is simply shown, isFirstImage becomes false, and the timer starts.
	 */
	private Runnable mRunable = new Runnable()
	{
		public void run() 
		{
			float centerX = image1.getWidth() / 2.0f;
	        float centerY = image1.getHeight() / 2.0f;
	        
	        Flip3dAnimation rotate = null;
	        
	        if( isFirstImage )
	        {
	        	if( mrelayout2 != null )
	        	{
	        		mrelayout2.setSDKImageDraw(mSdkDrawable);
	        		mrelayout2.setChangeType(sdkIcon, sdkTopTxt, sdkBottomTxt);
	        		mrelayout2.bringToFront();
	        		
	        	}
	        	
	        	image1.setVisibility(View.GONE); 
	        	image2.setVisibility(View.VISIBLE);
	        	
	        	
	        	image2.bringToFront();
	        	
	        	rotate = new Flip3dAnimation(-90, 0, centerX, centerY);
	        	
	        }
	        else
	        {
	        	if( mrelayout1 != null )
	        	{	        		
	        		mrelayout1.setSDKImageDraw(mSdkDrawable);
	        		mrelayout1.setChangeType(sdkIcon, sdkTopTxt, sdkBottomTxt);
	        		mrelayout1.bringToFront();
	        	}
	        	
	        	image2.setVisibility(View.GONE);
	        	image1.setVisibility(View.VISIBLE);
	        	
	        	image1.bringToFront();
	        	
	        	rotate = new Flip3dAnimation(-90, 0, centerX, centerY);
	        }
	        
	        rotate.setDuration(500);
	        rotate.setFillAfter(true);
	        rotate.setInterpolator(new DecelerateInterpolator());
	        rotate.setAnimationListener(mAnimlistener);
	        // Cleared before the animation starts, so mAnimlistener treats the next end as the
	        // second half.
	        bAnimStart = false;
	        
	        if( isFirstImage )
	        {
	        	if( !isFirstShow )
					image2.startAnimation(rotate);
	        	else
	        	{
	        		isFirstShow = false;
	        		
	        		if (isFirstImage)
	        			isFirstImage = false;
	        		else
	        			isFirstImage = true;
	        		
	        		SetRotateTimer();
	        	}
	        }
	        else
	        	image1.startAnimation(rotate);
		}
	};
	
	/**
	 * A null argument keeps the listener already set.
	 */
	public void setManAdListner(ManAdListener mal)
	{
		if( mal != null )
		{
			mManListner = mal;
		}
		
	}
	
	//-------------------------------
	public final class MWebViewClient extends WebViewClient { 
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {             
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
	   
	    
		@Override
	    public void onPageFinished(WebView view, String url) 
		{
	    }
	    
		/**
		 * Returning false lets the WebView handle key events itself.
		 */
		@Override
	    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
		{
			return false;
	    }
	}
	
	// ------------------------------
	final class SDKWebView extends RelativeLayout
	{
		/**
		 * Container for web ads; the WebView's height is mBaseHeight scaled by screen density
		 * relative to mBaseDensity.
		 */
		private Context mContext = null;
		WebView 	mWebView = null;

		public SDKWebView(Context c, String strURL)
		{
			super(c);
			
			mContext = c;

			mWebView = new WebView(c);
			
			RelativeLayout root = new RelativeLayout(c);
			
            Resources res = AdView.this.getResources();
            
            // Example: 480 dpi gives a ratio of 480/160 = 3, so the height is 48 x 3 = 144 px.
            float nPixelRatio = (float) res.getDisplayMetrics().densityDpi / (float) mBaseDensity;
            int iheight = (int) (((float )mBaseHeight) * nPixelRatio);
             
			RelativeLayout.LayoutParams rparam1 =		
				 new
					RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT
							,
							 iheight
							);
			
			root.setLayoutParams(rparam1);
			if( mWebView != null )
			{
				mWebView.setLayoutParams(rparam1);
				
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.setHorizontalScrollBarEnabled(false);
				mWebView.setVerticalScrollBarEnabled(false);
				
				// clearCache(true) clears the disk cache too, so each load fetches again.
				mWebView.clearCache(true);
				mWebView.loadUrl(strURL);
				mWebView.setWebViewClient(new MWebViewClient());
	 			mWebView.setWebChromeClient(new WebChromeClient());
			
	 			root.addView(mWebView);
	 			addView(root);
			}
		}

		/**
		 * Intercepting every event keeps touches away from the WebView and sends them to
		 * onTouchEvent below.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return true;
		}
		
		
		/**
		 * Acts only on ACTION_UP and returns true for every event, except in point-locker mode,
		 * where it returns false. ad_type 5 opens htm5Activity with no click report. Otherwise
		 * clicktype "1" opens MultimediaView, "3" opens the URL with ACTION_VIEW and "5" opens the
		 * dialer, each after starting a click report; any other clicktype opens the URL from
		 * ShareUtil.getClickRandURL.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if( bPtLockeMode ) return false;
			
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
					break;
				case MotionEvent.ACTION_MOVE :
					break;
				
				case MotionEvent.ACTION_UP :
				{
					// While in the error state a tap is consumed without opening anything.
					if( isErrorState ) return true;
					
					if (network.IsNetWorkConnected())
					{
						String strURL = adverInfoBean.randingurl;
						String adtype = adverInfoBean.ad_type;
						
						// An empty landing URL makes the tap do nothing.
						if (strURL.length() > 0) 
						{
							playSoundEffect(SoundEffectConstants.CLICK);
							
							if( adtype != null && adtype.length() > 0 )
							{
								if( Integer.parseInt(adtype) == 5 )
								{
									htm5Activity(strURL);
									break;
								}
								
								if( adverInfoBean.clicktype.equalsIgnoreCase("1") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(mContext, MultimediaView.class);
									intent.putExtra("mediaURL", strURL);
									mContext.startActivity(intent);							
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("3") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
									mContext.startActivity(intent);						
					
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("5") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									// Dailer 연결시킴...
									mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(strURL)));
								}
								else
								{
									
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
									
									String crurl = ShareUtil.getClickRandURL(mContext, strAppID, strCetiID, adverInfoBean, "1");
									
									if( crurl != null && crurl.length() > 0 )
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crurl));
										mContext.startActivity(intent);
									}
								}
							}
							else
							{
								// Without an ad_type the same clicktype dispatch runs; only the
								// type 5 check is skipped.
								if( adverInfoBean.clicktype.equalsIgnoreCase("1") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(mContext, MultimediaView.class);
									intent.putExtra("mediaURL", strURL);
									mContext.startActivity(intent);							
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("3") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
									mContext.startActivity(intent);						
					
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("5") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									// Dailer 연결시킴...
									mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(strURL)));
								}
								else
								{
									
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
									
									String crurl = ShareUtil.getClickRandURL(mContext, strAppID, strCetiID, adverInfoBean, "1");
									
									if( crurl != null && crurl.length() > 0 )
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crurl));
										mContext.startActivity(intent);
									}
								}								
							}
						}
					}
					break;
				}
			}
			
			return true;
		}
		
	}
	
	
	/**
	 * 		단색 배경 이미지를 위한 view 구조 만듦.
	 */
	final class SDKView extends RelativeLayout {
		
		/**
		 * One flip face: an image sized to the banner, an icon column, two captions and a corner
		 * button, all placed in the given container, which is then added to this view.
		 */
		private TextView text_top = null, text_bottom = null;
		private ImageView sdk_image = null, icon_image = null, manbtn_image = null;
		
		private LinearLayout layout_linearbase = null, icon_layout = null;
		private RelativeLayout layout_base = null;
		
		public SDKView( Context c, Drawable backindraw, RelativeLayout imgview, Drawable icon,
							String tptxt, String botext, int width, int height, String textColor)
		{
			super(c);
			
			// Examples: "FF0000" becomes "#FF0000"; null, empty, or anything Color.parseColor
			// rejects, such as "#GG0000", falls back to white.
			if( textColor != null && textColor.length() > 0 )
			{
				if( textColor.indexOf("#") == -1 )
					textColor = "#" + textColor;
			}
			else
			{
				textColor = "#FFFFFF";
			}
			
			// 잘못된 색상값이면 흰색 사용
			try {
				Color.parseColor(textColor);
			} catch (Exception e) {
				textColor = "#FFFFFF";
			}
			
			layout_base = imgview;
	//	image 처리 
		sdk_image = new ImageView(mContext);
		// backindraw may be null, which leaves the image empty until setSDKImageDraw is called.
		sdk_image.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		sdk_image.setImageDrawable(backindraw);
	//	belo icon text
		LinearLayout.LayoutParams lparam3 =	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
				, LinearLayout.LayoutParams.MATCH_PARENT);

		layout_linearbase = new LinearLayout(mContext);
		layout_linearbase.setLayoutParams(lparam3);
		
		// ** icon 처리 
		icon_layout = new LinearLayout(mContext);
		LinearLayout.LayoutParams lparams = 	new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so these gaps, and the 10 px caption margin, do not scale with
		// density.
		lparams.setMargins(5, 3, 3, 3);
		icon_layout.setLayoutParams(lparams);
		
		icon_image = new ImageView(mContext);
		
		icon_image.setBackgroundDrawable(null);
				
		icon_layout.setGravity(Gravity.CENTER_VERTICAL);
		icon_layout.addView(icon_image);
		
		// ** Text 처리
		LinearLayout.LayoutParams lparams2 =
			new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
		
		lparams2.setMargins(10, 0, 0, 0);
		LinearLayout text_layout = new LinearLayout(mContext);
		text_layout.setLayoutParams(lparams2);
		text_layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 on both captions splits the column height evenly between them.
		lparam.weight = 1;

		text_top = new TextView(mContext);
		text_top.setText(tptxt);
		text_top.setTextSize(16);
		
		text_top.setLayoutParams(lparam);
		text_top.setGravity(Gravity.BOTTOM);
		
		text_top.setTextColor(Color.parseColor(textColor)); 
		text_top.setPaintFlags(text_top.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		
		text_bottom = new TextView(mContext);
		text_bottom.setText(botext);
		text_bottom.setTextSize(16);
		
		text_bottom.setLayoutParams(lparam);
		text_bottom.setGravity(Gravity.TOP);
		
		text_bottom.setTextColor(Color.parseColor(textColor));
		
		text_layout.addView(text_top);
		text_layout.addView(text_bottom);
		
		layout_linearbase.addView(icon_layout);
		layout_linearbase.addView(text_layout);

		layout_linearbase.setGravity(Gravity.CENTER_VERTICAL);
		
		imgview.addView(sdk_image);
		imgview.addView(layout_linearbase);
		
		// The corner button is sized from DisplayUtil.DPFromPixel(25) by DPFromPixel(20) and
		// pinned to the bottom-right of the container.
		int mwidth = DisplayUtil.DPFromPixel(mContext, 25);		// man 아이콘의 사이즈
		int mheight = DisplayUtil.DPFromPixel(mContext, 20);
		//   man 아이콘  처리...
		RelativeLayout.LayoutParams rparams =
			new RelativeLayout.LayoutParams(mwidth, mheight);
		
		rparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		manbtn_image = new ImageView(AdView.this.mContext);
		manbtn_image.setLayoutParams(rparams);
		manbtn_image.setImageDrawable(getButtonImage(1));
		
		// ID로 정한다...6666
		manbtn_image.setId(6666);
		
		// bExitLogo starts true and nothing in this class changes it, so the button is added.
		if( bExitLogo ) imgview.addView(manbtn_image);		// manbtn_image 추가
		
		// A view can have only one parent, so each of image1 and image2 can go into only one
		// SDKView; a second SDKView given the same container would throw IllegalStateException.
		addView(imgview);
		
		// The icon column starts hidden; setChangeType shows it only when an icon is passed.
		icon_layout.setVisibility(View.GONE);
		} // END SDKView Constructor

		public final void setSDKImageDraw(Drawable backdrawble)
		{
			if( sdk_image != null )
				sdk_image.setImageDrawable(backdrawble);
		}	

		public final void setChangeType(Drawable chenageicon, String topText, String bottomText) {
			if( chenageicon == null )
			{
				icon_layout.setVisibility(View.GONE);
			}
			else
			{
				// The icon must be a BitmapDrawable or this cast throws; sdkIcon is only ever set
				// to a BitmapDrawable in this class. The bitmap's own size is overridden by a
				// DPFromPixel(60) square.
				Bitmap bp = ((BitmapDrawable) chenageicon).getBitmap();
				if( bp != null )
				{
					int iwidth = bp.getWidth();
					int iheight = bp.getHeight();
					
					iwidth = DisplayUtil.DPFromPixel(mContext, 60);		// 60
					iheight = DisplayUtil.DPFromPixel(mContext, 60);
					
					LinearLayout.LayoutParams lparams =
						new LinearLayout.LayoutParams(iwidth, iheight);
					
					lparams.setMargins(5, 3, 3, 3);
					
					icon_layout.setLayoutParams(lparams);
					icon_image.setMinimumHeight(iheight);
					icon_image.setMinimumWidth(iwidth);
					
				}
		
				icon_image.setBackgroundDrawable(chenageicon);
				icon_layout.setVisibility(View.VISIBLE);
			}

			text_top.setText(topText);
			
			// A non-empty bottom text shows two lines, with the title anchored to the bottom.
			// Otherwise the title is centred vertically and the second line is hidden.
			if( bottomText != null && bottomText.length() > 0 )
			{
				text_top.setGravity(Gravity.BOTTOM);
				
				text_bottom.setText(bottomText);
				text_bottom.setVisibility(View.VISIBLE);
			}
			else
			{
				text_top.setGravity(Gravity.CENTER_VERTICAL);
				text_bottom.setVisibility(View.GONE);
			}
	}
	
		/**
		 * Sizes the image and the container to width by height and places the container according
		 * to mLocationType.
		 */
		public final void setBaseLayoutParm(int width, int height) {
			//  mainrelay 크기 변경 (위치 변경)

			sdk_image.setLayoutParams(
					new RelativeLayout.LayoutParams(width, height));
			
			RelativeLayout.LayoutParams tvparams =
				new RelativeLayout.LayoutParams(width, height);
		
			if ( mLocationType != 0)
			{
				if ( mLocationType == 1 )
				{
					tvparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}
				else if ( mLocationType == 2 )
				{
					tvparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else
				{
					tvparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					
				}
			}
			else {
					tvparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			
			layout_base.setLayoutParams(tvparams);
		}
		
		/**
		 * Same click handling as SDKWebView.onTouchEvent.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if( bPtLockeMode ) return false;
			
			switch(event.getAction())
			{
				case MotionEvent.ACTION_DOWN :
					break;
				case MotionEvent.ACTION_MOVE :
					break;
				
				case MotionEvent.ACTION_UP :
				{
					if( isErrorState ) return true;
					
					if (network.IsNetWorkConnected())
					{
						String strURL = adverInfoBean.randingurl;
						String adtype = adverInfoBean.ad_type;
						
						if (strURL.length() > 0) 
						{
							playSoundEffect(SoundEffectConstants.CLICK);
							
							if( adtype != null && adtype.length() > 0 )
							{
								if( Integer.parseInt(adtype) == 5 )
								{
									htm5Activity(strURL);
									break;
								}
								
								if( adverInfoBean.clicktype.equalsIgnoreCase("1") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(AdView.this.mContext, MultimediaView.class);
									intent.putExtra("mediaURL", strURL);
									mContext.startActivity(intent);							
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("3") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
									mContext.startActivity(intent);						
					
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("5") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									// Dailer 연결시킴...
									mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(strURL)));
								}
								else
								{
									
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
									
									String crurl = ShareUtil.getClickRandURL(mContext, strAppID, strCetiID, adverInfoBean, "1");
									
									if( crurl != null && crurl.length() > 0 )
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crurl));
										mContext.startActivity(intent);
									}
								}
							}
							else
							{
								if( adverInfoBean.clicktype.equalsIgnoreCase("1") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(mContext, MultimediaView.class);
									intent.putExtra("mediaURL", strURL);
									mContext.startActivity(intent);							
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("3") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
									mContext.startActivity(intent);						
					
								}
								else if( adverInfoBean.clicktype.equalsIgnoreCase("5") )
								{
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
							
									// 광고 클릭 리포트 보고...
									String strParam = "/" + strAppID + strCetiID
									+ "?ads_no=" + adverInfoBean.adsno 
									+ "&img_no=" + adverInfoBean.imgno
									+ "&house=" + adverInfoBean.house
									+ ShareUtil.getGoogleAdvertiseIDParameter(mContext)
									+ ShareUtil.getDeviceInfo(mContext, "1");
						
									if (network.IsNetWorkConnected())
									{
										Thread thread = new Thread(new ClickReportTask(AdView.this, strParam));
										thread.start();
									}
									
									// Dailer 연결시킴...
									mContext.startActivity(new Intent("android.intent.action.DIAL", Uri.parse(strURL)));
								}
								else
								{
									
									String strCetiID = AdView.this.strCetiID;					// CeritWinID
									String strAppID = AdView.this.strAppID;
									
									String crurl = ShareUtil.getClickRandURL(mContext, strAppID, strCetiID, adverInfoBean, "1");
									
									if( crurl != null && crurl.length() > 0 )
									{
										Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(crurl));
										mContext.startActivity(intent);
									}
								}								
							}
						}
					}
					break;
				}
			}
			
			return true;
		}
		
	}
	
	/**
	 * Downloads the icon on a new thread with no timeouts set, stores it in sdkIcon, and messages
	 * postHandler to apply it on the UI thread. An empty path does nothing, so the previous icon
	 * stays.
	 */
	private void getIconImage(String path) {

		final String urltext = path;

		if (urltext.length() > 0) {
			Thread thread = new Thread(new Runnable() {
				public final void run() {
					try {
						URL imgUrl = new URL(urltext);

						InputStream is = (InputStream) imgUrl.getContent();

						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(is);
						} finally {
							is.close();
						}
						int nWidth = bitmap.getWidth();
						int nHeight = bitmap.getHeight();

						if (bitmap != null) {
							sdkIcon = new BitmapDrawable(bitmap);

							// sdkIcon is written on the worker thread before sendMessage and read
							// in handleMessage afterwards.
							Message msg = postHandler.obtainMessage();
							postHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						System.out.println(e);
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Bound to the looper of the thread that built the view.
	 */
	private Handler	postHandler = new Handler()
	 {
		 @Override
		 public void handleMessage(Message msg)
		 {
			 SDKView face = null;
			 // With animation, the icon is applied only after a flip has finished (bAnimStart
			 // false), to whichever face is visible. During the first half of a flip nothing is
			 // applied; mRunable applies the current sdkIcon itself.
			 if( !bAnimate ) face = mrelayout1;
			 else if( !bAnimStart ) face = (image2.getVisibility() == View.VISIBLE) ? mrelayout2 : mrelayout1;
			 if( face != null ) face.setChangeType(sdkIcon, sdkTopTxt, sdkBottomTxt);
			 AdView.this.invalidate();			// 변화된 이미지를 화면에 올리고...
		 }
	 };
	
	/**
	 * Decodes man_icon.png from the assets once and caches it in manIcon. If loading fails it
	 * returns null and tries again on the next call.
	 */
	public final Drawable getButtonImage(int butType)		// man 아이콘 디폴트 이미지 설정
	{
		if( manIcon == null )
		{
			AssetManager assetMgr = mContext.getAssets();
			
			InputStream is;
			
			try {
				is = assetMgr.open("man_icon.png");
				Bitmap bp;
				bp = BitmapFactory.decodeStream(is);
				manIcon = new BitmapDrawable(bp);
				is.close();
				
			} catch (Exception e) {
				if( mDebug ) Log.e("ADSDK", "default image load error : "+e.toString());
			}
		}
		
		return manIcon;
	}
	

	
	public void setBackGround(Bitmap pbitmap)			// 이미지 광고의 배경 이미지를 처리
	{
		if( pbitmap != null )
		{
			// The single top-left pixel becomes a drawable that is stretched to fill the whole
			// AdView; the bitmap must be at least 1x1 or createBitmap throws.
			Bitmap cropBitmap = Bitmap.createBitmap(pbitmap, 0, 0, 1, 1);
			Drawable backdrawble = new BitmapDrawable(cropBitmap);
			setBackgroundDrawable(backdrawble);
		}
	}
	
	
	/**
	 * Opens AlertNotiView with the URL in the extra "weburl". A null or empty URL does nothing.
	 */
	public final void htm5Activity(String randingURL)
	{
		if (randingURL != null && randingURL.length() > 0) 
		{
			Intent intent = new Intent(mContext, AlertNotiView.class);
			intent.putExtra("weburl", randingURL);
			mContext.startActivity(intent);
		}
	}
	
	
	/**
	 * rotatetime is in seconds: "0" cancels the pending step and keeps the current ad on screen;
	 * null or empty means 10 s; "15" posts the next step after 15 000 ms. A non-numeric value
	 * makes parseInt throw to the caller.
	 */
	public final void SetRotateTimer()
	{
		String strRTimer = adverInfoBean.rotatetime;
		if (strRTimer != null && strRTimer.length() > 0) {
			if(strRTimer.equalsIgnoreCase("0"))				// 배너의 교체시간이 0이면 화면에 보여주고 이상태 유지...
			{
				mHandler.removeCallbacks(mRunnable);	// 이전 주기를 제거하고
				
				return;
			}
			
			int time = Integer.parseInt(strRTimer);
			mRotationTime = time * 1000;
		} 
		else
			mRotationTime = 10 * 1000;				// default 로테이션 시간은 10초...
		
		// Removing before posting keeps a single pending step, even when this is called from
		// several places.
		mHandler.removeCallbacks(mRunnable);
		
		mHandler.postDelayed(mRunnable, mRotationTime);
	}

	
	/**
	 * While true, both kinds of face return false from onTouchEvent, so taps are not handled here.
	 */
	public void setPointLockerMode(boolean bMode)			// 포인트 락커 모드 사용 유무
	{
		bPtLockeMode = bMode;
	}
	
	private boolean		bExitLogo = true; 		// 기본값은 man 아이콘 표시
	/**
	 * mBaseDensity and mBaseHeight give SDKWebView's height: mBaseHeight x densityDpi /
	 * mBaseDensity.
	 */
	private int			mBaseDensity = 160;
	private int			mBaseHeight = 48;
	/**
	 * Chooses between the flip path and the direct path in rotationImage and postHandler.
	 */
	private boolean		bAnimate = true;
	private boolean		bPtLockeMode = false;
}
