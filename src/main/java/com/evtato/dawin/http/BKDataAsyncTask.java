/*
 * Runs one HTTP GET off the main thread and reports the outcome to an OnTaskStateListener. The
 * creator sets mCurrentRequest and then calls execute with the URL. doInBackground fetches the
 * response through BKHttpRequest and reads the body into mParsingString. onPostExecute then calls
 * either onTaskFinished with that body or onHttpRequestError with a code.
 */
package com.evtato.dawin.http;

import com.evtato.dawin.util.BKLog;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;

public class BKDataAsyncTask extends AsyncTask
{
	/**
	 * Http Request 수행 후 응답이 성공 했을 때와 실패 했을 때, 결과처리 결과 인터페이스
	 */
	public interface OnTaskStateListener
	{
		void onTaskFinished(int currentRequest, HttpResponse httpResponse, String xmlData);

		void onHttpRequestError(int currentRequest, int responseCode);
	}

	private Context mContext;
	private OnTaskStateListener mTaskListener;
	private String mUrl;
	/**
	 * Package-private so the creator can set it before execute. It tags every callback and also
	 * selects the timeout inside BKHttpRequest, so it must be set before execute.
	 */
	int mCurrentRequest;
	private String mParsingString;

	public BKDataAsyncTask(Context _cxt)
	{
		mContext = _cxt;
	}

	public BKDataAsyncTask(Context _cxt, OnTaskStateListener listener)
	{
		mContext = _cxt;
		mTaskListener = listener;
	}

	@Override
	protected void onPreExecute()
	{
		BKLog.d("onPreExecute() - " + mCurrentRequest);
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		HttpResponse httpResponse = null;
		BKLog.d("doin background Start " + mCurrentRequest);
		// The cast succeeds because BKConnectionManager passes a String[] to execute, and Java
		// uses that array itself as the varargs array.
		String param[] = (String[]) params;
		mUrl = param[0];

		// A null or empty URL sends no request, so onPostExecute gets a null result and reports
		// -300.
		if (mUrl == null || mUrl.equals(""))
		{
			BKLog.e("url null or empty!!");
		}
		else
		{
			BKLog.i("url : " + mUrl);
			httpResponse = BKHttpRequest.getResponseForGet(mUrl, null, mContext, mCurrentRequest);
			if (httpResponse != null)
			{
				mParsingString = getParsingString(httpResponse);
			}
			BKLog.d("doin background End " + mCurrentRequest);
		}
		return httpResponse;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		HttpResponse httpResponse = (HttpResponse) result;
		BKLog.e("onPostExecute - " + mCurrentRequest);
		if (httpResponse != null)
		{
			int httpResponseCode = httpResponse.getStatusLine().getStatusCode();
			BKLog.i("Response code : " + httpResponseCode);
			// Only 200 counts as success. Any other status, such as 204 or 404, goes to
			// onHttpRequestError carrying that status.
			if(httpResponseCode == 200)
			{
				if (mTaskListener != null)
				{
					mTaskListener.onTaskFinished(mCurrentRequest, httpResponse, mParsingString);
				}
			}
			else
			{
				if (mTaskListener != null)
				{
					mTaskListener.onHttpRequestError(mCurrentRequest, httpResponseCode);
				}
			}
		}
		else
		{
			if (mTaskListener != null)
			{
				mTaskListener.onHttpRequestError(mCurrentRequest, -300);
			}
		}
	}

	/**
	 * Appends a newline after each line, so a body of "a\r\nb" becomes "a\nb\n". With no entity,
	 * or on any read error, it returns "" rather than null.
	 */
	private static String getParsingString(HttpResponse httpResponse)
	{
		String parsingString = "";
		try {
			if (httpResponse.getEntity() != null) {
				InputStream mIs = httpResponse.getEntity().getContent();
				try {

				BufferedReader mReader = new BufferedReader(new InputStreamReader(mIs, "utf-8"), 8);
				
				StringBuilder mBuilder = new StringBuilder();
				String mLine;

				while (true) {
					if ((mLine = mReader.readLine()) == null) {
						mIs.close();
						break;
					}
					mBuilder.append(mLine + "\n");
				}
				parsingString = mBuilder.toString();
				} finally {
					mIs.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parsingString;
	}


}
