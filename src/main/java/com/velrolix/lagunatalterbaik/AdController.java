package com.velrolix.lagunatalterbaik;

public final class AdController {

    private AdController() {
    }

    /** The ad in progress is over. */
    public static void onAdFinished() {
        InterstitialHelperBase.adShowing = false;
    }
}
