/*
 * Receives GCM push events for the app. Registration tokens are stored and sent to the server, and
 * unregistration deletes the token on the server. Each incoming message becomes a system
 * notification, an in-app toast, a dialog or a playback update. onMessage first resolves the
 * signed-in user asynchronously, builds a string-keyed map from the push extras, drops pushes
 * addressed to another recipient, then dispatches on the "_type" value. Most branches pass a
 * prepared builder to processFinallyWithUser, which looks up a user, loads their picture and posts
 * the notification with it as the large icon. Notification ids are fixed offsets plus payload ids,
 * so a later push with the same id replaces the earlier notification.
 */
package com.valrelor.beat;

import com.valrelor.beat.utils.NotificationHelper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.valrelor.beat.activities.GiftReplyViewActivity;
import com.valrelor.beat.activities.LandingActivity;
import com.valrelor.beat.activities.MixReceivedActivity;
import com.valrelor.beat.activities.NotiDialogActivity;
import com.valrelor.beat.activities.ReviewViewActivity;
import com.valrelor.beat.activities.VoucherStatusActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.GCMTokenService;
import com.valrelor.beat.api.services.LogService;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.PlayTrackContent;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.PlayTrackResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.android.gcm.GCMBaseIntentService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The annotation lets lint accept Lollipop-level calls in this class without a version check. It
 * adds no runtime guard.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The base class receives the sender id from string resources, so BeatApp.getInstance()
        // must already return a live instance when the system creates this service.
        super(BeatApp.getInstance().getResources().getString(R.string.GCM_SENDER_ID));
    }

    @Override
    protected final void onRegistered(Context context, String token) {
        // Network work is not done here; sendPushToken moves it onto its own thread.
        sendPushToken(token);
        return;
    }

    @Override
    protected final void onUnregistered(Context context, String token) {
        new StringBuilder("Received GCM unregistered event: token=").append(token);
        // The token service is obtained from the application context, so it does not depend on the
        // lifetime of the Context passed to this callback.
        final GCMTokenService gcmTokenService = (GCMTokenService) GCMTokenService.serviceFromAppContext(GCMTokenService.class);
        // deleteToken returns a future, and then() attaches the callback to it. The Boolean result
        // is only appended to a builder, and failures get no handling here.
        BeatApp.getInstance().then(gcmTokenService.deleteToken(token), new CompleteCallback<Boolean>() {
            @Override
            protected void onSuccess(Boolean result) {
                new StringBuilder("GCM Token Unregist Result:: ").append(result);
            }
        });
    }

    @Override
    protected final void onError(Context context, final String errorId) {
        // Registration errors are not retried or reported from this method; the error id is only
        // appended to a builder.
        new StringBuilder("error while gcm registration ").append(errorId);
    }

    /**
     * Static so that code outside the GCM callbacks can re-send a token. The work runs on a new
     * thread because result.get blocks and the callers may be on the main thread.
     */
    public static void sendPushToken(final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits one second before reading the device id and calling the server.
                    Thread.currentThread().sleep(1000);
                    BeatApp app = BeatApp.getInstance();
                    String deviceId = app.getDeviceIdString();
                    // The token is saved locally before the server call, so the local copy exists
                    // even when registration below fails or times out.
                    BeatPreference.savePushToken(token);
                    Future<Boolean> result = new GCMTokenService(app).registToken(deviceId, token);
                    // Blocks this worker thread until the server answers, for at most five
                    // minutes. A timeout raises TimeoutException, which the catch below handles
                    // like any other failure.
                    result.get(5, TimeUnit.MINUTES);
                } catch (Exception e) {
                    // Every failure, including an interrupted sleep, is only logged. There is no
                    // retry, so the token stays unregistered until sendPushToken is called again.
                    Log.e("beat.gcm", "Cannot register push token", e);
                }
            }
        }).start();
    }

    /**
     * Holds the user read by the most recent onMessage. Each message overwrites it, and the
     * "someone_follows_you" branch checks it for null.
     */
    private UserContent currentUser;

    @Override
    protected final void onMessage(final Context context, final Intent intent) {
        // Every push waits for this lookup. A null result means nobody is signed in, and the push
        // is dropped with a warning.
        UserResolver.i(this).getCurrentUserAsync(new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    try {
                        // Resumes the shared image loader so the picture loads started by the
                        // branches below are not held back by a pause elsewhere in the app.
                        ImageLoader.getInstance().resume();

                        // These sizes come back in pixels and are used only by the
                        // "mix_sharing_take" branch to build a sized picture URL.
                        final float largeIconWidth = context.getResources().getDimension(android.R.dimen.notification_large_icon_width);
                        final float largeIconHeight = context.getResources().getDimension(android.R.dimen.notification_large_icon_height);

                        Map<String, Object> data;

                        // Two payload forms are accepted: a JSON object in a single "data" extra,
                        // or plain extras that are copied key by key.
                        if (intent.getExtras() != null && intent.getExtras().containsKey("data")) {
                            try {
                                // Jackson maps the JSON into HashMap<String, Object>. Integers
                                // that fit in an int become Integer and strings stay String. For
                                // example, {"heart_count":3} yields Integer 3, which is why later
                                // code calls toString() before parseInt.
                                data = MapperFactory.getMapper().readValue(intent.getExtras().getString("data"),
                                        TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, Object.class));
                            } catch (IOException e) {
                                // Malformed JSON drops the push after logging the raw text. No
                                // notification is shown.
                                Log.e("beat.gcm", "Cannot parse gcm data " + intent.getExtras().getString("data"), e);
                                return;
                            }
                        } else if (intent.getExtras() == null) {
                            // A message without extras has neither a type nor a body, so it is
                            // logged and ignored.
                            Log.w("beat.gcm", "Unexpected GCM Message " + intent.getExtras());
                            return;
                        } else {
                            // Each extra is copied with its bundle type unchanged. Later casts
                            // such as (String) data.get(...) then depend on the sender putting
                            // strings in.
                            data = new HashMap<String, Object>();
                            for (String key : intent.getExtras().keySet()) {
                                data.put(key, intent.getExtras().get(key));
                            }
                        }

                        // The current user is read again synchronously into the shared field that
                        // the follower branch checks.
                        currentUser = UserResolver.i(GCMIntentService.this).getCurrentUser();

                        // When no user is cached or no "recipient" key is present, the push is
                        // shown to whoever is signed in.
                        if (currentUser != null && data.containsKey("recipient")) {
                            String recipient = (String)data.get("recipient");
                            // Example: a recipient of "u2" while "u1" is signed in returns here
                            // silently. An empty recipient is treated as no recipient.
                            if (!TextUtils.isEmpty(recipient) && !recipient.equals(currentUser.getUserId())) {
                                // GCM Push not for current user
                                return;
                            }
                        }

                        String appName = context.getResources().getString(R.string.app_name);
                        // The value is cast, so a non-string "_type" throws ClassCastException and
                        // lands in the outer catch.
                        final String type = (String)data.get("_type");

                        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
                        // Every notification built from this builder has no sound, lights on, and
                        // a vibrate pattern of 0 ms delay then 100 ms on. Branches only change the
                        // text, icon, intent and style.
                        final NotificationCompat.Builder notificationBuilder = NotificationHelper.getDefaultNotificationBuilder(context, appName, "")
                                .setSound(null)
                                .setDefaults(Notification.DEFAULT_LIGHTS)
                                .setVibrate(new long[]{ 0, 100 });

                        // A push without "_type" is a plain text message and must carry "message".
                        // It always opens the home screen.
                        if (type == null) {
                            if (!data.containsKey("message")) {
                                Log.e("beat.gcm", "Beat GCM message should have 'message' or '_type' in payload");
                                return;
                            }
                            notificationBuilder.setContentText(data.get("message").toString());
                            // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent that matches
                            // this one (request code 0 and an intent equal apart from extras)
                            // before creating the new one.
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, HomeActivity.getIntent(context), PendingIntent.FLAG_CANCEL_CURRENT));
                            // The id comes from the clock, cast to int (low 32 bits, so it can be
                            // negative). Separate plain messages therefore do not replace each
                            // other.
                            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
                            return;
                        } else if ("syncplay".equals(type)) {
                            // toString() on a missing key throws NullPointerException. The outer
                            // catch logs it, and nothing is shown for this push.
                            String channelId = data.get("channel_id").toString();
                            String senderId = data.get("host_id").toString();
                            String senderName = data.get("host_name").toString();
                            String mixId = data.get("mix_id").toString();
                            String mixName = data.get("mix_name").toString();
                            // mix_cover and tracks_count are cast rather than converted, so they
                            // must arrive as strings or null.
                            String mixCover = (String) data.get("mix_cover");
                            String tracksCount = (String) data.get("tracks_count");

                            // An implicit intent resolved by its action string. Tapping the
                            // notification starts whichever activity declares that action, with
                            // the channel id attached.
                            Intent joinIntent = new Intent("com.valrelor.beat.syncplay.JOIN");
                            joinIntent.putExtra("channelId", channelId);

                            // set notification
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this, 0, joinIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                            notificationBuilder.setContentText(String.format(getString(R.string.notify_request_sync_play), senderName, mixName));
                            notificationBuilder.setSmallIcon(R.drawable.icon_notification_syncplay);

                            // The notification id is the mix id plus 10000; mix "7" gives 10007. A
                            // non-numeric mix id throws here, before the dialog below is built.
                            processFinallyWithUser(getApplicationContext(), senderId, notificationManager, notificationBuilder, Integer.parseInt(mixId) + 10000);
                            // display dialog
                            Bundle bundle = new Bundle();
                            // These extras carry the sync-play invitation details to
                            // NotiDialogActivity.
                            bundle.putInt("type", 1);
                            bundle.putString("channel_id", channelId);
                            bundle.putString("sender_name", senderName);
                            bundle.putString("mix_id", mixId);
                            bundle.putString("mix_name", mixName);
                            bundle.putString("mix_cover", mixCover);
                            bundle.putString("tracks_count", tracksCount);

                            Intent activityIntent = new Intent(getApplicationContext(), NotiDialogActivity.class);
                            activityIntent.putExtras(bundle);
                            // A one-shot PendingIntent is sent immediately, so the invitation
                            // dialog opens without waiting for a tap on the notification.
                            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_ONE_SHOT);
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // A cancelled PendingIntent only prints a stack trace. The
                                // notification posted above still stands.
                                e.printStackTrace();
                            }
                        } else if ("play_track".equals(type)) {
                            // A "play_track" push updates playback state through the resolver and
                            // posts no notification.
                            final PlayTrackContent trackContent = new PlayTrackContent(data);
                            PlayTrackResolver.i(getApplicationContext()).notifyPlaying(trackContent);
                        }

                        // The branches in this block run only when the build is not the global
                        // version. In the global version these types reach the second chain below.
                        if (!BeatPreference.isGlobalVersion()) {
                            if ("mix_sharing".equals(type)) {
                                // The share id must be numeric, because it also forms the
                                // notification id below.
                                String shareId = data.get("id").toString();
                                String senderName = (String)data.get("sender_name");

                                final Intent i = MixReceivedActivity.createViewIntent(shareId);
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
                                notificationBuilder.setContentText(String.format(GCMIntentService.this.getResources().getString(R.string.notification_mix_sharing), senderName));
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_gift);

                                // Example: share id "12" posts notification 40012. It is posted
                                // directly, without a user picture.
                                notificationManager.notify(Integer.parseInt(shareId) + 40000, notificationBuilder.build());

                                // The same intent is reused for an in-app toast, so pressing the
                                // toast opens the same received-mix screen as the notification.
                                final String msg = getString(R.string.somebody_sent_gift, senderName, getString(R.string.mix));
                                ToastContent toastContent = new ToastContent(ToastContent.TYPE.MIX);
                                toastContent.title = msg;
                                toastContent.body = getString(R.string.toast_press_to_check);
                                toastContent.intent = i;
                                BeatToastDialog.showToast(toastContent);
                            } else if ("mix_sharing_reply".equals(type)) {

                                // String.valueOf accepts a numeric or string id but yields "null"
                                // for a missing key, which parseInt then rejects.
                                final String id = String.valueOf(data.get("id"));
                                String replierId = data.get("replier_id").toString();
                                String replierName = data.get("replier_name").toString();
                                String replierEmail = data.get("replier_email").toString();
                                String replierPicture = data.get("replier_picture").toString();
                                String note = data.get("reply_note").toString();
                                // The sticker id must be numeric; parseInt throws otherwise and
                                // the push is dropped by the outer catch.
                                int sticker_id = Integer.parseInt(data.get("reply_note_sticker_id").toString());
                                String mixId = data.get("mix_id").toString();
                                String mixName = data.get("mix_name").toString();

                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_like);
                                notificationBuilder.setContentText(getString(R.string.notification_mix_sharing_reply, replierName));
                                // A User model is assembled from the payload so the reply screen
                                // can show the replier without another lookup.
                                User sender = new User(replierId, replierName, replierEmail);
                                sender.setPictureUrl(replierPicture);
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, GiftReplyViewActivity.getIntent(context, sender, note, sticker_id), PendingIntent.FLAG_CANCEL_CURRENT));
                                // The offset is the same as "mix_sharing": a reply with id 12 also
                                // uses 40012 and replaces a sharing notification with that id.
                                processFinallyWithUser(context, replierId, notificationManager, notificationBuilder, 40000 + Integer.parseInt(id));
                            } else if ("mix_sharing_take".equals(type)) { // someone got my mix


                                String id = data.get("id").toString();
                                String receiverId = (String)data.get("receiver_id");
                                String receiverName = (String)data.get("receiver_name");
                                String receiverPicture = (String)data.get("receiver_picture");
                                String mixId = data.get("mix_id").toString();
                                Object mixCover = data.get("mix_cover");
                                String mixName = (String)data.get("mix_name");

                                // The receiver's name and the mix name fill the format string;
                                // either may be null, because they are cast and not required.
                                final String msg = GCMIntentService.this.getResources().getString(R.string.notification_mix_sharing_take, receiverName, mixName);

                                notificationBuilder.setContentText(msg);
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_gift);

                                // The notification opens the booth screen of the user who took the
                                // mix.
                                final Intent i = BoothActivity.getStartIntent(context, receiverId, 4);
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(GCMIntentService.this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));

                                String pictureUrl = String.format("%s%d/", receiverPicture, ScreenUtil.toPx(Math.max(largeIconWidth, largeIconHeight)));
                                new StringBuilder("pictureUrl = ").append(pictureUrl);

                                // A clock-based id keeps each "take" notification separate instead
                                // of replacing the previous one.
                                processFinallyWithUser(context, receiverId, notificationManager, notificationBuilder, (int) System.currentTimeMillis());
                                // The toast is shown at once, while the notification waits for the
                                // user lookup and picture load in processFinallyWithUser.
                                BeatToastDialog.showUserToast(context, receiverId, msg, i);

                            } else if ("received_voucher_gift".equals(type)) {
                                Log.i("beat.gcm", "Voucher gift received! " + data);
                                // The large icon comes from "user_id", and String.valueOf turns a
                                // missing value into the literal "null".
                                final String id = String.valueOf(data.get("user_id"));
                                final String msg = context.getString(R.string.voucher_gift_received,
                                        String.valueOf(data.get("sender_name")),
                                        String.valueOf(data.get("voucher_name")));
                                notificationBuilder.setContentText(msg);

                                final Intent intent = new Intent(context, VoucherStatusActivity.class);
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_gift);

                                // The fixed id 30000 means a newer voucher gift notification
                                // replaces the older one.
                                processFinallyWithUser(context, id, notificationManager, notificationBuilder, 30000);
                                BeatToastDialog.showUserToast(context, id, msg, intent);
                            } else if ("someone_likes_your_mix".equals(type) && isAllowed(1, context)) {
                                final String id = String.valueOf(data.get("user_id"));
                                final String userName = String.valueOf(data.get("user_name"));
                                final String mixId = String.valueOf(data.get("mix_id"));
                                final String msg = context.getString(R.string.notification_someone_like_yourmix, userName, String.valueOf(data.get("mix_name")));
                                notificationBuilder.setContentText(msg);
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_like);

                                // The notification waits for the mix lookup, because its tap
                                // intent needs the loaded MixContent.
                                MixResolver.i(context).getMix(mixId, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        MixContent mixContent = (MixContent) result;
                                        final Intent intent = MixInfoActivity.Companion.createIntent(context, mixContent, 0, null);
                                        // The content intent is set on the shared builder only
                                        // inside this callback, after the builder was filled in
                                        // above.
                                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                                        BeatToastDialog.showUserToast(context, id, msg, intent);

                                        // Fixed id 50000: each new like replaces the previous like
                                        // notification.
                                        processFinallyWithUser(context, id, notificationManager, notificationBuilder, 50000);
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        // When the mix cannot be loaded, neither a toast nor a
                                        // notification appears.
                                        error.printStackTrace();
                                    }
                                });

                            } else if ("received_track_gift".equals(type)) {
                                Log.i("beat.gcm", "Track gift received! " + data);
                                final String trackGifter = String.valueOf(data.get("sender_name"));
                                final String trackTitle = String.valueOf(data.get("track_name"));
                                // Missing sender or track names appear as the text "null" in the
                                // message.
                                final String msg = context.getString(R.string.track_gift_received, trackGifter, trackTitle);
                                notificationBuilder.setContentText(msg);
                                // "track_ids" is a comma-separated string; "11,12" gives
                                // ["11","12"]. The notification opens the first track, and every
                                // id is passed to buyTracks.
                                if (data.containsKey("track_ids")) {
                                    String trackIdsStr = (String)data.get("track_ids");
                                    final String[] trackIds = trackIdsStr.split(",");
                                    // split never returns null and returns at least one element,
                                    // so the check passes whenever the key is present.
                                    if (trackIds != null && trackIds.length > 0) {
                                        final Intent firstTrackIntent = TrackInfoActivity.Companion.createIntent(
                                                context, trackIds[0]);
                                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0,
                                                TrackInfoActivity.Companion.createIntent(context, trackIds[0]), PendingIntent.FLAG_CANCEL_CURRENT));

                                        // the purchase result is not used
                                        TrackResolver.i(context).buyTracks(trackIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                            @Override
                                            public void onSuccess(Object result) {
                                            }
                                            @Override
                                            public void onError(Throwable error) {
                                            }
                                        });
                                    }
                                }
                                // Without "track_ids" the notification is still posted, but it has
                                // no content intent set by this branch.
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_gift);
                                // Fixed id 90000, posted directly without a user lookup.
                                notificationManager.notify(90000, notificationBuilder.build());
                            } else if ("voucher_to_be_expired".equals(type)) {
                                String id = data.get("voucher_id").toString();
                                String userId = data.get("user_id").toString();
                                String voucherName = data.get("voucher_name").toString();
                                // The payload's "point" value supplies the discount rate shown in
                                // the message and must parse as an int.
                                int discountRate = Integer.parseInt(data.get("point").toString());
                                notificationBuilder.setContentText(context.getString(R.string.voucher_to_be_expired, voucherName, discountRate));
                                // The big-text style shows the full message when the notification
                                // is expanded, where the single content line could be cut off.
                                notificationBuilder.setStyle(
                                        new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.voucher_to_be_expired, voucherName, discountRate)));

                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, VoucherStatusActivity.class),
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                                // Example: voucher "5" posts notification 120005, so each voucher
                                // keeps its own expiry notification.
                                notificationManager.notify(120000 + Integer.parseInt(id), notificationBuilder.build());
                            } else if ("someone_gives_you_heart".equals(type)) {
                                String friendId = data.get("friend_id").toString();
                                String friendName = data.get("friend_name").toString();
                                int heart_count = Integer.parseInt(data.get("heart_count").toString());
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_like);
                                notificationBuilder.setContentText(getString(R.string.notification_friend_give_you_heart, friendName, heart_count));
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, HomeActivity.getIntent(context, R.id.menu_news, 1),
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                                // Example: friend "42" posts 130042. The friend id must be numeric
                                // both for the id and for the user lookup.
                                processFinallyWithUser(context, friendId, notificationManager, notificationBuilder, 130000 + Integer.parseInt(friendId));
                            } else if ("charge_heart".equals(type)) {
                                String source = data.get("source").toString();
                                // heart_count must parse as an int; it fills the count in the
                                // message.
                                int heart_count = Integer.parseInt(data.get("heart_count").toString());
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_like);
                                notificationBuilder.setContentText(getString(R.string.notification_charge_heart, heart_count));
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, HomeActivity.getIntent(context, R.id.menu_news, 1),
                                        PendingIntent.FLAG_CANCEL_CURRENT));
                                // The id offset uses the source string's hash. "ab" hashes to
                                // 97*31+98 = 3105, giving 138105. Negative hashes give ids below
                                // 135000.
                                notificationManager.notify(135000 + source.hashCode(), notificationBuilder.build());
                            } else if ("track_received".equals(type)) {
                                String trackId = data.get("track_id").toString();
                                String mixId = data.get("received_mix_id").toString();
                                String senderId = data.get("sender_id").toString();
                                String senderName = data.get("sender_name").toString();
                                String senderPicture = data.get("sender_picture").toString();
                                String body = data.get("body").toString();

                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_gift);
                                final String msg = getString(R.string.notification_track_received, senderName);
                                notificationBuilder.setContentText(msg);

                                // The notification and toast wait for the mix lookup so they can
                                // open the received mix.
                                MixResolver.i(context).getMix(mixId, true, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        MixContent mixContent = (MixContent) result;
                                        final Intent i = MixInfoActivity.Companion.createIntent(context, mixContent, 0, null);
                                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
                                        processFinallyWithUser(context, senderId, notificationManager, notificationBuilder, 160000);
                                        BeatToastDialog.showUserToast(context, senderId, msg, i);
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        // When the mix cannot be loaded, the same notification and
                                        // toast still appear but open the home screen instead.
                                        error.printStackTrace();
                                        final Intent i = HomeActivity.getIntent(context);
                                        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
                                        processFinallyWithUser(context, senderId, notificationManager, notificationBuilder, 160000);
                                        BeatToastDialog.showUserToast(context, senderId, msg, i);
                                    }
                                });
                            }
                        }
                        // This second chain runs after the first one for every push, in both the
                        // global and non-global versions. Bit 16 must be set in the push
                        // preference set.
                        if ("someone_follows_you".equals(type) && isAllowed(16, context)) {
                            Log.i("beat.gcm", "Someone follows you! " + data);
                            // The shared field was set at the start of this message; if no cached
                            // user was found, the follow push shows nothing.
                            if (currentUser != null) {
                                final String id = String.valueOf(data.get("follower_id"));
                                final String followerName = String.valueOf(data.get("follower_name"));
                                final String followerEmail = String.valueOf(data.get("follower_email"));
                                final String notification = context.getString(R.string.notification_new_follower, followerName);

                                notificationBuilder.setContentText(notification);
                                notificationBuilder.setSmallIcon(R.drawable.icon_notification_person);

                                // Both the toast and the notification open the follower's booth.
                                final Intent i = BoothActivity.getStartIntent(context, id, 0);
                                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT));

                                BeatToastDialog.showUserToast(context, id, notification, i);
                                // Fixed id 20000: a newer follower notification replaces the
                                // previous one.
                                processFinallyWithUser(context, id, notificationManager, notificationBuilder, 20000);
                            }
                        } else if ("someone_likes_your_track_comment".equals(type) && isAllowed(1, context)) {
                            // reuse mix push noti setting
                            String id = String.valueOf(data.get("user_id"));
                            // Missing values become the text "null" through String.valueOf rather
                            // than throwing.
                            final String userName = String.valueOf(data.get("user_name"));
                            final String trackCommentId = String.valueOf(data.get("track_comment_id"));
                            final String msg = context.getString(R.string.notification_someone_like_your_review, userName);
                            notificationBuilder.setContentText(msg);
                            notificationBuilder.setSmallIcon(R.drawable.icon_notification_like);
                            final Intent intent = ReviewViewActivity.getStartIntent(context, trackCommentId, false);
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                            // Fixed id 80000, so only the latest like on a review stays in the
                            // notification bar.
                            processFinallyWithUser(context, id, notificationManager, notificationBuilder, 80000);
                            BeatToastDialog.showUserToast(context, id, msg, intent);
                            // The point cache is cleared after the notification is scheduled.
                            SyncPlayService.clearPointCache();
                        } else if ("someone_signup_by_sns".equals(type) && isAllowed(8, context)) {
                            // Requires bit 8 in the push preference set.
                            final String id = String.valueOf(data.get("user_id"));
                            final String userName = String.valueOf(data.get("user_name"));

                            // A missing "sns" key becomes an empty string, which the check below
                            // treats as unknown.
                            String sns = data.containsKey("sns") ? String.valueOf(data.get("sns")) : "";

                            String notification = null;
                            if ("twitter".equals(sns)) {
                                notification = context.getString(R.string.notification_someone_signup_by_twitter, userName);
                            } else if ("facebook".equals(sns)) {
                                notification = context.getString(R.string.notification_someone_signup_by_facebook, userName);
                            } else {
                                // Any network other than the two known ones is reported as an
                                // exception and returns without a notification.
                                BeatUtil.reportExceptionex(new RuntimeException("Unknown sns in push someone_signup_by_sns"));
                                return;
                            }

                            notificationBuilder.setContentText(notification);
                            notificationBuilder.setSmallIcon(R.drawable.icon_notification_person);
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, BoothActivity.getStartIntent(context, id, 0), PendingIntent.FLAG_CANCEL_CURRENT));

                            // Fixed id 70000: a newer sign-up notification replaces the earlier
                            // one.
                            processFinallyWithUser(context, id, notificationManager, notificationBuilder, 70000);
                        } else if ("track_comment_mention".equals(type) && isAllowed(2, context)) {
                            // Requires bit 2 in the push preference set; the mention opens the
                            // review in its normal mode.
                            final String id = String.valueOf(data.get("sender_id"));
                            final String userName = String.valueOf(data.get("sender_name"));
                            String userPicture = String.valueOf(data.get("sender_picture"));
                            final String trackCommentId = String.valueOf(data.get("track_comment_id"));
                            String body = String.valueOf(data.get("track_comment_body"));
                            final String msg = context.getString(R.string.notification_someone_mention_you_in_review, userName);
                            notificationBuilder.setContentText(msg);
                            notificationBuilder.setSmallIcon(R.drawable.icon_notification_like);
                            final Intent intent = ReviewViewActivity.getStartIntent(context, trackCommentId, false);
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
                            // Fixed id 110000, shared by all mention notifications.
                            processFinallyWithUser(context, id, notificationManager, notificationBuilder, 110000);
                            BeatToastDialog.showUserToast(context, id, msg, intent);
                        } else if ("someone_comments_to_your_review".equals(type) && isAllowed(4, context)) {
                            // Requires bit 4. Unlike the branches above, missing keys throw here,
                            // because toString() is called directly.
                            String userId = data.get("user_id").toString();
                            String userName = data.get("user_name").toString();
                            String trackCommentId = data.get("track_comment_id").toString();
                            String body = data.get("body").toString();

                            notificationBuilder.setSmallIcon(R.drawable.icon_notibar_small_comment);
                            // The comment body is placed in the notification text along with the
                            // commenter's name.
                            notificationBuilder.setContentText(getString(R.string.notification_someone_commented_my_review, userName, body));
                            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0,
                                    ReviewViewActivity.getStartIntent(context, trackCommentId, true),
                                    PendingIntent.FLAG_CANCEL_CURRENT));
                            // Example: review comment "9" posts 140009, so each review keeps its
                            // own notification.
                            processFinallyWithUser(context, userId, notificationManager, notificationBuilder, 140000 + Integer.parseInt(trackCommentId));
                        } else if ("radio_push".equals(type) && isAllowed(256, context)) {

                            // A random id keeps every radio push as a separate notification; two
                            // pushes collide only if the random ints match.
                            final int notiId = new Random().nextInt();
                            final String radioTitle = (String)data.get("radio_channel_name");
                            final String radioText = (String)data.get("text");
                            final String imageUrl = (String)data.get("image_url");
                            final String radioChannelId = (String)data.get("radio_channel_id");
                            final String trackId = (String)data.get("track_id");
                            final String radioPushType = (String)data.get("radio_push_type");

                            // Tapping sends a broadcast with this action, not an activity start,
                            // and the radio extras go with it.
                            final Intent intent = new Intent("com.valrelor.beat.noti.action.play_radio");
                            intent.putExtra("channel_id", radioChannelId);
                            intent.putExtra("track_id", trackId);
                            intent.putExtra("radio_push_type", radioPushType);
                            if (data.get("channel_episode_no") != null) {
                                // The episode number is cast to Integer, so it must arrive as a
                                // JSON number that fits in an int.
                                intent.putExtra("channel_episode_no", (Integer)data.get("channel_episode_no"));
                            }
                            if (data.get("channel_slot_id") != null) {
                                intent.putExtra("channel_slot_id", (String)data.get("channel_slot_id"));
                            }

                            // The notification is posted from this callback, so nothing appears
                            // until the image load finishes or fails.
                            ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent
                                    // and replaces its extras with this intent's.
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = NotificationHelper.getDefaultNotificationBuilder(context, radioTitle, radioText)
                                            .setLargeIcon(loadedImage)
                                            .setContentIntent(pendingIntent)
                                            .build();
                                    // Assignment replaces every flag the builder set with
                                    // auto-cancel alone, so tapping dismisses the notification.
                                    notification.flags = Notification.FLAG_AUTO_CANCEL;

                                    // A fresh manager is fetched because this callback runs after
                                    // the outer method has returned.
                                    NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

                                    notificationManager.notify(notiId, notification);
                                    if (loadedImage != null) {
                                        // The bitmap is recycled once the notification has been
                                        // posted.
                                        loadedImage.recycle();
                                    }

                                    // The radio event is logged only after the notification is
                                    // posted.
                                    LogService.logRadioEvent("radio_noti", radioPushType);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                    // A failed load goes through the same path with a null bitmap,
                                    // so the notification appears without a large icon.
                                    onLoadingComplete(imageUri, view, null);
                                }
                            });
                        } else if ("landing_url".equals(type)) {
                            // A random id keeps each landing notification separate.
                            final int notiId = new Random().nextInt();
                            final String url = (String)data.get("url");
                            final String body = (String)data.get("body");
                            final String imageUrl = (String)data.get("image");
                            final String eventId = (String)data.get("id");
                            final String title = (String)data.get("title");

                            // An empty or missing URL ends the push with no notification and no
                            // delivery log.
                            if (!TextUtils.isEmpty(url)) {
                                Uri uri = Uri.parse(url);
                                // Only URLs starting with "bpc" or "http" are handled; any other
                                // scheme is ignored without logging.
                                if (url.startsWith("bpc") || url.startsWith("http")) {
                                    Intent landingIntent = LandingActivity.getLandingIntent(context, uri, eventId, true);
                                    // CLEAR_TOP with NEW_TASK opens the landing screen in a task
                                    // of its own and clears activities above it, because the
                                    // intent is started from outside any activity.
                                    landingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                                    // The URL's "type" query parameter selects the chat message
                                    // format instead of a plain URL notification.
                                    final String uriType = uri.getQueryParameter("type");
                                    if ("jiver_message".equals(uriType)) { // jiver chat push format
                                        // Example: sender_id=42 in the URL gives the user id "+42"
                                        // for the lookup.
                                        final String opponentId = String.format("+%s", uri.getQueryParameter("sender_id"));

                                        // The unread-message check starts before the notification
                                        // is posted.
                                        JiverChattingHelper.getInstance().checkUnreadMessage();

                                        // load the sender's picture for the notification
                                        UserResolver.i(context).getUser(opponentId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                            // The chat notification shows the sender's name and
                                            // picture, so it waits for the user lookup and the
                                            // picture load.
                                            @Override
                                            public void onSuccess(Object result) {
                                                final UserContent userContent = (UserContent) result;
                                                // If the sender cannot be found, no chat
                                                // notification is shown.
                                                if (userContent != null) {
                                                    ImageLoader.getInstance().loadImage(userContent.getPictureUrl(), new SimpleImageLoadingListener() {
                                                        @Override
                                                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                            NotificationHelper.showChattingNoti(context, notiId, landingIntent, loadedImage, body, userContent.getName());
                                                        }

                                                        @Override
                                                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                            // A missing picture still posts the chat
                                                            // notification, just without a large icon.
                                                            NotificationHelper.showChattingNoti(context, notiId, landingIntent, null, body, userContent.getName());
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable error) {
                                                // A failed user lookup shows no chat notification;
                                                // the error is only printed.
                                                error.printStackTrace();
                                                // ignore
                                            }
                                        });
                                    } else if (TextUtils.isEmpty(imageUrl)) {
                                        // With no image URL, the notification is posted
                                        // immediately without a large icon.
                                        NotificationHelper.showUrlNoti(context, notiId, landingIntent, null, body, title);
                                    } else {
                                        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                // Both outcomes post the same notification, with or
                                                // without the loaded bitmap.
                                                if (loadedImage != null) {
                                                    NotificationHelper.showUrlNoti(context, notiId, landingIntent, loadedImage, body, title);
                                                } else {
                                                    NotificationHelper.showUrlNoti(context, notiId, landingIntent, null, body, title);
                                                }
                                            }
                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                // A failed image load still posts the notification,
                                                // just without the picture.
                                                NotificationHelper.showUrlNoti(context, notiId, landingIntent, null, body, title);
                                            }
                                        });
                                    }
                                    // The delivery log is sent as soon as the display is
                                    // scheduled, before any image or user load has finished.
                                    new GCMTokenService(context).sendURLPushLog(eventId, "delivery");
                                }
                            }
                        } else {
                            // Any type not matched in this second chain is logged here. The log
                            // uses the base class name as its tag.
                            Log.e("GCMBaseIntentService", "Unknown message type: " + type);
                        }
                    } catch (Throwable t) {
                        // Catches everything from parsing and dispatch, such as missing keys, bad
                        // casts and non-numeric ids. The push is then dropped after logging and
                        // reporting.
                        Log.e("beat.gcm", "Error onMessage", t);
                        BeatUtil.reportExceptionex(t);
                    }
                } else {
                    // not logged in
                    Log.w("GCMBaseIntentService", "PushMessage has been delivered, but the user didn't sign in");
                }

            }

            @Override
            public void onError(Throwable error) {
                // If the current user cannot be loaded, the push is dropped.
                Log.e("GCMBaseIntentService", "Couldn't get current user", error);
            }
        });
    }


    /**
     * Checks the notification categories enabled in preferences, stored as a bit set.
     */
    private static boolean isAllowed(int push, Context context) {
        int sets = BeatPreference.getPushNotificationSets(context);
        // Every bit in push must be set. Example: sets = 5 (binary 101) allows push 4 (5 & 4 = 4)
        // and blocks push 2 (5 & 2 = 0).
        return (sets & push) == push;
    }

    /**
     * Posts the notification with the given user's picture as the large icon. Every outcome posts
     * it: a loaded picture, a failed load, a null user, or a failed lookup. The builder must be
     * fully set before the call, although asynchronous callers may set its intent just before
     * calling.
     */
    final void processFinallyWithUser(final Context context, String id, final NotificationManager notificationManager, final NotificationCompat.Builder builder, final int notificationId) {
        UserResolver.i(context).getUser(id, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                UserContent userContent = (UserContent) result;
                // A null user skips the picture load and posts the notification at once.
                if (userContent != null) {
                    ImageLoader.getInstance().loadImage(userContent.getPictureUrl(), new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // The same builder and id are passed through, so an existing
                            // notification with this id is replaced.
                            NotificationHelper.showNotiWithLargeIcon(notificationManager, builder, notificationId, loadedImage);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // No profile picture
                            NotificationHelper.showNotiWithLargeIcon(notificationManager, builder, notificationId, null);
                        }
                    });
                } else {
                    NotificationHelper.showNotiWithLargeIcon(notificationManager, builder, notificationId, null);
                }
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                // A failed user lookup still posts the notification, without a large icon.
                NotificationHelper.showNotiWithLargeIcon(notificationManager, builder, notificationId, null);
            }
        });
    }
}
