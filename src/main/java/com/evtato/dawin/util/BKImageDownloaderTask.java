/*
 * Downloads images in the background, in one of two modes set by the constructor. Cache mode
 * streams a single URL into mCachePath plus filename, then in onPostExecute decodes that file and
 * sets it as the background of the button held by buttonReference. Array mode decodes each URL in
 * mBitmapUrlArray straight into a Bitmap and hands the list to mBitmapDownloadFinishListenr. The
 * callers assign mButton, buttonReference and mIsShowDirectly before execute. doInBackground
 * returns a Boolean that onPostExecute unboxes.
 */
package com.evtato.dawin.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloader task is in here.
 * 
 * It make @ButtonReference, and download bitmap to local cache.
 * 
 * @onPostExecute decode BitmapDrawable and set it to own @ButtonReference.
 */
public final class BKImageDownloaderTask extends AsyncTask {
	// single image download to cache
	private String url;
	private String filename;
	private String mCachePath;

	/**
	 * Set by the constructor; true for a single-file download to the cache, false for the list of
	 * bitmaps.
	 */
	private boolean mIsCacheDownload = true;
	private ArrayList<String> mBitmapUrlArray;
	/**
	 * Filled in doInBackground and read in onPostExecute, one entry per URL in order.
	 */
	private ArrayList<Bitmap> mBitmapResultArray;

	/**
	 * Called only in array mode.
	 */
	public OnBitmapDownFinishListener mBitmapDownloadFinishListenr;
	ImageButton mButton;
	boolean mIsShowDirectly;

	@Override
	protected Object doInBackground(Object... param) {
		boolean isDone = false;
		// cache download
		if (mIsCacheDownload) {
			// try to download
			BKLog.i("startDownloadTask for " + filename);
			BKLog.i("url : " + url + ", filename : " + filename);
			isDone = downloadBitmap(url, filename);
		}
		// bitmap type download
		else {
			BKLog.i("bitmap download task start");

			mBitmapResultArray = new ArrayList<Bitmap>();

			// for all bitmap list
			if (mBitmapUrlArray.size() > 0) {
				BKLog.i("Bitmap array count : " + mBitmapUrlArray.size());
				for (int i = 0; i < mBitmapUrlArray.size(); i++) {
					BKLog.e(i + " bitmap download ----------------------------------------" + mBitmapUrlArray.get(i));
					// A null result is still added, so each index still matches its URL.
					Bitmap b = downloadBitmap(mBitmapUrlArray.get(i));
					BKLog.i("--");

					// add to result
					mBitmapResultArray.add(b);
					if (b != null) {
						BKLog.i("width : " + b.getWidth() + ", height : " + b.getHeight());

						// get gcd
						int gcd = CommonUtils.getGreatestCommonMeasure(b.getWidth(), b.getHeight());
						// get ratio
						int ratioWidth = b.getWidth() / gcd;
						// Used only for logging, e.g. 1280x720 has a gcd of 80 and logs 16:9.
						int ratioHeight = b.getHeight() / gcd;

						BKLog.i(ratioWidth + ":" + ratioHeight + " image.");

						BKLog.i(i + " bitmap put in array complete");
					}
				}

				// Reported as done even when some entries are null.
				isDone = true;
			} else {
				// An empty URL list reports failure.
				isDone = false;
			}
		}

		return isDone;
	}

	@Override
	protected void onPostExecute(Object result) {
		// doInBackground always returns a Boolean, so the cast holds.
		boolean isSuccess = (Boolean) result;
		BKLog.i("finish Download Task for " + filename);

		isCancelled();

		if (mIsCacheDownload) {
			if (buttonReference != null) {
				BKLog.i("Button reference not null!!");
				ImageButton button = buttonReference.get();

				// The button may have been collected through the weak reference; the cached file
				// is then left unused.
				if (isSuccess && button != null) {
					Bitmap b = getBitmap(mCachePath + filename);
					button.setBackgroundDrawable(new BitmapDrawable(b));
					if (mIsShowDirectly) {
						button.setVisibility(View.VISIBLE);
						BKLog.d("Button visible");
					}
				}
			} else {
				BKLog.e("Button reference null!!");
			}
		} else {
			BKLog.e("------------------------------Bitmap download finished");
			if (mBitmapDownloadFinishListenr != null) {
				// Always reports true; failed entries appear as nulls in the list.
				mBitmapDownloadFinishListenr.onBitmapDownloadFinished(true, mBitmapResultArray);
			}
		}
	}

