/*
 * Guide overlay that shows an HTML-styled hint about starring tracks and disappears on the first
 * touch. init inflates the layout and sizes the content box from the shared radio track tile size.
 * It also installs a touch listener that forwards each event to an optional external listener
 * before hiding the view.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ViewSizeHelper;

public class StarAndSkipGuideView extends RelativeLayout {

    private View contentsContainer;
    private TextView starYourFavTextView;

    public StarAndSkipGuideView(Context context) {
        super(context);
        init(context);
    }

    public StarAndSkipGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StarAndSkipGuideView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_star_and_skip_guide, this);

        contentsContainer = findViewById(R.id.view_star_and_skip_guide_content_container);
        starYourFavTextView = (TextView) findViewById(R.id.view_star_and_skip_guide_star_your_fav_text_view);
        starYourFavTextView.setText(Html.fromHtml(getResources().getString(R.string.star_your_favorite_track)));

        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs; the view goes GONE on the first event it sees, normally ACTION_DOWN.
        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (externalTouchListener != null) {
                    externalTouchListener.onTouch(view, motionEvent);
                }
                setVisibility(View.GONE);
                return false;
            }
        });

        int tileSize = ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE");
        // The cast requires the container's parent in the layout to be a LinearLayout. With a
        // 300px tile, the box becomes 321 by 309, as the int casts truncate 321.0 and 309.0.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentsContainer.getLayoutParams();
        params.width = (int) (tileSize * 1.07);
        params.height = (int) (tileSize * 1.03);
        contentsContainer.setLayoutParams(params);
    }

    private OnTouchListener externalTouchListener;

    public void setExternalTouchListener(OnTouchListener listener) {
        this.externalTouchListener = listener;
    }
}
