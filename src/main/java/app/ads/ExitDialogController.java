/*
 * Manages the ads around leaving the screen. When onInitialized is called, it creates and loads
 * the enabled native, interstitial and banner ads and keeps each in a field for reuse. On exit it
 * shows a dialog with the native ad if one is ready, or an AdColony interstitial that finishes the
 * activity once its impression is logged; otherwise it finishes immediately. The provider,
 * activity and config fields must be set first.
 */
package app.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import base.BaseActivity;
import tormelin.torrdroid.DialogButtonClickListener;
import tormelin.torrdroid.DismissActionListener;
import tormelin.torrdroid.R;

/**
 * Controller for the exit dialog logic.
 */
public final class ExitDialogController implements InterstitialAd.InterstitialListener, InitCallback {

    public AdProvider provider;
    public BaseActivity activity;

    public AdConfig config;

    public InterstitialAd interstitial;
    public BannerAd banner;
    public NativeAd nativeAd;

    /**
     * Three outcomes. If the exit dialog is enabled, it is shown. Otherwise, with interstitials
     * enabled, a ready AdColony interstitial is shown, and showing it finishes the activity. In
     * every other case the activity finishes at once.
     */
    @SuppressLint("InflateParams")
    public final void showExitDialog() {
        AdConfig config = this.config;
        if (config.exitDialogEnabled) {
            View dialogLayout = LayoutInflater.from(activity).inflate(R.layout.exit_dialog, null);

            ViewGroup adLayout = dialogLayout.findViewById(R.id.native_ad_layout);
            NativeAd nativeAd = this.nativeAd;
            boolean adShown;
            // The native ad area is filled only when an ad exists and reports ready. Otherwise the
            // layout is hidden so the dialog shows no empty slot.
            if (nativeAd != null) {
                boolean adReady = nativeAd.isReady();
                if (adReady) {
                    nativeAd.populate(adLayout);
                }

                adShown = adReady;
            } else
                adShown = false;
            if (!adShown) {
                adLayout.setVisibility(View.GONE);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(dialogLayout);
            builder.setOnDismissListener(new DismissActionListener(this, 1));

            // show() returns the dialog, and the yes-button listener needs it to dismiss it, so
            // the buttons are wired after this call.
            AlertDialog dialog = builder.show();

            dialogLayout.findViewById(R.id.yes).setOnClickListener(new DismissClickListener(this, dialog));
            dialogLayout.findViewById(R.id.no).setOnClickListener(new DialogButtonClickListener(dialog, 1));
        } else if (config.interstitialEnabled) {
            InterstitialAd interstitial = this.interstitial;
            // For a WaterfallInterstitial, readiness and isAdColony both depend on the child it
            // last loaded. A ready interstitial from another network still leads to finishing at
            // once.
            if (interstitial == null || !interstitial.isReady() || !interstitial.isAdColony()) {
                activity.finish();
            } else {
                // When the ad records its impression through InterstitialAd.logImpression,
                // onInterstitialShown below finishes the activity.
                interstitial.show();
            }
        } else {
            activity.finish();
        }
    }

    @Override
    public void onInitialized() {
        Activity activity = this.activity;
        // Initialization may complete after the user has left, so nothing is created or loaded for
        // a finishing or absent activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (config.nativeAdEnabled) {
            // Ads are created only on the first call and reused later; a provider returning null
            // skips that kind.
            if (nativeAd == null) {
                nativeAd = provider.createNativeAd();
            }
            BaseAd nativeBase = nativeAd;
            if (nativeBase != null) {
                nativeBase.loadAd();
            }
        }
        if (config.interstitialEnabled) {
            if (interstitial == null) {
                interstitial = provider.createInterstitial();
            }
            InterstitialAd interstitialAd = interstitial;
            if (interstitialAd != null) {
                interstitialAd.listener = this;
                interstitialAd.loadAd();
            }
        }
        if (config.bannerEnabled) {
            if (banner == null) {
                banner = provider.createBanner();
            }
            BaseAd bannerBase = banner;
            if (bannerBase != null) {
                bannerBase.loadAd();
            }
        }
    }

    @Override
    public void onInterstitialClosed() {
        InterstitialAd interstitialAd = interstitial;
        if (interstitialAd != null) {
            interstitialAd.release();
            // The field stays null after release, so showExitDialog finishes directly until a
            // later onInitialized creates a new interstitial.
            interstitial = null;
        }
    }

    @Override
    public void onInterstitialFailedToLoad() {
        InterstitialAd interstitialAd = interstitial;
        if (interstitialAd != null) {
            // Reached when the interstitial reports its own load failure here. A
            // WaterfallInterstitial handles its children's failures itself and does not forward
            // them.
            interstitialAd.scheduleTimeout();
        }
    }

    @Override
    public void onInterstitialShown() {
        Activity activity = this.activity;
        if (activity != null) {
            activity.finish();
        }
    }
}
