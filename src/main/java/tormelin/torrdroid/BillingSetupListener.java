package tormelin.torrdroid;

import com.appodeal.ads.f5_2;

import billing.BillingStateListener;

public final class BillingSetupListener implements BillingStateListener {
	public final BillingHelper helper;
	
	public BillingSetupListener(BillingHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public void onBillingSetupFinished(com.android.billingclient.api.c_2 result) {
		// On a zero result, SKU details are fetched only when the app is not ad-free, and
		// purchases are queried either way.
		if(result.a == 0) {
			if(!helper.adFree) {
				helper.querySkuDetails();
			}
			
			helper.queryPurchases();
		} else if(helper.isAtLeastCreated()) {
			// state counts failed setups. Another attempt is posted 2 s later until the count
			// passes 900.
			if(++helper.state <= 900) {
				helper.handler.postDelayed(new f5_2(this, 1), 2*1000);
			}
		}
	}
}
