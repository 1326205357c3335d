/*
 * Static helpers for the SDK's ad code: a private preference store, small math and display checks,
 * dialog, dial and clipboard actions, text sharing to an external app, and a user ID read from a
 * saved file or from the WebView cookies for the .adkit.example domain. getUID and getCookieStore
 * both read the text file under SAVE_FILE_PATH first and fall back to CookieManager.
 * writeCookieToFile fills that file from the cookie jar, so once it is written the file takes
 * priority. CustomADAccess fills the advertising ID and tracking flag in static fields on a
 * background thread, then reports to the main thread. The multi-window helpers use the
 * multi-window SDK to open intents in the other screen zone.
 */
package com.evtato.dawin.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.evtato.dawin.DawinConfig;
import com.samsung.android.sdk.multiwindow.SMultiWindow;
import com.samsung.android.sdk.multiwindow.SMultiWindowActivity;

import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public final class CommonUtils {

	/**
	 * Name of the private preference file used by both setStringPreference and
	 * getStringPreference.
	 */
	private static String PREFERENCE_KEY = "common_info";

	private static Charset dawinCharset = Charset.forName("UTF-8");
	/**
	 * Charset name passed to URLEncoder when the share link is built.
	 */
	private static String dawinEncoding = dawinCharset.name();

	/**
	 * Directory on external storage that holds acmeads_app_uid.txt; it is computed once at class
	 * load, so it reflects the storage path at that moment.
	 */
	private static String SAVE_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/Android/data/acmeads/adkit_sdk/";

	/** 광고 식별 ID */
	private static String mAdId = "UNKNOWN";
	/** 광고 추적 여부 - true 광고 추적 거부, false 광고 추적 허용 */
	private static boolean mLimitTrackingEnabled = false;

	/**
	 * Shared Preference - 값 저장.
	 * 
	 * @param context
	 * @param key
	 * @param value
	 */
	public static void setStringPreference(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// commit writes the preference to disk synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Shared Preference - 값 가져오기.
	 * 
	 * @param context
	 * @param key
	 */
	public static String getStringPreference(Context context, String key) {
		// A missing key yields the empty string rather than null, so callers can test the result
		// with equals("").
		return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * 현재 Orientation 세로, 가로 확인.
	 * 
	 * @param context
	 */
	public static int getOrientation(Context context) {
		// Returns a Configuration orientation constant such as ORIENTATION_PORTRAIT or
		// ORIENTATION_LANDSCAPE, not an angle.
		int currentOrientation = context.getResources().getConfiguration().orientation;
		return currentOrientation;
	}

	public static boolean isNumber(String src) {
		// The * quantifier lets the empty string match, so "" counts as a number; signs, spaces
		// and decimal points do not.
		return Pattern.matches("^[0-9]*$", src);
	}

	public static AlertDialog getAlertDialog(Context context, String title, String message, String positiveButtonTitle, String negativeButtonTitle, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		dialog.setTitle(null);
		dialog.setMessage(message);

		if (!positiveButtonTitle.equals("")) {
			dialog.setPositiveButton(positiveButtonTitle, positiveListener);
		}

		// Passing null or "" as the negative title leaves the dialog with at most one button.
		if (negativeButtonTitle != null && !negativeButtonTitle.equals("")) {
			dialog.setNegativeButton(negativeButtonTitle, negativeListener);
		}

		return dialog.create();
	}

	/***
	 * Call 유도 - 전화 걸기 외부 다이얼로그 실행
	 * 
	 * @param context
	 * @param number
	 */
	public static void callTo(Context context, String number) {
		if (context != null && number != null && !number.equals("")) {
			// ACTION_DIAL only fills in the dialer and the user still presses call, so no call
			// permission is needed.
			context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
		}
	}

	/**
	 * Euclid's algorithm: each pass replaces the pair with the smaller number and the remainder
	 * until the remainder is zero. Example: 12 and 18 take the else branch, 18 % 12 = 6, then 12 %
	 * 6 = 0, so it returns 6. A first argument of zero or less returns -1.
	 */
	public static int getGreatestCommonMeasure(int num1, int num2) {
		int remainder;

		if (num1 > 0) {
			if (num1 > num2) {
				while (true) {
					remainder = num1 % num2;

					if (remainder == 0) {
						return num2;
					}

					num1 = num2;
					num2 = remainder;
				}
			} else {
				while (true) {
					remainder = num2 % num1;

					if (remainder == 0) {
						return num1;
					}

					num2 = num1;
					num1 = remainder;
				}
			}
		}
		return -1;
	}

	/**
	 * 클립보드 복사하기
	 * 
	 * @param context
	 * @param source
	 * @param toastMsg
	 * @return
	 */

	@SuppressWarnings("deprecation")
	public static int setTextToPrimaryClipboard(Context context, String source, String toastMsg) {
		// Returns 0 after copying, or -1 without touching the clipboard when context or source is
		// null or empty.
		if (context != null && source != null && !source.equals("")) {

			// 클립보드 복사
			int sdk = android.os.Build.VERSION.SDK_INT;
			BKLog.w("------------- clipboard!!");
			// Before Honeycomb only the text-based android.text.ClipboardManager exists; later
			// versions take a ClipData labelled AdkitShare.
			if (sdk < android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(source);

			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("AdkitShare", source);
				clipboard.setPrimaryClip(clip);

			}

			ClipboardManager clipManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipManager.setText(source);

			// ToastMessage
			if (!toastMsg.equals("")) {
				Toast.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
			}
			return 0;
		}
		return -1;

	}

	/**
	 * 카카오톡 및 카카오 스토리 공유
	 * 
	 * @param kakaoType
	 * @param msg
	 * @throws UnsupportedEncodingException
	 */
	@SuppressWarnings("unused")
	public static void shareKakao(Context context, int kakaoType, String title, String msg, String url) throws UnsupportedEncodingException {

		// Only the type codes 4444 and 4445 are handled; any other code, or a null context,
		// returns without sharing.
		if (context == null || !(kakaoType == 4445 || kakaoType == 4444)) {
			return;
		}

		String next = "\n";
		StringBuilder sb = new StringBuilder();

		// The shared text is msg followed by url, each ending with a newline and each skipped when
		// null or empty.
		if (msg != null && !msg.equals("")) {
			sb.append(msg).append(next);
		}

		if (url != null && !url.equals("")) {
			sb.append(url);
			sb.append("\n");
		}

		// The context must be an Activity, because the multi-window check and launch helpers take
		// an Activity.
		Activity act = (Activity) context;

		switch (kakaoType) {
		case 4445:
			// kakao story share

			if (isMultiWindowCheck(act)) {

				// getLaunchIntentForPackage returns null when the package is not installed, so
				// isPackageInstalled can be checked before sharing.
				android.content.Intent intent = act.getPackageManager().getLaunchIntentForPackage("com.kakao.story");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString()); 
				intent.setType("text/plain"); 
				/* SMultiWindow 적용 */
				changeMultiWindowBrowserIntent(intent, act);

			} else {

				Intent storyLink = context.getPackageManager().getLaunchIntentForPackage("com.kakao.story");
				storyLink.putExtra(Intent.EXTRA_TEXT, sb.toString());
				storyLink.setType("text/plain");
				context.startActivity(storyLink);
			}
			break;
		case 4444:
			// Builds a link URI whose query carries the UTF-8 URL-encoded text plus fixed appid
			// and appver values of 1.
			StringBuilder mKakaoUrl = new StringBuilder("kakaolink://sendurl?");

			mKakaoUrl.append("&msg=").append(URLEncoder.encode(sb.toString(), dawinEncoding));
			mKakaoUrl.append("&appid=").append(URLEncoder.encode("1", dawinEncoding));
			mKakaoUrl.append("&appver=").append(URLEncoder.encode("1", dawinEncoding));

             BKLog.e("######## "+mKakaoUrl.toString());

			/* SMultiWindow 적용 */
			if (isMultiWindowCheck(act)) {
				changeMultiWindowBrowser(Uri.parse(mKakaoUrl.toString()), act);
			} else {
				Intent kakaoIntent = new Intent(Intent.ACTION_SEND, Uri.parse(mKakaoUrl.toString()));
				context.startActivity(kakaoIntent);
			}

			break;
		}
	}

	/**
	 * Snaps densityDpi down to a standard bucket. Example: 420 dpi is at least DENSITY_400 (400)
	 * and below DENSITY_XXHIGH (480), so it returns 400; 100 dpi returns 159, one below
	 * DENSITY_DEFAULT; exactly 480 stays 480.
	 */
	public static int getDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int density = metrics.densityDpi;
		if (density < DisplayMetrics.DENSITY_DEFAULT) {
			density = DisplayMetrics.DENSITY_DEFAULT - 1;
		} else if (density >= DisplayMetrics.DENSITY_DEFAULT && density < DisplayMetrics.DENSITY_HIGH) {
			density = DisplayMetrics.DENSITY_DEFAULT;
		} else if (density >= DisplayMetrics.DENSITY_HIGH && density < DisplayMetrics.DENSITY_XHIGH) {
			density = DisplayMetrics.DENSITY_HIGH;
		} else if (density >= DisplayMetrics.DENSITY_XHIGH && density < DisplayMetrics.DENSITY_400) {
			density = DisplayMetrics.DENSITY_XHIGH;
		} else if (density >= DisplayMetrics.DENSITY_400 && density < DisplayMetrics.DENSITY_XXHIGH) {
			density = DisplayMetrics.DENSITY_400;
		} else if (density == DisplayMetrics.DENSITY_XXHIGH) {
			density = DisplayMetrics.DENSITY_XXHIGH;
		}
		return density;
	}

	/** 타게팅 패키지 설치 유무 체크 */
	public static boolean isPackageInstalled(Context context, String packagename) {
		// Starts as true and is cleared only when getPackageInfo throws NameNotFoundException;
		// other exceptions propagate to the caller.
		boolean isInstalled = true;
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

		} catch (PackageManager.NameNotFoundException e) {
			BKLog.w(packagename + " not installed.");
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * Returns the uid value from the saved file if the file has content, otherwise from the
	 * WebView cookie for .adkit.example, and "" when neither holds a uid.
	 */
	public static String getUID(Context context) {

		String uid = "";
		String cookieData = "";
		BKFileManager fMgr = new BKFileManager();
		String str = fMgr.readTextFileToString(SAVE_FILE_PATH + "acmeads_app_uid.txt");

		BKLog.e("parseRaw file : " + str);

		if (str != null && !str.equals("")) {
			uid = getStringToKeyValue(str, "uid");
			BKLog.w("acmeads - getUID domain : " + ".adkit.example" + " / UID(file) : " + uid);
		} else {

			// CookieSyncManager.createInstance must run before CookieManager is used on older
			// platform versions.
			CookieSyncManager.createInstance(context);
			if (CookieManager.getInstance().getCookie(".adkit.example") != null && !CookieManager.getInstance().getCookie(".adkit.example").equals("")) {
				cookieData = CookieManager.getInstance().getCookie(".adkit.example");
				uid = getStringToKeyValue(cookieData, "uid");
			}

			BKLog.w("acmeads - getUID domain : " + ".adkit.example" + " / UID(cookie) : " + uid);

		}

		return uid;
	}

	/** key종류에 따라 String --> key지정하여 data리턴 */
	private static String getStringToKeyValue(String mString, String key) {
		String targetData = "";
		String[] tempString = mString.split(";");
		if (tempString.length > 0) {
			for (String _element : tempString) {
				try {
					HttpCookie httpCookie = HttpCookie.parse(_element).get(0);
					if (httpCookie != null) {
						if (httpCookie.getName().equals(key)) {
							targetData = httpCookie.getValue();
							break; // for문
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			targetData = "";
		}
		return targetData;
	}

	/** String Cookie --> CookieStore */
	private static CookieStore getStringToCookieStore(String mString) {
		CookieStore mCStore = null;
		String[] tempString = mString.split(";");

		if (tempString.length > 0) {
			mCStore = new BasicCookieStore();

			for (String _element : tempString) {

				try {
					HttpCookie httpCookie = HttpCookie.parse(_element).get(0);
					if (httpCookie != null) {
						BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
						cookie.setVersion(0);
						cookie.setDomain(".adkit.example");
						cookie.setPath("/");
						mCStore.addCookie(cookie);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return mCStore;
	}

	/** CookieStore 가져오기 - 파일 우선, 파일이 없으면 쿠키 */
	public static CookieStore getCookieStore(Context context) {
		CookieSyncManager.createInstance(context);
		CookieStore mCStore = null;
		String cookieData = "";

		BKFileManager fMgr = new BKFileManager();
		String str = fMgr.readTextFileToString(SAVE_FILE_PATH + "acmeads_app_uid.txt");

		if (str != null && !str.equals("")) {
			BKLog.i("getCookieStore - file");
			mCStore = getStringToCookieStore(str);
		} else {
			BKLog.i("getCookieStore - Cookie");
			if (CookieManager.getInstance().getCookie(".adkit.example") != null && !CookieManager.getInstance().getCookie(".adkit.example").equals("")) {
				cookieData = CookieManager.getInstance().getCookie(".adkit.example");
				mCStore = getStringToCookieStore(cookieData);
			}
		}

		return mCStore;
	}

	/** CookieStore를 Cookie에 적용하기 */
	public static boolean setCookie(Context context, CookieStore mStore) {
		CookieSyncManager.createInstance(context);
		boolean isSuccess = true;

		CookieManager oCookie = CookieManager.getInstance();
		if (oCookie != null) {
			for (int i = 0; i < mStore.getCookies().size(); i++) {
				oCookie.setCookie(".adkit.example", mStore.getCookies().get(i).getName() + "=" + mStore.getCookies().get(i).getValue());
			}
			// sync flushes the cookies to storage now instead of waiting for the periodic sync.
			CookieSyncManager.getInstance().sync();
		} else {
			isSuccess = false;
		}

		return isSuccess;
	}

	/** 파일에 쿠키값 write */
	public static void writeCookieToFile(Context mContext) {
		// Saves the current .adkit.example cookie header as the file content; from then on getUID
		// and getCookieStore read the file instead of the cookie jar.
		CookieSyncManager.createInstance(mContext);

		String value = CookieManager.getInstance().getCookie(".adkit.example");
		BKFileManager fMgr = new BKFileManager();
		boolean b_Result = fMgr.saveToTextFile(SAVE_FILE_PATH, "acmeads_app_uid.txt", value);

		if (b_Result) {
			BKLog.w("Write Cookie to File Success");
		} else {
			BKLog.w("Write Cookie to File Fail");
		}
	}

	/**
	 * 광고 식별키 설정
	 * 
	 * @param adid
	 */
	public static void setADID(String adid) {
		mAdId = adid;
	}

	/**
	 * 광고 식별키 호출하기
	 * 
	 * @return
	 */
	public static String getADID() {
		return mAdId;
	}

	/**
	 * 광고 추적 제한 설정 (true 광고 추적 거부, false 광고 추적 동의)
	 * 
	 * @param bEnable
	 */
	public static void setIsLimitTrackingEnabled(boolean bEnable) {
		mLimitTrackingEnabled = bEnable;
	}

	/**
	 * 광고 추적 제한여부 (0 - 광고 추적 거부, 1 - 광고 추적 동의)
	 * 
	 * @return
	 */
	public static int getIsLimitTrackingEnabled() {
		// Maps the flag to an int: 0 when tracking is limited, 1 when tracking is allowed.
		return mLimitTrackingEnabled ? 0 : 1;
	}

	/**
	 * Plain mutable holder for a width and height pair.
	 */
	public static final class ScreenSize {
		public int mWidth;
		public int mHeight;

		public ScreenSize(int iWidth, int iHeight) {
			mWidth = iWidth;
			mHeight = iHeight;
		}
	}

	/**
	 * Starts the advertising ID lookup as soon as it is constructed, because
	 * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread. On
	 * success or failure it stores an ID (or UNKNOWN) in the static fields and posts a finish
	 * message to mHandler on the main thread.
	 */
	public static class CustomADAccess {

		final Context mContext;
		/**
		 * Written from the background thread; it becomes true once an ID has been stored and stops
		 * the finally block from sending the finish message a second time.
		 */
		public boolean isLoadingTrackingInfo = false;

		public CustomADAccess(Context context) {
			mContext = context;
			Thread threa = new Thread(new Runnable() {

				@Override
				public void run() {
					AdvertisingIdClient.Info adInfo;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
						setIsLimitTrackingEnabled(adInfo.isLimitAdTrackingEnabled());

						if (adInfo != null) {
							String adid = adInfo.getId();
							if (adid != null && !adid.equals("")) {
								setADID(adid);
							} else {
								setADID("UNKNOWN");
							}
							BKLog.e("##### ADID (" + adInfo.isLimitAdTrackingEnabled() + ") " + adid);
							isLoadingTrackingInfo = true;
						}
						sendMessage(STEP_GOOGLE_AD_INFO_FINISH);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Reached after an exception: the ID falls back to UNKNOWN and the finish
						// message is still delivered, so a waiting handler hears back.
						if (!isLoadingTrackingInfo) {
							setADID("UNKNOWN");
							isLoadingTrackingInfo = true;
							sendMessage(STEP_GOOGLE_AD_INFO_FINISH);
						}
					}
				}
			});
			threa.start();
		}

		private static final int STEP_GOOGLE_AD_INFO_FINISH = 104;

		/**
		 * Must be set before the lookup finishes; if it is still null when the posted runnable
		 * runs, the message is dropped.
		 */
		public Handler mHandler = null;

		public final void sendMessage(int what) {
			// Posting to the main Looper moves delivery off the lookup thread, so mHandler
			// receives STEP_GOOGLE_AD_INFO_FINISH on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mHandler != null) {
						mHandler.sendEmptyMessage(STEP_GOOGLE_AD_INFO_FINISH);
					}
				}
			});
		}
	}

	/**
	 * True only on Jelly Bean or later when the multi-window SDK initializes and reports that the
	 * activity is in multi-window mode; any exception from the SDK counts as unsupported and
	 * returns false.
	 */
	public static boolean isMultiWindowCheck(Activity mActivity) {
		BKLog.i("--- isMultiWindowCheck() --- SDK Version = " + Build.VERSION.SDK_INT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			boolean isSupportMultiwindow = false;
			boolean isMultiWindow = false;
			try {
				SMultiWindow mMultiWindow = new SMultiWindow();
				mMultiWindow.initialize(mActivity.getApplicationContext());
				isSupportMultiwindow = true;
				
				SMultiWindowActivity mMultiWindowActivity = new SMultiWindowActivity(mActivity);
		        isMultiWindow = mMultiWindowActivity.isMultiWindow();
			} catch (Exception e) {

				BKLog.i("--- isMultiWindowCheck() Exception ---" + e);

				/* 예외는 멀티윈도우를 지원하지 않는 것 */
				isSupportMultiwindow = false;
			}

			if (isSupportMultiwindow == true && isMultiWindow == true)
				return true;
			else
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Opens url with ACTION_VIEW as a new task in the zone opposite the current one: ZONE_A goes
	 * to ZONE_B and ZONE_B to ZONE_A, and any other zone launches without a zone. Exceptions are
	 * logged and the launch is dropped.
	 */
	public static void changeMultiWindowBrowser(Uri url, Activity mActivity) {
		try {
			SMultiWindow mMultiWindow = new SMultiWindow();
			mMultiWindow.initialize(mActivity.getApplicationContext());

			SMultiWindowActivity mMultiWindowActivity = new SMultiWindowActivity(mActivity);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(url);

			// 현재 창의 반대쪽 영역에서 실행
			if (mMultiWindowActivity.getZoneInfo() == SMultiWindowActivity.ZONE_A) {
				SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_B);
			} else if (mMultiWindowActivity.getZoneInfo() == SMultiWindowActivity.ZONE_B) {
				SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_A);
			}
			mActivity.startActivity(intent);
		} catch (Exception e) {
			BKLog.i("--- changeMultiWindowBrowser() Exception ---" + e);
		}

	}

	/**
	 * Does the same zone swap as changeMultiWindowBrowser, but launches the caller's intent,
	 * changed only by the zone.
	 */
	public static void changeMultiWindowBrowserIntent(Intent intent, Activity mActivity) {

		try {
			SMultiWindow mMultiWindow = new SMultiWindow();
			mMultiWindow.initialize(mActivity.getApplicationContext());

			SMultiWindowActivity mMultiWindowActivity = new SMultiWindowActivity(mActivity);
			if (mMultiWindowActivity.getZoneInfo() == SMultiWindowActivity.ZONE_A) {
				SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_B);
			} else if (mMultiWindowActivity.getZoneInfo() == SMultiWindowActivity.ZONE_B) {
				SMultiWindowActivity.makeMultiWindowIntent(intent, SMultiWindowActivity.ZONE_A);
			}
			mActivity.startActivity(intent);

		} catch (Exception e) {

			BKLog.i("--- changeMultiWindowBrowserIntent() Exception ---" + e);
		}

	}
	
	/**
	 * Sets DawinConfig.isANRMode from the secure setting anr_show_background: true when the value
	 * is above zero, false when it is zero, missing or unreadable.
	 */
	public static void set_ANR_Mode ( Context context )
	{
		try {
			int mStatus = Settings.Secure.getInt(context.getContentResolver(), "anr_show_background", 0 );
			if ( mStatus > 0 ) {
				DawinConfig.isANRMode = true;
			}else{
				DawinConfig.isANRMode = false;
			}
		} catch (Exception e ){
			DawinConfig.isANRMode = false;
		}	
	}
}
