/*
 * Keeps a list of request URLs that failed and sends them again one at a time. The list is stored
 * as JSON of the form {"list":[...]} in a file under the app's files directory or in shared
 * preferences, chosen by mSaveMode, and loaded once in the constructor. sendFailedRequest sends
 * only the head of mFailedList through mConnectionManager, which calls back into onRequestFinished
 * or onRequestError. On success the head is removed, the list is saved again and the next entry is
 * sent. On error mRetryCount grows and the send repeats until RETRY_LIMIT. sendErrorTag reports a
 * tag through its own connection manager and is tracked separately by request id.
 */
package com.evtato.dawin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtato.dawin.http.BKConnectionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps failed requests and retries sending them.
 */
public class BKErrorHandler implements BKConnectionManager.RequestStateListener {
	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * Holds the directory path during construction, then the full path of the list file.
	 */
	private String mPath;
	private File mSaveFile;

	public ArrayList<String> mFailedList;
	private BKConnectionManager mConnectionManager;

	/**
	 * Picks both the loader used by the constructor and the writer used by saveFailedWork; the two
	 * constants are only tags.
	 */
	private int mSaveMode = SAVE_TO_FILE;
	private static final int SAVE_TO_FILE = 100;
	private static final int SAVE_TO_PREFERENCES = 200;

	/**
	 * Counts consecutive send failures of the head entry; only onRequestFinished sets it back to
	 * zero.
	 */
	private int mRetryCount = 0;
	private static final int RETRY_LIMIT = 5;

	/**
	 * Request ids passed to sendRequest so the shared callbacks can tell a retry apart from an
	 * error-tag report.
	 */
	private static final int REQUEST_FAILED = 10000;
	private static final int REQUEST_ERROR = 10001;

	/**
	 * Constructor for background work failure handling.
	 * 
	 * Load history of failed work.
	 */
	public BKErrorHandler(Context context) {
		mContext = context;
		mPrefs = mContext.getSharedPreferences("bk_error_handler_key", Context.MODE_PRIVATE);

		mConnectionManager = new BKConnectionManager(mContext);
		// Routes this manager's results to onRequestFinished and onRequestError below.
		mConnectionManager.mListener = this;

		mPath = mContext.getFilesDir().getAbsolutePath();
		mPath += "/examplecorp/failedList/";

		// The directory is created before the file name is appended, so the later FileOutputStream
		// has a parent to write into.
		File file = new File(mPath);
		if (!file.isDirectory()) {
			file.mkdirs();
			BKLog.i("directory not exists. make directory.");
		}
		mPath += "failedlist.txt";
		mSaveFile = new File(mPath);

		// A missing or unparsable store yields an empty list, so mFailedList is never null after
		// construction.
		ArrayList<String> list = new ArrayList<String>();
		if (mSaveMode == SAVE_TO_FILE) {
			list = loadFromFile();
		} else if (mSaveMode == SAVE_TO_PREFERENCES) {
			list = loadFromPreferneces();
		}
		mFailedList = list;
	}

	/**
	 * Save failed work.
	 * 
	 * Pass null to save the current list without adding a new work.
	 */
	public final boolean saveFailedWork(String url) {
		// With null nothing is added, but the whole current list is still written out.
		if (url != null) {
			mFailedList.add(url);
		}

		JSONObject json = new JSONObject();

		try {
			JSONArray array = new JSONArray();
			// The full list is serialized on every call, e.g. ["a","b"] is written as
			// {"list":["a","b"]}, replacing the earlier contents.
			for (int i = 0; i < mFailedList.size(); i++) {
				array.put(i, mFailedList.get(i));
			}
			json.put("list", array);

			if (mSaveMode == SAVE_TO_FILE) {
				return saveToFile(json.toString());
			} else if (mSaveMode == SAVE_TO_PREFERENCES) {
				SharedPreferences.Editor editor = mPrefs.edit();
				editor.putString(LIST_KEY, json.toString());
				// commit writes synchronously, and its result is not checked, so this branch
				// reports true either way.
				editor.commit();
				return true;
			}
		} catch (JSONException e) {
			// failed to make json
			e.printStackTrace();
		}

		// Reached only when building the JSON failed.
		return false;
	}

