/*
 * Plays a video from a URI on a surface inside a relative layout, and sends GET requests to stored
 * tracking URLs as playback moves along. When the surface callback arrives and no player exists
 * yet, a MediaPlayer is built and prepared asynchronously. Playback starts only after both
 * onPrepared and a non-zero onVideoSizeChanged have arrived, in either order. Starting sends the
 * impression and tnt requests, then polls the position on a handler to show overlay views and a
 * countdown image. Completion and error report a code to the listener and remove the view from its
 * parent, and detaching may send the played-seconds request before releasing the player.
 */
package com.dorretec.android.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorretec.android.network.NetWork;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ManAfricaVideoPlayer extends RelativeLayout implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {
	//=======================================================================
	///									멤버변수
	//=======================================================================
	private String	                Domain = ShareUtil.Domain+"/movie.mezzo";
	private SurfaceView             mSurfaceView      = null;

	/**
	 * Created in surfaceCreated. While it is non-null, a repeated surface callback builds no
	 * second player. finalize releases it and sets it to null.
	 */
	private MediaPlayer             mMediaPlayer    = null;
	/**
	 * The two readiness flags are set by onVideoSizeChanged and onPrepared, and both must be true
	 * before playback starts. doCleanUp clears both.
	 */
	private boolean                 mIsVideoSizeKnown = false;
	private boolean                 mIsVideoReadyToBePlayed = false;
	/**
	 * Passed to setDataSource. A null or empty value makes surfaceCreated do nothing.
	 */
	private String                  mVideoURI            = "";
	/**
	 * Tracking URLs; null or empty skips the request. imps and tnt are sent when playback starts,
	 * view at most once on completion, and sec on detach with the played seconds appended.
	 */
	private String                  mImps_api            = "";
	private String                  mView_api            = "";
	private String                  mSec_api             = "";
	private String                  mTnt_api             = "";

	private Drawable                adLogoIcon        = null;
	private ProgressBar             progressbar_buffer= null;
	private Handler                 handler           = new Handler();
	private Handler                 handler_surface   = new Handler();
	/**
	 * Runs the position-polling task on the thread that created this view.
	 */
	private Handler                 mtHandler          = new Handler();

	/**
	 * Stored by setVideoMode and passed back to it when playback starts.
	 */
	private int                     mScreenMode       = MODE_WIDE;
	private LinearLayout            mcount_layout      = null;
	/**
	 * The current polling task. It re-posts itself every 150 ms until its stop condition is met.
	 */
	private Runnable                mRunnable         = null;


	/**
	 * Countdown length in seconds, parsed from m_limitSecond when playback starts. A value of zero
	 * or less selects the poll that has no countdown.
	 */
	public int                      m_nlimtSec        = 0;
	private String                  m_strDeviceID     = null;
	private String	                mdeviceVersion      = "";
	private String	                mdeviceModel        = "";
	private String	                mdeviceOS           = "Android OS";


	private Context                 mContext;
	/**
	 * Must parse as a decimal int, otherwise Integer.parseInt throws inside startVideoPlayback.
	 */
	private String                  m_limitSecond     = "";
	
	/**
	 * Keeps the view request to at most one send per view.
	 */
	private boolean                 mbCheckRequestViewAPI = false;
	/**
	 * Set once start() has been called, so whichever readiness callback comes later cannot start
	 * playback a second time.
	 */
	private boolean                 mbStartMediaPlay      = false;
	private ImageView               m_imgLogo              = null;
	private ImageView               m_left_adClick         = null;

	private ManVideoPlayerListener   mManPlayerListner      = null;

	private ManVideoPlayerErrorListener mManPlayerErrorListner = null;

	private TelephonyManager            tm = null;
	private MyPhoneStateListener        phoneStateListener  = null;

	/**
	 * Records how playback ended: -1 at first, 1 after completion, 4 when a call rings.
	 * onDetachedFromWindow reads it to decide whether to send the sec request.
	 */
	private int                    m_nResonCode   = -1;
	//Contructor
	//=======================================================================
	///									생성자
	//=======================================================================
	public ManAfricaVideoPlayer(Context context) {
		super(context);
		// Kept for the asset and resource lookups in getCountImage and the parameter building in
		// SendRequestAd_Server.
		mContext            =  context;
		new NetWork(context);
	}
	public ManAfricaVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext            =  context;
		new NetWork(context);
	}

	public void setLivePlayerMode(){
	}
	public void setBJID(String BJ_ID){
		if(BJ_ID == null){
		}
		else if(BJ_ID.length() <= 0){
		}
	}
	public void setCategoryID(String Category_ID){
		if(Category_ID == null){
		}
		else if(Category_ID.length() <= 0){
		}
	}

	@Override
	protected void finalize(){
		// Releases the player and clears the readiness flags. onDetachedFromWindow calls it
		// directly, so the garbage collector may run it again later; the null check then skips the
		// player.
		try {

			if (mMediaPlayer != null) {
				// Calling reset before release puts the player back in its idle state. If either
				// call throws, the trace is printed and doCleanUp still runs.
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}

		doCleanUp();
	}

	public void setManVideoPlayerListner(ManVideoPlayerListener mpListner){
		// A null argument is ignored; it does not clear a listener that is already set.
		if(mpListner == null){

		}
		else{
			mManPlayerListner = mpListner;
		}
	}

	public void setManVideoPlayerErrorListner(ManVideoPlayerErrorListener mpErrorListner){
		// A null argument is ignored, the same as in setManVideoPlayerListner.
		if(mpErrorListner == null){

		}
		else{
			mManPlayerErrorListner = mpErrorListner;
		}
	}


	@Override
	protected void onDetachedFromWindow() {
		// Reports the whole seconds played before teardown. For example, a position of 12345 ms
		// gives sec=12. With reason 3 the request is sent only under 15 seconds, with reason 1 it
		// is not sent, and with any other reason it is always sent.
		if (mSec_api != null && mSec_api.length() > 0) {
			if (mMediaPlayer != null) {
				int nTotalPlaySec = mMediaPlayer.getCurrentPosition();
				int nPlaySec      = nTotalPlaySec / 1000;
				if(m_nResonCode == 3){
					if (nPlaySec < 15) {
						String strSecAPI = new StringBuilder(mSec_api).append("&sec=").append(nPlaySec).toString();
						SendRequestAd_Server(strSecAPI, true);
					}
				}
				else if(m_nResonCode == 1){

				}
				else {
					String strSecAPI = new StringBuilder(mSec_api).append("&sec=").append(nPlaySec).toString();
					SendRequestAd_Server(strSecAPI, true);
				}
			}
		}

		// Must come after the position read above, because it releases the player.
		finalize();
		super.onDetachedFromWindow();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Builds a player only when none exists; a later callback while one is alive is ignored.
		if(holder != null && mMediaPlayer == null){
			String strURI = mVideoURI;
			if(strURI != null) {
				if(strURI.length() > 0) {
					// Clears the readiness flags so values left from an earlier player cannot
					// start this one early.
					doCleanUp();
					try {
						mMediaPlayer = new MediaPlayer();
						mMediaPlayer.setDataSource(strURI);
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
						// A failure in setDataSource or in any of the setup calls is reported as
						// -800, the same code used for a playback error.
						if (mManPlayerListner == null) {

						} else {
							mManPlayerListner.onManPlayerReceive(-800);
						}
					}
				}
			}
		}
	}


	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {



		// A zero width or height means the size is not known yet, so the callback is ignored.
		if (width != 0 && height != 0) {
			mIsVideoSizeKnown = true;
			// onPrepared and this callback may arrive in either order, and whichever comes second
			// starts playback.
			if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
				startVideoPlayback();
			}
		}
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		mIsVideoReadyToBePlayed = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && !mbStartMediaPlay) {
			startVideoPlayback();
		}
	}


	@Override
	public void onCompletion(MediaPlayer mp) {
		// Marks the end as a completion, so onDetachedFromWindow skips the sec request.
		m_nResonCode = 1;
		if(mp == null){

		}
		else if(mView_api == null){

		}
		else {
			if (mView_api.length() > 0) {
				if(mbCheckRequestViewAPI == false) {
					mbCheckRequestViewAPI = true;
					SendRequestAd_Server(mView_api, true);
				}
			}
		}
		if(mManPlayerListner == null){

		}
		else {
			mManPlayerListner.onManPlayerReceive(1);
		}

		// Removing the view from its parent detaches it, and onDetachedFromWindow then releases
		// the player.
		selfDestoryPlayer();
	}


	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// A playback error is reported to the listener as -800.
		if(mManPlayerListner != null){
			mManPlayerListner.onManPlayerReceive(-800);
		}
		// The reason code is left unchanged here, so on detach the sec request is sent with the
		// seconds played.
		selfDestoryPlayer();
		// Returning true keeps MediaPlayer from also calling onCompletion.
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch, so events do not reach views behind the player.
		return true;
	}




	//=======================================================================
	///									사용자 Method
	//=======================================================================
	private void doCleanUp(){
		// Clears only the readiness flags; mbStartMediaPlay keeps its value.
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown       = false;
	}


	private void startVideoPlayback(){
		setVideoMode(mScreenMode);

		mMediaPlayer.start();
		// The impression request carries the device parameters (true), while the tnt request is
		// sent as given (false).
		mbStartMediaPlay = true;
		if(mImps_api == null){

		}
		else {
			if (mImps_api.length() > 0) {
				SendRequestAd_Server(mImps_api, true);
			}
		}
		if(mTnt_api == null){

		}
		else {
			if (mTnt_api.length() > 0) {
				SendRequestAd_Server(mTnt_api, false);
			}
		}


		if(m_limitSecond == null){

		}
		else {
			if (m_limitSecond.length() > 0) {
				// A null or empty string leaves m_nlimtSec at its earlier value, which starts at
				// 0.
				m_nlimtSec = Integer.parseInt(m_limitSecond);
			}
		}

		// Countdown mode: each poll shows the seconds left and switches to the skip image once the
		// limit is reached.
		if(m_nlimtSec > 0){

			mRunnable = new Runnable() {
				@Override
				public void run() {
					MediaPlayer mplayer = mMediaPlayer;
					try {
						if(mplayer != null){
							int nCurrentPlaySec = mMediaPlayer.getCurrentPosition();
							// Integer division turns milliseconds into whole seconds played.
							int nSecPlay = nCurrentPlaySec/1000;
							// The overlay views become visible once the position has moved past
							// zero.
							if(nCurrentPlaySec > 0){
								mcount_layout.setVisibility(VISIBLE);
								m_left_adClick.setVisibility(VISIBLE);
								m_imgLogo.setVisibility(VISIBLE);
							}

							if(nSecPlay >= m_nlimtSec){
								if(mcount_layout == null){

								}
								else{
									// The old background's bitmap is recycled and its callback
									// detached before it is replaced, so bitmaps decoded on
									// earlier ticks are not kept.
									Drawable drawable = mcount_layout.getBackground();
									if(drawable != null){
										if(drawable instanceof BitmapDrawable){
											Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
											if(bitmap == null){

											}
											else{
												bitmap.recycle();
											}
										}
										drawable.setCallback(null);
									}
									// -1 selects the skip image in getCountImage.
									mcount_layout.setBackgroundDrawable(getCountImage(-1));
								}
								// This branch does not re-post, so polling stops here.
								mSurfaceView.removeCallbacks(mRunnable);
							}
							else {
								if (m_nlimtSec > nSecPlay) {
									// Example: with a limit of 5 and a position of 2300 ms,
									// nSecPlay is 2 and image 3 is shown.
									int nCnt = m_nlimtSec - nSecPlay;
									if (mcount_layout == null) {

									} else {
										Drawable drawable = mcount_layout.getBackground();
										if (drawable != null) {
											if (drawable instanceof BitmapDrawable) {
												Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
												if (bitmap == null) {

												} else {
													bitmap.recycle();
												}
											}
											drawable.setCallback(null);
										}
										mcount_layout.setBackgroundDrawable(getCountImage(nCnt));
									}
								}

								// Removing the task first keeps at most one copy of it waiting in
								// the queue.
								mtHandler.removeCallbacks(mRunnable);
								mtHandler.postDelayed(mRunnable, 150);
							}
						}
					}
					catch (Exception e){

					}
				}
			};
			// The first poll runs 200 ms after playback starts, and the countdown refreshes every
			// 150 ms after that.
			mtHandler.postDelayed(mRunnable, 200);
		}
		else{
			// With no countdown, the task only waits for the position to pass zero and then shows
			// the logo and click views.
			mRunnable = new Runnable() {
				@Override
				public void run() {
					MediaPlayer mplayer = mMediaPlayer;
					try {
						if(mplayer != null){
							int nCurrentPlaySec = mMediaPlayer.getCurrentPosition();
							if(nCurrentPlaySec > 0){
								m_left_adClick.setVisibility(VISIBLE);
								m_imgLogo.setVisibility(VISIBLE);
								mSurfaceView.removeCallbacks(mRunnable);
							}
							else {
								mtHandler.removeCallbacks(mRunnable);
								mtHandler.postDelayed(mRunnable, 150);
							}
						}
					}
					catch (Exception e){

					}
				}
			};
			mtHandler.postDelayed(mRunnable, 200);
		}
	}

	public void setOrientationChange(int nMode){
	}


	public void setVideoMode(int nMode) {
		// Only stores the mode; nothing here changes the layout.
		mScreenMode = nMode;
	}

	public final static int MODE_NORMAL = 0;
	public final static int MODE_WIDE   = 1;
	public final static int MODE_STRETCH= 2;
	public final static int MODE_ORIGNAL= 3;

	/**
	 * Loads a countdown image from assets, chosen by screen density and count. Counts 1 to 10 pick
	 * their own image, -1 picks the skip image, and any other count gets the 10 image. Low, medium
	 * and high density share the high set, extra-extra-high has its own set, and extra-high and
	 * every other density use the exhigh set. Returns null if opening or decoding throws; the
	 * stream is then left unclosed.
	 */
	public final Drawable getCountImage(int nCount) {
		Drawable drawable = null;
		AssetManager asset = mContext.getAssets();
		InputStream istm = null;
		try {
			DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
			int nDensity = dm.densityDpi;
			switch (nDensity) {
				case 120:
				case DisplayMetrics.DENSITY_MEDIUM:
				case DisplayMetrics.DENSITY_HIGH:
					switch (nCount) {
						case 1:
							istm = asset.open("count_1_high.png");
							break;
						case 2:
							istm = asset.open("count_2_high.png");
							break;
						case 3:
							istm = asset.open("count_3_high.png");
							break;
						case 4:
							istm = asset.open("count_4_high.png");
							break;
						case 5:
							istm = asset.open("count_5_high.png");
							break;
						case 6:
							istm = asset.open("count_6_high.png");
							break;
						case 7:
							istm = asset.open("count_7_high.png");
							break;
						case 8:
							istm = asset.open("count_8_high.png");
							break;
						case 9:
							istm = asset.open("count_9_high.png");
							break;
						case 10:
							istm = asset.open("count_10_high.png");
							break;
						case -1:
							istm = asset.open("count_skip_high.png");
							break;
						default:
							istm = asset.open("count_10_high.png");
							break;
					}
					break;

				case DisplayMetrics.DENSITY_XHIGH:
					switch (nCount) {
						case 1:
							istm = asset.open("count_1_exhigh.png");
							break;
						case 2:
							istm = asset.open("count_2_exhigh.png");
							break;
						case 3:
							istm = asset.open("count_3_exhigh.png");
							break;
						case 4:
							istm = asset.open("count_4_exhigh.png");
							break;
						case 5:
							istm = asset.open("count_5_exhigh.png");
							break;
						case 6:
							istm = asset.open("count_6_exhigh.png");
							break;
						case 7:
							istm = asset.open("count_7_exhigh.png");
							break;
						case 8:
							istm = asset.open("count_8_exhigh.png");
							break;
						case 9:
							istm = asset.open("count_9_exhigh.png");
							break;
						case 10:
							istm = asset.open("count_10_exhigh.png");
							break;
						case -1:
							istm = asset.open("count_skip_exhigh.png");
							break;
						default:
							istm = asset.open("count_10_exhigh.png");
							break;
					}
					break;

				case DisplayMetrics.DENSITY_XXHIGH:
					switch (nCount) {
						case 1:
							istm = asset.open("count_1_exxhigh.png");
							break;
						case 2:
							istm = asset.open("count_2_exxhigh.png");
							break;
						case 3:
							istm = asset.open("count_3_exxhigh.png");
							break;
						case 4:
							istm = asset.open("count_4_exxhigh.png");
							break;
						case 5:
							istm = asset.open("count_5_exxhigh.png");
							break;
						case 6:
							istm = asset.open("count_6_exxhigh.png");
							break;
						case 7:
							istm = asset.open("count_7_exxhigh.png");
							break;
						case 8:
							istm = asset.open("count_8_exxhigh.png");
							break;
						case 9:
							istm = asset.open("count_9_exxhigh.png");
							break;
						case 10:
							istm = asset.open("count_10_exxhigh.png");
							break;
						case -1:
							istm = asset.open("count_skip_exxhigh.png");
							break;
						default:
							istm = asset.open("count_10_exxhigh.png");
							break;
					}
					break;

				default:
					switch (nCount) {
						case 1:
							istm = asset.open("count_1_exhigh.png");
							break;
						case 2:
							istm = asset.open("count_2_exhigh.png");
							break;
						case 3:
							istm = asset.open("count_3_exhigh.png");
							break;
						case 4:
							istm = asset.open("count_4_exhigh.png");
							break;
						case 5:
							istm = asset.open("count_5_exhigh.png");
							break;
						case 6:
							istm = asset.open("count_6_exhigh.png");
							break;
						case 7:
							istm = asset.open("count_7_exhigh.png");
							break;
						case 8:
							istm = asset.open("count_8_exhigh.png");
							break;
						case 9:
							istm = asset.open("count_9_exhigh.png");
							break;
						case 10:
							istm = asset.open("count_10_exhigh.png");
							break;
						case -1:
							istm = asset.open("count_skip_exhigh.png");
							break;
						default:
							istm = asset.open("count_10_exhigh.png");
							break;
					}
					break;
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			// The assets are treated as 160 dpi and scaled to the screen's density. For example, a
			// 40 px image decodes to 80 px on a 320 dpi screen.
			option.inDensity = 160;
			DisplayMetrics mdm = mContext.getResources().getDisplayMetrics();
			option.inTargetDensity = mdm.densityDpi;
			option.inScaled = true;
			Bitmap m_NormalBitmap = BitmapFactory.decodeStream(istm, null, option);
			drawable = new BitmapDrawable(m_NormalBitmap);
			istm.close();
		} catch (Exception e) {
			return drawable;
		}
		return drawable;
	}

	/**
	 * Sends a GET to the URL on a new thread and ignores both the result and any exception. When
	 * bparam is true, the ShareUtil parameters are appended to strURL exactly as given, with no
	 * separator added here.
	 */
	private void SendRequestAd_Server(final String strURL, final boolean bparam){
		new Thread() {
			public void run() {
				try {
					String strParam = "";
					if(bparam == true){
						strParam = new StringBuilder(String.valueOf(ShareUtil.getGoogleAdvertiseIDParameter(mContext))).append(ShareUtil.getDeviceInfo(mContext, "4")).toString();
					}
					URL url = new URL(new StringBuilder(strURL).append(strParam).toString());
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					if(connection != null){
						// The User-Agent joins the model, version and OS fields with spaces and
						// ends with an SDK version tag.
						String strExtra = new StringBuilder(mdeviceModel).append(" ").append(mdeviceVersion).append(" ").append(mdeviceOS).append(" MezzoSDKVer=1.0").toString();
						connection.setRequestProperty("User-Agent", strExtra);
						connection.setConnectTimeout(5000);
						connection.setReadTimeout(5000);
						// Reading the response code makes the request go out; the body is never
						// read.
						connection.getResponseCode();
						connection.disconnect();
					}
				}
				catch (Exception e) {
				}
			}
		}.start();
	}



	Handler mstoreHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			m_imgLogo.setImageDrawable(adLogoIcon);
			invalidate();
		}
	};



	private void selfDestoryPlayer(){
		// Does nothing when the view has no parent.
		ViewGroup vg = (ViewGroup)(getParent());
		if(vg != null){
			vg.removeView(ManAfricaVideoPlayer.this);
		}

	}











	//=======================================================================
	///									Listener
	//=======================================================================
	public final class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only a ringing call changes state. Code 4 falls into the catch-all branch of
			// onDetachedFromWindow, so the sec request is sent.
			switch(state){
				case TelephonyManager.CALL_STATE_RINGING:
					m_nResonCode = 4;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					break;
				default:
					break;
			}
		}
	}

}
