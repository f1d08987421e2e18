/*
 * Calls three pieces of the app in one Robolectric test and prints their results. It first
 * registers InterstitialHelperBase's receiver, flags a pending item update and broadcasts a Paused
 * state carrying an item, so the receiver can record it as currentItem. It then shows an
 * interstitial with RUN_ON_CLOSE and prints whether the action ran. Next, Market139068 starts an
 * activity whose data uri is printed. Last, each Glide module listed in the manifest applies its
 * options to a builder that prints any decode format it sets.
 */
package com.velrolix.lagunatalterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

/**
 * Does the part of the larger program that calls InterstitialHelperBase, Market139068 and
 * GlideConfiguration, and prints what comes back. Run it with
 * mvn -q test-compile exec:exec -Dstart.class=com.velrolix.lagunatalterbaik.PiecesExample
 */
public final class PiecesExample {

    public static void main(String[] args) {
        // Reuses AppStart's runner, which prints any failure traces and exits with the test
        // result.
        AppStart.run(Calls.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Calls {
        @Test
        public void call() throws Exception {
            Application app = RuntimeEnvironment.getApplication();

            InterstitialHelperBase.registerReceiver(app);
            InterstitialHelperBase.pendingItemUpdate = true;
            Intent paused = new Intent("com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED");
            // The action, the category, the extra names and the state word match what
            // AudioService.setState sends for a pause, so the receiver gets the same intent a real
            // pause would produce.
            paused.addCategory(Intent.CATEGORY_DEFAULT);
            paused.putExtra("com.velrolix.lagunatalterbaik.extra.STATE", "Paused");
            paused.putExtra("com.velrolix.lagunatalterbaik.extra.CURRENT_ITEM",
                    new AudioItem("Morning Tal", "track01.mp3", "", "asset"));
            app.sendBroadcast(paused);
            // sendBroadcast only queues delivery; idling the main looper runs the receiver before
            // the item is read.
            ShadowLooper.idleMainLooper();
            InterstitialHelperBase.unregisterReceiver(app);
            System.out.println("Interstitial: the first pause caught " + InterstitialHelperBase.currentItem.title);
            // A one-element array lets the lambda set a flag, since a local captured by a lambda
            // must be effectively final.
            boolean[] ran = new boolean[1];
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            boolean shown = new InterstitialHelper(AdState.RUN_ON_CLOSE).show(activity, () -> ran[0] = true);
            // The printed pair shows whether an ad was shown and whether the action had already
            // run when show returned.
            System.out.println("Interstitial: shown " + shown + ", action run " + ran[0]);

            new Market139068().runIntent(app);
            // Robolectric records started activities instead of launching them; this reads the one
            // that runIntent started, and it throws if none was recorded.
            System.out.println("Market: opens " + shadowOf(app).getNextStartedActivity().getData());

            // Glide reads its modules from the manifest's meta-data and applies each to its builder.
            for (GlideModule module : new ManifestParser(app).parse()) {
                // The anonymous subclass overrides setDecodeFormat to print which module chose
                // which format, then keeps the builder's own behaviour through super.
                module.applyOptions(app, new GlideBuilder(app) {
                    @Override
                    public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                        System.out.println("Glide: " + module.getClass().getName() + " sets the decode format " + decodeFormat);
                        return super.setDecodeFormat(decodeFormat);
                    }
                });
            }
        }
    }
}