	/**
	 * remove from failed work list.
	 */
	private boolean removeFailedWork(int index) {
		// remove first
		BKLog.i("remove");
		if (mFailedList.size() >= 0) {
			// Drops the head entry, which is the URL that sendFailedRequest sent.
			mFailedList.remove(0);

			JSONObject json = new JSONObject();
			JSONArray array = new JSONArray();
			try {
				// add to array
				if (mFailedList.size() != 0) {
					for (String value : mFailedList) {
						array.put(value);
					}
				}
				// save to file
				json.put("list", array);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Persists the shortened list, so an app restart does not resend a request that
			// already succeeded.
			saveToFile(json.toString());
			BKLog.i("remove finish");
			return true;
		}

		return false;
	}

	private static final String LIST_KEY = "error_preferences_key";

	/**
	 * try to send failed work(=request).
	 */
	public final int sendFailedRequest() {
		// retry up to RETRY_LIMIT times
		if (mRetryCount < RETRY_LIMIT) {
			// Result codes: 0 means a send was started, 10 means the list is empty, and -1 means
			// the retry limit was reached.
			int ret = -1;
			if (mFailedList.size() > 0) {
				// Only one request is in flight; the next one is started from onRequestFinished,
				// which keeps the list order.
				mConnectionManager.sendRequest(REQUEST_FAILED, mFailedList.get(0), null);
				ret = 0;
			} else {
				BKLog.w("No failed list or failed list send finished");
				ret = 10;
			}
			return ret;
		} else {
			// retry over
			return -1;
		}
	}

	/**
	 * Save failed works.
	 */
	private boolean saveToFile(String result) {
		File f = new File(mPath);
		// The old file is removed before it is rewritten, so the file holds only the latest JSON.
		if (f.isFile() && f.exists()) {
			f.delete();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mSaveFile);
			fos.write(result.toString().getBytes());
			fos.close();
		} catch (IOException e1) {
			// The finally block still closes the stream before false is returned.
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e2) {
				}
			}
		}

		BKLog.i("saveSuccess");

		return true;
	}

	/**
	 * Load failed work history.
	 */
	private ArrayList<String> loadFromFile() {
		String result = null;
		ArrayList<String> list = new ArrayList<String>();

		File file = new File(mPath);

		try {
			FileInputStream fis = new FileInputStream(file);
			// available() is used as the whole file length, and the file is read in a single call.
			int size = fis.available();
			byte[] buffer = new byte[size];
			fis.read(buffer);
			result = new String(buffer);
			fis.close();
		} catch (IOException ex) {
			// A missing file leaves result null, which leads to an empty list below.
			BKLog.w("SavedFile not found..");
		}

		JSONObject jobj;
		if (result != null) {
			try {
				jobj = new JSONObject(result);
				JSONArray array = jobj.getJSONArray("list");
				if (array.length() != 0) {
					for (int i = 0; i < array.length(); i++) {
						list.add(array.getString(i));
					}
				}
			} catch (JSONException e) {
				// invalid json format
				e.printStackTrace();
			}
		}

		if (list.size() != 0) {
			for (String str : list) {
				BKLog.i("saved value : " + str);
			}
		}

		return list;
	}
	
	private ArrayList<String> loadFromPreferneces(){
		ArrayList<String> list = new ArrayList<String>();
		// The "" default marks a store that has never been written.
		String result = mPrefs.getString(LIST_KEY, "");
		
		JSONObject jobj;
		if (result != null && !result.equals("")) {
			try {
				jobj = new JSONObject(result);
				JSONArray array = jobj.getJSONArray("list");
				if (array != null && array.length() != 0) {
					for (int i = 0; i < array.length(); i++) {
						list.add(array.getString(i));
					}
				}
			} catch (JSONException e) {
				// invalid json format
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Send error tag to the server.
	 */
	public final void sendErrorTag(String tag) {
		// A new manager is made for each tag, but its callbacks still come here with
		// REQUEST_ERROR.
		BKConnectionManager cm = new BKConnectionManager(mContext);
		cm.mListener = this;

		if (tag != null) {
			cm.sendRequest(REQUEST_ERROR, tag, null);
			BKLog.e("Send error log : " + tag);
		}
	}

	/********************************************************************************/
	// RequestStateListener

	@Override
	public final void onRequestError(int whichRequest, int errorCode) {
		// Starting from 0, failures raise the count to 1 through 4 and each one resends the head;
		// the fifth failure stops the chain, and sendFailedRequest then returns -1.
		if (whichRequest == REQUEST_FAILED) {
			mRetryCount++;
			if (mRetryCount < RETRY_LIMIT) {
				BKLog.w("retry..." + mRetryCount);
				sendFailedRequest();
			} else {
				BKLog.e("Finish retry to send failed list.");
			}
		}else if(whichRequest == REQUEST_ERROR){
			BKLog.e("Error log send failure");
		}
	}

	@Override
	public final void onRequestFinished(int whichRequest, HttpResponse response, String responseString) {
		if (whichRequest == REQUEST_FAILED) {
			// A success clears the failure count, so each entry gets its own RETRY_LIMIT attempts.
			mRetryCount = 0;
			BKLog.i("failed list before delete");
			for (String url : mFailedList) {
				BKLog.i(url);
			}

			removeFailedWork(0);
			BKLog.i("\n--------------------------------------------------------------------------------\n");
			BKLog.i("failed list after delete");
			for (String url : mFailedList) {
				BKLog.i(url);
			}

			// Keeps the chain going until the list is empty.
			if (mFailedList.size() > 0) {
				BKLog.i("failed list remained : " + mFailedList.size());
				sendFailedRequest();
			}
		}else if(whichRequest == REQUEST_ERROR){
			BKLog.d("Error log send success");
		}
	}
}
