/*
 * Runs in-app billing for the single "ad_free" product and keeps the ad-free flag in the
 * "adPreferencesFile" preferences. startConnection must run before the query, acknowledge and
 * destroy calls, since they all use billingClient. Purchase results arrive in onPurchasesUpdated,
 * go through handlePurchase, and there a change in ownership is verified, saved, copied into
 * adFree and posted to the UI thread. User messages are toasts posted only while the activity is
 * at least created.
 */
package tormelin.torrdroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

import base.BaseActivity;
import config.AppComponent;
import config.ConfigStore;
import crash.CrashLogger;
import listener.SkuDetailsListener;
import messaging.PurchaseResponseListener;
import security.PurchaseVerifier;

public class BillingHelper implements PurchasesUpdatedListener, DefaultLifecycleObserver {

	/**
	 * Seeds a helper with its activity, optional listener and the last saved ad-free flag, which
	 * is false when nothing was saved.
	 */
	public static final class Config {
		public boolean enabled;
		public BillingListener listener;
		public final BaseActivity activity;

		public Config(BaseActivity activity) {
			this.activity = activity;
			enabled = activity.getSharedPreferences("adPreferencesFile", Context.MODE_PRIVATE).getBoolean("ad_free", false);
		}
	}

	public interface BillingListener {
	}

	public int state;

	/**
	 * Cached ownership state, written from billing callbacks and read elsewhere; handlePurchase
	 * compares against it so only changes are saved and announced.
	 */
	public volatile boolean adFree;
	public volatile SkuDetails skuDetails;

	public final BaseActivity activity;
	public final BillingListener listener;

	public BillingClient billingClient;
	public final Handler handler = new Handler();

	public BillingHelper(Config config) {
		activity = config.activity;
		adFree = config.enabled;
		listener = config.listener;
	}

	/**
	 * billingClient must be non-null here, so startConnection must have run first. Pending handler
	 * callbacks are dropped.
	 */
	@Override
	public final void onDestroy(LifecycleOwner owner) {
		billingClient.endConnection();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public final void onResume(LifecycleOwner owner) {
	}

	@Override
	public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		int responseCode = billingResult.getResponseCode();
		// Response code 0 is OK and 7 is ITEM_ALREADY_OWNED; in the owned case the purchases are
		// queried again so the existing purchase still passes through handlePurchase.
		if (responseCode == 0) {
			if (purchases != null) {
				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			}
		} else if (responseCode == 7) {
			queryPurchases();
		} else {
			showMessage(R.string.alert_billing_error);
		}
	}

	/**
	 * Only the first product id decides the branch. With no product id the list is empty and
	 * get(0) throws.
	 */
	public final void handlePurchase(Purchase purchase) {
		List<String> productIds = purchase.getProducts();
		String productId = productIds.get(0);
		switch (productId) {
		case "ad_free":
			int purchaseState = purchase.getPurchaseState();
			boolean purchased;
			// State 1 is PURCHASED and 2 is PENDING. Case 2 has no break, so a pending purchase
			// shows its message and then falls into default, counting as not purchased.
			switch (purchaseState) {
			case 1:
				purchased = true;
				break;
			case 2:
				showMessage(R.string.alert_purchase_pending);
			default:
				purchased = false;
				break;
			}
			if (purchased && !purchase.isAcknowledged()) {
				// With both token keys absent the token is an empty string, which the billing
				// client refuses.
				AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
						.setPurchaseToken(purchase.getPurchaseToken())
						.build();
				billingClient.acknowledgePurchase(params, ackResult -> { });
			}
			// Nothing is written or announced unless ownership differs from the cached flag, so
			// repeated deliveries of the same state do nothing.
			if (purchased != adFree) {
				if (purchased) {
					// verify purchase
					String base64PublicKey = ((ConfigStore) AppComponent.instance.config).getString("pk");
					boolean verified = true;
					// With no "pk" key configured, verification is skipped and the purchase counts
					// as verified; an exception during the check counts as failed.
					if (!TextUtils.isEmpty(base64PublicKey)) {
						String signedData = purchase.getOriginalJson();
						String signature = purchase.getSignature();
						try {
							verified = PurchaseVerifier.verify(base64PublicKey, signedData, signature);
						} catch (Exception e) {
							e.printStackTrace();
							CrashLogger.getInstance().recordException(e);
							verified = false;
						}
					}
					if (!verified) {
						showMessage(R.string.alert_purchase_verification_failed);
						// Returning here leaves the saved preference and adFree unchanged, so an
						// unverified purchase never turns on ad-free mode.
						return;
					}
				}
				SharedPreferences preferences = activity.getSharedPreferences("adPreferencesFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("ad_free", purchased);
				if (purchased) {
					String orderId = purchase.getOrderId();
					// An empty order id is stored as null.
					editor.putString("orderId", !TextUtils.isEmpty(orderId) ? orderId : null);
				} else {
					editor.remove("orderId");
					// Losing ad-free status fetches the product details again.
					querySkuDetails();
				}
				editor.apply();
				adFree = purchased;
				if (listener != null) {
					boolean finalPurchased = adFree;
					// The listener is cast to MainActivity, so any other listener type throws
					// here; the alert gets the new state and runs on that activity's UI thread.
					MainActivity activity = (MainActivity) listener;
					activity.runOnUiThread(new AdFreeAlertRunnable(activity, finalPurchased));
				}
			}
			break;
		/*
		 * Purchased Product
		 */
		case "android.test.purchased":
			// Each of the three fixed test product ids posts a DispatchRunnable with code 0 and
			// its own text to the UI thread.
			activity.runOnUiThread(new DispatchRunnable(0, this, "test purchase successful"));
			break;
		/*
		 * Canceled Purchase
		 */
		case "android.test.cancelled":
			activity.runOnUiThread(new DispatchRunnable(0, this, "test cancel successful"));
			break;
		/*
		 * Refunded Purchase
		 */
		case "android.test.refunded":
			activity.runOnUiThread(new DispatchRunnable(0, this, "test refund successful"));
			break;
		}
	}

	/**
	 * A failed query still calls the listener, with an empty purchase list.
	 */
	public final void queryPurchases() {
		billingClient.queryPurchasesAsync("inapp", new PurchaseResponseListener(this));
	}

	/**
	 * Query details of the ad-free SKU
	 */
	public final void querySkuDetails() {
		ArrayList<String> skuList = new ArrayList<>();
		skuList.add("ad_free");
		SkuDetailsParams params = SkuDetailsParams.newBuilder()
				.setSkusList(skuList)
				.setType("inapp")
				.build();
		// A failure answers the details listener with null details.
		billingClient.querySkuDetailsAsync(params, new SkuDetailsListener(this));
	}

	/**
	 * Creates the client once and needs a non-null activity. An already connected client reports
	 * success at once; a closed one reports failure.
	 */
	public static void startConnection(BillingHelper helper) {
		if (helper.billingClient == null) {
			helper.billingClient = BillingClient.newBuilder(helper.activity)
					.setListener(helper)
					.enablePendingPurchases()
					.build();
		}
		helper.billingClient.startConnection(new BillingSetupListener(helper));
	}

	/**
	 * Goes false once the activity is destroyed, and showMessage then drops the toast.
	 */
	public final boolean isAtLeastCreated() {
		return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED);
	}

	public final void showMessage(int message) {
		if (isAtLeastCreated()) {
			activity.runOnUiThread(new BillingToastRunnable(this, message));
		}
	}

}
