/*
 * LinearLayoutManager that asks RecyclerView to lay out extra space beyond the viewport, so items
 * are prepared before they scroll in.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class PreCachingLayoutManager extends LinearLayoutManager {

    public PreCachingLayoutManager(Context context) {
        super(context);
    }

    private int extraLayoutSpace = -1;

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        // extraLayoutSpace stays -1, so 600 is returned.
        return extraLayoutSpace > 0 ? extraLayoutSpace : 600;
    }
}
