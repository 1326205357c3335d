package com.valrelor.beat.widgets;


import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.valrelor.beat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows every row of a ListAdapter at once in a vertical LinearLayout, separated by dividers.
 */
public class StaticListView extends LinearLayout {
	private ListAdapter adapter;
	private int dividerColor;
	private int dividerHeight;
	private boolean footerDividerEnabled = false;
	/**
	 * Holds only row views, never dividers, so index i is adapter position i. onChanged relies on
	 * this to find the row to reuse.
	 */
	private List<View> views = new ArrayList<View>();

	public StaticListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StaticListView, defStyle, 0);
		// The divider defaults to the colour #e8e8e8 and a height of 1 px when the attributes are
		// absent.
		dividerColor = typedArray.getColor(R.styleable.StaticListView_slv_dividerColor, Color.parseColor("#e8e8e8"));
		dividerHeight = typedArray.getDimensionPixelSize(R.styleable.StaticListView_slv_dividerHeight, 1);
		footerDividerEnabled = typedArray.getBoolean(R.styleable.StaticListView_slv_footerDividerEnabled, false);
		typedArray.recycle();

		setOrientation(LinearLayout.VERTICAL);
	}
	
	public StaticListView(Context context) {
		this(context, null, 0);
	}

	public StaticListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Rebuilds every row at once, with a fresh view per position. A null adapter leaves the layout
	 * empty and registers no observer.
	 */
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		removeAllViews();

		if (adapter != null) {
			views.clear();
			final int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				View v = adapter.getView(i, null, this);
				addRow(i, count, v);
			}
		}

		if (adapter == null) {
			return;
		}
		
		// On each change, rows already attached are passed back to getView for reuse. Positions
		// beyond the current rows are appended. No row is removed here.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (StaticListView.this.adapter != null) {
					int count = StaticListView.this.adapter.getCount();
					boolean firstTime = true, hasInit = false;
					for (int i = 0; i < count; i++) {
						View v = null;
						if (i < views.size()) {
							hasInit = true;
							v = views.get(i);
						}
						View newView = StaticListView.this.adapter.getView(i, v, StaticListView.this);
						if (v != null) { // row already attached
							newView.invalidate();
						} else {
							// separate the previously last row from the newly appended ones
							if (firstTime && hasInit) {
								// Added once, before the first appended row, because the old last
								// row got no trailing divider when footer dividers are off.
								addDivider();
								firstTime = false;
							}
							addRow(i, count, newView);
						}
					}
				}
			};
		});
	}

	private void addRow(final int i, final int count, View v) {
		LinearLayout.LayoutParams params = LayoutHelper.createLinear(false, true, 0f);
		addView(v, params);
		
		// Checked only while the row is added. Calling setItemClickable later does not change rows
		// already built. The listener field is read at click time, so it may be set later.
		if (itemClickable) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onItemClick(i);
					}
				}
			});
		}
		
		views.add(v);
		// A divider follows every row except the last unless footer dividers are on. For example,
		// with 3 rows there are dividers after rows 0 and 1 only.
		boolean addDivider = footerDividerEnabled ? true : i < count - 1;
		if (addDivider) {
			addDivider();
		}
		
	}

	private void addDivider() {
		View divptr = new View(getContext());
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
		divptr.setLayoutParams(param);
		divptr.setBackgroundColor(dividerColor);
		addView(divptr);
	}

	public void setLongDividerEnabled(boolean longDividerEnabled) {
	}

	/**
	 * Divider settings apply only to dividers created after the call.
	 */
	public void setFooterDividerEnabled(boolean footerDividerEnabled) {
		this.footerDividerEnabled = footerDividerEnabled;
	}
	
	public void setDividerColor(String hexa) {
		dividerColor = Color.parseColor(hexa);
	}
	
	public void setDividerColor(final int rid) {
		// Stored as a colour value as given. It is not looked up as a resource.
		dividerColor = rid;
	}
	
	/**
	 * Interface definition for a callback to be invoked when an item in this
	 * list has been clicked.
	 */
	public interface OnItemClickListener {
		/**
		 * Callback method to be invoked when an item in this list has
		 * been clicked.
		 * 
		 * @param position
		 *            The position of the view in the adapter.
		 */
		void onItemClick(int position);
	}
	
	private StaticListView.OnItemClickListener listener;
	private boolean itemClickable = false;

	/**
	 * Register a callback to be invoked when an item in this list has
	 * been clicked.
	 * 
	 * @param listener
	 *            The callback that will be invoked.
	 */
	public void setOnItemClickListener(StaticListView.OnItemClickListener listener) {
		this.listener = listener;
	}

	public void setItemClickable(boolean clickable) {
		this.itemClickable = clickable;
	}
}
