/*
 * Shows a loaded full-screen VAST or VPAID ad by starting ChocolateAdActivity, and passes that
 * activity's events back to a listener through local broadcasts. onVastLoaded stores the parser,
 * marks the ad ready and reports the load. show() then registers the receiver, fills the intent
 * extras and starts the activity. The receiver reads each broadcast's "callback" extra on the UI
 * thread, and callEvent maps it to a listener method. The listener must be set before onVastLoaded
 * runs, because onVastLoaded calls it without a null check. destroyView unregisters the receiver.
 */
package com.elviza.android.ads;

import util.MessageBuilder;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Full Screen Vast Ad.
 */
class ChocolateFullScreenAd implements ChocolatePlatformAd {

    private static final String LOG_TAG = "ChocFullScreen";

    /**
     * Only showVastAd registers this receiver. The null check is on the outer context field, not
     * on contextLocal. The lookup and dispatch are posted to the UI thread, so listener callbacks
     * run there.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context contextLocal, final Intent intent) {
            if (context != null) {
                ChocolateLogger.d(LOG_TAG, "onReceive ");
                LVDOAdUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String callbackName = intent.getStringExtra("callback");
                        callEvent(callbackName);

                    }
                });
            } else {
                ChocolateLogger.d(LOG_TAG, "Context is null");
            }
        }
    };

    /**
     * Maps the activity's event names to listener calls. "Load" means the ad is on screen, so it
     * reports shown. "Fail" always passes error code 3. Unknown names are ignored, and a null name
     * throws NullPointerException from the String switch.
     */
    private void callEvent(String callbackName) {
        ChocolateLogger.d(LOG_TAG, "callEvent() " + callbackName);
        if (listener != null) {
            switch (callbackName) {
                case "Load":
                    listener.onInterstitialShown(this);
                    break;
                case "Fail":
                    listener.onInterstitialFailed(this, 3);
                    break;
                case "Click":
                    listener.onInterstitialClicked(this);
                    break;
                case "Close":
                    listener.onInterstitialDismissed(this);
                    break;
            }
        }
    }

    /**
     * Only onVastLoaded sets this, and nothing resets it, so once loaded the ad stays ready for
     * repeated show() calls.
     */
    private boolean ready;
    private Context context;
    private ChocolateFullScreenAdListener listener;
    private VASTXmlParser vastParser;

    /**
     * Sent to the activity as extra_ad_reward. It is independent of whether the listener takes the
     * rewarded path.
     */
    private boolean reward;
    private String placement;

    public ChocolateFullScreenAd(Context context, boolean reward, String placement) {
        this.context = context;
        this.reward = reward;
        this.placement = placement;
    }

    public void setListener(ChocolateFullScreenAdListener valueListener) {
        this.listener = valueListener;
    }

    /**
     * Takes the parser that show() later turns into intent extras.
     */
    public void onVastLoaded(VASTXmlParser vastXmlParser) {
        this.vastParser = vastXmlParser;
        this.ready = true;
        listener.onInterstitialLoaded(this);

    }

    @Override
    public void destroyView() {
        unregisterReceiver();
    }

    @Override
    public String getWinningPartnerName() {
        return LVDOConstants.PARTNER.CHOCOLATE.toString();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Returns silently if no VAST has been loaded, so no listener event fires.
     */
    public void show() {
        if (vastParser == null) {
            return;
        }

        showVastAd();
    }

    private void showVastAd() {
        try {
            ChocolateLogger.d(LOG_TAG, "showVastAd() isReady: " + isReady());
            if (!isReady()) {
                ChocolateLogger.i(LOG_TAG, "Interstitial Ad is not ready to show...");
                return;
            } else {
                ChocolateLogger.i(LOG_TAG, "Interstitial Ad is ready to show...");
            }

            // The receiver is registered before the activity starts, so the activity's first
            // broadcasts are not missed. Each show() registers it again.
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                    new IntentFilter("com.vdopia.ads.lw.CHOCOLATE_BROADCAST"));

            Intent intentObj = new Intent(context, ChocolateAdActivity.class);
            // For VPAID only the adSystem value travels as extra_vast_data. Otherwise the whole
            // parser object is attached under the same key.
            if (vastParser.vpaid) {
                intentObj.putExtra("extra_vast_data", vastParser.adSystem);
                intentObj.putExtra("extra_is_vpaid", true);
            } else {
                intentObj.putExtra("extra_vast_data", vastParser);
                intentObj.putExtra("extra_is_vpaid", false);
            }
            intentObj.putExtra("extra_ad_reward", reward);
            // The placement extra is left off entirely when placement is null.
            if (placement != null)
                intentObj.putExtra("extra_chocolate_ad_placement", placement);

            context.startActivity(intentObj);

        } catch (android.content.ActivityNotFoundException anfe) {
            // If the activity can't be started, the receiver stays registered, no failure reaches
            // the listener and the animation override is skipped.
            ChocolateLogger.e(LOG_TAG, "ActivityNotFoundException : " + anfe);
            return;
        }

        // Reached only after startActivity succeeds, so the override applies to the transition
        // just requested.
        removeActivityAnimation();
    }

    /**
     * overridePendingTransition(0, 0) suppresses the enter and exit animations. It only works when
     * context is an Activity, and any exception is swallowed.
     */
    private void removeActivityAnimation() {
        try {
            if (context instanceof Activity) {
                // removing activity animation
                ((Activity) context).overridePendingTransition(0, 0);
            }
        } catch (Exception ignore) {
        }

    }

    /**
     * A failed unregister, for example when the receiver was never registered, is logged and the
     * receiver is cleared, so later calls skip it. After a successful unregister the receiver is
     * kept and another show() can register it again.
     */
    private void unregisterReceiver() {
        ChocolateLogger.d(LOG_TAG, "unregisterReceiver()");
        if (receiver != null && context != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } catch (Exception ex) {
                MessageBuilder.logFailure("IllegalArgumentException : ", ex, LOG_TAG);
                receiver = null;
            }

        }
    }
}
