/*
 * Android view that requests one video ad, plays it centred inside black spacer bars, and reports
 * playback and clicks back to the ad server as tracking tags. showAd builds a JSON request and
 * sends it through BKConnectionManager. onRequestFinished parses the XML reply into mAdInfos,
 * loads button icons and ticker images, and gives the media URL to BKVideoPlayer. Once playback
 * starts, four java.util.Timer slots drive quarter, charge, skip and ticker work, and the handlers
 * move that work onto the UI thread by message code. Clicks on the video, action buttons, share
 * items and tickers pause playback and hand off to a dialer, store or browser, and each outcome
 * reaches OnPlayFinishListener as a numeric code; reset rebuilds every child view, so view fields
 * must be read again after it runs.
 */
package com.evtato.dawin.views;

import com.evtato.dawin.util.BKLog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtato.dawin.http.BKConnectionManager;
import com.evtato.dawin.http.BKHttpRequest;
import com.evtato.dawin.http.parser.AdditionalInfoParser;
import com.evtato.dawin.http.parser.BKAdInfoParser;
import com.evtato.dawin.objects.AdInfos;
import com.evtato.dawin.util.BKErrorHandler;
import com.evtato.dawin.util.BKImageDownloader;
import com.evtato.dawin.util.BKImageDownloaderForwarder;
import com.evtato.dawin.util.BKImageDownloaderTask;
import com.evtato.dawin.util.CommonUtils;
import com.evtato.dawin.util.TickerAdBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing RequestStateListener sends the result of every BKConnectionManager request back to
 * onRequestFinished or onRequestError here, keyed by the same request code that was passed to
 * sendRequest.
 */
