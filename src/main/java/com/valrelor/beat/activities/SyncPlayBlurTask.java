/*
 * Blurs and brightens a loaded album-art bitmap off the main thread, then sets the result as the
 * activity's background image. The activity is reached by walking the listener's parent chain.
 */
package com.valrelor.beat.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.valrelor.beat.utils.ImageUtil;

final class SyncPlayBlurTask extends AsyncTask {
    private SyncPlayAlbumArtLoadingListener parent;

    SyncPlayBlurTask(SyncPlayAlbumArtLoadingListener parent) {
        this.parent = parent;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        Bitmap[] bitmapArr = (Bitmap[]) params;
        // A mutable bitmap is passed straight to ImageUtil, which works on its source. An
        // immutable one is first copied as a mutable RGB_565 bitmap, so the loader's own bitmap is
        // not altered.
        return ImageUtil.blurAndBrightenOnSourceBitmap(bitmapArr[0].isMutable() ? bitmapArr[0] : bitmapArr[0].copy(Bitmap.Config.RGB_565, true), 100, -60);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Bitmap bitmap = (Bitmap) result;
        this.parent.parent.parent.parent.stateMachine.activity.imgBg.setImageBitmap(bitmap);
    }
}
