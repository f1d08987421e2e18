package com.velrolix.lagunatalterbaik;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens the links of the store that this build is for. */
public final class MarketLinkUtil {
    static final String GOOGLE_PLAY = "google_play";
    static final String AMAZON = "amazon";

    /**
     * The store that this build is for: GOOGLE_PLAY, AMAZON, or another store's link that a sub
     * link follows.
     */
    static String market = GOOGLE_PLAY;

    private MarketLinkUtil() {
    }

    public static boolean isAmazonBuild() {
        return AMAZON.equals(market);
    }

    public static boolean isOtherMarketBuild() {
        return !GOOGLE_PLAY.equals(market) && !isAmazonBuild();
    }

    /** The ASIN that the sub link gives as asin=…, or "". */
    public static String extractAsin(String subLink) {
        int start = subLink.indexOf("asin=");
        if (start < 0) {
            return "";
        }
        String asin = subLink.substring(start + "asin=".length());
        int end = asin.indexOf('&');
        return end < 0 ? asin : asin.substring(0, end);
    }

    /** The other store's link for the sub link, or null where no app opens it. */
    public static String resolveMarketLink(Context context, String subLink) {
        String link = market + subLink;
        return context.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0) != null
                ? link : null;
    }

    /** Opens the store app's link, else the web link. */
    public static void openMarketLink(Context context, String uri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
