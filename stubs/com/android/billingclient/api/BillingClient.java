// Stand-in for Google Play Billing's BillingClient. The Play Store's billing service is not
// available here: this client connects at once, describes the one in-app item "ad_free", and
// answers unpaid (no purchases; the purchase flow ends cancelled). Only a test's own call to
// recordPurchases puts a purchase in the store. Results arrive on the main looper, as with Play.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** The store's catalogue: the items it describes. */
    private static final String[] CATALOGUE = {"{\"productId\":\"ad_free\",\"type\":\"inapp\"}"};

    /** Purchases the store holds; empty unless a test recorded some. */
    private static final List<Purchase> purchases = new ArrayList<>();

    /** For tests only: replaces the purchases the store holds (none clears them). */
    public static synchronized void recordPurchases(Purchase... recorded) {
        purchases.clear();
        Collections.addAll(purchases, recorded);
    }

    private static synchronized List<Purchase> purchasesOf(String sku) {
        ArrayList<Purchase> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (sku == null || purchase.getProducts().contains(sku)) {
                list.add(purchase);
            }
        }
        return list;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A builder without this call still builds here, while Play Billing's build throws
         * IllegalArgumentException when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code) {
        return new BillingResult(code);
    }

    public boolean isReady() {
        return connected && !closed;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        if (closed) {
            stateListener.onBillingSetupFinished(result(BillingResponseCode.SERVICE_DISCONNECTED));
        } else if (connected) {
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
        } else {
            // connected is set before the OK is posted, so isReady is already true when
            // startConnection returns, while with Play it turns true only once the billing service
            // has bound.
            connected = true;
            handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
        }
    }

    public void endConnection() {
        closed = true;
        handler.removeCallbacksAndMessages(null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        if (!isReady()) {
            handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String json : CATALOGUE) {
                SkuDetails item = new SkuDetails(json);
                if ("inapp".equals(params.skuType) && params.skus.contains(item.getSku())) {
                    details.add(item);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener) {
        // skuType is ignored: every recorded purchase comes back for any type, while Play returns
        // only the purchases of the type asked for.
        final List<Purchase> owned = isReady() ? purchasesOf(null) : new ArrayList<>();
        final int code = isReady() ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED;
        handler.post(() -> responseListener.onQueryPurchasesResponse(result(code), owned));
    }

    /** The flow ends with the recorded purchase of the item, or else cancelled without one. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        final List<Purchase> bought = purchasesOf(params.skuDetails.getSku());
        if (bought.isEmpty()) {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        if (!isReady()) {
            code = BillingResponseCode.SERVICE_DISCONNECTED;
        } else if (TextUtils.isEmpty(params.purchaseToken)) {
            code = BillingResponseCode.DEVELOPER_ERROR;
        } else {
            for (Purchase purchase : purchasesOf(null)) {
                if (params.purchaseToken.equals(purchase.getPurchaseToken())) {
                    // A matching token answers OK but leaves the recorded purchase as it was, so
                    // its isAcknowledged does not change, while Play marks the purchase
                    // acknowledged.
                    code = BillingResponseCode.OK;
                }
            }
        }
        final BillingResult ackResult = result(code);
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(ackResult));
    }
}
