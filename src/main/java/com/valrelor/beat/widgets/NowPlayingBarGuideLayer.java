/*
 * A FrameLayout that inflates the now-playing bar guide layout into itself and sets its guide text
 * from step. Step 1 shows the heart-charge guide string, and any other step shows the beatcrew
 * string.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

public class NowPlayingBarGuideLayer extends FrameLayout {
    private TextView guideText;

    public NowPlayingBarGuideLayer(Context context, int step) {
        super(context);
        init(context, step);
    }

    public NowPlayingBarGuideLayer(Context context, AttributeSet attrs, int step) {
        super(context, attrs);
        init(context, step);
    }

    private void init(Context context, int step) {
        // Inflation must come first, because the TextView only exists once the layout is attached
        // to this view.
        inflate(context, R.layout.layout_now_playing_bar_guide, this);
        guideText = (TextView) findViewById(R.id.txt_now_playing_bar_guide);
        boolean isHeartChargeGuide = step == 1;
        guideText.setText(isHeartChargeGuide ? R.string.now_playing_bar_guide_heart_charge : R.string.now_playing_bar_guide_beatcrew);
    }
}
