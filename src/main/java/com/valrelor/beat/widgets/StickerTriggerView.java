/*
 * Shows the chosen sticker, or a theme-dependent placeholder when none is set, and acts as the
 * button that opens sticker selection. Its touch listener swaps the placeholder for a pressed
 * drawable on touch down, restores it on release or cancel, hides the soft keyboard on release and
 * then calls the stored click listener after 250 ms. setItem loads a sticker image through
 * ImageLoader, while the theme only changes which placeholder appears while the item is empty.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.valrelor.beat.widgets.StickerSelectionView.StickerItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class StickerTriggerView extends ImageView {
	/**
	 * Starts with id 0, so isEmpty holds until setItem supplies a real sticker.
	 */
	public StickerSelectionView.StickerItem item = new StickerItem(0);
	private int defaultImageResource = R.drawable.sticker_empty_gray;
	private OnClickListener listener;
	
	public static enum THEME {DARK, GRAY, WHITE, REVIEW}
	
	private THEME theme = THEME.GRAY;
	
	public StickerTriggerView(Context context) {
		this(context, null, 0);
	}
	
	public StickerTriggerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public StickerTriggerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImageResource(defaultImageResource);

		setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					if (isEmpty()) {
						switch (theme) {
						case REVIEW:
							setImageResource(R.drawable.btn_sticker);
							break;
						case DARK:
							setImageResource(R.drawable.sticker_empty_dark);
							break;
						case WHITE:
							setImageResource(R.drawable.sticker_empty_white);
							break;
						default:
							setImageResource(R.drawable.sticker_empty_gray);
							break;
						}
					}
					// Consuming the down event keeps the rest of the gesture coming to this
					// listener.
					return true;
				} else if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
					if (isEmpty()) {
						setImageResource(defaultImageResource);
					}
				} else if (evt.getAction() == MotionEvent.ACTION_UP) {
					if (isEmpty()) {
						setImageResource(defaultImageResource);
					}
					
					
					// Hide keyboard when touched the button
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// The keyboard is hidden before the delayed click, whether or not a listener
					// is set.
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
					if (listener != null) {
						// The click is fired from here rather than by the View's own click
						// handling, because setOnClickListener below only stores the listener.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								listener.onClick(StickerTriggerView.this);
							}
						}, 250);
						return true;
					}
				}
				return false;
			}
		});
	}
	
	public void setTriggerViewTheme(THEME theme) {
		// Picks the resting placeholder for the theme; the pressed drawables are chosen separately
		// in the touch listener.
		switch (theme) {
		case REVIEW:
			this.defaultImageResource = R.drawable.btn_sticker;
			break;
		case DARK:
			this.defaultImageResource = R.drawable.sticker_empty_white;
			break;
		case WHITE:
			this.defaultImageResource = R.drawable.sticker_empty_white;
			break;
		default:
			this.defaultImageResource = R.drawable.sticker_empty_gray;
			break;
		}
		this.theme = theme;
		// Only the placeholder is repainted; a loaded sticker stays as it is.
		if (isEmpty()) {
			setImageResource(defaultImageResource);
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}
	
	public final boolean isEmpty() {
		return item.id == 0;
	}
	
	public void setItem(int id) {
		setItem(id == 0 ? null : new StickerItem(id));
	}
	
	public void setItem(StickerItem item) {
		// Only the same object returns early; a different StickerItem with an equal id still
		// reloads.
		if (this.item == item) {
			return;
		}
		if (item == null) {
			// null becomes an id-0 item rather than a null field, so isEmpty never has to handle
			// null.
			this.item = StickerItem.createEmpty();
			setImageResource(defaultImageResource);
		} else {
			// resetViewBeforeLoading(true) clears the old image first, and the new one then fades
			// in over 250 ms.
			DisplayImageOptions opt = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.delayBeforeLoading(0)
					.displayer(new FadeInBitmapDisplayer(250, true, true, false))
					.resetViewBeforeLoading(true)
					.build();
			this.item = item;
			ImageLoader.getInstance().displayImage(item.getLargeUrl(), this, opt);
		}
	}
}
