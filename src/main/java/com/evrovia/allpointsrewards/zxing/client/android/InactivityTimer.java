/*
 * Keeps at most one pending finish callback on the main looper; the running flag, set by
 * onResume() and cleared by onPause(), decides whether onActivity() reposts it.
 */
package com.evrovia.allpointsrewards.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the activity after a period without activity. The countdown runs only between
 * onResume() and onPause(); onActivity() restarts it, and shutdown() stops it for good.
 */
public final class InactivityTimer {

    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms; the L suffix keeps the product in long arithmetic.
     */
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finisher;
    private boolean running;

    public InactivityTimer(final Activity activity) {
        finisher = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
    }

    /**
     * Restarts the countdown. Does nothing while paused or after shutdown().
     */
    public void onActivity() {
        // Removing first means repeated calls push the deadline back instead of stacking several
        // finishers.
        handler.removeCallbacks(finisher);
        if (running) {
            handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
        }
    }

    public void onResume() {
        running = true;
        onActivity();
    }

    public void onPause() {
        running = false;
        handler.removeCallbacks(finisher);
    }

    public void shutdown() {
        onPause();
    }
}
