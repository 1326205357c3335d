package com.evtato.dawin.util;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Relays a finished bitmap download to the owner's listener, when one is set, and drops the
 * success flag.
 */
public final class BKImageDownloaderForwarder implements BKImageDownloaderTask.OnBitmapDownFinishListener {
	private BKImageDownloader mOwner;
	
	public BKImageDownloaderForwarder(BKImageDownloader owner) {
		mOwner = owner;
	}
	
	@Override
	public final void onBitmapDownloadFinished(boolean isSuccess, ArrayList<Bitmap> bitmapArray) {
		if (mOwner.mBitmapDownloadFinishListener != null) {
			mOwner.mBitmapDownloadFinishListener.onBitmapDownloadFinished(bitmapArray);
		}
	}	
}
