/*
 * Counts down whole seconds from a start time and a duration, and calls the listener once per
 * second with the seconds left. update works out the remaining count from the wall clock and
 * schedules message 101 for one second later. Each handled 101 subtracts one and schedules the
 * next, until the count reaches zero. The listener therefore sees the final 0 once, and then the
 * ticks stop.
 */
package com.ss.union.login.sdk.app;

import android.os.Message;

import com.ss.union.gamecommon.util.WeakHandler;

public final class Countdown implements WeakHandler.IHandler {

    public interface Listener {
        public void onTick(long count);
    }

    private WeakHandler handler;
    private long startTime;
    private long durationSeconds;
    private long remainingSeconds;
    private Listener listener;

    public Countdown(long startMilliseconds, int second, final Listener listener) {
        startTime = startMilliseconds;
        durationSeconds = second;
        this.listener = listener;
        handler = new WeakHandler(this);
    }

    public void update() {
        cancel(); // a tick still pending from the running countdown would count twice
        // Integer division drops partial seconds: a duration of 60 with 5,500 ms elapsed gives 60
        // - 5 = 55.
        remainingSeconds = durationSeconds - (System.currentTimeMillis()
                - startTime) / 1000;
        if (remainingSeconds <= 0) {
            remainingSeconds = 0;
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }
        if (listener != null) {
            listener.onTick(remainingSeconds);
        }
    }

    public void restart(long startMilliseconds, int seconds) {
        cancel();
        startTime = startMilliseconds;
        durationSeconds = seconds;
        update();
    }

    public void cancel() {
        handler.removeMessages(101);
    }

    @Override
    public void handleMsg(Message msg) {
        remainingSeconds -= 1;
        if (remainingSeconds <= 0) {
            remainingSeconds = 0;
        } else {
            handler.sendEmptyMessageDelayed(101, 1000);
        }
        if (listener != null) {
            listener.onTick(remainingSeconds);
        }
    }
}
