/*
 * Builds a horizontal strip of cover choices, each inflated from dialog_mix_setting_cover_item.
 * Two fixed entries for gallery and internet come first, then one CoverImageView per
 * MixPresetCover, loaded by its URL. Child index therefore equals cover index plus 2, an offset
 * that setSelectPositionByUrl relies on. Selection shows one child's focus_rect and hides the one
 * shown before.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.MixPresetCover;

import java.util.ArrayList;
import java.util.List;

public class CoverSelectListView extends LinearLayout {

    private OnItemClickListener onItemClickListener;
    private List<MixPresetCover> mixCovers = new ArrayList<MixPresetCover>(0);
    /**
     * -1 means nothing is selected; getChildAt returns null for an out-of-range index, so no child
     * is touched.
     */
    private int selPos = -1;
    private Context context;

    public CoverSelectListView(Context context) {
        this(context, null);
    }

    public CoverSelectListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverSelectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setOrientation(HORIZONTAL);
    }

    /**
     * Appends size + 2 children and shows focus_rect on the child whose index equals the current
     * selPos.
     */
    public void setMixCovers(List<MixPresetCover> mixCovers) {
        this.mixCovers = mixCovers;

        for (int i = 0; i < this.mixCovers.size() + 2; i++) {
            View v = LayoutInflater.from(context).inflate(R.layout.dialog_mix_setting_cover_item, null);
            CoverImageView coverView = (CoverImageView) v.findViewById(R.id.cover);
            if (i == 0) {
                coverView.setBackgroundResource(R.drawable.rounded_corner_gallery);
                coverView.setContentDescription("Cover image from gallery");
            } else if (i == 1) {
                coverView.setBackgroundResource(R.drawable.rounded_corner_search);
                coverView.setContentDescription("Cover image from internet");
            } else {
                coverView.setScaleToFit(true);
                // Index i - 2 maps the child back to its cover, skipping the two fixed entries.
                coverView.setCoverByUrl(CoverSelectListView.this.mixCovers.get(i - 2).coverUrl);
            }
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            View focusRect = v.findViewById(R.id.focus_rect);
            if (i == selPos) {
                focusRect.setVisibility(View.VISIBLE);
            } else {
                focusRect.setVisibility(View.GONE);
            }
            this.addView(v);
        }
    }

    /**
     * Hides the previous focus rectangle, then shows the new one; an out-of-range index gives null
     * and is skipped.
     */
    public void setSelectPosition(int selPos) {
        View prevChild = getChildAt(this.selPos);
        if (prevChild != null) {
            prevChild.findViewById(R.id.focus_rect).setVisibility(View.GONE);
        }
        this.selPos = selPos;
        View child = getChildAt(this.selPos);
        if (child != null) {
            child.findViewById(R.id.focus_rect).setVisibility(View.VISIBLE);
        }
        this.requestLayout();
    }

    /**
     * Selects the first cover whose URL matches, adding the two-entry offset; no match leaves the
     * selection unchanged. Each entry's coverUrl must be non-null, because equals is called on it.
     */
    public void setSelectPositionByUrl(String coverUrl) {
        for (int i = 0; i < mixCovers.size(); i++) {
            if (mixCovers.get(i).coverUrl.equals(coverUrl)) {
                setSelectPosition(i + 2);
                break;
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
    }
}
