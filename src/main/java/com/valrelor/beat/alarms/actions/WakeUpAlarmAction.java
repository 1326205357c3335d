/*
 * Handles a wake-up alarm. It picks the radio channel from the AlarmContent extra, or a default of
 * 124 for the global version and 8 otherwise, and updates the stored alarm. Then it plays that
 * channel without UI at a raised volume, at once if the phone is idle or, if not, once the call
 * ends. It always schedules the next alarm through AlarmHelper. During playback it stays
 * registered on EventBus until the first RadioFirstSound event, which completes the play callback
 * and unregisters it. onAlarm must set telephonyManager before playRadioChannel runs, because that
 * method stops the call listener through it.
 */
package com.valrelor.beat.alarms.actions;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.alarms.AlarmAction;
import com.valrelor.beat.alarms.AlarmContent;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.db.tables.AlarmTable;

import de.greenrobot.event.EventBus;

public class WakeUpAlarmAction extends AlarmAction {
    /**
     * Channel to play. A fired intent without extras leaves it as set by the previous alarm on
     * this instance.
     */
    private int alarmChannelId = 8;

    @Override
    public final String getAction() {
        return "com.valrelor.beat.alarm.wakeup.v2";
    }

    @Override
    public final void init(Context context) {
        AlarmHelper.setNextAlarm(context);
    }

    // Starts the radio once an ongoing call has ended
    private PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                WakeUpAlarmAction.this.playRadioChannel(BeatApp.getInstance());
            }
        }
    };

    private TelephonyManager telephonyManager;

    @Override
    public final boolean onAlarm(final Context context, final Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("alarm_content")) {
                AlarmContent alarmContent = (AlarmContent) extras.getParcelable("alarm_content");
                if (alarmContent == null) {
                    alarmChannelId = BeatPreference.isGlobalVersion() ? 124 : 8;
                } else {
                    alarmChannelId = alarmContent.getChannelId();
                    // A one-shot alarm is saved as disabled so it is not scheduled again; a
                    // repeating one goes to AlarmHelper.disableNotRepeatableAlarm instead.
                    if (!alarmContent.isRepeat()) {
                        alarmContent.setEnabled(false);
                        AlarmTable.i().updateOrCreate(alarmContent);
                    } else {
                        AlarmHelper.disableNotRepeatableAlarm(alarmContent);
                    }
                }
            } else {
                alarmChannelId = BeatPreference.isGlobalVersion() ? 124 : 8;
            }
        }

        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        final boolean isPhoneIdle = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;

        if (isPhoneIdle) {
            playRadioChannel(context);
        } else {
            // During a call, playback waits for the listener, which plays the channel with the
            // application context once the state returns to idle.
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        // The next alarm is scheduled whether playback started now or is still waiting on a call.
        AlarmHelper.setNextAlarm(context);
        return true;
    }

    private void playRadioChannel(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final int maxAudioLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentAudioLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises the volume to at least 70% of the maximum and never lowers it: with a maximum of
        // 15, 15*0.7 = 10.5 truncates to 10, so a current level of 4 becomes 10 and a level of 12
        // stays 12.
        final int audioLevel = Math.max((int) ((float) maxAudioLevel * (70.0f / 100.0f)), currentAudioLevel);

        // FLAG_REMOVE_SOUND_AND_VIBRATE changes the volume without the usual feedback sound or
        // vibration.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Registering an already registered subscriber throws in EventBus, and this method can run
        // both directly and from the call listener.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        callback = RadioHelper.getRadioPlayRequestCallback(false);
        RadioHelper.playRadioWithoutUi(new RadioChannelPlayParameters(alarmChannelId, null, -1, null, true, null, false, false), true, callback);
        // Stops call-state updates once playback is requested, so a later call ending does not
        // start the channel again.
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
        (new LogService(context)).logEvent("alarm", "wakeup", null);
    }

    private RadioHelper.RadioPlayRequestCallback callback;

    /**
     * Any first-sound event clears the callback and unregisters, but onComplete runs only when the
     * event's channel matches the requested one.
     */
    public void onEventMainThread(Events.RadioFirstSound e) {
        if (e != null && callback != null && alarmChannelId == e.getChannelId()) {
            callback.onComplete();
        }
        callback = null;
        EventBus.getDefault().unregister(this);
    }
}
