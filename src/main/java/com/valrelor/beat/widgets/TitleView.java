/*
 * A title bar widget that reads its colors and a layout type from XML attributes, inflates its
 * layout into itself, and offers setters for the title text, icon, drawer button image and divider
 * color. Clicks on the drawer button go to each Event observer held in observers. The constructor
 * must inflate the layout and look up the child views before the color setters run, because those
 * setters write straight to the children. Tab selection works over tabList by index.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;

import com.valrelor.beat.R;
import com.valrelor.beat.commons.Observers;

import java.util.ArrayList;
import java.util.List;

public class TitleView extends FrameLayout {

    // events which TitleView and its children(e.g. drawerButton) can trigger
    public interface Event {
        public void onDrawerButtonClicked();
    }

    /**
     * Public holder; the drawer click handler reads its observers collection directly and copies
     * it before notifying.
     */
    public Observers<Event> observers = new Observers<Event>();

    // attrs
    private String type;
    private int bgColor;
    private int txtColor;
    private int dividerColor;

    // default view
    private ImageView titleIcon;
    public ImageView drawerButton;
    private TextView titleText;
    private View titleDivider;

    //text tab view
    private List<TextTab> tabList = new ArrayList<TextTab>();

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values come from the XML attrs first, then from the theme attribute passed as defStyle;
        // any color left unset falls back to the app color resources below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleView, defStyle, 0);
        {
            // Type has no default; when it is missing the text title views are not wired up.
            type = a.getString(R.styleable.TitleView_tv_type);
            bgColor = a.getColor(R.styleable.TitleView_tv_bgColor, getResources().getColor(R.color.white));
            txtColor = a.getColor(R.styleable.TitleView_tv_txtColor, getResources().getColor(R.color.beat_title_gray));
            dividerColor = a.getColor(
                R.styleable.TitleView_tv_dividerColor,
                getResources().getColor(R.color.beat_title_divider_white)
            );
        }
        // Recycle only after every value has been read, because the array must not be used
        // afterwards.
        a.recycle();

        // Inflating with attachToRoot true makes this FrameLayout the parent, so the findViewById
        // calls below can find the children; they must stay after this line.
        LayoutInflater.from(getContext()).inflate(R.layout.widget_title_view, this, true);

        drawerButton = (ImageView) findViewById(R.id.title_bar_menu);
        drawerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Observers<Event> observers = TitleView.this.observers;
                // Wraps the callback so that each observer in the loop below receives
                // onDrawerButtonClicked.
                Observers.Notification<Event> notification = new Observers.Notification<Event>() {
                    @Override
                    public void notify(Event t) {
                        t.onDrawerButtonClicked();
                    }
                };
                // notify a snapshot so observers may change the list while being notified
                List<Event> list = new ArrayList<Event>(observers.observers.size());
                for (Event o : observers.observers) {
                    list.add(o);
                }
                for (Event o : list) {
                    notification.notify(o);
                }
            }
        });

        // Only the exact string "text" selects the text title; null or any other value takes the
        // else branch.
        if ("text".equals(type)) {
            titleIcon = (ImageView) findViewById(R.id.title_icon);

            View ownerIcon = findViewById(R.id.action_bar_owner_picture);

            titleText = (TextView) findViewById(R.id.title_text);
            setTitleTextColor(txtColor);

        } else {
            View textTabBar = findViewById(R.id.text_tab_container);
        }
        // The divider is looked up for both layout types and must be found before setDividerColor
        // runs below.
        titleDivider = findViewById(R.id.title_divider);

        setBackgroundColor(bgColor);
        setDividerColor(dividerColor);
    }

    /**
     * The parameter is a color int, applied as the divider view's background color.
     */
    public void setDividerColor(int idx) {
        titleDivider.setBackgroundColor(idx);
    }

    public void setTitleTextColor(int idx) {
        titleText.setTextColor(idx);
    }

    /**
     * Each setTitleText overload also forces the text view to VISIBLE after setting the text.
     */
    public void setTitleText(String title) {
        titleText.setText(title);
        titleText.setVisibility(VISIBLE);
    }

    public void setTitleText(CharSequence title) {
        titleText.setText(title);
        titleText.setVisibility(VISIBLE);
    }

    /**
     * Resolves the string resource through the context before setting it.
     */
    public void setTitleText(int resId) {
        titleText.setText(getContext().getString(resId));
        titleText.setVisibility(VISIBLE);
    }

    /**
     * Each setTitleIcon overload likewise makes the icon VISIBLE after setting its image.
     */
    public void setTitleIcon(Bitmap bm) {
        titleIcon.setImageBitmap(bm);
        titleIcon.setVisibility(VISIBLE);
    }

    public void setTitleIcon(Drawable drawable) {
        titleIcon.setImageDrawable(drawable);
        titleIcon.setVisibility(VISIBLE);
    }

    public void setTitleIcon(int resId) {
        titleIcon.setImageResource(resId);
        titleIcon.setVisibility(VISIBLE);
    }

    /**
     * Only the image changes; the click listener stays the same, so observers still receive
     * onDrawerButtonClicked.
     */
    public void setDrawerButtonBack() {
        setDrawerButtonImage(R.drawable.btn_actionbar_back);
    }

    public void setDrawerButtonImage(Bitmap bm) {
        drawerButton.setImageBitmap(bm);
    }

    public void setDrawerButtonImage(Drawable drawable) {
        drawerButton.setImageDrawable(drawable);
    }

    public void setDrawerButtonImage(int resId) {
        drawerButton.setImageResource(resId);
    }

    public void setOnTabClickListener(final Continuation<Integer, Void> continuation) {
    }

    private TextTab getTextTab(int idx){
        return tabList.get(idx);
    }

    /**
     * Selects the tab at idx and unselects all the others; for example, with three tabs and idx 1,
     * tabs 0 and 2 are unselected and tab 1 is selected. An idx outside 0..size-1 leaves every tab
     * unselected.
     */
    public void setCurrentTab(int idx) {
        for (int i = 0; i < tabList.size(); i++) {
            if (idx == i) {
                getTextTab(i).setSelected();
            } else {
                getTextTab(i).setUnselected();
            }
        }
    }
}
