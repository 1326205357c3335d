// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): a timer that reports
// ticks and a timeout; with repeat it starts over after each timeout. Callbacks run on a timer thread.
package com.dortarel.jia;

import java.util.Timer;
import java.util.TimerTask;

public class CountDownTimer {
    public interface CountDownTimerEventHandler {
        void onTick(int timeout, int elapsed);

        void onTimeout();

        void onStart();

        void onStop();
    }

    private final int timeout;
    private final int interval;
    private final boolean repeat;
    private CountDownTimerEventHandler handler;
    private Timer timer;
    private int elapsed;

    public CountDownTimer(int timeout) {
        this(timeout, timeout, false);
    }

    public CountDownTimer(int timeout, int interval, boolean repeat) {
        this.timeout = timeout;
        this.interval = interval > 0 ? interval : timeout;
        this.repeat = repeat;
    }

    public void setEventHandler(CountDownTimerEventHandler handler) {
        this.handler = handler;
    }

    public synchronized void start() {
        cancelTimer();
        elapsed = 0;
        if (handler != null) handler.onStart();
        final Timer newTimer = new Timer("jiver-timer", true);
        timer = newTimer;
        newTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                tick(newTimer);
            }
        }, interval, interval);
    }

    private void tick(Timer owner) {
        CountDownTimerEventHandler h;
        boolean timedOut;
        synchronized (this) {
            if (timer != owner) return;
            elapsed += interval;
            timedOut = elapsed >= timeout;
            if (timedOut) {
                if (repeat) {
                    elapsed = 0;
                } else {
                    cancelTimer();
                }
            }
            h = handler;
        }
        if (h == null) return;
        h.onTick(timeout, timedOut && repeat ? timeout : elapsed);
        if (timedOut) h.onTimeout();
    }

    /** Stops a running timer; onStop is reported only if it was running. */
    public void stop() {
        boolean wasRunning;
        synchronized (this) {
            wasRunning = timer != null;
            cancelTimer();
        }
        if (wasRunning && handler != null) handler.onStop();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
