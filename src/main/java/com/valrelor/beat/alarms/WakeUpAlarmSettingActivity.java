/*
 * Drives the screen that creates or edits a wake-up alarm. onCreate takes an optional "alarm"
 * parcelable from the intent, or builds a new AlarmContent. It then fills the time picker and the
 * seven day checkboxes from it and loads radio channels into a horizontal list, from the cache or
 * from the service once a radio session id arrives. When the list comes to rest, its middle child
 * becomes selectedChannel. Save copies the picker time, the alarmDays bitmask and that channel
 * into alarmContent, stores it through AlarmHelper and finishes with RESULT_OK; the remove button
 * deletes the alarm instead.
 */
package com.valrelor.beat.alarms;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.ai.android.picker.TimePicker;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.ImprovedRecyclerView;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class WakeUpAlarmSettingActivity extends BeatActivity {
    ImprovedRecyclerView channelRecyclerView;
    AlarmRadioChannelRecyclerAdapter adapter;
    AlarmContent alarmContent;
    /**
     * Channel to show first: the edited alarm's channel, else the default alarm channel. It is
     * passed on to the adapter and used to pick the starting list position.
     */
    int storedChannelId = AlarmHelper.DEFAULT_ALARM_CHANNEL;
    /**
     * Bitmask of repeat days, one bit per checkbox at 1 << its tag; 127 has the low seven bits
     * set. updateDaysOfWeek rebuilds it whenever the boxes change.
     */
    int alarmDays = 127;
    /**
     * Set only when the list comes to rest with three visible children. It stays null until then,
     * and save then keeps the alarm's existing channel.
     */
    RadioChannel selectedChannel;
    RadioService service;
    String radioSessionId;
    int itemWidth;
    int itemOffset;
    /**
     * Half the display width, handed to the center lock listener as its pivot.
     */
    private int itemPivot;
    private CheckBox[] repeatDateCheckBoxArray;
    private TitleToolbar toolbar;
    private LinearLayoutManager recyclerLayoutManager;
    private View btnRemoveAlarm;
    TimePicker timePicker;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up_alarm_setting);
        toolbar = (TitleToolbar) findViewById(R.id.alarm_title_view);
        timePicker = (TimePicker) findViewById(R.id.timePicker);
        channelRecyclerView = (ImprovedRecyclerView) findViewById(R.id.alarm_channel_list);
        btnRemoveAlarm = findViewById(R.id.btn_remove_alarm);

        // An "alarm" extra means editing; the remove button is shown only if that alarm already
        // has a row id.
        if (getIntent() != null && getIntent().getParcelableExtra("alarm") != null) {
            alarmContent = (AlarmContent) getIntent().getParcelableExtra("alarm");
            storedChannelId = alarmContent.getChannelId();
            alarmDays = alarmContent.getDayOfWeek();
            if (alarmContent.getRowId() != null) {
                btnRemoveAlarm.setVisibility(View.VISIBLE);
            }
            toolbar.setTitle(getString(R.string.edit_alarm));
        }
        else {
            Calendar cal = AlarmHelper.getTestAlarmTime();
            // New alarms start with every bit of alarmDays set, repeat on, and the test alarm time
            // from AlarmHelper.
            alarmContent = new AlarmContent(alarmDays, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), storedChannelId, "아침일때", "mood", true, true);
            toolbar.setTitle(getString(R.string.add_alarm));
        }

        repeatDateCheckBoxArray = new CheckBox[]{
                (CheckBox)findViewById(R.id.alarm_checkbox_sun),
                (CheckBox)findViewById(R.id.alarm_checkbox_mon),
                (CheckBox)findViewById(R.id.alarm_checkbox_tue),
                (CheckBox)findViewById(R.id.alarm_checkbox_wed),
                (CheckBox)findViewById(R.id.alarm_checkbox_thu),
                (CheckBox)findViewById(R.id.alarm_checkbox_fri),
                (CheckBox)findViewById(R.id.alarm_checkbox_sat)
        };

        timePicker.setIs24Hour(false);

        service = new RadioService(this);
        toolbar.hideSearchButton();
        toolbar.addAdditionalTextButton(R.color.beat_orange, getString(R.string.alarm_save), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                alarmContent.setEnabled(true);
                alarmContent.setDayOfWeek(alarmDays);

                // convert the picker's 12-hour value (with meridiem) to hour of day
                int hourOfDay = 0;
                // Meridiem value 0 maps hours to 0–11, and any other value adds 12. So 12 with
                // meridiem 0 gives 0, 7 with meridiem 1 gives 19, and 12 with meridiem 1 gives 12.
                if (timePicker.is24Hour) {
                    hourOfDay = timePicker.hourPicker.mValue;
                } else if (timePicker.meridiem.mValue == 0) {
                    if (timePicker.hourPicker.mValue != 12) {
                        hourOfDay = timePicker.hourPicker.mValue;
                    }
                } else {
                    if (timePicker.hourPicker.mValue != 12) {
                        hourOfDay = timePicker.hourPicker.mValue;
                    }
                    hourOfDay += 12;
                }
                alarmContent.setHourOfDay(hourOfDay);
                // The minute is read from the picker's calendar, not from a separate minute field.
                alarmContent.setMinute(timePicker.mCalendar.get(Calendar.MINUTE));
                // With no channel picked yet, the channel id and name already in alarmContent are
                // kept.
                if (selectedChannel != null) {
                    alarmContent.setChannelId(selectedChannel.getId());
                    alarmContent.setChannelName(selectedChannel.getName());
                }
                new LogService(WakeUpAlarmSettingActivity.this).logEvent("alarm", "alarm_setup", null);
                // The alarm is stored before setResult and finish, so the caller sees RESULT_OK
                // only after saving.
                AlarmHelper.storeAlarm(WakeUpAlarmSettingActivity.this, alarmContent);
                setResult(RESULT_OK);
                finish();
            }
        });

        int displayWidth = ScreenUtil.getDisplaySize().x;
        itemPivot = displayWidth / 2;

        // The cover size is computed once, as half the display width, and reused from
        // ViewSizeHelper afterwards.
        if (!ViewSizeHelper.getInstance().hasValue("ALARM_CHANNEL_COVER_SIZE")) {
            ViewSizeHelper.getInstance().putValue("ALARM_CHANNEL_COVER_SIZE", ScreenUtil.getDisplaySize().x / 2);
        }

        itemOffset = (displayWidth - itemWidth) / 4;
        itemWidth = ViewSizeHelper.getInstance().getValue("ALARM_CHANNEL_COVER_SIZE");
        LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) channelRecyclerView.getLayoutParams());
        // The list is made exactly as tall as one item is wide.
        layoutParams.height = itemWidth;
        channelRecyclerView.setLayoutParams(layoutParams);
        ((SimpleItemAnimator) channelRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        recyclerLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        channelRecyclerView.setLayoutManager(recyclerLayoutManager);
        channelRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
                // Each item gets a twentieth of its width as margin on both sides, e.g. 27 px each
                // for a width of 540.
                outRect.right = itemWidth / 20;
                outRect.left = itemWidth / 20;
            }
        });
        channelRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Dragging clears the activated state of every visible child, so no item looks
                // selected mid-scroll.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    for (int i = 0; i < recyclerView.getChildCount(); i++) recyclerView.getChildAt(i).setActivated(false);

                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getChildCount() == 3) {
                    View child = recyclerView.getChildAt(1);
                    child.setActivated(true);
                    selectedChannel = adapter.getItem(recyclerView.getChildAdapterPosition(child));
                    adapter.initialChannelId = selectedChannel.getId();
                }
            }
        });
        // Added after the selection listener and given the pivot at half the display width.
        channelRecyclerView.addOnScrollListener(new ImprovedRecyclerView.CenterLockListener(itemPivot));

        then(service.getRadioSessionId(), new CompleteCallable<String>() {
            @Override
            public void onComplete(final String result, final Throwable throwable) {
                // A null or empty session id loads no channels and leaves the list as it is.
                if (!TextUtils.isEmpty(result)) {
                    radioSessionId = result;

                    // A cached alarm section skips the request, and its channels pass through the
                    // same filter.
                    RadioSection cachedObject = (RadioSection) CacheUtil.getInstance().getCachedObject("radio.alarm.section");

                    if (cachedObject == null) {
                        // On an error the activity stays open without channels; a null result
                        // without an error reaches showChannels and closes the activity.
                        then(service.getAlarmRadioChannels(radioSessionId), new CompleteCallable<List<RadioChannel>>() {
                            @Override
                            public void onComplete(final List<RadioChannel> result, final Throwable throwable) {
                                if (throwable != null) {
                                    return;
                                }
                                showChannels(filterChannels(result));
                            }
                        });
                    }
                    else {
                        showChannels(filterChannels(cachedObject.getChannels()));
                    }
                }
            }
        });

        // A non-repeating alarm starts with no day boxes checked, whatever its stored day mask.
        if (!alarmContent.isRepeat()) {
            alarmDays = 0;
        }
        for (CheckBox cbx : repeatDateCheckBoxArray) {
            int repeatBit = 1 << Integer.parseInt(String.valueOf(cbx.getTag()));
            // Example: a box tagged 3 gives bit 8, so it is checked when alarmDays is 10 (bits 2
            // and 8) and repeat is on.
            cbx.setChecked(alarmContent.isRepeat() && (alarmDays & repeatBit) == repeatBit);
        }
        // Recomputes alarmDays from the boxes just set, and turns repeat off if none is checked.
        updateDaysOfWeek();

        timePicker.setHourOfDay(alarmContent.getHourOfDay());
        timePicker.setMinute(alarmContent.getMinute());

        btnRemoveAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new BeatAlertDialog.Builder(WakeUpAlarmSettingActivity.this).setTitle(R.string.title_remove_alarm).
                        setMessage(R.string.msg_remove_alarm).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (dialog != null)
                                    dialog.dismiss();
                            }
                        }).setPositiveButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The alarm is deleted before the null check; setting the result
                                // and finishing happen only when a dialog object is passed in.
                                AlarmHelper.deleteAlarm(WakeUpAlarmSettingActivity.this, alarmContent);
                                if (dialog != null) {
                                    dialog.dismiss();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }).show();
            }
        });

        toolbar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Leaving by the back button sets no result, so the caller gets the default
                // RESULT_CANCELED.
                finish();
            }
        });

        for (final CheckBox cbx : repeatDateCheckBoxArray) {
            cbx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cbx = (CheckBox)v;

                    // Checking any box on a non-repeating alarm turns repeat back on. Unchecking
                    // the last box turns it off inside updateDaysOfWeek.
                    if (cbx.isChecked() && !alarmContent.isRepeat())
                        alarmContent.setRepeat(true);

                    updateDaysOfWeek();
                }
            });
        }
    }

    /**
     * Rebuilds the mask by adding 1 << tag for each checked box; boxes tagged 0 and 6 give 1 + 64
     * = 65. Every tag must parse as an integer, or parseInt throws. An empty mask marks the alarm
     * as not repeating, and alarmDays stays 0.
     */
    final void updateDaysOfWeek() {
        alarmDays = 0;
        for (CheckBox cbx : repeatDateCheckBoxArray) {
            if (cbx.isChecked())
                alarmDays += 1 << Integer.parseInt(String.valueOf(cbx.getTag()));
        }
        if (alarmDays == 0)
            alarmContent.setRepeat(false);
    }

    /**
     * A null list closes the activity; filterChannels returns null for null or empty input.
     */
    private void showChannels(final List<RadioChannel> result) {
        if (result != null) {
            adapter = new AlarmRadioChannelRecyclerAdapter(this, result, storedChannelId, radioSessionId);
            channelRecyclerView.setAdapter(adapter);
            channelRecyclerView.setVisibility(View.VISIBLE);

            // The start position is the size times 100 plus the stored channel's index: 5 channels
            // with the stored one at index 2 give 502. If the stored id is absent, it stays at
            // 500.
            int defaultPosition = result.size() * 100;
            for (int i = 0; i < result.size(); i++) {
                if (storedChannelId == result.get(i).getId()) {
                    defaultPosition += i;
                    break;
                }
            }
            // Scrolls to that position, using itemOffset as the offset.
            channelRecyclerView.setCurrentItemWithOffset(defaultPosition, itemOffset);
        } else {
            finish();
        }
    }

    // moves the default alarm channel to the front of the list
    private static List<RadioChannel> filterChannels(final List<RadioChannel> channels) {
        List<RadioChannel> result = null;
        if (channels != null && channels.size() > 0) {
            result = channels;
            // When the default channel is already first, the passed list itself is returned
            // unchanged.
            if (AlarmHelper.DEFAULT_ALARM_CHANNEL != channels.get(0).getId()) {
                List<RadioChannel> temp = new ArrayList<RadioChannel>();
                List<RadioChannel> remaining = new ArrayList<RadioChannel>(channels);
                RadioChannel removedChannel = null;
                for (Iterator<RadioChannel> i = remaining.iterator(); i.hasNext();  ) {
                    removedChannel = i.next();
                    if (AlarmHelper.DEFAULT_ALARM_CHANNEL == removedChannel.getId()) {
                        // The default channel is removed from a copy of the list that was passed
                        // in, before being placed at the front of the new list.
                        i.remove();
                        break;
                    }
                    // Resetting after each non-match leaves removedChannel non-null after the loop
                    // only if the default channel was found.
                    removedChannel = null;
                }
                // Example: ids 3, 7, D, 9 become D, 3, 7, 9, where D is the default id. If D is
                // missing, the passed list is returned as is.
                if (removedChannel != null) {
                    temp.add(removedChannel);
                    temp.addAll(remaining);
                    result = temp;
                }
            }
        }
        return result;
    }
}
