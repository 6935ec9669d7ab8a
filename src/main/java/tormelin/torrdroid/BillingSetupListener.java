/*
 * Handles the outcome of a billing-client connection attempt. On success (response code 0) it
 * queries purchases, and first product details unless already ad-free. On failure it schedules a
 * reconnect two seconds later while the helper is still alive.
 */
package tormelin.torrdroid;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public final class BillingSetupListener implements BillingClientStateListener {
	public final BillingHelper helper;
	
	public BillingSetupListener(BillingHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public void onBillingSetupFinished(BillingResult result) {
		if(result.getResponseCode() == 0) {
			if(!helper.adFree) {
				helper.querySkuDetails();
			}
			
			helper.queryPurchases();
		} else if(helper.isAtLeastCreated()) {
			// Each failed setup raises the helper's shared state counter, and retries stop once
			// that counter passes 900.
			if(++helper.state <= 900) {
				helper.handler.postDelayed(() -> BillingHelper.startConnection(helper), 2*1000);
			}
		}
	}
}
