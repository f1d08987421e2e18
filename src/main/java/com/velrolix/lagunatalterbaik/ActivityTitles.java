package com.velrolix.lagunatalterbaik;

import android.content.Context;

public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The title of the page at index in activity_000_classes; "" for -1. */
    public static String getTitle(Context context, int index) {
        return index < 0 ? "" : context.getResources().getStringArray(R.array.activity_000_titles)[index];
    }
}
