package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * ImprovedRecyclerView that carries whether its list is being (re)loaded.
 */
public class LoadingCheckableRecyclerView extends ImprovedRecyclerView {

    /** Set while the owner rebuilds the list, cleared when the adapter has been refreshed. */
    public boolean isLoadingInProgress;

    public LoadingCheckableRecyclerView(Context context) {
        super(context);
    }

    public LoadingCheckableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingCheckableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
