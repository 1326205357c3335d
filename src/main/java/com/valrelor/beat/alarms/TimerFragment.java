/*
 * Lets the user pick a sleep-timer length from a list, start, pause or reset it, and watch a live
 * countdown. Timer state lives in a SleepAlarmAction.TimerPreference that is loaded in onCreate
 * and saved after each change. registerTimer saves that state, enables the sleep alarm action and
 * starts updateTimerRunnable, which ticks once a second on countDownHandler. stopTickingTime
 * disables the alarm action and removes that runnable. onResume restarts ticking when the saved
 * end time is still ahead, onPause removes it, and makeTimerList switches the layout between the
 * list-shown and list-hidden arrangements.
 */
package com.valrelor.beat.alarms;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.alarms.actions.SleepAlarmAction;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TimeUtil;

public final class TimerFragment extends BeatFragment {

    // Timer lengths; multiplied by 60 they give milliseconds.
    static final Integer DURATIONS[] = {
            15000,
            20000,
            30000,
            45000,
            60000,
            90000,
            120000
    };

    /**
     * Its duration is in DURATIONS units and its endTime is compared against
     * System.currentTimeMillis(); the start button and onResume read its enabled flag.
     */
    SleepAlarmAction.TimerPreference timerPreference;

    TextView timerCountDownTextView;
    ListView sleepTimerListView;
    Button btnStartTimer;
    Button btnResetTimer;
    /**
     * Time left on a paused timer, in DURATIONS units; zero means no paused timer, and stopTimer
     * sets it back to zero.
     */
    long remained;

    private View paddingView;
    private View timerWrapper;
    private View btnWrapper;

    Handler countDownHandler;
    /**
     * The selected length in DURATIONS units; it stays 0 until a row is clicked or
     * resetTimerPreferences sets DURATIONS[0].
     */
    int checkedDuration = 0;

    public TimerFragment() {
        countDownHandler = new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference must be loaded here, because onCreateView reads its enabled flag to
        // choose the start button's label.
        timerPreference = new SleepAlarmAction.TimerPreference(getActivity());
        timerPreference.load();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timer, container, false);
        timerCountDownTextView = (TextView) v.findViewById(R.id.text_timer_count_down);

        sleepTimerListView = (ListView) v.findViewById(R.id.sleep_timer_list_view);


        paddingView = v.findViewById(R.id.padding_view);
        timerWrapper = v.findViewById(R.id.wrapper_timer);
        btnWrapper = v.findViewById(R.id.btn_wrapper);

        btnStartTimer = (Button) v.findViewById(R.id.btn_start_timer);
        btnResetTimer = (Button) v.findViewById(R.id.btn_reset_timer);
        btnStartTimer.setText(timerPreference.enabled ? R.string.pause_timer : R.string.start_timer);

