/*
 * On an OK response (code 0), scans the returned list for the "ad_free" sku and stores its details
 * on the billing helper. Any other response, or a null list, leaves the stored details unchanged.
 */
package listener;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import tormelin.torrdroid.BillingHelper;

/**
 * Keeps the details of the "ad_free" product, which the remove-ads purchase flow needs.
 */
public final class SkuDetailsListener implements SkuDetailsResponseListener {
	public final BillingHelper helper;

	public SkuDetailsListener(BillingHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
		if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
			for (SkuDetails details : skuDetailsList) {
				if ("ad_free".equals(details.getSku())) {
					// There is no break, so if the list held the sku twice, the last entry wins.
					helper.skuDetails = details;
				}
			}
		}
	}
}
