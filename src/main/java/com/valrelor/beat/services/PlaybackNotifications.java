/*
 * Builds and maintains the app's single ongoing playback notification, always posted under id 1,
 * so each notify call replaces what is shown. showNotification builds a Notification from an
 * expanded and a compact RemoteViews, stores it in status and puts the service in the foreground.
 * updateImpl later changes the play/pause icon, keep icon and cast label in those same views and
 * reposts status. loadImages fills in album art, from the image loader's memory cache or through
 * an asynchronous load, and reposts after each result. update defers updateImpl through
 * taskAfterCreating while onCreating is set, and the show and create tasks clear that flag before
 * running the deferred work.
 */
package com.valrelor.beat.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.MediaRouterHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.CoverImageLoader;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlaybackNotifications {

    /**
     * Recorded in currentReason by showNotification.
     */
    public enum CreationReason {NATURAL, DAILY_PUSH};

    private final Handler mainHandler;

    final BeatPlaybackService service;
    final NotificationManager notificationManager;

    final ExecutorService executor = NamedExecutors.newCachedThreadPool("Notification");

    /**
     * Checked by update; the show and create tasks reset it to false in a finally block, so an
     * exception while building cannot leave it set.
     */
    AtomicBoolean onCreating = new AtomicBoolean(false);

    /**
     * Set by NotificationCreateTask; updateImpl does nothing while it is null or has no track id.
     */
    IBeatPlayable currentPlayable;
    /**
     * Null until the first showNotification gets past setupContentView; after that updateImpl and
     * loadImages change the RemoteViews inside it in place.
     */
    Notification status;

    CreationReason currentReason;

    public PlaybackNotifications(BeatPlaybackService service, Handler mainHandler) {
        this.service = service;
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        this.mainHandler = mainHandler;
    }

    /**
     * While a refresh is running, each call replaces taskAfterCreating, so several updates
     * arriving during one refresh turn into a single updateImpl call after it.
     */
    protected final void update() {
        if (this.onCreating.get()) {
            taskAfterCreating = new Runnable() {

                @Override
                public final void run() {
                    updateImpl();
                }
            };
        } else {
            this.updateImpl();
        }
    }

    /**
     * Holds at most one deferred update; a newer assignment overwrites the older one.
     */
    Runnable taskAfterCreating = null;

    /**
     * Changes the existing views in status instead of building new ones, so the text and click
     * intents set by setupContentView stay as they were.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected final void updateImpl() {
        if ( this.service.playContext == null) {
            this.service.stop(true);
            return;
        }

        // Returns quietly until showNotification has built status and a playable with a track id
        // is known.
        if ( this.status == null || this.currentPlayable == null || this.currentPlayable.getTrackId() == null) {
            return;
        }

        boolean isPlaying = this.service.playerState == BeatPlaybackService.PlaybackState.PLAYING;

        // set proper button drawables here
        if (BeatUtil.isJellyBeanMR2Compatibility()) {
            // bigContentView is only touched under the same check that showNotification uses when
            // it assigns it.
            this.status.bigContentView.setImageViewResource(R.id.btn_now_play_playpause,
                    isPlaying ? R.drawable.btn_notibar_pause : R.drawable.btn_notibar_playing);
        }
        this.status.contentView.setImageViewResource(R.id.btn_now_play_playpause,
                !isPlaying ? R.drawable.btn_notibar_playing: R.drawable.btn_notibar_pause);

        // set proper drawables for keep button
        TrackContent trackContent = getTrackContent(this.currentPlayable);
        // A starred value of 2 counts as kept; a null TrackContent, for example an unknown track,
        // shows the unstarred icon.
        boolean isKept = trackContent != null && trackContent.getStarred() == 2;

        if (BeatUtil.isJellyBeanMR2Compatibility()) {
            this.status.bigContentView.setImageViewResource(R.id.btn_now_star,
                    isKept ? R.drawable.btn_notibar_starred : R.drawable.btn_notibar_unstarred);
        }
        this.status.contentView.setImageViewResource(R.id.btn_now_star,
                isKept ? R.drawable.btn_notibar_starred : R.drawable.btn_notibar_unstarred);

        if (BeatUtil.isJellyBeanMR2Compatibility()) {
            // set proper text for cast name
            this.status.bigContentView.setTextViewText(R.id.txt_noti_cast, MediaRouterHelper.getRouteInfo());
            // The cast label is hidden when the route info is the empty string and shown
            // otherwise.
            this.status.bigContentView.setViewVisibility(R.id.txt_noti_cast,
                    "".equals(MediaRouterHelper.getRouteInfo()) ? View.GONE : View.VISIBLE);
        }

        this.status.contentView.setTextViewText(R.id.txt_noti_cast, MediaRouterHelper.getRouteInfo());
        this.status.contentView.setViewVisibility(R.id.txt_noti_cast,
                "".equals(MediaRouterHelper.getRouteInfo()) ? View.GONE : View.VISIBLE);

        // The expanded view goes to loadImages only under the version check; otherwise null is
        // passed, and loadImages skips it.
        notificationManager.notify(1, this.status);
        loadImages(this.currentPlayable,
                BeatUtil.isJellyBeanMR2Compatibility() ? this.status.bigContentView : null,
                this.status.contentView);
    }

    /**
     * Fills one RemoteViews with texts, control visibility, the play/pause icon and broadcast
     * click intents; throws IllegalStateException when playContext is null, which showNotification
     * catches to abandon the build.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    final void setupContentView(final RemoteViews widget, final IBeatPlayable current) {
        // set proper texts here
        widget.setTextViewText(R.id.txt_now_play_artist, current.getArtist());
        widget.setTextViewText(R.id.txt_now_play_track, current.getTitle());

        widget.setTextViewText(R.id.txt_noti_cast, MediaRouterHelper.getRouteInfo());
        widget.setViewVisibility(R.id.txt_noti_cast,
                "".equals(MediaRouterHelper.getRouteInfo()) ? View.GONE : View.VISIBLE);

        IBeatPlayContext ctx = this.service.playContext;
        if (ctx == null) {
            throw new IllegalStateException("playContext has gone");
        }

        // When control is not allowed, the control container and the close button are both hidden.
        if (!ctx.isControlAllowed()) {
            widget.setViewVisibility(R.id.cont_player_control, View.GONE);
            widget.setViewVisibility(R.id.btn_noti_close, View.GONE);
        } else {
            widget.setViewVisibility(R.id.cont_player_control, View.VISIBLE);
            widget.setViewVisibility(R.id.btn_noti_close, View.VISIBLE);
        }

        // set proper button drawables here
        if (this.service.playerState == BeatPlaybackService.PlaybackState.PLAYING) {
            widget.setImageViewResource(R.id.btn_now_play_playpause, R.drawable.btn_notibar_pause);
        } else {
            widget.setImageViewResource(R.id.btn_now_play_playpause, R.drawable.btn_notibar_playing);
        }

        // set proper pendingintents here
        Intent playPauseIntent = new Intent("com.valrelor.beat.playservicecmd.togglepause");
        // Every broadcast uses request code 0 with FLAG_UPDATE_CURRENT; the different actions keep
        // them as separate PendingIntents, and for togglekeep the trackId extra of an earlier one
        // is replaced with the current track's.
        widget.setOnClickPendingIntent(R.id.btn_now_play_playpause,
                PendingIntent.getBroadcast(this.service, 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent prevIntent = new Intent("com.valrelor.beat.playservicecmd.previous");
        widget.setOnClickPendingIntent(R.id.btn_now_play_prev,
                PendingIntent.getBroadcast(this.service, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        Intent nextIntent = new Intent("com.valrelor.beat.playservicecmd.next");
        widget.setOnClickPendingIntent(R.id.btn_now_play_next,
                PendingIntent.getBroadcast(this.service, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // With no track id the star button gets no click intent, because the widget was created
        // new in showNotification.
        if (current.getTrackId() != null) {
            Intent keepIntent = new Intent("com.valrelor.beat.playservicecmd.togglekeep");
            keepIntent.putExtra("trackId", current.getTrackId());
            widget.setOnClickPendingIntent(R.id.btn_now_star,
                    PendingIntent.getBroadcast(this.service, 0, keepIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // set proper UI for keep button
        TrackContent trackContent = getTrackContent(current);

        if (trackContent != null && trackContent.getStarred() == 2) {
            widget.setImageViewResource(R.id.btn_now_star, R.drawable.btn_notibar_starred);
        } else {
            widget.setImageViewResource(R.id.btn_now_star, R.drawable.btn_notibar_unstarred);
        }

        // close
        Intent closeIntent = new Intent("com.valrelor.beat.playservicecmd.closenoti");
        widget.setOnClickPendingIntent(R.id.btn_noti_close,
                PendingIntent.getBroadcast(this.service, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * A 30-character id is looked up with getTrackByTrackId and any other non-null id with
     * getTrackByMediaId; a null id gives null.
     */
    private TrackContent getTrackContent(IBeatPlayable current) {
        TrackContent trackContent = null;

        String trackId = current.getTrackId();

        if (trackId != null && trackId.length() == 30) {
            try {
                // If this lookup throws, the stack trace is printed and null is returned, which
                // callers treat as not kept.
                trackContent = TrackProvider.i(service).getTrackByTrackId(current.getTrackId());
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (trackId != null) {
            trackContent = TrackProvider.i(service).getTrackByMediaId(current.getTrackId());
        }

        return trackContent;
    }

    /**
     * Builds a new notification for the given playable and, unless playback is stopped, posts it
     * with startForeground; if there is no play context it stops the service instead.
     */
    void showNotification(IBeatPlayable currentPlayable, CreationReason creationReason) {
        if (this.service.playContext == null) {
            this.service.stop(true);
            return;
        }

        // Recorded even if the build is abandoned below.
        this.currentReason = creationReason;

        RemoteViews bigWidget = new RemoteViews(this.service.getPackageName(), R.layout.widget_playservice);
        RemoteViews smallWidget = new RemoteViews(this.service.getPackageName(), R.layout.widget_mini_playservice);

        // The app-name title and text are placeholders that the two calls below replace with the
        // playable's title and album.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.service)
                .setContentTitle(this.service.getString(R.string.app_name))
                .setContentText(this.service.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setSmallIcon(R.drawable.icon_logo);

        builder.setContentTitle(currentPlayable.getTitle());
        builder.setContentText(currentPlayable.getAlbum());

        try {
            // If the play context disappears during setup, the method returns early and status
            // keeps the previous notification.
            setupContentView(bigWidget, currentPlayable);
            setupContentView(smallWidget, currentPlayable);
        } catch (IllegalStateException e) {
            Log.w("beat.player.noti", "PlayContext has gone on preparing Notification object");
            return;
        }

        // Tapping the notification starts the activity stack returned by the play context's
        // getIntents.
        builder.setContentIntent(PendingIntent.getActivities(this.service, 0,
                this.service.playContext.getIntents(), PendingIntent.FLAG_UPDATE_CURRENT));

        builder.setPriority(Notification.PRIORITY_MAX);
        if (BeatUtil.isLollipopCompatibility()) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // status is assigned before the STOPPED check, so a later updateImpl finds the new
        // notification even when this call does not show it.
        this.status = builder.build();

        if (BeatUtil.isJellyBeanMR2Compatibility()) {
            this.status.bigContentView = bigWidget;
        }
        this.status.contentView = smallWidget;

        // The ongoing flag stops the user from swiping the notification away.
        this.status.flags |= Notification.FLAG_ONGOING_EVENT;
        this.status.icon = R.drawable.icon_logo;

        if (this.service.playerState == BeatPlaybackService.PlaybackState.STOPPED) {
            return;
        }

        // Ticker text is set only when ScreenObserver reports no recently shown activity.
        if (ScreenObserver.getRecentShownActivity() == null) {
            this.status.tickerText =
                    this.service.getString(R.string.now_playing_ticker, currentPlayable.getTitle(), currentPlayable.getArtist());
        }

        // loadImages may already notify id 1 itself, on an empty URL or a cache hit;
        // startForeground uses the same id, so the same notification is updated.
        loadImages(currentPlayable, bigWidget, smallWidget);

        this.service.startForeground(1, this.status);
    }

    /**
     * Runs once per non-null view, expanded then compact, picks an image URL for each, and reposts
     * status after an image or fallback is applied.
     */
    final void loadImages(IBeatPlayable currentPlayable, final RemoteViews bigWidget, final RemoteViews smallWidget) {
        for (final RemoteViews widget : new RemoteViews[]{bigWidget, smallWidget}) {
            // A null view is skipped.
            if (widget == null) {
                continue;
            }

            final String imageUrl;
            final int imageSize;

            if (widget == bigWidget) {
                // The expanded view asks for a 128dp image and the compact view for 64dp, each
                // converted to pixels.
                imageSize = ScreenUtil.toPx(128.0F);
            } else {
                imageSize = ScreenUtil.toPx(64.0F);
            }

            RadioSessionPolicy data = BeatApp.getCurrentRadioCreditPolicy();
            // For a radio context, the forecast image is used when the preview stop count is
            // positive or when credits are in use and used up; for example, useCredits true with 0
            // credits selects forecastImageUrl.
            if (service.playContext instanceof RadioPlayContext
                    && (BeatPreference.getPreviewStopCount() > 0 || (data != null && data.useCredits() && data.getCredits() <= 0))) {
                RadioPlayContext playContext = (RadioPlayContext) this.service.playContext;
                imageUrl = playContext.forecastImageUrl;
                // The chosen URL is written back into the playable, so later getCoverUrl calls on
                // it return this image.
                currentPlayable.setCoverUrl(imageUrl);
            } else {
                currentPlayable.setCoverUrl(currentPlayable.getOriginCoverUrl());
                imageUrl = ImageHelper.getAlbumCoverUrlBySize(currentPlayable.getCoverUrl(), imageSize, imageSize);
            }

            // With no URL, no image is set on the view and status is reposted as it is.
            if (TextUtils.isEmpty(imageUrl)) {
                notificationManager.notify(1, this.status);
            } else {
                // Any memory cache key that begins with imageUrl counts as a hit, and the first
                // matching bitmap collected is applied right away.
                MemoryCache memCache = ImageLoader.getInstance().getMemoryCache();
                Collection<String> keySet = memCache.keys();

                List<Bitmap> list = new ArrayList<>();
                for (String key : keySet) {
                    if (key.startsWith(imageUrl)) {
                        list.add(memCache.get(key));
                    }
                }

                if (list.size() > 0) {
                    widget.setImageViewBitmap(R.id.img_now_play_album, list.get(0));
                    notificationManager.notify(1, this.status);
                } else {

                    // On a cache miss the image loads asynchronously with mainHandler; each
                    // callback reads the status field when it runs, not the value it had when the
                    // load started.
                    CoverImageLoader.displayImage(currentPlayable, imageSize, imageSize, this.mainHandler,
                            new CoverImageLoader.CoverLoadingListener() {

                        @Override
                        public final void onLoadingCompleted(Bitmap bitmap) {
                            // A null or recycled bitmap falls back to the default album art, just
                            // like a failed load.
                            if (widget != null && bitmap != null && !bitmap.isRecycled()) {
                                widget.setImageViewBitmap(R.id.img_now_play_album, bitmap);
                            } else {
                                if (widget != null) {
                                    widget.setImageViewResource(R.id.img_now_play_album, R.drawable.albumart_default);
                                }
                            }
                            notificationManager.notify(1, PlaybackNotifications.this.status);
                        }

                        @Override
                        public final void onLoadingFailed() {
                            if (widget != null) {
                                widget.setImageViewResource(R.id.img_now_play_album, R.drawable.albumart_default);
                            }
                            notificationManager.notify(1, PlaybackNotifications.this.status);
                        }
                    });
                }
            }
        }
    }
}
