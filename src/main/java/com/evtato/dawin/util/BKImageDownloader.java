package com.evtato.dawin.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * BKImageDownloader is downloading function for image url. using Background
 * process, decode Image to BitmapDrawable, set drawable to Button.
 */
public class BKImageDownloader implements BKImageDownloaderTask.OnBitmapDownFinishListener {
	/**
	 * Set once in the constructor and always ends with "/", because file names are appended
	 * directly.
	 */
	private String CACHE_PATH = null;

	public interface OnBitmapDownloadFinishListener {
		public void onBitmapDownloadFinished(ArrayList<Bitmap> bitmapArray);
	}

	private Context mContext;
	public OnBitmapDownloadFinishListener mBitmapDownloadFinishListener;

	/**
	 * Start BKImageDownloader.
	 */
	public BKImageDownloader(Context context) {
		mContext = context;

		// get cache path
		if (CommonUtils.getStringPreference(mContext, "cache_path_new").equals("")) {
			// Get the directory for the app's private cache directory.
			File dir = mContext.getCacheDir();
			CACHE_PATH = dir.getAbsolutePath() + "/icon/";
			CommonUtils.setStringPreference(mContext, "cache_path_new", CACHE_PATH);
		} else {
			CACHE_PATH = CommonUtils.getStringPreference(mContext, "cache_path_new");
		}

		// check folder exists
		File folder = new File(CACHE_PATH);
		if (!folder.exists()) {
			BKLog.d("folder do not exist, folder path=" + CACHE_PATH);
			// mkdir creates only the last level. This is enough here because the parent is the
			// cache dir.
			folder.mkdir();
		} else {
			BKLog.d("folder exist, folder path=" + CACHE_PATH);
		}
	}

	/**
	 * download image from @url and make new AsyncTask for download.
	 * 
	 * if file is already exist, start decoding without starting new
	 * download,task
	 */
	public final boolean download(final String url, ImageButton button, boolean isShowDirectly) {
		if (url == null || url.equals("")) {
			return false;
		}

		boolean ret = false;
		// The cache file name is the last path segment, so "a/b/logo.png" and "c/logo.png" share
		// one cached file. Any query string stays part of the name.
		int lastPathIndex = url.lastIndexOf("/");
		String filename = url.substring(lastPathIndex + 1);

		File file = new File(CACHE_PATH + filename);
		// True only when the image came from cache. An empty url, or a download started in the
		// background, returns false.
		if (file.exists()) {
			// if file is already exist, just load.

			Bitmap b = BKImageDownloaderTask.getBitmap(CACHE_PATH + filename);
			if (button != null) {
				button.setBackgroundDrawable(new BitmapDrawable(b));
				if (isShowDirectly) {
					button.setVisibility(View.VISIBLE);
				}
			}

			ret = true;
		} else {
			// start download task.
			BKImageDownloaderTask task = new BKImageDownloaderTask(url, filename, CACHE_PATH);
			task.mButton = button;
			// onPostExecute reads the button through buttonReference, not mButton.
			task.buttonReference = new WeakReference<ImageButton>(task.mButton);
			task.mIsShowDirectly = isShowDirectly;
			task.execute();
		}
		return ret;
	}

	@Override
	public final void onBitmapDownloadFinished(boolean success, ArrayList<Bitmap> bitmapArray) {
		if (mBitmapDownloadFinishListener != null) {
			mBitmapDownloadFinishListener.onBitmapDownloadFinished(bitmapArray);
		}
	}
}
