/*
 * Displays an image that Universal Image Loader has loaded by cross-fading from the ImageView's
 * current picture to the new bitmap over the given duration. If the view shows nothing yet, the
 * bitmap is set directly with no animation. Wrapped views that are not ImageViews get nothing
 * displayed.
 */
package com.valrelor.beat.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public final class CrossFadeBitmapDisplayer implements BitmapDisplayer {

	private final int durationMs;
	
	
	public CrossFadeBitmapDisplayer(int durationMillis) {
		durationMs = durationMillis;
	}

	@Override
	public final void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {

		if (imageAware.getWrappedView() != null && imageAware.getWrappedView() instanceof ImageView) {

			ImageView imageView = (ImageView) imageAware.getWrappedView();

			Drawable current = imageView.getDrawable();

			// The old picture becomes the first layer of the transition, so there has to be one to
			// fade from.
			if (current != null) {
				Bitmap currentBitmap = null;
				if (current instanceof BitmapDrawable) {
					currentBitmap = ((BitmapDrawable) current).getBitmap();
				} else {
					// Drawables without a backing bitmap are rasterized at their intrinsic size
					// (at least 1px per side) into RGB_565, which has no alpha channel.
					currentBitmap = Bitmap.createBitmap(Math.max(1, current.getIntrinsicWidth()), Math.max(1, current.getIntrinsicHeight()), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(currentBitmap);
					current.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
					current.draw(canvas);
				}

				// Layer 0 is the old image and layer 1 is the new one. startTransition fades from
				// the first layer to the second.
				Drawable[] layers = new Drawable[2];
				layers[0] = new BitmapDrawable(imageView.getResources(), currentBitmap);
				layers[1] = new BitmapDrawable(imageView.getResources(), bitmap);

				TransitionDrawable td = new TransitionDrawable(layers);
				// With cross-fade enabled, the old layer fades out while the new one fades in,
				// instead of the new layer simply being drawn over it.
				td.setCrossFadeEnabled(true);
				imageAware.setImageDrawable(td);
				// The transition starts only after the drawable has been set on the view, so the
				// animation plays on the displayed drawable.
				td.startTransition(durationMs);
			} else {
				imageAware.setImageBitmap(bitmap);
			}
		}
	}
}
