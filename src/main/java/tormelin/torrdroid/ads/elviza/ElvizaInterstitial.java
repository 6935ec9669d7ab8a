/*
 * Adapts the ad SDK's interstitial to InterstitialBase. The SDK ad is created with this object as
 * its listener and is paused and resumed with the activity's lifecycle. load requests an ad for
 * the placement, and show displays it only if the SDK reports it ready. Shown and dismissed events
 * are passed to the inherited listener when one is set. Load failures are only logged, with no
 * reload scheduled.
 */
package tormelin.torrdroid.ads.elviza;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.elviza.android.ads.ErrorCodes;
import com.elviza.android.ads.InterstitialAd;
import com.elviza.android.ads.InterstitialAdListener;

import adbase.AdConfig;
import adbase.InterstitialBase;
import adsupport.AdHelper;
import logging.Logger;
import strings.MessageBuilder;

public class ElvizaInterstitial extends InterstitialBase implements InterstitialAdListener, DefaultLifecycleObserver {
    private static final String LOG_TAG = ElvizaInterstitial.class.getSimpleName();
    public InterstitialAd interstitialAd;
    public String placement;

    public ElvizaInterstitial(InterstitialConfig config) {
        super(config);
        interstitialAd = new InterstitialAd(activity, this);
        placement = config.placement;
        activity.getLifecycle().addObserver(this);
    }

    /**
     * Returns false without starting a load when no ad is ready; the caller decides whether to
     * call load.
     */
    @Override
    public boolean show() {
        if (interstitialAd.isReady()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void destroy() {
        // The base cleanup runs before the SDK view is destroyed.
        super.destroy();
        interstitialAd.destroyView();
    }

    @Override
    public boolean isAvailable() {
        // Always true whether or not an ad has loaded; readiness is checked in show instead.
        return true;
    }

    @Override
    public void load() {
        interstitialAd.loadAd(AdHelper.buildRequest(activity), placement);
    }

    @Override
    public void onInterstitialLoaded(String s) {

    }

    @Override
    public void onInterstitialFailed(String s, int i) {
        Logger.getInstance().log(LOG_TAG, MessageBuilder.start("interstitial failed to load with reason code = ").append(ErrorCodes.getErrorDescription(i)).toString());
    }

    @Override
    public void onInterstitialShown(String s) {
        // listener is inherited and may be null, so each callback checks it.
        if (listener != null) listener.onShown();
    }

    @Override
    public void onInterstitialClicked(String s) {

    }

    @Override
    public void onInterstitialDismissed(String s) {
        if (listener != null) listener.onDismissed();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        interstitialAd.onPause();
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        interstitialAd.onResume();
    }

    /**
     * Carries the placement along with the base handler and activity; create builds the
     * interstitial immediately.
     */
    public final static class InterstitialConfig extends AdConfig.Base {
        public final String placement;

        public InterstitialConfig(@NonNull Handler handler, @NonNull AppCompatActivity component, String placement) {
            super(handler, component);
            this.placement = placement;
        }

        public ElvizaInterstitial create() {
            return new ElvizaInterstitial(this);
        }
    }

}
