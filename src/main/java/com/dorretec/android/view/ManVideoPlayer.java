/*
 * Shows a full-screen video ad inside this RelativeLayout and reports each outcome to a listener
 * as an integer code. showAd checks the ids and the network, then fetches a JSON ad description on
 * a worker thread. On success it posts to the main thread to build a black layout holding a
 * SurfaceView, a spinner, a click image, a logo and a countdown. The surface callback then creates
 * the MediaPlayer, and playback starts once both onPrepared and onVideoSizeChanged have fired.
 * Tracking URLs and flags are written by the worker thread and read later on the UI thread.
 * Removing the view from its parent runs onDetachedFromWindow, which reports the elapsed seconds
 * and releases everything.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorretec.android.network.NetWork;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * The view is its own MediaPlayer and SurfaceHolder listener, so every player and surface callback
 * lands in the methods below.
 */
public class ManVideoPlayer extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, 
																MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback{

	/**
	 * Sizing modes read by arrangeVideo; MODE_ORIGNAL below is the fourth.
	 */
	public static final int MODE_NORMAL  = 0;
    public static final int MODE_WIDE    = 1;
    public static final int MODE_STRETCH = 2;
	
	/**
	 * Base endpoint for the ad request. showAd appends "/" + app id + window id and a query string
	 * to it.
	 */
	final String URL_VIDEO = ShareUtil.Domain + "/movie.mezzo";
	
	public final static int MODE_ORIGNAL = 3;
	
	/**
	 * Created inside the UI runnable posted by showAd, so both stay null until an ad has been
	 * received.
	 */
	SurfaceView			mPreview 			= null;
	SurfaceHolder 		holder 				=  null;
	public MediaPlayer	mMediaPlayer		= null;
	
	/**
	 * The two readiness flags gate startVideoPlayback; doCleanUp resets them before each new
	 * player.
	 */
	private boolean 	mIsVideoSizeKnown 			= false;
	private boolean 	mIsVideoReadyToBePlayed 	= false;
	private NetWork		network						= null;
	
	/**
	 * Filled from the JSON response on the worker thread. mVideoURI also gets the display width
	 * and height appended to it.
	 */
	String	mVideoURI 				= "";
	String	mClickURI				= "";
	String  mRanding_url			= "";
	String	mImps_api				= "";
	String	mView_api				= "";
	String	mSec_api				= "";
	String	mTnt_api				= "";
	String mLogoImgPath				= "";
	/**
	 * Stays null until createAdLogoImageView finishes decoding the logo. The logo's click handler
	 * does nothing while it is null.
	 */
	Drawable adLogoIcon				= null;
	
	ProgressBar progressbar_buffer	= null;
	/**
	 * Each Handler binds to the looper of the thread that constructs the view, so runnables posted
	 * to them run on that thread.
	 */
	Handler handler					= new Handler();
	private Handler handler_surface = new Handler();
	private Handler mtHandler		= new Handler();
	
	private int		mScreenMode		= MODE_WIDE; // 16:9 size
	int	mdensity					= 0;
	
	LinearLayout 			mcount_layout 	= null;
	/**
	 * The position-polling runnable built by startVideoPlayback; doCleanUp removes it from the
	 * preview's queue.
	 */
	private Runnable 		mRunnable 		= null;
	
	/**
	 * Skip threshold in seconds, parsed from m_limitSecond. When it is 0 or below, no countdown or
	 * skip is offered.
	 */
	public int				m_nlimtSec		= 0;
	
	private String m_strDeviceID			= null;
	String mdeviceVersion					= "";
	String mdeviceModel						= "";
	String mdeviceOS						= "Android OS";
	public String mWindowID					= "";
	public	String mAppID					= "";
	String m_limitSecond					= "";
	/**
	 * Set true by the countdown poll once the threshold is reached; until then clicks on the
	 * countdown are ignored.
	 */
	boolean mbSkipStatus					= false;
	/**
	 * Makes onCompletion send view_api at most once.
	 */
	private boolean mbCheckRequestViewAPI	= false; 
	/**
	 * Keeps startVideoPlayback from running twice, because onPrepared and onVideoSizeChanged can
	 * each meet the start condition.
	 */
	private boolean	mbStartMediaPlay		= false;
	
	ImageView m_imgLogo						= null;
	ImageView m_left_adClick				= null;
	Context mContext						= null;
	
	public	ManVideoPlayerListener		mManPlayerListner 		= null;
	private	ManVideoPlayerErrorListener	mManPlayerErrorListner 	= null;
	
	TelephonyManager tm						= null;
	MyPhoneStateListener phoneStateListener	= null;
	
	int	m_nResonCode						= -1;// 1:Complete, 3:clicked, 4:phonecalled
	
	
	/**
	 * Both constructors keep the context and build the NetWork helper used for the connectivity
	 * check in showAd.
	 */
	public ManVideoPlayer(Context context) {
		super(context);
		mContext = context;
		network = new NetWork(context);
	}
	
	public ManVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        network = new NetWork(context);
    }
	
	/**
	 * Validation comes first: an empty app id or window id reports -400, and no connectivity
	 * reports -100. Only after that does a worker thread do the request and parsing. Calling
	 * showAd again first releases any existing player through finalize.
	 */
	public final void showAd(){
		if(mMediaPlayer != null){
			finalize();
		}
		
			if(mAppID != null && mAppID.length() > 0){
				if(mWindowID != null && mWindowID.length() > 0){
					if(network.IsNetWorkConnected()){
						// Model and version are stored in fields because the User-Agent here and
						// in SendRequestAd_Server is built from them. Tracking requests made
						// before showAd reaches this point send empty values.
						mdeviceVersion = Build.VERSION.RELEASE;
						mdeviceModel = Build.MODEL;
						
						String strversion = mdeviceVersion;
						if(strversion.length() > 3) strversion.substring(0, 3);
						// The ids are copied into finals so the anonymous thread uses the values
						// from the moment of the call.
						final String mAppID_api	= mAppID;
						final String mWindowID_api	= mWindowID;
						new Thread(){
							public void run(){
								try{
									StringBuilder site = new StringBuilder();
									// Example: with app id "A" and window id "W" the path is
									// "/AW?" followed by the ShareUtil parameters, "&os=3", and
									// the device info.
									String log_parameters = "/" + mAppID_api + mWindowID_api + "?" + ShareUtil.getGoogleAdvertiseIDParameter2(mContext) +"&os=3" + ShareUtil.getDeviceInfo(mContext, "4");
									URL url = new URL(URL_VIDEO + log_parameters);
									HttpURLConnection conn = (HttpURLConnection) url.openConnection();
									if(null != conn){
										BufferedReader br = null;
										String strData = "";
										try{
										String strUserAgent = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " " + "MezzoSDKVer=1.0";
										
										conn.setRequestProperty ( "User-Agent", strUserAgent );
										// Connect and read each time out after 5 seconds. A
										// timeout throws into the outer catch and reports -200.
										conn.setConnectTimeout(5000);
										conn.setReadTimeout(5000);
										int i_responseCode = conn.getResponseCode();
										// Any status other than 200 reports -200 without reading a
										// body.
										if(i_responseCode == HttpURLConnection.HTTP_OK){
											br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
											String strLine="";
											while ((strLine = br.readLine()) != null) {
												site.append(strLine+"\n");
											}
											br.close();
											strData = site.toString();
											
											site.delete(0, site.length());
											
											// An empty body reports -200.
											if(strData.length() > 0){
												String errorCode 	= "";
												try{
													JSONObject json = new JSONObject(strData);
													// getString throws JSONException when a key is
													// absent. The catch below then reports -200, so
													// every key read in the success branch must be
													// present.
													errorCode				= json.getString("error_code");
													if(errorCode != null && errorCode.length() > 0){
														if(errorCode.equalsIgnoreCase("0")){
															// These results are discarded. The calls only
															// require the keys to exist, because a missing one
															// throws and ends as -200.
															json.getString("version");
															json.getString("cmp_no");
															json.getString("ads_no");
															json.getString("img_no");
															
															mVideoURI		= json.getString("movie_api");
															mClickURI 		= json.getString("click_api");
															mRanding_url	= json.getString("randing_url");	
															mImps_api		= json.getString("imps_api");
															mView_api		= json.getString("view_api");
															mSec_api		= json.getString("sec_api");
															mTnt_api		= json.getString("tnt_api");
															
															json.getString("click_action_type");
															// Kept as a string and parsed to m_nlimtSec only
															// when playback starts.
															m_limitSecond	= json.getString("skip");
															
															// Screen density picks the logo key. Low, medium and
															// high use small_icon; xhigh uses big_icon; xxhigh
															// uses hd_icon; any other density, such as xxxhigh,
															// falls back to big_icon.
															mdensity = mContext.getResources().getDisplayMetrics().densityDpi ;
															switch(mdensity){
																case DisplayMetrics.DENSITY_HIGH:
																case DisplayMetrics.DENSITY_MEDIUM:
																case DisplayMetrics.DENSITY_LOW:
																	mLogoImgPath	= json.getString("small_icon");
																break;
																case DisplayMetrics.DENSITY_XHIGH:	
																	mLogoImgPath	= json.getString("big_icon");
																break;
																case DisplayMetrics.DENSITY_XXHIGH:
																	mLogoImgPath	= json.getString("hd_icon");
																break;
																default:	
																	mLogoImgPath	= json.getString("big_icon");
																break;
															}
															// With an empty movie_api the thread ends here with
															// no listener callback and no layout.
															if(mVideoURI != null && mVideoURI.length() > 0){
																int deviceWidth = 0;
																int deviceHeight = 0; 
																Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
																if(display != null){
																	deviceWidth = display.getWidth();
																	deviceHeight = display.getHeight();
																	// The default display's pixel size is concatenated
																	// straight onto the URL. For example, a movie_api of
																	// U on a 1080x1920 display becomes U + "1080/1920".
																	mVideoURI  += deviceWidth + "/" + deviceHeight;
																}
																// Views must be built on the handler's thread, so
																// everything below runs there rather than on the
																// worker thread.
																handler.post(new Runnable(){
																	public void run(){
																		if(mManPlayerListner != null){
																			// Code 0 reaches the listener before the layout
																			// exists. The error codes, by contrast, are
																			// delivered on the worker thread.
																			mManPlayerListner.onManPlayerReceive(0);
					 													}
																		
																		RelativeLayout mainlayout = new RelativeLayout(mContext);
																		mainlayout.setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
																		mainlayout.setBackgroundColor(Color.BLACK);
					 														
					 													mPreview = new SurfaceView(mContext);
					 													LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					 													params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					 														
					 													holder = mPreview.getHolder();
					 													// Registering this view makes surfaceCreated run
					 													// once the SurfaceView is attached and its surface
					 													// exists. That is where the MediaPlayer gets
					 													// created.
					 													holder.addCallback(ManVideoPlayer.this);
					 													holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					 						
					 													mPreview.setFocusable(true);
					 													mPreview.setFocusableInTouchMode(true);
					 													mPreview.requestFocus();
					 													
					 													// first showAD-> progressbar_buffer create -> show 
					 													progressbar_buffer = new ProgressBar(mContext, null, android.R.attr.progressBarStyle);
					 													LayoutParams layout_buffer = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					 													layout_buffer.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					 													
					 														
					 													LayoutParams params_lefticon = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					 													params_lefticon.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					 													params_lefticon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					 													// getGapDensty returns raw pixels, not dp, so the
					 													// margins only vary by density bucket.
					 													params_lefticon.bottomMargin = getGapDensty();
										  
					 													m_left_adClick = new ImageView(mContext);
					 													m_left_adClick.setImageDrawable(getDefaultImage());
					 													// The click image and the logo stay hidden until the
					 													// polling runnable sees a playback position above 0.
					 													m_left_adClick.setVisibility(View.GONE);
					 														
					 													LayoutParams params_Icon = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					 													params_Icon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					 													params_Icon.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					 													
					 													params_Icon.topMargin = getGapDensty();
					 													params_Icon.rightMargin = getGapDensty();
					 													
					 													m_imgLogo = new ImageView(mContext);
					 													m_imgLogo.setImageDrawable(null);
					 													m_imgLogo.setVisibility(View.GONE);
					 													m_imgLogo.setOnClickListener(new View.OnClickListener() {
					 														@Override
																			public void onClick(View v) {
					 															// Logo clicks act only after the logo bitmap has
					 															// been downloaded. They send click_api with device
					 															// parameters, open the landing page, and record
					 															// reason 3 for the seconds report.
					 															if(adLogoIcon != null){
					 																if(mClickURI != null && mClickURI.length() > 0){
					 																	SendRequestAd_Server(mClickURI, true);
																					}
			 
					 																if(mRanding_url != null && mRanding_url.length() > 0){
					 																	gorandingPage(mRanding_url);
					 																}
					 																m_nResonCode = 3;
					 															}
					 														}
					 													});
					 													
					 													mcount_layout = new LinearLayout(mContext);
				           	                                            LinearLayout.LayoutParams layout_linearparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				           	                                            mcount_layout.setLayoutParams(layout_linearparam);
				           	                                            // The countdown starts with the "5" image whatever
				           	                                            // the skip value is; the first poll replaces it. It
				           	                                            // stays hidden unless a positive skip limit exists.
				           	                                            mcount_layout.setBackgroundDrawable(getCountImage(5));
				           	                                            mcount_layout.setGravity(Gravity.CENTER);
				           	                                            mcount_layout.setVisibility(View.GONE);
				           	                                            
				           	                                            LayoutParams params_update = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				           	                                            params_update.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				           	                                            params_update.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				           	                                            params_update.bottomMargin = getGapDensty();
			           	                                            	params_update.rightMargin = getGapDensty();
					 	    												mainlayout.setGravity(Gravity.CENTER);
			           	                                            	
					 														// mainlayout is attached first and then filled.
					 														// Children added later draw on top, so the spinner
					 														// added last sits above the video.
					 														addView(mainlayout);
					 														mainlayout.addView(mPreview, params);
					 														mainlayout.addView(m_left_adClick, params_lefticon);
					 														mainlayout.addView(m_imgLogo, params_Icon);
					 														mainlayout.addView(mcount_layout, params_update);
					 														mainlayout.addView(progressbar_buffer, layout_buffer);
					 														
					 														m_left_adClick.setOnClickListener(new View.OnClickListener() {
					 															@Override
				 																public void onClick(View v) {
					 																if(mClickURI != null && mClickURI.length() > 0){
					 																	SendRequestAd_Server(mClickURI, true);
					 																}
					 		 														
					 																if(mRanding_url != null && mRanding_url.length() > 0){
					 																	gorandingPage(mRanding_url);
					 																}
					 																
					 																m_nResonCode = 3;
					 															}
					 														});
					 														
					 														mcount_layout.setOnClickListener(new View.OnClickListener() {
					 															@Override
				 																public void onClick(View v) {
					 																// Before the skip threshold, clicks here do nothing.
					 																// Afterwards the listener gets 2 and the view
					 																// removes itself, which triggers the detach cleanup.
					 																if(mbSkipStatus){ // skip Status Enable
					 																	// Invoke the Delegate to push the event to the client 
					 																	if(mManPlayerListner != null){
					 																		mManPlayerListner.onManPlayerReceive(2);
					 																	}
																							
					 																	selfDestoryPlayer();
					 																	return;
					 																}
				 																}
					 														});
					 														
					 														// Call-state changes are watched so a ringing phone
					 														// can set reason 4; finalize unregisters the
					 														// listener.
					 														phoneStateListener = new MyPhoneStateListener();
					 														tm =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
					 														tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
					 														
					 														// The logo download starts last, after all views
					 														// exist, so postHandler always finds m_imgLogo set.
					 														if(mLogoImgPath != null && mLogoImgPath.length() > 0){
					 															createAdLogoImageView(mLogoImgPath);
					 														}
					 														
					 													}
					 												});
															}
														}else if(errorCode.equalsIgnoreCase("1")){
															if(mManPlayerListner != null){
																mManPlayerListner.onManPlayerReceive(-300);
															}
														}else if(errorCode.equalsIgnoreCase("2")){
															if(mManPlayerListner != null){
																mManPlayerListner.onManPlayerReceive(-400);
															}
														}else if(errorCode.equalsIgnoreCase("3")){
															if(mManPlayerListner != null){
																mManPlayerListner.onManPlayerReceive(-500);
															}
														}else if(errorCode.equalsIgnoreCase("4")){
															if(mManPlayerListner != null){
																mManPlayerListner.onManPlayerReceive(-600);
															}
														}else if(errorCode.equalsIgnoreCase("5")){
															if(mManPlayerListner != null){
																mManPlayerListner.onManPlayerReceive(-700);
															}
														}else{
															if(mManPlayerListner != null){
																mManPlayerListner.onManPlayerReceive(-200);
															}
														}
													}else{
														if(mManPlayerListner != null){
															mManPlayerListner.onManPlayerReceive(-200);
														}
													}
												}catch(Exception e){
													if(mManPlayerListner != null){
				 											mManPlayerListner.onManPlayerReceive(-200);
				 										}
												}
											}else{
												if(mManPlayerListner != null){
				 									mManPlayerListner.onManPlayerReceive(-200);
				 								}
				 							}
										}else{
											if(mManPlayerListner != null){
				 								mManPlayerListner.onManPlayerReceive(-200);
				 							}
										}
										
										}finally{
											conn.disconnect();
											if(br != null) br.close();
										}
									}
								}catch(Exception e){
									if(mManPlayerListner != null){
				 						mManPlayerListner.onManPlayerReceive(-200);
				 					}
								}
							}
						}.start();
					}else{
						if(mManPlayerListner != null){
		 					mManPlayerListner.onManPlayerReceive(-100);
		 				}
					}
				}else{
					// A missing window id reports the same -400 as a missing app id. Without a
					// listener the method just falls through to its end.
					if(mManPlayerListner != null){
						mManPlayerListner.onManPlayerReceive(-400); 
						return;
					}
				}
			}else{
				if(mManPlayerListner != null){
					mManPlayerListner.onManPlayerReceive(-400); 
					return;
				}
			}
	}

	/**
	 * Called directly by showAd and onDetachedFromWindow, not only by the garbage collector. It
	 * resets and releases the player and nulls the field, so later calls skip that step. It then
	 * clears the readiness flags and pending poll, and stops the call-state listener.
	 */
	@Override
    protected void finalize() {
        try {
			if (mMediaPlayer != null) {
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        doCleanUp();
        
        if(tm != null && phoneStateListener != null){
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
        
    }
	
    /**
     * A null argument is ignored, so an existing listener cannot be cleared through this setter.
     */
    public void setManVideoPlayerListner(ManVideoPlayerListener mpListner) {
		if (mpListner != null) {
		    mManPlayerListner = mpListner;
		}
    }

    public void setManVideoPlayerErrorListner(ManVideoPlayerErrorListener mpErrorListner) {
		if (mpErrorListner != null) {
		    mManPlayerErrorListner = mpErrorListner;
		}
    }

    @Override
    protected void onDetachedFromWindow() {
    	
    	// Elapsed seconds come from truncating milliseconds: 14,900 ms gives 14. After a click the
    	// report is sent only below 15 seconds. After completion (reason 1) no report is sent. For
    	// every other reason, including skip, ringing, errors and the initial -1, the report is
    	// always sent. This must run before finalize, which nulls the player.
    	if(mSec_api != null && mSec_api.length() > 0 && mMediaPlayer != null){
    		int ncurrentPosition 	= mMediaPlayer.getCurrentPosition();
    		int nCheckSec 		 	= ncurrentPosition / 1000;
    		
    		if(m_nResonCode == 3){ // clicked
    			if(nCheckSec < 15){
    				String strSecURL = mSec_api + "&sec=" + nCheckSec;
					SendRequestAd_Server(strSecURL, true);
    			}
    		}else if(m_nResonCode != 1){ // 1 : onCompletion Call
    			String strSecURL = mSec_api + "&sec=" + nCheckSec;
				SendRequestAd_Server(strSecURL, true);
    		}
    	}
    	
    	// The player is released before its bitmaps are recycled, and recycling happens only once
    	// the view is leaving the window.
    	finalize();
    	
    	// The countdown background was decoded by getCountImage and is held only here, so it is
    	// recycled by hand.
    	if(mcount_layout != null){
    		Drawable d = mcount_layout.getBackground();
    		if(d != null){
				if(d instanceof BitmapDrawable){
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					if(b != null)
					{
						b.recycle();
					}
				}
				d.setCallback(null);
			}
    	}
    	
    	if(m_left_adClick != null) recycleBitmap(m_left_adClick);
    	if(m_imgLogo != null) recycleBitmap(m_imgLogo);
    	

		// super runs last, after the player and bitmaps are released.
		super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Re-layout is posted so it runs after the current layout pass, and only when a player and
    	// surface exist to size.
    	if(holder != null && mMediaPlayer != null){
    		handler_surface.post(new Runnable(){
    			@Override
				public void run(){
    				arrangeVideo();
    			}
    		});
    	}
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
    	
    }

    // Streams the video from mVideoURI and plays it on the surface
    @Override
    public void surfaceCreated(SurfaceHolder surfaceholder) {
		// The null check on mMediaPlayer stops a recreated surface from building a second player.
		// Listeners are set after prepareAsync. Prepared and size events arrive through this
		// thread's looper, so they cannot fire before this method returns.
		if(surfaceholder != null && mMediaPlayer == null){
			if(mVideoURI != null && mVideoURI.length() > 0){
			    doCleanUp();
			    try {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(mVideoURI);
					mMediaPlayer.setDisplay(holder);
					mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mMediaPlayer.prepareAsync();
					
					mMediaPlayer.setOnBufferingUpdateListener(this);
					mMediaPlayer.setOnCompletionListener(this);
					mMediaPlayer.setOnPreparedListener(this);
					mMediaPlayer.setOnErrorListener(this);
					mMediaPlayer.setOnVideoSizeChangedListener(this);
					mMediaPlayer.setScreenOnWhilePlaying(true);
				} catch (Exception e) {
					if(mManPlayerListner != null){
						// A failure to set the source or start preparing reports -800, the same
						// code onError uses.
						mManPlayerListner.onManPlayerReceive(-800);
					}
				}
			}
		}
    }
 
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) 
    {
    }
    
    /*
     * MediaPlayer onVideoSizeChanged implementation
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    	// A width or height of 0 means the size is not known yet, so the call is ignored.
    	if (width == 0 || height == 0) {
		    return;
		}
		
		mIsVideoSizeKnown = true;
		
		// Whichever of onVideoSizeChanged and onPrepared finishes second starts playback;
		// mbStartMediaPlay blocks a repeat.
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
		    startVideoPlayback();
		}
    }

    /*
     * MediaPlayer onPrepared implementation
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
    	// The three-part test is the same one onVideoSizeChanged uses. Both paths must agree, or
    	// playback could start twice or never.
    	mIsVideoReadyToBePlayed = true;
		
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
		    startVideoPlayback();
		}
    }

    /*
     * MediaPlayer onCompletion implementation
     */
    @Override
    public void onCompletion(MediaPlayer arg0) {
    	// Reason 1 makes onDetachedFromWindow skip the elapsed-seconds report.
    	m_nResonCode = 1;
		
		// DURATION OF VIDEO CLIP IS OVER - Report the event back to the Client Application Activity
		if(arg0 != null){
			if(mView_api != null && mView_api.length() > 0){
				if(mbCheckRequestViewAPI == false){
					mbCheckRequestViewAPI = true;
					SendRequestAd_Server(mView_api, true);
				}
			}
		}
		if (mManPlayerListner != null) {
			mManPlayerListner.onManPlayerReceive(1);
		}
		
		selfDestoryPlayer();
    }

    /*
     * MediaPlayer onError implementation
     */
    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
    	// A playback error is reported to the listener as -800. Removing the view triggers
    	// onDetachedFromWindow, which reports elapsed seconds and releases the player.
    	if (mManPlayerListner != null) {
    		mManPlayerListner.onManPlayerReceive(-800);
    	}
    	selfDestoryPlayer();
    	// Returning true keeps MediaPlayer from also calling onCompletion.
    	return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    	
    }

    /*
     * Prevent user interactions
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Touches that no child handled, meaning anything outside the click image, logo or
    	// countdown, are consumed here. Views beneath the ad never receive them.
    	return true;
    }
   
    /*
     * Resets the playback state flags and stops the pending position checks
     */
    private void doCleanUp() {
    	mIsVideoReadyToBePlayed = false;
    	mbStartMediaPlay = false;
		mIsVideoSizeKnown = false;
		if(mPreview != null)
		{
			mPreview.removeCallbacks(mRunnable);
		}
    }
    
    /**
     * This runs only from the two player callbacks, once the player is prepared and its size is
     * known.
     */
    private void startVideoPlayback() {
    	if (progressbar_buffer != null) {
    		progressbar_buffer.setVisibility(View.GONE);
		}
    	
    	// This applies the current mode; arrangeVideo is posted rather than run inline.
    	setVideoMode(mScreenMode);
		
		mMediaPlayer.start();
		mbStartMediaPlay = true;
		
		if(mImps_api != null && mImps_api.length() > 0){
			// The impression URL gets device parameters appended. The second tracking URL is
			// requested as it is.
			SendRequestAd_Server(mImps_api, true);
		}
		
		if(mTnt_api != null && mTnt_api.length() > 0){
			SendRequestAd_Server(mTnt_api, false);
		}
		
		// A value that is not a number sets the limit to 0. An empty string leaves m_nlimtSec at
		// its previous value, which starts at 0.
		if(m_limitSecond != null && m_limitSecond.length() > 0){
    		try{
    			m_nlimtSec = Integer.parseInt(m_limitSecond);
    		}catch(NumberFormatException e){
    			m_nlimtSec = 0;
    		}
    	}
		
		// With a skip limit, the first poll runs after 200 ms, then every 150 ms through the
		// preview. Example with limit 5: at 2,300 ms nCheckSec is 2, so ncal is 3 and the "3"
		// image shows. From 5,000 ms on, the skip image shows and polling stops.
		if(m_nlimtSec > 0){
			mRunnable = new Runnable() {
				@Override
			    public void run() {
					MediaPlayer mediaPlayer = mMediaPlayer;
					
					try{
						if (mediaPlayer != null) {
				            int ncurrentPositionMS = mMediaPlayer.getCurrentPosition();
				            int nCheckSec = ncurrentPositionMS / 1000;

				            // The overlay images and countdown appear only once the player reports
				            // a position above 0.
				            if ( ncurrentPositionMS > 0) {
				            	mcount_layout.setVisibility(View.VISIBLE);
				            	m_left_adClick.setVisibility(View.VISIBLE);
				            	m_imgLogo.setVisibility(View.VISIBLE);
				            }

				            // Reaching the threshold enables skipping, swaps in the skip image,
				            // and ends the loop.
				            if (nCheckSec >= m_nlimtSec) {
				            	mbSkipStatus = true;
				            	
				            	if(mcount_layout != null){
				            		Drawable d = mcount_layout.getBackground();
				            		if(d != null){
										if(d instanceof BitmapDrawable){
											Bitmap b = ((BitmapDrawable)d).getBitmap();
											if(b != null)
											{
												b.recycle();
											}
										}
										d.setCallback(null);
									}
				            		mcount_layout.setBackgroundDrawable(getCountImage(-1));
				            	}
				            	mPreview.removeCallbacks(mRunnable);
				            	
								} else {
									// In this branch nCheckSec is always below the limit, so ncal
									// is at least 1. Values above 10 show the "10" image: a limit
									// of 15 at 1 s gives ncal 14, which still shows "10".
									if(m_nlimtSec > nCheckSec){
										int ncal = m_nlimtSec - nCheckSec;
										if( mcount_layout != 	null){
											Drawable d = mcount_layout.getBackground();
						            		if(d != null){
												if(d instanceof BitmapDrawable){
													Bitmap b = ((BitmapDrawable)d).getBitmap();
													if(b != null)
													{
														b.recycle();
													}
												}
												d.setCallback(null);
											}
											mcount_layout.setBackgroundDrawable(getCountImage(ncal));
											
										}
									}
				            		mPreview.removeCallbacks(mRunnable);
				            		// Removing before posting keeps at most one pending copy of
				            		// the runnable in the preview's queue.
				            		mPreview.postDelayed(mRunnable, 150);
								}
						}
			        } catch(Exception e){
			            
			        }
			    }
			};
			mtHandler.postDelayed(mRunnable, 200);
		}else{ // check playing Time
			mRunnable = new Runnable() {
				@Override
			    public void run() {
					MediaPlayer mediaPlayer = mMediaPlayer;
					
					try{
						if (mediaPlayer != null) {
				            int ncurrentPositionMS = mMediaPlayer.getCurrentPosition();
				            
				            if (ncurrentPositionMS > 0) {
				            	m_left_adClick.setVisibility(View.VISIBLE);
				            	m_imgLogo.setVisibility(View.VISIBLE);
				            	
				            	mPreview.removeCallbacks(mRunnable);
							} else {
				            	mPreview.removeCallbacks(mRunnable);
				            	mPreview.postDelayed(mRunnable, 150);
				            }
						}
					}catch(Exception e){
						
					}
			    }
			};
			mtHandler.postDelayed(mRunnable, 200);
		}
	}
    
    /**
     * Method that consolidates the view calculation for video output size,
     * This method assumes that class members: holder, mMediaPlayer, and mScreenMode have been set.
     */
   
    public final void arrangeVideo()
    {
        // Integer division rounds the heights down. Example for a 1080-pixel-wide view: MODE_WIDE
        // gives 1080/16 = 67, times 9 = 603 (not 607.5); MODE_NORMAL gives 1080/4*3 = 810.
        MediaPlayer mediaPlayer = mMediaPlayer;

        try
        {
            if(mediaPlayer != null)
            {
                int mediaWidth = mMediaPlayer.getVideoWidth();
                int mediaHeight = mMediaPlayer.getVideoHeight();

                // These are this view's measured sizes, so they are 0 until the first layout.
                int deviceWidth = getWidth();
                int deviceHeight = getHeight();

                int calculatedWidth = 0;
                int calculatedHeight = 0;

                switch(mScreenMode)
                {
                    case MODE_ORIGNAL:
                        // Device width is used only when the video exceeds the view in both
                        // dimensions. A 1920x1080 video in a 1080x1920 view keeps its native
                        // 1920x1080 because only the width is larger.
                        if(mediaWidth > deviceWidth && mediaHeight > deviceHeight)
                        {
                            calculatedWidth = deviceWidth;
                            calculatedHeight = deviceWidth / 4 * 3;
                        }
                        else
                        {
                            calculatedWidth = mediaWidth;
                            calculatedHeight = mediaHeight;
                        }
                        break;
                    case MODE_STRETCH:
                        {
	                        calculatedWidth = deviceWidth;
	                        calculatedHeight = deviceHeight;
	                        break;
                		}
                    case MODE_WIDE:
	                    {
	                        calculatedWidth = deviceWidth;
	                        calculatedHeight = (deviceWidth / 16) * 9;
	                        break;
	                    }
                    // A mode outside the four constants leaves both sizes at 0.
                    case MODE_NORMAL:
	                    {
	                        calculatedWidth = deviceWidth;
	                        calculatedHeight = (deviceWidth / 4) * 3;
	                        break;
	                    }
                }

                if(holder != null)
                {
                	// The SurfaceView is laid out with WRAP_CONTENT and centered, so it takes this
                	// requested size.
                	holder.setFixedSize(calculatedWidth, calculatedHeight);
                }
            }
        }catch(Exception ex) {}

    }
    
    public void setOrientationChange(int orientationScreenMode) {
    }
    
    /**
     * Before a player and surface exist, this only stores the mode, which startVideoPlayback
     * applies later.
     */
    public void setVideoMode(int screenMode) {
    	mScreenMode = screenMode;
    	
    	if(holder != null && mMediaPlayer != null){
    		handler_surface.post(new Runnable(){
    			@Override
				public void run(){
    				arrangeVideo();
    			}
    		});
    	}
    }
  
    /**
     * This opens the URL with ACTION_VIEW from the stored context. Clearing the component and
     * selector leaves the choice of app to the system.
     */
    public final void gorandingPage(String strurl){
		if(strurl != null && strurl.length() > 0){
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse(strurl));
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setComponent(null);
			i.setSelector(null);
			mContext.startActivity(i);
		}
	}
	
	/**
	 * Does nothing when the view has no parent. When it does, removal leads to
	 * onDetachedFromWindow, which does the reporting and releasing.
	 */
	public void selfDestoryPlayer() {
		if ((ViewGroup) getParent() != null) {
			ViewGroup viewGroup = (ViewGroup) getParent();
			viewGroup.removeView(this);
	    }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if( holder != null && mMediaPlayer != null ) {
			// Re-arrange the video after a delay
			Runnable runable = new Runnable(){
				public void run(){
					arrangeVideo();
				}
			};
			// The 1-second delay gives the view time to be re-measured for the new configuration,
			// since arrangeVideo reads getWidth and getHeight.
			handler_surface.postDelayed(runable, 1000);
	    }
	}
	
	/**
	 * Gap in raw pixels: 10 for low, medium and high, 16 for xhigh, 20 for xxhigh. Any other
	 * density keeps the default 16.
	 */
	public final int getGapDensty(){
		int ndensity = mContext.getResources().getDisplayMetrics().densityDpi;
		int ngap = 16;
		switch(ndensity){
			case DisplayMetrics.DENSITY_LOW:	
			case DisplayMetrics.DENSITY_MEDIUM:
			case DisplayMetrics.DENSITY_HIGH:
				ngap = 10;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				ngap = 16;
				break;	
			case DisplayMetrics.DENSITY_XXHIGH:
				ngap = 20;
				break;	
		}
		return ngap;
	}
	
	/**
	 * Picks the click image asset by density bucket, with unlisted densities using the xhigh file.
	 * Any failure returns null.
	 */
	public final Drawable getDefaultImage(){
		Drawable imgdrawable = null;
		AssetManager assetManager = mContext.getAssets();
		 
		try{
			
			InputStream is = null;
			int ndensity = mContext.getResources().getDisplayMetrics().densityDpi;
			switch(ndensity){
				case DisplayMetrics.DENSITY_LOW:
				case DisplayMetrics.DENSITY_MEDIUM:
				case DisplayMetrics.DENSITY_HIGH:
					is = assetManager.open("left_adclick_high.png");
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					is = assetManager.open("left_adclick_exhigh.png");
					break;
				case DisplayMetrics.DENSITY_XXHIGH:
					is = assetManager.open("left_adclick_exxhigh.png");
					break;
				default:
					is = assetManager.open("left_adclick_exhigh.png");
					break;
			}
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decoding treats the asset as 160 dpi and scales by densityDpi/160. On a 320 dpi
			// screen, for example, the bitmap is doubled.
			opt.inDensity = 160;
			opt.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
			opt.inScaled = true;
			
			Bitmap bi = BitmapFactory.decodeStream(is, null, opt);
			imgdrawable = new BitmapDrawable(bi);
			is.close();
			
		}catch(Exception e){}
		 
		return imgdrawable;
	}
	
	/**
	 * nTime 1 to 10 selects that digit's image and -1 selects the skip image. Any other value,
	 * including 0 or 14, falls back to "10". The density buckets match getDefaultImage, and any
	 * failure returns null.
	 */
	public final Drawable getCountImage(int nTime){
		Drawable imgdrawable = null;
		AssetManager assetManager = mContext.getAssets();
		
		try{
			InputStream is = null;
			int ndensity = mContext.getResources().getDisplayMetrics().densityDpi;
			switch(ndensity){
				case DisplayMetrics.DENSITY_LOW:	
				case DisplayMetrics.DENSITY_MEDIUM:
				case DisplayMetrics.DENSITY_HIGH:
					switch(nTime){
					case 10:
						is = assetManager.open("count_10_high.png");
						break;
					case 9:
						is = assetManager.open("count_9_high.png");
						break;
					case 8:
						is = assetManager.open("count_8_high.png");
						break;
					case 7:
						is = assetManager.open("count_7_high.png");
						break;
					case 6:
						is = assetManager.open("count_6_high.png");
						break;
					case 5:
						is = assetManager.open("count_5_high.png");
						break;
					case 4:
						is = assetManager.open("count_4_high.png");
						break;
					case 3:
						is = assetManager.open("count_3_high.png");
						break;
					case 2:
						is = assetManager.open("count_2_high.png");
						break;
					case 1:
						is = assetManager.open("count_1_high.png");
						break;
					case -1:
						is = assetManager.open("count_skip_high.png");
						break;
					default:
						is = assetManager.open("count_10_high.png");
						break;
					}
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					switch(nTime){
					case 10:
						is = assetManager.open("count_10_exhigh.png");
						break;
					case 9:
						is = assetManager.open("count_9_exhigh.png");
						break;
					case 8:
						is = assetManager.open("count_8_exhigh.png");
						break;
					case 7:
						is = assetManager.open("count_7_exhigh.png");
						break;
					case 6:
						is = assetManager.open("count_6_exhigh.png");
						break;
					case 5:
						is = assetManager.open("count_5_exhigh.png");
						break;
					case 4:
						is = assetManager.open("count_4_exhigh.png");
						break;
					case 3:
						is = assetManager.open("count_3_exhigh.png");
						break;
					case 2:
						is = assetManager.open("count_2_exhigh.png");
						break;
					case 1:
						is = assetManager.open("count_1_exhigh.png");
						break;
					case -1:
						is = assetManager.open("count_skip_exhigh.png");
						break;
					default:
						is = assetManager.open("count_10_exhigh.png");
						break;
					}
					break;	
				case DisplayMetrics.DENSITY_XXHIGH:
					switch(nTime){
					case 10:
						is = assetManager.open("count_10_exxhigh.png");
						break;
					case 9:
						is = assetManager.open("count_9_exxhigh.png");
						break;
					case 8:
						is = assetManager.open("count_8_exxhigh.png");
						break;
					case 7:
						is = assetManager.open("count_7_exxhigh.png");
						break;
					case 6:
						is = assetManager.open("count_6_exxhigh.png");
						break;
					case 5:
						is = assetManager.open("count_5_exxhigh.png");
						break;
					case 4:
						is = assetManager.open("count_4_exxhigh.png");
						break;
					case 3:
						is = assetManager.open("count_3_exxhigh.png");
						break;
					case 2:
						is = assetManager.open("count_2_exxhigh.png");
						break;
					case 1:
						is = assetManager.open("count_1_exxhigh.png");
						break;
					case -1:
						is = assetManager.open("count_skip_exxhigh.png");
						break;
					default:
						is = assetManager.open("count_10_exxhigh.png");
						break;
					}
					break;		
				default:
					switch(nTime){
					case 10:
						is = assetManager.open("count_10_exhigh.png");
						break;
					case 9:
						is = assetManager.open("count_9_exhigh.png");
						break;
					case 8:
						is = assetManager.open("count_8_exhigh.png");
						break;
					case 7:
						is = assetManager.open("count_7_exhigh.png");
						break;
					case 6:
						is = assetManager.open("count_6_exhigh.png");
						break;
					case 5:
						is = assetManager.open("count_5_exhigh.png");
						break;
					case 4:
						is = assetManager.open("count_4_exhigh.png");
						break;
					case 3:
						is = assetManager.open("count_3_exhigh.png");
						break;
					case 2:
						is = assetManager.open("count_2_exhigh.png");
						break;
					case 1:
						is = assetManager.open("count_1_exhigh.png");
						break;
					case -1:
						is = assetManager.open("count_skip_exhigh.png");
						break;
					default:
						is = assetManager.open("count_10_exhigh.png");
						break;
					}
					break;	
			 }
			// Same 160-dpi base scaling as getDefaultImage.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDensity = 160;
			opt.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
			opt.inScaled = true;
			
			Bitmap bi = BitmapFactory.decodeStream(is, null, opt);
			imgdrawable = new BitmapDrawable(bi);
			is.close();
		}catch(Exception e){}
		 
		return imgdrawable;
	}
	
	/**
	 * Fire-and-forget GET on a new thread per call. The body is never read; getResponseCode is
	 * what sends the request. Failures are swallowed. When bparam is true, device parameters are
	 * appended directly, so strURL must already end where they can follow.
	 */
	public final void SendRequestAd_Server(final String strURL, final boolean bparam){
		new Thread(){
			public void run(){
				try{
					
					String strParam = "";
					
					if(bparam){
						strParam = ShareUtil.getGoogleAdvertiseIDParameter(mContext)+ShareUtil.getDeviceInfo(mContext, "4");
					}
					URL url = new URL(strURL+strParam);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					if(null != conn){
						String strUserAgent = mdeviceModel + " " + mdeviceVersion + " " + mdeviceOS + " " + "MezzoSDKVer=1.0";
						
						conn.setRequestProperty ( "User-Agent", strUserAgent );
						conn.setConnectTimeout(5000);
						conn.setReadTimeout(5000);
						conn.getResponseCode();
						conn.disconnect();
					}
				}catch(Exception e){
				}
			}
		}.start();
	}
	
	/**
	 * Recycles the drawable's bitmap and drops its callback. This is only called from
	 * onDetachedFromWindow, after which these views are not drawn.
	 */
	private static void recycleBitmap(ImageView iv)
	{
		if (iv !=null)
		{
			Drawable d = iv.getDrawable();
			if(d != null){
				if(d instanceof BitmapDrawable){
					Bitmap b = ((BitmapDrawable)d).getBitmap();
					if(b != null)
					{
						b.recycle();
					}
				}
				d.setCallback(null);
			}
		}
	}
	
	/**
	 * Only the ringing state is acted on. It sets reason 4, which makes the seconds report go out
	 * on detach.
	 */
	public final class MyPhoneStateListener extends PhoneStateListener { 
		@Override 
		public void onCallStateChanged(int state, String incomingNumber) { 
			if(state == TelephonyManager.CALL_STATE_RINGING){ 
				m_nResonCode = 4;
			} 
		} 
	}
	
	
	/**
	 * Downloads and decodes the logo on a worker thread, scaled like the bundled images. The
	 * result is handed to postHandler so it can be set on the UI thread.
	 */
	private void createAdLogoImageView(String imageurl){
		if(imageurl.length() <= 0) return;
		final String mLogoImgPath = imageurl;
		new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					URL url = new URL(mLogoImgPath);
					// The cast relies on getContent returning a stream for the image response. Any
					// other type throws and lands in the catch.
					InputStream is = (InputStream)url.getContent();
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inDensity = 160;
					opt.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
					opt.inScaled = true;
					
					Bitmap d = BitmapFactory.decodeStream(is, null, opt);
					
					// If decoding yields null, no message is sent and the logo stays empty and
					// unclickable.
					if(null != d){
						adLogoIcon = new BitmapDrawable(d);
						Message message = postHandler.obtainMessage();
						postHandler.sendMessage(message);
					}
					is.close();
				}catch(Exception e){
					System.out.println(e);
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Created while the view is constructed, so handleMessage runs on the constructing thread,
	 * where m_imgLogo can be touched.
	 */
	Handler postHandler = new Handler(){
		public final void handleMessage(Message message)
		{
			m_imgLogo.setImageDrawable(adLogoIcon);
			invalidate();
		}
	};
}
