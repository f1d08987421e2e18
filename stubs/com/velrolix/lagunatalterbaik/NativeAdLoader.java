/*
 * Stand-in for the native ad loader: the ad service is not rebuilt. It shows no ad and keeps the
 * ad area hidden.
 */
package com.velrolix.lagunatalterbaik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class NativeAdLoader {

    public static void load(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
