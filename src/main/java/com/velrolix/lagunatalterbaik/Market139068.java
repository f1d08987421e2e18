package com.velrolix.lagunatalterbaik;

import android.content.Context;
import android.widget.Toast;

public class Market139068 {
    public void runIntent(Context context) {
        String subLink = context.getApplicationContext().getResources().getString(R.string.Market139068_sublink);
        if (MarketLinkUtil.isAmazonBuild()) {
            String asin = MarketLinkUtil.extractAsin(subLink);
            // An empty ASIN leaves no store link to build, so the user gets a toast instead.
            if (asin.length() > 0) {
                MarketLinkUtil.openMarketLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
                return;
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (MarketLinkUtil.isOtherMarketBuild()) {
            String marketLink = MarketLinkUtil.resolveMarketLink(context, subLink);
            // A null or empty resolved link does nothing, with no message.
            if (marketLink != null && !marketLink.equals("")) {
                MarketLinkUtil.openMarketLink(context, marketLink, marketLink);
                return;
            }
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("market://").append(subLink);
        String httpLink = subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink;
        MarketLinkUtil.openMarketLink(context, sb.toString(), httpLink);
    }
}
