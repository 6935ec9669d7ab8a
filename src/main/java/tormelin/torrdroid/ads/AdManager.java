/*
 * Manages one activity's banner, native and interstitial ads, which an AdFactory creates and
 * AdConfig flags enable. create runs init, which stores the activity, config and factory,
 * configures the SDK chosen by adConfig.adNetwork and then loads the enabled ads. Each ad is
 * created lazily, kept in a field and reused. releaseAds and releaseBanners destroy ads and clear
 * the activity reference, and methods that use activity without a check should not run after that.
 * A back press can show an exit fragment or dialog holding the native ad, and interstitial
 * callbacks and the fragment's lifecycle decide when the activity finishes or the native ad is
 * released.
 */
package tormelin.torrdroid.ads;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.facebook.ads.AudienceNetworkAds;
import com.elviza.android.ads.ElviZaAds;

import common.ConsentManager;
import common.ExitFragment;
import factory.AdFactory;

import tormelin.torrdroid.DisplayUtil;
import tormelin.torrdroid.GdprConsent;
import tormelin.torrdroid.R;

public class AdManager implements InterstitialAd2.AdCallback, LifecycleObserver {

    private AppCompatActivity activity;
    private AdFactory adFactory;
    private BannerAd bannerAd;
    private NativeAd2 nativeAd;
    private InterstitialAd2 interstitialAd;
    private AdConfig adConfig;
    /**
     * Tells handleBackPress whether the exit fragment is on the back stack, so a second press pops
     * it instead of adding another; cleared on pop and on the fragment's destruction.
     */
    private boolean exitFragmentShown;

    private void init(@NonNull AppCompatActivity activity, @NonNull AdConfig configModel, @NonNull AdFactory factory) {
        this.activity = activity;
        this.adConfig = configModel;
        this.adFactory = factory;

        // A network value of 6 selects ElviZa, and any other value selects AdColony.
        if (adConfig.adNetwork == 6) {
            // ElviZa
            initElviZa();
        } else {
            // AdColony
            configureAdColony();
        }

        // Runs after SDK setup, so the factory's ads are requested only once the chosen SDK has
        // been configured.
        loadAds();
    }

    private void configureAdColony() {
        String banner1Activity = activity.getString(R.string.adcolonyMainActivityBanner);
        String banner2Activity = activity.getString(R.string.adcolonyDetailActivityBanner);
        String nativeAdActivity = activity.getString(R.string.adcolonyDownloadsInterstitial);

        // GDPR applicability comes from ConsentManager; the consent string is "1" when the user
        // has consented and "0" otherwise.
        AdColonyAppOptions appOptions = new AdColonyAppOptions()
                .setPrivacyFrameworkRequired("GDPR", ConsentManager.getInstance().isGdprRequired())
                .setPrivacyConsentString("GDPR", GdprConsent.hasConsent(activity) ? "1" : "0");

        // Passes the app id followed by three zone ids read from string resources.
        AdColony.configure(
                activity.getApplication(),
                appOptions,
                "YOUR_ADCOLONY_APP_ID",
                banner1Activity,
                banner2Activity,
                nativeAdActivity
        );
    }

    private void initElviZa() {
        ElviZaAds.enableLogging(false);
        ElviZaAds.enableTestAds(false);
        ElviZaAds.init(activity, activity.getString(R.string.elviza_prod_key));
    }

    private void initAudienceNetwork() {
        AudienceNetworkAds.initialize(activity);
    }

    private void finishActivity(AlertDialog dialog, View view) {
        // Dismissing fires the builder's dismiss listener, which releases the native ad before the
        // activity finishes.
        dialog.dismiss();
        activity.finish();
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        releaseNativeAd();
    }

    private void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    ///////////////////////////////////////////////////////////////////////////
    // GENERIC
    ///////////////////////////////////////////////////////////////////////////

