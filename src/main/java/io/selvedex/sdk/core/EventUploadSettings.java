/*
 * Holds upload thresholds and a self-repeating main-thread timer that calls the given flush
 * action.
 */
package io.selvedex.sdk.core;

import android.os.Handler;
import android.os.Looper;

/**
 * When queued events are uploaded: once countInterval events are queued, and every timeInterval
 * milliseconds by a timer on the main looper.
 */
public class EventUploadSettings {

    public volatile int countInterval = 30;
    public volatile int timeInterval = 60000;

    public final Runnable onTick;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick.run();
            // Reschedules itself after each run and reads timeInterval again, so a changed
            // interval applies from the next tick.
            handler.postDelayed(this, timeInterval);
        }
    };

    public EventUploadSettings(Runnable onTick) {
        this.onTick = onTick;
    }

    public void stopTimer() {
        handler.removeCallbacks(tick);
    }

    public void startTimer() {
        // Removing the pending tick first keeps a repeated start from running two timers at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, timeInterval);
    }
}
