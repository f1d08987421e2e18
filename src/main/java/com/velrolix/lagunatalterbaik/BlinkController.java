/*
 * Wraps the blink action in a runnable that runs it and reposts itself on the handler every 500 ms
 * while running is true; clearing running ends the chain at the next tick.
 */
package com.velrolix.lagunatalterbaik;

import android.os.Handler;

/** Runs the page's runnable every interval while running. */
public class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public BlinkController(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    blink.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
