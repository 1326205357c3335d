/*
 * A GridView subclass whose one- and two-argument constructors pass null attributes and a default
 * style of 0 to the three-argument one.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class FillableGridView extends GridView {

    public FillableGridView(Context context) {
        this(context, null, 0);
    }

    public FillableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
