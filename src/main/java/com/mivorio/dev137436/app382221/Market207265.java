/*
 * Opens the store page named by the sublink string resource. MarketUtils checks choose whether the
 * link is built for Amazon, an alternate store or Google Play.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market207265 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Resources resources = appContext.getResources();
		String profileLink = resources.getString(R.string.Market207265_sublink);
        if (MarketUtils.isAmazonStore()) {
            // On the Amazon market, we use an appId and a link to the web
            // version of the app page.
            String appId = MarketUtils.extractAppId(profileLink);
            // If no app id can be extracted, a toast is shown instead of opening a link.
            if (appId.length() > 0) {
                MarketUtils.openLink(context, "amzn://apps/" + appId,
                        "http://www.amazon.com/gp/mas/dl/" + appId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isAlternateStore()) {
            String appUrl = MarketUtils.getAlternateStoreUrl(context, profileLink);
            // A null or empty alternate-store URL silently opens nothing.
            if (appUrl != null && !appUrl.equals("")) {
                MarketUtils.openLink(context, appUrl, appUrl);
            }
        } else {
			String appUrl = "market://" + profileLink;
            String webUrl = profileLink.startsWith("details?")
                    || profileLink.startsWith("developer?") ? "http://play.google.com/store/apps/"
                    + profileLink
                    : profileLink.startsWith("dev?") ? "https://play.google.com/store/apps/"
                    + profileLink : "http://play.google.com/store/"
                    + profileLink;
            MarketUtils.openLink(context, appUrl, webUrl);
        }
    }
}
