/*
 * Runs one showNotification call for a fixed playable and reason, clears the in-progress flag in a
 * finally block so a failure cannot leave it set, and then runs any update that update() deferred
 * meanwhile.
 */
package com.valrelor.beat.services;

final class NotificationShowTask implements Runnable {

    private PlaybackNotifications notifications;
    private IBeatPlayable playable;
    private PlaybackNotifications.CreationReason reason;

    NotificationShowTask(PlaybackNotifications notifications, IBeatPlayable playable,
            PlaybackNotifications.CreationReason reason) {
        this.notifications = notifications;
        this.playable = playable;
        this.reason = reason;
    }

    @Override
    public final void run() {
        try {
            // If showNotification throws, the flag is still cleared but the exception propagates,
            // so the deferred update is skipped.
            this.notifications.showNotification(this.playable, this.reason);
        } finally {
            this.notifications.onCreating.set(false);
        }

        // Only after the clear: an update deferred during this refresh would find no one to run it.
        if (this.notifications.taskAfterCreating != null) {
            this.notifications.taskAfterCreating.run();
        }
    }
}
