/*
 * Provides a time picker that shows hour, five-minute and AM/PM wheels and keeps the chosen time
 * in a shared Calendar. The constructor inflates the layout, configures the minute and AM/PM
 * wheels, and attaches listeners that write each wheel change straight into mCalendar. updateTime
 * then copies mCalendar back onto the wheels, switching the hour range between 0–23 and 1–12 by
 * is24Hour. The setters change mCalendar first and then call updateTime so the wheels match it.
 */
package com.ai.android.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.valrelor.beat.R;

import java.util.Calendar;

public class TimePicker extends FrameLayout {
	private Context mContext;

	public NumberPicker hourPicker;
	private NumberPicker minPicker;
	public NumberPicker meridiem;

	public Calendar mCalendar;
	public boolean is24Hour;

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mCalendar = Calendar.getInstance();

		final int layoutResourceId;
		// Layout and hour format come from XML attributes; without a styled-attribute array the
		// default layout and 24-hour mode are used.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimePicker);
		if (a != null) {
			layoutResourceId = a.getResourceId(R.styleable.TimePicker_time_internalLayout, R.layout.time_picker);
			is24Hour = a.getBoolean(R.styleable.TimePicker_time_format, true);
			a.recycle();
		} else {
			layoutResourceId = R.layout.time_picker;
			is24Hour = true;
		}

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(layoutResourceId, this, true);

		hourPicker = (NumberPicker) findViewById(R.id.time_hours);
		minPicker = (NumberPicker) findViewById(R.id.time_minutes);
		meridiem = (NumberPicker) findViewById(R.id.meridiem);

		// Wheel index i stands for minute i*5, so the twelve entries cover 00 through 55.
		final String[] minArray = new String[] { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };

		// 분
		minPicker.setMinValue(0);
		minPicker.setMaxValue(11);
		minPicker.setDisplayedValues(minArray);

		// 오전/오후
		meridiem.setMinValue(0);
		meridiem.setMaxValue(1);
		meridiem.setDisplayedValues(new String[] {
			getResources().getString(R.string.alarm_notif_am),
			getResources().getString(R.string.alarm_notif_pm)
				}
		);

		minPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(int newVal) {
				mCalendar.set(Calendar.MINUTE, Integer.parseInt(minArray[newVal]));
			}
		});

		// Example in 12-hour mode: picking 12 sets HOUR to 0, which with AM_PM at PM gives 12:xx
		// noon.
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(int newVal) {
				// The 24-hour wheel gives the hour of day; on the 12-hour wheel 12 is hour 0 of its half-day.
				mCalendar.set(is24Hour ? Calendar.HOUR_OF_DAY : Calendar.HOUR, is24Hour ? newVal : newVal % 12);
			}
		});

		meridiem.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(int newVal) {
				// Index 0 is the AM label and index 1 the PM label, matching the order of the
				// displayed values above.
				mCalendar.set(Calendar.AM_PM, newVal == 0 ? Calendar.AM : Calendar.PM);
			}
		});
		// Runs last because it needs the hour, minute and meridiem wheels already found in the
		// inflated layout.
		updateTime();
	}

	public TimePicker(Context context) {
		this(context, null);
	}

	/**
	 * Rebuilds the hour range each call, so a format change takes effect the next time a setter
	 * runs.
	 */
	private void updateTime() {
		if (is24Hour) {
			hourPicker.setMinValue(0);
			hourPicker.setMaxValue(23);
			hourPicker.setValue(mCalendar.get(Calendar.HOUR_OF_DAY));
			meridiem.setVisibility(View.GONE);
		} else {
			hourPicker.setMinValue(1);
			hourPicker.setMaxValue(12);
			// Calendar.HOUR is 0 for both midnight and noon, and the 1–12 wheel shows that as 12.
			hourPicker.setValue(mCalendar.get(Calendar.HOUR) == 0 ? 12 : mCalendar.get(Calendar.HOUR));
			meridiem.setValue(mCalendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 1);
			meridiem.setVisibility(View.VISIBLE);
		}
		// Rounds down to a five-minute slot, e.g. minute 37 gives index 7, shown as "35".
		minPicker.setValue(mCalendar != null ? mCalendar.get(Calendar.MINUTE) / 5 : 0);
	}

	/**
	 * Only stores the flag; the wheels are not reconfigured until setHourOfDay, setMinute or
	 * setCalendar calls updateTime.
	 */
	public void setIs24Hour(boolean is24Hour) {
		this.is24Hour = is24Hour;
	}

	public void setHourOfDay(int hour) {
		mCalendar.set(Calendar.HOUR_OF_DAY, hour);
		updateTime();
	}

	/**
	 * The calendar keeps the exact minute while the wheel shows its five-minute slot, so 37 stays
	 * 37 in mCalendar.
	 */
	public void setMinute(int minute) {
		mCalendar.set(Calendar.MINUTE, minute);
		updateTime();
	}

	/**
	 * Copies only hour of day and minute; the other fields of mCalendar are left unchanged.
	 */
	public void setCalendar(Calendar calendar) {
		mCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
		mCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
		updateTime();
	}

}
