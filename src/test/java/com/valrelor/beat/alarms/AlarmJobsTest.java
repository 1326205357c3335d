package com.valrelor.beat.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ai.android.picker.TimePicker;
import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.TestApp;
import com.valrelor.beat.activities.SplashActivity;
import com.valrelor.beat.alarms.actions.DailyPushAlarm;
import com.valrelor.beat.alarms.actions.SleepAlarmAction;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.provider.db.tables.AlarmTable;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.BootAndPowerReceiver;

import de.greenrobot.event.EventBus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Future;

/** Wake-up alarm, sleep timer, daily push and newbie reminders, boot receivers. */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    static final String WAKE_UP = "com.valrelor.beat.alarm.wakeup.v2";

    @BeforeClass
    public static void startServer() throws Exception {
        TestApp.useStandInServer();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The armed alarm whose broadcast has this action, or null. */
    static ShadowAlarmManager.ScheduledAlarm armed(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    static <T> T await(final Future<T> f) throws Exception {
        assertTrue("no answer", TestApp.waitFor(f::isDone, 15000));
        return f.get();
    }

    @Test
    public void wakeUpAlarmWaitsForTheCallThenStartsRadioAndArmsTheNext() throws Exception {
        bindPlayer();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, -1); // the time has just passed today, as when the alarm fires
        AlarmContent daily = new AlarmContent(127, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 8, "Morning", "mood", true, true);
        AlarmHelper.storeAlarm(app(), daily);
        assertTrue(AlarmHelper.isAlarmEnabled());
        ShadowAlarmManager.ScheduledAlarm wake = armed(WAKE_UP);
        assertNotNull("the wake-up alarm is not armed", wake);
        long in = wake.triggerAtTime - System.currentTimeMillis();
        assertTrue("armed " + in + " ms ahead", in > 23 * 60 * 60 * 1000L && in <= 24 * 60 * 60 * 1000L);
        Intent fired = shadowOf(wake.operation).getSavedIntent();
        assertEquals(8, ((AlarmContent) fired.getParcelableExtra("alarm_content")).getChannelId());
        Intent changed = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.ALARM_CHANGED", changed.getAction());
        assertTrue(changed.getBooleanExtra("alarmSet", false));

        // it fires during a call: the radio waits; tomorrow's alarm is armed again
        assertEquals(wake, alarms().getNextScheduledAlarm());
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        TelephonyManager phone = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        new Alarm.AlarmReceiver().onReceive(app(), fired);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(AlarmTable.i().getAlarmList().get(0).isEnabled());
        assertNotNull("the next alarm is not armed", armed(WAKE_UP));
        assertEquals(wake.triggerAtTime, armed(WAKE_UP).triggerAtTime);

        // the call ends: the radio starts at no less than 70% volume
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestApp.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1, 5000);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals((int) (max * 0.7f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void sleepTimerStopsPlaybackOnceAndIsNotReArmed() throws Exception {
        bindPlayer();
        SleepAlarmAction.TimerPreference pref = new SleepAlarmAction.TimerPreference(app());
        pref.load();
        pref.enabled = true;
        pref.duration = 15 * 1000;
        pref.update();
        pref.save();
        long end = pref.endTime;
        assertEquals(15 * 60 * 1000, end - System.currentTimeMillis(), 2000);

        Alarm.init(app());
        ShadowAlarmManager.ScheduledAlarm sleep = armed("com.valrelor.beat.alarm.sleep");
        assertNotNull("the sleep timer is not armed", sleep);
        assertEquals(end, sleep.triggerAtTime);

        ControlRecorder subscriber = new ControlRecorder();
        EventBus.getDefault().register(subscriber);
        try {
            new Alarm.AlarmReceiver().onReceive(app(), shadowOf(sleep.operation).getSavedIntent());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertNotNull("playback was not told to stop", subscriber.got);
        pref.load();
        assertFalse(pref.enabled);

        // a timer whose end has passed is switched off, not armed
        pref.enabled = true;
        pref.endTime = System.currentTimeMillis() - 1000;
        pref.save();
        new SleepAlarmAction().init(app());
        assertNull(armed("com.valrelor.beat.alarm.sleep"));
        pref.load();
        assertFalse(pref.enabled);
    }

    @Test
    public void sleepTimerPausedOnTheScreenStaysPausedAfterScreenOffAndOn() throws Exception {
        bindPlayer();
        TestApp.signIn("mina@example.com", "secret1");
        ActivityController<AlarmSettingActivity> controller = Robolectric.buildActivity(AlarmSettingActivity.class).setup();
        Activity screen = controller.get();
        ((ViewPager) screen.findViewById(R.id.alarm_setting_pager)).setCurrentItem(AlarmSettingActivity.TAB_SLEEP_TIMER);
        shadowOf(Looper.getMainLooper()).idle();
        View start = screen.findViewById(R.id.btn_start_timer);
        start.performClick(); // starts
        start.performClick(); // pauses: the list stays hidden under the paused countdown
        View list = screen.findViewById(R.id.sleep_timer_list_view);
        assertEquals(View.GONE, list.getVisibility());
        controller.pause().resume(); // screen off and on
        assertEquals("the paused timer was reset", View.GONE, list.getVisibility());
        start.performClick(); // resumes
        SleepAlarmAction.TimerPreference pref = new SleepAlarmAction.TimerPreference(app());
        pref.load();
        assertTrue(pref.enabled);
    }

    public static class ControlRecorder {
        Events.PlayerControlEvent got;

        public void onEvent(Events.PlayerControlEvent e) {
            got = e;
        }
    }

    /** The player service answers the app's bind, as on a device. */
    static void bindPlayer() throws Exception {
        BeatPlaybackService service = Robolectric.buildService(BeatPlaybackService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), BeatPlaybackService.class), service.onBind(new Intent()));
        assertNotNull(TestApp.waitFor(() -> BeatApp.getInstance().getPlayerServiceSync(), 5000));
        AlarmTable.i().getDB(true).delete("alarms", null, null); // the table object outlives a test's app
    }

    /** A fresh account (joined today), signed in; the device has an IMEI as a phone does. */
    static void signUpAndSignIn() throws Exception {
        bindPlayer();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        String email = "new" + System.nanoTime() + "@example.com";
        String clientId = BeatApp.getSession(app()).getConfig().getClientId();
        await(new UserService(app()).signupByEmail(email, "secret9", clientId, "New", "newbie", "F", 20, null));
        TestApp.signIn(email, "secret9");
        // as the splash does after a sign-in, the current user is fetched again
        com.valrelor.beat.social.Signed.result(h -> com.valrelor.beat.provider.resolvers.UserResolver.i(app()).refreshCurrentUser(h));
    }

    @Test
    public void newUserGetsDailyPushAndAlarmReminderFromTheSplash() throws Exception {
        signUpAndSignIn();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull("no daily retention push armed",
                TestApp.waitFor(() -> armed("com.valrelor.beat.alarm.daily.alarm"), 15000));
        ShadowAlarmManager.ScheduledAlarm newbie = armed("com.valrelor.beat.alarm.newbie.alarm");
        assertNotNull("no alarm set-up reminder armed", newbie);

        // the reminder fires: a notification that opens the alarm set-up, and tomorrow 9:00 is armed
        alarms().fireAlarm(newbie);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(TestApp.waitFor(() -> shadowOf(nm).getNotification(554433221), 5000));
        ShadowAlarmManager.ScheduledAlarm next = TestApp.waitFor(() -> {
            ShadowAlarmManager.ScheduledAlarm a = armed("com.valrelor.beat.alarm.newbie.alarm");
            return a != null && a.triggerAtTime != newbie.triggerAtTime ? a : null;
        }, 15000);
        assertNotNull("the next reminder is not armed", next);
        Calendar nine = Calendar.getInstance();
        nine.setTimeInMillis(next.triggerAtTime);
        assertEquals(9, nine.get(Calendar.HOUR_OF_DAY));
        shadowOf(nm).getNotification(554433221).contentIntent.send();
        Intent home = TestApp.waitFor(() -> shadowOf(app()).getNextStartedActivity(), 5000);
        assertTrue(home.getBooleanExtra("alarm_setup", false));
    }

    @Test
    public void afterBootLegacyAlarmMovesAndDailyPushIsRearmed() throws Exception {
        bindPlayer();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app());
        pref.edit().putBoolean("is_alarm_enabled", true).putInt("alarm_time_hour", 7)
                .putInt("alarm_time_min", 30).putString("radio_alarm_channel", "12").commit();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new BootAndPowerReceiver().onReceive(app(), boot);
        assertFalse(pref.getBoolean("is_alarm_enabled", true));
        AlarmContent moved = AlarmTable.i().getAlarmList().get(0);
        assertEquals(7, moved.getHourOfDay());
        assertEquals(30, moved.getMinute());
        assertEquals(12, moved.getChannelId());
        assertNotNull(armed(WAKE_UP));

        // the system makes the daily-push boot receiver by its no-argument constructor
        signUpAndSignIn();
        DailyPushAlarm.BootCompleteReceiver.class.getConstructor().newInstance().onReceive(app(), boot);
        assertNotNull(TestApp.waitFor(() -> armed("com.valrelor.beat.alarm.daily.alarm"), 10000));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the tabs' titles are measured as drawn
    public void alarmScreenAddsAWakeUpAlarm() throws Exception {
        bindPlayer();
        TestApp.signIn("mina@example.com", "secret1");
        Activity screen = Robolectric.buildActivity(AlarmSettingActivity.class).setup().get();
        // a tap on the sleep timer's tab turns the pager to it; on either page the other tab is in sight
        ViewPager pager = (ViewPager) screen.findViewById(R.id.alarm_setting_pager);
        ViewGroup strip = (ViewGroup) pager.getChildAt(0);
        TextView sleepTab = TestApp.waitFor(() -> tabInSight(strip, screen.getString(R.string.as_sleep_timer)), 5000);
        assertNotNull("the sleep timer tab is cut off", sleepTab);
        sleepTab.performClick();
        assertEquals(AlarmSettingActivity.TAB_SLEEP_TIMER, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pager.computeScroll(); // as a drawn frame does: the pager's scroll ends there, and the strip follows it
        assertNotNull("the wake-up tab is cut off", tabInSight(strip, screen.getString(R.string.alarm_setting_wake_up_tab)));
        pager.setCurrentItem(AlarmSettingActivity.TAB_WAKE_UP_ALARM);
        // with no alarm yet, the wake-up tab opens the set-up at once, as its "add alarm" does
        Intent add = TestApp.nextActivity(screen, 5000);
        assertEquals(WakeUpAlarmSettingActivity.class.getName(), add.getComponent().getClassName());
        WakeUpAlarmSettingActivity setUp = Robolectric.buildActivity(WakeUpAlarmSettingActivity.class, add).setup().get();
        setUp.findViewById(R.id.alarm_checkbox_sun).performClick(); // every day but Sunday
        View hourUp = ((ViewGroup) setUp.findViewById(R.id.time_hours)).getChildAt(0);
        for (int i = 0; i < 5; i++) hourUp.performClick(); // 7 AM turns to 12 AM, midnight
        ((ViewGroup) setUp.findViewById(R.id.additional_container)).getChildAt(0).performClick(); // save
        assertTrue(setUp.isFinishing());
        assertEquals(126, AlarmTable.i().getAlarmList().get(0).getDayOfWeek());
        assertNotNull("the new alarm is not armed", armed(WAKE_UP));
        shadowOf(screen).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wake_up_alarm_recycler_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, AlarmTable.i().getAlarmList().get(0).getHourOfDay());
        assertEquals("12:00", ((TextView) screen.findViewById(R.id.wake_up_alarm_hour)).getText().toString());
    }

    @Test
    public void timePickerKeepsTheChosenHour() {
        TimePicker picker = new TimePicker(app());
        picker.setHourOfDay(14);
        View hourUp = ((ViewGroup) picker.findViewById(R.id.time_hours)).getChildAt(0);
        int day = picker.mCalendar.get(Calendar.DAY_OF_YEAR);
        hourUp.performClick(); // 24-hour wheel: 14 turns to 15
        assertEquals(15, picker.mCalendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(day, picker.mCalendar.get(Calendar.DAY_OF_YEAR));
        picker.setIs24Hour(false);
        picker.setHourOfDay(12); // an alarm at noon shows 12 PM
        assertEquals(12, picker.hourPicker.mValue);
        assertEquals(1, picker.meridiem.mValue);
        picker.setHourOfDay(23);
        hourUp.performClick(); // 11 PM turns to 12 PM, noon of the same day
        assertEquals(12, picker.mCalendar.get(Calendar.HOUR_OF_DAY));
        assertEquals(day, picker.mCalendar.get(Calendar.DAY_OF_YEAR));
    }

    @Test
    public void timePickerKeepsTheChosenHalfDay() {
        TimePicker picker = new TimePicker(app());
        picker.setIs24Hour(false);
        picker.setHourOfDay(9);
        ((ViewGroup) picker.findViewById(R.id.meridiem)).getChildAt(0).performClick(); // AM turns to PM
        assertEquals(21, picker.mCalendar.get(Calendar.HOUR_OF_DAY));
    }

    /** The strip's tab with the title, when it is laid out as wide as its title and wholly within the strip. */
    private static TextView tabInSight(ViewGroup strip, String title) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            if (title.equals(tab.getText().toString()) && tab.getWidth() >= tab.getPaint().measureText(title)
                    && tab.getLeft() >= 0 && tab.getRight() <= strip.getWidth()) {
                return tab;
            }
        }
        return null;
    }
}
