package tormelin.torrdroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.d_2;
import com.google.android.gms.internal.play_billing.zzb;
import com.google.android.gms.internal.play_billing.zzu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import base.BaseActivity;
import billing.AcknowledgeParams;
import billing.AcknowledgeTask;
import billing.AcknowledgeTimeout;
import billing.BillingBroadcastManager;
import billing.BillingLogger;
import billing.BillingServiceConnection;
import billing.PurchasesListener;
import billing.PurchasesReceiver;
import billing.QueryPurchasesTask;
import billing.QueryPurchasesTimeout;
import billing.QuerySkuDetailsTask;
import billing.QuerySkuDetailsTimeout;
import billing.ReceiverRegistrar;
import billing.SkuQueryParams;
import e1.AppComponent;
import config.ConfigStore;
import crash.CrashLogger;
import listener.SkuDetailsListener;
import logging.BillingLogEvents;
import messaging.PurchaseResponseListener;
import security.PurchaseVerifier;

/**
 * Drives the billing client for the "ad_free" product. It connects, handles purchase updates,
 * acknowledges purchases, verifies them and keeps the "ad_free" flag in "adPreferencesFile".
 */
public class BillingHelper implements PurchasesListener, DefaultLifecycleObserver {

	public static final class Config {
		public boolean enabled;
		public BillingListener listener;
		public final BaseActivity activity;

		public Config(BaseActivity activity) {
			this.activity = activity;
			activity.getSharedPreferences("adPreferencesFile", Context.MODE_PRIVATE).getBoolean("ad_free", false);
			enabled = true;
		}
	}

	public interface BillingListener {
	}

	public int state;

	public volatile boolean adFree;
	public volatile SkuDetails skuDetails;

	public final BaseActivity activity;
	public final BillingListener listener;

	public BillingClientImpl billingClient;
	public final Handler handler = new Handler();

	public BillingHelper(Config config) {
		activity = config.activity;
		adFree = config.enabled;
		listener = config.listener;
	}

