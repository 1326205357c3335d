/*
 * Shows the alarm guide balloon text from an HTML string resource, which can be moved down with
 * setGuideTopMargin. Building the layer also sets the shared AlarmHelper.isAlarmVisibleTime flag
 * from the current hour.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.AlarmHelper;

import java.util.Calendar;

public class AlarmGuideLayer extends FrameLayout {
	
	private TextView guideText;
	
	public AlarmGuideLayer(Context context) {
		super(context);
		init(context);
	}
	public AlarmGuideLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public AlarmGuideLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.layout_beat_alarm_guide, this);
		guideText = (TextView) findViewById(R.id.txt_alarm_guide);
		guideText.setText(Html.fromHtml(getResources().getString(R.string.radio_alarm_balloon)));
        Calendar cal = Calendar.getInstance();
        // The flag is true from 20:00 to 01:59 by the device's default calendar: hour 23 or 1
        // gives true, and hour 2 or 19 gives false. It is recomputed each time a layer is built.
        AlarmHelper.isAlarmVisibleTime = cal.get(Calendar.HOUR_OF_DAY) >= 20 || cal.get(Calendar.HOUR_OF_DAY) < 2;

    }
	
	public void setGuideTopMargin(int marginTop) {
		// The cast needs the text's parent to give it FrameLayout params; setLayoutParams is
		// called again so the new margin is applied.
		FrameLayout.LayoutParams p = (LayoutParams) guideText.getLayoutParams();
		p.topMargin = marginTop;
		guideText.setLayoutParams(p);
	}

}
