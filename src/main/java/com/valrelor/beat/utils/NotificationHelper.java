package com.valrelor.beat.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.valrelor.beat.R;

/**
 * Builds and posts the app's notifications (push messages, chat, landing URLs, events).
 */
public final class NotificationHelper {
    private static final String CHANNEL_ID = "beat";

    /** A builder with the app icon, title and text, cancelled when tapped. */
    public static NotificationCompat.Builder getDefaultNotificationBuilder(Context context, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_logo)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
    }

    /** Posts builder's notification, with largeIcon when there is one. */
    public static void showNotiWithLargeIcon(NotificationManager notificationManager, NotificationCompat.Builder builder, int id, Bitmap largeIcon) {
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        notificationManager.notify(id, builder.build());
    }

    /** A chat message from name; tapping opens landingIntent. */
    public static void showChattingNoti(Context context, int id, Intent landingIntent, Bitmap picture, String body, String name) {
        show(context, id, landingIntent, picture, name, body);
    }

    /** A pushed landing URL with its title and body; tapping opens landingIntent. */
    public static void showUrlNoti(Context context, int id, Intent landingIntent, Bitmap image, String body, String title) {
        NotificationCompat.Builder builder = builder(context, id, landingIntent, null, title, body);
        if (image != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(body));
        }
        notify(context, id, builder.build());
    }

    /** An event with a big picture; tapping sends broadcastIntent. */
    public static void showBigNoti(Context context, int id, String title, String text, Bitmap bigPicture, Bitmap largeIcon, Intent broadcastIntent) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, title, text)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigPicture).setSummaryText(text));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        notify(context, id, builder.build());
    }

    private static NotificationCompat.Builder builder(Context context, int id, Intent intent, Bitmap largeIcon, String title, String text) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = getDefaultNotificationBuilder(context, title, text)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        return builder;
    }

    private static void show(Context context, int id, Intent intent, Bitmap largeIcon, String title, String text) {
        notify(context, id, builder(context, id, intent, largeIcon, title, text).build());
    }

    private static void notify(Context context, int id, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(id, notification);
        }
    }
}
