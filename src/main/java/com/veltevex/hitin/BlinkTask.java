package com.veltevex.hitin;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable every delayMillis while running is set. Its users post runnable and set
 * running; clearing running or removing the callbacks stops it.
 */
public class BlinkTask {
    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long delayMillis = 500L;
    public final Runnable runnable;

    public BlinkTask(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
