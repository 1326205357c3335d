/*
 * Shows a sticker image for an id and hides itself for id 0, using either the large URL from
 * StickerItem or a smaller density-based size chosen here.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.StickerSelectionView.StickerItem;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StickerView extends ImageView {
	private boolean allowLarge;

	public StickerView(Context context) {
		this(context, null, 0);
	}

	public StickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAllowLarge(boolean allowLarge) {
		this.allowLarge = allowLarge;
	}

	public void setStickerId(int id) {
		if (id == 0) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
			StickerItem item = new StickerItem(id);
			String url;
			// The small variant uses its own buckets of 128, 94 and 70 in place of 256, 170 and
			// 140, so id 5 at density 3.0 gives host/128/000005.png.
			if (allowLarge) {
				url = item.getLargeUrl();
			} else {
				final String host = "http://stickers-cdn.example/stickers";
				float density = ScreenUtil.density();
				int size = density >= 2.5f ? 128 : (density >= 1.5f && density < 2.5f ? 94 : 70);
				url = String.format("%s/%d/%06d.png", host, size, item.id);
			}
			// Loaded with ImageLoader's default display options rather than the caching options
			// the picker views build.
			ImageLoader.getInstance().displayImage(url, this);
		}
	}
}
