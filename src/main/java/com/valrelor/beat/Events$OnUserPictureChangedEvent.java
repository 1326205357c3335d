package com.valrelor.beat;

import android.graphics.Bitmap;

import com.valrelor.beat.utils.ImageUtil;

public class Events$OnUserPictureChangedEvent {
    public final Bitmap bitmap;
    public final String userId;

    public Events$OnUserPictureChangedEvent(Bitmap bitmap, String userId) {
        this.bitmap = bitmap;
        this.userId = userId;
    }

    /**
     * Square bitmaps go through Bitmap.createBitmap and others through ImageUtil.cropCenter; a
     * null bitmap throws.
     */
    public Bitmap copySquareBitmap() {
        return bitmap.getWidth() == bitmap.getHeight() ? Bitmap.createBitmap(bitmap) : ImageUtil.cropCenter(bitmap);
    }
}
