/*
 * Presents a paged grid of stickers: a ViewPager whose pages each hold up to eight sticker images
 * in a 4 x 2 grid, with a dot indicator strip below it. StickerCollection supplies the item list,
 * StickerCollectionAdapter cuts it into pages and builds each page view on first use, and
 * StickerPageView lays out StickerItemView children that show a delayed pressed highlight. The
 * listener given to setOnClickListener is kept by the adapter and attached to the item views as
 * each page is built. Each StickerItem derives its image URL from its id and the screen density.
 */
package com.valrelor.beat.widgets;


import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class StickerSelectionView extends LinearLayout {
	private final ViewPager viewPager;
	private final CirclePageIndicator indicator;
	private StickerCollectionAdapter adapter;

	public StickerSelectionView(Context context) {
		this(context, null, 0);
	}
	
	public StickerSelectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerSelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
		
		
		// The adapter must exist before the pager is set up, because setAdapter and the overridden
		// setOnClickListener both rely on it.
		adapter = new StickerCollectionAdapter(StickerCollection.createTest());
		viewPager = new ViewPager(context);
		viewPager.setAdapter(adapter);

		FrameLayout topView = new FrameLayout(context);
		indicator = new CirclePageIndicator(context);
		indicator.setViewPager(viewPager);
		indicator.setCentered(true);
		indicator.setFillColor(getResources().getColor(R.color.beat_orange));
		indicator.setPageColor(getResources().getColor(R.color.beat_gray_sticker_page));
		indicator.setStrokeWidth(0);
		indicator.setRadius(ScreenUtil.toPx(4));
		indicator.setPadding(ScreenUtil.toPx(4), 0, ScreenUtil.toPx(4), 0);
		topView.addView(indicator, LayoutHelper.createFrameWrap(Gravity.CENTER));
		
		LinearLayout.LayoutParams topParam = LayoutHelper.createLinear(false, true, 0f);
		topParam.height = ScreenUtil.toPx(40);
		
		// The pager gets weight 1 so it fills the height left over by the indicator strip, which
		// has a fixed height and is added after it, below the pages.
		addView(viewPager, LayoutHelper.createLinear(false, true, 1f));
		addView(topView, topParam);
		
		
		setBackgroundColor(getResources().getColor(R.color.beat_gray_tenth));
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Stored on the adapter rather than on this view; it is copied onto item views only when a
		// page is first built, so a listener set after a page exists does not reach that page's
		// items.
		adapter.listener = listener;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == View.GONE) {
			// Hiding the view returns the pager to its first page, so it reopens there.
			viewPager.setCurrentItem(0);
		}
	}
	
	final static class StickerCollection {
		List<StickerItem> items = new ArrayList<StickerItem>();
		
		private StickerCollection(String PackName) {
		}
		
		public static StickerCollection createTest() {
			StickerCollection r = new StickerCollection("LocalSingle");
			// Each pass adds id i+16 and then id i, giving the order 17, 1, 18, 2, ... 32, 16; the
			// two later loops append 33 to 40, for 40 items in all.
			for (int i = 1; i <= 16; i++) {
				r.items.add(new StickerItem(i+16));
				r.items.add(new StickerItem(i+0));
			}
			for (int i = 33; i <= 38; i++) {
				r.items.add(new StickerItem(i));
			}
			for (int i = 39; i <= 40; i++) {
				r.items.add(new StickerItem(i));
			}
			return r;
		}
	}
	
	final static class StickerCollectionAdapter extends PagerAdapter {
		private final StickerCollection collection;
		private List<StickerPageView> views = new ArrayList<StickerPageView>();
		OnClickListener listener;
		
		public StickerCollectionAdapter(StickerCollection collection) {
			super();
			this.collection = collection;
			
			// create empty instances
			int parts = collection.items.size() / StickerPageView.COLUMN_PER_PAGE;
			// Ceiling division: 40 items at 8 per page give 5 pages, while 41 would give 6, the
			// last holding a single item.
			if (collection.items.size() % StickerPageView.COLUMN_PER_PAGE != 0) parts++;
			
			for (int i = 0; i < parts; i++) {
				// Null slots stand for pages not built yet; getCount reports the number of slots.
				views.add(null);
			}
		}
		
		@Override
		public int getCount() {
			return views.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			StickerPageView view = views.get(position);

			// Each page view is built once and cached in its slot; later calls for the same
			// position reuse it.
			if (view == null) {
				// The sublist runs from position*8 up to the lesser of the list size and the next
				// page start, so page 4 of 40 items covers indexes 32 to 39.
				view = new StickerPageView(container.getContext(), collection.items.subList(position * StickerPageView.COLUMN_PER_PAGE, Math.min(collection.items.size(), StickerPageView.COLUMN_PER_PAGE + position * StickerPageView.COLUMN_PER_PAGE)));
				OnClickListener listener = this.listener;
				for (int i = 0; i < view.getChildCount(); i++) {
					((StickerItemView)view.getChildAt(i)).setOnClickListener(listener);
				}
				view.setPadding(ScreenUtil.toPx(8), ScreenUtil.toPx(14), ScreenUtil.toPx(8), ScreenUtil.toPx(5));
				views.set(position, view);
			}

			// Images are requested every time a page is instantiated because destroyItem clears
			// them; children match items by index since the page added one view per item in order.
			int i = 0;
			for (StickerItem item : view.items) {
				ImageView imageView = (ImageView) view.getChildAt(i++);
				ImageLoader.getInstance().displayImage(item.getLargeUrl(), imageView, view.opt);
			}
			container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup view, int position, Object obj) {
			// The page stays cached in its slot; only its images are dropped, by setting resource
			// 0, before it leaves the container.
			StickerPageView panel = views.get(position);
			for (int i = 0; i < panel.getChildCount(); i++) {
				((ImageView)panel.getChildAt(i)).setImageResource(0);
			}
			view.removeView(panel);
		}
	}
	
	final static class StickerPageView extends ViewGroup {
		static final int COLUMN_PER_PAGE = 8;
		final DisplayImageOptions opt;
		final List<StickerItem> items;
		
		public StickerPageView(Context context, List<StickerItem> items) {
			super(context);
			// Images are cached in memory and on disc, and resetViewBeforeLoading(false) keeps
			// whatever a child already shows while a new load runs.
			this.opt = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.delayBeforeLoading(0)
					.resetViewBeforeLoading(false)
					.build();
            this.items = items;
            
            // One Handler per page, shared by all its item views for their highlight callbacks; it
            // is bound to the looper of the thread that builds the page.
            Handler handler = new Handler();
			for (int i = 0; i < items.size(); i++) {
				StickerItemView imageView = new StickerItemView(context, handler);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setItem(items.get(i));
				addView(imageView);
			}
		}

		// 4 x 2 grid
		@Override
		protected final void onLayout(boolean changed, int l, int t, int r, int b) {
			// Children are placed only when the bounds change; each cell is a quarter of the inner
			// width and half the inner height, so an inner area of 400 by 200 gives 100 by 100
			// cells.
			if (changed) {
				int width = this.getWidth(), height = this.getHeight();
				int leftMargin = this.getPaddingLeft(), topMargin = this.getPaddingTop();
				int tidx = 0;
				
				int sw = (width  - getPaddingLeft() - getPaddingRight()) / 4;
				int sh = (height - getPaddingTop()  - getPaddingBottom()) / 2;
				for (int i = 0; i < this.getChildCount(); i++, tidx++) {
					// tidx is never reset, so the wrap to the second row happens once, at the
					// fifth child, which fits the eight children a page can hold.
					if (tidx == 4) {
						leftMargin = getPaddingLeft();
						topMargin += sh;
					}
					View v = this.getChildAt(i);
					v.layout(leftMargin, topMargin, leftMargin + sw, topMargin + sh);
					leftMargin += sw;
				}
			}
		}
	}

	public static class StickerItemView extends ImageView implements Runnable {
		public StickerItem item;
		private final Handler mHandler;
		
		public StickerItemView(Context context, Handler handler) {
			super(context);
			this.mHandler = handler;
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent e) {
					switch (e.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// If UP or CANCEL arrives within 75 ms, as when the pager takes over the
						// gesture for a swipe, the pending highlight is removed before it ever
						// shows.
						mHandler.postDelayed(StickerItemView.this, 75);
						break;
					case MotionEvent.ACTION_MOVE:
						// Moving outside the view's bounds drops the highlight and any pending
						// one.
						if (e.getX() < 0 || e.getX() > getWidth() || e.getY() < 0 || e.getY() > getHeight()) {
							setBackgroundColor(Color.TRANSPARENT);
							mHandler.removeCallbacks(StickerItemView.this);
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						setBackgroundColor(Color.TRANSPARENT);
						mHandler.removeCallbacks(StickerItemView.this);
						break;
					}
					// Returning false lets the ImageView's normal touch handling still run, so the
					// click listener set on it still fires.
					return false;
				}
			});
		}
		
		public void setItem(StickerItem item) {
			this.item = item;
		}
		
		// pressed highlight
		@Override
		public void run() {
			setBackgroundColor(0x40333333);
		}
	}

	public final static class StickerItem {
		public final int id;
		
		public StickerItem(int id) {
			this.id = id;
		}
		
		public final String getLargeUrl() {
			final String host = "http://stickers-cdn.example/stickers";
			float density = ScreenUtil.density();
			// Three size buckets by density: 2.5 and above gives 256, 1.5 up to 2.5 gives 170,
			// anything lower gives 140.
			int size = density >= 2.5f ? 256 : (density >= 1.5f && density < 2.5f ? 170 : 140);
			// The id is zero-padded to six digits, so id 17 at density 2.0 gives
			// host/170/000017.png.
			return String.format("%s/%d/%06d.png", host, size, id);
			
		}
		
		@Override
		public final String toString() {
			return "StickerItem{id=" + id + "}";
		}
		
		/**
		 * Id 0 marks "no sticker"; StickerTriggerView.isEmpty and StickerView.setStickerId both
		 * test for it.
		 */
		public static StickerItem createEmpty() {
			return new StickerItem(0);
		}
	}
}
