package com.evtato.dawin.http;

import com.evtato.dawin.util.BKLog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends GET requests through BKDataAsyncTask and passes each task's outcome to mListener, tagged
 * with the caller's request code.
 */
public class BKConnectionManager implements BKDataAsyncTask.OnTaskStateListener {

	private Context mContext;
	private BKDataAsyncTask mBKTask;

	public interface RequestStateListener {
		void onRequestFinished(int currentRequest, HttpResponse httpResponse, String xmlData);

		void onRequestError(int currentRequest, int responseCode);
	}

	public RequestStateListener mListener;
	public ArrayList<BKDataAsyncTask> arrayTaskList;


	/**
	 * 연결 관리자
	 * @param context
	 */
	public BKConnectionManager(Context context) {
		mContext = context;
		arrayTaskList = new ArrayList<BKDataAsyncTask>();
	}

	/**
	 * 네트워크 연결 상태 검사 후, 요청
	 * @param currentRequest 현재 요청
	 * @param url 요청 할 URL
	 * @param paramJSONObject 파라미터 JSON
	 */
	public final void sendRequest(int currentRequest, String url, JSONObject paramJSONObject) {
		ConnectivityManager connectManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		boolean isWifiAvail = false;
		boolean isWifiConn = false;
		if (wifi != null) {
			isWifiAvail = wifi.isAvailable();
			isWifiConn = wifi.isConnected();
		}
		NetworkInfo mobile = connectManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean isMobileAvail = false;
		boolean isMobileConn = false;
		if (mobile != null) {
			isMobileAvail = mobile.isAvailable();
			isMobileConn = mobile.isConnected();
		}

		// Network 상태에 대한 Log 출력
		String networkStatusStr = "WiFi : Avail = " + isWifiAvail + " / Conn = "
				+ isWifiConn + " | Mobile : Avail = " + isMobileAvail
				+ " / Conn = " + isMobileConn;
		BKLog.e("isNetworkConnected => " + networkStatusStr);

		// Only a connected Wi-Fi or mobile network counts; "available" alone is not enough, and a
		// null NetworkInfo leaves both flags false.
		Boolean isNetworkConnected = (isWifiConn || isMobileConn) ? true : false;

		// 네트워크가 비정상일 경우
		if (!isNetworkConnected) {
			// Code -100 means no network; no task is started in that case.
			mListener
					.onRequestError(currentRequest, -100);
			return;
		}

		// 파라미터 처리 과정
		ArrayList<String> keyArray = new ArrayList<String>();
		String parameter = null;
		if (paramJSONObject != null) {
			Iterator<?> iterator = paramJSONObject.keys();
			while (iterator.hasNext()) {
				keyArray.add((String) iterator.next());
			}
			// Keys follow the JSONObject's own iteration order, e.g. {"a":"1","b":"x y"} gives
			// "a=1&b=x%20y"; a null result adds no parameters.
			parameter = getParameter(paramJSONObject, keyArray);
		}

		if (parameter != null) {
			url = url + "?" + parameter;
		}
		url += (String.valueOf(url).indexOf('?') < 0 ? "?" : "&") + "dawin=A01";

		mBKTask = new BKDataAsyncTask(mContext, this);
		// Must be set before execute(), because onPreExecute runs on this thread inside execute()
		// and logs it.
		mBKTask.mCurrentRequest = currentRequest;
		mBKTask.execute(new String[]{url});
		arrayTaskList.add(mBKTask);

	}

	/**
	 * JSON으로 작성 된 파라미터를 쿼리 문자열로 변환, 실패 시 null 반환
	 */
	private static String getParameter(JSONObject params, ArrayList<String> keyArray) {
		String parameterStr;
		try {
			parameterStr = new String();
			for (int i = 0; i < keyArray.size(); i++) {
				if (i != 0) {
					parameterStr += "&";
				}
				parameterStr += keyArray.get(i) + "=";
				parameterStr += Uri.encode(params.getString(keyArray.get(i)));
			}
		} catch (JSONException e) {
			parameterStr = null;
		}
		return parameterStr;
	}

	/**
	 * Http Request 수행 후 응답이 성공 했을 때, AsyncTask에서 보내 준 결과처리
	 */
	@Override
	public final void onTaskFinished(int currentRequest, HttpResponse httpResponse,
			String xmlData) {
		if (mListener != null) {
			mListener.onRequestFinished(currentRequest, httpResponse, xmlData);
		}
	}

	/**
	 * Http Request 수행 후 응답이 실패 했을 때, AsyncTask에서 보내 준 에러 코드 처리
	 */
	@Override
	public final void onHttpRequestError(int currentRequest, int responseCode) {
		if (mListener != null) {
			mListener.onRequestError(currentRequest, responseCode);
		}
	}
}