	/**
	 * billingClient must be non-null here, so startConnection must have run first. The shutdown
	 * steps may throw, but the finally still marks the client closed and pending handler callbacks
	 * are still dropped.
	 */
	@Override
	public final void onDestroy(LifecycleOwner owner) {
		BillingClientImpl client = billingClient;
		client.f.logSuccess(BillingLogEvents.successEvent(12));
		try {
			client.d.unregister();
			if (client.h != null) {
				BillingServiceConnection connection = client.h;
				// The listener is cleared under the connection's lock, so a callback racing with
				// shutdown sees it disconnected.
				synchronized (connection.lock) {
					connection.listener = null;
					connection.disconnected = true;
				}
			}
			if (client.h != null && client.g != null) {
				zzb.zzi("BillingClient", "Unbinding from service.");
				client.e.unbindService(client.h);
				client.h = null;
			}
			client.g = null;
			ExecutorService executor = client.t;
			if (executor != null) {
				executor.shutdownNow();
				client.t = null;
			}
		} catch (Exception e) {
			zzb.zzk("BillingClient", "There was an exception while ending connection!", e);
		} finally {
			// State 3 is what startConnection refuses as closed, so this client cannot be
			// reconnected.
			client.a = 3;
		}
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public final void onResume(LifecycleOwner owner) {
	}

	@Override
	public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Code 0 handles each purchase, and a null list is skipped. Code 7 re-queries purchases
		// instead of showing the error.
		int responseCode = billingResult.a;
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
	 * Product ids come from the "productIds" array, or else from a single "productId". Only the
	 * first id decides the branch. With neither key present the list is empty and get(0) throws.
	 */
	public final void handlePurchase(Purchase purchase) {
		ArrayList<String> productIds = new ArrayList<>();
		if (purchase.c.has("productIds")) {
			JSONArray array = purchase.c.optJSONArray("productIds");
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					productIds.add(array.optString(i));
				}
			}
		} else if (purchase.c.has("productId")) {
			productIds.add(purchase.c.optString("productId"));
		}
		String productId = productIds.get(0);
		switch (productId) {
		case "ad_free":
			// raw state 4 means pending, anything else purchased
			int purchaseState = purchase.c.optInt("purchaseState", 1) != 4 ? 1 : 2;
			boolean purchased;
			// Case 2 falls through into default, so a pending purchase shows its message and still
			// counts as not purchased.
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
			// Only purchased items that report acknowledged false are acknowledged. A missing
			// field counts as already acknowledged.
			if (purchased && !purchase.c.optBoolean("acknowledged", true)) {
				JSONObject json = purchase.c;
				// With both keys absent the token is an empty string, which the isEmpty branch
				// below reports.
				String token = json.optString("token", json.optString("purchaseToken"));
				if (token == null) {
					throw new IllegalArgumentException("Purchase token must be set");
				}
				AcknowledgeParams params = new AcknowledgeParams();
				params.purchaseToken = token;
				BillingClientImpl client = billingClient;
				com.appodeal.ads.segments.d_2 ackListener = new com.appodeal.ads.segments.d_2();
				if (!client.t()) {
					BillingLogger logger = client.f;
					logger.logFailure(BillingLogEvents.failureEvent(2, 3, d_2.l));
				} else if (TextUtils.isEmpty(params.purchaseToken)) {
					zzb.zzj("BillingClient", "Please provide a valid purchase token.");
					BillingLogger logger2 = client.f;
					logger2.logFailure(BillingLogEvents.failureEvent(26, 3, d_2.i));
				} else if (!client.l) {
					BillingLogger logger3 = client.f;
					logger3.logFailure(BillingLogEvents.failureEvent(27, 3, d_2.b));
				} else if (client.y(new AcknowledgeTask(client, params, ackListener), 30000L, new AcknowledgeTimeout(client, ackListener), client.u()) == null) {
					final BillingResult billingResult = client.w();
					BillingLogger logger4 = client.f;
					logger4.logFailure(BillingLogEvents.failureEvent(25, 3, billingResult));
				}
			}
			// Only a change of state is verified and stored. A repeated update with the same state
			// stops here, after any acknowledgement above.
			if (purchased != adFree) {
				if (purchased) {
					// verify purchase
					String base64PublicKey = ((ConfigStore) AppComponent.instance.config).getString("pk");
					boolean verified = true;
					// Verification runs only when config holds a key. Any exception during it
					// counts as a failed check.
					if (!TextUtils.isEmpty(base64PublicKey)) {
						String signedData = purchase.a;
						String signature = purchase.b;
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
						// Returning here leaves both the stored preference and adFree at their old
						// values.
						return;
					}
				}
				SharedPreferences preferences = activity.getSharedPreferences("adPreferencesFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("ad_free", purchased);
				if (purchased) {
					String orderId = purchase.c.optString("orderId");
					// An empty order id is stored as null.
					editor.putString("orderId", !TextUtils.isEmpty(orderId) ? orderId : null);
				} else {
					editor.remove("orderId");
					// Losing ad-free starts a new SKU details query for the product.
					querySkuDetails();
				}
				editor.apply();
				adFree = purchased;
				if (listener != null) {
					boolean finalPurchased = adFree;
					// The listener must be a MainActivity, or this cast throws ClassCastException.
					MainActivity activity = (MainActivity) listener;
					activity.runOnUiThread(new AdFreeAlertRunnable(activity, finalPurchased));
				}
			}
			break;
		/*
		 * Purchased Product
		 */
		case "android.test.purchased":
			// The test product ids only dispatch a message on the UI thread and touch no stored
			// state.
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
	 * Every failure before scheduling still calls the listener, with an empty purchase list.
	 */
	public final void queryPurchases() {
		BillingClientImpl client = billingClient;
		PurchaseResponseListener responseListener = new PurchaseResponseListener(this);
		if (!client.t()) {
			BillingLogger logger = client.f;
			final BillingResult billingResult = d_2.l;
			logger.logFailure(BillingLogEvents.failureEvent(2, 9, billingResult));
			responseListener.onQueryPurchasesResponse(billingResult, zzu.zzk());
		} else if (TextUtils.isEmpty("inapp")) {
			zzb.zzj("BillingClient", "Please provide a valid product type.");
			BillingLogger logger2 = client.f;
			final BillingResult billingResult = d_2.g;
			logger2.logFailure(BillingLogEvents.failureEvent(50, 9, billingResult));
			responseListener.onQueryPurchasesResponse(billingResult, zzu.zzk());
		} else if (client.y(new QueryPurchasesTask(client, responseListener), 30000L, new QueryPurchasesTimeout(client, responseListener), client.u()) == null) {
			final BillingResult billingResult = client.w();
			BillingLogger logger3 = client.f;
			logger3.logFailure(BillingLogEvents.failureEvent(25, 9, billingResult));
			responseListener.onQueryPurchasesResponse(billingResult, zzu.zzk());
		}
	}

	/**
	 * Query details of the ad-free SKU
	 */
	public final void querySkuDetails() {
		ArrayList<String> skuList = new ArrayList<>();
		skuList.add("ad_free");
		ArrayList<String> skuListCopy = new ArrayList<>(skuList);
		BillingClientImpl client = billingClient;
		SkuQueryParams params = new SkuQueryParams();
		params.skuType = "inapp";
		params.skuList = skuListCopy;
		SkuDetailsListener detailsListener = new SkuDetailsListener(this);
		// Every failure answers the details listener with null details.
		if (!client.t()) {
			BillingLogger logger = client.f;
			logger.logFailure(BillingLogEvents.failureEvent(2, 8, d_2.l));
			detailsListener.onSkuDetailsResponse(d_2.l, null);
		} else {
			String skuType = params.skuType;
			List skuList2 = params.skuList;
			if (TextUtils.isEmpty(skuType)) {
				zzb.zzj("BillingClient", "Please fix the input params. SKU type can't be empty.");
				BillingLogger logger2 = client.f;
				logger2.logFailure(BillingLogEvents.failureEvent(49, 8, d_2.f));
				detailsListener.onSkuDetailsResponse(d_2.f, null);
			} else if (skuList2 == null) {
				zzb.zzj("BillingClient", "Please fix the input params. The list of SKUs can't be empty.");
				BillingLogger logger3 = client.f;
				logger3.logFailure(BillingLogEvents.failureEvent(48, 8, d_2.e));
				detailsListener.onSkuDetailsResponse(d_2.e, null);
			} else if (client.y(new QuerySkuDetailsTask(client, skuType, skuList2, detailsListener), 30000L, new QuerySkuDetailsTimeout(client, detailsListener), client.u()) == null) {
				final BillingResult billingResult = client.w();
				BillingLogger logger4 = client.f;
				logger4.logFailure(BillingLogEvents.failureEvent(25, 8, billingResult));
				detailsListener.onSkuDetailsResponse(billingResult, null);
			}
		}
	}

	/**
	 * Creates the client once and needs a non-null activity. An already connected client reports
	 * success at once. A client in state 1 (connecting) or state 3 (closed) reports failure at
	 * once. Otherwise it registers the receiver and binds.
	 */
	public static void startConnection(BillingHelper helper) {
		if (helper.billingClient == null) {
			if (helper.activity != null) {
				helper.billingClient = new BillingClientImpl(helper.activity, helper);
			} else {
				throw new IllegalArgumentException("Please provide a valid Context.");
			}
		}
		final BillingClientImpl client = helper.billingClient;
		final BillingSetupListener setupListener = new BillingSetupListener(helper);
		if (client.t()) {
			zzb.zzi("BillingClient", "Service connection is valid. No need to re-initialize.");
			client.f.logSuccess(BillingLogEvents.successEvent(6));
			setupListener.onBillingSetupFinished(d_2.k);
			return;
		}
		int i = client.a;
		// failure reason reported when the service can't be bound
		int reason = 1;
		if (i == 1) {
			zzb.zzj("BillingClient", "Client is already in the process of connecting to billing service.");
			BillingLogger logger = client.f;
			final BillingResult billingResult = d_2.d;
			logger.logFailure(BillingLogEvents.failureEvent(37, 6, billingResult));
			setupListener.onBillingSetupFinished(billingResult);
			return;
		}
		if (client.a == 3) {
			zzb.zzj("BillingClient", "Client was already closed and can't be reused. Please create another instance.");
			BillingLogger logger2 = client.f;
			final BillingResult billingResult = d_2.l;
			logger2.logFailure(BillingLogEvents.failureEvent(38, 6, billingResult));
			setupListener.onBillingSetupFinished(billingResult);
			return;
		}
		// Set before binding, so a second call during the bind is refused as already connecting.
		client.a = 1;
		BillingBroadcastManager broadcastManager = client.d;
		IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		filter.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
		PurchasesReceiver receiver = broadcastManager.receiver;
		Context context = broadcastManager.context;
		// The registered flag keeps the receiver from being registered twice across reconnects.
		if (!receiver.registered) {
			if (Build.VERSION.SDK_INT >= 33) {
				ReceiverRegistrar.register(context, receiver.manager.receiver, filter);
			} else {
				context.registerReceiver(receiver.manager.receiver, filter);
			}
			receiver.registered = true;
		}
		zzb.zzi("BillingClient", "Starting in-app billing setup.");
		client.h = new BillingServiceConnection(client, setupListener);
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		List<ResolveInfo> queryIntentServices = client.e.getPackageManager().queryIntentServices(intent, 0);
		if (queryIntentServices != null && !queryIntentServices.isEmpty()) {
			ServiceInfo serviceInfo = queryIntentServices.get(0).serviceInfo;
			if (serviceInfo != null) {
				String str = serviceInfo.packageName;
				String str2 = serviceInfo.name;
				if ("com.android.vending".equals(str) && str2 != null) {
					ComponentName componentName = new ComponentName(str, str2);
					Intent intent2 = new Intent(intent);
					intent2.setComponent(componentName);
					intent2.putExtra("playBillingLibraryVersion", client.b);
					// Flag 1 is Context.BIND_AUTO_CREATE. On success the setup result arrives
					// later through the BillingServiceConnection.
					if (client.e.bindService(intent2, client.h, 1)) {
						zzb.zzi("BillingClient", "Service was bonded successfully.");
						return;
					}
					zzb.zzj("BillingClient", "Connection to Billing service is blocked.");
					reason = 39;
				} else {
					zzb.zzj("BillingClient", "The device doesn't have valid Play Store.");
					reason = 40;
				}
			}
		} else {
			reason = 41;
		}
		// Resetting to 0 lets a later startConnection call try again.
		client.a = 0;
		zzb.zzi("BillingClient", "Billing service unavailable on device.");
		BillingLogger logger3 = client.f;
		final BillingResult billingResult = d_2.c;
		logger3.logFailure(BillingLogEvents.failureEvent(reason, 6, billingResult));
		setupListener.onBillingSetupFinished(billingResult);
	}

	/**
	 * Messages are shown only while the activity lifecycle is at least CREATED.
	 */
	public final boolean isAtLeastCreated() {
		return activity.c.b.isAtLeast(Lifecycle.State.CREATED);
	}

	public final void showMessage(int message) {
		if (isAtLeastCreated()) {
			activity.runOnUiThread(new BillingToastRunnable(this, message));
		}
	}

}
