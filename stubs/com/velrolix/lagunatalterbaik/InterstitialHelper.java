/*
 * Stand-in for the interstitial ad: the ad network is not rebuilt. Nothing is ever loaded, so
 * show() runs its action at once.
 */
package com.velrolix.lagunatalterbaik;

import android.app.Activity;

public class InterstitialHelper extends InterstitialHelperBase {
    private final int state;

    public InterstitialHelper(int state) {
        this.state = state;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return isLoaded();
    }

    @Override
    protected int getState() {
        return state;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity) {
        return canShow(activity);
    }
}
