/*
 * Base for interstitial ad helpers that holds a caller's action and runs it at the point the
 * subclass's state selects: before showing, after showing, on close, or on close or failure.
 * Subclasses supply the state and the show attempt, and report back through onAdClosed and
 * onAdFailed. Those callbacks and show's early-run paths report completion to
 * AdController.onAdFinished. A single static broadcast receiver, shared by all helpers, listens
 * for audio service state changes. When a pause arrives while pendingItemUpdate is set, it stores
 * the broadcast's current item in the static currentItem.
 */
package com.velrolix.lagunatalterbaik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    static boolean adShowing;
    static AudioItem currentItem;
    static Context appContext;
    static boolean pendingItemUpdate;
    private static AudioServiceReceiver stateReceiver;
    boolean enabled;
    private Runnable pendingAction;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED".equals(action)) {
                    // valueOf throws if the extra is missing or is not a PlaybackState name, and
                    // only Paused does anything.
                    switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.velrolix.lagunatalterbaik.extra.STATE"))) {
                        case Paused:
                            // The item is taken once per request, because the flag is cleared
                            // right after copying it.
                            if (InterstitialHelperBase.pendingItemUpdate) {
                                InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.velrolix.lagunatalterbaik.extra.CURRENT_ITEM");
                                InterstitialHelperBase.pendingItemUpdate = false;
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    static void registerReceiver(Context context) {
        // This guard keeps a second call from registering another receiver while one is already
        // held.
        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, intentFilter);
        }
    }

    public InterstitialHelperBase() {
        this.enabled = true;
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // The field is cleared even when unregistering failed, so a later registerReceiver
            // creates and registers a fresh receiver.
            stateReceiver = null;
        }
    }

    private void runPendingAction() {
        if (this.pendingAction != null) {
            this.pendingAction.run();
            // The action is nulled after it runs, so it runs at most once per show call even
            // though several branches can reach this method.
            this.pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity activity);

    protected abstract int getState();

    protected abstract boolean isLoaded();

    protected void onPrepare(Activity activity) {
    }

    protected abstract boolean tryShow(Activity activity);

    /**
     * With RUN_AFTER_SHOW the action runs right after tryShow returns. With RUN_ON_CLOSE and a
     * successful tryShow it waits for onAdClosed, but a failed tryShow runs it here at once.
     */
    public final boolean show(Activity activity, Runnable action) {
        this.pendingAction = action;
        if (getState() == AdState.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdController.onAdFinished();
        }
        boolean result = tryShow(activity);
        if (!result || getState() == AdState.RUN_AFTER_SHOW) {
            runPendingAction();
            AdController.onAdFinished();
        }
        return result;
    }

    protected final void onAdClosed() {
        // RUN_ON_CLOSE_OR_FAIL runs the action here as well as in onAdFailed. Whichever comes
        // first wins, because the action is cleared once run.
        if (getState() == AdState.RUN_ON_CLOSE || getState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdController.onAdFinished();
    }

    protected final void onAdFailed() {
        if (getState() == AdState.RUN_ON_CLOSE_OR_FAIL) {
            runPendingAction();
        }
        AdController.onAdFinished();
    }
}
