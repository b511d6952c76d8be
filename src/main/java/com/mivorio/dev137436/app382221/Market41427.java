/*
 * Opens an app store page for the sub-link kept in a string resource, using the Amazon, alternate
 * or Google Play form depending on which store MarketUtils reports.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.widget.Toast;

/*
 * Allows you to provide an Intent that opens the Android Market app on a specific link
 */
public class Market41427 {

	public void runIntent(Context context) {
		String subLink = 
			context.getApplicationContext().getResources().getString(R.string.Market41427_sublink);
		if(MarketUtils.isAmazonStore()) {
			// An empty app id leaves nothing Amazon can open, so a short toast is shown instead.
			String marketId = MarketUtils.extractAppId(subLink);
			if(marketId.length() > 0) {				
				MarketUtils.openLink(context, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketUtils.isAlternateStore()) {
			String storeUrl = MarketUtils.getAlternateStoreUrl(context, subLink);
			// A null or empty URL opens nothing and shows no message.
			if(storeUrl != null && !storeUrl.equals("")) {				
				MarketUtils.openLink(context, storeUrl, storeUrl);
			}
		} else {
			// The web form depends on the prefix: details? and developer? go under store/apps/
			// over http, dev? under store/apps/ over https, and any other prefix directly under
			// store/ over http.
			MarketUtils.openLink(
				context, 
				"market://" + subLink, 
				subLink.startsWith("details?") || subLink.startsWith("developer?")
				? "http://play.google.com/store/apps/" + subLink
				: subLink.startsWith("dev?")
				? "https://play.google.com/store/apps/" + subLink
				: "http://play.google.com/store/" + subLink
			);
		}
	}

}
