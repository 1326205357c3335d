package com.valrelor.beat.services;

import android.util.Log;

/**
 * Resolves the current playable, shows its notification, then runs any refresh deferred during
 * creation.
 */
final class NotificationCreateTask implements Runnable {

    private PlaybackNotifications notifications;

    NotificationCreateTask(PlaybackNotifications notifications) {
        this.notifications = notifications;
    }

    @Override
    public final void run() {
        try {
            // showNotification runs inside the callback, so exceptions there are logged and do not
            // escape into the caller.
            this.notifications.service.getCurrentPlayable(new IBeatPlayContext.PlayableResultCallback() {

                @Override
                public final void onResult(IBeatPlayable result) {
                    NotificationCreateTask.this.notifications.currentPlayable = result;
                    try {
                        NotificationCreateTask.this.notifications.showNotification(
                                result, PlaybackNotifications.CreationReason.NATURAL);
                    } catch (Exception e) {
                        Log.e("beat.player.noti", "Error occurs but ignored", e);
                    }
                }

                @Override
                public final void onError(Throwable throwable) {
                    Log.e("beat.player.noti", "create::getCurrentPlayable", throwable);
                }
            });
        } finally {
            // Cleared even on failure, so update() does not keep deferring forever.
            this.notifications.onCreating.set(false);
        }

        // This runs once getCurrentPlayable returns, and only after the clear: an update deferred during
        // this refresh would find no one to run it. If status is still null then, updateImpl returns
        // without effect.
        if (this.notifications.taskAfterCreating != null) {
            this.notifications.taskAfterCreating.run();
        }
    }
}
