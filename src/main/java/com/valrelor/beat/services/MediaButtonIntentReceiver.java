/*
 * Turns hardware media-button broadcasts into commands for BeatPlaybackService, each sent as an
 * intent action through startService. Only key releases count. Dedicated keys such as play, pause,
 * next and previous map to a command at once. Headset-hook and play/pause releases are counted in
 * a static counter, and a task posted 500 ms after the first release turns the total into
 * toggle-pause, next or previous.
 */
package com.valrelor.beat.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {

    /**
     * keyCode holds the headset or play/pause code that the delayed task maps to a command;
     * keyAction keeps the last event's action.
     */
    private int keyAction = 0, keyCode = 0;
    private Context context;

    /**
     * Number of counted releases since the first one that opened the current 500 ms window; 0
     * means no window is open and the next release will schedule the task.
     */
    private static int CLICK_STATE = 0;

    /**
     * Bound to the looper of the thread that constructs the receiver, so the delayed task runs
     * there.
     */
    private Handler handler = new Handler();

    public MediaButtonIntentReceiver() {
        super();
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Kept so the delayed task, which runs after this method returns, can still start the
        // service.
        this.context = context;
        String intentAction = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) {
            return;
        }

        keyAction = event.getAction();
        final int code = event.getKeyCode();
        // Down events return here, so one press and release adds exactly one to the count.
        if (keyAction != KeyEvent.ACTION_UP) {
            return;
        }
        // Keys other than headset and play/pause have no multi-click meaning, so each release is
        // sent at once and leaves any pending count alone.
        if (code != KeyEvent.KEYCODE_HEADSETHOOK && code != KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            String action = oneClickAction(code);
            if (action != null) {
                Intent command = new Intent(context, BeatPlaybackService.class);
                command.setAction(action);
                context.startService(command);
            }
            return;
        }
        keyCode = code;

        CLICK_STATE++;
        // Only the release that opens the window schedules the task; later releases inside the 500
        // ms only raise the count the task will read.
        if (CLICK_STATE == 1) {
            final MediaButtonIntentReceiver receiver = this;
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (CLICK_STATE == 0) {
                        return;
                    }

                    String action = null;
                    // Example: two quick headset releases leave the count at 2, so next is sent;
                    // one release gives toggle-pause, three give previous, and four or more match
                    // no case and send nothing.
                    switch (CLICK_STATE) {
                        case 1:
                            action = oneClickAction(receiver.keyCode);
                            break;
                        case 2:
                            if (receiver.keyCode == KeyEvent.KEYCODE_HEADSETHOOK || receiver.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                action = "com.valrelor.beat.playservicecmd.next";
                            }
                            break;
                        case 3:
                            if (receiver.keyCode == KeyEvent.KEYCODE_HEADSETHOOK || receiver.keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                                action = "com.valrelor.beat.playservicecmd.previous";
                            }
                            break;
                    }
                    if (action != null) {
                        Intent intent = new Intent(receiver.context, BeatPlaybackService.class);
                        intent.setAction(action);
                        receiver.context.startService(intent);
                    }
                    // Clearing the count closes the window, so the next release schedules a new
                    // task.
                    CLICK_STATE = 0;
                }
            }, 500);
        }

    }

    /** The command that one click of a key sends, or null. */
    private static String oneClickAction(int keyCode) {
        // Stop sends the same pause command as pause, and any code not listed returns null, so the
        // caller starts nothing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "com.valrelor.beat.playservicecmd.pause";
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "com.valrelor.beat.playservicecmd.togglepause";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "com.valrelor.beat.playservicecmd.play";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "com.valrelor.beat.playservicecmd.previous";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "com.valrelor.beat.playservicecmd.next";
        }
        return null;
    }
}
