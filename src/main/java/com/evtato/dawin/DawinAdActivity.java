/*
 * Shows a DawinAdPlayer full screen, configured from intent extras, and returns a result intent
 * whose "resultCode" extra tells the caller how the ad ended. onCreate reads the five codes and
 * the optional timeouts, builds the layout, registers the error and finish listeners, and then
 * starts showAd. The finish listener replays the ad after a complete or skip until repeat_count
 * plays are done; any other finishing code destroys the player and closes the activity. The
 * lifecycle callbacks share flags on the player: onPause sets mIsOnPauseCalled, and onResume turns
 * whichever flag is set into a finish code passed through that same listener.
 */
package com.evtato.dawin;

import com.evtato.dawin.util.BKLog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.evtato.dawin.util.CommonUtils;
import com.evtato.dawin.views.DawinAdPlayer;
import com.evtato.dawin.views.DawinAdPlayer.OnErrorListener;
import com.evtato.dawin.views.DawinAdPlayer.OnPlayFinishListener;

/**
 * DawinAdPlayer를 띄우기 위한 액티비티.
 * 
 * 광고 시청시 Intent로 전달받은 값을 DawinAdPlayer의 속성값으로 전달 해 호출.
 * 동영상광고 재생이 종료되면, 전달한 Intent에 결과값을 담아서 반환한다.
 * 결과값은 이 클래스에서 onPlayFinished() 메소드의 resultCode 값에 담겨 있다.
 * {@link DawinAdPlayer}
 */
public class DawinAdActivity extends Activity {

	private Context mContext;
	private LinearLayout mMainLayout;
	DawinAdPlayer mDawinPlayer;

	String mGcd;
	String mMcd;
	String mPcd;
	String mCcd;
	String mScd;

	private int mHttpRequestTime;
	private boolean mIsRealServer;
	private int mAdRequestTime;
	/**
	 * The field starts false, but onCreate reads "backKeyEnabled" with a default of true, so the
	 * back key works unless the caller passes false.
	 */
	private boolean mIsBackKeyEnabled = false;
	int mPlayCount = 0;
	/**
	 * mPlayCount counts finish callbacks and mRepeatCount is the number of plays wanted; it
	 * defaults to 1, which means a single play with no replay.
	 */
	int mRepeatCount = 0;	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mContext = this;
		Log.i("DebugTag", "---:: DawinAdActivity start");

		Intent recvIntent = getIntent();

		mIsBackKeyEnabled = recvIntent.getBooleanExtra("backKeyEnabled", true);
		mMcd    = recvIntent.getStringExtra("mcd");
		mPcd    = recvIntent.getStringExtra("pcd");
		mGcd    = recvIntent.getStringExtra("gcd");
		mCcd    = recvIntent.getStringExtra("ccd");
		mScd	= recvIntent.getStringExtra("scd");
		mIsRealServer = recvIntent.getBooleanExtra("realServer", false);
		// Both timeouts default to 0 when absent, and only positive values are passed to the
		// player, so the player keeps its own timeouts otherwise.
		mAdRequestTime = recvIntent.getIntExtra("req_ad", 0);
		mHttpRequestTime = recvIntent.getIntExtra("req_http", 0);
		mRepeatCount = recvIntent.getIntExtra("repeat_count", 1);
		
		// If any of the five codes is missing, the activity ends at once with RESULT_OK and no
		// data intent, so the caller gets no resultCode extra.
		if(mMcd==null || mPcd==null || mGcd==null || mCcd==null || mScd==null) { 	finishAdWithResult(null);	return; }
		if(mPcd == null) { mPcd      = "0"; }

		mMainLayout = new LinearLayout(mContext);
		LinearLayout.LayoutParams linearRoot = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mMainLayout.setOrientation(LinearLayout.VERTICAL);
		linearRoot.setMargins(0, 0, 0, 0);
		linearRoot.gravity = Gravity.CENTER;

		mDawinPlayer = new DawinAdPlayer(mContext);