public class DawinAdPlayer extends LinearLayout implements
		BKConnectionManager.RequestStateListener {

	/**
	 * Must be an Activity for the click paths, because downloadApp, processSnsShare,
	 * handleTickerClick and showBrowserDialog cast it to Activity for the multi-window checks.
	 */
	public Context mContext;
	BKConnectionManager mConnectionManager;
	private BKImageDownloader mImageDownloader;
	private CommonUtils.CustomADAccess customADAccess;
	private BKErrorHandler mErrorHandler;

	/**
	 * Delay in ms for the 36300 timeout message that onRequestFinished arms right after setting
	 * the media URI; setAdRequestTimeout changes it, and the new value applies to the next ad.
	 */
	private int AD_REQUEST_TIMEOUT = 10000;
	// 10000: development server, 20000: real server
	private int mDawinServerType = 10000;

	/**
	 * Makes the share panel's etc entry send its click tag only once per ad; reset clears it
	 * again.
	 */
	boolean mIsSnsEtcButtonClicked = false;

	/**
	 * mLastSendedTag is sent as the lq parameter on every click tag built by
	 * getActionButtonParameter.
	 */
	int mCurrentQuarter = 1, mLastSendedTag = 0;

	/**
	 * mIsStartTagSended keeps the start tag (request 1000) to one send per ad;
	 * mIsVideoClickProcessing blocks further video-area clicks until reset.
	 */
	private boolean mIsStartTagSended = false, mIsVideoClickProcessing = false;
	/**
	 * Set by onVideoStarted and cleared by every click hand-off, finish and reset; handler case
	 * 101 and the ticker image callback act only while it is true.
	 */
	public boolean mIsDawinPlaying = false;

	/**
	 * Pixel sizes for the progress bar and share buttons, the skip button and its description, and
	 * the action buttons; init replaces these defaults from its density table before setViews
	 * reads them.
	 */
	private int mDeviceDensity, mButtonSize = 60, mSkipButtonWidth = 150,
			mSkipDescWidth = 468, mSkipButtonHeight = 156,
			mActionButtonWidth = 80, mActionButtonHeight = 80;

	/**
	 * mIsClickviewerShown is set whenever playback hands off to a browser or store and is cleared
	 * by reset.
	 */
	public boolean mIsClickviewerShown = false, mIsOnPauseCalled = false,
			mIsSnsShareClicked = false, mIsTickerClicked = false;

	/**
	 * Retry counters for the ad info request (1700) and the charge tag (1900); each path gives up
	 * when its counter has reached 2, so at most three attempts are made.
	 */
	private int mAdInfoRetryCount = 0, mChargeTagRetryCount = 0;
	/**
	 * Set only when request 1900 succeeds; it picks the closing tag at play finish and is sent as
	 * pay=1.
	 */
	private boolean mIsChargeTagSendSucceed = false;
	/**
	 * mChargeTime sets the charge timer's delay; each parent size pair starts at -1 and
	 * onSizeChanged fills it the first time that orientation is seen.
	 */
	int mChargeTime = 0, mPortParentWidth = -1, mPortParentHeight = -1,
			mLandParentWidth = -1, mLandParentHeight = -1;

	/**
	 * Kept so that the retry paths in onRequestError and onRequestFinished can resend the same
	 * request body.
	 */
	private JSONObject mAdInfoParameter;
	/**
	 * Remembered so that the error log sent after the last failed retry can name the URL that was
	 * requested.
	 */
	private String mAdinfoRequestUrl = "";

	/**
	 * One running flag per timer slot; startTimer and cancelTimer both check it, so starting a
	 * running slot or cancelling a stopped one does nothing.
	 */
	private boolean mIsSkipTimerRunning = false,
			mIsChargeTimerRunning = false, mIsQuarterTimerRunning = false;
	/**
	 * Period in ms for the quarter, skip and charge timers, and the 100 ms delay used for the
	 * ticker timer.
	 */
	int mTimerPeriod = 100;
	private int mTimerDelay = 0;
	private boolean mIsTimerRunning = false;
	/**
	 * When set, no charge timer is started at video start; instead the charge tag is sent at play
	 * finish, and its success sends the end tag.
	 */
	boolean mIsQuarterMinAd = false;

	/**
	 * Set once in init from package checks; they decide whether downloadApp and processSnsShare
	 * hand off to an installed app or fall back to a web or market page.
	 */
	private boolean mIsTstoreInstalled = false;
	boolean mIsKakaoTalkInstalled = false, mIsKakaoStoryInstalled = false,
			mIsButtonClickable = false;

	/**
	 * mTicker is built from the downloaded ticker bitmaps, and mCurrentTickerNum indexes its list;
	 * initializeTicker recycles the bitmaps and sets both back to null and 0.
	 */
	TickerAdBuilder.Ticker mTicker = null;
	boolean mIsTickerShowing = false;
	int mCurrentTickerNum = 0;

	/**
	 * The five codes from the last showAd call, stored so that the restart message and handler
	 * case 104 can call showAd again with them.
	 */
	private String mGcd = null;
	private String mMcd = null;
	private String mPcd = null;
	private String mScd = null;
	private String mCcd = null;

	/**
	 * The parsed reply for the current ad; showAd sets it to null before a new request, so
	 * callbacks in between see no ad.
	 */
	AdInfos mAdInfos;

	public OnPlayFinishListener mPlayFinishListener;
	private OnErrorListener mErrorListener;
	OnTimeListener mTimeListener;
	OnPreparedListener mPreparedListener;

	/**
	 * Top, bottom, left and right layouts are spacer bars whose sizes setVideoLayoutParam
	 * computes; mVideoLayout holds the player and every overlay.
	 */
	private RelativeLayout mVideoLayout, mLeftLayout, mRightLayout,
			mTopLayout, mBottomLayout, mSnsBottomLayout;
	private MediaController mMediaController;
	public BKVideoPlayer mVideoPlayer;

	private LinearLayout mSnsLayout, mEventLayout, mCallLayout,
			mDownloadLayout, mMapLayout, mVideoBottomLayout;
	private LinearLayout mSkipLayout;
	private ProgressBar mProgress;

	ImageButton mPortTickerButton, mLandTickerButton, mSnsShareButton;
	LinearLayout mSnsShareContentLayout;

	/**
	 * mCurrentOrientation is updated in onSizeChanged and picks which stored parent size and
	 * ticker button are used.
	 */
	int mQuarter, mQuarter2, mQuarter3, mCurrentOrientation;

	/**
	 * Four timer slots, numbered 10 to 13 in startTimer and cancelTimer; a task field has to be
	 * assigned before its slot can start.
	 */
	TimerTask mSkipTimerTask, mChargeTimerTask, mQuarterTimerTask, mTimerTask;
	Timer mSkipTimer, mChargeTimer, mQuarterTimer, mTimer;

	private ImageButton mFacebookButton, mTwitterButton, mMapButton,
			mCallButton, mEventButton, mDownloadButton;
	private ImageButton mSkipDescriptionButton;
	ImageButton mSkipButton;

	/**
	 * Handler declarations
	 */
	private Handler mResetHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			BKLog.i("mResetHandler");
			// Every message resets, whatever its what; request callbacks post 50000 here so that
			// reset runs as a separate message and not inside the callback.
			reset();
		}
	};

	/**
	 * showAd posts 60000 here after 100 ms while earlier connection tasks are still unfinished, so
	 * the request is retried with the stored codes until the task list is free.
	 */
	private Handler mRestartHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// 60000: restart ad request
			if (msg.what == 60000) {
				showAd(mGcd, mMcd, mPcd, mScd, mCcd);
			}
		}
	};

	/**
	 * onRequestFinished arms 36300 with AD_REQUEST_TIMEOUT and onVideoStarted removes it, so this
	 * runs only when playback has not started in time.
	 */
	private Handler mTimeoutHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// 36300: ad request timeout
			if (msg.what == 36300) {

				BKLog.i("AD_FINISH_AD_REQUEST_TIMEOUT");

				// A positive position means playback did start after all, so the timeout only
				// logs.
				if (mVideoPlayer != null
						&& mVideoPlayer.getCurrentPosition() > 0) {
					BKLog
							.i("AD_FINISH_AD_REQUEST_TIMEOUT /  getCurrentPosition = "
									+ mVideoPlayer.getCurrentPosition());
				} else {
					// Releases the player, hides the same views as handler case 103, then clears
					// the same flags and rebuilds the tree the way reset does.
					if (mVideoPlayer != null) {
						mVideoPlayer.release();
						mVideoPlayer.setOnPreparedListener(null);
						BKLog.i("-------- Reset views state");

						if (mSnsLayout != null) {
							mSnsLayout.setVisibility(View.GONE);
						}

						if (mEventLayout != null) {
							mEventLayout.setVisibility(View.GONE);
						}

						if (mCallLayout != null) {
							mCallLayout.setVisibility(View.GONE);
						}

						if (mDownloadLayout != null) {
							mDownloadLayout.setVisibility(View.GONE);
						}

						if (mMapLayout != null) {
							mMapLayout.setVisibility(View.GONE);
						}

						if (mSkipLayout != null) {
							mSkipLayout.setVisibility(View.GONE);
						}

						if (mFacebookButton != null) {
							mFacebookButton.setVisibility(View.GONE);
						}

						if (mTwitterButton != null) {
							mTwitterButton.setVisibility(View.GONE);
						}

						if (mSkipButton != null) {
							mSkipButton.setVisibility(View.GONE);
						}

						if (mSkipDescriptionButton != null) {
							mSkipDescriptionButton.setVisibility(View.VISIBLE);
						}

						if (mDownloadButton != null) {
							mDownloadButton.setVisibility(View.GONE);
						}

						if (mMapButton != null) {
							mMapButton.setVisibility(View.GONE);
						}

						if (mCallButton != null) {
							mCallButton.setVisibility(View.GONE);
						}

						if (mEventButton != null) {
							mEventButton.setVisibility(View.GONE);
						}

						if (mProgress != null) {
							mProgress.setVisibility(View.GONE);
						}

						BKLog
								.e("InitializeVideoView!!!!!!!!!!!!!!!!!!!!!!!");
						clearTask();
						cancelAllTimer();
						mIsClickviewerShown = false;
						mIsOnPauseCalled = false;

						mIsSnsShareClicked = false;
						mIsSnsEtcButtonClicked = false;

						mIsVideoClickProcessing = false;
						if (mVideoPlayer != null) {
							mVideoPlayer.reset();
						}

						lockClickEvents(false);

						mIsDawinPlaying = false;
						mIsTickerShowing = false;
						mIsStartTagSended = false;
						mIsVideoClickProcessing = false;

						// Rebuilding the tree creates fresh child views and a new BKVideoPlayer
						// for the next showAd, and replaces every view field.
						removeAllViews();
						initAdditionalView();
						setViews();

						initializeTicker();
					}

					// Code 36300 is reported whenever playback had not started, including when
					// mVideoPlayer was already null and nothing was rebuilt.
					if (mPlayFinishListener != null) {
						mPlayFinishListener.onPlayFinished(36300);
					}
				}
			}
		}
	};

	/**
	 * 100: show skip button, 101: handle ticker view, 102: hide ticker view,
	 * 103: reset views, 104: show ad, 1001: show progress
	 */
	Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			// Each case runs on the UI thread, which is why timer and listener code posts these
			// codes here instead of touching views directly.
			switch (msg.what) {
			case 100:
				// Shows the skip button in place of its description; case 103 reverses this.
				if (mSkipButton != null) {
					mSkipButton.setVisibility(View.VISIBLE);
				}

				if (mSkipDescriptionButton != null) {
					mSkipDescriptionButton.setVisibility(View.GONE);
				}
				break;

			case 101:
				// Posted by mTimeListener when playback enters the current ticker's time window,
				// and by onSizeChanged 100 ms after a width change while a ticker shows.
				if (mIsDawinPlaying) {
					if (mTicker != null) {
						// Case 102 resets the ticker as soon as mCurrentTickerNum reaches the list
						// size, so here the index is within the list.
						TickerAdBuilder.TickerInfo tempTickerInfo = mTicker.tickerList.get(mCurrentTickerNum);

						BKLog.e("handleTickerView");

						// Already showing: only swap which orientation's button is visible, which
						// is what a rotation needs.
						if (mIsTickerShowing) {
							if (CommonUtils.getOrientation(mContext) == Configuration.ORIENTATION_LANDSCAPE) {
								if (mPortTickerButton != null) {
									mPortTickerButton.setVisibility(View.GONE);
								}

								if (mLandTickerButton != null) {
									mLandTickerButton.setVisibility(View.VISIBLE);
								}
							} else {
								if (mPortTickerButton != null) {
									mPortTickerButton.setVisibility(View.VISIBLE);
								}

								if (mLandTickerButton != null) {
									mLandTickerButton.setVisibility(View.GONE);
								}
							}
						} else {
							// First show: both buttons receive the ticker bitmap and their own
							// orientation's size and position, so a later rotation needs only the
							// visibility swap above.
							if (mPortTickerButton != null) {
								mPortTickerButton.setBackgroundDrawable(
										new BitmapDrawable(tempTickerInfo.image));
							}

							if(mLandTickerButton != null) {
								mLandTickerButton.setBackgroundDrawable(
										new BitmapDrawable(tempTickerInfo.image));
							}

							RelativeLayout.LayoutParams portTickerLayoutParam = changePositionByNumber(
													new RelativeLayout.LayoutParams(
															tempTickerInfo.getWidth(Configuration.ORIENTATION_PORTRAIT),
															tempTickerInfo.getHeight(Configuration.ORIENTATION_PORTRAIT)),
													tempTickerInfo.getPosition());

							if (mPortTickerButton != null) {
								mPortTickerButton
										.setLayoutParams(portTickerLayoutParam);
							}

							RelativeLayout.LayoutParams landTickerLayoutParam = changePositionByNumber(
													new RelativeLayout.LayoutParams(
															tempTickerInfo.getWidth(Configuration.ORIENTATION_LANDSCAPE),
															tempTickerInfo.getHeight(Configuration.ORIENTATION_LANDSCAPE)),
													tempTickerInfo.getPosition());

							if (mLandTickerButton != null) {
								mLandTickerButton
										.setLayoutParams(landTickerLayoutParam);
							}

							BKLog
									.e("############################################################################################################################################");
							BKLog.e("mLandTickerButton");
							BKLog
									.e("############################################################################################################################################");

							if (CommonUtils.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
								if (mPortTickerButton != null) {
									mPortTickerButton.setVisibility(View.VISIBLE);
									mPortTickerButton.refreshDrawableState();
								}
							} else {
								if (mLandTickerButton != null) {
									mLandTickerButton.setVisibility(View.VISIBLE);
									mLandTickerButton.refreshDrawableState();
								}
							}

							// Marking the ticker shown makes further 101 messages in the same
							// window only toggle the buttons and makes mTimeListener watch for the
							// end time instead.
							mIsTickerShowing = true;
							BKLog
									.e("ShowTicker!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! in HandleTickerView");
						}
					}
				}
				break;

			// Hides the ticker and moves to the next one. With three tickers, the third 102 makes
			// the index 3, which cancels timer 13 and releases every ticker bitmap through
			// initializeTicker.
			case 102:
				if (mPortTickerButton != null) {
					mPortTickerButton.setVisibility(View.GONE);
				}

				if (mLandTickerButton != null) {
					mLandTickerButton.setVisibility(View.GONE);
				}

				mIsTickerShowing = false;
				mCurrentTickerNum++;

				if (mTicker != null) {
					BKLog.e("currentTickernumber : " + mCurrentTickerNum + ", " + "ticker size : " + mTicker.tickerList.size());
				}

				if (mTicker != null && mCurrentTickerNum >= mTicker.tickerList.size()) {
					cancelTimer(13);
					initializeTicker();
				}
				break;

			// Puts the view back to its idle look: every action layout, button and the progress
			// bar hidden, and the skip description visible again instead of the skip button.
			case 103:
				BKLog.i("-------- Reset views state");

				if (mSnsLayout != null) {
					mSnsLayout.setVisibility(View.GONE);
				}

				if (mEventLayout != null) {
					mEventLayout.setVisibility(View.GONE);
				}

				if (mCallLayout != null) {
					mCallLayout.setVisibility(View.GONE);
				}

				if (mDownloadLayout != null) {
					mDownloadLayout.setVisibility(View.GONE);
				}

				if (mMapLayout != null) {
					mMapLayout.setVisibility(View.GONE);
				}

				if (mSkipLayout != null) {
					mSkipLayout.setVisibility(View.GONE);
				}

				if (mFacebookButton != null) {
					mFacebookButton.setVisibility(View.GONE);
				}

				if (mTwitterButton != null) {
					mTwitterButton.setVisibility(View.GONE);
				}

				if (mSkipButton != null) {
					mSkipButton.setVisibility(View.GONE);
				}

				if (mSkipDescriptionButton != null) {
					mSkipDescriptionButton.setVisibility(View.VISIBLE);
				}

				if (mDownloadButton != null) {
					mDownloadButton.setVisibility(View.GONE);
				}

				if (mMapButton != null) {
					mMapButton.setVisibility(View.GONE);
				}

				if (mCallButton != null) {
					mCallButton.setVisibility(View.GONE);
				}

				if (mEventButton != null) {
					mEventButton.setVisibility(View.GONE);
				}

				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
				}
				break;

			// Repeats showAd with the codes stored by the last call; CustomADAccess is given this
			// handler in showAd.
			case 104:
				showAd(mGcd, mMcd, mPcd, mScd, mCcd);
				break;
			
			case 1001:
				showProgress();
				break;
			}
		}
	};

	/**
	 * Returns a new params with lp's width and height, aligned by position code: 1 to 3 on the
	 * left at top, middle and bottom, 4 and 5 centred horizontally at top and bottom, 6 and 7 on
	 * the right at top and middle. Any other number returns lp itself, which carries no alignment
	 * rules, so RelativeLayout places it at the top left.
	 */
	private static RelativeLayout.LayoutParams changePositionByNumber(
			RelativeLayout.LayoutParams lp, int num) {
		RelativeLayout.LayoutParams tempParam = new RelativeLayout.LayoutParams(
				lp.width, lp.height);

		if (num > 0 && num < 8) {
			switch (num) {
			case 1:
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;

			case 2:
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tempParam.addRule(RelativeLayout.CENTER_VERTICAL);
				break;

			case 3:
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;

			case 4:
				tempParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;

			case 5:
				tempParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;

			case 6:
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;

			case 7:
				tempParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tempParam.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			}

			return tempParam;
		} else {
			return lp;
		}
	}

	/**
	 * Maps the radio service state into mCurrentPhoneState: 0 in service, 1 out of service or
	 * unknown, 2 emergency only, 3 powered off. The call dialogs offer dialling only for 0.
	 */
	private PhoneStateListener serviceStateListener = new PhoneStateListener() {

		@Override
		public final void onServiceStateChanged(ServiceState state) {
			super.onServiceStateChanged(state);

			int sysState = state.getState();

			BKLog.i("--- STATE : " + sysState + " ---");

			switch (sysState) {
			case ServiceState.STATE_IN_SERVICE:
				mCurrentPhoneState = 0;
				break;

			case ServiceState.STATE_OUT_OF_SERVICE:
				mCurrentPhoneState = 1;
				break;

			case ServiceState.STATE_EMERGENCY_ONLY:
				mCurrentPhoneState = 2;
				break;

			case ServiceState.STATE_POWER_OFF:
				mCurrentPhoneState = 3;
				break;

			default:
				mCurrentPhoneState = 1;
			}
		}
	};

	// 0 means calls can be made
	int mCurrentPhoneState = 1;

	/**
	 * Only a ringing call matters: playback pauses and the whole player resets, which drops the
	 * current ad; idle and off-hook states are ignored.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public final void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				if (mVideoPlayer != null && mVideoPlayer.isPlaying()) {
					mVideoPlayer.pause();
				}

				reset();
				break;
			}
		}
	};

	public DawinAdPlayer(Context context) {
		super(context);

		mContext = context;

		// init must run before setViews, because setViews sizes its buttons from the density
		// values that init sets.
		init();

		setViews();
	}

	public DawinAdPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		init();

		setViews();
	}

	public DawinAdPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mContext = context;

		init();

		setViews();
	}

	/**
	 * Values other than 10000 and 20000 are ignored and the current type is kept.
	 */
	public void setDawinServerType(int serverType) {
		if ((serverType == 20000) || (serverType == 10000)) {
			mDawinServerType = serverType;
		}
	}

	/**
	 * Reads device state once per instance: installed apps, both phone listeners, the connection,
	 * image and error helpers, the density sizes and the ticker time listener.
	 */
	private void init() {
		// DAWIN SDK Ver
		Log.i("DawinSDK", "Dawin SDK Ver : 0.2.9 | Date : 20160127");

		CommonUtils.set_ANR_Mode(mContext);

		mIsTstoreInstalled = CommonUtils.isPackageInstalled(mContext,
				"com.skt.skaf.A000Z00040");

		mIsKakaoTalkInstalled = CommonUtils.isPackageInstalled(mContext,
				"com.kakao.talk");
		mIsKakaoStoryInstalled = CommonUtils.isPackageInstalled(mContext,
				"com.kakao.story");

		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Both listeners stay registered until onDestroy switches them to LISTEN_NONE.
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);
		telephonyManager.listen(serviceStateListener,
				PhoneStateListener.LISTEN_SERVICE_STATE);

		mConnectionManager = new BKConnectionManager(mContext);
		mImageDownloader = new BKImageDownloader(mContext);

		// Makes every request sent through mConnectionManager report back to this view.
		mConnectionManager.mListener = this;

		mErrorHandler = new BKErrorHandler(mContext);

		// Exact densities 159, 160, 240, 320, 400 and 480 get fixed sizes; any other density
		// scales the 480 values with integer division, for example density 560 gives mButtonSize
		// 119 * 560 / 480 = 138.
		mDeviceDensity = CommonUtils.getDensity(mContext);
		if (mDeviceDensity == 159) {
			BKLog.i("-- LDPI");

			mButtonSize = 40;
			mSkipButtonWidth = 55;
			mSkipButtonHeight = 51;

			mSkipDescWidth = 155;

			mActionButtonWidth = 60;
			mActionButtonHeight = 60;
		} else if (mDeviceDensity == 160) {
			BKLog.i("-- MDPI");

			mButtonSize = 47;
			mSkipButtonWidth = 65;
			mSkipButtonHeight = 60;

			mSkipDescWidth = 182;

			mActionButtonWidth = 71;
			mActionButtonHeight = 71;
		} else if (mDeviceDensity == 240) {
			BKLog.i("-- HDPI");

			mButtonSize = 55;
			mSkipButtonWidth = 76;
			mSkipButtonHeight = 71;

			mSkipDescWidth = 214;

			mActionButtonWidth = 83;
			mActionButtonHeight = 83;
		} else if (mDeviceDensity == 320) {
			BKLog.i("-- XHDPI");

			mButtonSize = 79;
			mSkipButtonWidth = 108;
			mSkipButtonHeight = 102;

			mSkipDescWidth = 305;

			mActionButtonWidth = 119;
			mActionButtonHeight = 119;
		} else {
			if (mDeviceDensity == 400) {
				mButtonSize = 99;
				mSkipButtonWidth = 135;
				mSkipButtonHeight = 128;

				mSkipDescWidth = 381;

				mActionButtonWidth = 149;
				mActionButtonHeight = 149;

			} else if (mDeviceDensity == 480) {
				mButtonSize = 119;
				mSkipButtonWidth = 162;
				mSkipButtonHeight = 154;

				mSkipDescWidth = 457;

				mActionButtonWidth = 179;
				mActionButtonHeight = 179;
			} else {
				mButtonSize = 119 * mDeviceDensity / 480;
				mSkipButtonWidth = 162 * mDeviceDensity / 480;
				mSkipButtonHeight = 154 * mDeviceDensity / 480;

				mSkipDescWidth = 457 * mDeviceDensity / 480;

				mActionButtonWidth = 179 * mDeviceDensity / 480;
				mActionButtonHeight = 179 * mDeviceDensity / 480;
			}
		}

		// Ticker scheduler, given the playback position in ms. It only posts 101 or 102 to
		// mHandler, which then changes the views on the UI thread.
		if (mTimeListener == null) {
			mTimeListener = new OnTimeListener() {
				@Override
				public void OnTime(int currMsec) {
					int tempTickerStartTime, tempTickerEndTime;

					if (mTicker != null && mAdInfos != null) {
						// The ad duration bounds the positions at which tickers are considered;
						// positions at or below 0 or beyond it do nothing.
						final int TOTAL_AD_LENGTH = Integer.parseInt(mAdInfos.mBasicInfo == null
								? "" : mAdInfos.mBasicInfo.mAdDuration);

						if (currMsec > 0 && currMsec <= TOTAL_AD_LENGTH) {
							final int TOTAL_TICKER_NUM = mTicker.tickerList
									.size();

							if (mCurrentTickerNum < TOTAL_TICKER_NUM) {
								TickerAdBuilder.TickerInfo tempTickerInfo = mTicker.tickerList
										.get(mCurrentTickerNum);
								tempTickerStartTime = tempTickerInfo.tickerAd.startViewSec;
								tempTickerEndTime = tempTickerInfo.getEndViewTime();

								// While a ticker shows, only its end time matters and reaching it
								// posts 102; while hidden, a position inside start..end posts 101.
								// For a ticker with start 3000 and end 8000, it is shown at the
								// first position at or after 3000 and hidden at 8000.
								if (mIsTickerShowing) {
									if (currMsec >= tempTickerEndTime) {
										mHandler.sendEmptyMessage(102);
									}
								} else {
									if (currMsec >= tempTickerStartTime
											&& currMsec <= tempTickerEndTime) {
										mHandler.sendEmptyMessage(101);
									}
								}
							}
						}
					}
				}
			};
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * The first size event of exactly 2560 by 960 coming from zero is skipped entirely, including
	 * the superclass call.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w == 2560 && h == 960 && oldw == 0 && oldh == 0) {
			// nothing to do.
			BKLog.e("onSizeChanged height fail");
		} else {
			super.onSizeChanged(w, h, oldw, oldh);

			BKLog
					.d("====================on size changed=============================");
			BKLog.d("w : " + w + ", h : " + h + ", oldw : " + oldw
					+ ", oldh : " + oldh);

			// Layout work runs only when the width changed and a player exists; a change of height
			// alone just logs.
			if ((mVideoPlayer != null) && (oldw != w)) {
				if (CommonUtils.getOrientation(mContext) == Configuration.ORIENTATION_PORTRAIT) {
					mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
					mVideoPlayer.setCurrentOrientation(mCurrentOrientation);

					// Each orientation's parent size is stored only the first time;
					// setVideoLayoutParam and the ticker builder read these pairs later.
					if (mPortParentWidth == -1 && mPortParentHeight == -1) {
						mPortParentWidth = w;
						mPortParentHeight = h;
					}
				} else {
					mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
					mVideoPlayer.setCurrentOrientation(mCurrentOrientation);

					if (mLandParentWidth == -1 && mLandParentHeight == -1) {
						mLandParentWidth = w;
						mLandParentHeight = h;
					}
				}

				mVideoPlayer.setParentViewSize(mCurrentOrientation, w, h);
				setVideoLayoutParam();

				// A ticker not yet sized for this orientation gets its layout from setTickerSize
				// after the new screen size has been stored in the ticker.
				if (mTicker != null && mAdInfos.isTickerAvailable()) {
					boolean isTickerReady;

					if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
						isTickerReady = mTicker.isPortraitReady;
					} else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						isTickerReady = mTicker.isLandscapeReady;
					} else {
						isTickerReady = false;
					}

					mTicker.setScreenSize(mCurrentOrientation,
							new CommonUtils.ScreenSize(w, h));

					if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (!isTickerReady) {
							BKLog.e("land not ready!! ");
							setTickerSize();
						}
					} else {
						if (!isTickerReady) {
							BKLog.e("port not ready!! ");
							setTickerSize();
						}
					}
				}

				// Re-posting 101 after 100 ms lets handler case 101 show the ticker button that
				// matches the new orientation.
				if (mIsTickerShowing) {
					Message tempMsg = new Message();
					tempMsg.what = 101;
					mHandler.sendMessageDelayed(tempMsg, 100);
				}
			} else {
				BKLog
						.e("Wrong case!!! old width can not same as current width.");
			}
		}
	}

	/**
	 * Centres the video by sizing the four spacer bars around mVideoLayout. The gap between the
	 * stored parent size for the current orientation and the video size is split in two, with any
	 * odd pixel going right or down. For example, parent width 1080 and video width 999 give a gap
	 * of 81: 40 left and 41 right. Nothing changes until the player reports a positive video size.
	 */
	final void setVideoLayoutParam() {
		BKLog.e("setVideoLayoutParam()");

		if (mVideoPlayer != null && mVideoLayout != null) {
			CommonUtils.ScreenSize videoSize = mVideoPlayer.getVideoSize();

			BKLog
					.e(("setVideoLayoutParam() - size.getWidth() = " + videoSize.mWidth + " / size.getHeight() = " + videoSize.mHeight));

			if (videoSize.mWidth > 0 && videoSize.mHeight > 0) {
				int parentWidth, parentHeight;

				if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					parentWidth = mLandParentWidth;
					parentHeight = mLandParentHeight;
				} else {
					parentWidth = mPortParentWidth;
					parentHeight = mPortParentHeight;
				}

				// Equal widths leave no room for side bars, so both are hidden instead of sized to
				// zero.
				if (parentWidth == videoSize.mWidth) {
					if (mLeftLayout != null) {
						mLeftLayout.setVisibility(GONE);
					}

					if (mRightLayout != null) {
						mRightLayout.setVisibility(GONE);
					}

					BKLog
							.e("parent width same as video width. hide left, right view.");
				} else {
					int totalWidthGap = parentWidth - videoSize.mWidth;
					int leftGap = totalWidthGap / 2;
					int rightGap = totalWidthGap - leftGap;

					LinearLayout.LayoutParams leftParam = (LinearLayout.LayoutParams) mLeftLayout
							.getLayoutParams();
					LinearLayout.LayoutParams rightParam = (LinearLayout.LayoutParams) mRightLayout
							.getLayoutParams();

					leftParam.width = leftGap;
					rightParam.width = rightGap;

					if (mLeftLayout != null) {
						mLeftLayout.setLayoutParams(leftParam);
					}

					if (mRightLayout != null) {
						mRightLayout.setLayoutParams(rightParam);
					}

					if (mLeftLayout != null) {
						mLeftLayout.setVisibility(VISIBLE);
					}

					if (mRightLayout != null) {
						mRightLayout.setVisibility(VISIBLE);
					}

					BKLog.e("parent width : " + parentWidth
							+ ", video width : " + videoSize.mWidth
							+ ", left margin : " + leftGap
							+ ", right margin : " + rightGap);
				}

				if (parentHeight == videoSize.mHeight) {
					if (mTopLayout != null) {
						mTopLayout.setVisibility(GONE);
					}

					if (mBottomLayout != null) {
						mBottomLayout.setVisibility(GONE);
					}

					BKLog
							.e("parent height same as video height. hide top, bottom view.");
				} else {
					int totalHeightGap = parentHeight - videoSize.mHeight;
					int topGap = totalHeightGap / 2;
					int bottomGap = totalHeightGap - topGap;

					LinearLayout.LayoutParams topParam = (LinearLayout.LayoutParams) mTopLayout
							.getLayoutParams();
					LinearLayout.LayoutParams bottomParam = (LinearLayout.LayoutParams) mBottomLayout
							.getLayoutParams();

					topParam.height = topGap;
					bottomParam.height = bottomGap;

					if (mTopLayout != null) {
						mTopLayout.setLayoutParams(topParam);
					}

					if (mBottomLayout != null) {
						mBottomLayout.setLayoutParams(bottomParam);
					}

					if (mTopLayout != null) {
						mTopLayout.setVisibility(VISIBLE);
					}

					if (mBottomLayout != null) {
						mBottomLayout.setVisibility(VISIBLE);
					}

					BKLog.e("parent height : " + parentHeight
							+ ", video Height : " + videoSize.mHeight
							+ ", top margin : " + topGap
							+ ", bottom margin : " + bottomGap);
				}

				// The row holding the video gets exactly the video height and no weight, so the
				// top and bottom bars, with weight 1, take the rest of the height.
				LinearLayout.LayoutParams bottomLayoutParam = (LinearLayout.LayoutParams) mVideoBottomLayout
						.getLayoutParams();

				BKLog
						.e("####################################################################################");
				BKLog.e("BEFORE  Bottom layout width : "
						+ bottomLayoutParam.width + ", height : "
						+ bottomLayoutParam.height);
				BKLog.e("SET Bottom layout width : "
						+ LayoutParams.MATCH_PARENT + ", height : "
						+ videoSize.mHeight);
				BKLog
						.e("####################################################################################");

				LinearLayout.LayoutParams newBottomParam = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, videoSize.mHeight);

				newBottomParam.weight = 0;
				newBottomParam.gravity = Gravity.CENTER;

				if (mVideoBottomLayout != null) {
					mVideoBottomLayout.setLayoutParams(newBottomParam);
				}

				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mVideoLayout
						.getLayoutParams();

				BKLog.e("BEFORE video layout width : " + param.width
						+ ", height : " + param.height);
				BKLog.e("AFTER  video layout width : "
						+ videoSize.mWidth + ", height : "
						+ videoSize.mHeight);
				BKLog
						.e("####################################################################################");

				LinearLayout.LayoutParams newVideoParam = new LinearLayout.LayoutParams(
						videoSize.mWidth, videoSize.mHeight);

				if (mVideoLayout != null) {
					mVideoLayout.setLayoutParams(newVideoParam);
				}
			}
		}
	}

	/**
	 * Lays out only the current orientation's button, using the current ticker's size for that
	 * orientation and its position code; a missing or empty list leaves both buttons as they were.
	 */
	private void setTickerSize() {
		if (mTicker != null && mTicker.tickerList != null && mTicker.tickerList.size() > 0) {
			RelativeLayout.LayoutParams tempParam = new RelativeLayout.LayoutParams(
					mTicker.tickerList.get(mCurrentTickerNum).getWidth(
							mCurrentOrientation),
					mTicker.tickerList.get(mCurrentTickerNum).getHeight(
							mCurrentOrientation));
			tempParam = changePositionByNumber(tempParam, mTicker.tickerList
					.get(mCurrentTickerNum).getPosition());

			if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (mLandTickerButton != null) {
					mLandTickerButton.setLayoutParams(tempParam);
				}
			} else {
				if (mPortTickerButton != null) {
					mPortTickerButton.setLayoutParams(tempParam);
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Builds the whole tree: a vertical black root with a top bar, a horizontal row of left bar,
	 * video area and right bar, and a bottom bar. The video area is a RelativeLayout with the
	 * player centred, action layouts at bottom left, the skip layout at bottom right and the
	 * progress bar centred. Every listener on the new BKVideoPlayer is set here, so each reset
	 * rewires them for the next ad.
	 */
	private void setViews() {
		LinearLayout mMainLayout = new LinearLayout(mContext);
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		mMainLayout.setGravity(Gravity.CENTER);
		mMainLayout.setBackgroundColor(Color.parseColor("#000000"));

		LinearLayout.LayoutParams mMainLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mMainLayoutParam.setMargins(0, 0, 0, 0);

		mVideoLayout = new RelativeLayout(mContext);
		LinearLayout.LayoutParams mVideoLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mVideoLayoutParam.weight = 0;
		mVideoLayoutParam.gravity = Gravity.CENTER;

		mTopLayout = new RelativeLayout(mContext);
		mBottomLayout = new RelativeLayout(mContext);
		mLeftLayout = new RelativeLayout(mContext);
		mRightLayout = new RelativeLayout(mContext);

		// The top and bottom bars share these params, with weight 1 and zero height, and the left
		// and right bars share mLeftLayoutParam; setVideoLayoutParam later sets exact sizes.
		LinearLayout.LayoutParams mTopLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		mTopLayoutParam.weight = 1;

		LinearLayout.LayoutParams mLeftLayoutParam = new LinearLayout.LayoutParams(
				0, LayoutParams.MATCH_PARENT);
		mLeftLayoutParam.weight = 1;

		// One params object serves all five action layouts, so they overlap at bottom left;
		// onVideoStarted shows only the one for the ad's action mode.
		RelativeLayout.LayoutParams mLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		mVideoPlayer = new BKVideoPlayer(mContext);

		RelativeLayout.LayoutParams mVideoViewParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mVideoViewParam.setMargins(0, 0, 0, 0);
		mVideoViewParam.addRule(RelativeLayout.CENTER_IN_PARENT);

		// A video click acts once per ad, and only when the ad has a click tracking URL. It
		// pauses, stops the timers and shows progress, then branches on the action mode: the call
		// branch passes the video click-through as the number, the download branch sends tag 2100
		// and opens the store, and other modes open the tracking URL with lq and pay in a browser.
		mVideoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					if (!mIsVideoClickProcessing) {
						if (mAdInfos.getVideoClickTracking() != null
								&& !mAdInfos.getVideoClickTracking().equals("")) {
							if (mVideoPlayer != null) {
								mIsVideoClickProcessing = true;
								lockClickEvents(false);

								cancelAllTimer();

								if (mVideoPlayer != null
										&& mVideoPlayer.canPause()) {
									mVideoPlayer.pause();
								}

								showProgress();

								String tempParamTag = mAdInfos
										.getVideoClickTracking()
										+ getActionButtonParameter();

								if (mAdInfos != null) {
									cancelAllTimer();
									mIsDawinPlaying = false;

									// 14000: call mode, 13000: download mode
									if (mAdInfos.getActionMode() == 14000) {
										showProgress();
										handleActionClick(800, mAdInfos.getVideoclickThrough(), null);
									} else if (mAdInfos.getActionMode() == 13000) {
										if (mAdInfos != null) {
											lockClickEvents(false);
											showProgress();

											String tempTag = mAdInfos.getTrackingUrl(700)
																 + getActionButtonParameter();
											mConnectionManager.sendRequest(2100, tempTag, null);

											downloadApp(mAdInfos.getVideoclickThrough());
										}
									} else {
										showBrowserDialog(tempParamTag);
									}
								}
							}
						}
					}
				}
			}
		});

		mVideoPlayer
				.setOnVideoErrorListener(new BKVideoPlayer.OnVideoErrorListener() {
					@Override
					public final void onVideoError(MediaPlayer mp,
							final int what) {
						if (mAdInfos != null) {
							mErrorHandler
									.sendErrorTag(mAdInfos.getErrorUrl()
											+ "&ecd=9");
						}

						reset();

						BKLog
								.e("DawinAdPlayer video player error.. finish dawin ad player");
					}
				});

		// When the player adjusts its size, the bars and the video area are laid out again to
		// match it.
		mVideoPlayer
				.setOnSizeAdjustListener(new BKVideoPlayer.OnSizeAdjustListener() {
					@Override
					public void onSizeAdjusted(int adjustState) {
						BKLog
								.e("OnSizeAdjustListener - onSizeAdjusted -- ADJUST_VIDEO_SIZE");

						setVideoLayoutParam();

					}
				});

		// Every action layout starts hidden; onVideoStarted shows one and handler case 103 hides
		// them all again.
		mSnsLayout = new LinearLayout(mContext);
		mSnsLayout.setOrientation(LinearLayout.HORIZONTAL);
		mSnsLayout.setVisibility(View.GONE);

		mEventLayout = new LinearLayout(mContext);
		mEventLayout.setVisibility(View.GONE);

		mCallLayout = new LinearLayout(mContext);
		mCallLayout.setVisibility(View.GONE);

		mDownloadLayout = new LinearLayout(mContext);
		mDownloadLayout.setVisibility(View.GONE);

		mMapLayout = new LinearLayout(mContext);
		mMapLayout.setVisibility(View.GONE);

		mSkipLayout = new LinearLayout(mContext);
		mSkipLayout.setVisibility(View.GONE);

		// Action buttons get the density-based action size and a 6 px left margin; the same params
		// object is reused for every action button.
		RelativeLayout.LayoutParams mSnsLayoutParam = new RelativeLayout.LayoutParams(
				mActionButtonWidth, mActionButtonHeight);
		mSnsLayoutParam.setMargins(6, 0, 0, 0);

		RelativeLayout.LayoutParams mSkipLayoutParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSkipLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mSkipLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		mVideoLayout.addView(mVideoPlayer, mVideoViewParam);
		mVideoLayout.addView(mSnsLayout, mLayoutParam);
		mVideoLayout.addView(mEventLayout, mLayoutParam);
		mVideoLayout.addView(mCallLayout, mLayoutParam);
		mVideoLayout.addView(mDownloadLayout, mLayoutParam);
		mVideoLayout.addView(mMapLayout, mLayoutParam);
		mVideoLayout.addView(mSkipLayout, mSkipLayoutParam);

		mFacebookButton = new ImageButton(mContext);
		// The share, call, map and event buttons follow one pattern: disable clicks, stop timers,
		// pause, show progress, then call handleActionClick with the button's type code, which
		// reports 33000 and either dials or opens the tracking URL with lq and pay in a browser.
		mFacebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					lockClickEvents(false);

					cancelAllTimer();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
					}

					showProgress();

					handleActionClick(
							100,
							mAdInfos.getTrackingUrl(100)
									+ getActionButtonParameter(),
							mAdInfos.getClickThrough(100));
				}
			}
		});

		mTwitterButton = new ImageButton(mContext);
		mTwitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					lockClickEvents(false);

					cancelAllTimer();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
					}

					showProgress();

					handleActionClick(
							200,
							mAdInfos.getTrackingUrl(200)
									+ getActionButtonParameter(),
							mAdInfos.getClickThrough(200));
				}
			}
		});

		mCallButton = new ImageButton(mContext);
		mCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					lockClickEvents(false);

					cancelAllTimer();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
					}

					showProgress();

					// For the call button the click-through is passed as the path, which
					// handleActionClick shows in its dialog and dials as the phone number.
					handleActionClick(800, mAdInfos.getClickThrough(800), null);
				}
			}
		});

		mMapButton = new ImageButton(mContext);
		mMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					lockClickEvents(false);

					cancelAllTimer();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
					}

					showProgress();

					handleActionClick(600,
							mAdInfos.getTrackingUrl(600)
									+ getActionButtonParameter(), mAdInfos.getClickThrough(600));
				}
			}
		});

		mEventButton = new ImageButton(mContext);
		mEventButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					lockClickEvents(false);

					cancelAllTimer();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
					}

					showProgress();

					handleActionClick(500, mAdInfos.getTrackingUrl(500)
									+ getActionButtonParameter(), mAdInfos.getClickThrough(500));
				}
			}
		});

		mDownloadButton = new ImageButton(mContext);
		// Unlike the other action buttons, this one sends the download tag itself and goes
		// straight to downloadApp with the trimmed click-through; the playing and viewer flags
		// change only if the player could be paused.
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					lockClickEvents(false);

					cancelAllTimer();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
						mIsDawinPlaying = false;
						mIsClickviewerShown = true;
					}

					showProgress();

					String tempTag = mAdInfos.getTrackingUrl(700) 
										   + getActionButtonParameter();
					mConnectionManager.sendRequest(2100, tempTag, null);

					downloadApp(mAdInfos.getClickThrough(700).trim());
				}
			}
		});

		mSnsLayout.addView(mFacebookButton, mSnsLayoutParam);
		mSnsLayout.addView(mTwitterButton, mSnsLayoutParam);
		mCallLayout.addView(mCallButton, mSnsLayoutParam);
		mDownloadLayout.addView(mDownloadButton, mSnsLayoutParam);
		mMapLayout.addView(mMapButton, mSnsLayoutParam);
		mEventLayout.addView(mEventButton, mSnsLayoutParam);

		mSkipButton = new ImageButton(mContext);
		// Sends the skip tag as request 1500; both its success and its failure report 31000 and
		// reset through mResetHandler.
		mSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (mAdInfos != null) {
					showProgress();

					if (mVideoPlayer != null && mVideoPlayer.canPause()) {
						mVideoPlayer.pause();
					}

					cancelAllTimer();
					mConnectionManager.sendRequest(1500, mAdInfos.mTrackingInfo == null
							? "" : mAdInfos.mTrackingInfo.mSkipTag, null);
				}
			}
		});

		// The description button has no click listener; handler case 100 swaps it for the skip
		// button.
		mSkipDescriptionButton = new ImageButton(mContext);

		mFacebookButton.setVisibility(View.GONE);
		mTwitterButton.setVisibility(View.GONE);
		mSkipButton.setVisibility(View.GONE);
		mSkipDescriptionButton.setVisibility(View.GONE);

		mDownloadButton.setVisibility(View.GONE);
		mMapButton.setVisibility(View.GONE);
		mCallButton.setVisibility(View.GONE);
		mEventButton.setVisibility(View.GONE);

		// The skip button and its description share one height and sit side by side in mSkipLayout
		// at bottom right.
		LinearLayout.LayoutParams skipButtonLP = new LinearLayout.LayoutParams(
				mSkipButtonWidth, mSkipButtonHeight);
		LinearLayout.LayoutParams skipDescriptionButtonLP = new LinearLayout.LayoutParams(
				mSkipDescWidth, mSkipButtonHeight);

		mSkipLayout.addView(mSkipButton, skipButtonLP);
		mSkipLayout.addView(mSkipDescriptionButton, skipDescriptionButtonLP);

		mProgress = new ProgressBar(mContext, null,
				android.R.attr.progressBarStyle);
		mProgress.setVisibility(View.GONE);

		RelativeLayout.LayoutParams mProgressLayoutParam = new RelativeLayout.LayoutParams(
				mButtonSize, mButtonSize);
		mProgressLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mVideoLayout.addView(mProgress, mProgressLayoutParam);

		// On a playback error the error tag is sent with ecd=9, playback pauses, 36200 goes to
		// mPlayFinishListener and the player's error code to mErrorListener, then reset rebuilds
		// the view.
		mVideoPlayer
				.setOnVideoErrorListener(new BKVideoPlayer.OnVideoErrorListener() {
					@Override
					public final void onVideoError(MediaPlayer mp,
							int what) {
						if (mAdInfos != null) {
							mErrorHandler
									.sendErrorTag(mAdInfos.getErrorUrl()
											+ "&ecd=9");
						}

						if (mVideoPlayer != null) {
							mVideoPlayer.pause();
						}

						if (mPlayFinishListener != null) {
							mPlayFinishListener.onPlayFinished(36200);
						}

						if (mErrorListener != null) {
							mErrorListener.onError(what, 0);
						}

						reset();
					}
				});

		// Runs when playback really starts: it cancels the timeout, sends the start tag once,
		// hides progress (which re-enables clicks), starts the timers, shows the action layout for
		// the mode, builds the share panel when the additional info allows it, and shows the skip
		// layout if either skip item is available. An exception is only printed, and the remaining
		// setup is skipped.
		mVideoPlayer
				.setOnVideoStartListener(new BKVideoPlayer.OnVideoStartListener() {
					@Override
					public final void onVideoStarted() {
						BKLog.i("onVideoStarted =============>");

						mTimeoutHandler.removeMessages(36300);

						mIsDawinPlaying = true;

						try {
							if (mAdInfos != null) {
								if (!mIsStartTagSended) {
									mIsStartTagSended = true;

									mConnectionManager.sendRequest(1000, mAdInfos.mTrackingInfo == null
											? "" : mAdInfos.mTrackingInfo.mStartTag, null);
								}

								hideProgress();

								// The charge timer fires at 80% of mChargeTime, for example after
								// 12000 ms for 15000. It is not started once the charge tag has
								// succeeded, or for a quarter-min ad, which sends the charge tag
								// at play finish.
								if (!mIsChargeTagSendSucceed
										&& !mIsQuarterMinAd) {
									BKLog.e("ChargeTime : "
											+ mChargeTime);
									int delayTime = (int) (mChargeTime * 0.8);

									startTimer(11, delayTime, mTimerPeriod);
								}

								// startTimer ignores a slot whose task is still null or that is
								// already running, so the second ticker start below has no effect
								// if this first one started.
								startTimer(12, mTimerDelay, mTimerPeriod);
								startTimer(10, mTimerDelay, mTimerPeriod);

								if (mAdInfos.isTickerAvailable()) {
									startTimer(13, mTimerDelay, 500);
								}

								switch (mAdInfos.getActionMode()) {
								case 10000:
									if (mSnsLayout != null) {
										mSnsLayout.setVisibility(View.VISIBLE);
									}
									break;

								case 11000:
									if (mEventLayout != null) {
										mEventLayout.setVisibility(View.VISIBLE);
									}

									break;

								case 12000:
									if (mMapLayout != null) {
										mMapLayout.setVisibility(View.VISIBLE);
									}
									break;

								case 13000:
									if (mDownloadLayout != null) {
										mDownloadLayout
												.setVisibility(View.VISIBLE);
									}
									break;

								case 14000:
									if (mCallLayout != null) {
										mCallLayout.setVisibility(View.VISIBLE);
									}
									break;
								}

								if (mAdInfos.isTickerAvailable()) {
									startTimer(13, mTimerPeriod, 500);
								}

								if (mAdInfos.mAddInfo != null
										&& mAdInfos.mAddInfo.mIsAdditionalInfoAvailable
										&& mAdInfos.mAddInfo.mIsSnsShareAvailable) {
									final ArrayList<AdditionalInfoParser.SnsShare> mSnsList = (mAdInfos.mAddInfo != null
											&& mAdInfos.mAddInfo.mIsAdditionalInfoAvailable && mAdInfos.mAddInfo.mIsSnsShareAvailable) ? mAdInfos.mAddInfo.mSnsShareList
											: null;
									mSnsBottomLayout = new RelativeLayout(
											mContext);

									RelativeLayout.LayoutParams mSnsBottomLayoutParam = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									mSnsBottomLayoutParam
											.addRule(RelativeLayout.ALIGN_PARENT_TOP);
									mSnsBottomLayoutParam
											.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									mSnsBottomLayoutParam.setMargins(0, 5, 5,
											0);

									// The share button opens the panel and hides itself; the
									// panel's closing button and the etc entry hide the panel and
									// show the button again.
									mSnsShareButton = new ImageButton(mContext);
									mSnsShareButton
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public final void onClick(
														View v) {
													if (mSnsShareContentLayout != null) {
														mSnsShareContentLayout
																.setVisibility(View.VISIBLE);
													}

													if (mSnsShareButton != null) {
														mSnsShareButton
																.setVisibility(View.GONE);
													}
												}
											});

									mImageDownloader
											.download(mAdInfos.getIconUrl(900),
													mSnsShareButton,
													mAdInfos.isIconShowDirectly(900));

									LinearLayout.LayoutParams mSnsShareButtonParam = new LinearLayout.LayoutParams(
											mButtonSize, mButtonSize);
									mSnsShareButtonParam.setMargins(0, 5, 5, 0);

									mSnsBottomLayout.addView(mSnsShareButton,
											mSnsShareButtonParam);

									mSnsShareContentLayout = new LinearLayout(
											mContext);
									mSnsShareContentLayout
											.setOrientation(LinearLayout.VERTICAL);
									mSnsShareContentLayout
											.setBackgroundColor(Color
													.parseColor("#E6171717"));

									LinearLayout.LayoutParams mSnsShareContentLayoutParam = new LinearLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);

									// Padding and margins come from mButtonSize with integer
									// division before rounding; for 119 this gives 119 / 7 = 17 px
									// padding and 119 / 6 = 19 px vertical margins.
									int tempPadding = Math
											.round(mButtonSize / 7);
									mSnsShareContentLayout.setPadding(
											tempPadding, tempPadding,
											tempPadding, tempPadding);

									LinearLayout mSnsShareButtonLayout = new LinearLayout(
											mContext);
									mSnsShareButtonLayout
											.setOrientation(LinearLayout.VERTICAL);
									mSnsShareButtonLayout
											.setGravity(Gravity.CENTER);

									LinearLayout.LayoutParams snsShareButtonLayoutParam = new LinearLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);

									LinearLayout mSnsShareButtonInsideLayout = new LinearLayout(
											mContext);
									mSnsShareButtonInsideLayout
											.setOrientation(LinearLayout.HORIZONTAL);
									mSnsShareButtonInsideLayout
											.setGravity(Gravity.CENTER);

									LinearLayout.LayoutParams snsShareButtonLayoutInsideParam = new LinearLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);
									snsShareButtonLayoutInsideParam
											.setMargins(
													0,
													Math.round(mButtonSize / 6),
													0,
													Math.round(mButtonSize / 6));

									// One button per share entry, each loading its own icon and
									// calling processSnsShare with its entry; the first button
									// also gets a left margin of mButtonSize / 5, so the row is
									// padded at both ends.
									for (int i = 0; i < mSnsList.size(); ++i) {
										final ImageButton mSnsButton = new ImageButton(
												mContext);
										mImageDownloader.download(mSnsList
												.get(i).iconUrl, mSnsButton,
												true);

										final AdditionalInfoParser.SnsShare mTempSns = mSnsList
												.get(i);

										mSnsButton
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public final void onClick(
															View v) {
														processSnsShare(mTempSns);
													}
												});

										LinearLayout.LayoutParams isbLP;

										isbLP = new LinearLayout.LayoutParams(
												mButtonSize, mButtonSize);

										if (i == 0) {
											isbLP.setMargins(
													Math.round(mButtonSize / 5),
													0,
													Math.round(mButtonSize / 5),
													0);
										} else {
											isbLP.setMargins(
													0,
													0,
													Math.round(mButtonSize / 5),
													0);
										}

										mSnsShareButtonInsideLayout.addView(
												mSnsButton, isbLP);
									}

									final ImageButton mSnsShareEtcButton = new ImageButton(
											mContext);
									mImageDownloader
											.download(
													mAdInfos.getIconUrl(910),
													mSnsShareEtcButton, true);

									mSnsShareEtcButton
											.setOnClickListener(new View.OnClickListener() {
												@Override
												public final void onClick(View v) {
													if (mSnsShareContentLayout != null) {
														mSnsShareContentLayout
																.setVisibility(View.GONE);
													}

													if (mSnsShareButton != null) {
														mSnsShareButton
																.setVisibility(View.VISIBLE);
													}
												}
											});

									// The closing button is 80% of mButtonSize, 95 px for 119,
									// with a left margin of (119 / 5) * 1.5 = 34.5, rounded to 35.
									LinearLayout.LayoutParams isebLP = new LinearLayout.LayoutParams(
											(int) Math.round(mButtonSize * 0.8),
											(int) Math.round(mButtonSize * 0.8));
									isebLP.setMargins(
											(int) Math
													.round(((mButtonSize / 5) * 1.5)),
											0, 0, 0);
									mSnsShareButtonInsideLayout.addView(
											mSnsShareEtcButton, isebLP);

									mSnsShareButtonLayout
											.addView(mSnsShareButtonInsideLayout,
													snsShareButtonLayoutInsideParam);
									// The panel starts closed, so only the share button shows at
									// top right until it is tapped.
									mSnsShareContentLayout.setVisibility(View.GONE);
									mSnsShareContentLayout.addView(mSnsShareButtonLayout,snsShareButtonLayoutParam);
									mSnsBottomLayout.addView(mSnsShareContentLayout,mSnsShareContentLayoutParam);

									// The panel is added to the video area each time playback
									// starts; initAdditionalView drops it on reset.
									if (mVideoLayout != null) {
										mVideoLayout.addView(mSnsBottomLayout,
												mSnsBottomLayoutParam);
									}
								}

								// 400: skip button, 401: skip description
								if (mAdInfos.isAvailable(400)
										|| mAdInfos.isAvailable(401)) {
									mSkipLayout.setVisibility(View.VISIBLE);
								} else {
									mSkipLayout.setVisibility(View.GONE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		// At the end of playback the player is released and set to null if it is in state 3, then
		// one closing tag is sent: the end tag (1400) if the charge tag already succeeded or the
		// ad is not a quarter-min ad, otherwise the charge tag (1900), whose success sends the end
		// tag in turn. A successful 1400 reports 30000 and resets; without mAdInfos, 30000 is
		// reported at once.
		mVideoPlayer
				.setOnPlayFinishListener(new BKVideoPlayer.OnPlayFinishListener() {
					@Override
					public final void onPlayFinished() {
						if (mVideoPlayer != null
								&& mVideoPlayer.mCurrentState == 3) {
							try {
								mVideoPlayer.pause();
								mVideoPlayer.stop();
								mVideoPlayer.release();

								// Later code reaches the player only through null checks; reset
								// builds a new one through setViews.
								mVideoPlayer = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						mIsDawinPlaying = false;

						showProgress();

						if (mIsChargeTagSendSucceed) {
							if (mAdInfos != null) {
								mConnectionManager.sendRequest(
										1400, mAdInfos.getEndTag(), null);
							} else {
								hideProgress();

								if (mPlayFinishListener != null) {
									mPlayFinishListener.onPlayFinished(30000);
								}
							}
						} else {
							if (mIsQuarterMinAd) {
								if (mAdInfos != null) {
									mConnectionManager
											.sendRequest(
													1900,
													mAdInfos.getChargeTag(), null);
								} else {
									hideProgress();

									if (mPlayFinishListener != null) {
										mPlayFinishListener
												.onPlayFinished(30000);
									}
								}
							} else {
								if (mAdInfos != null) {
									mConnectionManager
											.sendRequest(
													1400,
													mAdInfos.getEndTag(), null);
								} else {
									hideProgress();

									if (mPlayFinishListener != null) {
										mPlayFinishListener
												.onPlayFinished(30000);
									}
								}
							}
						}
					}
				});

		mVideoBottomLayout = new LinearLayout(mContext);
		mVideoBottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		mVideoBottomLayout.setGravity(Gravity.CENTER);

		mMainLayout.addView(mTopLayout, mTopLayoutParam);
		mVideoBottomLayout.addView(mLeftLayout, mLeftLayoutParam);
		mVideoBottomLayout.addView(mVideoLayout, mVideoLayoutParam);
		mVideoBottomLayout.addView(mRightLayout, mLeftLayoutParam);
		mMainLayout.addView(mVideoBottomLayout, mVideoLayoutParam);
		mMainLayout.addView(mBottomLayout, mTopLayoutParam);

		addView(mMainLayout, mMainLayoutParam);
	}

	// ===================================================================
	// Util Functions
	// ===================================================================

	public final boolean downloadApp(String tempUrl) {
		// Opens an app store and returns true when the URL contains one of the two store schemes;
		// null or empty returns false and does nothing. Any other URL returns false, reports 36200
		// and resets. In multi-window mode the store opens through CommonUtils and 35200 is
		// reported; otherwise the activity is started directly and nothing is reported.
		boolean result = false;

		if (tempUrl != null && !tempUrl.equals("")) {
			mIsClickviewerShown = true;

			if (tempUrl.contains("tstore://")) {
				BKLog.e("T store app!! : " + tempUrl);
				// Drops the first 9 characters, the length of the scheme prefix checked above, and
				// sends the rest as bytes in the store app's intent.
				String tempDownloadUrl = tempUrl.substring(9);

				if (mIsTstoreInstalled) {
					if (CommonUtils.isMultiWindowCheck((Activity) mContext)) {
						Intent tempIntent = new Intent();
						tempIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						tempIntent
								.setClassName("com.skt.skaf.A000Z00040",
										"com.skt.skaf.A000Z00040.A000Z00040");
						tempIntent.setAction("COLLAB_ACTION");
						tempIntent.putExtra("com.skt.skaf.COL.URI",
								tempDownloadUrl.getBytes());
						tempIntent.putExtra("com.skt.skaf.COL.REQUESTER",
								"A000Z00040");

						CommonUtils.changeMultiWindowBrowserIntent(tempIntent,
								(Activity) mContext);

						if (mPlayFinishListener != null) {
							mPlayFinishListener.onPlayFinished(35200);
						}
					} else {
						Intent tempIntent = new Intent();
						tempIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						tempIntent
								.setClassName("com.skt.skaf.A000Z00040",
										"com.skt.skaf.A000Z00040.A000Z00040");
						tempIntent.setAction("COLLAB_ACTION");
						tempIntent.putExtra("com.skt.skaf.COL.URI",
								tempDownloadUrl.getBytes());
						tempIntent.putExtra("com.skt.skaf.COL.REQUESTER",
								"A000Z00040");
						mContext.startActivity(tempIntent);
					}
				} else {
					BKLog
							.e("tstore not installed. go to install guide page.");

					// Without the store app, the product key between PRODUCT_VIEW/ and the next
					// slash is used to build a web page address; for example
					// .../PRODUCT_VIEW/0000123/0 gives 0000123.
					String[] productUri = tempUrl.split("PRODUCT_VIEW/");
					String productKey = productUri[1].split("/")[0];

					BKLog.e("download info : " + productKey);

					if (CommonUtils.isMultiWindowCheck((Activity) mContext)) {
						Intent tempIntent = new Intent();
						tempIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						tempIntent
								.setClassName("com.skt.skaf.A000Z00040",
										"com.skt.skaf.A000Z00040.A000Z00040");
						tempIntent.setAction("COLLAB_ACTION");
						tempIntent.putExtra("com.skt.skaf.COL.URI",
								tempDownloadUrl.getBytes());
						tempIntent.putExtra("com.skt.skaf.COL.REQUESTER",
								"A000Z00040");

						CommonUtils
								.changeMultiWindowBrowser(
										Uri.parse("http://tsto.re/"
												+ productKey),
										(Activity) mContext);

						if (mPlayFinishListener != null) {
							mPlayFinishListener.onPlayFinished(35200);
						}
					} else {
						Intent i = new Intent("android.intent.action.VIEW");
						Uri u = Uri.parse("http://tsto.re/"
								+ productKey);
						i.setData(u);
						mContext.startActivity(i);
					}
				}

				BKLog.e(tempDownloadUrl);

				result = true;
			} else if (tempUrl.contains("market://")) {
				BKLog.e("google market app!!" + tempUrl);

				// Market URLs are opened as they are, through CommonUtils in multi-window mode or
				// with an ACTION_VIEW intent.
				if (CommonUtils.isMultiWindowCheck((Activity) mContext)) {
					CommonUtils.changeMultiWindowBrowser(Uri.parse(tempUrl),
							(Activity) mContext);

					if (mPlayFinishListener != null) {
						mPlayFinishListener.onPlayFinished(35200);
					}
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.setData(Uri.parse(tempUrl));
					mContext.startActivity(i);
				}

				result = true;
			} else {
				result = false;

				mIsClickviewerShown = false;

				if (mPlayFinishListener != null) {
					mPlayFinishListener.onPlayFinished(36200);
				}

				reset();
			}
		}

		return result;
	}

	/**
	 * Stops everything the view owns: pending connection tasks, queued progress and timeout
	 * messages, timers and the video player, then removes every child view. The player is set to
	 * null and setViews is not called, so the view stays empty until reset rebuilds it. Errors
	 * while stopping are only printed, and the return value is 0 in every case.
	 */
	public final int destroy() {
		clearTask();

		mHandler.removeMessages(1001);
		mTimeoutHandler.removeMessages(36300);
		cancelAllTimer();

		if (mVideoPlayer != null) {
			try {
				if (mVideoPlayer.isPlaying()) {
					mVideoPlayer.pause();
					mVideoPlayer.stop();
				}

				mVideoPlayer.reset();
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			mVideoPlayer.release();
		}

		mIsDawinPlaying = false;

		mVideoPlayer = null;

		try {
			removeAllViews();
		} catch (Exception e) {

		}

		System.gc();

		return 0;
	}

	/**
	 * Cancels each non-null task in the connection manager's list with interruption; the list
	 * itself stays, and showAd clears it once every task reports FINISHED.
	 */
	private void clearTask() {
		int size = 0;

		if (mConnectionManager.arrayTaskList != null) {
			size = mConnectionManager.arrayTaskList.size();

			if (size > 0) {
				for (int i = 0; i < size; i++) {
					if (mConnectionManager.arrayTaskList.get(i) != null) {
						mConnectionManager.arrayTaskList.get(i).cancel(true);
					}
				}
			} else {
				return;
			}
		} else {
			return;
		}

		BKLog.i("clearTask End");
	}

	// Timer ids: 10 quarter tag, 11 charge time, 12 skip button, 13 ticker
	public void cancelAllTimer() {
		cancelTimer(11);
		cancelTimer(12);
		cancelTimer(10);
		cancelTimer(13);
	}

	/**
	 * Acts only while the slot's running flag is set. It cancels and purges the Timer, cancels the
	 * task and sets both to null; a cancelled TimerTask cannot be scheduled again, so startTimer
	 * leaves the slot idle until a new task is assigned.
	 */
	void cancelTimer(int timerNum) {
		switch (timerNum) {
		case 12:
			if (mIsSkipTimerRunning) {
				mIsSkipTimerRunning = false;

				if (mSkipTimer != null) {
					mSkipTimer.cancel();
					mSkipTimer.purge();
					mSkipTimer = null;
				}

				if (mSkipTimerTask != null) {
					mSkipTimerTask.cancel();
					mSkipTimerTask = null;
				}
			}
			break;

		case 11:
			if (mIsChargeTimerRunning) {
				mIsChargeTimerRunning = false;

				if (mChargeTimer != null) {
					mChargeTimer.cancel();
					mChargeTimer.purge();
					mChargeTimer = null;
				}

				if (mChargeTimerTask != null) {
					mChargeTimerTask.cancel();
					mChargeTimerTask = null;
				}
			}
			break;

		case 10:
			if (mIsQuarterTimerRunning) {
				mIsQuarterTimerRunning = false;

				if (mQuarterTimer != null) {
					mQuarterTimer.cancel();
					mQuarterTimer.purge();
					mQuarterTimer = null;
				}

				if (mQuarterTimerTask != null) {
					mQuarterTimerTask.cancel();
					mQuarterTimerTask = null;
				}
			}
			break;

		case 13:
			BKLog.e("finish combined timer");

			if (mIsTimerRunning) {
				mIsTimerRunning = false;

				if (mTimer != null) {
					mTimer.cancel();
					mTimer.purge();
					mTimer = null;
				}

				if (mTimerTask != null) {
					mTimerTask.cancel();
					mTimerTask = null;
				}
			}
			break;
		}
	}

	/**
	 * Schedules a slot's task on a new Timer with the given delay and period in ms, only when the
	 * task exists and the slot is not running; unknown slot numbers do nothing. Tasks run on the
	 * Timer's background thread, so any view change they cause has to go through a Handler such as
	 * mHandler.
	 */
	final void startTimer(int timerNum, int delayTime, int periodTime) {
		BKLog
				.i("startTimer - which = " + timerNum + " / delay = " + delayTime + " / period = " + periodTime);
		switch (timerNum) {
		case 12:
			if (mSkipTimerTask != null && !mIsSkipTimerRunning) {
				mIsSkipTimerRunning = true;
				mSkipTimer = new Timer();
				mSkipTimer.schedule(mSkipTimerTask, delayTime, periodTime);
			}
			break;

		case 11:
			if (mChargeTimerTask != null && !mIsChargeTimerRunning) {
				mIsChargeTimerRunning = true;
				mChargeTimer = new Timer();
				mChargeTimer.schedule(mChargeTimerTask, delayTime, periodTime);
			}
			break;

		case 10:
			if (mQuarterTimerTask != null && !mIsQuarterTimerRunning) {
				mIsQuarterTimerRunning = true;
				mQuarterTimer = new Timer();
				mQuarterTimer.schedule(mQuarterTimerTask, delayTime,
						periodTime);
			}
			break;

		case 13:
			if (mTimerTask != null && !mIsTimerRunning) {
				mIsTimerRunning = true;
				mTimer = new Timer();
				mTimer.schedule(mTimerTask, delayTime, periodTime);
			}
			break;
		}
	}

	/**
	 * Reports 33000, pauses and clears the playing flag, then either dials (type 800) or opens
	 * path plus dawin=A01 in a browser. With no mAdInfos, type 800 instead reports 36200 and
	 * resets.
	 */
	private void handleActionClick(int type, final String path, String info) {
		if (mPlayFinishListener != null) {
			mPlayFinishListener.onPlayFinished(33000);
		}

		if (mVideoPlayer != null && mVideoPlayer.canPause()) {
			mVideoPlayer.pause();
		}

		BKLog.e("actionClick!!! : " + path);

		mIsDawinPlaying = false;

		// 800: call button
		if (type == 800) {
			if (mAdInfos == null) {
				if (mPlayFinishListener != null) {
					mPlayFinishListener.onPlayFinished(36200);
				}

				reset();
			} else {
				// The call tag is built before reset and is sent only when the user presses the
				// dial button.
				final String tempTag = mAdInfos
						.getTrackingUrl(800)
						+ getActionButtonParameter();

				hideProgress();
				// The player resets before the dialog appears, so the ad is finished whatever the
				// user chooses; cancel, back and search then report 30000, post 103 and reset
				// again.
				reset();

				// Only state 0 offers the two-button dialog with the number; any other phone state
				// shows a single-button notice whose button reports 30000 and resets.
				if (mCurrentPhoneState == 0) {
					AlertDialog alertDialog = CommonUtils
							.getAlertDialog(
									mContext,
									null,
									path,
									"\ucde8\uc18c",
									"\ud1b5\ud654",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (mPlayFinishListener != null) {
												mPlayFinishListener
														.onPlayFinished(30000);
											}

											mHandler.sendEmptyMessage(103);
											reset();
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											mConnectionManager.sendRequest(2000, tempTag, null);

											Intent tempIntent = new Intent(
													Intent.ACTION_DIAL,
													Uri.parse("tel:" + path));
											mContext.startActivity(tempIntent);
										}
									});

					alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							if ((keyCode == KeyEvent.KEYCODE_SEARCH)
									|| (keyCode == KeyEvent.KEYCODE_BACK)) {
								if (mPlayFinishListener != null) {
									mPlayFinishListener.onPlayFinished(30000);
								}

								mHandler.sendEmptyMessage(103);
								reset();
								return true;
							} else {
								return false;
							}
						}
					});
					alertDialog.show();
					// The dialog message is centred once it is shown, because the message view can
					// be found only after show.
					TextView textView = (TextView) alertDialog
							.findViewById(android.R.id.message);

					textView.setGravity(Gravity.CENTER);
				} else {
					AlertDialog alertDialog = CommonUtils.getAlertDialog(mContext, null,
							"전화 기능을 이용할 수 없는 상태입니다.", "확인", null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mPlayFinishListener != null) {
										mPlayFinishListener.onPlayFinished(30000);
									}

									mHandler.sendEmptyMessage(103);
									reset();
								}
							}, null);
					alertDialog.show();
					TextView textView = (TextView) alertDialog
							.findViewById(android.R.id.message);

					textView.setGravity(Gravity.CENTER);
				}
			}
		} else {
			showBrowserDialog(path + "&dawin=A01");
		}
	}

	/**
	 * Builds the suffix added to click tags; for example mLastSendedTag 2 after a successful
	 * charge tag gives &lq=2&pay=1.
	 */
	final String getActionButtonParameter() {
		String result = "";

		result += "&lq=" + String.valueOf(mLastSendedTag);
		result += "&pay=" + ((mIsChargeTagSendSucceed) ? "1" : "0");

		return result;
	}

	/**
	 * Any name other than etc stops playback, reports 35250 and sends the entry's click tag before
	 * the name-specific branch. The two messenger names share through CommonUtils when their app
	 * is installed, reporting 35310 in multi-window mode, and otherwise open that app's market
	 * page. Names that match no branch open the click-through itself.
	 */
	void processSnsShare(AdditionalInfoParser.SnsShare share) {
		boolean isWebShare = false;
		String snsName = share.snsName;

		if (!snsName.equals("etc")) {
			mIsSnsShareClicked = true;
			lockClickEvents(false);
			cancelAllTimer();

			if (mVideoPlayer != null && mVideoPlayer.canPause()) {
				mVideoPlayer.pause();
			}

			mIsDawinPlaying = false;

			if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(35250);
			}

			mConnectionManager.sendRequest(2100,
					share.clickTracking + getActionButtonParameter(), null);
		}

		if (snsName.equals("kakaoTalk")) {
			if (mIsKakaoTalkInstalled) {
				try {
					CommonUtils.shareKakao(mContext, 4444, null, share.message, share.clickThrough);

					if (CommonUtils.isMultiWindowCheck((Activity) mContext)
							&& mPlayFinishListener != null) {
						mPlayFinishListener.onPlayFinished(35310);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			} else {
				downloadApp("market://details?id=com.kakao.talk");
			}
		} else if (snsName.equals("kakaoStory")) {
			if (mIsKakaoStoryInstalled) {
				try {
					CommonUtils.shareKakao(mContext, 4445, null, share.message, share.clickThrough);

					if (CommonUtils.isMultiWindowCheck((Activity) mContext)
							&& mPlayFinishListener != null) {
						mPlayFinishListener.onPlayFinished(35310);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				downloadApp("market://details?id=com.kakao.story");
			}
		} else if (snsName.equals("etc")) {
			BKLog.i("etc button clicked~~~~~~");

			// etc sends its tag at most once per ad, copies the click-through to the clipboard
			// with a short notice, and closes the panel without stopping playback.
			if (!mIsSnsEtcButtonClicked) {
				mConnectionManager.sendRequest(2100,
						share.clickTracking + getActionButtonParameter(), null);
				mIsSnsEtcButtonClicked = true;
			} else {
				BKLog.w("Etc already clicked!!");
			}

			CommonUtils.setTextToPrimaryClipboard(mContext, share.clickThrough,
					"\ubcf5\uc0ac\ub410\uc2b5\ub2c8\ub2e4.");

			if (mSnsShareContentLayout != null) {
				mSnsShareContentLayout.setVisibility(View.GONE);
			}

			if (mSnsShareButton != null) {
				mSnsShareButton.setVisibility(View.VISIBLE);
			}
		} else {
			// The two web names build a share URL from the entry's message and click-through; any
			// other name leaves isWebShare false, so the plain click-through is opened.
			StringBuilder shareUrl = new StringBuilder();

			if (snsName.equals("facebook")) {
				shareUrl.append("http://www.facebook.com/sharer/sharer.php?&u=").append(share.clickThrough);
				isWebShare = true;
			} else if (snsName.equals("twitter")) {
				shareUrl.append("https://twitter.com/intent/tweet?text=").append(share.message);
				shareUrl.append("&url=").append(share.clickThrough);
				isWebShare = true;
			}

			if (CommonUtils.isMultiWindowCheck((Activity) mContext)) {
				CommonUtils.changeMultiWindowBrowser(
						Uri.parse(isWebShare ? shareUrl.toString() : share.clickThrough),
						(Activity) mContext);

				if (mPlayFinishListener != null) {
					mPlayFinishListener.onPlayFinished(35310);
				}
			} else {
				Intent i = new Intent("android.intent.action.VIEW");
				i.setData(Uri.parse(isWebShare ? shareUrl.toString() : share.clickThrough));
				mContext.startActivity(i);
			}
		}
	}

	/**
	 * Handles a tap on either ticker button: pauses if the player is in state 3, disables clicks
	 * and stops the timers. With a ticker showing it reports 35400 and branches on the ticker's
	 * program: download sends the tag and opens the store, call shows the same dialogs as
	 * handleActionClick but without resetting first, and anything else opens the click tracking
	 * URL with lq, pay and dawin=A01. With no ticker showing it reports 35300.
	 */
	void handleTickerClick() {
		BKLog.e("handle Ticker click!!");

		if (mVideoPlayer != null && mVideoPlayer.mCurrentState == 3) {
			mVideoPlayer.pause();
		}

		lockClickEvents(false);
		cancelAllTimer();

		if (mIsTickerShowing && mTicker != null) {
			final TickerAdBuilder.TickerInfo tempTickerInfo = mTicker.tickerList.get(mCurrentTickerNum);

			if (tempTickerInfo != null) {
				String program = tempTickerInfo.tickerAd.program;

				if (mPlayFinishListener != null) {
					mPlayFinishListener.onPlayFinished(35400);
				}

				mIsTickerClicked = true;

				if (program.equals("download")) {
					mConnectionManager.sendRequest(2100,
							tempTickerInfo.getClickTracking() + getActionButtonParameter(), null);
					downloadApp(tempTickerInfo.getClickThrough().trim());
				} else if (program.equals("call")) {
					final String phoneNumber = tempTickerInfo.getClickThrough();

					if (mCurrentPhoneState == 0) {
						AlertDialog alertDialog = CommonUtils.getAlertDialog(mContext, null, phoneNumber,
								"\ucde8\uc18c", "\ud1b5\ud654",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (mPlayFinishListener != null) {
											mPlayFinishListener.onPlayFinished(30000);
										}

										reset();
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mConnectionManager.sendRequest(2000,
												tempTickerInfo.getClickTracking() + getActionButtonParameter(), null);

										Intent tempIntent = new Intent(Intent.ACTION_DIAL,
												Uri.parse("tel:" + phoneNumber));
										mContext.startActivity(tempIntent);
									}
								});

						alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								if ((keyCode == KeyEvent.KEYCODE_SEARCH)
										|| (keyCode == KeyEvent.KEYCODE_BACK)) {
									if (mPlayFinishListener != null) {
										mPlayFinishListener.onPlayFinished(30000);
									}

									reset();
									return true;
								} else {
									return false;
								}
							}
						});
						alertDialog.show();
						TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);

						textView.setGravity(Gravity.CENTER);
					} else {
						AlertDialog alertDialog = CommonUtils.getAlertDialog(mContext, null,
								"전화 기능을 이용할 수 없는 상태입니다.", "확인", null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (mPlayFinishListener != null) {
											mPlayFinishListener.onPlayFinished(30000);
										}

										reset();
									}
								}, null);
						alertDialog.show();
						TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);

						textView.setGravity(Gravity.CENTER);
					}
				} else {
					String tempParamTag = tempTickerInfo.getClickTracking()
							+ getActionButtonParameter() + "&dawin=A01";

					if (CommonUtils.isMultiWindowCheck((Activity) mContext)) {
						CommonUtils.changeMultiWindowBrowser(Uri.parse(tempParamTag), (Activity) mContext);

						if (mPlayFinishListener != null) {
							mPlayFinishListener.onPlayFinished(35450);
						}
					} else {
						Intent i = new Intent("android.intent.action.VIEW");
						i.setData(Uri.parse(tempParamTag));
						mContext.startActivity(i);
					}
				}
			} else if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(35300);
			}
		} else if (mPlayFinishListener != null) {
			mPlayFinishListener.onPlayFinished(35300);
		}
	}

	/**
	 * No dialog is shown: the path is opened in a browser, through CommonUtils with code 35200 in
	 * multi-window mode, or with an ACTION_VIEW intent otherwise.
	 */
	private void showBrowserDialog(String path) {
		mIsClickviewerShown = true;

		if (CommonUtils.isMultiWindowCheck((Activity) mContext)) {
			CommonUtils.changeMultiWindowBrowser(Uri.parse(path),
					(Activity) mContext);

			if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(35200);
			}
		} else {
			Intent i = new Intent("android.intent.action.VIEW");
			Uri u = Uri.parse(path);
			i.setData(u);
			mContext.startActivity(i);
		}
	}

	/**
	 * Downloads every ticker image in one BKImageDownloaderTask, whose result is forwarded to a
	 * new BKImageDownloader's finish listener. The callback builds mTicker from the ad's ticker
	 * list and the bitmaps, sized for the current orientation's stored parent size, and starts the
	 * ticker timer after 100 ms at a 300 ms period if the ad is playing and no ticker shows. An
	 * empty list downloads nothing, and an exception in the callback posts 102 to move past the
	 * current ticker.
	 */
	private void downloadTickerImage(
			final ArrayList<AdditionalInfoParser.TickerAd> mTickerImageInfoList) {
		ArrayList<String> mTickerImageUrlList = new ArrayList<String>();

		for (int i = 0; i < mTickerImageInfoList.size(); i++) {
			mTickerImageUrlList.add(mTickerImageInfoList.get(i).imageUrl);
		}

		if (mTickerImageUrlList.size() > 0) {
			final BKImageDownloader mBitmapDownloader = new BKImageDownloader(
					mContext);

			mBitmapDownloader.mBitmapDownloadFinishListener = new BKImageDownloader.OnBitmapDownloadFinishListener() {
				@Override
				public void onBitmapDownloadFinished(
						ArrayList<Bitmap> mTempBitmapList) {
					try {
						BKLog
								.e("onBitmapDownloadFinished---- bitmap count : "
										+ mTempBitmapList.size());

						if (mTempBitmapList != null
								&& mTempBitmapList.size() > 0) {

							if (mAdInfos != null) {
								TickerAdBuilder tempTickerAdBuilder = new TickerAdBuilder(
										mAdInfos.getTickerList(),
										mTempBitmapList);
								mTicker = tempTickerAdBuilder.build(
										mCurrentOrientation,
										new CommonUtils.ScreenSize(
												((mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) ? mPortParentWidth
														: mLandParentWidth),
												((mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) ? mPortParentHeight
														: mLandParentHeight)));
							}

							if (!mIsTickerShowing && mIsDawinPlaying) {
								if (!mIsTickerShowing && mTicker != null) {
									startTimer(13, mTimerPeriod, 300);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(102);
					}
				}
			};

			BKImageDownloaderTask mBkImageDownloadTask = new BKImageDownloaderTask(mTickerImageUrlList);
			mBkImageDownloadTask.mBitmapDownloadFinishListenr = new BKImageDownloaderForwarder(mBitmapDownloader);

			mBkImageDownloadTask.execute();
		}
	}

	/**
	 * OnTime receives the playback position in ms; init builds the implementation that drives the
	 * ticker.
	 */
	public interface OnTimeListener {
		void OnTime(int msec);
	}

	/**
	 * what carries the outcome codes used in this class, such as 30000 after the end tag and 36300
	 * when playback did not start in time.
	 */
	public interface OnPlayFinishListener {
		void onPlayFinished(int what);
	}

	/**
	 * what is the player's error code; the video error listener passes 0 as extra.
	 */
	public interface OnErrorListener {
		void onError(int what, int extra);
	}

	public interface OnPreparedListener {
		void onPrepared();
	}

	public void setOnPlayFinishListener(OnPlayFinishListener l) {
		mPlayFinishListener = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mErrorListener = l;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mPreparedListener = l;
	}

	/**
	 * Starts a new ad and returns 0 when the request was sent or is waiting to be retried, -1
	 * otherwise. While any connection task is unfinished, the codes are stored and 60000 is posted
	 * for a retry in 100 ms. Otherwise a CustomADAccess whose tracking info is loading is
	 * required: the first call only creates one, gives it mHandler, stores the codes and returns
	 * -1, and a later 104 on mHandler calls showAd again with them.
	 */
	public final int showAd(String gcd, String mcd, String pcd, String scd, String ccd) {
		int result = 0;

		// The task list is cleared only when no task is pending; pending tasks delay the request.
		boolean isClearTask = true;

		if (mConnectionManager.arrayTaskList != null
				&& mConnectionManager.arrayTaskList.size() > 0) {
			for (int i = 0; i < mConnectionManager.arrayTaskList.size(); i++) {
				if (mConnectionManager.arrayTaskList.get(i) != null
						&& !mConnectionManager.arrayTaskList.get(i).getStatus()
								.equals(AsyncTask.Status.FINISHED)) {
					isClearTask = false;
					break;
				}
			}

			if (isClearTask) {
				mConnectionManager.arrayTaskList.clear();
			}
		}

		if (!isClearTask) {
			BKLog.i("!mConnectionManager.isClearTask()");

			mGcd = gcd;
			mMcd = mcd;
			mPcd = pcd;
			mScd = scd;
			mCcd = ccd;

			// hasMessages keeps at most one retry queued however often showAd is called.
			if (!mRestartHandler.hasMessages(60000)) {
				Message tempMessage = new Message();
				tempMessage.what = 60000;
				mRestartHandler.sendMessageDelayed(tempMessage, 100);
			}
		} else {
			BKLog
					.i("request timeout = " + AD_REQUEST_TIMEOUT);

			if (customADAccess != null) {
				boolean isLoadingTrackingInfo = customADAccess.isLoadingTrackingInfo;

				BKLog.e("##### ADID getIsLoadingTrackingInfo " + isLoadingTrackingInfo);

				if (isLoadingTrackingInfo) {
					// All five codes must be non-empty; a missing one reports 36200, resets and
					// returns -1 before any request is made.
					if (gcd == null || gcd.equals("") || mcd == null
							|| mcd.equals("") || pcd == null || pcd.equals("")
							|| scd == null || scd.equals("") || ccd == null
							|| ccd.equals("")) {
						if (mPlayFinishListener != null) {
							mPlayFinishListener.onPlayFinished(36200);
						}

						reset();

						return -1;
					}

					mAdInfoParameter = getAdInfoParameter(gcd, mcd, pcd, scd,
							ccd);

					if (mAdInfoParameter == null) {
						if (mPlayFinishListener != null) {
							mPlayFinishListener.onPlayFinished(36200);
						}

						reset();

						return -1;
					}

					// Setting mAdInfos to null first means callbacks from the previous ad see no
					// ad until the new reply is parsed.
					mAdInfos = null;

					BKLog.e("prepare surface");

					setVisibility(View.VISIBLE);

					mAdinfoRequestUrl = (mDawinServerType == 10000)
							? "http://dev.adserver.example/imp" : "http://ads.adserver.example/imp";

					mConnectionManager.sendRequest(1700, mAdinfoRequestUrl, mAdInfoParameter);

					// Progress appears only if nothing removes message 1001 within 500 ms;
					// showProgress, hideProgress and destroy all remove it.
					if (mVideoPlayer != null) {
						mVideoPlayer.setVisibility(View.VISIBLE);

						mHandler.removeMessages(1001);

						Message tempMessage = new Message();
						tempMessage.what = 1001;
						mHandler.sendMessageDelayed(tempMessage, 500);
					}

					// Tags that mErrorHandler saved after repeated failures are resent 1 s after a
					// new request goes out.
					final boolean hasFailedWork = (mErrorHandler.mFailedList
							.size() != 0);

					if (hasFailedWork) {
						Handler tempHandler = new Handler();
						tempHandler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								mErrorHandler.sendFailedRequest();
							}
						}, 1000);
					}

					return 0;
				}
			}

			customADAccess = new CommonUtils.CustomADAccess(mContext);
			customADAccess.mHandler = mHandler;

			mGcd = gcd;
			mMcd = mcd;
			mPcd = pcd;
			mScd = scd;
			mCcd = ccd;

			result = -1;
		}

		return result;
	}

	/**
	 * uid is added only when it is non-empty; a JSONException makes the whole result null, which
	 * showAd treats as a failure with code 36200.
	 */
	private JSONObject getAdInfoParameter(String gcd, String mcd, String pcd,
			String scd, String ccd) {
		String uid = CommonUtils.getUID(mContext);

		JSONObject result = new JSONObject();

		try {
			result.put("gcd", gcd);
			result.put("mcd", mcd);
			result.put("pcd", pcd);
			result.put("scd", scd);
			result.put("ccd", ccd);
			result.put("ver", "2.0");

			if (uid != null && !uid.equals("")) {
				result.put("uid", uid);
			}

			result.put("adid", CommonUtils.getADID());
			result.put("adidok", CommonUtils.getIsLimitTrackingEnabled());
		} catch (JSONException e) {
			result = null;
		}

		return result;
	}

	/**
	 * Showing progress also disables every clickable view, and hideProgress enables them again, so
	 * clicks are blocked while a request or hand-off is in flight.
	 */
	final void showProgress() {
		mHandler.removeMessages(1001);
		lockClickEvents(false);

		if (mProgress != null) {
			mProgress.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgress() {
		mHandler.removeMessages(1001);
		lockClickEvents(true);

		if (mProgress != null) {
			mProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Views not created yet, such as the ticker buttons before an ad with tickers arrives, are
	 * skipped; the state is also kept in mIsButtonClickable.
	 */
	public void lockClickEvents(boolean flag) {
		if (mVideoLayout != null) {
			mVideoLayout.setClickable(flag);
		}

		if (mFacebookButton != null) {
			mFacebookButton.setClickable(flag);
		}

		if (mTwitterButton != null) {
			mTwitterButton.setClickable(flag);
		}

		if (mSkipButton != null) {
			mSkipButton.setClickable(flag);
		}

		if (mEventButton != null) {
			mEventButton.setClickable(flag);
		}

		if (mCallButton != null) {
			mCallButton.setClickable(flag);
		}

		if (mMapButton != null) {
			mMapButton.setClickable(flag);
		}

		if (mDownloadButton != null) {
			mDownloadButton.setClickable(flag);
		}

		if (mPortTickerButton != null) {
			mPortTickerButton.setClickable(flag);
		}

		if (mLandTickerButton != null) {
			mLandTickerButton.setClickable(flag);
		}

		if (mSnsShareButton != null) {
			mSnsShareButton.setClickable(flag);
		}

		mIsButtonClickable = flag;
	}

	/**
	 * Returns the view to its idle state for the next ad: cancels tasks and timers, clears click
	 * and playback flags, resets the player, disables clicks, then tears down and rebuilds the
	 * view tree and releases the ticker. mAdInfos and the retry counters are left as they are.
	 */
	public void reset() {
		BKLog.e("InitializeVideoView!!!!!!!!!!!!!!!!!!!!!!!");

		clearTask();
		cancelAllTimer();

		mIsClickviewerShown = false;
		mIsOnPauseCalled = false;

		mIsSnsShareClicked = false;
		mIsSnsEtcButtonClicked = false;

		mIsVideoClickProcessing = false;
		if (mVideoPlayer != null) {
			mVideoPlayer.reset();
		}

		// When reset runs on the UI thread, message 103 is handled after this method returns, so
		// it acts on the views that setViews builds below.
		mHandler.sendEmptyMessage(103);

		lockClickEvents(false);

		mIsDawinPlaying = false;
		mIsTickerShowing = false;
		mIsStartTagSended = false;
		mIsVideoClickProcessing = false;

		removeAllViews();

		initAdditionalView();

		setViews();

		initializeTicker();
	}

	/**
	 * Recycles every ticker bitmap and drops mTicker, so no button may draw those bitmaps again;
	 * the index goes back to 0 and both ticker buttons are hidden.
	 */
	void initializeTicker() {
		BKLog.e("initializeTicker()");

		if (mTicker != null && mTicker.tickerList != null) {
			for (int i = 0; i < mTicker.tickerList.size(); i++) {
				// Release bitmap.
				TickerAdBuilder.TickerInfo tempTickerInfo = mTicker.tickerList
						.get(i);
				Bitmap tempBitmap = tempTickerInfo.image;

				if (tempBitmap != null) {
					tempBitmap.recycle();

					BKLog.i(i + " bitmap recycled.");
				}
			}

			mTicker = null;
		}

		mIsTickerShowing = false;
		mCurrentTickerNum = 0;

		if (mPortTickerButton != null) {
			mPortTickerButton.setVisibility(View.GONE);
		}

		if (mLandTickerButton != null) {
			mLandTickerButton.setVisibility(View.GONE);
		}
	}

	/**
	 * For the host to call when it is destroyed: removes any queued showAd retry and unregisters
	 * the two phone listeners that init registered, then runs destroy.
	 */
	public final void onDestroy() {
		mRestartHandler.removeMessages(60000);

		TelephonyManager telephonyManager = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_NONE);
		telephonyManager.listen(serviceStateListener,
				PhoneStateListener.LISTEN_NONE);

		if (mVideoPlayer != null) {
			mVideoPlayer.release();
		}

		cancelAllTimer();
		destroy();
	}

	public void setAdRequestTimeout(int timeout) {
		AD_REQUEST_TIMEOUT = timeout;
	}

	/**
	 * The value goes to BKHttpRequest's static setter, not to a field of this view.
	 */
	public void setHttpRequestTimeout(int timeout) {
		BKHttpRequest.setHttpRequestTime(timeout);
	}

	/**
	 * Drops the share panel built in onVideoStarted, so the next ad builds a new one from its own
	 * share list.
	 */
	private void initAdditionalView() {
		if (mSnsBottomLayout != null) {
			mSnsBottomLayout.removeAllViews();
			mSnsBottomLayout = null;
		}

		mIsDawinPlaying = false;
	}

	/**
	 * Handles failures by request code. Tracking tags 1000 to 1300 only send an error tag with ecd
	 * 2 to 5 and leave playback running. A failed end tag (1400) or skip tag (1500) still reports
	 * its finish code and resets, the same as success. The ad info request (1700) and the charge
	 * tag (1900) retry.
	 */
	@Override
	public final void onRequestError(int what, int code) {
		BKLog.e("Request error!!!!!!!");
		BKLog.e("Error code : " + code + ", request : " + what);

		switch (what) {
		case 1000:
			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=2");
			}
			break;

		case 1100:
			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=3");
			}
			break;

		case 1200:
			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=4");
			}
			break;

		case 1300:
			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=5");
			}
			break;

		case 1400:
			if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(30000);
			}

			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=6");
			}

			Message endTagErrorMsg = new Message();
			endTagErrorMsg.what = 50000;
			mResetHandler.sendMessage(endTagErrorMsg);
			break;

		case 1500:
			if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(31000);
			}

			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=7");
			}

			Message skipTagErrorMsg = new Message();
			skipTagErrorMsg.what = 50000;
			mResetHandler.sendMessage(skipTagErrorMsg);
			break;

		case 1700:
			// Code -100 ends at once with 36000. Other failures retry the request: with counts 0
			// and 1 it is sent again, and at count 2 the count goes back to 0, 36100 is reported,
			// an error log naming the request URL is sent and the view resets.
			if (code == -100) {
				mAdInfoRetryCount = 0;

				if (mPlayFinishListener != null) {
					mPlayFinishListener.onPlayFinished(36000);
				}

				Message adInfoErrorMsg = new Message();
				adInfoErrorMsg.what = 50000;
				mResetHandler.sendMessage(adInfoErrorMsg);
			} else {
				if (mAdInfoRetryCount >= 2) {
					mAdInfoRetryCount = 0;

					hideProgress();

					if (mPlayFinishListener != null) {
						mPlayFinishListener.onPlayFinished(36100);
					}

					String tempAdErrorUrl = "http://adm.adserver.example/common/errorLog.do?eCd=08010309&eUrl="
							+ mAdinfoRequestUrl;
					mErrorHandler.sendErrorTag(tempAdErrorUrl);

					Message adInfoErrorMsg = new Message();
					adInfoErrorMsg.what = 50000;
					mResetHandler.sendMessage(adInfoErrorMsg);
				} else {
					mAdInfoRetryCount++;

					String tempBaseUrl = (mDawinServerType == 10000)
							? "http://dev.adserver.example/imp" : "http://ads.adserver.example/imp";
					mConnectionManager.sendRequest(1700, tempBaseUrl, mAdInfoParameter);

					BKLog.e("Ad info receive failed. retry..( "
							+ mAdInfoRetryCount + ")");
				}
			}
			break;

		case 1900:
			if (mAdInfos != null) {
				mErrorHandler.sendErrorTag(mAdInfos.getErrorUrl() + "&ecd=8");
			}

			// After the last retry the charge tag is saved for showAd to resend later; a
			// quarter-min ad still sends its end tag, and otherwise the view is destroyed and
			// 36200 is reported.
			if (mChargeTagRetryCount >= 2) {
				if (mAdInfos != null) {
					mErrorHandler.saveFailedWork(mAdInfos.getChargeTag());
				}

				if (mIsQuarterMinAd && mAdInfos != null) {
					mConnectionManager.sendRequest(1400, mAdInfos.getEndTag(), null);
				} else {
					hideProgress();

					destroy();

					if (mPlayFinishListener != null) {
						mPlayFinishListener.onPlayFinished(36200);
					}
				}
			} else {
				mChargeTagRetryCount++;

				if (mAdInfos != null) {
					mConnectionManager.sendRequest(what, mAdInfos.getChargeTag(), null);
				}

				BKLog.e("Ad info receive failed. retry..( "
						+ mChargeTagRetryCount + ")");
			}
			break;

		case 2000:
			BKLog.i("requestPhoneClickError");
			break;

		case 2100:
			BKLog.i("tag send error");
			break;
		}
	}

	/**
	 * Handles successes by request code; only 1700, 1400, 1500 and 1900 change state, and the
	 * other tags just log.
	 */
	@Override
	public final void onRequestFinished(int what, HttpResponse response,
			String result) {
		BKLog.i("Request success!!!!!!!");

		switch (what) {
		case 1700:
			BKLog.i("Request ad info receive success!!");
			mIsChargeTagSendSucceed = false;
			mChargeTagRetryCount = 0;

			// Parameters after the semicolon are dropped, so text/xml; charset=UTF-8 becomes
			// text/xml. Any other type, or a body that fails to URL-decode, goes to onRequestError
			// with -200 and so into the 1700 retry path.
			String mimeType = response.getFirstHeader("Content-Type").getValue();

			mimeType = mimeType.split(";")[0].trim();

			if (mimeType.equals("text/xml")) {
				BKLog.i("mimeType = " + mimeType);

				String decodeXmlString = null;

				try {
					decodeXmlString = URLDecoder.decode(result, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (decodeXmlString != null) {
					BKLog.d("Decode Result : " + decodeXmlString);
				}

				if (decodeXmlString != null) {
					BKAdInfoParser adInfoParser = new BKAdInfoParser(
							decodeXmlString);
					mAdInfos = new AdInfos(adInfoParser.mBasicInfos,
							adInfoParser.mTrackingInfos,
							adInfoParser.mMediaFileInfos,
							adInfoParser.mIconInfos, adInfoParser.mAddInfos);

					if (mAdInfos != null) {
						boolean errorFlag;

						// An ad id of -1 means no ad and is not a parsing error.
						if (mAdInfos.mBasicInfo == null || !mAdInfos.mBasicInfo.mAdId.equals("-1")) {
							errorFlag = mAdInfos.mBasicInfo == null
									|| mAdInfos.mTrackingInfo == null
									|| mAdInfos.mMediaFileInfo == null
									|| mAdInfos.mIconInfo == null
									|| mAdInfos.mBasicInfo.mIsParsingProblemOccured
									|| mAdInfos.mTrackingInfo.mIsParsingProblemOccured
									|| mAdInfos.mMediaFileInfo.mIsParsingProblemOccured
									|| mAdInfos.mIconInfo.mIsParsingProblemOccured;
						} else {
							errorFlag = false;
						}

						if (errorFlag) {
							BKLog.w("Parsing problem occured!!!");

							// Parse failures share the 1700 retry counting: up to two resends,
							// then 36100, an error log and a reset.
							if (mAdInfoRetryCount >= 2) {
								mAdInfoRetryCount = 0;

								hideProgress();

								if (mPlayFinishListener != null) {
									mPlayFinishListener.onPlayFinished(36100);
								}

								String tempAdErrorUrl = "http://adm.adserver.example/common/errorLog.do?eCd=08010309&eUrl="
										+ mAdinfoRequestUrl;
								mErrorHandler.sendErrorTag(tempAdErrorUrl);

								Message parsingErrorMsg = new Message();
								parsingErrorMsg.what = 50000;
								mResetHandler.sendMessage(parsingErrorMsg);
							} else {
								mAdInfoRetryCount++;

								String tempBaseUrl = (mDawinServerType == 10000)
										? "http://dev.adserver.example/imp" : "http://ads.adserver.example/imp";
								mConnectionManager.sendRequest(1700, tempBaseUrl, mAdInfoParameter);

								BKLog.e("Parsing failed. retry..( "
										+ mAdInfoRetryCount + ")");
							}
						} else {
							mAdInfoRetryCount = 0;

							if (mAdInfos != null) {
								String tempAdId = (mAdInfos.mBasicInfo == null)
										? "" : mAdInfos.mBasicInfo.mAdId;

								// Ad id -1 means no ad: 35000 is reported and the view hidden. Any
								// other id goes on to prepare the ad.
								if (tempAdId != null
										&& Integer.parseInt(tempAdId) != -1) {
									BKLog.e("Action mode : "
											+ mAdInfos.getActionMode());

									if (mAdInfos != null && mAdInfos.isTickerAvailable()) {
										downloadTickerImage(mAdInfos.getTickerList());
									}

									int mediaType = mAdInfos.getActionMode();

									if (mAdInfos != null) {
										// Icons are loaded only for the buttons of the ad's action
										// mode, plus the two skip items when they are available.
										switch (mediaType) {
										case 10000:
											if (mAdInfos.getIconUrl(100) != null) {
												mImageDownloader.download(
																mAdInfos.getIconUrl(100),
																mFacebookButton,
																mAdInfos.isIconShowDirectly(100));
											}

											if (mAdInfos.getIconUrl(200) != null) {
												mImageDownloader.download(mAdInfos.getIconUrl(200),
																mTwitterButton,
																mAdInfos.isIconShowDirectly(200));
											}
											break;

										case 11000:
											if (mAdInfos.getIconUrl(500) != null) {
												mImageDownloader.download(mAdInfos.getIconUrl(500),
																mEventButton,
																mAdInfos.isIconShowDirectly(500));
											}
											break;

										case 12000:
											if (mAdInfos.getIconUrl(600) != null) {
												mImageDownloader.download(mAdInfos.getIconUrl(600),mMapButton,
														mAdInfos.isIconShowDirectly(600));
											}
											break;

										case 13000:
											if (mAdInfos.getIconUrl(700) != null) {
												mImageDownloader.download(mAdInfos.getIconUrl(700),
																mDownloadButton,
																mAdInfos.isIconShowDirectly(700));
											}
											break;

										case 14000:
											if (mAdInfos.getIconUrl(800) != null) {
												mImageDownloader.download(mAdInfos.getIconUrl(800),
																mCallButton,
																mAdInfos.isIconShowDirectly(800));
											}
											break;
										}

										if (mAdInfos.isAvailable(400)
												&& mAdInfos.getIconUrl(400) != null) {
											mImageDownloader.download(
															mAdInfos.getIconUrl(400),
															mSkipButton, false);
										}

										if (mAdInfos.isAvailable(401)
												&& mAdInfos.getIconUrl(401) != null) {
											mImageDownloader.download(
															mAdInfos.getIconUrl(401),
															mSkipDescriptionButton, true);
										}
									}

									BKLog.i("prepareVideo");

									if (mAdInfos != null && mVideoPlayer != null) {
										try {
											setVisibility(View.VISIBLE);
											mMediaController = new MediaController(mContext);
											mMediaController.setAnchorView(mVideoPlayer);

											if (mVideoPlayer != null) {
												mVideoPlayer.setVisibility(View.VISIBLE);

												if (mAdInfos.getMediaFileUrl() == null) {
													if (mPlayFinishListener != null) {
														mPlayFinishListener.onPlayFinished(36200);
													}

													reset();
												} else {
													// The timeout is armed right after the URI is set,
													// so it limits the time until playback starts;
													// onVideoStarted removes it.
													mVideoPlayer.setVideoURI(mAdInfos.getMediaFileUrl());
													mVideoPlayer.requestFocus();

													mTimeoutHandler.removeMessages(36300);
													
													Message tempMessage = new Message();
													tempMessage.what = 36300;
													mTimeoutHandler.sendMessageDelayed(tempMessage,AD_REQUEST_TIMEOUT);

													// builds the timer tasks and the charge and quarter times, starts the video and tells mPreparedListener
													mVideoPlayer.setOnPreparedListener(new VideoPreparedListener(DawinAdPlayer.this));
												}
											}
										} catch (Exception e) {
											e.printStackTrace();

											if (mPlayFinishListener != null) {
												mPlayFinishListener.onPlayFinished(35300);
											}

											reset();
										}
									} else {
										if (mPlayFinishListener != null) {
											mPlayFinishListener.onPlayFinished(36200);
										}

										reset();
									}

									// Ticker buttons are created for each ad and added on top of
									// the video area, hidden until handler case 101 positions and
									// shows one; an exception here leaves the ad playing without
									// tickers.
									try {
										if (mAdInfos != null && mAdInfos.isTickerAvailable()) {
											mPortTickerButton = new ImageButton(mContext);
											mLandTickerButton = new ImageButton(mContext);

											mPortTickerButton
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public final void onClick(
																View v) {
															handleTickerClick();
														}
													});

											mLandTickerButton
													.setOnClickListener(new View.OnClickListener() {
														@Override
														public final void onClick(
																View v) {
															handleTickerClick();
														}
													});

											mPortTickerButton.setVisibility(View.GONE);
											mLandTickerButton.setVisibility(View.GONE);

											RelativeLayout.LayoutParams tempLayoutParam = new RelativeLayout.LayoutParams(
													RelativeLayout.LayoutParams.WRAP_CONTENT,
													RelativeLayout.LayoutParams.WRAP_CONTENT);

											if (mVideoLayout != null) {
												mVideoLayout.addView(
																mPortTickerButton,
																tempLayoutParam);
												mVideoLayout.addView(
																mLandTickerButton,
																tempLayoutParam);
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else {
									if (mPlayFinishListener != null) {
										mPlayFinishListener.onPlayFinished(35000);
									}

									hideProgress();
									setVisibility(View.GONE);
								}
							}
						}
					}
				} else {
					onRequestError(what, -200);
				}
			} else {
				onRequestError(what, -200);
			}
			break;

		// The end tag closes the ad: 30000 is reported and reset runs through mResetHandler.
		case 1400:
			if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(30000);
			}

			Message endTagSuccessMsg = new Message();
			endTagSuccessMsg.what = 50000;
			mResetHandler.sendMessage(endTagSuccessMsg);

			BKLog.i("Finish tag send success");
			break;

		case 1500:
			BKLog.i("Skip tag send success");

			if (mPlayFinishListener != null) {
				mPlayFinishListener.onPlayFinished(31000);
			}

			Message skipTagSuccessMsg = new Message();
			skipTagSuccessMsg.what = 50000;
			mResetHandler.sendMessage(skipTagSuccessMsg);
			break;

		case 1100:
			BKLog.i("Quarter tag send success");
			break;

		case 1200:
			BKLog.i("Quarter2 tag send success");
			break;

		case 1300:
			BKLog.i("Quarter3 tag send success");
			break;

		case 1000:
			BKLog.i("Start tag send success");
			break;

		case 1600:
			BKLog.i("Error tag send success");
			break;

		case 2000:
			BKLog.i("PhoneTag send success");
			break;

		case 2100:
			BKLog.i("tag send success");
			break;

		// For a quarter-min ad the end tag follows right after charging, and its success reports
		// 30000 and resets; otherwise only the progress bar hides and playback goes on.
		case 1900:
			mIsChargeTagSendSucceed = true;

			if (mIsQuarterMinAd && mAdInfos != null) {
				mConnectionManager.sendRequest(1400, mAdInfos.getEndTag(), null);
			} else {
				hideProgress();
				BKLog.e("====================================> Charge tag send success");
			}
			break;
		}
	}
}
