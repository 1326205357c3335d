package com.valrelor.beat.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with full-width header and footer rows. Each header or footer takes one whole row:
 * its first cell holds the view, drawn across the grid's width, the other cells stay empty.
 * Positions handed to item listeners count the headers' cells first.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<View> headers = new ArrayList<View>();
    private final List<View> footers = new ArrayList<View>();
    private ListAdapter innerAdapter;
    private WrapperAdapter wrapper;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View v) {
        headers.add(v);
        changed();
    }

    public void addFooterView(View v) {
        footers.add(v);
        changed();
    }

    public boolean removeHeaderView(View v) {
        boolean removed = headers.remove(v);
        changed();
        return removed;
    }

    public boolean removeFooterView(View v) {
        boolean removed = footers.remove(v);
        changed();
        return removed;
    }

    private void changed() {
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (innerAdapter != null && wrapper != null) {
            innerAdapter.unregisterDataSetObserver(wrapper.observer);
        }
        innerAdapter = adapter;
        wrapper = adapter == null ? null : new WrapperAdapter();
        if (adapter != null) {
            adapter.registerDataSetObserver(wrapper.observer);
        }
        super.setAdapter(wrapper);
    }

    @Override
    public ListAdapter getAdapter() {
        return innerAdapter;
    }

    @Override
    public Object getItemAtPosition(int position) {
        return wrapper == null || position < 0 ? null : wrapper.getItem(position);
    }

    @Override
    public long getItemIdAtPosition(int position) {
        return wrapper == null || position < 0 ? INVALID_ROW_ID : wrapper.getItemId(position);
    }

    private int columns() {
        int n = getNumColumns();
        return n > 0 ? n : 1;
    }

    private final class WrapperAdapter extends BaseAdapter {
        final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        private int innerCount() {
            return innerAdapter == null ? 0 : innerAdapter.getCount();
        }

        /** Inner items padded to fill their last row. */
        private int paddedInnerCount() {
            int n = innerCount();
            int c = columns();
            return footers.isEmpty() ? n : (n + c - 1) / c * c;
        }

        @Override
        public int getCount() {
            return headers.size() * columns() + paddedInnerCount() + footers.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            int inner = position - headers.size() * columns();
            return inner >= 0 && inner < innerCount() ? innerAdapter.getItem(inner) : null;
        }

        @Override
        public long getItemId(int position) {
            int inner = position - headers.size() * columns();
            return inner >= 0 && inner < innerCount() ? innerAdapter.getItemId(inner) : -1;
        }

        @Override
        public boolean isEnabled(int position) {
            int inner = position - headers.size() * columns();
            return inner >= 0 && inner < innerCount() && innerAdapter.isEnabled(inner);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return (innerAdapter == null ? 1 : innerAdapter.getViewTypeCount()) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int inner = position - headers.size() * columns();
            if (inner >= 0 && inner < innerCount()) {
                return innerAdapter.getItemViewType(inner);
            }
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int c = columns();
            int headerCells = headers.size() * c;
            if (position < headerCells) {
                return fixedCell(headers.get(position / c), position % c == 0, parent);
            }
            int inner = position - headerCells;
            if (inner < innerCount()) {
                return innerAdapter.getView(inner, convertView, parent);
            }
            if (inner < paddedInnerCount()) {
                return emptyCell(parent, null);
            }
            int footerCell = inner - paddedInnerCount();
            return fixedCell(footers.get(footerCell / c), footerCell % c == 0, parent);
        }

        private View fixedCell(View view, boolean holder, ViewGroup parent) {
            if (!holder) {
                return emptyCell(parent, view);
            }
            FullWidthLayout layout = new FullWidthLayout(parent.getContext());
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            layout.addView(view);
            return layout;
        }

        /** An invisible cell as high as the given row view. */
        private View emptyCell(ViewGroup parent, final View rowView) {
            View empty = new View(parent.getContext()) {
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int h = rowView == null ? 0 : rowView.getMeasuredHeight();
                    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
                }
            };
            empty.setVisibility(View.INVISIBLE);
            return empty;
        }
    }

    /** Lays its child out across the whole grid width. */
    private final class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }
}
