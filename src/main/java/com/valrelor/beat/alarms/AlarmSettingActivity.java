package com.valrelor.beat.alarms;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

/**
 * Alarm settings: wake-up alarms (AlarmFragment, tab 0) and the sleep timer (TimerFragment,
 * tab 1) in one pager.
 */
public class AlarmSettingActivity extends BeatActivity {
    public static final int TAB_WAKE_UP_ALARM = 0;
    public static final int TAB_SLEEP_TIMER = 1;
    private static final String EXTRA_TAB = "tab";

    public static Intent getAlarmSettingActivityIntent(Context context, int tab) {
        Intent intent = new Intent(context, AlarmSettingActivity.class);
        intent.putExtra(EXTRA_TAB, tab);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);

        TitleToolbar toolbar = (TitleToolbar) findViewById(R.id.alarm_setting_title_view);
        toolbar.setTitle(getString(R.string.alarm_setting_title));
        toolbar.hideSearchButton();

        ViewPager pager = (ViewPager) findViewById(R.id.alarm_setting_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == TAB_SLEEP_TIMER ? new TimerFragment() : new AlarmFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == TAB_SLEEP_TIMER ? R.string.as_sleep_timer : R.string.alarm_setting_wake_up_tab);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra(EXTRA_TAB, TAB_WAKE_UP_ALARM));
    }
}
