/*
 * Handles taps and scheduled broadcasts from the app's notifications by dispatching on the intent
 * action string. Four actions are recognised: opening the home screen for alarm setup, starting a
 * radio channel, reporting and opening the store review, and posting a local heart-charge
 * notification. Any other action is only logged.
 */
package com.valrelor.beat.helpers;

import com.valrelor.beat.utils.NotificationHelper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.HeartStationActivity;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.api.services.QuestStatusService;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.valrelor.beat.noti.action.alarm_setup".equals(action)) {
            Intent alarmIntent = HomeActivity.getIntent(context);
            alarmIntent.putExtra("alarm_setup", true);
            // The receiver's context is not an activity, so activities started from here need
            // FLAG_ACTIVITY_NEW_TASK.
            alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alarmIntent);
        } else if ("com.valrelor.beat.noti.action.play_radio".equals(action)) {
            String channelId = intent.getStringExtra("channel_id");
            String channelSeriesItemId = intent.getStringExtra("track_id");
            String radioPushType = intent.getStringExtra("radio_push_type");
            String channelSlotId = intent.getStringExtra("channel_slot_id");
            // The episode number defaults to -1 when the extra is absent.
            int channelEpisodeNo = intent.getIntExtra("channel_episode_no", -1);

            // Without a channel id nothing is logged or started.
            if (!TextUtils.isEmpty(channelId)) {
                LogService.logRadioEvent("radio_noti_play", radioPushType);

                Intent radioIntent;
                // A slot id selects the slot-based intent, which takes no episode number;
                // otherwise the episode number is passed.
                if (TextUtils.isEmpty(channelSlotId)) {
                    radioIntent = HomeActivity.getIntentWithPlayRadio(context, channelId, channelEpisodeNo, channelSeriesItemId);
                } else {
                    radioIntent = HomeActivity.getIntentWithPlayRadioSlot(context, channelId, channelSlotId, channelSeriesItemId);
                }
                radioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(radioIntent);
            }
        } else if ("com.valrelor.beat.noti.action.google_play_review".equals(action)) {
            // The quest completion is sent asynchronously, and the local flag is set right away
            // without waiting for the server result.
            BeatApp.getInstance().then(new QuestStatusService(context).setGooglePlayReviewComplete(),
                    new GooglePlayReviewCallback(this));
            BeatPreference.setGooglePlayReviewDone(true);

            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setData(Uri.parse("market://details?id=com.valrelor.beat"));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(intent2);
            } catch (ActivityNotFoundException e) {
                BeatToastDialog.showError(R.string.not_found_google_play);
            }
        } else if ("com.valrelor.beat.noti.action.show_heart_charge_local_push".equals(action)) {
            // nextInt(2) yields 0 or 1, and the same index picks both the title and the message,
            // so title 1 always pairs with message 1 and title 2 with message 2.
            int typeIndex = new Random().nextInt(2);
            final String eventTitle = context.getString(new int[]{R.string.heart_charge_local_push_title_1,
                    R.string.heart_charge_local_push_title_2}[typeIndex]);
            final String eventMessage = context.getString(new int[]{R.string.heart_charge_local_push_message_1,
                    R.string.heart_charge_local_push_message_2}[typeIndex]);
            Calendar calendar = Calendar.getInstance();
            // Builds a daily group id of push followed by a four-digit year and two-digit month
            // and day fields; Calendar.MONTH counts from zero.
            String groupId = String.format(Locale.getDefault(), "push%04d%02d%02d",
                    calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            //push 이벤트 로깅
            LogService.logPushEvent(groupId, "noti");

            Intent intent3 = new Intent(context, HeartStationActivity.class);
            intent3.putExtra("event_group_id", groupId);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = NotificationHelper.getDefaultNotificationBuilder(context, eventTitle, eventMessage)
                    .setContentIntent(PendingIntent.getActivity(context, 0, intent3, PendingIntent.FLAG_CANCEL_CURRENT));
            // The notification id is the current time in milliseconds cast to int, so successive
            // pushes usually get distinct ids and do not replace each other.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
        } else {
            Log.e("NotificationActionReceiver", "모르는 액션인데? " + action);
        }
    }

}
