/*
 * Builds a section header row from XML attributes. The constructor copies the styling into fields,
 * inflates the header layout into itself and hides the count and see-all views unless they are
 * enabled. It then pushes the stored values through the public setters, so XML and code share one
 * styling path. The see-all text is the only clickable part, and it forwards taps to a single
 * optional listener.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public class BeatSectionHeader extends LinearLayout {
    private final int titleTextColor;
    private OnSeeMoreClickListener listener;
    private ImageView headerDrawable;
    private TextView txtTitle;
    private TextView txtCount;
    private TextView txtSeeAll;
    private Drawable drawable;
    private Drawable actionDrawable;
    private String title;
    private int count;

    private int titleTextSize;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int actionTextColor;
    private boolean titleTextBold;
    private LinearLayout headerWrapper;
    /**
     * Both flags default to hidden, and the constructor replaces them with the XML values.
     */
    private boolean showCount = false;
    private boolean seeAll = false;

    public BeatSectionHeader(Context context) {
        this(context, null);
    }

    public BeatSectionHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatSectionHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BeatSectionHeader);
        drawable = a.getDrawable(R.styleable.BeatSectionHeader_bsh_drawable);
        showCount = a.getBoolean(R.styleable.BeatSectionHeader_bsh_showCount, false);
        seeAll = a.getBoolean(R.styleable.BeatSectionHeader_bsh_seeAll, false);

        title = a.getString(R.styleable.BeatSectionHeader_bsh_title);
        // Attribute dimensions arrive in pixels, so the fallback title size and paddings are
        // computed through ScreenUtil.toPx to keep every value in the same unit.
        titleTextSize = a.getDimensionPixelSize(R.styleable.BeatSectionHeader_bsh_titleTextSize, ScreenUtil.toPx(14.0f));
        titleTextColor = a.getColor(R.styleable.BeatSectionHeader_bsh_titleTextColor, getResources().getColor(R.color.beat_black));
        titleTextBold = a.getBoolean(R.styleable.BeatSectionHeader_bsh_titleTextBold, true);

        actionDrawable = a.getDrawable(R.styleable.BeatSectionHeader_bsh_actionDrawable);
        actionTextColor = a.getColor(R.styleable.BeatSectionHeader_bsh_actionTextColor, getResources().getColor(R.color.beat_blue_second));

        paddingLeft = a.getDimensionPixelSize(R.styleable.BeatSectionHeader_bsh_paddingLeft, ScreenUtil.toPx(15.0f));
        paddingTop = a.getDimensionPixelSize(R.styleable.BeatSectionHeader_bsh_paddingTop, ScreenUtil.toPx(13.0f));
        paddingRight = a.getDimensionPixelOffset(R.styleable.BeatSectionHeader_bsh_paddingRight, 0);
        paddingBottom = a.getDimensionPixelSize(R.styleable.BeatSectionHeader_bsh_paddingBottom, ScreenUtil.toPx(13.0f));
        // The TypedArray is recycled only after every attribute has been copied out, so no read
        // from a may follow this line.
        a.recycle();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true the returned view is this header itself, so the lookups below
        // search its newly added children.
        View view = inflater.inflate(R.layout.widget_beat_section_header, this, true);

        headerWrapper = (LinearLayout) view.findViewById(R.id.header_wrapper);
        headerDrawable = (ImageView) view.findViewById(R.id.header_drawable);
        txtTitle = (TextView) view.findViewById(R.id.list_header_title);
        txtCount = (TextView) view.findViewById(R.id.items_count);
        txtSeeAll = (TextView) view.findViewById(R.id.see_all_contents_txt);

        // The image view is only ever made visible here; with no drawable attribute it keeps
        // whatever visibility the layout gives it.
        if (drawable != null) {
            headerDrawable.setVisibility(VISIBLE);
            headerDrawable.setImageDrawable(drawable);
        }
        if (!showCount) {
            txtCount.setVisibility(GONE);
        }

        if (!seeAll) {
            txtSeeAll.setVisibility(GONE);
        }

        setTitle(title);
        // The pixel size is converted back through ScreenUtil.toDp because setTitleSize applies
        // its argument in density-independent units.
        setTitleSize(ScreenUtil.toDp(titleTextSize));
        setTitleTextColor(titleTextColor);
        setTitleTextBold(titleTextBold);
        setTitlePadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        setActionTextColor(actionTextColor);
        // This runs after the see-all visibility is set above, so the action drawable is attached
        // only when bsh_seeAll was true.
        setActionDrawable(actionDrawable);

        txtSeeAll.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set or replaced after
                // construction, and a tap before any listener is set does nothing.
                if (listener != null) {
                    listener.onSeeMoreClick();
                }
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
        txtTitle.setText(this.title);
    }

    public void setCount(int count) {
        this.count = count;
        // Concatenating with an empty string turns the int into its decimal text, so 12 becomes
        // "12". Visibility is not changed, so the count shows only when showCount was enabled.
        txtCount.setText(this.count + "");
    }

    public void setSeeAllText(String text) {
        txtSeeAll.setText(text);
    }

    public void setSeeAll(boolean seeAll) {
        this.seeAll = seeAll;
        // This only toggles visibility; an action drawable that was skipped earlier because the
        // view was hidden is not applied here.
        txtSeeAll.setVisibility(this.seeAll ? VISIBLE : GONE);
    }

    public void setTitleSize(float sp) {
        // The value is applied in dip units, so 14 gives 14dp text that ignores the user's font
        // scale.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    }

    public void setTitlePadding(int left, int top, int right, int bottom) {
        // The padding goes on the inner wrapper, not on this layout, so the header's own padding
        // stays separate.
        headerWrapper.setPadding(left, top, right, bottom);
    }

    public void setTitlePadding(int dp) {
        // Sets only the left padding and resets top, right and bottom to 0.
        setTitlePadding(dp, 0, 0, 0);
    }

    public void setOnSeeMoreClickListener(OnSeeMoreClickListener listener) {
        this.listener = listener;
    }

    public void setTitleTextColor(int color) {
        txtTitle.setTextColor(color);
    }

    public void setTitleTextBold(boolean setBold) {
        // The typeface is derived from the current one, so the font family is kept and only the
        // style switches between bold and normal.
        txtTitle.setTypeface(Typeface.create(txtTitle.getTypeface(), setBold ? Typeface.BOLD : Typeface.NORMAL));
    }

    public void setActionTextColor(int color) {
        txtSeeAll.setTextColor(color);
    }

    public void setActionDrawable(Drawable actionDrawable) {
        // Does nothing while the see-all text is not visible or the drawable is null, so it must
        // be called after setSeeAll(true) to take effect.
        if (txtSeeAll.getVisibility() != VISIBLE || actionDrawable == null) {
            return;
        }
        // The drawable goes on the right side, after the text, at its intrinsic size.
        txtSeeAll.setCompoundDrawablesWithIntrinsicBounds(null, null, actionDrawable, null);
    }

    public interface OnSeeMoreClickListener {
        void onSeeMoreClick();
    }
}