    private void loadAds() {
        // Skips loading once release has cleared activity or while the activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            // Despite its name, this loads the native and interstitial ads; the banner is loaded
            // separately below.
            loadBannerAndNative();
            if (adConfig.bannerEnabled) {
                loadBanner();
            }
        }
    }

    public void releaseAds() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // Clearing the fields lets the load methods ask the factory for fresh ads later, and a
        // null activity makes loadAds and onAdClosed do nothing.
        bannerAd = null;
        nativeAd = null;
        interstitialAd = null;
        activity = null;
    }

    public void loadBannerAndNative() {
        if (adConfig.nativeEnabled) {
            loadNativeAd();
        }
        if (adConfig.interstitialEnabled) {
            loadInterstitial();
        }
    }

    public void loadNativeAd() {
        // The factory may return null, in which case nothing loads and the field stays null.
        if (nativeAd == null) {
            nativeAd = adFactory.createNativeAd();
        }
        if (nativeAd == null) {
            return;
        }
        nativeAd.load();
    }

    public void loadInterstitial() {
        if (interstitialAd == null) {
            interstitialAd = adFactory.createInterstitialAd();
        }
        if (interstitialAd == null) {
            return;
        }
        // The callback is set on every load, so onAdClosed and onAdFailed always reach this
        // manager.
        interstitialAd.setCallback(this);
        interstitialAd.load();
    }

    /**
     * Like releaseAds but keeps the interstitial; clearing activity still stops onAdClosed from
     * finishing the activity.
     */
    public void releaseBanners() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        bannerAd = null;
        nativeAd = null;
        activity = null;
    }

    @Override
    public void onAdClosed() {
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onAdFailed() {
        interstitialAd.destroy();
    }

    private void releaseNativeAd() {
        // Called when the exit dialog or exit fragment goes away; it uses release rather than
        // destroy and keeps the field, so the same native ad object stays referenced.
        if (nativeAd != null) {
            nativeAd.release();
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View alertView = LayoutInflater.from(activity).inflate(R.layout.exit_dialog, null);
        ViewGroup nativeAdLayout = alertView.findViewById(R.id.native_ad_layout);

        // Without a loaded native ad, its container is hidden and the dialog shows only the
        // message.
        if (null != nativeAd && nativeAd.isLoaded()) {
            nativeAd.showIn(nativeAdLayout);
        } else {
            nativeAdLayout.setVisibility(View.GONE);
        }
        TextView messageView = alertView.findViewById(R.id.message);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageView.getLayoutParams();
        // Passing 0 clears the centering rule, and the 24dp left margin converted to pixels aligns
        // the message to the left.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        layoutParams.leftMargin = DisplayUtil.dpToPx(activity, 24f);
        messageView.setLayoutParams(layoutParams);

        builder.setView(alertView);
        builder.setOnDismissListener(dialog -> onDialogDismissed(dialog));
        // show() returns the dialog the button handlers need, so they are attached after showing.
        final AlertDialog dialog = builder.show();

        alertView.findViewById(R.id.yes).setOnClickListener(view -> finishActivity(dialog, view));
        alertView.findViewById(R.id.no).setOnClickListener(view -> dismissDialog(dialog, view));
    }

    private void showExitFragment() {
        if (exitFragmentShown) return;

        Fragment exitFragment = ExitFragment.newInstance(nativeAd);
        // Observing the fragment's lifecycle makes onFragmentClosed run when the fragment is
        // destroyed.
        exitFragment.getLifecycle().addObserver(this);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment replaces the whole content view, and the back stack entry lets a pop
        // restore the previous screen.
        transaction.replace(android.R.id.content, exitFragment, "exit_fragment")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .addToBackStack(null)
                .commit();
        exitFragmentShown = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onFragmentClosed() {
        exitFragmentShown = false;
        releaseNativeAd();
    }

    /***** BANNER ADS *****/

    public void loadBanner() {
        if (null == bannerAd) {
            bannerAd = adFactory.createBannerAd();
        }
        if (null == bannerAd) {
            return;
        }
        bannerAd.load();
    }

    public void finishIfNoInterstitial() {
        // Finishes at once when there is no interstitial, it has not loaded, or show returns
        // false; otherwise onAdClosed finishes the activity after the ad closes.
        if (null == interstitialAd || !interstitialAd.isLoaded() || !interstitialAd.show()) {
            activity.finish();
        }
    }

    /**
     * Returns true when it consumed the press. Example with exit ads on and style 0: the first
     * press adds the fragment and returns true, and the second pops it, clears the flag and
     * returns true.
     */
    public boolean handleBackPress() {
        if (!adConfig.exitAdEnabled) return false;

        if (exitFragmentShown) {
            activity.getSupportFragmentManager().popBackStack();
            exitFragmentShown = false;
            return true;
        }

        // Style 0 selects the fragment; any other value selects the dialog.
        if (adConfig.exitAdStyle == 0) {
            showExitFragment();
        } else {
            showExitDialog();
        }
        return true;
    }

    /* BUILDERS */

    public static AdManager create(
            @NonNull AppCompatActivity activity,
            @NonNull AdConfig configModel,
            @NonNull AdFactory adFactory) {
        AdManager adManager = new AdManager();
        adManager.init(activity, configModel, adFactory);
        return adManager;
    }

    /**
     * Keeping the constructor private forces use of create, so init always runs before any other
     * method.
     */
    private AdManager() {
    }
}
