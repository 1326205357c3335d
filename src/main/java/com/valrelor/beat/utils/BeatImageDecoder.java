/*
 * Decodes images for Universal Image Loader, choosing a post-processing step from the string
 * passed as the downloader extra. "circle:radius=N" rounds the normally decoded bitmap, and
 * "resize=WxH" decodes at full size and scales to exactly W by H. Anything else, including no
 * extra, uses the base decoder unchanged. Intermediate bitmaps are recycled once replaced, so only
 * the returned bitmap stays valid.
 */
package com.valrelor.beat.utils;

import org.apache.commons.io.IOUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valrelor.beat.widgets.CircleImageView;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;
import java.io.InputStream;

public final class BeatImageDecoder extends BaseImageDecoder {

    private Paint paint;

    public BeatImageDecoder(final boolean originalImageHasThumb) {
        // The base class receives false, which turns its logging off.
        super(false);
        paint = new Paint();
    }

    @Override
    public Bitmap decode(final ImageDecodingInfo imageInfo) throws IOException {
        Bitmap decodedBitmap = null;
        // String.valueOf turns a missing extra into "null", which matches neither prefix and goes
        // to the default branch.
        final String extraForDownloader = String.valueOf(imageInfo.getExtraForDownloader());
        if (extraForDownloader.startsWith("circle:radius=")) {
            Bitmap bitmap = super.decode(imageInfo);
            if (bitmap == null) {
                return null;
            }
            // Everything after the first '=' is the radius, so "circle:radius=24" gives 24. A
            // non-numeric value throws NumberFormatException.
            final int radius = Integer.parseInt(extraForDownloader.substring(extraForDownloader.indexOf('=') + 1));
            decodedBitmap = CircleImageView.getRoundedRectBitmap(bitmap, radius);
            bitmap.recycle();
        } else if (extraForDownloader.startsWith("resize=")) {
            BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
            decodingOptions.inPreferQualityOverSpeed = false;
            // Sample size 1 decodes every pixel, regardless of the target size the base decoder
            // would use.
            decodingOptions.inSampleSize = 1;
            decodingOptions.inScaled = false;

            final InputStream imageStream = getImageStream(imageInfo);
            try {
                decodedBitmap = BitmapFactory.decodeStream(imageStream, null, decodingOptions);
            } finally {
                IOUtils.closeQuietly(imageStream);
            }

            int xPos = extraForDownloader.indexOf('=');
            int xPos2 = extraForDownloader.indexOf('x');
            // For "resize=200x100", '=' is at 6 and 'x' at 10, giving width "200" and height
            // "100".
            int resizeX = Integer.parseInt(extraForDownloader.substring(xPos + 1, xPos2));
            int resizeY = Integer.parseInt(extraForDownloader.substring(xPos2 + 1));
            if (decodedBitmap != null && (decodedBitmap.getWidth() != resizeX || decodedBitmap.getHeight() != resizeY)) {
                // RGB_565 has no alpha channel, so transparency in the source does not survive the
                // scaling. The aspect ratio is not preserved either.
                Bitmap resizedBitmap = Bitmap.createBitmap(resizeX, resizeY, Bitmap.Config.RGB_565);
                final Canvas canvas = new Canvas(resizedBitmap);
                final Rect sourceRect = new Rect(0, 0, decodedBitmap.getWidth(), decodedBitmap.getHeight());
                final Rect targetRect = new Rect(0, 0, resizeX, resizeY);
                canvas.drawBitmap(decodedBitmap, sourceRect, targetRect, paint);
                decodedBitmap.recycle();
                decodedBitmap = resizedBitmap;
            }
        } else {
            decodedBitmap = super.decode(imageInfo);
        }

        return decodedBitmap;
    }
}