		// 20000: 실서버, 10000: 테스트 서버
		int dawinServer = mIsRealServer ? 20000 : 10000;
		mDawinPlayer.setDawinServerType(dawinServer);
		Log.i("DawinAdActivity", "Dawin Ad server "+( (mIsRealServer) ? "REAL" : "TEST"));

		if(mAdRequestTime > 0) { mDawinPlayer.setAdRequestTimeout(mAdRequestTime); }
		if(mHttpRequestTime > 0) { mDawinPlayer.setHttpRequestTimeout(mHttpRequestTime); }

		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		linearParams.gravity = Gravity.CENTER;
		mMainLayout.addView(mDawinPlayer,linearParams);

		setContentView(mMainLayout, linearRoot);

		// The listeners are set before showAd at the end of onCreate, so the outcome of the first
		// play is reported through them.
		if(mDawinPlayer != null) {
			mDawinPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public final void onError(int resultCode, int extra) {
					// The error's resultCode and extra are ignored, and the caller always receives
					// 36200.
					mDawinPlayer.destroy();
					Intent intent = new Intent();
					intent.putExtra("resultCode", 36200);
					finishAdWithResult(intent);
				}
			});

			mDawinPlayer.setOnPlayFinishListener(new OnPlayFinishListener() {
				@Override
				public final void onPlayFinished(int resultCode) {
					Intent intent = new Intent();
					// The count goes up before the check. With repeat_count 3 and each play
					// completed (30000), the count reaches 1 and then 2 and the ad replays each
					// time; at 3, the check 3 > 3 fails and the activity finishes with 30000.
					mPlayCount++;
					BKLog.i("mRepeatCount = "+mRepeatCount+" / mPlayCount = "+mPlayCount+" / finishedBy = "+resultCode);
					// Only a complete (30000) or a skip (31000) can trigger a replay. Every other
					// code goes to the switch, even when plays remain.
					if(mRepeatCount > mPlayCount && (resultCode == 30000 || resultCode == 31000)){
						mDawinPlayer.showAd(mGcd, mMcd, mPcd, mScd, mCcd);
					}
					else{
						switch (resultCode) {
						case 30000: BKLog.w("AD_FINISH_ACTION_COMPLETE"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent);  break;
						case 31000: BKLog.w("AD_FINISH_ACTION_SKIP"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent);  break;
						// The click, SNS share and ticker codes only log and leave the activity
						// open. The code that ends the ad comes later from onResume.
						case 32000: BKLog.w("AD_FINISH_SCREEN_CLICK"); break;
						case 33000: BKLog.w("AD_FINISH_ACTION_BUTTON_CLICK"); break;
						case 34000: BKLog.w("AD_FINISH_CALL_ACTION"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 35000: BKLog.w("AD_FINISH_NO_APPLICABLE_AD"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 35100: BKLog.w("AD_FINISH_BACK_KEY_PRESSED"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 35200: BKLog.w("AD_FINISH_AFTER_ACTION"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 35250:  BKLog.w("AD_FINISH_BY_SNS_SHARE"); break;
						case 35310: BKLog.w("AD_FINISH_AFTER_SNS_SHARE"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 35400: BKLog.w("AD_FINISH_BY_TICKER"); break;
						case 35450: BKLog.w("AD_FINISH_AFTER_TICKER"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 35300:  BKLog.w("AD_FINISH_OTHER_REASON"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 36000:  BKLog.w("AD_FINISH_NETWORK_DISCONNECTED"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 36100:  BKLog.w("AD_FINISH_AD_INFO_RECEIVE_FAIL"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 36300:  BKLog.w("AD_FINISH_AD_REQUEST_TIMEOUT"); mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						case 36200:  BKLog.w("AD_FINISH_OTHER_ERROR");mDawinPlayer.destroy(); intent.putExtra("resultCode", resultCode); finishAdWithResult(intent); break;
						// Any code not listed is reported to the caller as 36200.
						default: BKLog.w("DawinAdActivity - "); mDawinPlayer.destroy(); intent.putExtra("resultCode", 36200); finishAdWithResult(intent); break;
						}
					}
				}
			});
		}
		
		mDawinPlayer.showAd(mGcd, mMcd, mPcd, mScd, mCcd);
	}

    @Override   
    public void onConfigurationChanged(Configuration config) {   
       super.onConfigurationChanged(config);
       CommonUtils.getOrientation(mDawinPlayer.mContext);
       // The video view is redrawn only once it has been created.
       if(mDawinPlayer.mVideoPlayer != null) {
          mDawinPlayer.mVideoPlayer.refreshDrawableState();
       }
    }      	
	
	@Override
	public void onResume() {
		super.onResume();
		if(mDawinPlayer != null) {
			BKLog.e("onResume dawinadplayer");
			// 광고 화면을 벗어났던 이유에 따라 재생 종료 결과를 전달하고 플레이어를 초기화한다.
			if(mDawinPlayer.mIsSnsShareClicked) {
				if(mDawinPlayer.mPlayFinishListener != null) { mDawinPlayer.mPlayFinishListener.onPlayFinished(35310); }
				// None of the codes sent from here is 30000 or 31000, so the listener never
				// replays. It destroys the player and finishes the activity before reset runs.
				mDawinPlayer.reset();
			} else if(mDawinPlayer.mIsTickerClicked) {
				if(mDawinPlayer.mPlayFinishListener != null) { mDawinPlayer.mPlayFinishListener.onPlayFinished(35450); }
				mDawinPlayer.reset();
			} else if(mDawinPlayer.mIsClickviewerShown) {
				if(mDawinPlayer.mPlayFinishListener != null) { mDawinPlayer.mPlayFinishListener.onPlayFinished(35200); }
				mDawinPlayer.reset();
			} else if(mDawinPlayer.mIsOnPauseCalled) {
				BKLog.e("isPauseCalled!!");
				if(mDawinPlayer.mPlayFinishListener != null) { mDawinPlayer.mPlayFinishListener.onPlayFinished(35300); }
				mDawinPlayer.reset();
			}
		}
		BKLog.i("DawinAdActivity - onResume()");
	}

    /**
     *  백키가 허용된 경우에만 타이머를 멈추고 플레이어를 정리한 뒤,
     *  백키로 종료되었다는 resultCode를 콜백으로 전달하고 액티비티를 종료한다.
     **/
	@Override
	public void onBackPressed() {
		boolean backKeyPressed	= true;
		if(!mIsBackKeyEnabled) {
			backKeyPressed	= false;
		}
		// When the back key is disabled, neither the player cleanup nor super.onBackPressed runs,
		// so the key press is ignored.
		if(backKeyPressed) {
			mDawinPlayer.cancelAllTimer();
			mDawinPlayer.destroy();
			// The listener's 35100 branch sets the result intent and calls finish before
			// super.onBackPressed runs, so the caller receives 35100.
			if(mDawinPlayer.mPlayFinishListener != null) { mDawinPlayer.mPlayFinishListener.onPlayFinished(35100); }
			super.onBackPressed();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		BKLog.i("DawinAdActivity - onPause()");
		if(mDawinPlayer != null) {
			// onResume reads this flag and reports 35300 if no more specific flag is set.
			mDawinPlayer.mIsOnPauseCalled = true;
			mDawinPlayer.lockClickEvents(false);
			mDawinPlayer.cancelAllTimer();
			// 재생 중(상태 3)이면 동영상을 일시정지한다.
			if(mDawinPlayer.mVideoPlayer != null && mDawinPlayer.mVideoPlayer.mCurrentState == 3) {
				mDawinPlayer.mVideoPlayer.pause();
				BKLog.i("Stop videoPlayer when video is playing called after onPause().");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mDawinPlayer != null) { mDawinPlayer.onDestroy(); }
	}

	/**
	 * The result is always RESULT_OK, and the outcome is only in the "resultCode" extra. A null
	 * intent sends RESULT_OK with no data.
	 */
	final void finishAdWithResult(Intent intent)
	{
		if(intent != null) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();
	}	
}
