package com.evtato.dawin.views;

import com.evtato.dawin.util.BKLog;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.MediaController;

import com.evtato.dawin.util.CommonUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class BKVideoPlayer extends SurfaceView implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback, MediaController.MediaPlayerControl {
	
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	
	private boolean mIsStartTimerRunning = false;
	private boolean mIsPortParentAvailable = false;
	private boolean mIsLandParentAvailable = false;
	private boolean mIsVideoPrepared = false;
	private int mVideoWidth = -1;
	private int mVideoHeight = -1;
	private int mWidthMeasureSpec;
	private int mHeightMeasureSpec;
	private int mWidthRatio = -1;
	private int mHeightRatio = -1;
	private int mPortParentWidth = -1;
	private int mPortParentHeight = -1;
	private int mPortFixedWidth = 0;
	private int mPortFixedHeight = 0;
	private int mLandFixedWidth = 0;
	private int mLandFixedHeight = 0;
	private int mLandParentWidth = -1;
	private int mLandParentHeight = -1;
	private int mCurrentBufferPercentage;
	private int mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
	public int mCurrentState = STATE_IDLE;
	private int mDuration = -1;
	private String mUri;
	private Context mContext;

	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private Timer mStartTimer;
	private TimerTask mStartTimerTask;
	private OnPreparedListener mPreparedListener;
	private OnPlayFinishListener mPlayFinishListener;
	private OnVideoErrorListener mVideoErrorListener;
	private OnVideoStartListener mVideoStartListener;
	private OnSizeAdjustListener mSizeAdjustListener;
	private DawinAdPlayer.OnTimeListener mPlayListener;
	

	/**
	 * Sets the callback to be invoked when the media file is loaded and ready to go.
	 * 
	 * @param l
	 *            The callback that will be run.
	 */
	public void setOnPreparedListener(OnPreparedListener l) {
		this.mPreparedListener = l;
	}

	/**
	 * Sets the callback to be invoked when the video played finished.
	 * 
	 * @param l
	 *            The callback that will be run.
	 */
	public void setOnPlayFinishListener(OnPlayFinishListener l) {
		this.mPlayFinishListener = l;
	}

	/**
	 * Sets the callback to be invoked when an error occurs during the video played.
	 * 
	 * @param l
	 *            The callback that will be run.
	 */
	public void setOnVideoErrorListener(OnVideoErrorListener l) {
		this.mVideoErrorListener = l;
	}

	/**
	 * Sets the callback to be invoked when the video playing is started.
	 * 
	 * @param l
	 *            The callback that will be run.
	 */
	public void setOnVideoStartListener(OnVideoStartListener l) {
		this.mVideoStartListener = l;
	}

	/**
	 * Sets the callback to be invoked when the fixed video size is set.
	 * 
	 * @param l
	 *            The callback that will be run.
	 */
	public void setOnSizeAdjustListener(OnSizeAdjustListener l) {
		this.mSizeAdjustListener = l;
	}

	/**
	 * Reports the playback position to l every half second while the video plays, until the
	 * player is reset, released or fails; start() sets it going again.
	 */
	public void setPlayListener(DawinAdPlayer.OnTimeListener l) {
		this.mPlayListener = l;
		mHandler.removeCallbacks(mPlayTick);
		if (l != null) {
			mHandler.post(mPlayTick);
		}
	}

	private final Runnable mPlayTick = new Runnable() {
		@Override
		public void run() {
			if (mPlayListener == null || mMediaPlayer == null || mCurrentState == STATE_IDLE || mCurrentState == STATE_ERROR) {
				return;
			}
			if (isPlaying()) {
				mPlayListener.OnTime(getCurrentPosition());
			}
			mHandler.postDelayed(this, 500);
		}
	};

	/**
	 * Interface definition for a callback to be invoked when the media file is loaded and ready to go.
	 */
	public interface OnPreparedListener {

		/**
		 * On prepared.
		 * 
		 * @param mp
		 *            the media player
		 */
		void onPrepared(MediaPlayer mp);
	}

	/**
	 * Interface definition for a callback to be invoked when an error occurs during the video played.
	 */
	public interface OnVideoErrorListener {

		/**
		 * On video error.
		 * 
		 * @param mp
		 *            the media player
		 * @param what
		 *            the what
		 */
		void onVideoError(MediaPlayer mp, int what);
	}

	/**
	 * Interface definition for a callback to be invoked when the played video is finished.
	 */
	public interface OnPlayFinishListener {

		/**
		 * On play finished.
		 */
		void onPlayFinished();
	}

	/**
	 * Interface definition for a callback to be invoked when the video playing is started.
	 */
	public interface OnVideoStartListener {

		/**
		 * On video started.
		 */
		void onVideoStarted();
	}
	
	/**
	 * Interface definition for a callback to be invoked when the fixed video size is set.
	 */
	public interface OnSizeAdjustListener {

		/**
		 * On size adjusted.
		 * 
		 * @param durationMilliSeconds
		 *            the change duration
		 */
		void onSizeAdjusted(int durationMilliSeconds);
	}

	/**
	 * Instantiates a new bK video player.
	 * 
	 * @param context
	 *            the context
	 */
	public BKVideoPlayer(Context context) {
		super(context);
		this.mContext = context;
		// A null context skips initVideoView, leaving mSurfaceHolder null, so setVideoURI never
		// loads anything.
		if (mContext != null) {
			mCurrentOrientation = CommonUtils.getOrientation(mContext);
			initVideoView();
		}
	}

	/**
	 * Instantiates a new bK video player.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public BKVideoPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.mContext = context;
		if (mContext != null) {
			mCurrentOrientation = CommonUtils.getOrientation(mContext);
			initVideoView();
		}
	}

	/**
	 * Instantiates a new bK video player.
	 * 
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public BKVideoPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		if (mContext != null) {
			mCurrentOrientation = CommonUtils.getOrientation(mContext);
			initVideoView();
		}
	}

	/**
	 * Initializing video player view.
	 */
	private void initVideoView() {
		mVideoWidth = -1;
		mVideoHeight = -1;
		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.lockCanvas();
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mCurrentState = STATE_IDLE;
		initStartTimer();
	}

	/** Start timer */
	private void initStartTimer() {
		
		if (mStartTimer != null) {
			mStartTimer.cancel();
			mStartTimer.purge();
			 
			if (mStartTimerTask != null) {
				mStartTimerTask.cancel();
			}
		}

		// A TimerTask can be scheduled only once. A new one is built only after cancelTimer has
		// nulled the old one; a task that was never scheduled is reused.
		if (mStartTimerTask == null) {
			mStartTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					BKLog.d("Start Timer ----");
					if (getCurrentPosition() > 0) {
						mHandler.sendEmptyMessage(MSG_START_VIDEO_AUTOPLAY);
						cancelTimer();
					}
				}
			};
		}
	}

	/** Cancel timer */
	private void cancelTimer() {
		BKLog.d("cancelTimer");
		// Does nothing unless onPrepared scheduled the timer. An unscheduled task is kept for
		// reuse.
		if (mIsStartTimerRunning) {
			mIsStartTimerRunning = false;
			if (mStartTimer != null) {
				mStartTimer.cancel();
				mStartTimer.purge();
				mStartTimer = null;
			}

			if (mStartTimerTask != null) {
				mStartTimerTask.cancel();
				mStartTimerTask = null;
			}
		}
	}

	/**
	 * Sets the video file by URI.
	 * 
	 * @param uri
	 *            the uri
	 */
	public void setVideoURI(String uri) {
		mUri = uri;
		// With a null URI, or when init was skipped, nothing is loaded and the state is left
		// unchanged; only the view is redrawn.
		if (mUri != null && mSurfaceHolder != null) {
			// To pause music playing.(when other app plays music)
			Intent i = new Intent("com.android.music.musicservicecommand");
			// Asks a music app to pause through a broadcast, before this video starts preparing.
			i.putExtra("command", "pause");
			mContext.sendBroadcast(i);
			try {
				if (mMediaPlayer == null) { 
					//First play
					mMediaPlayer = new MediaPlayer();
				}
				// The player must be in the Idle state before setDataSource, so reset() runs even
				// on a brand-new player.
				mMediaPlayer.reset();
				
				// Set MediaPlayer listeners.
				mMediaPlayer.setOnPreparedListener(this);
				mMediaPlayer.setOnVideoSizeChangedListener(this);
				// Cleared so getDuration never reports the previous media's length.
				mDuration = -1;
				mMediaPlayer.setOnCompletionListener(this);
				mMediaPlayer.setOnErrorListener(this);
				mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
				mCurrentBufferPercentage = 0;
				
				// Set DataSource and events.
				mMediaPlayer.setDataSource(mUri);
				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

				mMediaPlayer.setScreenOnWhilePlaying(true);
				// don't call prepare() directly for asynchronous preparation.
				mMediaPlayer.prepareAsync();
				mCurrentState = STATE_PREPARING;
				
			} 
			catch (IOException ex) {
				mCurrentState = STATE_ERROR;
				if (mVideoErrorListener != null) {
					mVideoErrorListener.onVideoError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN);
				}
			} 
			catch (IllegalArgumentException ex) {
				mCurrentState = STATE_ERROR;
				if (mVideoErrorListener != null) {
					mVideoErrorListener.onVideoError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN);
				}
			}
		}

		invalidate();
	}
	
	/** Resets the MediaPlayer. */
	public final void reset() {
		BKLog.e("================ VideoPlayer reset : " + mMediaPlayer + " ================");
		cancelTimer();

		if (mMediaPlayer != null) {
			try {
				// The player is only paused and stopped while playing; reset() alone is used from
				// any other state.
				if (isPlaying()) {
					mMediaPlayer.pause();
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
			} 
			catch (Exception e) {
				e.printStackTrace();
				if (mVideoErrorListener != null) {
					mVideoErrorListener.onVideoError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN);
				}
			} finally {
				// In finally, so the player returns to IDLE, gets a start-timer task and has its
				// sizes cleared even when pause, stop or reset throws. None of this runs when no
				// player exists.
				mCurrentState = STATE_IDLE;
				initStartTimer();
				resetVariables();
			}
		}
	}

	/** Releases resources associated with this MediaPlayer object. */
	public final void release() {
		BKLog.e("================ VideoPlayer release : " + mMediaPlayer + " ================");

		cancelTimer();
		if (mMediaPlayer != null) {
			BKLog.w("======== Release =========");
			try {
				// As in reset(): pause() throws while preparing, idle or in error, which would skip release().
				if (isPlaying()) {
					mMediaPlayer.pause();
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Nulled even if release threw. The next setVideoURI or surfaceCreated then builds a
			// new player.
			mMediaPlayer = null;
			mCurrentState = STATE_IDLE;
			mIsVideoPrepared = false;
			BKLog.w("======== Release =========");
		}
	}
	
	/** Reset variables to init */
	private void resetVariables() {
		// Returns to IDLE so start() stays blocked until the next onPrepared.
		mCurrentState = STATE_IDLE;
		mIsVideoPrepared = false;
		mIsPortParentAvailable = false;
		mIsLandParentAvailable = false;
		mPortParentWidth = -1;
		mPortParentHeight = -1;
		mLandParentWidth = -1;
		mLandParentHeight = -1;
		mVideoWidth = -1;
		mVideoHeight = -1;
		mPortFixedWidth = 0;
		mPortFixedHeight = 0;
		mLandFixedWidth = 0;
		mLandFixedHeight = 0;
	}

	/**
	 * Sets the parent width and height each Device orientation portrait or landscape.
	 * 
	 * @param contentOrientation
	 *            the device orientation portrait or landscape
	 * @param parentWidth
	 *            the parent width
	 * @param parentHeight
	 *            the parent height
	 */
	public void setParentViewSize(int contentOrientation, int parentWidth, int parentHeight) {
		if (parentWidth <= 0 || parentHeight <= 0) {
			return;
		}

		switch (contentOrientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			// Only the first valid size for each orientation is kept. Later calls cannot change it
			// until resetVariables clears the flag.
			if (!mIsPortParentAvailable) {
				mIsPortParentAvailable = true;
				mPortParentWidth = parentWidth;
				mPortParentHeight = parentHeight;
			}

			if (mIsPortParentAvailable) {
				// The fixed size needs the video ratio from onPrepared. Before that, getVideoSize
				// fits the parent at 16:9.
				if (mIsVideoPrepared) {
					setFixedVideoSize(contentOrientation);
				}
				mHandler.sendEmptyMessage(MSG_ADJUST_SCREEN_SIZE);
			}
			break;
			
		case Configuration.ORIENTATION_LANDSCAPE:
			// A landscape size is accepted only if it is wider than tall. Otherwise nothing is
			// stored and no resize is posted.
			if (parentWidth > parentHeight && !mIsLandParentAvailable) {
				mIsLandParentAvailable = true;
				mLandParentWidth = parentWidth;
				mLandParentHeight = parentHeight;
			}

			if (mIsLandParentAvailable) {
				if (mIsVideoPrepared) {
					setFixedVideoSize(contentOrientation);
				}
				mHandler.sendEmptyMessage(MSG_ADJUST_SCREEN_SIZE);
			}
			break;
		}
	}

	/**
	 * Sets the current orientation.
	 * 
	 * @param currentOrientation
	 *            the current orientation
	 */
	public void setCurrentOrientation(int currentOrientation) {
		BKLog.w("BKVideoPlayer - Set Current orientation : " + (currentOrientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE || currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// A resize is posted only on a real change. Any value other than portrait or landscape
			// is stored as portrait without posting one.
			if (mCurrentOrientation != currentOrientation) {
				mHandler.sendEmptyMessage(MSG_ADJUST_SCREEN_SIZE);
			}
			mCurrentOrientation = currentOrientation;
			
		} 
		else {
			mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	// ---------------- Measure, Layout ------------------------//
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;
	}

	/** Change video dimension. */
	public final void changeDimension() {

		CommonUtils.ScreenSize videoSize = getVideoSize();
		int measuredWidth = videoSize.mWidth;
		int measuredHeight = videoSize.mHeight;

		// Any non-positive size from getVideoSize falls back to the sizes of the specs from the
		// last onMeasure call.
		if (measuredWidth <= 0 || measuredHeight <= 0) {
			measuredWidth = MeasureSpec.getSize(mWidthMeasureSpec);
			measuredHeight = MeasureSpec.getSize(mHeightMeasureSpec);
		}
		
		setMeasuredDimension(measuredWidth, measuredHeight);
		if (mSurfaceHolder != null) {
			mSurfaceHolder.setFixedSize(measuredWidth, measuredHeight);
		}
		// Update view.
		refreshDrawableState();

		BKLog.i("BKVideoPlayer size Changed(width : " + measuredWidth + ", changed Height : " + measuredHeight + ")");
	}

	/** Handler message codes. */
	private static final int MSG_START_VIDEO_AUTOPLAY = 10000;
	private static final int MSG_ADJUST_SCREEN_SIZE = 104;
	
	/** 
	 * Handler class
	 * @see android.os.Handler 
	 */
	private Handler mHandler = new Handler() {
		@Override
		public final void handleMessage(Message mesg) {
			switch (mesg.what) {
				case MSG_START_VIDEO_AUTOPLAY:
					if (mVideoStartListener != null) {
						mVideoStartListener.onVideoStarted();
					}
					break;
					
				case MSG_ADJUST_SCREEN_SIZE:
					changeDimension();
					break;
					
				default:
					break;
			}
		}
	};
	
	/** Buffering update listener. */
	private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public final void onBufferingUpdate(MediaPlayer mp, int percent) {
			mCurrentBufferPercentage = percent;
		}
	};

	/** Whether the player is prepared, playing or paused. */
	private boolean isInPlaybackState() {
		// start() does nothing until onPrepared has set PREPARED. It also does nothing after an
		// error, including the zero-size video case.
		return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING;
	}

	// ------------------ Mediaplayer Override methods

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canPause() {
		// Pausing is offered to MediaController only while playing. Both seek checks below return
		// false, although seekTo still forwards to the player.
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canSeekBackward() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canSeekForward() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getBufferPercentage() {
		return mCurrentBufferPercentage;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCurrentPosition() {
		
		// Returns -1 when there is no player or the call throws. The start timer treats this like
		// position 0, meaning not started.
		int position = -1;
		
		try {
			if (mMediaPlayer != null) {
				position = mMediaPlayer.getCurrentPosition();
			}
		} catch (Exception e) {
		}
		
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDuration() {
		int duration = -1;
		// The value is cached in mDuration. With no player, the last cached value is returned; if
		// the player call throws, -1 is returned instead.
		try {
			if (mMediaPlayer != null) {
				mDuration = mMediaPlayer.getDuration();
			}
			duration = mDuration;
		} catch (Exception e) {
		}
		
		return duration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPlaying() {
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getAudioSessionId() {
		return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pause() {
		if (mMediaPlayer != null) {
			BKLog.e("================ VideoPlayer pause : " + mMediaPlayer + " ================");
		}

		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void seekTo(int msec) {
		if (mMediaPlayer != null) {
			mMediaPlayer.seekTo(msec);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start() {
		BKLog.e("================ VideoPlayer start : " + isInPlaybackState() + " ================");
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			setPlayListener(mPlayListener);
		} 
	}

	/** Stops playback after playback has been stopped or paused */
	public final void stop() {
		BKLog.e("================ VideoPlayer stop : " + mMediaPlayer + " ================");
		// Cancels the start timer so no start event follows a stop. The stopped player must be
		// prepared again, so start() does nothing until then.
		cancelTimer();
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mCurrentState = STATE_IDLE;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Do nothing.
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		BKLog.e("================ Surface created ================");
		
		try {
			// Creates the player here if setVideoURI has not run yet, so the display is attached
			// once the surface exists.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.setOnPreparedListener(this);
			
		} catch (Exception e) {
			if (mVideoErrorListener != null) {
				mVideoErrorListener.onVideoError(mMediaPlayer, -1);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		 BKLog.e("================== Surface destroyed =====================");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		BKLog.d("BKVideoPlayer - onPrepared");
		
		// The prepared flag is set before the size check, so it stays true even when the video is
		// then reported as an error.
		mIsVideoPrepared = true;
		mCurrentState = STATE_PREPARED;
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		
		// MediaPlayer reports 0x0 for media with no video track. That case is reported as an
		// error, and no resize, prepared callback or start timer follows.
		if (mVideoWidth <= 0 || mVideoHeight <= 0) {
			mCurrentState = STATE_ERROR;
			if (mVideoErrorListener != null && mMediaPlayer != null) {
				mVideoErrorListener.onVideoError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN);
			}
			return;
		}
		
		// Calculate video width ratio.
		BKLog.i("Prepared Video width : " + mVideoWidth + ", Prepared Video height : " + mVideoHeight);
		// Reduces the video size to its smallest ratio. For example, 1920x1080 has a GCD of 120,
		// giving 16:9, and 640x480 has a GCD of 160, giving 4:3.
		int gcm = CommonUtils.getGreatestCommonMeasure(mVideoWidth, mVideoHeight);
		mWidthRatio = mVideoWidth / gcm;
		mHeightRatio = mVideoHeight / gcm;
		if (mWidthRatio <= 0 || mHeightRatio <= 0) {
			BKLog.e("Video ratio calculate fail. Set default ratio 16:9");
			mWidthRatio = 16;
			mHeightRatio = 9;
		}
		BKLog.i("Video ratio calculated(" + mWidthRatio + ":" + mHeightRatio + " source.)");
		
		// Adjust video size 
		mHandler.sendEmptyMessage(MSG_ADJUST_SCREEN_SIZE);

		if (mPreparedListener != null && mMediaPlayer != null) {
			mPreparedListener.onPrepared(mMediaPlayer);
		}
		
		// Start timer
		BKLog.d("------- startTimer() ---- ");
		// The running flag stops the same task from being scheduled twice when onPrepared repeats,
		// because scheduling a task twice throws.
		if (!mIsStartTimerRunning && mStartTimerTask != null) {
			mIsStartTimerRunning = true;
			mStartTimer = new Timer();
			mStartTimer.schedule(mStartTimerTask, 0, 100);
		}
		
		return;
	}
	
	/** 
	 * Return scaled video info.
	 * 
	 * @return the video size
	 */
	public final CommonUtils.ScreenSize getVideoSize() {
		
		int videoWidth = -1;
		int videoHeight = -1;
		
		// Returns -1 x -1 while the parent size for the current orientation is unknown;
		// changeDimension then falls back to the sizes of the last onMeasure specs.
		if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (mIsLandParentAvailable) {
				if (mLandFixedWidth > 0 && mLandFixedHeight > 0) {
					videoWidth = mLandFixedWidth;
					videoHeight = mLandFixedHeight;
				} else { // Fixed size not set yet, fit parent with 16:9.
					CommonUtils.ScreenSize parentSize = getOptimalVideoSize(mLandParentWidth, mLandParentHeight, 16, 9);
					videoWidth = parentSize.mWidth;
					videoHeight = parentSize.mHeight;
				}
			}
		} 
		else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			if (mIsPortParentAvailable) {
				if (mPortFixedWidth > 0 && mPortFixedHeight > 0) {
					videoWidth = mPortFixedWidth;
					videoHeight = mPortFixedHeight;
				} else { // Fixed size not set yet, fit parent with 16:9.
					CommonUtils.ScreenSize parentSize = getOptimalVideoSize(mPortParentWidth, mPortParentHeight, 16, 9);
					videoWidth = parentSize.mWidth;
					videoHeight = parentSize.mHeight;
				}
			}
		}

		return new CommonUtils.ScreenSize(videoWidth, videoHeight);
	}
	


	/**
	 * Set fixed video size from the parent size and the video ratio.
	 * 
	 * @param currentContentOrientation
	 *            the current orientation
	 */
	private void setFixedVideoSize(int currentContentOrientation) {
		
		if (mWidthRatio <= 0 || mHeightRatio <= 0) {
			mWidthRatio = 16;
			mHeightRatio = 9;
		}
		
		if (currentContentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			// The fixed size is computed once per orientation and video; resetVariables clears it.
			if (mLandFixedWidth <= 0 && mLandFixedHeight <= 0) {
				if (mLandParentWidth > 0 && mLandParentHeight > 0) {
					CommonUtils.ScreenSize videoSize = getOptimalVideoSize(mLandParentWidth, mLandParentHeight, mWidthRatio, mHeightRatio);
					mLandFixedWidth = videoSize.mWidth;
					mLandFixedHeight = videoSize.mHeight;
					 
					if (mSizeAdjustListener != null) {
						mSizeAdjustListener.onSizeAdjusted(1000);
					}
					BKLog.i("Land Fixed video size set!!(w" + mLandFixedWidth + ",h" + mLandFixedHeight + ")");
				}
			}
		} 
		else {
			if (mPortFixedWidth <= 0 && mPortFixedHeight <= 0) {
				if (mPortParentWidth > 0 && mPortParentHeight > 0) {
					CommonUtils.ScreenSize videoSize = getOptimalVideoSize(mPortParentWidth, mPortParentHeight, mWidthRatio, mHeightRatio);
					mPortFixedWidth = videoSize.mWidth;
					mPortFixedHeight = videoSize.mHeight;
					BKLog.i("Port Fixed video size set!!(w" + mPortFixedWidth + ",h" + mPortFixedHeight + ")");

					if (mSizeAdjustListener != null) {
						mSizeAdjustListener.onSizeAdjusted(1000);
					}
				}
			}
		}

	}

	/**
	 * Calculate optimal video size with matched ratio of this video.
	 * 
	 * @param parentWidth
	 *            the parent width
	 * @param parentHeight
	 *            the parent height
	 * @param widthRatio
	 *            the width ratio
	 * @param heightRatio
	 *            the height ratio
	 * @return screesn size object
	 */
	private static CommonUtils.ScreenSize getOptimalVideoSize(int parentWidth, int parentHeight, int widthRatio, int heightRatio) {
		
		int availableWidth = parentWidth;
		int availableHeight = parentHeight;
		
		if (widthRatio == -1 || heightRatio == -1) {
			widthRatio = 16;
			heightRatio = 9;
		}
		// Integer division truncates before scaling. A 1000x500 parent at 16:9 gives (1000/16)*9 =
		// 62*9 = 558, which is taller than 500, so the fallback below applies.
		int height = ((availableWidth / widthRatio) * heightRatio);
		int width = availableWidth;

		// Width always equals availableWidth at this point, so only the height test can trigger
		// the fallback. With the 1000x500 example, height becomes 500 and width (500/9)*16 = 55*16
		// = 880.
		if (width > availableWidth || height > availableHeight) {
			height = availableHeight;
			width = ((height / heightRatio) * widthRatio);
		}

		return new CommonUtils.ScreenSize(width, height);
	}
	
	/** 
	 * On error action.
	 * 
	 * @see MediaPlayer.OnErrorListener
	 * 
	 * @return always false
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		BKLog.e("MediaPlayer error(what : " + what + ", extra : " + extra + ")");
		
		// Error (-38, 0) is only logged, not reported to the listener.
		if(what == -38 && extra == 0){
			Log.w("BKVideoPlayer", "Skip error (" + what + ", " + extra + ")");
		} else {
			if (mVideoErrorListener != null && mMediaPlayer != null) {
				mVideoErrorListener.onVideoError(mMediaPlayer, what);
			}
		}
		
		// Returning false lets MediaPlayer treat the error as unhandled, so onCompletion and the
		// play-finish listener also run after any error, including the skipped one.
		return false;

	}

	/**
	 * On completion action.
	 * 
	 * @see MediaPlayer.OnCompletionListener
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		
		// The listener runs before the timer is cancelled. Both happen on normal end and, through
		// onError, on errors.
		if (mPlayFinishListener != null) {
			mPlayFinishListener.onPlayFinished();
		}
		cancelTimer();
	}

	/**
	 * On video size changed action.
	 * 
	 * @see MediaPlayer.OnVideoSizeChangedListener
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Do nothing.
	}
}
