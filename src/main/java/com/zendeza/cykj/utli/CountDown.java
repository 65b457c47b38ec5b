package com.zendeza.cykj.utli;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts down from total to 0 in steps of interval (seconds). start() reports total at once, then
 * every interval the remaining time until it reaches 0, and then onFinish. All callbacks run on
 * the main thread.
 */
public class CountDown {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long total;
    private final long interval;
    private final CountDownCallback callback;
    private long remaining;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remaining <= 0) {
                callback.onFinish();
                return;
            }
            callback.ongoingCallback(remaining);
            remaining -= interval;
            handler.postDelayed(this, interval * 1000);
        }
    };

    public CountDown(long total, long interval, CountDownCallback callback) {
        this.total = total;
        this.remaining = total;
        this.interval = interval;
        this.callback = callback;
    }

    public void start() {
        handler.removeCallbacks(tick);
        remaining = total;
        handler.post(tick);
    }

    public interface CountDownCallback {
        void ongoingCallback(long time);

        void onFinish();
    }
}
