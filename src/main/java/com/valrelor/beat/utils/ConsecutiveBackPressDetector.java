package com.valrelor.beat.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * State of a two-press back exit: the first press opens a window (message 1 closes it), a second
 * press inside it runs onSecondBackPressListener.
 */
public final class ConsecutiveBackPressDetector {
    public interface OnFirstBackPressListener {
        void onPressed();
    }

    public boolean isBackKeyPressed = false;
    public long currTimeInMillis = 0L;
    public OnFirstBackPressListener onFirstBackPressListener;
    public OnFirstBackPressListener onSecondBackPressListener;

    public final Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                isBackKeyPressed = false;
            }
        }
    };

    /** Forgets a pending first press and its timer. */
    public void clear() {
        timerHandler.removeMessages(1);
        isBackKeyPressed = false;
        currTimeInMillis = 0L;
    }
}