        sleepTimerListView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.sleep_timer_item, android.R.id.text1, getResources().getStringArray(R.array.timer_settings)));

        sleepTimerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                int checkedPos = sleepTimerListView.getCheckedItemPosition();
                // pos indexes DURATIONS directly, so pos 2 gives 30000 (thirty minutes); a row
                // past the array's end leaves checkedDuration unchanged.
                if (checkedPos >= 0 && DURATIONS.length > pos) {
                    checkedDuration = DURATIONS[pos];
                }
                resetTimerText();
            }
        });

        btnStartTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 8 is View.GONE, so the list hides as soon as a timer is started, paused or
                // resumed.
                makeTimerList(8);
                btnResetTimer.setVisibility(View.VISIBLE);
                // The three branches handle a running timer (pause it), a paused timer with time
                // left (resume from remained), and otherwise a fresh start from checkedDuration.
                if (timerPreference.enabled) {
                    // Dividing the milliseconds left by 60 returns to DURATIONS units; for
                    // example, 600000 ms left gives 10000, which later becomes the resumed
                    // duration.
                    remained = (timerPreference.endTime - System.currentTimeMillis()) / 60;
                    stopTickingTime();
                    timerPreference.enabled = false;
                    timerPreference.update();
                    timerPreference.save();
                } else if (remained > 0) {
                    if (timerCountDownTextView != null) {
                        btnStartTimer.setText(R.string.pause_timer);
                    }
                    timerPreference.enabled = true;
                    timerPreference.duration = remained > 0 ? (int) remained : checkedDuration;
                    registerTimer();
                } else {
                    stopTickingTime();
                    if (timerCountDownTextView != null) {
                        btnStartTimer.setText(R.string.pause_timer);
                    }
                    timerPreference.enabled = true;
                    timerPreference.duration = checkedDuration;
                    registerTimer();
                    // Only a fresh start is logged; a resume is not.
                    new LogService(getActivity()).logEvent("alarm", "sleep_setup", null);
                }
            }
        });

        btnResetTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTimerPreferences();
                // After the reset, checkedDuration is DURATIONS[0], so this reselects the first
                // row.
                updateCheckedItem();
                btnResetTimer.setVisibility(View.GONE);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A timer only counts as running if it has a positive duration and an end time still in
        // the future. An expired or empty timer is reset instead of resumed, unless it was paused.
        boolean enabled = timerPreference.enabled && timerPreference.duration > 0 && timerPreference.endTime > System.currentTimeMillis();
        if (enabled) {
            btnStartTimer.setSelected(true);
            btnResetTimer.setVisibility(View.VISIBLE);

            // Posting immediately refreshes the countdown at once instead of after a one-second
            // delay.
            if (countDownHandler != null && updateTimerRunnable != null) {
                countDownHandler.post(updateTimerRunnable);
            }
            updateCheckedItem();
            makeTimerList(8);
        } else if (remained <= 0) {
            resetTimerPreferences();
        }
    }

    final void resetTimerPreferences() {
        stopTimer();
        sleepTimerListView.setItemChecked(0, true);
        checkedDuration = DURATIONS[0];
        resetTimerText();
        // 0 is View.VISIBLE, so a reset brings the duration list back.
        makeTimerList(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (countDownHandler != null && updateTimerRunnable != null) {
            countDownHandler.removeCallbacks(updateTimerRunnable);
        }
    }

    void registerTimer() {
        // The preference is saved before the alarm is enabled and before ticking starts; the
        // runnable reads timerPreference.endTime on its first run.
        timerPreference.update();
        timerPreference.save();

        SleepAlarmAction sleepAlarmAction = new SleepAlarmAction();
        sleepAlarmAction.enable(getActivity());

        if (countDownHandler != null && updateTimerRunnable != null) {
            countDownHandler.post(updateTimerRunnable);
        }
        btnStartTimer.setSelected(true);
    }

    private void stopTimer() {
        // Clearing remained makes the next Start begin fresh from checkedDuration, and a duration
        // of 0 makes onResume treat the timer as not running.
        remained = 0;
        stopTickingTime();

        timerCountDownTextView.setText(getString(R.string.default_alarm_time_limit_text));

        timerPreference.enabled = false;
        timerPreference.duration = 0;
        timerPreference.update();
        timerPreference.save();
    }

    /**
     * Shared by pause and full stop; it leaves the preference fields alone, so each caller sets
     * and saves them itself.
     */
    void stopTickingTime() {
        new SleepAlarmAction().disable(getActivity());
        if (timerCountDownTextView != null) {
            btnStartTimer.setText(R.string.start_timer);
        }

        if (countDownHandler != null && updateTimerRunnable != null) {
            countDownHandler.removeCallbacks(updateTimerRunnable);
        }

        btnStartTimer.setSelected(false);
    }

    void resetTimerText() {
        // checkedDuration * 60 gives milliseconds, so 15000 becomes 900000. Only the last three of
        // four comma-separated fields are shown, joined by colons; any other field count leaves
        // the text unchanged.
        String timeString = TimeUtil.getDayHourMinuteSec(checkedDuration * 60);

        if (timeString != null && timerCountDownTextView != null) {
            String[] tickles = timeString.split(",");

            if (tickles.length == 4) {
                timerCountDownTextView.setText(String.format("%s:%s:%s", tickles[1], tickles[2], tickles[3]));
            }
        }
    }

    /**
     * It reschedules itself only while the end time is ahead, so ticking stops on its own; once
     * endTime has passed, stopTimer resets the preference and the text.
     */
    Runnable updateTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            long delta = timerPreference.endTime - now;

            String timeString = null;
            if (delta > 0) {
                countDownHandler.postDelayed(updateTimerRunnable, 1000L);
                timeString = TimeUtil.getDayHourMinuteSec(delta);
            }

            if (timeString != null && timerCountDownTextView != null) {
                String[] tickles = timeString.split(",");
                if (tickles.length == 4) {
                    timerCountDownTextView.setText(String.format("%s:%s:%s", tickles[1], tickles[2], tickles[3]));
                }
            } else stopTimer();
        }
    };

    final void updateCheckedItem() {
        int checkedPosition = 0;
        for (int i = 0; i < DURATIONS.length; ++i) {
            // There is no break, so the last matching index wins: if checkedDuration and the saved
            // duration match different entries, the later entry replaces checkedDuration. With no
            // match, row 0 is checked but checkedDuration is unchanged.
            if (DURATIONS[i] == checkedDuration || DURATIONS[i] == timerPreference.duration) {
                checkedDuration = DURATIONS[i];
                checkedPosition = i;
            }
        }
        sleepTimerListView.setItemChecked(checkedPosition, true);
    }

    final void makeTimerList(int visibility) {
        RelativeLayout.LayoutParams btnWrapperLayoutParams = (RelativeLayout.LayoutParams) btnWrapper.getLayoutParams();
        RelativeLayout.LayoutParams sleepTimerListViewLayoutParams = (RelativeLayout.LayoutParams) sleepTimerListView.getLayoutParams();
        LinearLayout.LayoutParams timerWrapperParams = (LinearLayout.LayoutParams) timerWrapper.getLayoutParams();
        // When the list is shown, the buttons are pinned to the bottom with the list above them.
        // Otherwise the buttons sit below the countdown text, the list's anchor is cleared, and
        // the timer block is pulled up by a negative margin. addRule with 0 removes that rule.
        if(visibility == View.VISIBLE) {
            btnWrapperLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            btnWrapperLayoutParams.addRule(RelativeLayout.BELOW, 0);
            sleepTimerListViewLayoutParams.addRule(RelativeLayout.ABOVE, R.id.btn_wrapper);
            timerWrapperParams.topMargin = ScreenUtil.toPx(27.0F);
            paddingView.setVisibility(View.GONE);
        } else {
            btnWrapperLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            btnWrapperLayoutParams.addRule(RelativeLayout.BELOW, R.id.text_timer_count_down);
            sleepTimerListViewLayoutParams.addRule(RelativeLayout.ABOVE, 0);
            timerWrapperParams.topMargin = -ScreenUtil.toPx(100.0F);
            paddingView.setVisibility(View.VISIBLE);
        }

        sleepTimerListView.setVisibility(visibility);
        // The params are changed in place and then set again so that the views lay out with the
        // new rules.
        sleepTimerListView.setLayoutParams(sleepTimerListViewLayoutParams);
        btnWrapper.setLayoutParams(btnWrapperLayoutParams);
        timerWrapper.setLayoutParams(timerWrapperParams);
    }
}
