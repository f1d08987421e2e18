/*
 * Exercises several of the app's helpers directly. It drives the interstitial base class through a
 * subclass whose show outcome is fixed, checks the receiver that records the item of a
 * paused-state broadcast, checks the store link chosen by MarketLinkUtil.market, and checks the
 * Glide module declared in the manifest. The receiver, currentItem and the market choice are
 * static, so reset runs after every test to unregister, clear the item and restore Google Play.
 * This stops one test's settings from leaking into the next.
 */
package com.velrolix.lagunatalterbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The pieces that the larger program calls, called as it would. */
public class PiecesTest extends Fixture {

    /** An interstitial that shows when asked to, and records when the action runs. */
    private static final class Interstitial extends InterstitialHelperBase {
        /**
         * Records order: tryShow adds "shown" and the action adds "action", so the list shows
         * whether the action ran before or after the show attempt.
         */
        final List<String> events = new ArrayList<>();
        final int state;
        final boolean shows;

        Interstitial(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        /**
         * Each call builds a throwaway activity and passes an action that only appends to events,
         * so the test can see when the base class runs it.
         */
        boolean show() {
            return show(Robolectric.buildActivity(Activity.class).get(), () -> events.add("action"));
        }

        @Override
        protected boolean canShow(Activity activity) {
            return shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean isLoaded() {
            return shows;
        }

        @Override
        protected boolean tryShow(Activity activity) {
            events.add("shown");
            // This sets the shared static flag, so the last ad to reach tryShow decides the value
            // that the test reads later.
            adShowing = shows;
            return shows;
        }
    }

    @After
    public void reset() {
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.currentItem = null;
        MarketLinkUtil.market = MarketLinkUtil.GOOGLE_PLAY;
    }

    @Test
    public void anInterstitialRunsItsActionWhenItsStateSays() {
        Interstitial before = new Interstitial(AdState.RUN_BEFORE_SHOW, true);
        Interstitial after = new Interstitial(AdState.RUN_AFTER_SHOW, true);
        Interstitial onClose = new Interstitial(AdState.RUN_ON_CLOSE, true);
        Interstitial onFail = new Interstitial(AdState.RUN_ON_CLOSE_OR_FAIL, true);
        Interstitial notShown = new Interstitial(AdState.RUN_ON_CLOSE, false);
        // onClose runs last, so adShowing is true afterwards because of its tryShow. notShown,
        // which never shows, is still expected to log "shown" and then run its action right after.
        for (Interstitial ad : new Interstitial[] {notShown, before, after, onFail, onClose}) {
            ad.show();
        }
        assertEquals(List.of("action", "shown"), before.events);
        assertEquals(List.of("shown", "action"), after.events);
        assertEquals(List.of("shown", "action"), notShown.events);
        assertEquals(List.of("shown"), onClose.events);
        assertTrue(InterstitialHelperBase.adShowing);
        // A failure on an ad that runs its action only on close clears adShowing but leaves the
        // action unrun. Only onAdClosed runs it. The RUN_ON_CLOSE_OR_FAIL ad runs its action on
        // failure as well.
        onClose.onAdFailed();
        assertEquals(List.of("shown"), onClose.events);
        assertFalse(InterstitialHelperBase.adShowing);
        onClose.onAdClosed();
        assertEquals(List.of("shown", "action"), onClose.events);
        onFail.onAdFailed();
        assertEquals(List.of("shown", "action"), onFail.events);
    }

    private void pause(String title) {
        // Sends the state-changed broadcast with state "Paused" and an item built from the title.
        // Host.idle() then lets the registered receiver handle it before the test reads
        // currentItem.
        Intent paused = new Intent("com.velrolix.lagunatalterbaik.broadcast.STATE_CHANGED");
        paused.addCategory(Intent.CATEGORY_DEFAULT);
        paused.putExtra("com.velrolix.lagunatalterbaik.extra.STATE", "Paused");
        paused.putExtra("com.velrolix.lagunatalterbaik.extra.CURRENT_ITEM", new AudioItem(title, title, "", "asset"));
        app.sendBroadcast(paused);
        Host.idle();
    }

    @Test
    public void theReceiverCatchesTheItemOfTheFirstPauseAfterTheFlag() {
        InterstitialHelperBase.registerReceiver(app);
        // "a" arrives before pendingItemUpdate is set, so it is ignored. After the flag is set,
        // "b" is caught but "c" is not, so one pause uses up the flag. After unregistering, "d" is
        // not seen even with the flag set again.
        pause("a");
        assertNull(InterstitialHelperBase.currentItem);
        InterstitialHelperBase.pendingItemUpdate = true;
        pause("b");
        pause("c");
        assertEquals("b", InterstitialHelperBase.currentItem.title);
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.pendingItemUpdate = true;
        pause("d");
        assertEquals("b", InterstitialHelperBase.currentItem.title);
    }

    private Uri openedLink() {
        // Each call takes one started activity off the shadow's queue and returns its data URI.
        new Market139068().runIntent(app);
        return shadowOf(app).getNextStartedActivity().getData();
    }

    @Test
    public void theMarketLinkOpensTheStoreAppOrTheWeb() {
        assertEquals("http://play.google.com/store/apps/details?id=com.velrolix.lagunatalterbaik", openedLink().toString());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.velrolix.lagunatalterbaik")), store);
        assertEquals("market://details?id=com.velrolix.lagunatalterbaik", openedLink().toString());

        // With AMAZON, the expected result here is a toast. extractAsin takes the value after
        // "asin=" up to "&", so "dp?asin=B00TAL1234&ref=x" gives "B00TAL1234".
        MarketLinkUtil.market = MarketLinkUtil.AMAZON;
        new Market139068().runIntent(app);
        assertEquals("Unable to open the store's page", ShadowToast.getTextOfLatestToast());
        assertEquals("B00TAL1234", MarketLinkUtil.extractAsin("dp?asin=B00TAL1234&ref=x"));

        // A market value the code does not know starts no activity.
        MarketLinkUtil.market = "otherstore://";
        new Market139068().runIntent(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theManifestsGlideModuleAsksForArgb8888() {
        // ManifestParser reads the GlideModule entries declared in the app manifest; exactly one
        // is expected.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        DecodeFormat[] format = new DecodeFormat[1];
        // The anonymous builder stores the format passed to setDecodeFormat in a one-slot array,
        // because the inner class can only capture effectively final locals. It still forwards the
        // call to super.
        modules.get(0).applyOptions(app, new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
                format[0] = decodeFormat;
                return super.setDecodeFormat(decodeFormat);
            }
        });
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format[0]);
    }
}