	WeakReference<ImageButton> buttonReference;

	// cache download
	public BKImageDownloaderTask(String url, String filename, String cacheFolder) {
		this.url = url;
		this.filename = filename;
		mCachePath = cacheFolder;
		// filename is appended directly to cacheFolder, so the folder path must end with a
		// separator.
		mIsCacheDownload = true;
	}

	// bitmap array download
	public BKImageDownloaderTask(ArrayList<String> array) {
		this.mBitmapUrlArray = array;
		mIsCacheDownload = false;
	}

	/**
	 * download image to cache file.
	 */
	private boolean downloadBitmap(String url, String fileName) {
		// The buffer is 10 KB, the same size used for both buffered streams.
		final int IO_BUFFER_SIZE = 10 * 1024;
		final HttpClient client = new DefaultHttpClient();
		final HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			// A non-200 status returns before any file is created.
			if (statusCode != HttpStatus.SC_OK) {
				return false;
			}

			final HttpEntity entity = response.getEntity();
			if (entity == null) {
				return false;
			}
			InputStream inputStream = null;
			FileOutputStream fos = null;
			try {
				inputStream = entity.getContent();

				// read data to buffer
				byte[] buffer = new byte[IO_BUFFER_SIZE];
				// make file and write data
				String fullPath = mCachePath + fileName;
				// Creates or overwrites the cache file for this name.
				fos = new FileOutputStream(fullPath);

				BufferedInputStream in = new BufferedInputStream(inputStream, IO_BUFFER_SIZE);
				BufferedOutputStream out = new BufferedOutputStream(fos, IO_BUFFER_SIZE);

				// Read bytes to the Buffer until there is nothing more to
				// read(-1).
				int byteCounter = 0;
				// Copies chunks until read returns -1 at the end of the stream.
				while ((byteCounter = in.read(buffer)) != -1) {
					out.write(buffer, 0, byteCounter);
				}

				// close
				in.close();
				inputStream.close();

				out.flush();
				out.close();

				fos.flush();
				fos.close();
			} catch (Exception e) {
				// A partial file is deleted so that a later call does not treat it as cached.
				new File(mCachePath + fileName).delete();
				return false;
			} catch (Throwable t) {
				new File(mCachePath + fileName).delete();
				return false;
			} finally {
				if (fos != null)
					fos.close();
				if (inputStream != null)
					inputStream.close();
			}

			entity.consumeContent();
		} catch (Exception e) {
			// Aborting the request releases its connection after any failure in the request or the
			// copy.
			getRequest.abort();
			return false;
		} finally {
			// The client here is a DefaultHttpClient, so its connection manager is shut down.
			if (client instanceof AndroidHttpClient)
				((AndroidHttpClient) client).close();
			else
				client.getConnectionManager().shutdown();
		}

		return true;
	}

	/**
	 * URL에서 이미지를 받아 bitmap으로 디코딩한다.
	 */
	private static Bitmap downloadBitmap(String src) {
		try {
			URL url = new URL(src);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// A 500 ms read timeout; a slower stream throws and gives null.
			connection.setReadTimeout(500);
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();

			try {
				// decodeStream gives null when the data is not a decodable image.
				return BitmapFactory.decodeStream(input);
			} finally {
				input.close();
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure to connect or read gives null.
		return null;
	}

	public interface OnBitmapDownFinishListener {
		public void onBitmapDownloadFinished(boolean isSuccess, ArrayList<Bitmap> array);
	}

	/**
	 * Decode bitmap from image file.
	 */
	public static Bitmap getBitmap(String imagePath) {
		Bitmap bm = null;
		try {
			// A missing file gives null, and so does a file that does not decode as an image.
			InputStream is = new FileInputStream(imagePath);
			bm = BitmapFactory.decodeStream(is);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return bm;
	}
}
