package com.velrolix.lagunatalterbaik;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The theme attribute's colour, or 0 where the theme has none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource id that the theme attribute names, or 0 where the theme has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style's primary and secondary text colours, 0 where it sets none. */
    public static int[] getStyleColors(Context context, int style) {
        TypedArray values = context.obtainStyledAttributes(style,
                new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        try {
            return new int[] {values.getColor(0, 0), values.getColor(1, 0)};
        } finally {
            values.recycle();
        }
    }

    public static int getPrimaryColor(int[] colors) {
        return colors[0];
    }

    public static int getSecondaryColor(int[] colors, int fallback) {
        return colors[1] != 0 ? colors[1] : fallback;
    }
}
