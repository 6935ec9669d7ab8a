/*
 * Answers a purchases query. On an OK response (code 0), each reported purchase goes to
 * BillingHelper.handlePurchase in list order; any other code drops the result.
 */
package messaging;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

import tormelin.torrdroid.BillingHelper;

/**
 * Hands each purchase the store reports to the billing helper.
 */
public final class PurchaseResponseListener implements PurchasesResponseListener {
	public final BillingHelper helper;

	public PurchaseResponseListener(BillingHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
		if (billingResult.getResponseCode() == 0) {
			for (Purchase purchase : purchases) {
				helper.handlePurchase(purchase);
			}
		}
	}
}
