/*
 * A grid view that measures itself at the full height of its content so it shows all rows without
 * scrolling. onMeasure writes the measured height into its layout params, and a one-shot layout
 * listener asks for one more layout after the first pass.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;

public class NonScrollableGridView extends GridView {
  public NonScrollableGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    final GridView gridView = this;
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        gridView.requestLayout();
        // Removing the listener inside its callback limits the extra layout request to a single
        // pass.
        gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Measure with the largest possible height so every row is laid out without scrolling
    int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
    ViewGroup.LayoutParams params = getLayoutParams();
    params.height = getMeasuredHeight();
  }
}
